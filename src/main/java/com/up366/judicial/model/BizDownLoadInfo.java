/*
 * Base class for business objects that carry a download task: subclasses build the DownloadInfo,
 * and the setter attaches one that @Transient keeps out of xUtils database mapping.
 */
package com.up366.judicial.model;

import com.lidroid.xutils.db.annotation.Transient;

/**
 * @Title: 构造一个通用下载的任务对象。
 */
public abstract class BizDownLoadInfo {

    @Transient
    protected DownloadInfo downloadInfo;

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    /**
     * 重写此方法，构造出actual的DownloadInfo对象
     */
    public abstract DownloadInfo getDownloadInfo();

}
