/*
 * Downloads a zip file for each DownloadInfo over HTTP, extracts it, and sends each state change
 * to the one registered listener. addNewDownload records the info's key in downingCatch and starts
 * an xUtils download. DownloadCallBack moves the state through 1, 3 and 4, and on success, or on
 * an already-complete file, hands off to toUnzipFile. Extraction runs on zip4j's own thread while
 * a second thread polls its ProgressMonitor, then writes a check file and sets state 5. Most
 * failure paths go through downloadFailed, which frees the key so the same download can be added
 * again.
 */
package com.up366.judicial.logic.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.model.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

public class DownloadMgr extends BaseMgr implements IDownloadMgr {

    /**
     * Passed as the request thread pool size of the HttpUtils created for each download.
     */
    private static final int maxDownloadThread = 3;

    /**
     * Keys of downloads that are running or being extracted; addNewDownload ignores a key already
     * here. The unzip polling thread also removes keys, so the set is wrapped for concurrent
     * access.
     */
    private final Set<String> downingCatch = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Only one listener is held: a later setDownloadListener replaces it, and null stops all
     * reporting.
     */
    private DownloadListener listener = null;


    public DownloadMgr(MgrFactory mgrFactory) {
        super(mgrFactory);
    }

    @Override
    public void addNewDownload(final DownloadInfo downloadInfo) {
        // A null info or an empty URL is logged and dropped without any state change.
        if (downloadInfo == null || StringUtils.isEmptyOrNull(downloadInfo.getDownloadUrl())) {
            Logger.error("addNewDownload error :  downurl is null, key is "
                    + (downloadInfo == null ? null : downloadInfo.getKey()));
            return;
        }
        // A key already present means that download is running or unzipping, so no second request
        // starts.
        if (downingCatch.contains(downloadInfo.getKey()))
            return;

        downingCatch.add(downloadInfo.getKey());
        // State 1 reaches the listener before the HTTP request is made.
        downloadInfo.setState(1);
        refreshDataToFront(downloadInfo);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configRequestThreadPoolSize(maxDownloadThread);
        String path = downloadInfo.getZipfilePath();
        // The zip's parent directory is created first; an empty path skips this and is passed to
        // download unchanged.
        if (!StringUtils.isEmptyOrNull(path)) {
            FileHelper.mkdirParentDir(path);
        }
        // The flags are xUtils' auto-resume (true) and auto-rename (false), so a partly written
        // file at this path is continued.
        httpUtils.download(downloadInfo.getDownloadUrl(), path,
                true,false,
                new DownloadCallBack(downloadInfo));
    }

    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        Logger.debug("downlisterner : " + downloadListener);
        this.listener = downloadListener;
    }

    /**
     * Hands the info to the listener on the main thread: directly if already there, otherwise
     * posted as a Task to the main executor. An info with no key is logged and not sent. The same
     * object is passed each time, so a posted call sees any fields changed after posting.
     */
    private void refreshDataToFront(final DownloadInfo downloadInfo) {
        if (downloadInfo == null || StringUtils.isEmptyOrNull(downloadInfo.getKey())) {
            Logger.error("refreshDataToFront error :  key is  null");
            return;
        }
        if (listener != null) {
            if(TaskUtils.isMainThread()){
                listener.refreshData(downloadInfo);
            }else {
                TaskUtils.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        listener.refreshData(downloadInfo);
                    }
                });
            }
        }
    }

    /**
     * Turns xUtils download events for one DownloadInfo into state changes; being an inner class,
     * it reaches downingCatch and the manager's helpers.
     */
    public class DownloadCallBack extends RequestCallBack<File> {

        private final DownloadInfo downloadInfo;

        private DownloadCallBack(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void onStart() {
            // Re-adds the key and repeats state 1, which addNewDownload has already set.
            downingCatch.add(downloadInfo.getKey());
            downloadInfo.setState(1);
            refreshDataToFront(downloadInfo);
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            Logger.debug("download   onLoading " + total + "  current :" + current);
            // The first progress tick switches to state 3; total and current are stored as
            // received (e.g. 2000 and 500), with no percentage worked out here.
            if (downloadInfo.getState() != 3)
                downloadInfo.setState(3);
            downloadInfo.setTotal(total);
            downloadInfo.setCurrent(current);

            refreshDataToFront(downloadInfo);
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            // State 4 is reported before validation; an invalid archive later moves it to 6.
            downloadInfo.setState(4);
            refreshDataToFront(downloadInfo);
            toUnzipFile(downloadInfo);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            Logger.error("download file error:" + msg, error);
            // A message containing "downloaded completely" is treated as a finished file and
            // unzipped; any other failure ends in state 6.
            if (!StringUtils.isEmptyOrNull(msg) && msg.contains("downloaded completely")) {
                toUnzipFile(downloadInfo);
            } else {
                downloadFailed(downloadInfo);
            }

        }
    }

    /**
     * Ends a download as state 6 and frees its key, so it can be asked for again.
     */
    private void downloadFailed(DownloadInfo info) {
        downingCatch.remove(info.getKey());
        info.setState(6);
        refreshDataToFront(info);
    }

    private void toUnzipFile(DownloadInfo info) {
        // An invalid or missing zip has already been deleted by isValidZipFile when downloadFailed
        // runs.
        if (isValidZipFile(info.getZipfilePath()))
            unCompressedFile(info);
        else {
            downloadFailed(info);
        }
    }

    /**
     * Returns false for an empty path, and a ZipException counts as invalid. Any invalid file is
     * deleted, so a retry with auto-resume does not continue onto it.
     */
    private boolean isValidZipFile(String zipfilePath) {
        boolean valid = false;
        if (StringUtils.isEmptyOrNull(zipfilePath)) {
            return valid;
        }
        File zipFile = new File(zipfilePath);
        try {
            ZipFile zip = new ZipFile(zipFile);
            valid = zip.isValidZipFile();
        } catch (ZipException e) {
        }
        if (!valid)
            FileHelper.deleteFile(zipfilePath);
        return valid;
    }

    /**
     * Synchronized on the manager, so only one caller sets up an extraction at a time. The lock is
     * released once the polling thread starts, not when extraction ends.
     */
    private synchronized void unCompressedFile(final DownloadInfo info) {
        final File zipFile = new File(info.getZipfilePath());
        final String filePath = info.getUnzipPath();
        try {
            final ZipFile zFile = new ZipFile(zipFile);
            // Entry names are decoded as GBK.
            zFile.setFileNameCharset("GBK");
            File destDir = new File(filePath);
            if (destDir.isDirectory() && !destDir.exists()) {
                destDir.mkdir();
            }
            // Every entry must resolve inside destDir; otherwise the zip is deleted and the
            // download fails before anything is extracted.
            if (!entriesStayInside(zFile, destDir)) {
                Logger.error("unzip file error : entry outside of " + destDir.getAbsolutePath());
                zipFile.delete();
                downloadFailed(info);
                return;
            }
            // The monitor is taken before extraction starts so the poller can follow it from the
            // first tick.
            final ProgressMonitor progressMonitor = zFile.getProgressMonitor();

            // Polls the extraction progress and reports it until the unzip is considered done
            Thread unZip = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each pass sleeps 100 ms. The loop exits on an extraction error (state 6),
                        // or on a tick where percentDone is 0 after isfinshed was set. isfinshed is
                        // set when an earlier tick passed 80%, or after 11+ zero ticks (about 1.1 s)
                        // with result 0 and state not 1, or after 51 zero ticks (about 5.1 s).
                        boolean isfinshed = false;
                        int trycount = 0;
                        // State 4 is sent again as polling begins, with compressPercent not yet
                        // changed.
                        info.setState(4);
                        refreshDataToFront(info);
                        while (true) {
                            Thread.sleep(100);
                            int percentDone = progressMonitor.getPercentDone();
                            // Only rises are reported: percentages 10, 40, 40, 75 give three
                            // updates. A compressPercent left over from an earlier run on the same
                            // info hides progress until it is exceeded.
                            if (percentDone > info.getCompressPercent()) {
                                info.setState(4);
                                info.setCompressPercent(percentDone);
                                refreshDataToFront(info);
                            }
                            if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS
                                    && progressMonitor.getState() != ProgressMonitor.STATE_BUSY) {
                                if (trycount > 10) {
                                    isfinshed = true;
                                }
                            }
                            // trycount grows only on ticks with 0 percent and is never reset, so
                            // zero ticks before and after extraction add up.
                            if (percentDone == 0) {
                                trycount += 1;
                                Logger.info("trycount  :" + trycount + "   " + ((percentDone > 80 || trycount > 20)));
                            }
                            if (percentDone > 80 || trycount > 50) {
                                isfinshed = true;
                            }
                            if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                                downloadFailed(info);
                                break;
                            }
                            // On success a check file is written under the unzip path, the key is
                            // freed and the percent is forced to 100 before state 5.
                            if (percentDone == 0 && isfinshed) {
                                FileHelper.createCheckFileUnderPath(info.getUnzipPath());
                                downingCatch.remove(info.getKey());
                                info.setState(5);
                                info.setCompressPercent(100);
                                refreshDataToFront(info);
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep reports state 6 and ends the poll.
                        info.setState(6);
                        refreshDataToFront(info);
                        Logger.error("unzip error : " + e.getMessage(), e);
                    } finally {
                        // The downloaded zip is deleted however the poll ends.
                        zipFile.delete();
                    }
                }
            });
            // With run-in-thread set, extractAll returns at once; completion is reported only by
            // the polling thread above, which starts once the extraction has.
            zFile.setRunInThread(true);
            zFile.extractAll(destDir.getAbsolutePath());
            unZip.start();
        } catch (ZipException e) {
            // A ZipException from opening the archive, checking entries or starting extraction
            // fails the download.
            Logger.error("unzip file error :" + e.getMessage(), e);
            downloadFailed(info);
        }
    }

    /**
     * Resolves each entry name against destDir with getCanonicalPath, which folds ".." segments. A
     * path is accepted only if it equals the base or starts with the base plus a separator. With
     * base /data/book, "a/b.xml" gives /data/book/a/b.xml and is accepted, while "../x" gives
     * /data/x and is rejected. The separator also rejects a sibling such as /data/book2. A null
     * header list passes, and an IOException rejects.
     */
    private boolean entriesStayInside(ZipFile zFile, File destDir) throws ZipException {
        try {
            String base = destDir.getCanonicalPath();
            List headers = zFile.getFileHeaders();
            if (headers == null) {
                return true;
            }
            for (Object header : headers) {
                String target = new File(destDir, ((FileHeader) header).getFileName()).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean checkWaitingDownload(String key) {
        // True while a key is downloading or unzipping; false once it is removed on success or by
        // downloadFailed.
        return downingCatch.contains(key);
    }

}
