/*
 * Model of one paper under a group, with its id, its name and a back link to the owning GroupInfo.
 */
package com.up366.judicial.db.model.flipbook;

import java.io.Serializable;

/**
 * 试卷, 对应章节 info.xml 中 group 下的一个 paper 元素, 由 PaperContentSAX 填充
 */
public class PaperInfo implements Serializable {

	private static final long serialVersionUID = 4930184526301722853L;

	/**
	 * Back reference that GroupInfo.createPaperInfo leaves unset; the caller sets it so that it
	 * matches the group's paper list.
	 */
	private GroupInfo groupInfo;
	private String paperId;
	private String paperName;

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getPaperName() {
		return paperName;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

}
