/*
 * Every level method goes through log. log drops messages below LOG_LEVEL by enum order, stamps
 * the current time and pid, builds one text entry with the formatter and hands it to the writer.
 * The writer prints the entry to logcat, then appends it to a day-named file under
 * LOG_RELATIVE_PATH on external storage, opening and closing the file for each message. TAG and
 * LOG_RELATIVE_PATH are public mutable statics read on every write, so a change applies from the
 * next message on.
 */
package com.up366.common.log;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志: 写入 logcat 和外部存储下 LOG_RELATIVE_PATH 目录中的按天文件
 */
public final class Logger {

	/** 日志目录, 相对外部存储根目录 */
	public static String LOG_RELATIVE_PATH = "/Logs";

	/** logcat 标签 */
	public static String TAG = "Logger";

	/** Messages below this level are dropped. Verbose until the application sets its own. */
	public static LogLevel LOG_LEVEL = LogLevel.getLogLevel();

	/**
	 * Read once during class initialisation; it is an empty string if the /proc read fails.
	 */
	private static final String PROCESS_NAME = readProcessName();

	private static final LogFormatter formatter = new LogFormatter() {

		/**
		 * One line of time, pid/process, level/tag and the message, then the stack trace of any
		 * Throwable argument.
		 */
		@Override
		public String format(long time, int pid, String processName, LogLevel logLevel, String tag, Object... args) {
			StringBuilder sb = new StringBuilder();
			// Creates a new SimpleDateFormat on each call, because that class is not thread-safe
			// and log can run on any thread.
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)));
			sb.append(' ').append(pid).append('/').append(processName);
			// Strips the 8-character "LogLevel" prefix from the constant name, so LogLevelWarn
			// prints as "Warn/" followed by the tag.
			sb.append(' ').append(logLevel.name().substring("LogLevel".length())).append('/').append(tag).append(':');
			for (Object arg : args) {
				// A Throwable is written as its full stack trace on the following lines. Every
				// other argument goes after a space through String.valueOf, so a null argument
				// prints as null.
				if (arg instanceof Throwable) {
					StringWriter sw = new StringWriter();
					((Throwable) arg).printStackTrace(new PrintWriter(sw));
					sb.append('\n').append(sw.toString().trim());
				} else {
					sb.append(' ').append(arg);
				}
			}
			return sb.toString();
		}
	};

	private static final LogWriter writer = new LogWriter() {

		@Override
		public synchronized void logMessage(long time, int pid, String processName, LogLevel logLevel, String msg) {
			// Log.VERBOSE to Log.ERROR follow the order of LogLevel.
			Log.println(Log.VERBOSE + logLevel.ordinal(), TAG, msg);

			File dir = new File(Environment.getExternalStorageDirectory() + LOG_RELATIVE_PATH);
			// The file name comes from the message's own time in the device time zone, so entries
			// move to a new yyyy-MM-dd.log file at midnight.
			File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)) + ".log");
			Writer out = null;
			try {
				// The result of mkdirs is ignored; if the directory is still missing,
				// FileOutputStream fails and the catch below handles it.
				dir.mkdirs();
				// Opened in append mode, so the day's earlier entries are kept.
				out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				out.write(msg);
				out.write('\n');
			} catch (IOException e) {
				// A file error goes only to logcat through Log.w, not back through Logger, which
				// would re-enter this writer.
				Log.w(TAG, "write log file error : " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	};

	private Logger() {
	}

	public static void debug(String msg) {
		log(LogLevel.LogLevelDebug, msg);
	}

	public static void info(String msg) {
		log(LogLevel.LogLevelInfo, msg);
	}

	public static void warn(String msg) {
		log(LogLevel.LogLevelWarn, msg);
	}

	public static void warn(String msg, Throwable tr) {
		log(LogLevel.LogLevelWarn, msg, tr);
	}

	public static void error(String msg) {
		log(LogLevel.LogLevelError, msg);
	}

	public static void error(String msg, Throwable tr) {
		log(LogLevel.LogLevelError, msg, tr);
	}

	public static void error(Throwable tr) {
		log(LogLevel.LogLevelError, tr);
	}

	private static void log(LogLevel level, Object... args) {
		// Levels compare by declaration order: with LOG_LEVEL at LogLevelWarn, debug and info
		// return here while warn and error continue.
		if (level.ordinal() < LOG_LEVEL.ordinal()) {
			return;
		}
		// The time is read once and used both for the printed timestamp and for the file name, so
		// an entry near midnight lands in the file that matches its printed date.
		long time = System.currentTimeMillis();
		int pid = Process.myPid();
		writer.logMessage(time, pid, PROCESS_NAME, level, formatter.format(time, pid, PROCESS_NAME, level, TAG, args));
	}

	/**
	 * The first part of /proc/self/cmdline, which is the process name on Android.
	 */
	private static String readProcessName() {
		FileInputStream in = null;
		try {
			in = new FileInputStream("/proc/self/cmdline");
			byte[] buffer = new byte[256];
			// read returns -1 on an empty stream; clamping it to 0 gives an empty name instead of
			// a negative length.
			int len = Math.max(in.read(buffer), 0);
			int end = 0;
			// cmdline separates its arguments with NUL bytes, so stopping at the first one keeps
			// only the name; at most 256 bytes are read.
			while (end < len && buffer[end] != 0) {
				end++;
			}
			return new String(buffer, 0, end, "UTF-8");
		} catch (IOException e) {
			// A read failure gives an empty name instead of failing class initialisation.
			return "";
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
