/*
 * Callback contract through which an app supplies its context, UUID and token, service URL lookup,
 * a re-login hook and storage helpers.
 */
package com.up366.common.global;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public interface IGlobal {
    String getUUID();

    String getAccessToken();

    void tokenInvalidReLogin();

    String getServiceUrl(String configUrl);

    Context getContext();

    DbUtils getDbUtils();

    String getImgCacheDir();
}
