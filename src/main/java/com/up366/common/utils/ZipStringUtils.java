/*
 * Decompresses a whole gzip byte array in memory, copying 4 KB at a time until the end of the
 * stream.
 */
package com.up366.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压
 */
public class ZipStringUtils {

	public static byte[] gunzip(byte[] data) throws IOException {
		// The constructor reads the gzip header, so data that is not gzip fails here with an
		// IOException, before the try block.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			// Closes the stream on both the normal path and the error path.
			in.close();
		}
	}
}
