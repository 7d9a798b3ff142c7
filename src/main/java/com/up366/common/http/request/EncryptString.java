/*
 * Turns a raw response body into plain bytes and checks it for an expired access token. The body
 * is gunzipped if it starts with the gzip header. Otherwise it is XOR-decoded with encrytor and
 * then gunzipped if the decoded head shows that header, and if neither applies it is kept as is.
 * The result is then parsed as JSON, and a result code equal to RESULT_ACCESS_TOKEN_EXPIRED
 * triggers the relogin callback.
 */
package com.up366.common.http.request;

import com.up366.common.digest.Hex;
import com.up366.common.global.GB;
import com.up366.common.log.Logger;
import com.up366.common.utils.ZipStringUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EncryptString {

	public static byte[] encryptGzip(byte[] stringContent) {
		try {
			if (stringContent != null && stringContent.length >= 10) {
				byte[] head = new byte[10];
				for (int i = 0; i < 10; i++)
					head[i] = stringContent[i];
				if (Hex.bytesToHexString(head).startsWith("1f8b08000")) {
					stringContent = ZipStringUtils.gunzip(stringContent);
					Logger.debug( "gzip stringContent ");
				} else {
					// XOR at position i depends only on i, so decoding just the first ten bytes
					// tells whether the whole decoded body is gzip.
					if (Hex.bytesToHexString(encrytor(head)).startsWith("1f8b08000")) {
						stringContent = ZipStringUtils.gunzip(encrytor(stringContent));
						Logger.debug( "gzip encrypt stringContent ");
					} else {
						Logger.debug( "normal stringContent");
					}
				}
			}
			
			
			
			String jsonStr = new String(stringContent, "UTF-8");
			Object object = new JSONTokener(jsonStr).nextValue();
			if (object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) object;
				jsonObject = jsonObject.optJSONObject("result");
				if (jsonObject != null && jsonObject.optInt("code", -1) == RequestCommon.RESULT_ACCESS_TOKEN_EXPIRED) {
					GB.getCallBack().tokenInvalidReLogin();
				}
			}
		} catch (Exception e) {
			Logger.error( e.getMessage(), e);
		}
		return stringContent;
	}

	public static byte[] encrytor(byte[] bytes) throws UnsupportedEncodingException {
		if(bytes==null){
			return bytes;
		}
		
		byte[] key = "YOUR_XOR_KEY".getBytes("UTF-8");
		
		byte[] enBytes = new byte[bytes.length];
        for(int i=0; i<bytes.length; i++) {
            enBytes[i] = (byte)(bytes[i] ^ key[i%key.length]);
        }
        
        return enBytes;
	}

}
