/*
 * Keeps a process-wide map from service names to URLs and fills it from the server. The map starts
 * with one entry: the decrypted configured address under obtainAppConfigUrl. getServiceAddress
 * answers from the map. A miss may start loadServiceURIs, which requests the full list, copies it
 * in through fillServicesMap and then posts HttpMgr.doFailedRequest to the main executor. The
 * loadUrl flag and the miss counter limit how often a reload starts.
 */
package com.up366.judicial.common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.common.utils.file.EncryptFile;

import java.util.HashMap;
import java.util.Map;

public class HttpMgrUtils {

    /**
     * Entries are only added or overwritten, never removed, so a name that resolves once keeps
     * resolving for the life of the process.
     */
    private static final Map<String, String> gServicesMap = new HashMap<String, String>();
    private static final String kJsonServiceName = "serviceName";
    private static final String kJsonServiceUrl = "serviceUrl";
    /**
     * True while a list request is flagged as running. getServiceAddress sets it and both response
     * callbacks clear it, which lets later misses start a new load.
     */
    private static boolean loadUrl = false;

    private static final String obtainAppConfigUrl = "obtainAppConfigUrl";

    public final static String appRegister = "appRegister";
    public final static String getRegisterSms = "getRegisterSms";
    public final static String updateUser = "updateUser";
    public final static String getUserInfo = "getUserInfo";
    public final static String login = "login";
    public final static String getForgetpwdCheckcode = "getForgetpwdCheckcode";//验证码校验
    public final static String getForgetpwdSendVerify = "getForgetpwdSendVerify";//验证短信验证码
    public final static String getForgetpwdUpdatePwd = "getForgetpwdUpdatePwd";//修改密码

    public final static String getJudicialbookOfAll = "getJudicialbookOfAll";//法考教材
    public final static String getJudicialbookOfChapters = "getJudicialbookOfChapters"; //法考教材章节

    public final static String getCurrentDateStringForMobile = "getCurrentDateStringForMobile"; //当前时间

    public final static String getUserCurrentbalance = "getUserCurrentbalance";//获取用户余额
    public final static String getSourceInfoOfCourse = "getSourceInfoOfCourseV4";//目录资源
    public final static String getSourceUrlOfCourse = "getSourceUrlOfCourseV4";//下载地址
    public final static String getDictOfSubjectCourse = "getDictOfSubjectCourse";//课程数据
    public final static String getAllRecommendCourse = "getAllRecommendCourseV4"; //推荐课程
    public final static String getListDataOfMicroCourse = "getListDataOfMicroCourseV4"; //微课列表
    public final static String getListDataOfMyMicroCourse = "getListDataOfMyMicroCourseV4";//我的微课
    public final static String checkVersion = "checkAppVersion";
    public final static String submitExerciseLogData = "submitExerciseLogData";//日志
    public final static String uploadPhoto = "uploadPhoto";//上传照片
    public final static String enterMobileLog = "enterMobileLog";//记录进入模块
    public final static String studentChangeClass = "studentChangeClass"; // 修改班级（加入班级）

    public final static String findUnreadMsgList = "findUnreadMsgList";//获取消息
    public final static String updateMarkRead = "updateMarkRead";//标记消息已阅读
    public final static String deleteMsg = "deleteMsg"; // 进行多个消息的删除
    public final static String getClassMessageByCode = "getClassMessageByCode"; // 获取班级消息,根据班级号

    public final static String getMyTransactionUrl = "getMyTransactionUrl";
    public final static String getClientRechargeUrl = "getClientRechargeUrl"; //点卡充值
    public final static String getMobilePayOrderUrl = "getMobilePayOrderUrl"; //客户端支付页面
    public final static String getMobileCreateOrderUrl = "getMobileCreateOrderUrl"; //客户端支付页面
    public final static String getProductPrice = "getproductprice"; //获取商品价格
    public final static String getClientUserTransactionUrl = "getClientUserTransactionUrl";
    public static final String getMyCouponsUrl = "getMyCouponsUrl";
    public static final String getDictOfKnowtag = "getDictOfKnowtag";

    // 积分相关
    public final static String mobileGetIntegralRule = "mobileGetIntegralRule"; // 获取积分规则
    public final static String mobileGetUserIntegral = "mobileGetUserIntegral"; // 获取个人积分信息
    public final static String mobileExchangeIntegral = "mobileExchangeIntegral"; // 积分换优惠券

    public static int PERIOD = 30;
    /**
     * Counts misses seen while loadUrl is true, and is reset to 0 each time a load starts.
     */
    private static int count = 0;


