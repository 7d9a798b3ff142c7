/*
 * Holds a parsed getUserInfo reply: a ResultInfo status and the user's PersonalInfo. PersonalMgr
 * reads only the user part, storing it locally and passing it to callers.
 */
package com.up366.judicial.logic.mine.personalinfo;

import com.up366.judicial.model.ResultInfo;

import java.io.Serializable;

public class UrlUserInfo implements Serializable {

	private static final long serialVersionUID = -5334975667816087843L;

	private ResultInfo result;
	private PersonalInfo user;

	public ResultInfo getResult() {
		return result;
	}

	public void setResult(ResultInfo result) {
		this.result = result;
	}

	public PersonalInfo getUser() {
		return user;
	}

	public void setUser(PersonalInfo user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "UserInfo [result=" + result + ", user=" + user + "]";
	}

	

}
