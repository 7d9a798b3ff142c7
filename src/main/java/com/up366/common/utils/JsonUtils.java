package com.up366.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * JSON 工具
 */
public class JsonUtils {

	/**
	 * The map as JSON object text, e.g. {"a":"1"}; RequestCommon reads it back as a Map.
	 */
	public static String toJsonArray(Map<String, String> map) {
		return JSON.toJSONString(map);
	}
}
