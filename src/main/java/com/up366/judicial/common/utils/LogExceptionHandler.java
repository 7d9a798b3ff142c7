package com.up366.judicial.common.utils;

import com.up366.common.log.Logger;

/**
 * Logs every uncaught exception, then hands it to the handler that was in place before this one
 * was installed as the default.
 */
public class LogExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	/**
	 * A thread without its own handler reports its ThreadGroup, which forwards to the default
	 * handler, that is to this one once it is installed. In that case the default handler still in
	 * place now is kept instead, so the exception is passed on and never comes back here.
	 */
	public LogExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		if (previous == null || previous instanceof ThreadGroup) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
		}
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.error("uncaught exception in thread " + thread.getName(), ex);
		if (previous != null && previous != this) {
			previous.uncaughtException(thread, ex);
		}
	}
}
