package com.up366.judicial.model;

import java.io.Serializable;

/**
 * Status block of a server response, parsed by fastjson either from the top level or from a
 * nested "result" object. code 0 means success.
 */
public class ResultInfo implements Serializable {

	private static final long serialVersionUID = 3165486204317295409L;

	private int code;
	private String info;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return "ResultInfo [code=" + code + ", info=" + info + "]";
	}

}
