// Stands in for xUtils 2 (com.lidroid.xutils): HTTP requests and resumable file downloads over
// HttpURLConnection, run on a shared pool, with every callback on the main looper. Redirects are
// followed. download's autoRename (never true in the app) is not done: the file keeps its name.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

    private static final int TIMEOUT = 15 * 1000;
    private static final Pattern CHARSET = Pattern.compile("charset=\\s*\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    /**
     * One pool for all instances; configRequestThreadPoolSize resizes it.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        synchronized (EXECUTOR) {
            if (threadPoolSize > EXECUTOR.getMaximumPoolSize()) {
                EXECUTOR.setMaximumPoolSize(threadPoolSize);
                EXECUTOR.setCorePoolSize(threadPoolSize);
            } else if (threadPoolSize > 0) {
                EXECUTOR.setCorePoolSize(threadPoolSize);
                EXECUTOR.setMaximumPoolSize(threadPoolSize);
            }
        }
        return this;
    }

    /**
     * Sends the request; a status of 300 or more after redirects is a failure. T must be String:
     * the result is the body decoded with the charset of its Content-Type, else UTF-8.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        // Nothing is returned, so a request cannot be cancelled once started; in xUtils 2, send
        // returns an HttpHandler that can cancel it.
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    conn.setRequestMethod(method.name());
                    if (params != null) {
                        params.applyTo(conn);
                    }
                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        failure(callBack, new HttpException(code + " " + conn.getResponseMessage()));
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = conn.getInputStream();
                    try {
                        // No callback is passed to copy, so send never calls onLoading while
                        // reading the body; xUtils 2 reports download progress for send too.
                        copy(in, body, null, 0, -1);
                    } finally {
                        in.close();
                    }
                    Matcher charset = CHARSET.matcher(String.valueOf(conn.getContentType()));
                    String result = body.toString(charset.find() ? charset.group(1) : "UTF-8");
                    success(callBack, new ResponseInfo<T>((T) result, code));
                } catch (IOException e) {
                    failure(callBack, new HttpException(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    public void download(String url, String target, RequestCallBack<File> callBack) {
        download(url, target, false, false, callBack);
    }

    /**
     * Downloads url into target. With autoResume an existing target is continued by a Range
     * request; a 206 answer is appended, any other 2xx answer rewrites the file, and a 416 answer
     * (nothing left to fetch) is a failure saying so. onLoading reports the bytes on disk against
     * Content-Length plus the bytes there before (-1 when the length is unknown).
     */
    public void download(final String url, final String target, final boolean autoResume, boolean autoRename,
            final RequestCallBack<File> callBack) {
        if (target == null) {
            throw new IllegalArgumentException("download target may not be null");
        }
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(target);
                long existing = autoResume && file.isFile() ? file.length() : 0;
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    if (existing > 0) {
                        conn.setRequestProperty("Range", "bytes=" + existing + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code == 416) {
                        failure(callBack, new HttpException("maybe the file has downloaded completely"));
                        return;
                    }
                    if (code >= 300) {
                        failure(callBack, new HttpException(code + " " + conn.getResponseMessage()));
                        return;
                    }
                    if (code != HttpURLConnection.HTTP_PARTIAL) {
                        existing = 0;
                    }
                    long length = conn.getContentLengthLong();
                    long total = length < 0 ? -1 : existing + length;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, existing > 0);
                    try {
                        copy(in, out, callBack, existing, total);
                    } finally {
                        in.close();
                        out.close();
                    }
                    success(callBack, new ResponseInfo<File>(file, code));
                } catch (IOException e) {
                    failure(callBack, new HttpException(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Copies in to out; with a callback, reports progress from current towards total at its rate
     * and once more at the end.
     */
    private static void copy(InputStream in, OutputStream out, final RequestCallBack<?> callBack, long current,
            long total) throws IOException {
        long lastReport = SystemClock.uptimeMillis();
        if (callBack != null) {
            loading(callBack, total, current);
        }
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            current += len;
            long now = SystemClock.uptimeMillis();
            if (callBack != null && now - lastReport >= callBack.getRate()) {
                lastReport = now;
                loading(callBack, total, current);
            }
        }
        if (callBack != null) {
            loading(callBack, total, current);
        }
    }

    private static void loading(final RequestCallBack<?> callBack, final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                // isUploading is always false because this stub reports no upload progress; xUtils
                // 2 reports progress while sending a request body, with isUploading true.
                callBack.onLoading(total, current, false);
            }
        });
    }

    private static <T> void success(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    private static void failure(final RequestCallBack<?> callBack, final HttpException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
