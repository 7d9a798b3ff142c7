/*
 * Volley string request that overrides only response parsing. The raw body goes through
 * EncryptString.encryptGzip, and the result is decoded as UTF-8 whatever charset the response
 * headers name.
 */
package com.up366.common.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * 字符串请求: 响应体先经 EncryptString 解压/解密, 再按 UTF-8 解码
 */
public class StrRequest extends StringRequest {

	public StrRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			String parsed = new String(EncryptString.encryptGzip(response.data), "UTF-8");
			// The cache headers still come from the response, so Volley's caching rules apply to
			// the decoded string.
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// This is not expected, because UTF-8 is always available; the catch is there because
			// the String constructor declares the exception.
			return Response.error(new ParseError(e));
		}
	}
}
