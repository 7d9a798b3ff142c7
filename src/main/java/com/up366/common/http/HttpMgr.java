/*
 * Sends string GET and POST requests through one lazily created Volley queue, and does uploads and
 * file downloads through xUtils. handleRequst is the common gate. It fails fast with a JSON error
 * when the device is offline or when DataCache still marks the resolved URL fresh. When the URL
 * resolves empty, it parks the request and its method for doFailedRequest to replay. checkResponse
 * inspects network replies and turns a bare result-code body into an error. Successes set a
 * DataCache flag and are parsed on the network thread, and the results are then handed to
 * callbacks through the main executor.
 */
package com.up366.common.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.up366.common.exception.NetException;
import com.up366.common.global.GB;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.http.request.StrRequest;
import com.up366.common.http.request.XhttpRequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class HttpMgr {
    /**
     * Created on first use by addToQueue and shared by every later string request; upload and
     * download do not use it.
     */
    private static RequestQueue queue;
    /**
     * Number of network dispatcher threads the queue is built with.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Requests whose URL resolved empty, keyed by configUrl, so parking a second request under the
     * same configUrl replaces the first.
     */
    private static Map<String, RequestCommon<?>> failedMap = new HashMap<String, RequestCommon<?>>();
    /**
     * The method each parked request was made with, keyed like failedMap.
     */
    private static Map<String, Integer> failedMethodMap = new HashMap<String, Integer>();

    /**
     * These codes go into the gate's error JSON as strings, while checkResponse reports server
     * codes as integers.
     */
    public static final int FAIL_NETWORK = -201;
    public static final int FAIL_NETWORK_NO_CONNECT = -202;
    public static final int FAIL_NETWORK_NO_OUT_TIME = -203;
    public static final int FAIL_NETWORK_URL_IS_NULL = -204;

    public static void main(String[] args) {
    }

    public static <T> void getStringNoRetry(final String configUrl, final RequestCommon<T> requestParams) {
        // Timeout of 30000 ms, zero retries and backoff multiplier 1, so a slow server fails after
        // a single attempt.
        requestParams.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1f));
        handleRequst(Request.Method.GET, configUrl, requestParams);
    }

    public static <T> void getString(final String configUrl, final RequestCommon<T> requestParams) {
        // Keeps any retry policy requestParams already holds; without one, the StrRequest keeps
        // its own default.
        handleRequst(Request.Method.GET, configUrl, requestParams);
    }

    public static <T> void postStringNoRetry(final String configUrl, final RequestCommon<T> requestParams) {
        requestParams.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1f));
        handleRequst(Request.Method.POST, configUrl, requestParams);
    }

    public static void postString(final String configUrl, final RequestCommon<?> requestParams) {
        handleRequst(Request.Method.POST, configUrl, requestParams);
    }

    /**
     * 提交请求之前的检查
     */
    private static void handleRequst(final int method, final String configUrl, final RequestCommon<?> requestParams) {

        // The offline check comes first, so nothing is parked while disconnected, and
        // doFailedRequest cannot recover these requests.
        if (!NetworkStatus.isConnected()) {
            // 能否连接
            Logger.warn("network is not connected!");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", String.valueOf(FAIL_NETWORK_NO_CONNECT));
            jsonObject.put("info", "network is not connected!");
            jsonObject.put("url", configUrl);
            requestParams.onErrorResponse(jsonObject);
            return;
        }

        // getUrl turns the config key into the concrete URL, and this value, not configUrl, keys
        // the freshness flag.
        final String url = requestParams.getUrl(configUrl);

        // The freshness check runs before the empty test, because isNoOutOfDate returns false for
        // an empty URL and so lets it fall through to the next branch.
        if (DataCache.isNoOutOfDate(url)) {
            // 数据没有过期
            Logger.info("url:" + url + " no out of date ...");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", String.valueOf(FAIL_NETWORK_NO_OUT_TIME));
            jsonObject.put("info", "url:" + url + " no out of date ...");
            jsonObject.put("url", configUrl);
            // A still-fresh URL reaches the caller as an error carrying code -203 rather than as
            // data.
            requestParams.onErrorResponse(jsonObject);
        } else if (StringUtils.isEmptyOrNull(url)) {
            // url不能为空
            String msg = (method == Request.Method.GET ? "getString" : "postString")
                    + " url is null,configUrl:" + configUrl;
            Logger.warn(msg);
            // Parked for doFailedRequest, which replays it with the same method.
            failedMap.put(configUrl, requestParams);
            failedMethodMap.put(configUrl, method);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", String.valueOf(FAIL_NETWORK_URL_IS_NULL));
            jsonObject.put("info", msg);
            jsonObject.put("url", configUrl);
            requestParams.onErrorResponse(jsonObject);
        } else {

            // The listeners run on a network thread because the queue's delivery executor runs
            // commands inline; hanleResponse then hops to the main executor.
            StrRequest request = new StrRequest(method, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    /**
                     * 检查返回结果，非法取消数据
                     */
                    JSONObject result = checkResponse(response);
                    // Only a successful answer marks the URL fresh; an error code is asked again.
                    if (result.getBoolean("success")) {
                        // A flag lasts DEFAULT_PERIOD, one second, so a repeat of the same URL
                        // within that second is short-circuited with -203.
                        DataCache.addCacheFlag(url);
                    }
                    hanleResponse(requestParams, result);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures bypass checkResponse and set no cache flag; the
                    // VolleyError goes straight to the caller on the network thread.
                    requestParams.onErrorResponse(error);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return requestParams.getHeaders();
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // GET returns null so no body params are sent; for POST, the caller's map
                    // becomes the form body.
                    return (method == Request.Method.GET ? null : requestParams.getPostParams());
                }

            };

            // A policy set on requestParams, as the NoRetry variants do, replaces the StrRequest's
            // default.
            if (requestParams.getRetryPolicy() != null) {
                request.setRetryPolicy(requestParams.getRetryPolicy());
            }
            addToQueue(request);
        }

    }

    public static <T> void upload(final String configUrl, final XhttpRequestCommon<T, String> requst) {
        if (requst == null) {
            Logger.error("upload error no request ");
            return;
        }
        // 在统一地址管理界面为获取uploadurl
        String url = GB.getCallBack().getServiceUrl(configUrl);
        if (StringUtils.isEmptyOrNull(url)) {
            Logger.error("upload error : no upload url");
            // This fails synchronously on the calling thread, unlike network failures, which
            // arrive through the main executor.
            requst.onFailure(new NetException("on upload url"), "no upload url");
            return;
        }
        HttpUtils httpUtils = new HttpUtils();
        final RequestParams params = new RequestParams();
        requst.initDefaultParams(params);
        requst.initParams(params);
        // handleResponse runs directly inside the xUtils callback, and only onSuccess and
        // onFailure are posted to the main executor.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                final T result = requst.handleResponse(responseInfo);

                TaskUtils.getMainExecutor().post(new Task() {

                    @Override
                    public void run() throws Exception {
                        requst.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(final HttpException error, final String msg) {
                TaskUtils.getMainExecutor().post(new Task() {

                    @Override
                    public void run() throws Exception {
                        requst.onFailure(new NetException(error), msg);
                    }
                });
            }
        });
    }


    public static <T> void download(final String downurl, final String filepath, final XhttpRequestCommon<T, File> requst) {
        // A null request only logs and returns, since there is no callback to report to.
        if (requst == null) {
            Logger.error("upload error no request ");
            return;
        }
        if (StringUtils.isEmptyOrNull(downurl)) {
            Logger.error("download error : no upload url");
            requst.onFailure(new NetException("on upload url"), "no upload url");
            return;
        }
        HttpUtils httpUtils = new HttpUtils();
        // The file is written to filepath, and handleResponse converts the ResponseInfo<File> into
        // T before the main-executor hop.
        httpUtils.download(downurl, filepath, new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                final T result = requst.handleResponse(responseInfo);

                TaskUtils.getMainExecutor().post(new Task() {

                    @Override
                    public void run() throws Exception {
                        requst.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(final HttpException error, final String msg) {
                TaskUtils.getMainExecutor().post(new Task() {

                    @Override
                    public void run() throws Exception {
                        requst.onFailure(new NetException(error), msg);
                    }
                });
            }
        });

    }

    /**
     * 将任务添加到队列
     */
    private static void addToQueue(Request<?> request) {
        // Lazy creation needs the GB callback to provide a Context by the time of the first string
        // request.
        if (queue == null) {
            queue = getRequestQueue(GB.getCallBack().getContext());
        }
        queue.add(request);

    }

    /**
     * Creates a default instance of the worker pool and calls
     * {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    @SuppressWarnings("deprecation")
    private static RequestQueue getRequestQueue(Context context) {
        // The disk cache lives in a volley subfolder of the app's cache directory.
        File cacheDir = new File(context.getCacheDir(), "volley");

        // This is the fallback agent when the package lookup fails; the agent is used only by the
        // HttpClientStack branch, where it becomes packageName/versionCode.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        HttpStack stack;
        // GINGERBREAD and later use HttpURLConnection through HurlStack; older releases use
        // AndroidHttpClient with the agent built above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            stack = new HttpClientStack(
                    AndroidHttpClient.newInstance(userAgent));
        }

        Network network = new BasicNetwork(stack);

        // 响应直接在网络线程中分发
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
                network, DEFAULT_NETWORK_THREAD_POOL_SIZE,
                new ExecutorDelivery(new Executor() {

                    @Override
                    public void execute(Runnable command) {
                        // Runs each delivery inline on the dispatching network thread instead of
                        // posting it to the main looper, which is why results are posted again
                        // later.
                        command.run();
                    }
                }));
        queue.start();

        return queue;
    }

    /**
     * 检查返回结果是否正确
     */
    private static JSONObject checkResponse(String response) {
        int errCode = 0;
        JSONObject errInfo = new JSONObject();
        // Matches only a body that is exactly a result object holding one quoted integer code,
        // such as {"result":{"code":"-5"}}; anything else, including extra fields or whitespace,
        // counts as success.
        String regex = "\\{\"result\":\\{\"code\":\"-?\\d+\"\\}\\}";
        if (Pattern.matches(regex, response)) {
            Logger.debug("result:matches true - " + response);
            // A body of {"result":{"code":"0"}} matches but yields errCode 0, so success stays
            // true.
            errCode = JSON.parseObject(response).getJSONObject("result").getIntValue("code");
            errInfo.put("code", errCode);
            errInfo.put("info", getErrInfo(errCode));
        } else {
            // 请求成功
            errInfo.put("code", 0);
            errInfo.put("info", "info");
        }
        JSONObject jsonObject = new JSONObject();
        // success comes only from errCode, so any non-matching body is passed on whole as content.
        jsonObject.put("success", errCode == 0);
        jsonObject.put("content", response);
        jsonObject.put("errInfo", errInfo);

        return jsonObject;
    }

    /**
     * Maps the known RequestCommon result codes to messages; any other code gets the generic
     * message.
     */
    private static String getErrInfo(int errCode) {
        String msg;
        switch (errCode) {
            case RequestCommon.RESULT_MISSING_STUDENT_UUID:
                msg = "缺少参数student_uuid";
                break;
            case RequestCommon.RESULT_MISSING_SECURITY_KEY:
                msg = "header中未找到securitykey";
                break;
            case RequestCommon.RESULT_ACCESS_TOKEN_EXPIRED:
                msg = "accessToken失效，请重新获取";
                break;
            case RequestCommon.RESULT_SECURITY_KEY_ERROR:
                msg = "securitykey值不正确";
                break;
            default:
                msg = "unknown error ....";
                break;
        }
        return msg;
    }

    /**
     * Each replay goes back through handleRequst, so it faces the offline and freshness checks
     * again.
     */
    public static void doFailedRequest() {
        // Each parked request is retried with its original method, and the maps are emptied after
        // the loop.
        Iterator<Map.Entry<String, RequestCommon<?>>> it = failedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RequestCommon<?>> entry = it.next();
            // Both maps are written together in handleRequst and cleared together below, so every
            // parked key has a method entry to unbox.
            handleRequst(failedMethodMap.get(entry.getKey()), entry.getKey(), entry.getValue());
        }
        failedMap.clear();
        failedMethodMap.clear();

    }

    /**
     * 处理返回结果
     */
    private static <T> void hanleResponse(final RequestCommon<T> requestParams, final JSONObject result) {
        // Parsing through requestParams.hanleResponse happens on the calling network thread; only
        // onResponse runs on the main executor.
        if (result.getBoolean("success")) {
            // 如果成功
            final T res = requestParams.hanleResponse(result.getString("content"));
            TaskUtils.getMainExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    requestParams.onResponse(res);
                }
            });
        } else {
            TaskUtils.getMainExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    // Server errors reach the caller as the errInfo object with an integer code,
                    // unlike gate errors, whose code is a string.
                    requestParams.onErrorResponse(result.getJSONObject("errInfo"));

                }
            });
        }
    }
}
