// Stands in for xUtils 2 (com.lidroid.xutils): per-display options of BitmapUtils.
package com.lidroid.xutils.bitmap;

import android.view.animation.Animation;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapDisplayConfig {

    private BitmapSize bitmapMaxSize;
    private Animation animation;

    /**
     * Null leaves the BitmapUtils default.
     */
    public BitmapSize getBitmapMaxSize() {
        return bitmapMaxSize;
    }

    public void setBitmapMaxSize(BitmapSize bitmapMaxSize) {
        this.bitmapMaxSize = bitmapMaxSize;
    }

    /**
     * Played when a bitmap not taken from the memory cache is shown without a callback.
     */
    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }
}
