package com.up366.common.task;

/**
 * 可投递到 TaskExecutor 的任务; run 抛出的异常由执行器捕获并记录
 */
public abstract class Task {

	public abstract void run() throws Exception;

}
