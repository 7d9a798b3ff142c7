/*
 * Keeps expiry times in SharedPreferences so callers can tell whether cached data is still fresh.
 * A flag's key is its hashCode, so two flags with the same hash share one entry.
 */
package com.up366.judicial.logic.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.up366.common.utils.TimeUtils;
import com.up366.judicial.Up366Application;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>Title: com.up366.judicial.logic.utils.DataCache</p>
 */
public class DataCache {

    private static final String GLOBLE_SETTING = "app_http_cache";

    private static final int DEFAULT_PERIOD = 10;

    public static boolean isNoOutOfDate(String dataFlag) {
        // A flag never added reads as 0 and so counts as out of date.
        int dateSecond = getInt(String.valueOf(dataFlag.hashCode()), 0);
        return TimeUtils.getCurrentTimeInSeconds() < dateSecond;
    }

    public static boolean isOutOfDate(String dataFlag) {
        return !isNoOutOfDate(dataFlag);
    }

    public static void addCacheFlag(String dataFlag, int second) {
        // Example: added at time 1000 with second = 10, the stored value is 1010; the flag is
        // fresh at 1005 and out of date from 1010 on.
        putInt(String.valueOf(dataFlag.hashCode()), TimeUtils.getCurrentTimeInSeconds() + second);
    }

    public static void addCacheFlag(String dataFlag) {
        putInt(String.valueOf(dataFlag.hashCode()), TimeUtils.getCurrentTimeInSeconds() + DEFAULT_PERIOD);
    }

    public static void clearCache() {
        Set<String> strings = getShare().getAll().keySet();
        Iterator<String> stringIterator = strings.iterator();
        SharedPreferences.Editor editor = getShare().edit();
        while (stringIterator.hasNext()) {
            // Every entry is set to 0 rather than removed, which marks all flags out of date.
            editor.putInt(stringIterator.next(), 0);
        }
        editor.commit();
    }

    private static void putInt(String key, int value) {
        getShare().edit().putInt(key, value).commit();
    }

    private static int getInt(String key, int defValue) {
        return getShare().getInt(key, defValue);
    }

    private static synchronized SharedPreferences getShare() {
        return Up366Application.getGlobalContext().getSharedPreferences(GLOBLE_SETTING, Context.MODE_PRIVATE);
    }

}
