/*
 * Callback that receives a download's info each time its state or progress changes.
 */
package com.up366.judicial.logic.download;

import com.up366.judicial.model.DownloadInfo;

public interface DownloadListener {
    void refreshData(DownloadInfo downloadInfo);
}
