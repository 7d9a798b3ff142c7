/*
 * Immutable result of one image pre-download: the image URI and its outcome code, both fixed at
 * construction.
 */
package com.up366.common.bus;

/**
 * 图片预下载结果事件; code 0 成功, -1 失败
 */
public class ImageEvent {

	private final String uri;
	private final int code;

	public ImageEvent(String uri, int code) {
		this.uri = uri;
		this.code = code;
	}

	public String getUri() {
		return uri;
	}

	public int getCode() {
		return code;
	}
}
