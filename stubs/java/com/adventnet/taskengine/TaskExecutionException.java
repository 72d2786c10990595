/*
 * Stand-in for the vendor's task engine: the failure a task reports to the engine, which records
 * the run as failed in Schedule_Audit.
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

	public TaskExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
