// Stands in for xUtils 2 (com.lidroid.xutils): the callback of HttpUtils, always called on the main looper.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    private static final int DEFAULT_RATE = 1000;

    private final int rate;

    public RequestCallBack() {
        this(DEFAULT_RATE);
    }

    /**
     * @param rate least time in ms between two onLoading calls while a body is received; 0 reports
     *             every read
     */
    public RequestCallBack(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }

    public void onStart() {
    }

    /**
     * Called when the transfer starts, then at most once per rate, then when it ends.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
