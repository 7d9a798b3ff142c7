/*
 * Delivers DownloadInfo updates to the UI side. With a listener set, matching infos go to
 * refreshData on the main thread. With no listener, each update is posted as a DownloadEvent on
 * the event bus.
 */
package com.up366.common.download;

import com.up366.common.bus.DownloadEvent;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.StringUtils;

public class ProgressMestor {

    private DownloadListener listener;

    public ProgressMestor(DownloadListener listener) {
        this.listener = listener;
    }

    public void refreshDataToFront(final DownloadInfo info) {
        if (info == null || StringUtils.isEmptyOrNull(info.getKey())) {
            Logger.error("refreshDataToFront error :  key is  null");
            return;
        }
        if (listener != null) {
            // Infos whose downtype does not match are dropped here, and they are not sent to the
            // event bus either.
            if (listener.getDownType() == DownloadInfo.DOWN_TYPE_ALL || listener.getDownType() == info.getDowntype()) {
                if (TaskUtils.isMainThread()) {
                    listener.refreshData(info);
                } else {
                    // Updates from download or unzip threads are posted to the main executor, so
                    // refreshData runs on the main thread in both branches.
                    TaskUtils.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            listener.refreshData(info);
                        }
                    });
                }
            }
        } else {
            EventBusUtils.post(new DownloadEvent(info));
        }
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

}
