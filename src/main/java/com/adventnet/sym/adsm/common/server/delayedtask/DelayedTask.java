package com.adventnet.sym.adsm.common.server.delayedtask;

/**
 * A management task put off to run in the background (a change too large or too slow to make
 * while the technician waits, or one that has to wait for another task or a workflow request),
 * stored as an ADSMBackgroundTaskQueue row with its inputs and queued with BGTaskUtil.addToQueue.
 */
public interface DelayedTask extends Runnable {

	/** The TASK_QUEUE_ID of the task's queue row. */
	Long getDelayedTaskId();

	/** Whether the task may run now: whatever it waits for has happened. */
	boolean isConditionSatisfied();
}
