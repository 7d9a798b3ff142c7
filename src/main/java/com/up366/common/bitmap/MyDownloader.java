/*
 * Supplies image bytes for MyBitmapUtils in two ways. As its downloader, downloadToStream streams
 * a raw Android resource for "resid:" URIs and passes all other URIs to DefaultDownloader.
 * Separately, downImage prefetches remote images into the image cache directory one at a time:
 * URIs wait in an ordered set, each finished download removes its URI and starts the next, and the
 * outcome is posted as an ImageEvent on the event bus.
 */
package com.up366.common.bitmap;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.download.DefaultDownloader;
import com.lidroid.xutils.cache.FileNameGenerator;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;
import com.up366.common.bus.ImageEvent;
import com.up366.common.global.GB;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskExecutor;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.BitmapUtil;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.FileHelper;
import com.up366.common.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashSet;
import java.util.Set;

public class MyDownloader extends DefaultDownloader {

    /**
     * Pending and in-flight prefetch URIs in arrival order; the first element is the one being
     * downloaded.
     */
    private final Set<String> downMap = new LinkedHashSet<String>();
    /**
     * Every prefetch runs as a Task posted to this executor.
     */
    private final TaskExecutor executor = TaskUtils.createSerialExecutor("downImg");

    public MyDownloader() {

    }

    @Override
    public long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {
        if (uri.startsWith(MyBitmapUtils.RES_ID)) {
            // No task, a cancelled one or no container means nothing to load into; this returns
            // -1, the same value used for errors below.
            if (task == null || task.isCancelled() || task.getTargetContainer() == null) {
                return -1;
            }

            int len;
            BufferedInputStream bis = null;
            try {
                // Everything after the prefix is the id; a non-numeric suffix throws
                // NumberFormatException, caught below as a -1 result.
                int id = Integer.parseInt(uri.substring(MyBitmapUtils.RES_ID.length(), uri.length()));
                InputStream inputStream = getContext().getResources().openRawResource(id);
                bis = new BufferedInputStream(inputStream);
                // the length of a raw resource is not known up front
                long total = 0;

                long current = 0;
                if (task.isCancelled() || task.getTargetContainer() == null) {
                    return -1;
                }
                byte[] buffer = new byte[4096];

                while ((len = bis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    current += len;
                    // Cancellation is rechecked after every 4096-byte chunk, so an abandoned load
                    // stops early, leaving a partly written stream.
                    if (task.isCancelled() || task.getTargetContainer() == null) {
                        return -1;
                    }
                    // Progress reports total 0 with a growing byte count, e.g. (0, 4096), then (0,
                    // 8192).
                    task.updateProgress(total, current);
                }
                outputStream.flush();
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
                return -1;
            } finally {
                IOUtils.closeQuietly(bis);
            }
            // Success is signalled with Long.MAX_VALUE rather than a byte count.
            return Long.MAX_VALUE;
        }
        return super.downloadToStream(uri, outputStream, task);
    }

    public File getCacheFile(final String uri) {
        // The name is the MD5 name of the URI plus ".0"; downImage treats an existing file here as
        // already downloaded.
        return new File(GB.getCallBack().getImgCacheDir(), getFileName(uri));
    }

    private File getTempFile(final String uri) {
        return new File(GB.getCallBack().getImgCacheDir(), getFileName(uri) + ".temp");
    }

    private String getFileName(String uri) {
        FileNameGenerator fileNameGenerator = new MD5FileNameGenerator();
        return fileNameGenerator.generate(uri) + ".0";
    }

    /**
     * Skips URIs already on disk or already queued. Only a URI added to an empty queue starts a
     * download; later ones are started when the one before them finishes. The queue is changed
     * under this object's lock, since the callers' thread and the download thread both change it.
     */
    public synchronized void downImage(final String uri) {
        File file = getCacheFile(uri);
        if (!file.exists()) {
            if (!downMap.contains(uri)) {

                // 添加进入downMap中
                downMap.add(uri);
                // Size 1 means the set was empty before this add, so nothing is downloading:
                // downImage(a) starts a, and a following downImage(b) only queues b until a
                // finishes.
                if (downMap.size() <= 1) {
                    downImg(uri);
                }
            }
        }
    }

    private void downImg(final String uri) {
        executor.post(new Task() {

            @Override
            public void run() throws Exception {
                downloadImage(uri, new ImgCallBack() {

                    @Override
                    public void onSuccess(String uri) {
                        // The downloaded bytes are checked as a picture; a file that is not one is
                        // deleted and reported as -1 instead of 0.
                        File pic = BitmapMgr.getBitmapFileFromDiskCache(uri);
                        if (BitmapUtil.isPicture(pic)) {
                            EventBusUtils.post(new ImageEvent(uri, 0));
                        } else {
                            FileUtils.deleteFile(pic);
                            EventBusUtils.post(new ImageEvent(uri, -1));
                        }
                    }

                    @Override
                    public void onFailed(String uri) {
                        EventBusUtils.post(new ImageEvent(uri, -1));
                    }
                });
            }
        });
    }

    public void downloadImage(String uri, ImgCallBack callback) {
        BufferedInputStream bis = null;
        OutputStream outputStream = null;
        BufferedOutputStream out = null;
        File temp = null;
        try {
            temp = getTempFile(uri);
            FileHelper.mkdirParentDir(temp);

            outputStream = new FileOutputStream(temp);
            URL url = new URL(uri);
            URLConnection urlConnection = url.openConnection();
            // 5 * 30 * 1000 = 150,000 ms, i.e. 150 seconds for connecting and for each read.
            urlConnection.setConnectTimeout(5 * 30 * 1000);
            urlConnection.setReadTimeout(5 * 30 * 1000);
            bis = new BufferedInputStream(urlConnection.getInputStream());

            byte[] buffer = new byte[4096];
            int len = 0;
            out = new BufferedOutputStream(outputStream);
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // The cache name is only given a fully written file; a failed download removes the
            // temp file instead.
            temp.renameTo(getCacheFile(uri));
            hanleSuccess(uri, callback);
        } catch (final Exception e) {
            temp.delete();
            Logger.warn("downimage error " + e.getMessage() + " " + uri);
            hanleFail(uri, callback);
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(out);
        }

    }

    private void hanleSuccess(String uri, ImgCallBack callback) {
        Logger.debug("down success " + uri);
        callback.onSuccess(uri);
        // The callback runs before the URI leaves the set, so downImage ignores the same URI
        // during the callback; removal and picking the next URI share downImage's lock.
        synchronized (this) {
            downMap.remove(uri);
            if (downMap.iterator().hasNext()) {
                downImg(downMap.iterator().next());
            }
        }
    }

    private void hanleFail(String uri, ImgCallBack callback) {
        Logger.warn("down error " + uri);
        callback.onFailed(uri);
        synchronized (this) {
            downMap.remove(uri);
            // Same hand-off as on success: the oldest waiting URI starts, so a failure does not
            // stall the queue.
            if (downMap.iterator().hasNext()) {
                downImg(downMap.iterator().next());
            }
        }
    }

    /**
     * Results of downloadImage; when started by downImg they run on the executor's thread.
     */
    interface ImgCallBack {
        void onSuccess(String uri);

        void onFailed(String uri);
    }
}
