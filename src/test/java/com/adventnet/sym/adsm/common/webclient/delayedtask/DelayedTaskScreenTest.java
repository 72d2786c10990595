/*
 * Drives the delayed-task list handler through HandlerDispatchAction the way a servlet request
 * would, and checks that a technician can list, pause and export only his own tasks while the
 * administrator lists all of them. queue writes a task row straight into the queue table. body
 * dispatches one request with the given login id in the session and returns the response text,
 * call parses that text as JSON, and rows asks for one page of the list filtered by domain. Each
 * test makes a fresh domain so that rows left by earlier runs fall outside its filter.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The delayed tasks' list: a technician sees and pauses only his own tasks, the administrator all. */
public class DelayedTaskScreenTest {

	/**
	 * Login id used for the non-administrator; the assertions expect requests made under it to see
	 * and change only tasks queued under it.
	 */
	private static final Long TECHNICIAN = 77L;

	@BeforeClass
	public static void start() throws Exception {
		// The tests read and write through the persistence layer, so it is initialized once for
		// the class from the server.home system property.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	private static Long queue(Long loginId, String domain) throws Exception {
		Row task = new Row(DelayedTaskUtil.QUEUE_TABLE);
		task.set("TASK_ID", 99);
		task.set("LOGIN_ID", loginId);
		task.set("DOMAIN_NAME", domain);
		task.set("ACTION_NAME", "admp.mgmt.user_mgmt.mgmtname.group_attribs");
		task.set("SOURCE_ACTION", "admp.mgmt.delayed_task.wf_task");
		task.set("QUEUED_TIME", System.currentTimeMillis());
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(task);
		CommonUtil.getPersistence().add(dataObject);
		// The id is read back from the row after add, so the test expects add to fill
		// TASK_QUEUE_ID in that row; the cast needs the value to be a Long.
		return (Long) task.get("TASK_QUEUE_ID");
	}

	private static String body(Long loginId, String method, JSONObject params) throws Exception {
		ServletCalls calls = new ServletCalls();
		// The login id goes where a logged-in session keeps it; switching it is how a test acts as
		// the administrator or as TECHNICIAN.
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(DelayedTaskMgmtAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, calls.request("/DelayedTaskMgmt.do", "methodToCall", method, "params", params.toString()), calls.response());
		return calls.body();
	}

	private static JSONObject call(Long loginId, String method, JSONObject params) throws Exception {
		return new JSONObject(body(loginId, method, params));
	}

	private static JSONArray rows(Long loginId, String domain) throws Exception {
		// startIndex 1 and range 25 ask for the first page, which is enough for the two tasks a
		// test queues; searchProp keeps only that test's domain.
		JSONObject params = new JSONObject().put("startIndex", 1).put("range", 25).put("searchProp", new JSONObject().put("DOMAIN_NAME", domain));
		return call(loginId, "showDelayedTaskListRows", params).getJSONArray("resultList");
	}

	@Test
	public void ownTasksOnly() throws Exception {
		// Base 36 of the nanosecond clock gives a short label: for example, 1000 becomes "rs" and
		// the domain becomes "dtrs.test".
		String domain = "dt" + Long.toString(System.nanoTime(), 36) + ".test";
		Long adminTask = queue(CommonUtil.ADMIN_LOGIN_ID, domain);
		Long ownTask = queue(TECHNICIAN, domain);

		assertEquals(2, rows(CommonUtil.ADMIN_LOGIN_ID, domain).length());
		JSONArray own = rows(TECHNICIAN, domain);
		assertEquals(1, own.length());
		assertEquals(ownTask.longValue(), own.getJSONObject(0).getLong("TASK_QUEUE_ID"));
		assertEquals("Queued", own.getJSONObject(0).getString("STATUS"));

		// Both ids are sent, yet the count is 1 and the administrator's task stays queued, so the
		// other user's id is skipped rather than failing the whole request.
		JSONObject paused = call(TECHNICIAN, "updateDelayedTaskStatus", new JSONObject().put("operation", "pause").put("selectedTaskIds", new JSONArray().put(adminTask).put(ownTask)));
		assertEquals(1, paused.getInt("count"));
		assertEquals(DelayedTaskUtil.STATUS_PAUSED, DelayedTaskUtil.getTaskStatus(ownTask));
		assertEquals(DelayedTaskUtil.STATUS_QUEUED, DelayedTaskUtil.getTaskStatus(adminTask));

		// a paused task cannot be paused again; resumed, it is queued
		assertEquals(0, call(TECHNICIAN, "updateDelayedTaskStatus", new JSONObject().put("operation", "pause").put("selectedTaskIds", new JSONArray().put(ownTask))).getInt("count"));
		call(TECHNICIAN, "updateDelayedTaskStatus", new JSONObject().put("operation", "resume").put("selectedTaskIds", new JSONArray().put(ownTask)));
		assertEquals(DelayedTaskUtil.STATUS_QUEUED, DelayedTaskUtil.getTaskStatus(ownTask));
	}

	/** The list's export (report 7010): a technician's CSV holds the list's headings and his own task only. */
	@Test
	public void exportOwnTasks() throws Exception {
		String domain = "dt" + Long.toString(System.nanoTime(), 36) + ".test";
		queue(CommonUtil.ADMIN_LOGIN_ID, domain);
		Long ownTask = queue(TECHNICIAN, domain);
		JSONObject params = new JSONObject().put("searchProp", new JSONObject().put("DOMAIN_NAME", domain)).put("delayedTaskQueueId", 0).put("exportAs", "csv").put("filterValue", "");
		// Rows are separated by CRLF, and String.split drops trailing empty strings, so a final
		// line break adds no element; the count is the heading plus one row per visible task.
		String[] lines = body(TECHNICIAN, "exportReport", params).split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Task ID,Action,Object name,Domain,"));
		// The row starts with the task's queue id and holds the domain, the source action's label
		// and the status in adjacent columns.
		assertTrue(lines[1], lines[1].startsWith(ownTask + ",") && lines[1].contains(domain + ",Wf task,Queued,"));
	}
}
