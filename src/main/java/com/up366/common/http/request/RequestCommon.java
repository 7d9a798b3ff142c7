/*
 * Base for one HTTP request whose subclasses supply query and post parameters, or whose instance
 * is built from a JSON string holding url, params and post_params, and which turns the body into T
 * through hanleResponse. getUrl(configUrl) resolves the address through the global callback and
 * appends the sorted, encoded query parameters. getHeaders signs all parameters into a securityKey
 * header. Network failures become a JSON error object passed to the overridable
 * onErrorResponse(JSONObject).
 */
package com.up366.common.http.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.up366.common.global.GB;
import com.up366.common.http.HttpMgr;
import com.up366.common.log.Logger;
import com.up366.common.utils.JsonUtils;
import com.up366.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求类接口实现 <br>
 * @param <T> <br>
 */
public abstract class RequestCommon<T>{

	// 服务器返回-7 缺少student_uuid
	public static final int RESULT_MISSING_STUDENT_UUID = -7;

	// 服务器返回-8 缺少securityKey
	public static final int RESULT_MISSING_SECURITY_KEY = -8;

	// 服务器返回-9 accesstoken过期
	public static final int RESULT_ACCESS_TOKEN_EXPIRED = -9;

	// 服务器返回-10 耗时接口securityKey验证失败
	public static final int RESULT_SECURITY_KEY_ERROR = -10;

	// 客户端判断通讯失败 -1
	public static final int RESULT_SERVICE_ERROR = -1;

	private RetryPolicy retryPolicy;
	/**
	 * Set by getUrl(String) and copied into the network error object; null if an error arrives
	 * before getUrl(String) was called.
	 */
	private String configUrl;
	
	/**
	 * Non-null only when built with the JSON constructor; then initParams, initPostParams and
	 * getUrl() read from it.
	 */
	private JSONObject jsonObject = null;
	
	public RequestCommon(){}
	
	/**
	 * 初始化
	 * @param json 
	 */
	public RequestCommon(String json) {
		this.jsonObject = JSON.parseObject(json);
		
	}
	
	/**
	 * 初始化请求头数据<br>
	 * @param headers <br>
	 * @return <br>
	 */
	public Map<String, String> initHeaders(Map<String, String> headers) {
		return headers;
		
	}
	
	public void initParams(Map<String, String> params) {
		if(jsonObject != null){
			// The params value is re-parsed as JSON and all its entries are merged over existing
			// keys, so it may replace the student_uuid set by getParams.
			String jsonParams = jsonObject.getString("params");
			params.putAll((Map<String, String>) JSON.parse(jsonParams));
		}
		return;
	}

	public void initPostParams(Map<String, String> postParams) {
		if(jsonObject != null){
			String jsonParams = jsonObject.getString("post_params");
			postParams.putAll((Map<String, String>) JSON.parse(jsonParams));
		}
		return;
	}

	public abstract T hanleResponse(String response);

	/**
	 * 返回报文进行处理<br>
	 * @param responseObj <br>
	 */
	public void onResponse(T responseObj){
	};

	/**
	 * 错误响应报文处理<br>
	 * @param error <br>
	 */
	public final void onErrorResponse(VolleyError error){
		JSONObject errorObj = new JSONObject();
		// code is stored as a string of HttpMgr.FAIL_NETWORK, and url is whatever getUrl(String)
		// recorded last.
		errorObj.put("code", String.valueOf(HttpMgr.FAIL_NETWORK));
		errorObj.put("info", "网络错误:"+error.getMessage());
		errorObj.put("url", this.configUrl);
		onErrorResponse(errorObj);
		
		String errMsg = error.getMessage();
		// A missing message, or the literal text null, is logged with the stack trace under a
		// generic label; Bad URL messages are logged without it.
		if(errMsg == null || "null".equalsIgnoreCase(errMsg)){
			Logger.warn("Volley error !",error);
		}else{
			if(errMsg.contains("Bad URL")){
				Logger.warn(errMsg);
			}else{
				Logger.warn(error.getMessage(),error);
			}
		}
	}
	
	
	/**
	 * 服务器返回错误信息处理 或是 Volley 报错缺省处理
	 * @param errorObj
	 */
	public void onErrorResponse(JSONObject errorObj) {
		Logger.warn(errorObj.toString());
	}
	

	/**
	 * 获取正式url
	 * @param configUrl 配置url
	 * @return 
	 */
	public final String getUrl(String configUrl){
		this.configUrl = configUrl;
		String actualUrl = GB.getCallBack().getServiceUrl(configUrl); // 原始服务地址
		if(StringUtils.isEmptyOrNull(actualUrl)){
			Logger.debug("未获取到url,configUrl : "+configUrl);
			actualUrl = null;
		}else{
			// URL内容，把参数组装到URL上
			if (actualUrl.indexOf("?") > 0) {
				actualUrl = actualUrl + "&";
			} else {
				actualUrl = actualUrl + "?";
			}
			
			actualUrl = actualUrl + RequestParamUtils.encodeStringParts(this.getParams());
			
			Logger.debug("URL:"+actualUrl);
		}
		
		return actualUrl;
	}
	
	public final String getUrl(){
		// Needs the JSON constructor; with the no-argument constructor jsonObject is null and this
		// throws.
		return jsonObject.getString("url");
	}
	
	/**
	 * 获取各种参数<br>
	 * @param configUrl 配置URL 
	 * @return 
	 */
	public String paramsToJson(String configUrl){
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("url", configUrl);
		jsonObj.put("params", JsonUtils.toJsonArray(this.getParams()));
		jsonObj.put("post_params", JsonUtils.toJsonArray(this.getPostParams()));
		return jsonObj.toJSONString();
	}

	private void addSecurityKey(Map<String, String> headers) {
		Map<String, String> params = getParams();
		// Post parameters are merged over query parameters, so a key present in both is signed
		// with its post value.
		params.putAll(getPostParams());
		String securityKey = RequestParamUtils.getSecurityKey(params, GB.getCallBack().getAccessToken());
		if (!StringUtils.isEmptyOrNull(securityKey)) {
			headers.put(RequestParamUtils.HEADER_SECURITY_KEY, securityKey);
		}
	}

	public Map<String, String> getPostParams() {
		Map<String, String> postParams = new HashMap<String, String>();
		initPostParams(postParams);
		for (String key : postParams.keySet()) {// 不允许出现空值
			// Replaces nulls with empty strings so no null reaches URL encoding or the security
			// key input.
			postParams.put(key, postParams.get(key) == null ? "" : postParams.get(key));
		}
		return postParams;
	}

	public Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestParamUtils.PARAMETER_STUDENT_UUID, GB.getCallBack().getUUID());
		initParams(params);
		for (String key : params.keySet()) {// 不允许出现空值
			params.put(key, params.get(key) == null ? "" : params.get(key));
		}
		return params;
	}

	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "Android-Up366-Moblie 1.0");
		headers.put("Accept-Encoding","gzip,deflate");
		headers.put("Charset", "UTF-8");
		// 增加SecurityKey到Header
		addSecurityKey(headers);
		initHeaders(headers);
		return headers;
	}

	/**
	 * 获取 retryPolicy <br>
	 * @return <br>
	 */
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	/**
	 * 设置 retryPolicy <br>
	 * @param retryPolicy <br>
	 */
	final public void setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;


	}


	
}
