/*
 * Model of one group from a chapter's info.xml that links up to its chapter and down to the papers
 * listed under it. It holds the group's display name, its text-only flag and the list of papers
 * the parser appends to.
 */
package com.up366.judicial.db.model.flipbook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 题组, 对应章节 info.xml 中的一个 group 元素, 由 PaperContentSAX 填充
 */
public class GroupInfo implements Serializable {

	private static final long serialVersionUID = -2709254157437934718L;

	private ChaptersBean chapterBean;
	/** 纯文字的分组行, 不可打开 */
	private boolean isText;
	private String groupName;
	/** info.xml 不带分组 id, 因此保持为 null */
	private String groupId;
	/**
	 * Created empty and only exposed through getPaperList, with no setter, so callers add papers
	 * to this same list instance.
	 */
	private List<PaperInfo> paperList = new ArrayList<PaperInfo>();

	/**
	 * Returns a bare PaperInfo that is neither linked to this group nor added to its list; the
	 * caller sets the group and adds it to getPaperList.
	 */
	public PaperInfo createPaperInfo() {
		return new PaperInfo();
	}

	public ChaptersBean getChapterBean() {
		return chapterBean;
	}

	public void setChapterBean(ChaptersBean chapterBean) {
		this.chapterBean = chapterBean;
	}

	public boolean isText() {
		return isText;
	}

	public void setIsText(boolean isText) {
		this.isText = isText;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public List<PaperInfo> getPaperList() {
		return paperList;
	}

}
