/*
 * URL query encoding of text, using UTF-8.
 */
package com.up366.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL 编码 (UTF-8)
 */
public class URLecoderUtil {

	/**
	 * Null gives "".
	 */
	public static String getUrlEcoderString(String str) {
		if (str == null) {
			return "";
		}
		try {
			// Form encoding: a space becomes '+' and reserved characters are percent-escaped as
			// UTF-8 bytes, so "a b&c" gives "a+b%26c".
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
