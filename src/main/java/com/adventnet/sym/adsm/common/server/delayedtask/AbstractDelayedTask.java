package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * The common part of the delayed tasks: built from a DataObject holding the task's
 * ADSMBackgroundTaskQueue row (TASK_QUEUE_ID, LOGIN_ID, DOMAIN_NAME, ACTION_NAME, OBJECT_ID of its
 * audit entry, STATUS, COMPLETED_PERCENT, RETRY_COUNT), it keeps what the subclasses read and
 * fill: the task's inputs are read by fillInputDetails (from BackgroundTaskInputDetails), the run
 * fills resultDetails and status (DelayedTaskUtil.STATUS_*), and calculateCompletionPercent sets
 * completedPrecent. A task that names other tasks (dependentTasks) waits until they have
 * completed.
 */
public abstract class AbstractDelayedTask implements DelayedTask {

	protected static Logger logg = Logger.getLogger("DelayedTaskLogger");

	protected DataObject dataObject;
	protected Long delayedTaskId;
	protected Long loginId;
	protected String domainName;
	protected String actionName;
	protected Long objectId;
	protected AdventNetResourceBundle rb;

	protected int status = DelayedTaskUtil.STATUS_QUEUED;
	protected int completedPrecent = 0;
	protected int retryCount = 0;
	protected long startTime = 0L;
	protected long endTime = 0L;

	/** The workflow request the task belongs to (0: none), and whether it waits for that request. */
	protected Long requestId = 0L;
	protected boolean hasWFSuccessiveTask = false;
	/** The delayed tasks (TASK_QUEUE_ID) that must have completed before this one runs. */
	protected ArrayList<Long> dependentTasks = new ArrayList<Long>();
	/** What the run did, for the task's result, audit and syslog. */
	protected HashMap<String, Object> resultDetails = new HashMap<String, Object>();

	public AbstractDelayedTask(DataObject dObj) throws Exception {
		this.dataObject = dObj;
		Row row = dObj.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
		if (row == null) {
			throw new Exception("No " + DelayedTaskUtil.QUEUE_TABLE + " row for the delayed task");
		}
		this.delayedTaskId = toLong(row.get("TASK_QUEUE_ID"));
		this.loginId = toLong(row.get("LOGIN_ID"));
		this.domainName = (String) row.get("DOMAIN_NAME");
		this.actionName = (String) row.get("ACTION_NAME");
		this.objectId = toLong(row.get("OBJECT_ID"));
		if (row.get("STATUS") != null) {
			this.status = ((Number) row.get("STATUS")).intValue();
		}
		if (row.get("COMPLETED_PERCENT") != null) {
			this.completedPrecent = ((Number) row.get("COMPLETED_PERCENT")).intValue();
		}
		if (row.get("RETRY_COUNT") != null) {
			this.retryCount = ((Number) row.get("RETRY_COUNT")).intValue();
		}
		this.rb = loginId != null ? ResourceBundleMgr.getInstance().getBundle(loginId) : ResourceBundleMgr.getInstance().getBundle();
	}

	static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	@Override
	public Long getDelayedTaskId() {
		return delayedTaskId;
	}

	/** True when every task this one depends on has completed. */
	@Override
	public boolean isConditionSatisfied() {
		if (dependentTasks.isEmpty()) {
			return true;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), dependentTasks.toArray(new Long[0]), QueryConstants.IN);
			DataObject tasks = CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, criteria);
			Iterator rows = tasks.getRows(DelayedTaskUtil.QUEUE_TABLE);
			while (rows.hasNext()) {
				Object taskStatus = ((Row) rows.next()).get("STATUS");
				if (taskStatus == null || ((Number) taskStatus).intValue() != DelayedTaskUtil.STATUS_COMPLETED) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			logg.log(java.util.logging.Level.WARNING, "Cannot read the tasks that task " + delayedTaskId + " depends on", e);
			return false;
		}
	}

	/**
	 * Writes the end of the run into the queue row: the status, the completion and one
	 * BackgroundTaskResult row with the error that resultDetails holds (ERROR_MESSAGE), if any.
	 */
	public boolean postRunAction() {
		try {
			endTime = System.currentTimeMillis();
			Criteria criteria = new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), delayedTaskId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, criteria);
			if (dObj.isEmpty()) {
				return false;
			}
			Row row = dObj.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
			row.set("STATUS", status);
			row.set("COMPLETED_PERCENT", completedPrecent);
			if (status == DelayedTaskUtil.STATUS_FAILED) {
				row.set("RETRY_COUNT", ++retryCount);
				row.set("QUEUED_TIME", System.currentTimeMillis());
			}
			dObj.updateRow(row);
			Row result = new Row("BackgroundTaskResult");
			result.set("TASK_QUEUE_ID", delayedTaskId);
			result.set("START_TIME", startTime);
			result.set("END_TIME", endTime);
			result.set("RESULT_MESSAGE", resultDetails.get("ERROR_MESSAGE"));
			dObj.addRow(result);
			CommonUtil.getPersistence().update(dObj);
			return true;
		} catch (Exception e) {
			logg.log(java.util.logging.Level.WARNING, "Cannot record the end of task " + delayedTaskId, e);
			return false;
		}
	}

	/** Reads the task's inputs into the subclass's fields. */
	protected abstract void fillInputDetails();

	/** Sets completedPrecent from what the run has done. */
	protected abstract void calculateCompletionPercent();
}
