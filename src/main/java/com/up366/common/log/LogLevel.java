/*
 * Log severities declared from least to most severe, plus a mapping from numeric keys.
 */
package com.up366.common.log;

public enum LogLevel{	
	
	/**
	 * <b>verbose 级别</b> 冗长的信息
	 */
	LogLevelVerbose,
	
	/**
	 * <b> debug级别</b> 调试
	 */
	LogLevelDebug ,
	
	/**
	 *  <b>info级别</b> 信息
	 */
	LogLevelInfo , 
	
	/**
	 * <b>warn级别</b> 警告
	 */
	LogLevelWarn , 
	
	/**
	 * <b> error级别</b> 错误
	 */
	LogLevelError; 

	public static LogLevel getLogLevel(){
		return getLogLevelByKey(1);
	}

	/**
	 * Keys 1 to 4 map to Verbose through Warn; any other key, including 0 or negatives, maps to
	 * Error.
	 */
	public static LogLevel getLogLevelByKey(int logLvlKey){
		LogLevel logLvl=LogLevelVerbose;
		switch (logLvlKey) {
		case 1:
			logLvl=LogLevelVerbose;
			break;
		case 2:
			logLvl=LogLevelDebug;
			break;
		case 3:
			logLvl=LogLevelInfo;
			break;
		case 4:
			logLvl=LogLevelWarn;
			break;
		default:
			logLvl=LogLevelError;
			break;
		}
		return logLvl;
	}


}
