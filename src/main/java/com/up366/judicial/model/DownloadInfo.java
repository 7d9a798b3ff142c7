package com.up366.judicial.model;

import java.io.Serializable;

/**
 * @Title: 书本或章节的下载状态, 由 logic.download.DownloadMgr 更新并通知界面
 */
public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = -3893641787054012652L;

    /**
     * book_id or chapter_id; the adapters match refreshed infos to their rows by it.
     */
    private String key;
    private String downloadUrl;
    /** where the downloaded zip is kept until it is unpacked */
    private String zipfilePath;
    /** the directory the zip is unpacked into */
    private String unzipPath;
    /**
     * Set by DownloadMgr: 1 started, 3 receiving bytes, 4 downloaded or unzipping, 5 unzipped,
     * 6 failed. A new info is 0, not downloaded.
     */
    private int state;
    /** bytes in all and bytes received so far */
    private long total;
    private long current;
    /** unzip progress, 0 to 100 */
    private int compressPercent;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getZipfilePath() {
        return zipfilePath;
    }

    public void setZipfilePath(String zipfilePath) {
        this.zipfilePath = zipfilePath;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        this.unzipPath = unzipPath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public int getCompressPercent() {
        return compressPercent;
    }

    public void setCompressPercent(int compressPercent) {
        this.compressPercent = compressPercent;
    }

    @Override
    public String toString() {
        return "DownloadInfo [key=" + key + ", state=" + state + ", current=" + current
                + ", total=" + total + ", compressPercent=" + compressPercent + "]";
    }
}
