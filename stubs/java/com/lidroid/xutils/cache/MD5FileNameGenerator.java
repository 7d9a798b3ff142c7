// Stands in for xUtils 2 (com.lidroid.xutils): cache file names from the MD5 of the key.
package com.lidroid.xutils.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5FileNameGenerator implements FileNameGenerator {

    public MD5FileNameGenerator() {
    }

    /**
     * Lowercase hex MD5 of key.getBytes().
     */
    @Override
    public String generate(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
