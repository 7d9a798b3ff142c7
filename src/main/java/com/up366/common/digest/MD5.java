/*
 * Computes MD5 as 32 lowercase hex characters, either from a string's UTF-8 bytes or from a file's
 * contents. Both paths take a new MessageDigest from getDigest, because a digest keeps state
 * between update and digest. The string form turns checked errors into IllegalStateException. The
 * file form logs read errors and returns null.
 */
package com.up366.common.digest;

import com.lidroid.xutils.util.IOUtils;
import com.up366.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 十六进制小写
 */
public class MD5 {

	public static String md5(String str) {
		try {
			return Hex.bytesToHexString(getDigest().digest(str.getBytes("UTF-8")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file's MD5, or null when it cannot be read.
	 */
	public static String MD5DigestFileToFileMgr(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = getDigest();
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Reads the file in 8 KB chunks, so a large file is never held in memory all at once.
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return Hex.bytesToHexString(digest.digest());
		} catch (IOException e) {
			Logger.error("md5 file error : " + e.getMessage(), e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
