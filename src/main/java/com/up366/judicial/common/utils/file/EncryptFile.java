/*
 * Scrambles strings with AES and scrambles files with a reversible XOR. The string methods take
 * their AES key from the ee string resource after EE XORs its bytes with the package name, and
 * they pass ciphertext as hex. On any exception they log and return the input unchanged. encrypt
 * XORs the file name into evenly spaced blocks in place, so a second call with the same name
 * restores the file.
 */
package com.up366.judicial.common.utils.file;

import com.up366.common.digest.AES;
import com.up366.common.digest.Hex;
import com.up366.common.log.Logger;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;

import java.io.File;
import java.io.RandomAccessFile;

public class EncryptFile {
	
	public static void main(String[] args) {
		String fileName = "C:/Users/user/Desktop/java/vcourse/1b4611df2957490dbab5a12bbb1f5c92/66156005b18243858d86c9a42de49c4f.mp4";
		long begin = System.nanoTime();
		System.out.println("begin:------------------------");
		EncryptFile.encrypt(fileName);
		System.out.println("  end:" + (System.nanoTime() - begin));
	}
	
	public static String encryptString(String str) {
		try {
			str = Hex.bytesToHexString((new AES(EE(Up366Application
					.getGlobalContext().getString(R.string.ee)))).encrytor(str));
		} catch (Exception e) {
			Logger.error(e);
		}
		return str;
	}

	public static String decryptorString(String str) {
		try {
			str = new String(new AES(EE(Up366Application.getGlobalContext()
					.getString(R.string.ee))).decryptor(Hex
					.hexStringToBytes(str)));
		} catch (Exception e) {
			Logger.error(e);
		}
		return str;
	}

	public static String EE(String ss) throws Exception {
		String mm = Up366Application.getGlobalContext().getPackageName();
		byte[] s1 = Hex.hexStringToBytes(ss);
		byte[] s2 = mm.getBytes();
		for (int j = 0; j < s1.length; j++) {
			s1[j] = (byte) (s1[j] ^ s2[j % s2.length]);
		}
		return Hex.bytesToHexString(s1);
	}

	/**
	 * 用文件名字节与文件中 31 个等距位置的数据做异或
	 */
	public static void encrypt(String filePath, String sourceName) {
		RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(filePath, "rw");
			// The substring keeps the leading separator: /a/b/c.mp4 gives /c.mp4, which is 6
			// bytes. With no separator this throws, and the file is left untouched.
			String fileName = sourceName.substring(sourceName.lastIndexOf(File.separator));
			byte[] nameBuffer = fileName.getBytes("UTF-8");
			byte[] buffer = fileName.getBytes("UTF-8");
			// Reserving twice the name length keeps block 30 inside the file. For example, 1000
			// bytes and a 6-byte name give (1000-12)/30 = 32, so the last block starts at 960.
			int part = (int) ((accessFile.length() - 2 * nameBuffer.length) / 30);
			if(part < buffer.length){
				return ;
			}
			for (int i = 0; i <= 30; i++) {
				accessFile.seek(i * part);
				accessFile.read(buffer);
				for (int j = 0; j < buffer.length; j++) {
					buffer[j] = (byte) (buffer[j] ^ nameBuffer[j]);
				}
				accessFile.seek(i * part);
				accessFile.write(buffer, 0, buffer.length);
			}
			Logger.debug("EEEEE - encrypt file " + fileName);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		} finally {
			try {
				if(accessFile != null) {
					accessFile.close();
				}
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}
	}

    /**
     * The key is the file's own name, so the file must not be renamed before it is restored.
     */
    public static void encrypt(String filePath) {
        EncryptFile.encrypt(filePath, filePath);
    }
}
