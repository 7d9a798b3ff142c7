/*
 * Both maps start empty, so the getters return non-null values until a setter stores null. The
 * getters return the live maps, so callers fill them in place.
 */
package com.up366.common.http;

import java.util.HashMap;
import java.util.Map;

/**
 * 上传请求参数: 文本参数, 以及文件参数 (值为文件路径). 以 JSON 保存到上传任务中
 */
public class RequestParameters {

	private Map<String, String> parameters = new HashMap<String, String>();
	private Map<String, String> parametersOfFile = new HashMap<String, String>();

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getParametersOfFile() {
		return parametersOfFile;
	}

	public void setParametersOfFile(Map<String, String> parametersOfFile) {
		this.parametersOfFile = parametersOfFile;
	}
}
