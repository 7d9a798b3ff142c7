/*
 * Handles account registration, registration SMS codes and a three-step password reset, each as an
 * HttpMgr post. Registration and SMS outcomes are broadcast as event-bus events, and their
 * response parsers return null. The reset steps answer through ResetResult or ResetResultAccess
 * callbacks, and any of these callbacks may be null. The reset steps share no state here, so the
 * caller chains them: request a code by phone or email, check the code, then set the new password
 * with an access token that the caller supplies and that signs that last request.
 */
package com.up366.judicial.logic.mine.register;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.digest.SHA1;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.http.request.RequestParamUtils;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.URLecoderUtil;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.RegisterFailedEvent;
import com.up366.judicial.common.bus.RegisterOkEvent;
import com.up366.judicial.common.bus.VerificationTelRepeatedEvent;
import com.up366.judicial.common.bus.VerificationVodeErrorEvent;
import com.up366.judicial.common.bus.VerificationVodeOkEvent;
import com.up366.judicial.common.config.Constants;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.model.BizRegister;
import com.up366.judicial.model.ResultInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册管理类
 * 
 */
public class RegisterMgr extends BaseMgr implements IRegisterMgr{
	/**
	 * These two markers are matched as substrings of the raw SMS response in
	 * getSmsVerificationVode, not as parsed JSON fields.
	 */
	private static final String USER_MOBILE_PHONE_NUMBER_REPEAT = "USER_MOBILE_PHONE_NUMBER_REPEAT";// 用户手机号重复
	private static final String SEND_SMS_VERIFICATION_VODE_SUCCESS = "SEND_SMS_VERIFICATION_VODE_SUCCESS";// 发送短信验证码成功
	/**
	 * Read once from the config when the class is initialized, and sent unchanged with every
	 * registration.
	 */
	private static final String INVITATIONCODE = LoadConfig.getInstance().loadDataFromConfig("invitationcode");// 邀请码

	public RegisterMgr(MgrFactory mgrFactory) {
		super(mgrFactory);
	}

	@Override
	public void registerUser(final BizRegister registerData) {
	    // The register event is logged before the connectivity check, so it is counted even when
	    // no request goes out.
	    UMeng.newEvent("register");
	    // When offline nothing is sent and neither a success nor a failure event is posted.
	    if(NetworkStatus.isConnected()){
            HttpMgr.postString("appRegister", new RequestCommon<String>() {

                @Override
                public void initPostParams(Map<String, String> params) {
                    params.put("email_phone", registerData.getTelphone());
                    params.put("password", registerData.getPwd());
                    params.put("type", registerData.getType());
                    params.put("smsVerificationVode", registerData.getActivecode());
                    // Only the real name is URL-encoded before being added; the other fields are
                    // passed as given.
                    params.put("realname", URLecoderUtil.getUrlEcoderString(registerData.getRealname()));
                    params.put("invitationCode", INVITATIONCODE);
                }

                @Override
                public String hanleResponse(String response) {
                    ResultInfo userResult = JSON.parseObject(response, ResultInfo.class);
                    // A code of 0 means success; any other value posts RegisterFailedEvent with
                    // the server's info text and logs the full response.
                    int code = Integer.valueOf(userResult.getCode());
                    if (code != 0) {  // 失败
                        UMeng.newEvent("register_failed");
                        String info = userResult.getInfo();
                        EventBusUtils.post(new RegisterFailedEvent(info));
                        Logger.error("registerUser error code :" + code + " jsonContent:" + response);
                    }else{
                        // The success event carries the phone or email, the password and the real
                        // name taken from the request data, not from the response.
                        UMeng.newEvent("register_success");
                        // 注册成功 返回邮箱/手机号 密码
                        EventBusUtils.post(new RegisterOkEvent(registerData.getTelphone(),registerData.getPwd(),registerData.getRealname()));
                        Logger.error("registerUser success code :" + code + " jsonContent:" + response);
                    }
                    // Returns null because the outcome has already been delivered through events.
                    return null;
                }

                @Override
                public void onErrorResponse(JSONObject error) {
                    super.onErrorResponse(error);
                    // A transport error is reported through the same RegisterFailedEvent, with a
                    // localized network-error message instead of server text.
                    String info = Up366Application.getGlobalContext().getResources().getString(R.string.regidit_network_error);
                    EventBusUtils.post(new RegisterFailedEvent(info));
                }
            });
        }
	}

	@Override
	public void getSmsVerificationVode(final String telphone) {
	    HttpMgr.postString("getRegisterSms", new RequestCommon<String>() {
            
            @Override
            public void initParams(Map<String, String> params) {
                params.put("email_phone", telphone);
            }
            
            @Override
            public String hanleResponse(String response) {
                // The success marker is tested first, so a response containing both markers counts
                // as success. A response with neither marker is logged and posts
                // VerificationVodeErrorEvent.
                if (response.contains(SEND_SMS_VERIFICATION_VODE_SUCCESS)) { // 发送短信验证码成功
                    EventBusUtils.post(new VerificationVodeOkEvent());
                } else if (response.contains(USER_MOBILE_PHONE_NUMBER_REPEAT)) { // 用户手机号重复
                    EventBusUtils.post(new VerificationTelRepeatedEvent());
                } else { // 发送短信验证码失败
                    Logger.error("getSmsVerificationVode error : " + response);
                    EventBusUtils.post(new VerificationVodeErrorEvent());
                }
                return null;
            }
        });
	}

