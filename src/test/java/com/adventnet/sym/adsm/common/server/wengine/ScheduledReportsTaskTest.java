/*
 * Registers ScheduledReportProbe as report 9901 and creates a daily scheduler directly through
 * SchedulerHandler and SchedulerInputsUtil. It then saves that scheduler's settings through
 * SchedulerAction's saveReport and lists it by name. Finally it runs its task instance now and
 * checks the probe's CSV, the count of finished runs of report 1024, and the history entry.
 * saveReport targets the existing scheduler by schedule_id, and the run uses the domain and OU
 * saved there. A name made unique with System.nanoTime and a fresh temporary folder keep reruns
 * apart.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.SchedulerAction;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A report scheduler (task ScheduleSelectedReports) saved through /SchedulerAction, listed, and
 * run by the task engine into a file of its storage folder. The licence check of a new scheduler
 * holds (no licence here), so the scheduler is first made as saveReport makes it after that check;
 * its settings are then saved through the screen. Its reports: a probe report, and the share
 * permissions report (no servers chosen), whose scheduled run must end.
 */
public class ScheduledReportsTaskTest {

	/**
	 * Report 9901 carries a file name and report 1024 does not.
	 */
	private static final String REPORTS = "[{\"reportId\":9901,\"reportFileName\":\"probe\"},{\"reportId\":1024}]";

	/**
	 * Dispatches as the administrator to SchedulerAction at /SchedulerHandler.do, with params
	 * given as alternating names and values, and parses the reply as JSON.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(ServletCalls.asAdmin().dispatch(SchedulerAction.class, "/SchedulerHandler.do", method, params));
	}

	/**
	 * Counts ADSMObjectGenerationDetails rows of report 1024 whose STATUS is 1; the test compares
	 * the count before and after the run.
	 */
	private static long finishedSharesRuns() {
		return com.adventnet.sym.adsm.common.server.util.DBUtil.getCount("ADSMObjectGenerationDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), 1024, 0)
				.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMObjectGenerationDetails", "STATUS"), 1, 0)));
	}

	@Test
	public void aSavedSchedulerIsListedAndItsRunWritesItsFile() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// CLASS_NAME binds report 9901 to the probe class; ON CONFLICT lets reruns reuse an
		// existing row.
		RelationalAPI.getInstance().execute("INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, PRIORITY, ACTION_ID, CLASS_NAME) VALUES (9901, 'probe', 9901, 0, '" + ScheduledReportProbe.class.getName()
				+ "') ON CONFLICT DO NOTHING");
		String name = "h6 reports " + System.nanoTime();
		File storage = Files.createTempDirectory("h6sched").toFile();
		Long scheduleId = SchedulerHandler.createScheduler(name, "daily", 2, 0, 0, 0, "ScheduleSelectedReports", new Hashtable());
		SchedulerInputsUtil.addSchedulerDetails(scheduleId.toString(), name, "", new JSONObject(), "CSV", storage.getAbsolutePath(), "FILES", "", "", "", false, false, new JSONArray().put("corp.test"),
				new JSONObject(), new JSONObject(), new JSONObject(), "daily", null, CommonUtil.ADMIN_LOGIN_ID, false, false, "customEmail", 0L);

		// OU=Sales under corp.test is the only container selected, and it is the line the probe is
		// expected to write.
		JSONObject params = new JSONObject().put("schedule_id", scheduleId).put("SCHEDULER_NAME", name).put("description", "weekly members").put("selectedMailOption", "customEmail")
				.put("MAIL_CONTENT", "").put("MAIL_SUBJECT", "").put("NOTIFICATION_MAIL_ID", "").put("enableAttach", "FILES").put("FILE_SERVER_PATH", storage.getAbsolutePath()).put("formats", "CSV")
				.put("runType", "1").put("durationJson", new JSONObject().put("repSchedule", "daily").put("dailysel1", "3").put("dailysel2", "30"))
				.put("domainParams", new JSONObject().put("selectedDomains", new JSONArray().put("corp.test")).put("domainVsOUList", new JSONObject().put("corp.test", new JSONArray().put("OU=Sales,DC=corp,DC=test")))
						.put("domainVsExcludeOUList", new JSONObject()).put("domainVsExcludeChildOU", new JSONObject()));
		JSONObject saved = call("saveReport", "params", params.toString(), "selected_reports_detail", REPORTS);
		// The whole reply is the assertion message, so a refusal shows its reason.
		assertEquals(saved.toString(), "success", saved.getString("messageType"));

		JSONArray listed = call("listSchedulesRows", "params", new JSONObject().put("searchProp", new JSONObject().put("SCHEDULER_NAME", name)).toString()).getJSONArray("resultList");
		assertEquals(1, listed.length());
		assertEquals("weekly members", listed.getJSONObject(0).getString("DESCRIPTION"));

		// Counted before the run, so the check holds no matter how many rows already exist.
		long sharesRuns = finishedSharesRuns();
		// Waits up to 60 seconds for the run; a slower run throws TimeoutException.
		Scheduler.runNow(SchedulerUtil.getTaskInstanceId(scheduleId), null).get(60, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("the share permissions report ran to its end", sharesRuns + 1, finishedSharesRuns());
		// The run writes into a folder named after the scheduler. The storage folder is fresh and
		// there has been one run, so the first entry is that run's folder.
		File runFolder = new File(storage, name).listFiles()[0];
		assertEquals("OU=Sales,DC=corp,DC=test,corp.test\n", new String(Files.readAllBytes(new File(runFolder, "probe.csv").toPath()), "UTF-8"));
		JSONArray history = SchedulerInputsUtil.getSchedulerHistoryList(new JSONObject(), null, null, CommonUtil.ADMIN_LOGIN_ID, com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle())
				.getJSONArray("resultList");
		// Looks for a history entry that carries both this schedule id and the run folder's path.
		boolean found = false;
		for (int i = 0; i < history.length(); i++) {
			found |= scheduleId.equals(history.getJSONObject(i).getLong("SCHEDULE_ID")) && runFolder.getAbsolutePath().equals(history.getJSONObject(i).getString("REPORT_DETAILS"));
		}
		assertTrue(history.toString(), found);
	}
}
