// Stands in for xUtils 2 (com.lidroid.xutils): the result of a request, handed to onSuccess.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    /**
     * The response body as a String for send, the target file for download.
     */
    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
