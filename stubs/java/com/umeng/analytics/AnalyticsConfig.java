package com.umeng.analytics;

/**
 * Stand-in for the analytics SDK's AnalyticsConfig, whose served 6.x jar lacks these setters. An
 * analytics service is not rebuilt here: the key and channel go nowhere.
 */
public class AnalyticsConfig {

    public static void setAppkey(String key) {
    }

    public static void setChannel(String name) {
    }
}
