/*
 * Immutable bus event that carries one DownloadInfo; the constructor stores the reference as
 * given, without copying it.
 */
package com.up366.common.bus;

import com.up366.common.download.DownloadInfo;

/**
 * 下载进度事件
 */
public class DownloadEvent {

	private final DownloadInfo downloadInfo;

	public DownloadEvent(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}
}
