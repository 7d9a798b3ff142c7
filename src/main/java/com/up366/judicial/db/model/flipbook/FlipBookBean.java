/*
 * Maps one book to the xUtils flipbook table keyed by book_id; its chapters come from the chapter
 * rows whose foreign_book_id equals this book_id. The purchase flag is kept as an MD5 of book_id
 * plus isbuy or nobuy. setFlag writes that hash, and setEnFlag turns it back into flag 1 or 3, so
 * book_id must be set before either setter. initWeight combines the flag, the download status and
 * the help row into a weight that is not stored as a column. getDownloadInfo builds the book's
 * download descriptor once and reuses it.
 */
package com.up366.judicial.db.model.flipbook;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.up366.common.digest.MD5;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.logic.flipbook.NotBookFileUtils;
import com.up366.judicial.model.BizDownLoadInfo;
import com.up366.judicial.model.DownloadInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 案例实体
 * id: book_id
 */
@Table(name = "flipbook")
public class FlipBookBean extends BizDownLoadInfo implements Serializable{

	/** 已购买 */
	public static final String HAS_BUY = "isbuy";
	
	/** 未购买 */
	public static final String NO_BUY = "nobuy";
	
	/** 司法案例类型 */
	public static final int BOOK_TYPE_JUDICIAL = 1; 
	
	/** 考研案例类型 */
	public static final int BOOK_TYPE_POSTGRADUATE = 2; 
	
	/** 已购买 **/
	public static final int NOT_BOOK_BUY_USE = 1; 
	
	/** 未购买 **/
	public static final int NOT_BOOK_NO_BUY = 3;
	
	/** 下载状态为 5 **/
	private static final int NOT_BOOK_WEIGHT_DOWN = 2;
	/** 其他下载状态 **/
	private static final int NOT_BOOK_WEIGHT_NO_DOWN = 1;
	/** 未购买 **/
	private static final int NOT_BOOK_WEIGHT_NO_BUY = 4;
	/** 已购买 **/
	private static final int NOT_BOOK_WEIGHT_BUY = 16;
	/**帮助 **/
	private static final int NOT_BOOK_WEIGHT_HELP = 8;
	
	private static final long serialVersionUID = 4089404658590237655L;
	
	@Column(column = "book_name")
	private String book_name;
	
	@Column(column = "status")
	private int status;
	
	@Column(column = "grade_id")
	private int grade_id;
	
	@Column(column = "zipfile_url")
	private String zipfile_url;
	
	@Column(column = "price")
	private double price;
	
	@Column(column = "description")
	private String description;
	
	/**
	 * Stores the purchase hash rather than the flag itself; both flag setters keep it and flag in
	 * step.
	 */
	@Column(column = "flag")
	private String enFlag;
	/**
	 * 1 means bought and 3 means not bought, matching NOT_BOOK_BUY_USE and NOT_BOOK_NO_BUY; this
	 * field has no column annotation.
	 */
	private int flag;
	
	@Column(column = "entime")
	private String enTime;
	
	@Column(column = "book_advanced_type")
	private int book_advanced_type;
	
	@Column(column = "area_id")
	private int area_id;
	
	@Column(column = "comment_count")
	private int comment_count;
	
	@Column(column = "product_id")
	private int product_id;
	
	@Column(column = "free_num")
	private int free_num;
	
	@Id(column = "book_id")
	private String book_id;
	
	@Column(column = "update_time")
	private String update_time;
	
	@Column(column = "insert_time")
	private String insert_time;
	
	@Column(column = "end_time")
	private String end_time;
	
	@Column(column = "version")
	private String version;
	
	@Column(column = "stage_id")
	private int stage_id;
	
	@Column(column = "papers_num")
	private int papers_num;
	
	@Column(column = "comment_score")
	private int comment_score;
	
	@Column(column = "img_url")
	private String img_url;
	
	/**
	 * Loaded by matching this book_id against ChaptersBean's foreign_book_id column, not from a
	 * stored list.
	 */
	@Finder(valueColumn = "book_id", targetColumn = "foreign_book_id")
	private List<ChaptersBean> chapters;
	
	/**
	 * Starts at -1 for a new bean; initWeight counts only 5 as downloaded.
	 */
	@Column(column = "flipBookDownStatus")
	private int FlipBookDownStatus = -1;

	/**
	 * Stays 0 until initWeight runs, and no other setter recomputes it after the flag or status
	 * changes.
	 */
	@Transient
	private int weight = 0;
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public int getFlipBookDownStatus() {
		return FlipBookDownStatus;
	}

