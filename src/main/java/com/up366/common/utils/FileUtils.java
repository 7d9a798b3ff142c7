package com.up366.common.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具, 创建与删除交给 FileHelper
 */
public class FileUtils {

	public static boolean isFileExists(String path) {
		return !StringUtils.isEmptyOrNull(path) && new File(path).exists();
	}

	/**
	 * A null file is ignored.
	 */
	public static void deleteFile(File file) {
		if (file != null) {
			FileHelper.deleteFile(file.getPath());
		}
	}

	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static void makeDirUnderExternalStorage(String relativePath) {
		FileHelper.mkdirsForDirectory(new File(combineFilePath(getExternalStorageDir(), relativePath)));
	}

	/**
	 * Joins with exactly one separator; a trailing separator of the second part is kept.
	 */
	public static String combineFilePath(String path1, String path2) {
		if (path1.endsWith(File.separator)) {
			path1 = path1.substring(0, path1.length() - 1);
		}
		if (path2.startsWith(File.separator)) {
			path2 = path2.substring(1);
		}
		return path1 + File.separator + path2;
	}

	/**
	 * 外部存储已挂载且可写 (只读挂载为 MEDIA_MOUNTED_READ_ONLY)
	 */
	public static boolean storageIsWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
