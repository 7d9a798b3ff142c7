/*
 * Mutable bean for one stored object: a numeric id, an MD5 string, a name, a size, an upload time
 * and two URLs. The setters store values without any checks. The primitive id and size stay 0
 * until they are set.
 */
package com.up366.common.file;

import java.util.Date;

/**
 * 文件服务器上保存的对象
 */
public class StorageObject {

	private long objectId;
	private String objectMD5;
	private String objectName;
	private long objectSize;
	private Date uploadtime;
	private String downloadUrl;
	private String viewUrl;

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public String getObjectMD5() {
		return objectMD5;
	}

	public void setObjectMD5(String objectMD5) {
		this.objectMD5 = objectMD5;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public long getObjectSize() {
		return objectSize;
	}

	public void setObjectSize(long objectSize) {
		this.objectSize = objectSize;
	}

	public Date getUploadtime() {
		return uploadtime;
	}

	/**
	 * Keeps the Date by reference, so changing that Date later also changes this object.
	 */
	public void setUploadtime(Date uploadtime) {
		this.uploadtime = uploadtime;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}
}
