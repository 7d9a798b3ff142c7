/*
 * Maps one chapter to the xUtils chapter table, keyed by chapter_id and tied to its book through
 * foreign_book_id, the column FlipBookBean's @Finder matches. The free flag is kept as an MD5 of
 * chapter_id plus the flag value. setIs_free writes that hash, and setEn_is_free compares a given
 * hash with the one for value 1. Both hashes depend on chapter_id, so it must be set before either
 * flag setter. getDownloadInfo builds the download descriptor from the chapter's IDs and URL once
 * and reuses it.
 */
package com.up366.judicial.db.model.flipbook;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.up366.common.digest.MD5;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.logic.flipbook.NotBookFileUtils;
import com.up366.judicial.model.BizDownLoadInfo;
import com.up366.judicial.model.DownloadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 章节实体
 * 
 */
@Table(name = "chapter")
public class ChaptersBean extends BizDownLoadInfo implements Serializable {
	/** 免费 */
	public static final int FREE = 1;

	/** 不免费 */
	public static final int NO_FREE = 0;

	private static final long serialVersionUID = 6297874173808738025L;
	@Column(column = "is_free")
	private String en_is_free;
	/**
	 * Derived from en_is_free, and both flag setters keep the two in step.
	 */
	private int is_free;
	@Id(column = "chapter_id")
	private String chapter_id;
	@Column(column = "version")
	private String version;
	@Column(column = "update_time")
	private String update_time;
	@Column(column = "file_url")
	private String file_url;
	@Column(column = "chapter_name")
	private String chapter_name;
	@Column(column = "foreign_book_id")
	private String book_id;
	@Column(column = "chapter_type")
	private String chapter_type;
	@Column(column = "display_order")
	private int display_order;
	@Column(column = "add_time")
	private String add_time;
	@Column(column = "xot_paper_id")
	private String xot_paper_id;
	@Column(column = "description")
	private String description;
	/**
	 * New beans start at 1, and only setChapterDownStatus changes it.
	 */
	@Column(column = "ChapterDownStatus")
	private int ChapterDownStatus = 1;
	public static final int FLIPBOOK = 1;
	public static final int SPOKEN = 2;

	public int getChapterDownStatus() {
		return ChapterDownStatus;
	}

	public void setChapterDownStatus(int chapterDownStatus) {
		ChapterDownStatus = chapterDownStatus;
	}

	public int getIs_free() {
		return is_free;
	}

	public void setIs_free(int is_free) {
		this.is_free = is_free;
		// With chapter_id c7, flag 1 hashes c71 and flag 0 hashes c70, which setEn_is_free reads
		// back as 0.
		this.en_is_free = MD5.md5(chapter_id + is_free);
	}

	public String getEn_is_free() {
		return en_is_free;
	}

	public void setEn_is_free(String en_is_free) {
		this.en_is_free = en_is_free;
		// Only the hash for 1 is recognized, so any other stored value, null, or a hash made with
		// another chapter_id reads back as 0. A value such as 5 set through setIs_free therefore
		// comes back as 0.
		if (MD5.md5(chapter_id + 1).equals(en_is_free)) {
			this.is_free = 1;
		} else {
			this.is_free = 0;
		}
	}
	public String getChapter_id() {
		return chapter_id;
	}

	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getChapter_name() {
		return chapter_name;
	}

	public void setChapter_name(String chapter_name) {
		this.chapter_name = chapter_name;
	}

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

    public String getChapter_type() {
        return chapter_type;
    }

    public void setChapter_type(String chapter_type) {
        this.chapter_type = chapter_type;
    }

    public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getXot_paper_id() {
		return xot_paper_id;
	}

	public void setXot_paper_id(String xot_paper_id) {
		this.xot_paper_id = xot_paper_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "ChaptersBean [is_free=" + is_free + ", chapter_id="
				+ chapter_id + ", version=" + version + ", update_time="
				+ update_time + ", file_url=" + file_url
				+ ", chapter_name=" + chapter_name + ", book_id=" + book_id + ", chapter_type="
				+ chapter_type + ", display_order=" + display_order
				+ ", add_time=" + add_time + ", xot_paper_id=" + xot_paper_id
				+ ", description=" + description + ", ChapterDownStatus="
				+ ChapterDownStatus + "]";
	}

	@Override
	public DownloadInfo getDownloadInfo() {
		// Built only on the first call; later changes to chapter_id, book_id or file_url do not
		// reach the cached descriptor.
		if(downloadInfo == null) {
			downloadInfo = new DownloadInfo();
			// The chapter ID is the download key, while the zip path combines book, chapter and
			// URL and the unzip folder uses book and chapter.
			downloadInfo.setKey(chapter_id);
			downloadInfo.setDownloadUrl(file_url);
			downloadInfo.setZipfilePath(NotBookFileUtils.getChapterZipLocalPath(book_id, chapter_id, file_url));
			downloadInfo.setUnzipPath(FileHelper.getChapterRootDir(book_id, chapter_id));
		}
		return downloadInfo;
	}
	
	public GroupInfo createGroupInfo() {
		// The new GroupInfo is not added to groupList.
		return new GroupInfo();
	}
	/**
	 * Starts empty, so getGroupList returns a list rather than null until setGroupList replaces
	 * it.
	 */
	private List<GroupInfo> groupList = new ArrayList<GroupInfo>();
	public List<GroupInfo> getGroupList() {
		return groupList;
	}
	public void setGroupList(List<GroupInfo> groupList) {
		this.groupList = groupList;
	}
}
