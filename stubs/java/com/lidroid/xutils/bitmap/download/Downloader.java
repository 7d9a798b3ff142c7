// Stands in for xUtils 2 (com.lidroid.xutils): fetches an image URI for BitmapUtils' disk cache.
package com.lidroid.xutils.bitmap.download;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

import java.io.OutputStream;

public abstract class Downloader {

    private Context context;

    /**
     * Writes the image at uri to outputStream.
     *
     * @return -1 on failure or cancellation, else the time until which the image stays valid
     */
    public abstract long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task);

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
