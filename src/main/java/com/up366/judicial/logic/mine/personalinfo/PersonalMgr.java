/*
 * Manages the signed-in user's profile with HTTP requests and a local copy kept by
 * PersonalInfoRecoder. Profiles are read either from the local store directly or through the
 * getUserInfo request, whose parsed reply overwrites the local copy. A failed web load falls back
 * to the local copy. Profile updates send only the fields that are set, and refresh the local copy
 * only when the server reports code 0. Successful web loads and successful photo uploads post a
 * UserInfoUpdate event on the event bus.
 */
package com.up366.judicial.logic.mine.personalinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.up366.common.exception.NetException;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.http.request.XhttpRequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.common.bus.UserInfoUpdate;
import com.up366.judicial.logic.mine.authlogin.AuthMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.model.ResultInfoTwo;

import java.io.File;
import java.util.Map;

public class PersonalMgr extends BaseMgr implements IPersonalMgr {

	public PersonalMgr(MgrFactory mgrFactory) {
		super(mgrFactory);
	}

	@Override
	public void loadLocalPersonInfo(PersonalInfoResult result) {
		// Reads the stored copy and passes it to the callback within this same call, so the
		// callback runs before this method returns.
		PersonalInfo personInfo = PersonalInfoRecoder.loadLocalPersonalInfo();
		result.onResult(personInfo);
	}

	@Override
	public void saveOrUpdatePersonalInfo(final PersonalInfo personalInfo, final SyncInfoResult result) {
	    HttpMgr.getString("updateUser", new RequestCommon<ResultInfoTwo>() {
	        
	        @Override
            public void initParams(Map<String, String> params) {
                // Each field is added only when it is non-null, so a null field is left out of the
                // request rather than sent empty; sex is turned into text by string concatenation.
                if(personalInfo.getFullName() != null ){
                    params.put("fullName", personalInfo.getFullName());
                }
                if(personalInfo.getEmail() != null) {
                    params.put("email", personalInfo.getEmail());
                }
                if(personalInfo.getTel() != null) {
                    params.put("tel", personalInfo.getTel());
                }
                if(personalInfo.getPhone() != null) {
                    params.put("phone", personalInfo.getPhone());
                }
                if(personalInfo.getIdCard() != null) {
                    params.put("idCard", personalInfo.getIdCard());
                }
                if(personalInfo.getDob() != null) {
                    params.put("dob", personalInfo.getDob());
                }
                if(personalInfo.getSex() != null) {
                    params.put("sex", personalInfo.getSex() + "");
                }
                if(personalInfo.getQq() != null) {
                    params.put("qq", personalInfo.getQq());
                }
                if(personalInfo.getGradeId() != null) {
                    params.put("gradeId", personalInfo.getGradeId());
                }
            }

            @Override
            public ResultInfoTwo hanleResponse(String response) {
                ResultInfoTwo resultInfo = JSON.parseObject(response, ResultInfoTwo.class);
                int code = resultInfo.getResult();
                // The local copy is overwritten only when the server returns 0, so a rejected
                // update leaves the stored profile unchanged.
                if(code == 0){
                    PersonalInfoRecoder.saveLocalPersonalInfo(personalInfo);
                }
                return resultInfo;
            }

            @Override
            public void onResponse(ResultInfoTwo resultInfo) {
		        int code = resultInfo.getResult();
		        String info = resultInfo.getInfo();
                // The callback is optional; with a null result the update and the local save still
                // happen.
                if(result != null){
		            result.onResult(code, info);
	            }
            }
        });
	}

	@Override
	public void loadPersonInfoFromWeb(final PersonalInfoResult result) {
	    HttpMgr.getString("getUserInfo", new RequestCommon<UrlUserInfo>() {
            
            @Override
            public void initParams(Map<String, String> params) {
                // The uuid is read from the student info held by AuthMgr, so this request depends
                // on that service already holding a student.
                params.put("student_uuid", ContextMgr.getService(AuthMgr.class).getStudentInfo().getStudentUuid());
            }

            @Override
            public UrlUserInfo hanleResponse(String response) {
                UrlUserInfo userInfo = JSON.parseObject(response, UrlUserInfo.class);
                // The fetched user is written to the local store while the reply is parsed, so
                // later loadLocalPersonInfo calls see it.
                PersonalInfoRecoder.saveLocalPersonalInfo(userInfo.getUser());
                return userInfo;
            }

            @Override
            public void onResponse(UrlUserInfo userInfo) {
                if(result != null){
                    result.onResult(userInfo.getUser());
                }
                // Posted whether or not a callback was given, so listeners refresh after each
                // successful load.
                EventBusUtils.post(new UserInfoUpdate());
            }

            @Override
            public void onErrorResponse(JSONObject error) {
                Logger.debug("load personInfomation onErrorInThreadPool " + error.toString());
                // On error the caller gets the stored copy instead, through loadLocalPersonInfo;
                // without a callback the error is only logged.
                if(result != null){
                    loadLocalPersonInfo(result);
                }
            }
	    });

		
	}

	@Override
	public void uploadPhoto(final String photoPath, final SyncInfoResult result) {
		// A null or empty path sends nothing and never calls result.
		if(!StringUtils.isEmptyOrNull(photoPath)){
		    HttpMgr.upload("uploadPhoto", new XhttpRequestCommon<ResultInfoTwo, String>() {

                @Override
                public void initParams(RequestParams params) {
                    params.addBodyParameter("uploadfile", new File(photoPath));
                }

                @Override
                public void onSuccess(ResultInfoTwo resultInfo) {
                    // Result gets the server's code and info first; the UserInfoUpdate event
                    // follows only for code 0.
                    result.onResult(resultInfo.getResult(), resultInfo.getInfo());
                    if (resultInfo.getResult() == 0) {
                        EventBusUtils.post(new UserInfoUpdate());
                    }
                }

                @Override
                public void onFailure(NetException exception, String error) {
                    // On failure a log entry is written and result gets the network failure code.
                    Logger.error("上传 头像：uploadPhoto onFailure："+error, exception);
                    result.onResult(HttpMgr.FAIL_NETWORK, error);
                }

                @Override
                public ResultInfoTwo handleResponse(ResponseInfo<String> responseInfo) {
                    // Parses the raw response body into the same code-and-info shape that
                    // saveOrUpdatePersonalInfo reports.
                    return JSON.parseObject(responseInfo.result, ResultInfoTwo.class);
                }
		    });
		}
	}

}
