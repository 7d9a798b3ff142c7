/*
 * Partial IGlobal base: subclasses supply the rest, and the database helper comes from
 * DbUtils.create with their getContext on each call.
 */
package com.up366.common.global;

import com.lidroid.xutils.DbUtils;

public abstract class DefaultGlobal implements IGlobal {

    @Override
    public String getImgCacheDir() {
        return  "";
    }

    @Override
    public DbUtils getDbUtils() {
        return DbUtils.create(getContext());
    }
}
