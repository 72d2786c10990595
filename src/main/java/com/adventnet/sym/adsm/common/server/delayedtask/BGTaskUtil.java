package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues the delayed tasks and runs them when they are due, one after another on one background
 * thread (started with the program, see start). A task is due when it is queued (STATUS 2, or no
 * status yet), or when it failed fewer than delayedtask.max.retries times (system property,
 * default 3) and was queued again at least delayedtask.retry.minutes ago (default 60). The runner
 * looks for due tasks every delayedtask.poll.seconds (default 60) and whenever a task is queued;
 * it builds each from its stored rows, as the class that ADSMBackgroundTasks names for its
 * TASK_ID, and runs it when its condition is satisfied.
 */
public class BGTaskUtil {

	private static Logger logger = Logger.getLogger("DelayedTaskLogger");

	private static final Object LOCK = new Object();
	private static Thread runner = null;
	private static boolean wakeUp = false;

	private BGTaskUtil() {
	}

	/**
	 * Stores the task (the rows of its queue entry, inputs and values that the DataObject it was
	 * built from holds but the database does not yet) as queued, and wakes the runner.
	 */
	public static void addToQueue(DelayedTask task) throws Exception {
		if (task instanceof AbstractDelayedTask) {
			DataObject dataObject = ((AbstractDelayedTask) task).dataObject;
			Iterator rows = dataObject.getRows(DelayedTaskUtil.QUEUE_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (row.get("STATUS") == null) {
					row.set("STATUS", DelayedTaskUtil.STATUS_QUEUED);
				}
				if (row.get("QUEUED_TIME") == null) {
					row.set("QUEUED_TIME", System.currentTimeMillis());
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		logger.log(Level.INFO, "Delayed task {0} queued", task.getDelayedTaskId());
		wakeUp();
	}

	/** Starts the runner, once; tasks that a stop left running are queued again. */
	public static void start() throws Exception {
		synchronized (LOCK) {
			if (runner != null) {
				return;
			}
			Criteria running = new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "STATUS"), DelayedTaskUtil.STATUS_RUNNING, QueryConstants.EQUAL);
			DataObject stopped = CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, running);
			Iterator rows = stopped.getRows(DelayedTaskUtil.QUEUE_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("STATUS", DelayedTaskUtil.STATUS_QUEUED);
				stopped.updateRow(row);
			}
			CommonUtil.getPersistence().update(stopped);
			final long pollMillis = TimeUnit.SECONDS.toMillis(Long.getLong("delayedtask.poll.seconds", 60L));
			runner = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							runDueTasks();
						} catch (Throwable e) {
							logger.log(Level.WARNING, "The delayed task runner failed a round", e);
						}
						synchronized (LOCK) {
							if (!wakeUp) {
								try {
									LOCK.wait(pollMillis);
								} catch (InterruptedException e) {
									return;
								}
							}
							wakeUp = false;
						}
					}
				}
			}, "DelayedTaskRunner");
			runner.setDaemon(true);
			runner.start();
			logger.log(Level.INFO, "Delayed task runner started, polling every {0} s", pollMillis / 1000);
		}
	}

	/** Makes the runner look for due tasks now. */
	static void wakeUp() {
		synchronized (LOCK) {
			wakeUp = true;
			LOCK.notifyAll();
		}
	}

	private static void runDueTasks() throws Exception {
		long retryMillis = TimeUnit.MINUTES.toMillis(Long.getLong("delayedtask.retry.minutes", 60L));
		int maxRetries = Integer.getInteger("delayedtask.max.retries", 3);
		Criteria queued = new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "STATUS"), DelayedTaskUtil.STATUS_QUEUED, QueryConstants.EQUAL);
		queued = queued.or(new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "STATUS"), null, QueryConstants.EQUAL));
		Criteria retry = new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "STATUS"), DelayedTaskUtil.STATUS_FAILED, QueryConstants.EQUAL);
		retry = retry.and(new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "RETRY_COUNT"), maxRetries, QueryConstants.LESS_THAN));
		retry = retry.and(new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "QUEUED_TIME"), System.currentTimeMillis() - retryMillis, QueryConstants.LESS_EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable(DelayedTaskUtil.QUEUE_TABLE));
		query.addSelectColumn(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "*"));
		query.setCriteria(queued.or(retry));
		query.addSortColumn(new SortColumn(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), true));
		DataObject due = CommonUtil.getPersistence().get(query);
		ArrayList<Long> taskIds = new ArrayList<Long>();
		Iterator rows = due.getRows(DelayedTaskUtil.QUEUE_TABLE);
		while (rows.hasNext()) {
			taskIds.add((Long) ((Row) rows.next()).get("TASK_QUEUE_ID"));
		}
		for (Long taskId : taskIds) {
			runTask(taskId);
		}
	}

	private static void runTask(Long taskId) {
		try {
			DataObject taskDO = DelayedTaskUtil.getTask(taskId);
			if (taskDO.isEmpty()) {
				return;
			}
			Row row = taskDO.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
			String className = getClassName(row.get("TASK_ID"));
			if (className == null) {
				logger.log(Level.WARNING, "No task class for TASK_ID {0} of delayed task {1}", new Object[] { row.get("TASK_ID"), taskId });
				return;
			}
			DelayedTask task = (DelayedTask) Class.forName(className.trim()).getConstructor(DataObject.class).newInstance(taskDO);
			if (!task.isConditionSatisfied()) {
				return;
			}
			row.set("STATUS", DelayedTaskUtil.STATUS_RUNNING);
			taskDO.updateRow(row);
			CommonUtil.getPersistence().update(taskDO);
			try {
				task.run();
			} finally {
				if (DelayedTaskUtil.getTaskStatus(taskId) == DelayedTaskUtil.STATUS_RUNNING && task instanceof AbstractDelayedTask) {
					((AbstractDelayedTask) task).postRunAction();
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot run delayed task " + taskId, e);
		}
	}

	private static String getClassName(Object kind) throws Exception {
		if (kind == null) {
			return null;
		}
		DataObject task = CommonUtil.getPersistence().get(DelayedTaskUtil.TASK_TABLE, new Criteria(Column.getColumn(DelayedTaskUtil.TASK_TABLE, "TASK_ID"), ((Number) kind).intValue(), QueryConstants.EQUAL));
		return task.isEmpty() ? null : (String) task.getFirstRow(DelayedTaskUtil.TASK_TABLE).get("CLASS_NAME");
	}
}
