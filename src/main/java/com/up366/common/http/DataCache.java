/*
 * Records per-URL freshness deadlines in a private SharedPreferences file, so a repeated request
 * can be skipped until its deadline passes. A flag's key is the callback's UUID joined with the
 * hash code of the flag string, and its value is an absolute time in seconds. addCacheFlag writes
 * now plus a period, and isNoOutOfDate compares the current time against that value. clearCache
 * zeroes every stored value, which makes all flags read as expired.
 */
package com.up366.common.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.up366.common.global.GB;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;

import java.util.Iterator;
import java.util.Set;

public class DataCache {

    private static final String GLOBLE_SETTING = "app_http_cache";
    /**
     * Default lifetime in seconds, so a flag from the one-argument addCacheFlag is stale one
     * second after it is written.
     */
    private static final int DEFAULT_PERIOD = 1;

    /**
     * 数据是否有效
     */
    public static boolean isNoOutOfDate(String dataFlag) {
        if (!StringUtils.isEmptyOrNull(dataFlag)) {
            String uuid = GB.getCallBack().getUUID();
            // A missing key reads as 0, so an unrecorded flag counts as expired; for example, a
            // deadline of 1000 is fresh at second 999 and stale at second 1000.
            int dateSecond = getInt(uuid + dataFlag.hashCode(), 0);
            if (TimeUtils.getCurrentTimeInSeconds() < dateSecond) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据是否过期
     */
    public static boolean isOutOfDate(String dataFlag) {
        return !isNoOutOfDate(dataFlag);
    }

    /**
     * A null dataFlag throws on hashCode here, while the read path treats null or empty as
     * expired.
     */
    public static void addCacheFlag(String dataFlag, int second) {
        String uuid = GB.getCallBack().getUUID();
        putInt(uuid + dataFlag.hashCode(), TimeUtils.getCurrentTimeInSeconds() + second);
    }

    public static void addCacheFlag(String dataFlag) {
        String uuid = GB.getCallBack().getUUID();
        putInt(uuid + dataFlag.hashCode(), TimeUtils.getCurrentTimeInSeconds() + DEFAULT_PERIOD);
    }

    /**
     * 清除所有缓存标记
     */
    public static void clearCache() {
        // Keys are set to 0 rather than removed, so flags expire without being deleted.
        Set<String> ss = getShare().getAll().keySet();
        Iterator<String> iter = ss.iterator();
        Editor editor = getShare().edit();
        while (iter.hasNext()) {
            editor.putInt(iter.next(), 0);
        }
        editor.commit();
    }

    private static void putInt(String key, int value) {
        getShare().edit().putInt(key, value).commit();
    }

    private static int getInt(String key, int defValue) {
        SharedPreferences sp = getShare();
        return sp.getInt(key, defValue);
    }

    private static synchronized SharedPreferences getShare() {
        Context context = GB.getCallBack().getContext();
        return context.getSharedPreferences(GLOBLE_SETTING, Context.MODE_PRIVATE);
    }
}
