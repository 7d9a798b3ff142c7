/*
 * Builds form-encoded query strings with keys sorted case-insensitively and appends them to URLs.
 * It also derives the securityKey header as a SHA-1 of the encoded parameters followed by the
 * access token.
 */
package com.up366.common.http.request;

import com.up366.common.digest.SHA1;
import com.up366.common.utils.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParamUtils {

	public static final String PARAMETER_STUDENT_UUID = "student_uuid"; // uuid
	public static final String HEADER_SECURITY_KEY = "securityKey"; // securityKey

	/**
	 * 转换成URL <br>
	 * 
	 * @param url
	 * @param params
	 * @return <br>
	 */
	public static String getUrl(String url, Map<String, String> params) {
		// No parameters returns url unchanged, even null or empty; with parameters, an empty or
		// null url gives an empty string.
		if (params == null || params.isEmpty()) {
			return url;
		}
		// 计算URL全路径
		String pageUrlAll = StringUtils.isEmptyOrNull(url) ? "" : url;
		if (StringUtils.isEmptyOrNull(url)) {
			return "";
		} else {
			// URL内容，把参数组装到URL上
			if (pageUrlAll.indexOf("?") > 0) {
				pageUrlAll = pageUrlAll + "&";
			} else {
				pageUrlAll = pageUrlAll + "?";
			}
			pageUrlAll = pageUrlAll + RequestParamUtils.encodeStringParts(params);
		}

		return pageUrlAll;
	}

	/**
	 * 采用默认UTF-8编码 <br>
	 * 
	 * @param parameters
	 * @return <br>
	 */
	
	public static String encodeStringParts(Map<String, String> parameters) {
		// Defaults to UTF-8 for percent-encoding non-ASCII names and values.
		return encodeStringParts("UTF-8", parameters);
	}

	/**
	 * 按Key排序 <br>
	 * @param encoding
	 * @param parameters
	 * @return <br>
	 */
	public static String  encodeStringParts(String encoding, Map<String, String> parameters) {
		List<NameValuePair> pairs = new LinkedList<NameValuePair>();
		for (String key : parameters.keySet()) {
			pairs.add(new BasicNameValuePair(key, parameters.get(key)));
		}
		// Sorting makes the encoded string, and so the signature, independent of map iteration
		// order; example: {b=2, A=x y} encodes as A=x+y&b=2.
		Collections.sort(pairs, new Comparator<NameValuePair>(){
			@Override
			public int compare(NameValuePair lhs, NameValuePair rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}});
		return URLEncodedUtils.format(pairs, encoding);

	}

	/**
	 * 取得SecurityKey <br>
	 * 
	 * @param params
	 * @param accessToken
	 * @return <br>
	 */
	public static String getSecurityKey(Map<String, String> params, String accessToken) {
		// Example: params {student_uuid=u} and token t hash the text student_uuid=ut.
		String inputSecuritykey = encodeStringParts(params) + accessToken; // URL编码
		return SHA1.sha1(inputSecuritykey);
	}

}
