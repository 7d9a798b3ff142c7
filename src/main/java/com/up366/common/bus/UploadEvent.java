/*
 * Immutable upload result for the bus. It holds a code, a message and the task's
 * UploadDisplayInfo, all set once in the constructor. The display info is the same reference that
 * was passed in.
 */
package com.up366.common.bus;

import com.up366.common.db.model.UploadDisplayInfo;

/**
 * 上传结果事件; code 0 时 msg 为服务器响应, -1 时为错误信息
 */
public class UploadEvent {

	private final int code;
	private final String msg;
	private final UploadDisplayInfo displayInfo;

	public UploadEvent(int code, String msg, UploadDisplayInfo displayInfo) {
		this.code = code;
		this.msg = msg;
		this.displayInfo = displayInfo;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public UploadDisplayInfo getDisplayInfo() {
		return displayInfo;
	}
}
