/*
 * Decodes the key from hex once, in the constructor, and builds a new Cipher for every call, so
 * calls and threads share no cipher state. SecretKeySpec accepts a key of any length, so a key
 * that is not 16, 24 or 32 bytes only fails when the cipher is initialised.
 */
package com.up366.common.digest;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 填充) 加解密; 密钥以十六进制给出, 16/24/32 字节
 */
public class AES {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	public AES(String hexKey) {
		this.key = new SecretKeySpec(Hex.hexStringToBytes(hexKey), "AES");
	}

	/**
	 * 加密 UTF-8 文本
	 */
	public byte[] encrytor(String str) throws Exception {
		// PKCS5 padding rounds the output up to a whole 16-byte block, so a 16-byte input gains a
		// full padding block and comes out as 32 bytes.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes("UTF-8"));
	}

	public byte[] decryptor(byte[] bytes) throws Exception {
		return cipher(Cipher.DECRYPT_MODE).doFinal(bytes);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}
}
