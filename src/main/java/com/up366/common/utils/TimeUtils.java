package com.up366.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtils {

	private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	public static int getCurrentTimeInSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static long getCurrentTimeInMillSeconds() {
		return System.currentTimeMillis();
	}

	/**
	 * 秒 -> "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDateTimeStringInSeconds(int seconds) {
		return format(FORMAT_DATE_TIME, seconds * 1000L);
	}

	/**
	 * A delay as seconds ("2", "1.5") or as "mm:ss" / "HH:mm:ss", in milliseconds. Null or empty
	 * gives 0.
	 */
	public static long getTimeInMillSeconds(String delay) {
		if (StringUtils.isEmptyOrNull(delay)) {
			return 0;
		}
		double seconds = 0;
		for (String part : delay.trim().split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return Math.round(seconds * 1000);
	}

	/**
	 * 今天零点, 秒
	 */
	public static long getToday0DotInSeconds() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss". The result is in milliseconds, as its callers store and
	 * compare it with System.currentTimeMillis().
	 */
	public static long getTimeInSecondsAccount(String time) throws ParseException {
		return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).parse(time).getTime();
	}

	/**
	 * 当前时间与 lastTime 的间隔, 秒
	 */
	public static int getPeriodWithLastTimeInSeconds(int lastTime) {
		return getCurrentTimeInSeconds() - lastTime;
	}

	/**
	 * 毫秒 -> "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDateStringY_M_D(long millis) {
		return format(FORMAT_DATE_TIME, millis);
	}

	/**
	 * 毫秒 -> "yyyy-MM-dd"
	 */
	public static String getDateStringYMD(long millis) {
		return format("yyyy-MM-dd", millis);
	}

	public static String getCurrentDateTimeStringInMinute() {
		return format("yyyy-MM-dd HH:mm", System.currentTimeMillis());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-dd HH:mm"
	 */
	public static String formatOrderHistorySecondsAccount(String time) throws ParseException {
		return format("yyyy-MM-dd HH:mm", getTimeInSecondsAccount(time));
	}

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}
}
