/*
 * Holds the fields a user enters at registration and builds the JSON object sent to the server.
 * Key names are kept in instance fields. Only realname is URL-encoded; every other value is put in
 * unchanged.
 */
package com.up366.judicial.model;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;
import com.up366.common.utils.URLecoderUtil;

/** 
 * @Title: 此对象为注册时传给服务器的数据
 */
public class BizRegister {
	/**
	 * The phone number is sent under the key "username", not under a phone-specific key.
	 */
	private String keyTelphone = "username";
	private String keyRealname = "realname";
	private String keyPwd = "pwd";
	private String keyActivecode = "activecode";
	private String keyTtype = "type";
	
	private String telphone; // 电话号码
	private String realname; // 真实姓名
	private String pwd;
	private String activecode;
	private String type;
	public BizRegister() {
		
	}
	public BizRegister(String telphone, String realname, String pwd,
			String activecode, String type) {
		this.telphone = telphone;
		this.realname = realname;
		this.pwd = pwd;
		this.activecode = activecode;
		this.type = type;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getActivecode() {
		return activecode;
	}
	public void setActivecode(String activecode) {
		this.activecode = activecode;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "BizRegister [telphone=" + telphone + ", realname=" + realname
				+ ", pwd=" + pwd + ", activecode=" + activecode + ", type="
				+ type + "]";
	}
	
	/**
	 * If a JSONException occurs, it is logged and the partly filled object is still returned, so
	 * callers cannot tell an incomplete build from a complete one.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put(keyTelphone, telphone);
			// Only the real name goes through URLecoderUtil before being stored; the other fields
			// keep their raw values.
			jsonObj.put(keyRealname, URLecoderUtil.getUrlEcoderString(realname));
			jsonObj.put(keyActivecode, activecode);
			jsonObj.put(keyTtype, type);
			jsonObj.put(keyPwd, pwd);
		}catch(JSONException e){
			Logger.error("Generate score info json object failed: " + e.getMessage());
		}
		return jsonObj;
	}
}
