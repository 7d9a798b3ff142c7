/*
 * Checked exception for failed network requests, built from either a message or a cause.
 */
package com.up366.common.exception;

/**
 * 网络请求异常
 */
public class NetException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetException(String message) {
		super(message);
	}

	public NetException(Throwable cause) {
		super(cause);
	}
}
