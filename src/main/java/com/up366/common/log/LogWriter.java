/*
 * Receives one log message with its time, process id, process name and level.
 */
package com.up366.common.log;

public interface LogWriter {
	public void logMessage(long time,int pid,String processName, LogLevel logLevel, String msg);
}
