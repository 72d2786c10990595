package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored delayed tasks: ADSMBackgroundTaskQueue (a row a task: TASK_QUEUE_ID, TASK_ID of its
 * kind in ADSMBackgroundTasks, LOGIN_ID, DOMAIN_NAME, ACTION_NAME and SOURCE_ACTION as resource
 * keys, OBJECT_ID of its audit entry, STATUS, COMPLETED_PERCENT, RETRY_COUNT, QUEUED_TIME), its
 * inputs BackgroundTaskInputDetails (ATTRIB_NAME, VALUE; a multi-valued input keeps its values in
 * BackgroundTaskMultiInputDetails by TASK_INPUT_ID, each with the ERROR_MESSAGE of its outcome) and
 * the results of its runs, BackgroundTaskResult. The list screen of the delayed tasks reads and
 * changes them through this class.
 */
public class DelayedTaskUtil {

	private static Logger logger = Logger.getLogger("DelayedTaskLogger");

	public static final String QUEUE_TABLE = "ADSMBackgroundTaskQueue";
	public static final String TASK_TABLE = "ADSMBackgroundTasks";
	public static final String INPUT_TABLE = "BackgroundTaskInputDetails";
	public static final String MULTI_INPUT_TABLE = "BackgroundTaskMultiInputDetails";
	public static final String RESULT_TABLE = "BackgroundTaskResult";

	/** The task's STATUS: done, running, waiting to run, paused, failed (retried later), stopped. */
	public static final int STATUS_COMPLETED = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_QUEUED = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_STOPPED = 5;

	private static final String[] STATUS_KEYS = { "admp.mgmt.delayed_task.status.completed", "admp.mgmt.delayed_task.status.running", "admp.mgmt.delayed_task.status.queued",
			"admp.mgmt.delayed_task.status.paused", "admp.mgmt.delayed_task.status.failed", "admp.mgmt.delayed_task.status.stopped" };

	/** The list's columns: name, resource key of the heading, whether it sorts. */
	private static final Object[][] COLUMNS = { { "TASK_QUEUE_ID", "admp.mgmt.delayed_task.column.task_id", true }, { "ACTION_NAME", "admp.mgmt.delayed_task.column.action", true },
			{ "OBJECT_NAME", "admp.mgmt.delayed_task.column.object_name", false }, { "DOMAIN_NAME", "admp.common.text.domain", true },
			{ "SOURCE_ACTION", "admp.mgmt.delayed_task.column.source", true }, { "STATUS", "admp.common.text.status", true },
			{ "COMPLETED_PERCENT", "admp.mgmt.delayed_task.column.completed", true }, { "QUEUED_TIME", "admp.mgmt.delayed_task.column.queued_time", true },
			{ "RETRY_COUNT", "admp.mgmt.delayed_task.column.retry_count", true }, { "RESULT_MESSAGE", "admp.mgmt.delayed_task.column.result", false } };

	/** Completed tasks are kept this long after they were queued. */
	private static final long RETENTION = TimeUnit.DAYS.toMillis(7);

	private DelayedTaskUtil() {
	}

	/** The task's inputs: its BackgroundTaskInputDetails rows with their multi-valued rows; null when it has none. */
	public static DataObject getInputDetails(Long delayedTaskId) {
		try {
			DataObject inputs = CommonUtil.getPersistence().get(INPUT_TABLE, new Criteria(Column.getColumn(INPUT_TABLE, "TASK_QUEUE_ID"), delayedTaskId, QueryConstants.EQUAL));
			if (inputs.isEmpty()) {
				return null;
			}
			ArrayList<Long> inputIds = new ArrayList<Long>();
			Iterator rows = inputs.getRows(INPUT_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (Boolean.TRUE.equals(row.get("IS_MULTIPLE_VALUE"))) {
					inputIds.add((Long) row.get("TASK_INPUT_ID"));
				}
			}
			if (!inputIds.isEmpty()) {
				DataObject values = CommonUtil.getPersistence().get(MULTI_INPUT_TABLE, new Criteria(Column.getColumn(MULTI_INPUT_TABLE, "TASK_INPUT_ID"), inputIds.toArray(new Long[0]), QueryConstants.IN));
				inputs.merge(values);
			}
			return inputs;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the inputs of task " + delayedTaskId, e);
			return null;
		}
	}

