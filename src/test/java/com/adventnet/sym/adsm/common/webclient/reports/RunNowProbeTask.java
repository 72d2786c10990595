package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test fixture: a task that notes who asked for each run of its schedule. */
public class RunNowProbeTask implements Task {

	static final Map<Long, Object> ASKED_BY = new ConcurrentHashMap<Long, Object>();

	public void executeTask(TaskContext taskContext) {
		ASKED_BY.put(taskContext.getScheduleID(), taskContext.getUserObject());
	}

	public void stopTask() {
	}
}
