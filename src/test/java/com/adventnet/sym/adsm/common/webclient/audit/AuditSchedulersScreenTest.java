/*
 * Drives the audit report scheduler action through ServletCalls as an administrator and checks
 * what it produces in the database, the task engine and the file system. The first test saves
 * schedulers with saveAuditReportScheduler and lists them with getAuditReportSchedulers. It then
 * finds the saved scheduler's task engine instance through a join on SCHEDULE_ID, runs it and
 * reads the CSV it writes. The second test calls HDTAuditSchedulerUtil.getAllRowsForAuditReport
 * directly over rows split between the live audit tables and two archive tables suffixed with a
 * timestamp, and removes what it made in a finally block. Both tests need start to have
 * initialized persistence.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The audit-report schedulers of the administrator: two created and listed, a duplicate name refused; one run by the task engine writes its technicians' audit rows. */
public class AuditSchedulersScreenTest {

	/**
	 * Admin session shared by every test of the class; it is set once in start, and call uses it
	 * for every dispatch.
	 */
	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		calls = ServletCalls.asAdmin();
	}

	/**
	 * Dispatches one method of HDTSchedulerAction at its path and parses the response body as a
	 * JSON object; params are passed through as name, value pairs.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(HDTSchedulerAction.class, "/HDTSchedulerAction.do", method, params));
	}

	/**
	 * Saves a new scheduler (scheduleId -1) that writes CSV summaries into folder daily for
	 * technician 1 only, and returns the response status: success for a new name, error for a name
	 * already taken.
	 */
	private static String save(String name, File folder) throws Exception {
		JSONObject params = new JSONObject().put("scheduleId", -1).put("schedulerName", name).put("description", "weekly audit").put("selectedFormat", "CSV").put("reportType", "summary")
				.put("FILE_SERVER_PATH", folder.getAbsolutePath()).put("MAIL_CONTENT", "Report at %location%").put("MAIL_SUBJECT", "Audit").put("mailIds", "").put("ATTACHMENT_TYPE", "attachment")
				.put("showArchivedData", false).put("selectedDateRange", new JSONObject().put("dateCriteriaId", 17)).put("selectedTechnicians", new JSONArray().put("1"))
				.put("scheduleDuration", new JSONObject().put("repSchedule", "daily").put("dailysel1", 10).put("dailysel2", 30));
		// The scheduler definition travels as one JSON string under params, and rfConfig is sent
		// empty.
		return call("saveAuditReportScheduler", "params", params.toString(), "rfConfig", "").getString("status");
	}

	@Test
	public void createListAndRun() throws Exception {
		// Base 36 of the clock makes the scheduler and action names unique to this run, so rows
		// left by earlier runs neither clash as duplicates nor match the search below.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		File folder = Files.createTempDirectory("audit").toFile();
		assertEquals("success", save("Audit A " + tag, folder));
		assertEquals("success", save("Audit B " + tag, folder));
		// Same name as the first save, so it is refused; the count of 2 below shows that nothing
		// was stored.
		assertEquals("error", save("Audit A " + tag, folder));
		// The search text is the tag, so only this run's two schedulers match; startIndex 1 with
		// range 25 takes the first page.
		JSONObject list = call("getAuditReportSchedulers", "params", new JSONObject().put("isNavigate", false).put("searchText", tag).put("startIndex", 1).put("range", 25).toString());
		// The whole response is the failure message, so a wrong count shows what was actually
		// listed.
		assertEquals(list.toString(), 2, list.getInt("totalCount"));

		long instanceId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// An audit row for login 1, the technician the scheduler selected, dated one hour back
			// so it falls inside the report's range; its action name carries the tag so it can be
			// found in the file.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMAuditDetails (LOGIN_ID, AUDIT_TIME, ACTION_NAME) VALUES (1, ?, ?)")) {
				ps.setLong(1, System.currentTimeMillis() - 3600000L);
				ps.setString(2, "Reset password " + tag);
				ps.executeUpdate();
			}
			// The saved scheduler reaches the task engine only through Task_Input, joined by
			// SCHEDULE_ID; that row's INSTANCE_ID is what Scheduler.runNow takes.
			try (PreparedStatement ps = con.prepareStatement("SELECT ti.INSTANCE_ID FROM Task_Input ti JOIN ADSMAuditScheduler a ON a.SCHEDULE_ID = ti.SCHEDULE_ID WHERE a.SCHEDULER_NAME = ?")) {
				ps.setString(1, "Audit A " + tag);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue("the scheduler is a task engine schedule", rs.next());
					instanceId = rs.getLong(1);
				}
			}
		}
		// get() blocks until the run has finished, so the report file exists before it is read.
		Scheduler.runNow(instanceId, null).get();
		// The report is written into a subfolder named after the scheduler; exactly one file there
		// means the single run produced one report.
		File[] files = new File(folder, "Audit A " + tag).listFiles();
		assertEquals(1, files.length);
		// The action name appears in the CSV text enclosed in double quotes.
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("\"Reset password " + tag + "\""));
		org.apache.commons.io.FileUtils.deleteDirectory(folder);
	}

	/** A later page of the live and archived audit together: rows 3 and 4 of both, in time order. */
	@Test
	public void aLaterPageOfTheLiveAndArchivedAudit() throws Exception {
		// One timestamp serves three purposes: it names the archive tables, it is passed as the
		// archive time, and it is the end of the report's time range.
		long archiveTime = System.currentTimeMillis();
		// A login id between 900000 and 999999 that changes with the clock, so other runs' rows do
		// not share it. AUDIT_IDs are loginId*10+i; for example, 912345 gives 9123451 to 9123456.
		long loginId = 900000L + archiveTime % 100000L;
		long t0 = archiveTime - 3600000L;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// LIKE ... INCLUDING ALL copies the live tables' columns, defaults and constraints, so
			// the archive tables accept the same inserts.
			st.executeUpdate("CREATE TABLE ADSMAuditDetails_" + archiveTime + " (LIKE ADSMAuditDetails INCLUDING ALL)");
			st.executeUpdate("CREATE TABLE ADSMAuditObjs_" + archiveTime + " (LIKE ADSMAuditObjs INCLUDING ALL)");
			for (int i = 1; i <= 6; i++) {
				// Odd rows (1, 3, 5) go to the live tables and even rows (2, 4, 6) go to the
				// archive tables, with times t0+1 to t0+6. Any page taken in time order therefore
				// mixes both sources.
				String suffix = i % 2 == 1 ? "" : "_" + archiveTime;
				st.executeUpdate("INSERT INTO ADSMAuditDetails" + suffix + " (AUDIT_ID, LOGIN_ID, AUDIT_TIME, ACTION_NAME) VALUES (" + (loginId * 10 + i) + ", " + loginId + ", " + (t0 + i) + ", 'row " + i + "')");
				st.executeUpdate("INSERT INTO ADSMAuditObjs" + suffix + " (AUDIT_ID, OBJECT_NAME) VALUES (" + (loginId * 10 + i) + ", 'object " + i + "')");
			}
		}
		// Report columns: ATTRIB_ID 1 is ACTION_NAME and 2 is AUDIT_TIME. The result rows are
		// Hashtables keyed by these ids, which is why get(1) below reads the action name.
		ArrayList attributes = new ArrayList();
		for (String column : new String[] { "ACTION_NAME", "AUDIT_TIME" }) {
			Properties attribute = new Properties();
			attribute.put("TABLE_NAME", "ADSMAuditDetails");
			attribute.put("ATTRIB_COLUMN_NAME", column);
			attribute.put("ATTRIB_ID", attributes.size() + 1);
			attributes.add(attribute);
		}
		try {
			// With 3 and 2 the expected page is row 3 from the live table followed by row 4 from
			// the archive, so the page crosses both sources; the rows come back under resultList.
			ArrayList rows = (ArrayList) HDTAuditSchedulerUtil.getAllRowsForAuditReport(new Long[] { loginId }, t0, archiveTime, attributes, 3, 2, true, "AUDIT_TIME", new ArrayList<>(Arrays.asList(null, null)), 1L,
					new ArrayList(), ResourceBundleMgr.getInstance().getBundle(), archiveTime).get("resultList");
			assertEquals(rows.toString(), 2, rows.size());
			assertEquals("row 3", ((Hashtable) rows.get(0)).get(1));
			assertEquals("row 4", ((Hashtable) rows.get(1)).get(1));
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// Objects are deleted first because the subquery finds them through the details
				// rows deleted next. Only live-table rows are deleted here, since the archive
				// tables are dropped whole.
				st.executeUpdate("DELETE FROM ADSMAuditObjs WHERE AUDIT_ID IN (SELECT AUDIT_ID FROM ADSMAuditDetails WHERE LOGIN_ID = " + loginId + ")");
				st.executeUpdate("DELETE FROM ADSMAuditDetails WHERE LOGIN_ID = " + loginId);
				st.executeUpdate("DROP TABLE ADSMAuditDetails_" + archiveTime + ", ADSMAuditObjs_" + archiveTime);
			}
		}
	}
}
