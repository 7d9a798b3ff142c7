/*
 * Signs data with HMAC-SHA1 under a text key. The 20-byte tag is returned as 28 Base64 characters
 * with no line breaks (NO_WRAP). Checked exceptions become IllegalStateException.
 */
package com.up366.common.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 签名, Base64 编码
 */
public class HmacSHA1Signature {

	private static final String ALGORITHM = "HmacSHA1";

	/**
	 * Base64 of HMAC-SHA1(secretKey, data), both as UTF-8.
	 */
	public static String computeSignature(String secretKey, String data) {
		try {
			// Gets a new Mac on each call, because a Mac holds state between init and doFinal.
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), ALGORITHM));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
