package com.up366.common.task;

import android.os.Handler;
import android.os.Looper;

import com.up366.common.log.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务执行器工具: 主线程、全局线程池和串行执行器
 */
public class TaskUtils {

	/** Idle pool threads end after this many seconds. */
	private static final long KEEP_ALIVE_SECONDS = 30;

	private static TaskExecutor mainExecutor;
	private static TaskExecutor globalExecutor;

	/**
	 * A Handler on the main looper. post always queues, even when called on the main thread.
	 */
	public static synchronized TaskExecutor getMainExecutor() {
		if (mainExecutor == null) {
			final Handler handler = new Handler(Looper.getMainLooper());
			mainExecutor = new TaskExecutor() {

				@Override
				public void post(Task task) {
					handler.post(wrap(task));
				}

				@Override
				public void postDelayed(Task task, long delayMillis) {
					handler.postDelayed(wrap(task), delayMillis);
				}
			};
		}
		return mainExecutor;
	}

	/**
	 * Shared background pool.
	 */
	public static synchronized TaskExecutor getGlobalExecutor() {
		if (globalExecutor == null) {
			globalExecutor = createPoolExecutor("global", Math.max(2, Runtime.getRuntime().availableProcessors()));
		}
		return globalExecutor;
	}

	/**
	 * A new executor with one thread: tasks run one at a time, first in first out. The thread ends
	 * when idle and a later post starts a new one.
	 */
	public static TaskExecutor createSerialExecutor(String name) {
		return createPoolExecutor(name, 1);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static TaskExecutor createPoolExecutor(final String name, int threads) {
		final AtomicInteger count = new AtomicInteger();
		// Tasks due at the same time run in the order they were posted.
		final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(threads, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name + "-" + count.incrementAndGet());
			}
		});
		pool.setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
		pool.allowCoreThreadTimeOut(true);
		return new TaskExecutor() {

			@Override
			public void post(Task task) {
				pool.execute(wrap(task));
			}

			@Override
			public void postDelayed(Task task, long delayMillis) {
				pool.schedule(wrap(task), delayMillis, TimeUnit.MILLISECONDS);
			}
		};
	}

	private static Runnable wrap(final Task task) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Logger.error("task error : " + e.getMessage(), e);
				}
			}
		};
	}
}
