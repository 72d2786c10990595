/*
 * Stand-in for the vendor's task engine: what one run of a task knows about itself. The engine
 * (Scheduler) fills it from the Scheduled_Task, Task_Input, Default_Task_Input and Schedule_Audit
 * rows of the run, and reads back the status message the task sets.
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

public class TaskContext {

	private final Long scheduleId;
	private final Long taskId;
	private final Long instanceId;
	private final String poolName;
	private final Row auditRow;
	private final Object userObject;
	private final List<Row> defaultTaskInputs;
	private String auditStatusMessage;

	TaskContext(Long scheduleId, Long taskId, Long instanceId, String poolName, Row auditRow, Object userObject, List<Row> defaultTaskInputs) {
		this.scheduleId = scheduleId;
		this.taskId = taskId;
		this.instanceId = instanceId;
		this.poolName = poolName;
		this.auditRow = auditRow;
		this.userObject = userObject;
		this.defaultTaskInputs = defaultTaskInputs;
	}

	public Long getScheduleID() {
		return scheduleId;
	}

	public Long getTaskID() {
		return taskId;
	}

	/** The task instance: Task_Input.INSTANCE_ID. */
	public Long getID() {
		return instanceId;
	}

	public String getPoolName() {
		return poolName;
	}

	/** This run's Schedule_Audit row. */
	public Row getAuditRow() {
		return auditRow;
	}

	/** The login that started a run on demand; null for a run the schedule started. */
	public Object getUserObject() {
		return userObject;
	}

	/** Rows of Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) of this instance. */
	public Iterator getDefaultTaskInputs() {
		return defaultTaskInputs.iterator();
	}

	public void setAuditStatusMessage(String auditStatusMessage) {
		this.auditStatusMessage = auditStatusMessage;
	}

	String getAuditStatusMessage() {
		return auditStatusMessage;
	}
}
