/*
 * Reads the app's bundled raw config resource as Java Properties and serves values by key, either
 * as ints with a fallback or as strings. One lazily created instance holds the loaded Properties.
 * If loading failed, each read tries to load again before it answers. Loading goes through
 * Up366Application's global context, so nothing here may run before that context is set.
 */
package com.up366.judicial.common.config;

import com.lidroid.xutils.util.IOUtils;
import com.up366.common.log.Logger;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 各种配置属性加载类
 */
public class LoadConfig {

    public static final String KEY_VERSION_CODE = "VERSION_CODE";
    public static final String KEY_UMENG_APPKEY = "UMENG_APPKEY";
    public static final String KEY_UMENG_CHANNEL = "UMENG_CHANNEL";
    public static final String KEY_SHARE_URL = "KEY_SHARE_URL";
    public static final String KEY_MESSAGE_REFRESH_TIME = "KEY_MESSAGE_REFRESH_TIME";

    public static final String KEY_CLASS_CODE = "invitationcode";
    public static final String KEY_LOG_LEVEL = "loglevel";

    public static final String KEY_APP_MODEL = "appmodel";
    public static final String KEY_LOAD_URL = "serverurl";

    /**
     * The JVM initializes this holder only on the first getInstance call, so the instance is
     * created lazily and only once, even across threads.
     */
    private static class Holder {
        private static final LoadConfig config = new LoadConfig();
    }

    public static LoadConfig getInstance() {
        return Holder.config;
    }

    private Properties properties = null;

    private LoadConfig() {
        properties = getProperties();
    }

    /**
     * 从本地配置文件读取数据
     *
     * @param key      关键字
     * @param defValue 默认值
     * @return 读取到的值
     */
    public int loadDataFromConfigForInt(String key, int defValue) {
        // Properties stay null after an IOException in getProperties, so every call retries the
        // load until one succeeds.
        if (properties == null) {
            properties = getProperties();
        }
        if (properties != null) {
            String value = properties.getProperty(key, "");
            // For example, loglevel=3 parses to 3, and an absent or empty key returns defValue
            // unchanged. Text such as abc throws NumberFormatException to the caller.
            if (!StringUtils.isEmptyOrNull(value)) {
                defValue = Integer.parseInt(value);
            }
        }
        return defValue;
    }

    /**
     * 从本地配置文件读取数据
     *
     * @param key      关键字
     * @return 读取到的值
     */
    public String loadDataFromConfig(String key) {
        if (properties == null) {
            properties = getProperties();
        }

        // A missing key gives an empty string. Null comes back only when the file could not be
        // loaded.
        return (properties == null) ? null : properties.getProperty(key, "");
    }

    public static String loadStringFromConfig(String key) {
        return getInstance().loadDataFromConfig(key);
    }

    public static int loadIntFromConfig(String key, int defValue) {
        return getInstance().loadDataFromConfigForInt(key, defValue);
    }


    /**
     * This is synchronized so concurrent reloads run one at a time. On IOException it logs and
     * returns null, and the finally block closes the stream on both paths.
     */
    private static synchronized Properties getProperties() {
        Properties prop = new Properties();

        InputStream in = Up366Application.getGlobalContext().getResources()
                .openRawResource(R.raw.config);
        try {
            prop.load(in);
        } catch (IOException e) {
            Logger.error("load properties error" + e.getMessage());
            prop = null;
        } finally {
            IOUtils.closeQuietly(in);
        }

        return prop;
    }
}
