package com.up366.judicial.model;

/**
 * Status of the updateUser and uploadPhoto responses, where "result" is a number (0 means
 * success) and "info" the message.
 */
public class ResultInfoTwo {

	private int result;
	private String info;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return "ResultInfoTwo [result=" + result + ", info=" + info + "]";
	}

}
