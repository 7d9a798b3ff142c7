/*
 * Maps one row of the upload table, a queued upload kept as its request parameters and display
 * data serialized to JSON strings, together with a status, a try count and create and finish
 * times. Each instance gets a random UUID string as its primary key, because the database does not
 * generate one, and it starts in STATUS_NOT_STARTED.
 */
package com.up366.common.db.model;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.up366.common.http.RequestParameters;

import java.util.UUID;

@Table(name = "upload")
public class UploadInfo {

	/**
	 * Values stored in the status column; a new record starts at STATUS_NOT_STARTED.
	 */
	public static final int STATUS_NOT_STARTED = 1;
	public static final int STATUS_DOING = 2;
	public static final int STATUS_DONE = 3;// finish

	public UploadInfo() {
	}

	/**
	 * Both arguments are kept only as fastjson text, so reading them back means parsing
	 * paramJsonString and displayJsonString.
	 */
	public UploadInfo(RequestParameters parameters, UploadDisplayInfo displayInfo) {
		this.paramJsonString = JSON.toJSONString(parameters);
		this.displayJsonString = JSON.toJSONString(displayInfo);
	}

	@Column(column = "param")
	private String paramJsonString;
	@Column(column = "display")
	private String displayJsonString;

	@Column(column = "status")
	private int status = STATUS_NOT_STARTED;
	/**
	 * Set when the object is created, including through the no-arg constructor, because
	 * NoAutoIncrement leaves key generation to the code.
	 */
	@Id
	@NoAutoIncrement
	@Column(column = "taskid")
	private String taskId = UUID.randomUUID().toString();
	@Column(column = "createtime")
	private int createTime;
	@Column(column = "finishtime")
	private int finishTime;
	@Column(column = "trycount")
	private int trycount;

	public String getParamJsonString() {
		return paramJsonString;
	}

	public void setParamJsonString(String paramJsonString) {
		this.paramJsonString = paramJsonString;
	}

	public String getDisplayJsonString() {
		return displayJsonString;
	}

	public void setDisplayJsonString(String displayJsonString) {
		this.displayJsonString = displayJsonString;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getCreateTime() {
		return createTime;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}

	public int getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(int finishTime) {
		this.finishTime = finishTime;
	}

	public int getTrycount() {
		return trycount;
	}

	public void setTrycount(int trycount) {
		this.trycount = trycount;
	}

}
