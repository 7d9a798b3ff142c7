package com.up366.common.db.model;

/**
 * 上传任务的显示信息, 以 JSON 保存到 UploadInfo 中; configUrl 为上传地址的配置名
 */
public class UploadDisplayInfo {

	private String configUrl;

	public String getConfigUrl() {
		return configUrl;
	}

	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}
}