    static {
        // Runs on first use of the class, so LoadConfig and the application context must already
        // work. The stored value is whatever decryptorString returns for the serverurl entry.
        gServicesMap.put(obtainAppConfigUrl, EncryptFile
                .decryptorString(LoadConfig.getInstance().loadDataFromConfig(
                        LoadConfig.KEY_LOAD_URL)));
    }


    /**
     * 获取指定请求的URL，从本地缓存，如果没有， 就返回NULL
     *
     * @param serviceName 请求名
     * @return 请求地址
     */
    public static String getServiceAddress(String serviceName) {
        String urlStr;
        if (gServicesMap.containsKey(serviceName)) {
            if (serviceName.equals(obtainAppConfigUrl)) {
                urlStr = gServicesMap.get(serviceName);
                // When the seeded URL is empty or null, it is re-read from config, stored for later
                // calls and returned.
                if (StringUtils.isEmptyOrNull(urlStr)) {
                    gServicesMap.put(obtainAppConfigUrl, EncryptFile
                            .decryptorString(LoadConfig.getInstance()
                                    .loadDataFromConfig(LoadConfig.KEY_LOAD_URL)));
                    urlStr = gServicesMap.get(obtainAppConfigUrl);
                }
            } else {
                // Only the seeded config entry is checked for emptiness. Any other stored name
                // returns its URL as stored, even if that URL is empty.
                urlStr = gServicesMap.get(serviceName);
            }
        } else {
            // Example: a miss with loadUrl false starts a load and leaves count untouched. With
            // loadUrl true, count is checked as 0, 1, ... 21 on successive misses, so the 22nd
            // such miss (21 > 20) forces another load.
            if (!loadUrl || count++ > 20) {
                synchronized (gServicesMap) {
                    loadUrl = true;
                    count = 0;
                    loadServiceURIs();
                }
            }
            // A miss always returns null, even when a load was just started, so callers must
            // handle null and look again later.
            Logger.info("getServiceAddress error serviceName " + serviceName + " from local db.Load URL from server, so retrun null");
            urlStr = null;
        }
        return urlStr;
    }

    /**
     * 访问服务器加载所有的请求URL
     */
    public static void loadServiceURIs() {
        // The request is made under obtainAppConfigUrl, the one name seeded into the map before
        // any list arrives.
        HttpMgr.getString(obtainAppConfigUrl,
                new RequestCommon<String>() {
                    @Override
                    public void initParams(Map<String, String> params) {
                        params.put("fromType", "3");
                    }

                    @Override
                    public void onErrorResponse(JSONObject message) {
                        Logger.error("get HttpMgrUtils.obtainAppConfigUrl error:"
                                + message);
                        // Clearing the flag lets the next miss send a fresh request instead of
                        // waiting for 21 more misses.
                        loadUrl = false;
                    }

                    @Override
                    public String hanleResponse(String message) {
                        try {
                            JSONObject json = JSON.parseObject(message);
                            JSONObject result = json.getJSONObject("result");
                            if (result != null) {
                                int resultCode = result.getIntValue("code");
                                // A nonzero code is only logged; the map stays unchanged and no
                                // resend is posted.
                                if (resultCode != 0) {
                                    Logger.error(result.toString());
                                } else {
                                    // If list is absent, arr is null and fillServicesMap throws.
                                    // The catch below logs that as a parse failure, and no resend
                                    // is posted.
                                    JSONArray arr = json.getJSONArray("list");
                                    fillServicesMap(arr);
                                    // Requests parked while the list was loading are sent now,
                                    // on the main thread that parks them.
                                    TaskUtils.getMainExecutor().post(new Task() {
                                        @Override
                                        public void run() {
                                            HttpMgr.doFailedRequest();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(" HttpMgrUtils.obtainAppConfigUrl parse fails ");
                        }
                        // This sits outside the try, so the flag clears alike after success, a
                        // nonzero code, a missing result object or a parse failure.
                        loadUrl = false;

                        // The raw response text is returned unchanged, whatever happened above.
                        return message;
                    }

                });
    }

    /**
     * 设置各种Url请求地址
     *
     * @param jArray 服务名与地址列表
     * @throws Exception
     */
    private static void fillServicesMap(JSONArray jArray) throws Exception {

        for (int i = 0; i < jArray.size(); i++) {
            JSONObject obj = jArray.getJSONObject(i);
            // Entries missing either key are logged and skipped. A later entry whose name is
            // already present, obtainAppConfigUrl included, replaces the earlier URL.
            if (obj.containsKey(kJsonServiceName)
                    && obj.containsKey(kJsonServiceUrl)) {
                gServicesMap.put(obj.getString(kJsonServiceName),
                        obj.getString(kJsonServiceUrl));
            } else {
                Logger.error("fillServicesMap error:" + obj.toString());
            }
        }
    }

}
