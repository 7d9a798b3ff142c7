// Stands in for xUtils 2 (com.lidroid.xutils): a file's MIME type from its extension.
package com.lidroid.xutils.util;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /**
     * "application/octet-stream" for a name without an extension, null for an extension
     * MimeTypeMap does not know.
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return "application/octet-stream";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
    }
}
