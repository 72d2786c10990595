package com.adventnet.sym.adsm.common.webclient.workflow;

import java.util.Locale;

/**
 * Runs a scheduler's task now, out of its schedule: the task engine runs the scheduler's task
 * instance on a thread of its own (SchedulerExecution), with the login that asked as the run's
 * user object.
 */
public class SchedulerOperationHandler {

	private static SchedulerOperationHandler instance = null;

	public static synchronized SchedulerOperationHandler getInstance() {
		if (instance == null) {
			instance = new SchedulerOperationHandler();
		}
		return instance;
	}

	/**
	 * Starts the run and answers "STARTED".
	 */
	public String execute(Long taskInstanceId, Long taskId, Long loginId, Locale locale, String threadName) {
		new SchedulerExecution(taskInstanceId, taskId, loginId, locale, threadName).start();
		return "STARTED";
	}
}