    @Override
    public void resetPasswordStepOne(final String type,final String value, final ResetResult resetResult) {
        HttpMgr.postString("getForgetpwdSendVerify", new RequestCommon<UrlGetForgetpwdSendVerify>() {
            @Override
            public void initPostParams(Map<String, String> postParams) {
                postParams.put("type", type);
                // The key for the value follows the type. With type "2" (RESET_PWD_PHONE) the
                // value is sent as phone; with "1" or any other type it is sent as email.
                postParams.put(RESET_PWD_PHONE.equals(type) ? "phone" : "email", value);
            }

            @Override
            public UrlGetForgetpwdSendVerify hanleResponse(String response) {
                Logger.info("resetpassword-----response" + response);
                return JSON.parseObject(response, UrlGetForgetpwdSendVerify.class);
            }

            @Override
            public void onResponse(UrlGetForgetpwdSendVerify resultInfo) {
                if(resetResult != null){
                    // Code and info come from the nested result object of the parsed reply.
                    resetResult.onResult(resultInfo.getResult().getCode(), resultInfo.getResult().getInfo());
                }
            }

            @Override
            public void onErrorResponse(JSONObject error) {
                super.onErrorResponse(error);
                Logger.error("getForgetpwdSendVerify error" + error.toString());
                if(resetResult != null) {
                    // Transport errors are reported with Constants.FAIL_ONERRORINTHREAD and a
                    // fixed network-error message in place of a server code.
                    resetResult.onResult(Constants.FAIL_ONERRORINTHREAD, "网络连接错误");
                }
            }
        });
    }

    @Override
    public void resetPasswordCheckCode(final String phone, final String code, final ResetResultAccess resetResult) {
        HttpMgr.postString("getForgetpwdCheckcode", new RequestCommon<UrlForgetpwdCheckcode>() {

            @Override
            public void initPostParams(Map<String, String> postParams) {
                // The phone and code are sent as given, and the whole parsed reply goes back to
                // the caller.
                postParams.put("phone", phone);
                postParams.put("code", code);
            }

            @Override
            public UrlForgetpwdCheckcode hanleResponse(String response) {
                return JSON.parseObject(response, UrlForgetpwdCheckcode.class);
            }

            @Override
            public void onResponse(UrlForgetpwdCheckcode resultInfo) {
                if(resetResult != null) {
                    resetResult.onResult(resultInfo);
                }
            }

            @Override
            public void onErrorResponse(JSONObject error) {
                Logger.error("getForgetpwdSendVerify error" + error.toString());
                if(resetResult != null) {
                    // On error the callback receives null instead of a reply, so implementations
                    // must check for null before reading it.
                    resetResult.onResult(null);
                }
            }
        });
    }

    @Override
    public void resetPasswordUpdatePwd(final String phone, final String newPwd, final String accessToken, final ResetResult resetResult) {

        HttpMgr.postString("getForgetpwdUpdatePwd", new RequestCommon<ResultInfo>() {

            @Override
            public Map<String, String> initHeaders(Map<String, String> headers) {
                // Besides these fixed headers, a securityKey header signs the request.
                headers.put("User-Agent", "Android-Up366-Moblie 1.0");
                headers.put("Accept-Encoding", "gzip,deflate");
                headers.put("Charset", "UTF-8");
                // Rebuilds the same four parameters that initParams sends. The SHA-1 of their
                // encoded form followed by accessToken becomes securityKey. Any change to one
                // parameter list must be copied to the other, or the signed values will differ
                // from the ones sent.
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("student_uuid",phone);
                postParams.put("phone",phone);
                postParams.put("password",newPwd);
                postParams.put("passwordAgent",newPwd);
                headers.put("securityKey", SHA1.sha1(RequestParamUtils.encodeStringParts(postParams) + accessToken));
                return headers;
            }

            @Override
            public void initParams(Map<String, String> postParams) {
                // Both student_uuid and phone carry the phone value, and both password and
                // passwordAgent carry the new password.
                postParams.put("student_uuid",phone);
                postParams.put("phone",phone);
                postParams.put("password",newPwd);
                postParams.put("passwordAgent",newPwd);

            }

            //解析内容
            @Override
            public ResultInfo hanleResponse(String response) {
                return JSON.parseObject(response, ResultInfo.class);
            }

            //成功
            @Override
            public void onResponse(ResultInfo resultInfo) {
                if(resetResult != null){
                    // Passes the server's code and info straight to the callback.
                    resetResult.onResult(resultInfo.getCode(), resultInfo.getInfo());
                }
            }
            @Override
            public void onErrorResponse(JSONObject error) {
                Logger.error("getForgetpwdSendVerify error" + error.toString());
                if(resetResult != null) {
                    // Transport errors use the same FAIL_ONERRORINTHREAD code and message as
                    // resetPasswordStepOne.
                    resetResult.onResult(Constants.FAIL_ONERRORINTHREAD, "网络连接错误");
                }
            }
        });
    }


}
