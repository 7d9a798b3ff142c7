package com.up366.judicial.logic.mine.register;

import com.up366.judicial.model.BizRegister;

public interface IRegisterMgr {
	
	/**
	 * Values for resetPasswordStepOne's type. "2" sends the value under "phone"; any other type
	 * sends it under "email".
	 */
	public static final String RESET_PWD_PHONE= "2";
	public static final String RESET_PWD_EMAIL = "1";
	
	/**
	 * 注册新用户
	 * @param registerData
	 */
	void registerUser(BizRegister registerData);
	/**
	 * 获取短信验证码
	 * @param telphone
	 */
	void getSmsVerificationVode(String telphone);
	
	/**
	 * 重置密码，获取验证码
	 * @param type
	 * @param step_param
	 * @param resetResult
	 */
	void resetPasswordStepOne(String type, String step_param, ResetResult resetResult);
	/**
	 * 重置密码，验证验证码
	 * @param phone
	 * @param code
	 * @param resetResult
	 */
	void resetPasswordCheckCode(String phone, String code, ResetResultAccess resetResult);
	/**
	 * 重置密码，更新密码
	 * @param phone
	 * @param newPwd
	 * @param accessToken
	 * @param resetResult
	 */
	void resetPasswordUpdatePwd(String phone, String newPwd, String accessToken, ResetResult resetResult);
	
	/**
	 * Gets a code and message. RegisterMgr passes -100 when the request fails on the network.
	 */
	interface ResetResult{
		void onResult(int code, String info);
	}
	/**
	 * Gets null when the request fails, so implementations must handle null.
	 */
	interface ResetResultAccess{
		void onResult(UrlForgetpwdCheckcode resultInfo);
	}
}
