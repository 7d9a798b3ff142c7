/*
 * Formats one log event, with its process, level, tag and arguments, into text.
 */
package com.up366.common.log;

public interface LogFormatter {
	
	public String format(long time,int pid,String processName,LogLevel logLevel,String tag,Object... args);
	
}