	/** Adds a single-valued input row of the task to the DataObject that is being built for it. */
	public static void addInputrow(DataObject delayedTaskDO, Long delayedTaskId, String name, String value) throws Exception {
		Row row = new Row(INPUT_TABLE);
		row.set("TASK_QUEUE_ID", delayedTaskId);
		row.set("ATTRIB_NAME", name);
		row.set("VALUE", value);
		row.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
		delayedTaskDO.addRow(row);
	}

	/** Whether the workflow request has been carried out (committed or closed). */
	public static boolean isRequestExecuted(Long requestId) {
		try {
			DataObject request = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			if (request.isEmpty()) {
				return false;
			}
			Object workflowStatus = request.getFirstRow("ADSMRequests").get("WORKFLOW_STATUS");
			// WorkFlowUtil.WORKFLOW_STATUS_COMMITED (4) and WORKFLOW_STATUS_CLOSED (7)
			return workflowStatus != null && (((Number) workflowStatus).intValue() == 4 || ((Number) workflowStatus).intValue() == 7);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the status of request " + requestId, e);
			return false;
		}
	}

	public static void updateCompletionStatus(Long delayedTaskId, int completedPercent) throws Exception {
		DataObject task = getTask(delayedTaskId);
		if (!task.isEmpty()) {
			Row row = task.getFirstRow(QUEUE_TABLE);
			row.set("COMPLETED_PERCENT", completedPercent);
			task.updateRow(row);
			CommonUtil.getPersistence().update(task);
		}
	}

	/** The task's STATUS, or -1 when there is no such task. */
	public static int getTaskStatus(Long delayedTaskId) throws Exception {
		DataObject task = getTask(delayedTaskId);
		if (task.isEmpty()) {
			return -1;
		}
		Object status = task.getFirstRow(QUEUE_TABLE).get("STATUS");
		return status == null ? STATUS_QUEUED : ((Number) status).intValue();
	}

	static DataObject getTask(Long delayedTaskId) throws Exception {
		return CommonUtil.getPersistence().get(QUEUE_TABLE, new Criteria(Column.getColumn(QUEUE_TABLE, "TASK_QUEUE_ID"), delayedTaskId, QueryConstants.EQUAL));
	}

