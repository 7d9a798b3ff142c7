/*
 * Subclass of xUtils BitmapUtils that routes loading through a MyDownloader, so Android resource
 * ids can be displayed as "resid:<id>" URIs alongside ordinary URIs. One shared instance is built
 * at class load from GB's context and image cache directory; other instances come only from
 * getBitmapMgrWithMaxSize.
 */
package com.up366.common.bitmap;

import android.content.Context;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.up366.common.global.GB;

public class MyBitmapUtils extends BitmapUtils {

    public static final String RES_ID = "resid:";

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes of disk cache; the memory cache passed next to it is 2
     * MB.
     */
    private static final int deskCacheSize = 200 * 1024 * 1024;

    private static MyBitmapUtils bitmapMgr = new MyBitmapUtils(GB.getCallBack().getContext(), GB.getCallBack().getImgCacheDir());

    /**
     * Detached placeholder container, so display(int, callback) can load a resource when the
     * caller has no view of its own.
     */
    private final View view = new View(GB.getCallBack().getContext());
    private final MyDownloader downloader = new MyDownloader();

    private MyBitmapUtils(Context context, String cachedir) {
        super(context, cachedir, 2 * 1024 * 1024, deskCacheSize);
        // Field initialisers run after super() and before this line, so downloader is already
        // non-null here.
        configDownloader(downloader);
    }

    public static MyBitmapUtils getInstance() {
        return bitmapMgr;
    }

    public <T extends View> void display(T container, int resId) {
        // For example, resId 42 becomes the URI "resid:42", which MyDownloader.downloadToStream
        // parses back to 42.
        display(container, RES_ID + resId);
    }

    public void display(int resId, BitmapLoadCallBack<View> callBack) {
        display(view, resId, callBack);
    }

    public <T extends View> void display(T container, int resId, BitmapLoadCallBack<T> callBack) {
        super.display(container, RES_ID + resId, callBack);
    }

    public <T extends View> void display(T container, int resId, BitmapDisplayConfig displayConfig) {
        super.display(container, RES_ID + resId, displayConfig);
    }

    public static MyBitmapUtils getBitmapMgrWithMaxSize(int maxWidth, int maxHeight) {
        MyBitmapUtils bMgr = new MyBitmapUtils(GB.getCallBack().getContext(), GB.getCallBack().getImgCacheDir());
        bMgr.configDefaultBitmapMaxSize(maxWidth, maxHeight);
        return bMgr;
    }

    public MyBitmapUtils configDefLoadingImage(int resId) {
        // Changes the shared instance even when called on one built by getBitmapMgrWithMaxSize.
        bitmapMgr.configDefaultLoadingImage(resId);
        return bitmapMgr;
    }

    public MyBitmapUtils configDefLoadFailedImage(int resId) {
        bitmapMgr.configDefaultLoadFailedImage(resId);
        return bitmapMgr;
    }

    public void downImage(String uri) {
        downloader.downImage(uri);
    }
}
