package com.up366.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * True for null or "". Blank text is not trimmed.
	 */
	public static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 区分大小写比较, 两者都为 null 时相等
	 */
	public static boolean isEqualCaseSensitive(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

}
