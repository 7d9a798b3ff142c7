// Stands in for xUtils 2 (com.lidroid.xutils): the Downloader for http(s) URLs and absolute file
// paths.
package com.lidroid.xutils.bitmap.download;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DefaultDownloader extends Downloader {

    private static final int TIMEOUT = 15 * 1000;

    /**
     * Stops with -1 as soon as the task is cancelled or its view has moved on to another URI. The
     * disk cache keeps no expiry, so success returns Long.MAX_VALUE.
     */
    @Override
    public long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {
        if (task == null || task.isCancelled() || task.getTargetContainer() == null) {
            return -1;
        }
        InputStream in = null;
        try {
            long total;
            if (uri.startsWith("/")) {
                File file = new File(uri);
                in = new FileInputStream(file);
                total = file.length();
            } else {
                URLConnection conn = new URL(uri).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                in = conn.getInputStream();
                total = conn.getContentLength();
            }
            long current = 0;
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                current += len;
                if (task.isCancelled() || task.getTargetContainer() == null) {
                    return -1;
                }
                task.updateProgress(total, current);
            }
            outputStream.flush();
            return Long.MAX_VALUE;
        } catch (IOException e) {
            return -1;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
