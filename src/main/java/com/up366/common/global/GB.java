/*
 * Static slot for the app-wide IGlobal callback; getCallBack returns null until setCallBack has
 * run.
 */
package com.up366.common.global;

/**
 * 全局回调持有者, 应用启动时首先设置
 */
public class GB {

	private static IGlobal callBack;

	public static void setCallBack(IGlobal callBack) {
		GB.callBack = callBack;
	}

	public static IGlobal getCallBack() {
		return callBack;
	}

}
