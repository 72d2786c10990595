package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.taskengine.Scheduler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that has the task engine run a scheduler's task instance now and waits until the run
 * ends; the run's user object is the login that asked, by which the task tells a run asked for
 * from one done on schedule.
 */
public class SchedulerExecution extends Thread {

	private static Logger logger = Logger.getLogger("SIMFLogger");

	private Long taskInstanceId;
	private Long taskId;
	private Long loginId;

	public SchedulerExecution(Long taskInstanceId, Long taskId, Long loginId, Locale locale, String threadName) {
		super(threadName);
		this.taskInstanceId = taskInstanceId;
		this.taskId = taskId;
		this.loginId = loginId;
	}

	@Override
	public void run() {
		try {
			Scheduler.runNow(taskInstanceId, loginId).get();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "The run of task " + taskId + " (instance " + taskInstanceId + ") asked for by " + loginId + " failed", e);
		}
	}
}
