// Stands in for xUtils 2 (com.lidroid.xutils): the callback of BitmapUtils.display, called on the
// main thread. With a callback BitmapUtils does not show the bitmap itself.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

    /**
     * Progress of a download, as reported by the downloader through updateProgress.
     */
    public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from);

    /**
     * @param drawable the configured load-failed image, or null
     */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