	public void setFlipBookDownStatus(int flipBookDownStatus) {
		FlipBookDownStatus = flipBookDownStatus;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getGrade_id() {
		return grade_id;
	}

	public void setGrade_id(int grade_id) {
		this.grade_id = grade_id;
	}

	public String getZipfile_url() {
		return zipfile_url;
	}

	public void setZipfile_url(String zipfile_url) {
		this.zipfile_url = zipfile_url;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * Only flag 1 hashes as bought; any other value, for example 2, hashes as nobuy and reads back
	 * through setEnFlag as 3.
	 */
	public void setFlag(int flag) {
		this.flag = flag;
		if(flag == 1){
			// book_id must already be set: for book b9 this stores the MD5 of b9isbuy.
			this.enFlag = MD5.md5(this.book_id + HAS_BUY);
		} else {
			this.enFlag = MD5.md5(this.book_id + NO_BUY);
		}
	}

	public int getArea_id() {
		return area_id;
	}

	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}

	public int getComment_count() {
		return comment_count;
	}

	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public int getFree_num() {
		return free_num;
	}

	public void setFree_num(int free_num) {
		this.free_num = free_num;
	}

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getInsert_time() {
		return insert_time;
	}

	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getStage_id() {
		return stage_id;
	}

	public void setStage_id(int stage_id) {
		this.stage_id = stage_id;
	}

	public int getPapers_num() {
		return papers_num;
	}

	public void setPapers_num(int papers_num) {
		this.papers_num = papers_num;
	}

	public int getComment_score() {
		return comment_score;
	}

	public void setComment_score(int comment_score) {
		this.comment_score = comment_score;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public List<ChaptersBean> getChapters() {
		return chapters;
	}

	public void setChapters(List<ChaptersBean> chapters) {
		this.chapters = chapters;
	}
	
	public String getEnFlag() {
		return enFlag;
	}

	public void setEnFlag(String enFlag) {
		this.enFlag = enFlag;
		// Anything but the isbuy hash for this book_id gives 3, including null or a hash made for
		// another book.
		if(MD5.md5(this.book_id + HAS_BUY).equals(enFlag)){
			this.flag = 1;
		} else {
			this.flag = 3;
		}
	}
	
	public String getEnTime() {
		return enTime;
	}

	public void setEnTime(String enTime) {
		this.enTime = enTime;
	}
	
	public int getBook_advanced_type() {
		return book_advanced_type;
	}

	public void setBook_advanced_type(int book_advanced_type) {
		this.book_advanced_type = book_advanced_type;
	}
	
	/**
	 * Shows the decoded flag, but leaves out enFlag, enTime and book_advanced_type.
	 */
	@Override
	public String toString() {
		return "FlipBookBean [book_name=" + book_name + ", status=" + status
				+ ", grade_id=" + grade_id + ", zipfile_url=" + zipfile_url
				+ ", price=" + price + ", description=" + description
				+ ", flag=" + flag + ", area_id=" + area_id
				+ ", comment_count=" + comment_count + ", product_id="
				+ product_id + ", free_num=" + free_num + ", book_id="
				+ book_id + ", update_time=" + update_time + ", insert_time="
				+ insert_time + ", end_time=" + end_time + ", version="
				+ version + ", stage_id=" + stage_id + ", papers_num="
				+ papers_num + ", comment_score=" + comment_score
				+ ", img_url=" + img_url + ", chapters=" + chapters
				+ ", FlipBookDownStatus=" + FlipBookDownStatus + ", weight=" + weight
				+ "]";
	}

	@Override
	public DownloadInfo getDownloadInfo() {
		// Built only on the first call; later changes to book_id or zipfile_url do not reach the
		// cached descriptor.
		if(downloadInfo == null) {
			downloadInfo = new DownloadInfo();
			// The key, zip path and unzip folder all come from book_id, and only the download URL
			// comes from zipfile_url.
			downloadInfo.setKey(book_id);
			downloadInfo.setDownloadUrl(zipfile_url);
			downloadInfo.setZipfilePath(NotBookFileUtils.getNotBookZipFilePath(book_id));
			downloadInfo.setUnzipPath(FileHelper.getNotBookRootPath(book_id));
		}
		return downloadInfo;
	}
	
	/**
	 * 权重计算
	 */
	public void initWeight(){
		// The help row gets 8 whatever its flag or status, which places it between bought books
		// (17 or 18) and unbought ones (5 or 6).
		if("HELP_TITLE".equals(book_id)) {
			this.weight = NOT_BOOK_WEIGHT_HELP;
		} else {
			int temp = 0;
			// Any flag below 3 counts as bought, not just 1, while setEnFlag only ever produces 1
			// or 3.
			if(this.flag < NOT_BOOK_NO_BUY){
				temp = NOT_BOOK_WEIGHT_BUY ;
			} else {
				temp = NOT_BOOK_WEIGHT_NO_BUY;
			}
			// A bought book with status 5 gives 16 + 2 = 18, and an unbought book with status -1
			// gives 4 + 1 = 5.
			temp += (FlipBookDownStatus == 5 ? NOT_BOOK_WEIGHT_DOWN : NOT_BOOK_WEIGHT_NO_DOWN);
			this.weight = temp;
		}
	}
}
