/*
 * Holds one download's record. The xUtils db annotations map most fields to the "download" table
 * keyed by key. compressPercent, info, idindex and downorder are @Transient and exist only in
 * memory. DownloadMgr saves the record when it is queued and each time progress rises. The
 * download callbacks and UnzipEngine move state through the STAT_ constants, and ProgressMestor
 * hands this same object to the listener or the event bus. getDownPercent derives progress from
 * current and total. getFilePath can rewrite the stored path the first time it is read.
 */
package com.up366.common.download;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 描述：下载信息数据结构
 */
@Table(name = "download")
public class DownloadInfo implements Serializable {

    // 下载过程中的状态
    public static final int STAT_NOT_DOWN = 0;
    /**
     * The int state field defaults to 0, which equals STAT_NOT_DOWN, so a fresh object starts
     * there. DownloadMgr sets STAT_WAIT when it queues a download and again in onStart.
     */
    public static final int STAT_WAIT = 1;
    /**
     * Set on the first onLoading callback and kept while bytes arrive.
     */
    public static final int STAT_DOWN_ING = 2;
    /**
     * Set before the unzip task is submitted, and again on each progress report from UnzipEngine.
     */
    public static final int STAT_UNZIP_ING = 3;
    public static final int STAT_SUCCESS = 4;
    /**
     * Reported after the key has left DownloadMgr's in-progress set and, for download failures,
     * after the row has been deleted. info then carries the message.
     */
    public static final int STAT_FAILED = -1;

    /**
     * A listener whose getDownType returns this value receives every update. Any other listener
     * only gets infos whose downtype equals its own.
     */
    public static final int DOWN_TYPE_ALL = 100;
    /**
     * Kept fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1752669199919483484L;
    /**
     * 下载地址
     */
    @Column(column = "downloadUrl")
    private String downloadUrl;

    /**
     * 名字，用于显示
     */
    @Column(column = "name")
    private String name;

    /**
     * 显示顺序
     */
    @Column(column = "displayorder")
    private String displayorder;

    /**
     * 缓存文件的路径
     */
    @Column(column = "filePath")
    private String filePath;

    /**
     * 解压密码
     */
    @Column(column = "password")
    private String password;

    /**
     * 唯一标识
     */
    @Id(column = "key")
    private String key;

    /**
     * 总的文件大小
     */
    @Column(column = "total")
    private long total;

    /**
     * 当前已下载的大小
     */
    @Column(column = "current")
    private long current;

    /**
     * 解压进度
     */
    @Transient
    private int compressPercent;

    /**
     * 下载状态
     */
    @Column(column = "state")
    private int state;
    /**
     * 信息提示
     */
    @Transient
    private String info;

    /**
     * 加入时间
     */
    @Column(column = "addtime")
    protected long addtime;

    /**
     * 尝试次数
     */
    @Column(column = "trycount")
    private int trycount = 0;

    /**
     * 下载的类型
     */
    @Column(column = "downtype")
    private int downtype;

    /**
     * 下载文件的MD5
     */
    @Column(column = "fileMD5")
    private String fileMD5;

    /**
     * 下载文件的大小，用以检查
     */
    @Column(column = "filesize")
    private long filesize;

    /**
     * 下载后是否需要解压
     */
    @Column(column = "needunzip")
    private boolean needUnzip;
    /**
     * 是否需要检查下载文件的完整性
     **/
    @Column(column = "needcheck")
    private boolean needCheck;

    /**
     * 索引ID<BR>
     * 传进来是什么，回调到业务层的也是什么<BR>
     */
    @Transient
    private String idindex;

    /**
     * 当前是第几个下载
     */
    @Transient
    private int downorder = 1;

    /**
     * Transient and defaulting to 1; it is never persisted.
     */
    public int getDownorder() {
        return downorder;
    }

    public void setDownorder(int downorder) {
        this.downorder = downorder;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDisplayorder() {
        return displayorder;
    }

    public void setDisplayorder(String displayorder) {
        this.displayorder = displayorder;
    }

    public String getKey() {
        return key;
    }

    /**
     * key is the table's primary key and also the lookup key for DownloadMgr's in-progress set and
     * password cache. saveOrUpdate with an existing key overwrites that row.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Filled from the byte total that onLoading reports; 0 until the first progress callback.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCompressPercent() {
        return compressPercent;
    }

    public void setCompressPercent(int compressPercent) {
        this.compressPercent = compressPercent;
    }

    /**
     * Integer percent, computed in long arithmetic before the cast, so the multiply by 100 keeps
     * precision. For example, current 512 and total 2048 gives 51200 / 2048 = 25. total 0 returns
     * 0 instead of dividing by zero.
     */
    public int getDownPercent() {
        return total == 0 ? 0 : (int) (current * 100 / total);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getAddtime() {
        return addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTrycount() {
        return trycount;
    }

    public int getDowntype() {
        return downtype;
    }

    public void setDowntype(int downtype) {
        this.downtype = downtype;
    }

    public String getIdindex() {
        return idindex;
    }

    public void setIdindex(String idindex) {
        this.idindex = idindex;
    }

    /**
     * When needUnzip is set and the path lacks ".zip", the suffix is appended and stored back. For
     * example, "/d/book" becomes "/d/book.zip" and stays that way on every later call. filePath
     * must be non-null while needUnzip is true.
     */
    public String getFilePath() {
        if (needUnzip && !filePath.endsWith(".zip"))
            filePath = filePath + ".zip";

        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setTrycount(int trycount) {
        this.trycount = trycount;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    @Override
    public String toString() {
        return "DownloadInfo [key=" + key + ", downloadUrl=" + downloadUrl + ", filePath=" + filePath + ", total="
                + total + ", state=" + state + ", current=" + current + ", compressPercent=" + compressPercent
                + ", password=" + password + ", addtime=" + addtime + ", name=" + name + ", trycount=" + trycount
                + ", downtype=" + downtype + ", fileMD5=" + fileMD5 + ", filesize=" + filesize + ", displayorder="
                + displayorder + ", idindex=" + idindex + ", downorder=" + downorder + "]";
    }

    /**
     * Either this flag or a ".zip" path suffix sends a finished download to UnzipEngine instead of
     * the plain-file check.
     */
    public boolean isNeedUnzip() {
        return needUnzip;
    }

    public void setNeedUnzip(boolean needUnzip) {
        this.needUnzip = needUnzip;
    }

    /**
     * When true, handleFile requires both filesize and fileMD5 to match the downloaded file.
     */
    public boolean isNeedCheck() {
        return needCheck;
    }

    public void setNeedCheck(boolean needCheck) {
        this.needCheck = needCheck;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Set to a user-facing message before a failure is reported, so listeners can show why it
     * failed.
     */
    public void setInfo(String info) {
        this.info = info;
    }
}
