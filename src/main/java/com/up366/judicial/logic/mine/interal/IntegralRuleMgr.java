/*
 * Keeps the student's points. Point rules for each action are fetched from the server and cached
 * in preferences. Each action is saved as a local log row marked not uploaded, and its points are
 * added at once to a cached per-student total. Pending rows are later posted in one batch. After
 * every upload attempt, whether it worked or not, the server total is fetched and the cached total
 * is rewritten as that total plus the rows still pending. A static flag stops a second upload from
 * starting while one is in flight, and every path out of an upload clears it.
 */
package com.up366.judicial.logic.mine.interal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.bus.HaveNewIntegralEvent;
import com.up366.judicial.common.bus.UserInfoUpdate;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.mine.Integral;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.model.IntegralRule;
import com.up366.judicial.model.ResultInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

public class IntegralRuleMgr extends BaseMgr implements IIntegralRuleMgr {

    /**
     * Preference key prefixes. The rule code or the student uuid is appended to them, so each rule
     * and each student gets its own entry.
     */
    private final static String INTEGRAL_RULE_SECTION = "integral_rule_";    //积分规则
    private final static String USER_INTEGRAL = "user_integral_";    //用户自身的积分

    public IntegralRuleMgr(MgrFactory serviceFactory) {
        super(serviceFactory);
    }
    @Override
    public void loadRuleFromWeb() {
        // Throttles the rule fetch: the request goes out only when at least HttpMgrUtils.PERIOD
        // seconds have passed since the last successful fetch. With no stored time, the default of
        // 0 lets the first call through.
        int lastGetTime = PreferenceUtils.getInt("last_get_loadRuleFromWeb_time", 0);
        if (TimeUtils.getPeriodWithLastTimeInSeconds(lastGetTime) >= HttpMgrUtils.PERIOD) {
            HttpMgr.getString("mobileGetIntegralRule",new RequestCommon<String>() {
                @Override
                public String hanleResponse(String response) {
                    UrlMobileGetIntegralRule interalRuleResult = JSON.parseObject(response,UrlMobileGetIntegralRule.class);
                    int code = Integer.valueOf(interalRuleResult.getResult().getCode());
                    if(code != 0){
                        Logger.error("loadMyIntegralFromWeb error code :" + code + " jsonContent:" + response);
                    }else{
                        List<IntegralRule> integralRuleList = interalRuleResult.getResult().getIntegralRuleList();
                        if(integralRuleList != null && integralRuleList.size() > 0){
                            saveRules(integralRuleList);
                        }
                        // The time is stored only on a zero code, so after a failed reply the next
                        // call tries again. An empty rule list still counts as a successful fetch.
                        PreferenceUtils.putInt("last_get_loadRuleFromWeb_time", TimeUtils.getCurrentTimeInSeconds());
                    }
                    return null;
                }

                @Override
                public void onErrorResponse(JSONObject error) {
                    super.onErrorResponse(error);
                }
            });
        }
    }

    @Override
    public void saveIntegralLog(String rule_code) {
        // The score comes from the cached rule, so a code with no cached rule records 0 points.
        // The cached total is raised straight away, so it includes this row before it is ever
        // uploaded.
        Integral log = new Integral();
        log.setRuleid(rule_code);
        log.setAddtime(TimeUtils.getCurrentTimeInMillSeconds() + "");
        log.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        log.setScore(getScoreByRuleType(rule_code));
        log.setStatus(Integral.NOT_UPLOAD);
        saveOrUpdate(log);
        saveMyIntegralToPre(getMyIntegralFromPre()+log.getScore());
        // The event is posted only for an authed user, and its score is looked up again from the
        // same cached rule.
        if (ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed()) {
            EventBusUtils.post(new HaveNewIntegralEvent(rule_code,getScoreByRuleType(rule_code),TimeUtils.getCurrentTimeInMillSeconds()));
        }
    }

    @Override
    public void loadMyIntegralFromWeb() {
        HttpMgr.getString("mobileGetUserIntegral",new RequestCommon<String>() {

            @Override
            public String hanleResponse(String response) {
                UrlMobileGetUserIntegral interalResult = JSON.parseObject(response,UrlMobileGetUserIntegral.class);
                String code = interalResult.getResult().getCode();
                if(Integer.valueOf(code) != 0){
                    Logger.error("loadMyIntegralFromWeb error code :" + code + " jsonContent:" + response);
                }else{
                    String integration = interalResult.getResult().getIntegration();
                    if(!StringUtils.isEmptyOrNull(integration)){
                        // When integration is empty, the cached total stays as it was. Otherwise
                        // the total becomes the server total plus the pending rows, and listeners
                        // are told user info changed.
                        saveAddNoUploadIntegral(Integer.parseInt(integration));
                        EventBusUtils.post(new UserInfoUpdate());
                    }
                }
                return null;
            }

        });
    }

