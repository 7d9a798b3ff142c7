/*
 * Contract for starting keyed downloads, setting a progress listener and asking whether a key is
 * in progress.
 */
package com.up366.judicial.logic.download;

import com.up366.judicial.model.DownloadInfo;

public interface IDownloadMgr {
    void setDownloadListener(DownloadListener listener);

    void addNewDownload(DownloadInfo downloadInfo);

    boolean checkWaitingDownload(String key);
}