	/** Deletes the completed tasks queued more than a week ago, with their inputs and results. */
	public static void weeklyCleanupForDelayedManagementRecords() {
		try {
			Criteria criteria = new Criteria(Column.getColumn(QUEUE_TABLE, "STATUS"), STATUS_COMPLETED, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(QUEUE_TABLE, "QUEUED_TIME"), System.currentTimeMillis() - RETENTION, QueryConstants.LESS_THAN));
			DataObject tasks = CommonUtil.getPersistence().get(QUEUE_TABLE, criteria);
			ArrayList<Long> taskIds = new ArrayList<Long>();
			Iterator rows = tasks.getRows(QUEUE_TABLE);
			while (rows.hasNext()) {
				taskIds.add((Long) ((Row) rows.next()).get("TASK_QUEUE_ID"));
			}
			deleteTasks(taskIds);
			logger.log(Level.INFO, "Removed {0} completed delayed tasks", taskIds.size());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot clean up the delayed tasks", e);
		}
	}

	private static void deleteTasks(List<Long> taskIds) throws Exception {
		if (taskIds.isEmpty()) {
			return;
		}
		Long[] ids = taskIds.toArray(new Long[0]);
		DataObject inputs = CommonUtil.getPersistence().get(INPUT_TABLE, new Criteria(Column.getColumn(INPUT_TABLE, "TASK_QUEUE_ID"), ids, QueryConstants.IN));
		ArrayList<Long> inputIds = new ArrayList<Long>();
		Iterator rows = inputs.getRows(INPUT_TABLE);
		while (rows.hasNext()) {
			inputIds.add((Long) ((Row) rows.next()).get("TASK_INPUT_ID"));
		}
		if (!inputIds.isEmpty()) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(MULTI_INPUT_TABLE, "TASK_INPUT_ID"), inputIds.toArray(new Long[0]), QueryConstants.IN));
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(INPUT_TABLE, "TASK_QUEUE_ID"), ids, QueryConstants.IN));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(RESULT_TABLE, "TASK_QUEUE_ID"), ids, QueryConstants.IN));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(QUEUE_TABLE, "TASK_QUEUE_ID"), ids, QueryConstants.IN));
	}

	/** The columns of the delayed tasks' list. */
	public static JSONArray getDelayedTaskColumns(AdventNetResourceBundle rb, Long loginId) {
		JSONArray columns = new JSONArray();
		for (Object[] column : COLUMNS) {
			JSONObject json = new JSONObject();
			json.put("columnName", column[0]);
			json.put("columnDispName", rb.getString((String) column[1]));
			json.put("IS_SORT", column[2]);
			columns.put(json);
		}
		return columns;
	}

	/**
	 * The tasks the technician may see (the administrator: all of them; others: their own) that
	 * match the search (searchProp: column to text contained), the status filter (a STATUS value;
	 * empty or "all": any) and, when given, the one task delayedTaskQueueId (above 0).
	 */
	public static Criteria getCriteriaForReport(JSONObject searchObj, String filterString, Long delayedTaskQueueId, Long loginId) {
		Criteria criteria = null;
		if (loginId != null && loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
			criteria = and(criteria, new Criteria(Column.getColumn(QUEUE_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		}
		if (filterString != null && !filterString.trim().isEmpty() && !"all".equalsIgnoreCase(filterString.trim())) {
			criteria = and(criteria, new Criteria(Column.getColumn(QUEUE_TABLE, "STATUS"), Integer.valueOf(filterString.trim()), QueryConstants.EQUAL));
		}
		if (delayedTaskQueueId != null && delayedTaskQueueId.longValue() > 0) {
			criteria = and(criteria, new Criteria(Column.getColumn(QUEUE_TABLE, "TASK_QUEUE_ID"), delayedTaskQueueId, QueryConstants.EQUAL));
		}
		if (searchObj != null) {
			for (String column : searchObj.keySet()) {
				String text = searchObj.optString(column, "").trim();
				if (!text.isEmpty() && isSearchable(column)) {
					criteria = and(criteria, new Criteria(Column.getColumn(QUEUE_TABLE, column), text, QueryConstants.CONTAINS, false));
				}
			}
		}
		return criteria;
	}

	private static boolean isSearchable(String column) {
		return "ACTION_NAME".equals(column) || "DOMAIN_NAME".equals(column) || "SOURCE_ACTION".equals(column);
	}

	private static Criteria and(Criteria criteria, Criteria more) {
		return criteria == null ? more : criteria.and(more);
	}

	/**
	 * One page of the tasks' list. params: startIndex (from 1), range, sortCol, sortingOrder
	 * (true: ascending), searchProp, filterValue, delayedTaskQueueId. The answer: resultList (a row a
	 * task, the columns of viewColumnList (COLUMN_NAME of each; none: every column) as shown) and
	 * totalCount.
	 */
	public static JSONObject getDelayedTaskList(JSONObject params, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		Criteria criteria = getCriteriaForReport(params.optJSONObject("searchProp"), params.optString("filterValue", ""), params.optLong("delayedTaskQueueId", 0L), loginId);
		SelectQuery count = new SelectQueryImpl(Table.getTable(QUEUE_TABLE));
		count.addSelectColumn(Column.getColumn(QUEUE_TABLE, "TASK_QUEUE_ID"));
		if (criteria != null) {
			count.setCriteria(criteria);
		}
		int totalCount = Math.max(0, CommonUtil.getPersistence().get(count).size(QUEUE_TABLE));

		int startIndex = Math.max(1, params.optInt("startIndex", 1));
		int range = params.optInt("range", 25);
		DataObject tasks = getTasks(criteria, params.optString("sortCol", "TASK_QUEUE_ID"), params.optBoolean("sortingOrder", true), range > 0 ? new Range(startIndex, range) : null);

		List<String> shown = new ArrayList<String>();
		if (viewColumnList != null) {
			for (Object column : viewColumnList) {
				Object name = column instanceof Map ? ((Map) column).get("COLUMN_NAME") : column;
				if (name != null && isColumn(name.toString())) {
					shown.add(name.toString());
				}
			}
		}
		if (shown.isEmpty()) {
			for (Object[] column : COLUMNS) {
				shown.add((String) column[0]);
			}
		}
		JSONArray resultList = new JSONArray();
		Iterator rows = tasks.getRows(QUEUE_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Map<String, Object> values = getDisplayValues(row, loginId, rb);
			JSONObject entry = new JSONObject();
			entry.put("chkBoxId", row.get("TASK_QUEUE_ID"));
			for (String column : shown) {
				entry.put(column, values.get(column) == null ? "-" : values.get(column));
			}
			resultList.put(entry);
		}
		JSONObject response = new JSONObject();
		response.put("resultList", resultList);
		response.put("totalCount", totalCount);
		return response;
	}

	/**
	 * The tasks of the criteria (all when null), sorted by the column when it is a sortable one of
	 * the list (else by task id), within the range when one is given.
	 */
	static DataObject getTasks(Criteria criteria, String sortColumn, boolean ascending, Range range) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(QUEUE_TABLE));
		query.addSelectColumn(Column.getColumn(QUEUE_TABLE, "*"));
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		if (!isColumn(sortColumn) || "OBJECT_NAME".equals(sortColumn) || "RESULT_MESSAGE".equals(sortColumn)) {
			sortColumn = "TASK_QUEUE_ID";
		}
		query.addSortColumn(new SortColumn(Column.getColumn(QUEUE_TABLE, sortColumn), ascending));
		if (range != null) {
			query.setRange(range);
		}
		return CommonUtil.getPersistence().get(query);
	}

	private static boolean isColumn(String name) {
		for (Object[] column : COLUMNS) {
			if (column[0].equals(name)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, Object> getDisplayValues(Row row, Long loginId, AdventNetResourceBundle rb) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		Long taskId = (Long) row.get("TASK_QUEUE_ID");
		values.put("TASK_QUEUE_ID", taskId);
		values.put("ACTION_NAME", localize(rb, (String) row.get("ACTION_NAME")));
		values.put("SOURCE_ACTION", localize(rb, (String) row.get("SOURCE_ACTION")));
		values.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
		Object status = row.get("STATUS");
		int statusValue = status == null ? STATUS_QUEUED : ((Number) status).intValue();
		values.put("STATUS", statusValue >= 0 && statusValue < STATUS_KEYS.length ? rb.getString(STATUS_KEYS[statusValue]) : String.valueOf(statusValue));
		values.put("COMPLETED_PERCENT", row.get("COMPLETED_PERCENT") == null ? 0 : row.get("COMPLETED_PERCENT"));
		Object queuedTime = row.get("QUEUED_TIME");
		values.put("QUEUED_TIME", queuedTime == null ? "-" : DateTimeUtil.formatDate(((Number) queuedTime).longValue(), loginId));
		values.put("RETRY_COUNT", row.get("RETRY_COUNT") == null ? 0 : row.get("RETRY_COUNT"));
		Row name = CommonUtil.getPersistence().get(INPUT_TABLE, new Criteria(Column.getColumn(INPUT_TABLE, "TASK_QUEUE_ID"), taskId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(INPUT_TABLE, "ATTRIB_NAME"), "OBJECT_NAME", QueryConstants.EQUAL))).getFirstRow(INPUT_TABLE);
		values.put("OBJECT_NAME", name == null ? null : name.get("VALUE"));
		SelectQuery results = new SelectQueryImpl(Table.getTable(RESULT_TABLE));
		results.addSelectColumn(Column.getColumn(RESULT_TABLE, "*"));
		results.setCriteria(new Criteria(Column.getColumn(RESULT_TABLE, "TASK_QUEUE_ID"), taskId, QueryConstants.EQUAL));
		results.addSortColumn(new SortColumn(Column.getColumn(RESULT_TABLE, "END_TIME"), false));
		Row result = CommonUtil.getPersistence().get(results).getFirstRow(RESULT_TABLE);
		if (result != null) {
			String message = (String) result.get("RESULT_MESSAGE");
			values.put("RESULT_MESSAGE", message == null ? rb.getString("admp.mgmt.common.statmsg.successfully_modified") : localize(rb, message));
		}
		return values;
	}

	private static String localize(AdventNetResourceBundle rb, String key) {
		return key == null || key.isEmpty() ? key : rb.getString(key);
	}

	/**
	 * Applies the operation to the technician's selected tasks (the administrator: any task):
	 * "pause" a queued or running task, "resume" a paused one, "stop" one that has not ended,
	 * "retry" a failed or stopped one (queued again now), "delete" one that is not running. The
	 * answer: status "success" with the number of tasks changed, or "error".
	 */
	public static JSONObject updateDelayedTaskAction(ArrayList<Long> selectedTaskList, String operation, AdventNetResourceBundle rb, Long loginId) {
		JSONObject response = new JSONObject();
		int changed = 0;
		try {
			ArrayList<Long> toDelete = new ArrayList<Long>();
			for (Object selected : selectedTaskList) {
				Long taskId = toLong(selected);
				DataObject task = getTask(taskId);
				if (task.isEmpty()) {
					continue;
				}
				Row row = task.getFirstRow(QUEUE_TABLE);
				Long owner = (Long) row.get("LOGIN_ID");
				if (loginId != null && loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0 && (owner == null || owner.compareTo(loginId) != 0)) {
					continue;
				}
				int status = row.get("STATUS") == null ? STATUS_QUEUED : ((Number) row.get("STATUS")).intValue();
				Integer newStatus = null;
				if ("pause".equalsIgnoreCase(operation) && (status == STATUS_QUEUED || status == STATUS_RUNNING)) {
					newStatus = STATUS_PAUSED;
				} else if ("resume".equalsIgnoreCase(operation) && status == STATUS_PAUSED) {
					newStatus = STATUS_QUEUED;
				} else if ("stop".equalsIgnoreCase(operation) && status != STATUS_COMPLETED && status != STATUS_STOPPED) {
					newStatus = STATUS_STOPPED;
				} else if ("retry".equalsIgnoreCase(operation) && (status == STATUS_FAILED || status == STATUS_STOPPED)) {
					newStatus = STATUS_QUEUED;
					row.set("QUEUED_TIME", System.currentTimeMillis());
				} else if ("delete".equalsIgnoreCase(operation) && status != STATUS_RUNNING) {
					toDelete.add(taskId);
					changed++;
				}
				if (newStatus != null) {
					row.set("STATUS", newStatus);
					task.updateRow(row);
					CommonUtil.getPersistence().update(task);
					changed++;
				}
			}
			deleteTasks(toDelete);
			if (changed > 0 && !"pause".equalsIgnoreCase(operation) && !"stop".equalsIgnoreCase(operation) && !"delete".equalsIgnoreCase(operation)) {
				BGTaskUtil.wakeUp();
			}
			response.put("status", "success");
			response.put("count", changed);
			response.put("message", rb.getString(changed > 0 ? "admp.mgmt.delayed_task.statmsg.updated" : "admp.mgmt.delayed_task.statmsg.nothing_updated"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot " + operation + " the delayed tasks " + selectedTaskList, e);
			response.put("status", "error");
			response.put("message", rb.getString("admp.mgmt.common.statmsg.unable_to_perform_action"));
		}
		return response;
	}

	private static Long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
