/*
 * Stand-in for the vendor's task engine: the contract of a scheduled task. The engine (Scheduler)
 * creates the class registered for a task name and calls executeTask with the run's context.
 */
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
