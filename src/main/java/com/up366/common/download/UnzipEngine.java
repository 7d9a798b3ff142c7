/*
 * Extracts a downloaded zip with zip4j into a directory named after its path without the
 * extension. Progress goes out through the ProgressMestor shared with DownloadMgr as
 * STAT_UNZIP_ING, then STAT_SUCCESS or STAT_FAILED. toUnzipFile validates the archive first.
 * unCompressedFile then resolves a password, checks that each entry stays inside the target, runs
 * extraction in zip4j's own thread and polls its progress. Success and failure both remove the key
 * from DownloadMgr's set, and the zip is deleted in either case.
 */
package com.up366.common.download;

import com.up366.common.log.Logger;
import com.up366.common.utils.FileHelper;
import com.up366.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * 描述：解压引擎
 */
public class UnzipEngine {

    private final ProgressMestor progressMestor;

    public UnzipEngine(ProgressMestor progressMestor) {
        this.progressMestor = progressMestor;
    }

    public void toUnzipFile(DownloadInfo downloadInfo) {
        if (isValidZipFile(downloadInfo.getFilePath()))
            unCompressedFile(downloadInfo);
        else
            removeAndRefreshUi(downloadInfo);

    }

    private void removeAndRefreshUi(final DownloadInfo downloadInfo) {
        DownloadMgr.removeDownKey(downloadInfo.getKey());
        downloadInfo.setInfo("解压失败");
        refreshDataToFront(downloadInfo, DownloadInfo.STAT_FAILED, 0);
    }

    /**
     * Any exception while opening counts as invalid. An invalid file is deleted before false is
     * returned.
     */
    private boolean isValidZipFile(String zipfilePath) {
        try {
            ZipFile zip = new ZipFile(zipfilePath);
            if (zip.isValidZipFile())
                return true;
        } catch (Exception e) {
            Logger.error("isValidZipFile error :" + e.getMessage(), e);
        }
        Logger.error("valid Zip File error :" + zipfilePath);
        FileHelper.deleteFile(zipfilePath);
        return false;
    }

    private void unCompressedFile(DownloadInfo info) {
        String filepath = info.getFilePath();
        // Strips the last extension; for example, "/d/book.zip" unzips into "/d/book".
        String unzipPath = filepath.substring(0, filepath.lastIndexOf("."));
        File zipFile = new File(filepath);
        try {
            ZipFile zFile = new ZipFile(zipFile);
            // Entry names are decoded as GBK.
            zFile.setFileNameCharset("GBK");
            if (zFile.isEncrypted()) {
                String pwd = info.getPassword();
                // fall back to a password supplied through DownloadMgr.updateUnzipPwdBykey
                if (StringUtils.isEmptyOrNull(pwd))
                    pwd = DownloadMgr.popUnzipPwdBykey(info.getKey());
                // With no password from the info or the cache, this ZipException ends in the
                // failure path below.
                if (StringUtils.isEmptyOrNull(pwd))
                    throw new ZipException("uncompress file error, passwd is required but is null.");
                zFile.setPassword(pwd.toCharArray());
            }
            File destDir = new File(unzipPath);
            FileHelper.mkdirsForDirectory(destDir);
            // Runs before extraction, so an archive with an escaping entry extracts nothing.
            checkEntriesInsideDir(zFile, destDir);

            // extractAll returns at once and extracts in the background; showUnzipProgress waits
            // for it.
            zFile.setRunInThread(true);
            zFile.extractAll(destDir.getAbsolutePath());
            showUnzipProgress(info, zFile, unzipPath);
        } catch (Exception e) {
            // Also reached on a missing or wrong password, an entry outside the target, or an
            // interrupted sleep.
            removeAndRefreshUi(info);
            Logger.error("unzip error : " + e.getMessage(), e);
        } finally {
            zipFile.delete();
        }
    }

    /**
     * Each entry's canonical path must lie under destDir plus a separator, or be destDir itself.
     * For example, destDir /d/book with entry "../x" resolves to /d/x and is rejected. A null
     * header list passes unchecked.
     */
    private static void checkEntriesInsideDir(ZipFile zFile, File destDir) throws ZipException, IOException {
        String basePath = destDir.getCanonicalPath() + File.separator;
        List<?> headers = zFile.getFileHeaders();
        if (headers == null)
            return;
        for (Object header : headers) {
            String name = ((FileHeader) header).getFileName();
            String entryPath = new File(destDir, name).getCanonicalPath();
            if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath))
                throw new ZipException("uncompress file error, entry outside target dir: " + name);
        }
    }

    /**
     * Polls every 150 ms and ends only once a poll reads 0 percent with isfinshed set. trycount
     * counts polls that read 0. For example, after a quick successful extraction, the seventh zero
     * poll sees trycount 6 > 5 and exits after about 1 s. With no success result, the 51st zero
     * poll exits after about 7.7 s.
     */
    private void showUnzipProgress(DownloadInfo info, ZipFile zFile, String unzipPath) throws InterruptedException, ZipException {
        ProgressMonitor progressMonitor = zFile.getProgressMonitor();
        int percentDone = 0;
        boolean isfinshed = false;
        int trycount = 0;
        refreshDataToFront(info, DownloadInfo.STAT_UNZIP_ING, percentDone);
        do {
            percentDone = progressMonitor.getPercentDone();
            // compressPercent on the info is updated by each report, so only rising values are
            // sent.
            if (percentDone > info.getCompressPercent()) {
                refreshDataToFront(info, DownloadInfo.STAT_UNZIP_ING, percentDone);
            }
            Thread.sleep(150);
            if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS && progressMonitor.getState() != ProgressMonitor.STATE_BUSY && trycount > 5)
                isfinshed = true;

            if (percentDone == 0) {
                trycount++;
                Logger.info("trycount  :" + trycount + "   " + (percentDone > 80 || trycount > 20));
            }
            if (percentDone > 80 || trycount > 50)
                isfinshed = true;
        } while (percentDone != 0 || !isfinshed);
        // An extraction that failed, e.g. on a wrong password, is reported as an unzip failure.
        if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR)
            throw new ZipException("uncompress file error", progressMonitor.getException());
        // Reached only when no extraction error was reported. A check file is created under the
        // output directory before success is reported.
        FileHelper.createCheckFileUnderPath(unzipPath);
        refreshDataToFront(info, DownloadInfo.STAT_SUCCESS, 100);
        DownloadMgr.removeDownKey(info.getKey());
    }

    /**
     * Mutates the shared info in place, so the state and percent set here are what listeners and
     * later comparisons see.
     */
    private void refreshDataToFront(DownloadInfo info, int state, int compressPercent) {
        info.setState(state);
        info.setCompressPercent(compressPercent);
        progressMestor.refreshDataToFront(info);
    }
}
