/*
 * Builds local file-system paths for downloaded flipbook content and derives download states from
 * them, both for whole books under FileHelper.getNotBookRootPath and for single chapters under
 * FileHelper.getChapterRootDir. Most getters take a root directory, add File.separator only when
 * it is missing, and append a fixed child name, so a root given with or without a trailing
 * separator yields the same result. The checkFile paths act as download markers:
 * initFlipBookStatus and initChapterStatus test them first and ask IDownloadMgr about queued
 * downloads only when the marker is absent. renameFlipbook and cleanFlipbookTempFile share the
 * numbered sibling names getNotBookDir()+0 to +14. The first moves the content directory aside to
 * one of them, and the second deletes them later on a background executor.
 */
package com.up366.judicial.logic.flipbook;

import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.FileUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.service.ContextMgr;

import java.io.File;
import java.util.List;

public class NotBookFileUtils {

    /**
     * 获取Book目录下的u-index.html文件路径
     * @param bookId 书籍ID
     * @return String 路径
     */
    public static String getNotBookIndexHtmlPath(String bookId) {
        // A root of "/r/b1" and one of "/r/b1/" both give "/r/b1/u-index.html".
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "u-index.html";
    }

    /**
     * 此处为下载好的课件zip包路径
     * @param bookId
     * @param chapterId
     * @Param chapterContentUrl
     * @return
     */
    public static String getChapterZipLocalPath(String bookId, String chapterId, String chapterContentUrl) {
        String notBookDir = FileHelper.getNotBookDir();
        // The text after the last separator of the URL becomes the file name, so ".../c2.zip" with
        // bookId "b1" and chapterId "c2" gives notBookDir/b1/c2/c2.zip. If the URL holds no
        // separator, lastIndexOf returns -1 and the whole URL is used as the name.
        int pos = chapterContentUrl.lastIndexOf(File.separator);
        //文件名带后缀
        String fileName = chapterContentUrl.substring(pos + 1);
        String bookIdAndChapter = bookId + File.separator + chapterId;
        return notBookDir + File.separator + bookIdAndChapter + File.separator + fileName;
    }

    public static String getChapterContentDir(String bookId, String chapterId, String chapterContentUrl) {
        String chapterLocalPath = getChapterZipLocalPath(bookId, chapterId, chapterContentUrl);
        // Cuts at the last "." anywhere in the full zip path, so notBookDir/b1/c2/c2.zip becomes
        // notBookDir/b1/c2/c2, the same path without the archive extension.
        int pos = chapterLocalPath.lastIndexOf(".");
        return chapterLocalPath.substring(0,pos);
    }

    /**
     * Returns the chapter root with a trailing separator guaranteed, so callers can append
     * relative names directly.
     */
    public static String getNotBookChapterPath(String bookId, String chapterId) {
        String contentPath = FileHelper.getChapterRootDir(bookId, chapterId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath;
    }

    /**
     * Chapter-level download marker; initChapterStatus treats its existence as the downloaded
     * state 5.
     */
    public static String getNotBookChapterCheckFile(String bookId, String chapterId) {
        String contentPath = FileHelper.getChapterRootDir(bookId, chapterId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath +  "checkFile";
    }

    /**
     * Yields the same string as getNotBookChapterPath for the same arguments.
     */
    public static String getNotBookJieXiRootPath(String bookId, String chapterId) {
        String contentPath = FileHelper.getChapterRootDir(bookId, chapterId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath;
    }


    /**
     * For example, question "q7" resolves to <chapter root>/questions/q7/analysis.html.
     */
    public static String getNotBookAnalysisPath(String bookId, String chapterId,String questionId) {
        String contentPath = FileHelper.getChapterRootDir(bookId, chapterId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath +  "questions" + File.separator + questionId + File.separator + "analysis.html";
    }

    public static void renameFlipbook() {
        File file = new File(FileHelper.getNotBookDir());
        File temp = null;
        // Probes suffixes 0 to 14 and stops at the first name that does not exist, then renames
        // the content directory to it; if all fifteen exist, the loop ends holding the name with
        // suffix 14.
        for(int i = 0; i < 15; ++i) {
            // The suffix is appended with no separator, so a directory "/x/books" is probed as
            // "/x/books0", "/x/books1" and so on.
            temp = new File(FileHelper.getNotBookDir() + i);
            if(!temp.exists()) {
                break;
            }
        }
        if(temp != null) {
            file.renameTo(temp);
        }
    }

    public static void cleanFlipbookTempFile() {
        // The work is posted as a task on a serial executor named deleteTemp rather than run
        // inline. It removes each existing numbered sibling 0 to 14 of the kind renameFlipbook
        // creates.
        TaskUtils.createSerialExecutor("deleteTemp").post(new Task() {
            @Override
            public void run() throws Exception {
                for(int i = 0; i < 15; ++i) {
                    File temp = new File(FileHelper.getNotBookDir() + i);
                    if(temp.exists()) {
                        FileHelper.deleteDirectoryAndFiles(temp);
                    }
                }
            }
        });
    }

    public static String getNotBookImagesPath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "images";
    }


    public static String getNotBookJSPath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "js";
    }

    /**
     * Book-level download marker checked by initFlipBookStatus.
     */
    public static String getNotBookCheckFilePath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "checkFile";
    }

    public static String getNotBookZipFilePath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "mobile.zip";
    }

