package com.up366.common.download;

/**
 * 下载进度监听; getDownType 为 DownloadInfo.DOWN_TYPE_ALL 时接收所有类型
 */
public interface DownloadListener {

	int getDownType();

	void refreshData(DownloadInfo info);
}
