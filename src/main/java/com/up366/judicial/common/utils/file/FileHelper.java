package com.up366.judicial.common.utils.file;

import android.graphics.Bitmap;

import com.lidroid.xutils.util.IOUtils;
import com.up366.common.digest.MD5;
import com.up366.common.log.Logger;
import com.up366.common.utils.FileUtils;
import com.up366.judicial.common.config.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用文件目录帮助类
 *
 * Layout under external storage: up366/ holds the books, the cover images and the share icon.
 * A book unpacks into books/<bookId>, its chapters into books/<bookId>/<chapterId>. Paths are
 * returned without a trailing separator. mkdirParentDir and deleteFile come from the common
 * FileHelper.
 */
public class FileHelper extends com.up366.common.utils.FileHelper {

	private static final String MAIN_DIR = "up366";
	private static final String BOOKS_DIR = "books";
	private static final String IMAGES_DIR = "images";
	private static final String QUESTIONS_DIR = "questions";
	private static final String PAPERS_DIR = "papers";
	private static final String SHARE_ICON = "share_icon.png";

	/**
	 * 应用在外部存储中的根目录
	 */
	private static String getMainDir() {
		return new File(FileUtils.getExternalStorageDir(), MAIN_DIR).getPath();
	}

	/**
	 * 书本根目录
	 */
	public static String getNotBookDir() {
		return getMainDir() + File.separator + BOOKS_DIR;
	}

	/**
	 * 书本解压目录
	 */
	public static String getNotBookRootPath(String bookId) {
		return getNotBookDir() + File.separator + bookId;
	}

	/**
	 * 章节解压目录, 含 info.xml, 试卷列表和题目
	 */
	public static String getChapterRootDir(String bookId, String chapterId) {
		return getNotBookRootPath(bookId) + File.separator + chapterId;
	}

	/**
	 * 题目目录, 含 question.html 和 analysis.html
	 */
	public static String getQuestionRootDir(String bookId, String chapterId, String questionId) {
		return getChapterRootDir(bookId, chapterId) + File.separator + QUESTIONS_DIR
				+ File.separator + questionId;
	}

	/**
	 * Reads the question list of a paper, papers/<paperId>.json in the chapter directory.
	 *
	 * @return the JSON text, or null when the file cannot be read
	 */
	public static String getChapterPaperListJson(String bookId, String chapterId, String paperId) {
		File file = new File(getChapterRootDir(bookId, chapterId) + File.separator + PAPERS_DIR,
				paperId + ".json");
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			Logger.error("read paper list error : " + file.getPath(), e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * 封面图片缓存目录
	 */
	public static String getNotBookImagesDir() {
		return getMainDir() + File.separator + IMAGES_DIR;
	}

	/**
	 * 封面图片的本地路径, 由图片地址决定
	 */
	public static String getNotBookImagePath(String imgUrl) {
		return getNotBookImagesDir() + File.separator + MD5.md5(imgUrl);
	}

	/**
	 * 模糊处理后的封面图片的本地路径
	 */
	public static String getNotBookBlurImagePath(String imgUrl) {
		return getNotBookImagePath(imgUrl) + "_blur";
	}

	/**
	 * 分享图标路径, 位于 createNomediaFileUnderMain 创建的根目录下
	 */
	public static String getShareIconPath() {
		return getMainDir() + File.separator + SHARE_ICON;
	}

	public static boolean isFileExists(String path) {
		return FileUtils.isFileExists(path);
	}

	/**
	 * 删除目录及其中全部文件
	 */
	public static void deleteDir(String path) {
		if (path != null) {
			deleteDirectoryAndFiles(new File(path));
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it. A missing path is ignored.
	 */
	public static void deleteDirectoryAndFiles(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryAndFiles(child);
			}
		}
		dir.delete();
	}

	/**
	 * 在目录下生成校验文件 (Constants.CHECK_FILE), 标记内容已完整解压
	 */
	public static void createCheckFileUnderPath(String dir) {
		File file = new File(dir, Constants.CHECK_FILE);
		try {
			mkdirParentDir(file);
			file.createNewFile();
		} catch (IOException e) {
			Logger.error("create checkFile error : " + e.getMessage(), e);
		}
	}

	/**
	 * Marks the books root with a check file again after a broken chapter has been removed, so
	 * the root stays in place for the next download.
	 */
	public static void createGBCheckFile() {
		createCheckFileUnderPath(getNotBookDir());
	}

	/**
	 * 在应用根目录生成 .nomedia, 使图库不收录封面图片
	 */
	public static void createNomediaFileUnderMain() {
		File file = new File(getMainDir(), ".nomedia");
		try {
			mkdirParentDir(file);
			file.createNewFile();
		} catch (IOException e) {
			Logger.error("create .nomedia error : " + e.getMessage(), e);
		}
	}

	/**
	 * 复制文件; overwrite 为 false 时不覆盖已存在的目标文件
	 */
	public static void copyFile(String srcPath, String destPath, boolean overwrite) {
		File dest = new File(destPath);
		if (dest.exists() && !overwrite) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			mkdirParentDir(dest);
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Logger.error("copy file error : " + srcPath + " -> " + destPath, e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * 将图片保存为 JPG 文件
	 *
	 * @return true when the file was written
	 */
	public static boolean saveMyBitmapJPG(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		OutputStream out = null;
		try {
			mkdirParentDir(file);
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Logger.error("save bitmap error : " + path, e);
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
}