    public static String getNotBookCssPath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "css";
    }


    /**
     * 获取Book目录下的u-index.html文件路径
     * @param bookId 书籍ID
     * @return String 路径
     */
    public static String getNotBookIndexHtmlPath(String bookId , String fileurl) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "u-index.html";
    }

    public static String getNotBookCommonPath(String bookId) {
        String contentPath = FileHelper.getNotBookRootPath(bookId);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "common";
    }

    public static void initFlipBookStatus(List<FlipBookBean> flipBookList) {
        if (flipBookList == null) {
            return;
        }
        // Each bean is changed in place and a null list is ignored. An existing marker wins over a
        // queued download, so a book that is both downloaded and queued reads 5.
        for(FlipBookBean bookInfo : flipBookList) {
            String bookIndexCheckFilePath = getNotBookCheckFilePath(bookInfo.getBook_id());
            if (FileUtils.isFileExists(bookIndexCheckFilePath)) {
                //当前状态为已下载
                bookInfo.setFlipBookDownStatus(5);
            } else {
                if(ContextMgr.getService(IDownloadMgr.class).checkWaitingDownload(bookInfo.getBook_id()) ){
                    //当前状态为等待下载
                    bookInfo.setFlipBookDownStatus(1);
                }else{
                    //当前状态为未下载
                    bookInfo.setFlipBookDownStatus(-1);
                }
            }
        }
    }

    /**
     * Uses the same codes as for books, except that not downloaded is 0 here, not -1. The waiting
     * check is made by chapter id, as chapter downloads are keyed.
     */
    public static void initChapterStatus(List<ChaptersBean> chapterList) {
        if (chapterList == null) {
            return;
        }
        for(ChaptersBean chapterInfo : chapterList) {
            // The marker lives under the chapter root, so both the book id and the chapter id are
            // needed to find it.
            String bookIndexCheckFilePath = getNotBookChapterCheckFile(chapterInfo.getBook_id(), chapterInfo.getChapter_id());
            if (FileUtils.isFileExists(bookIndexCheckFilePath)) {
                //当前状态为已下载
                chapterInfo.setChapterDownStatus(5);
            } else {
                if(ContextMgr.getService(IDownloadMgr.class).checkWaitingDownload(chapterInfo.getChapter_id()) ){
                    //当前状态为等待下载
                    chapterInfo.setChapterDownStatus(1);
                }else{
                    //当前状态为未下载
                    chapterInfo.setChapterDownStatus(0);
                }
            }
        }
    }

    /**
     * Points at info.xml in the chapter root, the same root that holds checkFile and the questions
     * tree.
     */
    public static String getInfoXMLPath(String bookId, String chapterID){
        String contentPath = FileHelper.getChapterRootDir(bookId, chapterID);
        if (!contentPath.endsWith(File.separator)) {
            contentPath += File.separator;
        }
        return contentPath + "info.xml";
    }


}
