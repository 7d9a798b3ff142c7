/*
 * Hashes the string's UTF-8 bytes with SHA-1, giving 40 lowercase hex characters. Both checked
 * exceptions become IllegalStateException, since the algorithm and the charset are standard.
 */
package com.up366.common.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要, 十六进制小写
 */
public class SHA1 {

	public static String sha1(String str) {
		try {
			return Hex.bytesToHexString(MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
