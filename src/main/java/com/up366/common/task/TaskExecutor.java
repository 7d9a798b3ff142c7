/*
 * Contract for running a Task now or after delayMillis; each implementation decides which thread
 * runs it.
 */
package com.up366.common.task;

/**
 * 任务执行器
 */
public interface TaskExecutor {

	void post(Task task);

	void postDelayed(Task task, long delayMillis);

}
