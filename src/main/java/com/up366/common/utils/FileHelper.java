/*
 * Small file-system helpers that create parent directories, create a marker file named checkfile
 * and delete files. They log or ignore failures instead of throwing.
 */
package com.up366.common.utils;

import com.up366.common.log.Logger;

import java.io.File;

/**
 * 文件帮助集合
 */
public class FileHelper {

	/**
	 * 确保指定文件的父路径存在, 如果不存在则创建
	 */
	public static boolean mkdirParentDir(File file) {
		File parent = file.getParentFile();
		// True when there is no parent, the parent already exists or mkdirs succeeds. False only
		// when creation fails.
		return (parent == null || parent.exists() || parent.mkdirs());
	}

	/**
	 * 确保指定路径的文件夹存在, 如果不存在首先创建父路径, 再生成文件夹
	 * 
	 * @param file
	 */
	public static void mkdirsForDirectory(File file) {
		if (null != file && !file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 确保指定路径文件的父路径存在, 如果不存在则创建
	 * 
	 * @param path
	 */
	public static boolean mkdirParentDir(String path) {
		// Null or empty paths give false without touching the disk.
		return StringUtils.isEmptyOrNull(path) ? false : mkdirParentDir(new File(path));
	}

	/**
	 * 校验标记文件
	 */
	private static final String CHECK_FILE = "checkfile";

	/**
	 * createCheckFileUnderPath: 生成检查文件
	 */
	public static void createCheckFileUnderPath(String contentPath) {
		// A separator is added only when missing, so /data/x and /data/x/ both give
		// /data/x/checkfile. Parent directories are not created, and any exception is logged.
		String checkFile = (contentPath.endsWith(File.separator) ? contentPath : contentPath + File.separator)
				+ CHECK_FILE;

		try {
			createFile(checkFile);
		} catch (Exception e) {
			Logger.error("create checkfile error : " + e.getMessage(), e);
		}
	}

	/**
	 * createFile: 创建文件
	 */
	private static void createFile(String dir) throws Exception {

		File file = new File(dir);
		if (!file.exists()) {
			file.createNewFile();
		}

	}

	/**
	 * deleteFile: 删除文件
	 */
	public static void deleteFile(String filepath) {

		if (null != filepath) {
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

}
