/*
 * Runs all downloads through one static instance. addNewDownload rejects a missing url, ignores a
 * key already in downingCatch, marks the info waiting, saves it and hands it to xUtils HttpUtils
 * with a DownloadCallBack. The callback saves and reports progress. On success it deletes the row,
 * then either verifies the plain file or submits the zip to the thread pool for UnzipEngine.
 * UnzipEngine shares the same ProgressMestor, so download and unzip updates reach the same
 * listener or event bus. A key leaves downingCatch on success or failure, which lets it be queued
 * again.
 */
package com.up366.common.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.up366.common.digest.MD5;
import com.up366.common.global.GB;
import com.up366.common.log.Logger;
import com.up366.common.utils.FileHelper;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadMgr {

    /**
     * Read by the constructor when the singleton below is built. It sizes both the unzip pool and
     * the HttpUtils request pool.
     */
    private static int maxDownloadThread = 3;
    /**
     * Unzip passwords by download key. updateUnzipPwdBykey fills it, and popUnzipPwdBykey consumes
     * each entry once.
     */
    private static final Map<String, String> pwdMap = new HashMap<String, String>();
    private static final DownloadMgr dMgr = new DownloadMgr();
    /**
     * Keys that are queued, downloading or unzipping. The set is synchronized because HTTP
     * callbacks and unzip pool threads remove entries.
     */
    private final Set<String> downingCatch = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Unbounded, so the pool never grows past its core size; extra unzip tasks wait here.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final ExecutorService executorService;
    private final HttpUtils httpUtils;
    private final ProgressMestor progressMestor;
    private final UnzipEngine unzipEngine;

    private DownloadMgr() {
        // Core and maximum sizes are equal, so the 30 s keep-alive, which only applies to threads
        // above the core size, has nothing to act on.
        executorService = new ThreadPoolExecutor(maxDownloadThread, maxDownloadThread, 30L, TimeUnit.SECONDS, queue);
        httpUtils = new HttpUtils();
        httpUtils.configRequestThreadPoolSize(maxDownloadThread);
        // Starts without a listener, so updates go to the event bus until setDownloadListener
        // supplies one.
        progressMestor = new ProgressMestor(null);
        unzipEngine = new UnzipEngine(progressMestor);
    }

    /**
     * 通知去下载
     *
     * @param info DownloadInfo
     */
    public static void addNewDownload(DownloadInfo info) {
        dMgr.toDownload(info);
    }

    /**
     * A null info or empty url is logged and dropped. A key already in downingCatch returns
     * silently, so repeat requests for the same key start no second transfer.
     */
    private void toDownload(DownloadInfo info) {
        if (info == null || StringUtils.isEmptyOrNull(info.getDownloadUrl())) {
            Logger.error("addNewDownload error :  downurl is null, key is " + (info != null ? info.getKey() : null));
            return;
        }
        if (downingCatch.contains(info.getKey()))
            return;

        downingCatch.add(info.getKey());
        // The listener is told the download is queued before the row is written.
        info.setState(DownloadInfo.STAT_WAIT);
        refreshDataToFront(info);
        info.setAddtime(TimeUtils.getCurrentTimeInMillSeconds());
        saveInfoToDb(info);

        // Read through getFilePath, so a needUnzip download already targets the ".zip" path here.
        // Its parent directories are created before HttpUtils writes the file.
        String filePath = info.getFilePath();
        if (!StringUtils.isEmptyOrNull(filePath))
            FileHelper.mkdirParentDir(filePath);

        // autoResume true and autoRename false: an existing partial file at filePath is continued
        // rather than written under a new name. Progress tracking starts from 0 percent.
        httpUtils.download(info.getDownloadUrl(), filePath, true, false, new DownloadCallBack(info, 0));
    }

    private void refreshDataToFront(final DownloadInfo info) {
        progressMestor.refreshDataToFront(info);
    }

    /**
     * 监听描述不为空 以listener为准<BR>
     * 如果为空 以event 为准<BR>
     *
     * @param downloadListener DownloadListener
     */
    public static void setDownloadListener(DownloadListener downloadListener) {
        dMgr.setListener(downloadListener);
    }

    /**
     * Clearing the listener makes ProgressMestor post a DownloadEvent for every update.
     */
    public static void onEventBusMode() {
        dMgr.setListener(null);
    }

    private void setListener(DownloadListener downloadListener) {
        progressMestor.setListener(downloadListener);
    }

    /**
     * True from the moment a key is queued until its download or unzip succeeds or fails.
     */
    public static boolean checkWaitingDownload(String key) {
        return dMgr.downingCatch.contains(key);
    }

    /**
     * 设置最大下载并发数
     *
     * @param max
     */
    public static void configMaxDownloadThread(int max) {
        maxDownloadThread = max;
    }

    protected static void removeDownKey(String key) {
        dMgr.downingCatch.remove(key);
    }

    /**
     * Returns and removes the entry, so a cached password is handed out at most once; returns null
     * when none was cached.
     */
    protected static String popUnzipPwdBykey(String key) {
        String pwd = pwdMap.get(key);
        pwdMap.remove(key);
        return pwd;
    }

    /**
     * 更新key对应的解压密码，保存到数据库并缓存，供解压时使用
     *
     * @param key
     * @param pwd
     */
    public static void updateUnzipPwdBykey(String key, String pwd) {
        // The temporary info carries only key and password. Only the password column of the row
        // with that key is updated, and the value is also cached for UnzipEngine.
        DownloadInfo info = new DownloadInfo();
        info.setKey(key);
        info.setPassword(pwd);
        updatePasswd(info);
        pwdMap.put(key, pwd);
    }

    private static void updatePasswd(DownloadInfo info) {
        try {
            GB.getCallBack().getDbUtils().update(info, "password");
        } catch (DbException e) {
            Logger.error("save down info erorr" + e.getMessage(), e);
        }
    }

    /**
     * Inserts or replaces the row by key. Database errors are only logged, so the download carries
     * on.
     */
    private void saveInfoToDb(DownloadInfo downloadInfo) {
        try {
            GB.getCallBack().getDbUtils().saveOrUpdate(downloadInfo);
        } catch (DbException e) {
            Logger.error("save down info erorr" + e.getMessage(), e);
        }
    }

    private void deleteInfoFromDb(DownloadInfo downloadInfo) {
        try {
            GB.getCallBack().getDbUtils().delete(downloadInfo);
        } catch (DbException e) {
            Logger.error("delete down info erorr" + e.getMessage(), e);
        }
    }

    /**
     * One callback per transfer. It holds the shared info and the last percent that was saved and
     * reported.
     */
    private class DownloadCallBack extends RequestCallBack<File> {

        private final DownloadInfo downloadInfo;
        private long downPersent = 0;

        private DownloadCallBack(DownloadInfo downloadInfo, long downPercent) {
            super(0);
            this.downloadInfo = downloadInfo;
            this.downPersent = downPercent;
        }

        @Override
        public void onStart() {
            // The key is re-added and the state reset to waiting when HttpUtils actually starts
            // the request.
            downingCatch.add(downloadInfo.getKey());
            downloadInfo.setState(DownloadInfo.STAT_WAIT);
            refreshDataToFront(downloadInfo);
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            Logger.debug("downloading total:" + total + " current:" + current + " percent:" + current * 100 / total
                    + "%");
            if (downloadInfo.getState() != DownloadInfo.STAT_DOWN_ING)
                downloadInfo.setState(DownloadInfo.STAT_DOWN_ING);
            downloadInfo.setTotal(total);
            downloadInfo.setCurrent(current);
            // The row is saved and listeners are notified only when the integer percent rises. For
            // example, progress stays at 25 until current reaches 26 % of total, which caps writes
            // at about 100 per file.
            if (downloadInfo.getDownPercent() > downPersent) {
                downPersent = downloadInfo.getDownPercent();
                saveInfoToDb(downloadInfo);
                refreshDataToFront(downloadInfo);
            }
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            // The row is removed before any checking or unzipping. responseInfo is never read,
            // which lets onFailure call this with null.
            deleteInfoFromDb(downloadInfo);
            // Only a download that neither needs unzipping nor ends in ".zip" takes the plain-file
            // path.
            if (!downloadInfo.isNeedUnzip() && !downloadInfo.getFilePath().endsWith(".zip"))
                handleFile();
            else
                handleZipFile();
        }

        /**
         * Size and MD5 must both match; the MD5 comparison ignores case. On a mismatch, current is
         * reset, the failure is reported with a message, and the file is deleted after the report.
         */
        private void handleFile() {
            if (downloadInfo.isNeedCheck()) {
                File file = new File(downloadInfo.getFilePath());
                String md5 = MD5.MD5DigestFileToFileMgr(file);
                if (downloadInfo.getFilesize() != file.length() || !md5.equalsIgnoreCase(downloadInfo.getFileMD5())) {
                    Logger.debug("downFilesize() :" + downloadInfo.getFilesize() + " file.length() :" + file.length());
                    Logger.debug("md5 : " + md5 + " fileMd5 : " + downloadInfo.getFileMD5());
                    downloadInfo.setCurrent(0);
                    downloadInfo.setInfo("下载失败!文件MD5校验错误.");
                    handleDownfail();
                    file.delete();
                    return;
                }
            }
            // The key is removed last, after success has been reported.
            downloadInfo.setState(DownloadInfo.STAT_SUCCESS);
            refreshDataToFront(downloadInfo);
            downingCatch.remove(downloadInfo.getKey());
        }

        /**
         * Extraction runs on the pool instead of the HTTP callback thread. The key stays in
         * downingCatch until UnzipEngine removes it.
         */
        private void handleZipFile() {
            downloadInfo.setState(DownloadInfo.STAT_UNZIP_ING);
            refreshDataToFront(downloadInfo);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    unzipEngine.toUnzipFile(downloadInfo);
                }
            });

        }

        @Override
        public void onFailure(HttpException error, String msg) {
            Logger.error("download file error:" + msg, error);
            // xUtils reports a resumed download of an already complete file as an HTTP 416 failure
            // with this text. That file is taken as finished and handled as a success.
            if (!StringUtils.isEmptyOrNull(msg) && msg.contains("downloaded completely")) {
                onSuccess(null);
            } else {
                downloadInfo.setInfo("网络错误");
                handleDownfail();
            }
        }

        /**
         * Removes the key and the row, then reports STAT_FAILED. With the key gone, a later
         * addNewDownload for it can start again.
         */
        private void handleDownfail() {
            downingCatch.remove(downloadInfo.getKey());
            deleteInfoFromDb(downloadInfo);
            downloadInfo.setState(DownloadInfo.STAT_FAILED);
            refreshDataToFront(downloadInfo);
        }
    }
}