    /**
     * 服务器总积分+没上传的分数
     * @param webIntegral 服务器总积分
     */
    private void saveAddNoUploadIntegral(int webIntegral){
        // Adds the scores of all logs whose status is not 2. For example, web 120 plus pending
        // logs of 5 and 1 stores 126.
        List<Integral> integralLogs = findAll(Selector.from(Integral.class).where("status", "!=", Integral.UPLOAD_SUCCESS));
        int score = 0; //没有上传的积分
        if(integralLogs != null){
            for (Integral integralLog : integralLogs) {
                score += integralLog.getScore();
            }
        }
        int total_integral = score + webIntegral; //积分和:web和未上传

        saveMyIntegralToPre(total_integral);
    }

    @Override
    public synchronized void uploadIntegral() {
        // While an upload is in flight, a further call does nothing. The flag is static, so it is
        // shared by all instances, and only uploadOver clears it.
        if(!havingUpload) {
            havingUpload = true;
            String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();

            // Pending rows are read before the post, and only this same list is marked uploaded on
            // success. Rows saved while the request runs stay pending for the next upload.
            final List<Integral> list = findAll(Selector.from(Integral.class).where("status", "!=", Integral.UPLOAD_SUCCESS));
            if (list != null) {
                JSONArray jsonArray = new JSONArray();
                for (Integral integral : list) {
                    jsonArray.put(integral.toJsonObject(uuid));
                }
                toUploadList(list, jsonArray);
            } else {
                uploadOver();
            }
        }
    }
    private static boolean havingUpload = false;

    private void toUploadList(final List<Integral> logList, final JSONArray integralArray) {
    // With no address configured for the exchange service, nothing is sent. uploadOver still runs,
    // so the flag is cleared and the total is refreshed.
    if(HttpMgrUtils.getServiceAddress("mobileExchangeIntegral") != null) {

        HttpMgr.postString("mobileExchangeIntegral", new RequestCommon<String>() {

            @Override
            public void initPostParams(Map<String, String> postParams) {
                // All pending rows go in one form field as JSON array text, one object per row,
                // each built with the student's uuid.
                postParams.put("exchangeJSON", integralArray.toString());
            }

            @Override
            public String hanleResponse(String response) {
                ResultInfo userResult = JSON.parseObject(response,ResultInfo.class);
                int code = userResult.getCode();
                if (code != 0) {
                    Logger.error("UploadIntegral error : " + response);
                }else{
                    for (Integral iLog : logList) {
                        iLog.setStatus(Integral.UPLOAD_SUCCESS);
                        // Only the status column is written, and each row is matched by its guid.
                        update(iLog, WhereBuilder.b("guid", "=", iLog.getGuid()), "status");
                    }
                }
                // The flag is cleared, and the total read, whether the server code was success or
                // failure.
                uploadOver();
                return null;
            }
            @Override
            public void onErrorResponse(JSONObject error) {
                // Network and server errors also end the upload. Without this call the flag would
                // stay set and block every later upload.
                super.onErrorResponse(error);
                uploadOver();
            }
        });
    }else{
        uploadOver();
    }
    }

    /**
     * Ends an upload: the total is read from the server only now, so it is the server's total
     * plus the logs still pending, counted once.
     */
    private void uploadOver() {
        havingUpload = false;
        loadMyIntegralFromWeb();
    }

    private void saveRules(List<IntegralRule> list) {
        for (IntegralRule rule : list) {
            // A rule is skipped only when its code is empty and its points are non-zero. Every
            // other rule is stored as text under the prefix plus its code, overwriting any earlier
            // value.
            if (StringUtils.isEmptyOrNull(rule.getRulecode()) && rule.getIntegration() != 0) {

            } else {
                PreferenceUtils.putString(INTEGRAL_RULE_SECTION + rule.getRulecode(), "" + rule.getIntegration());
            }
        }
    }

    @Override
    public int getScoreByRuleType(String rule_type) {
        // Rules are stored as text, so the value is parsed back here. An unknown code falls back
        // to "0" and gives 0 points.
        return Integer.parseInt(PreferenceUtils.getString(INTEGRAL_RULE_SECTION + rule_type, "0"));
    }

    /**
     * 保存用户的总积分
     *
     * @param totalScore 总积分
     */
    private void saveMyIntegralToPre(int totalScore) {
        // Totals are keyed by the student's uuid, so each student reads and writes a separate
        // total.
        String uuid = getServiceFactory().getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        PreferenceUtils.putInt(USER_INTEGRAL + uuid, totalScore);
    }

    @Override
    public int getMyIntegralFromPre() {
        String uuid = getServiceFactory().getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        return PreferenceUtils.getInt(USER_INTEGRAL + uuid, 0);
    }

    @Override
    public int getMyVoucherFromPre() {
        String uuid = getServiceFactory().getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        // Reads a per-student count kept under its own key, giving 0 when none is stored.
        return PreferenceUtils.getInt("my_coupons_count_" + uuid, 0);
    }

}
