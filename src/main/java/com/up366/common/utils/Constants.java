package com.up366.common.utils;

/**
 * 公用类
 */
public class Constants {
	/**
	 * Answer states 0–5 and delete flags 0–1 are separate groups, so equal numbers mean different
	 * things.
	 */
	public final static int NOT_START = 0;//标记是否开始, 没有开始
	public final static int HAS_START = 1;//标记是否开始, 已经开始
	public final static int HAS_UPLOAD = 2;//标记是否上传, 已经上传
	public final static int HAS_MARK = 3;//已经阅卷 已阅卷成绩
	public final static int END_NO_ANSWER = 4;//已经结束的答案回收，但是没有做答案
    public final static int NOT_UPLOAD = 5;//标记是否上传, 未上传
	public final static int NOT_DELETED = 0;//未删除状态
	public final static int HAS_DELETED = 1;//已删除状态
}
