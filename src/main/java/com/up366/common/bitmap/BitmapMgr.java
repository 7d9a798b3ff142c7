/*
 * Static facade over one shared MyBitmapUtils instance, fetched once when the class initialises,
 * so callers that go through it share the same caches and downloader. The display overloads
 * forward their arguments unchanged, and the int overloads become "resid:" URIs inside
 * MyBitmapUtils. loadImage does not bind to a view: it hands the URI to the downloader's
 * background prefetch queue.
 */
package com.up366.common.bitmap;

import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.up366.common.log.Logger;

import java.io.File;

public class BitmapMgr {

    /**
     * Set in the static block below, so the first use of BitmapMgr also initialises MyBitmapUtils,
     * which needs GB's callback to be ready by then.
     */
    private static MyBitmapUtils bitmapUtils = null;

    static {
        bitmapUtils = MyBitmapUtils.getInstance();
    }

    public static <T extends View> void display(T container, int resId) {
        bitmapUtils.display(container, resId);
    }

    public static <T extends View> void display(T container, int resId,
            BitmapLoadCallBack<T> callBack) {
        bitmapUtils.display(container, resId, callBack);
    }

    public static <T extends View> void display(T container, String uri) {
        bitmapUtils.display(container, uri);
    }

    public static <T extends View> void display(T container, String uri,
            BitmapDisplayConfig displayConfig) {
        bitmapUtils.display(container, uri, displayConfig);
    }

    public static <T extends View> void display(T container, int res,
            BitmapDisplayConfig displayConfig) {
        bitmapUtils.display(container, res, displayConfig);
    }

    public static <T extends View> void display(T container, String uri,
            BitmapDisplayConfig displayConfig, BitmapLoadCallBack<T> callBack) {
        bitmapUtils.display(container, uri, displayConfig, callBack);
    }

    public static <T extends View> void display(T container, String uri,
            BitmapLoadCallBack<T> callBack) {
        bitmapUtils.display(container, uri, callBack);
    }

    /**
     * Returns a new, separate MyBitmapUtils with its own max-size setting on each call, not the
     * shared instance.
     */
    public static MyBitmapUtils getBitmapMgrWithMaxSize(int maxWidth,
            int maxHeight) {

        return MyBitmapUtils.getBitmapMgrWithMaxSize(maxWidth, maxHeight);
    }

    /* 设置默认的加载图片，返回共享的MyBitmapUtils实例 */

    public static MyBitmapUtils configDefLoadingImage(int resId) {

        return bitmapUtils.configDefLoadingImage(resId);
    }

    /* 设置默认的图片，错误的时候显示，返回共享的MyBitmapUtils实例 */

    public static MyBitmapUtils configDefLoadFailedImage(int resId) {
        return bitmapUtils.configDefLoadFailedImage(resId);
    }

    public static void loadImage(String uri) {
        // The literal "noPic" is treated as no image: it is only logged and never queued.
        if ("noPic".equals(uri)) {
            Logger.warn("loadImage : " + uri);
        } else {
            bitmapUtils.downImage(uri);
        }

    }

    /**
     * Looks up the shared instance's disk cache; MyDownloader uses this to check a finished
     * prefetch.
     */
    public static File getBitmapFileFromDiskCache(String uri) {
        return bitmapUtils.getBitmapFileFromDiskCache(uri);
    }

    public static void clearCache(String uri) {
        bitmapUtils.clearCache(uri);
    }
}
