/*
 * Base for an xUtils HTTP request whose subclass fills RequestParams, decodes a ResponseInfo<R>
 * into T, and receives success or failure callbacks.
 */
package com.up366.common.http.request;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.up366.common.exception.NetException;
import com.up366.common.global.GB;

import java.util.HashMap;
import java.util.Map;

public abstract class XhttpRequestCommon<T , R>{

	/**
	 * 初始化head和请求参数<br>
	 * @param paramsObj
	 */
	public abstract void initParams(RequestParams paramsObj);
	
	/**
	 * 成功<br>
	 * @param result 成功返回对象
	 */
	public abstract void onSuccess(T result);
	
	/**
	 * 失败<br>
	 * @param error <br>
	 * @param msg <br>
	 */
	public abstract void onFailure(NetException error, String msg);
	
	/**
	 * 解码 <br>
	 * @param response 
	 * @return 
	 */
	public abstract T handleResponse(ResponseInfo<R> response);
	
	
	public void initDefaultParams(RequestParams params){
		// The securityKey here signs only student_uuid and the access token, not the request's own
		// parameters; student_uuid is sent as a body parameter, and neither is added unless this
		// method is called.
		params.addHeader(RequestParamUtils.HEADER_SECURITY_KEY, getDefaultSecurityKey());
		params.addBodyParameter(RequestParamUtils.PARAMETER_STUDENT_UUID, GB.getCallBack().getUUID());
	}
	
	private String getDefaultSecurityKey(){
		return RequestParamUtils.getSecurityKey(getDefaultParams(), GB.getCallBack().getAccessToken());
	}

	/**
	 * 获取公用参数<br>
	 * @return <br>
	 */
	private Map<String, String> getDefaultParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestParamUtils.PARAMETER_STUDENT_UUID, GB.getCallBack().getUUID());
		return params;
	}

}
