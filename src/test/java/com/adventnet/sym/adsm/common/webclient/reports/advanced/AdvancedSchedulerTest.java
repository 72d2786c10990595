/*
 * Drives AdvancedSchedulerAction through administrator ServletCalls sessions against rows seeded
 * directly in the database. Class setup first clears leftovers. It then writes a CVC data row for
 * report 40 and a disabled daily schedule of the AdvancedScheduleReports task. The schedule gets
 * its calendar, a notification template link, an advanced scheduler row and one completed audit.
 * The task is registered only when absent, and taskSeeded records that so teardown removes only
 * what setup added. Tests read the report form, the CVC model, the new and existing schedule
 * forms, a refused save, and the list and history pages, matching each against the seeded ids.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The advanced report scheduler screen (/AdvancedScheduler): the inputs of the group-members report, its CVC data, a scheduler saved without the licence, the schedulers and their runs. */
public class AdvancedSchedulerTest {

	/**
	 * The prefix 'h7 advanced' shared by NAME, TEMPLATE and the unlicensed scheduler name is what
	 * cleanUp matches with LIKE. Any new fixture name has to keep it or it will not be removed.
	 */
	private static final String NAME = "h7 advanced members";
	/**
	 * Looked up through SchedulerUtil.getTaskID, and also written as TASK_NAME in the seeded audit
	 * row.
	 */
	private static final String TASK = "AdvancedScheduleReports";
	private static final String TEMPLATE = "h7 advanced template";
	private static AdventNetResourceBundle rb;
	/**
	 * Kept so the CVC model returned by the action can be compared with what was stored.
	 */
	private static JSONObject cvcData;
	private static long cvcDataId;
	private static long scheduleId;
	private static long templateId;
	/**
	 * True only when this class inserted the TaskEngine_Task row, so teardown never deletes a
	 * registration that existed before the tests.
	 */
	private static boolean taskSeeded;

	/** A disabled daily advanced scheduler of report 40 that mails through a notification template and ran once, and the CVC data of its form. */
	@BeforeClass
	public static void seed() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
		// One domain component and one group input. The DN DC=adv,DC=test inside this JSON is how
		// cleanUp finds the row again.
		cvcData = new JSONObject().put("DOMAIN_SELECTION_COMPONENT", new JSONArray().put(new JSONObject().put("DOMAIN_DN", "DC=adv,DC=test").put("DOMAIN_NAME", "adv.test")))
				.put("INPUT_SELECTION_COMPONENT", new JSONArray().put(new JSONObject().put("OBJECT_CLASS", "group").put("INPUT_NAME", "Advanced Editors")));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Removes rows left by an earlier run before seeding, so lookups by the fixed names
			// find a single scheduler.
			cleanUp(st);
			// RETURNING turns the insert into a query, so first() can read the generated id.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO CVConfigurationData (REPORT_ID, LOGIN_ID, CVC_DATA) VALUES (40, ?, ?) RETURNING CVC_DATA_ID")) {
				ps.setLong(1, CommonUtil.ADMIN_LOGIN_ID);
				ps.setString(2, cvcData.toString());
				cvcDataId = first(ps);
			}
			// nothing registers the task of the advanced schedulers and no class runs them: the name is registered for this test only, and the scheduler is seeded disabled
			taskSeeded = SchedulerUtil.getTaskID(TASK) == null;
			if (taskSeeded) {
				st.executeUpdate("INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('" + TASK + "', 'com.adventnet.taskengine.Task')");
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?) RETURNING SCHEDULE_ID")) {
				ps.setString(1, NAME);
				scheduleId = first(ps);
			}
			// getTaskID is called again because the row may have just been inserted. ADMIN_STATUS
			// 4 is the value the listing test expects to come back as isEnabled false.
			st.executeUpdate("INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) VALUES (" + scheduleId + ", " + SchedulerUtil.getTaskID(TASK) + ", 4)");
			// The details test expects this calendar row to be answered as repSchedule daily with
			// dailysel1 2.
			st.executeUpdate("INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) VALUES (" + scheduleId + ", 'Daily', 7200)");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO MgmtNotifyTemplates (MGMT_NOTIFY_TEMPLATE_NAME, MODULE_NAME) VALUES (?, 'Reports') RETURNING MGMT_NOTIFY_TEMPLATE_ID")) {
				ps.setString(1, TEMPLATE);
				templateId = first(ps);
			}
			// Links the template to the schedule; the details test expects the template's id and
			// name back as the selected template.
			st.executeUpdate("INSERT INTO ScheduleReportToNotifyTemplate (SCHEDULE_ID, MGMT_NOTIFICATION_TEMPLATE_ID) VALUES (" + scheduleId + ", " + templateId + ")");
			// SELECTED_MAIL_OPTION notificationTemplate matches the link above. LOGIN_ID is the
			// administrator, the same login that every call() session uses.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMAdvancedScheduler (SCHEDULE_ID, REPORT_ID, CVC_DATA_ID, SCHEDULER_NAME, LOGIN_ID, DOMAIN_NAME, CREATED_TIME, SELECTED_MAIL_OPTION) VALUES (?, 40, ?, ?, ?, 'adv.test', ?, 'notificationTemplate')")) {
				ps.setLong(1, scheduleId);
				ps.setLong(2, cvcDataId);
				ps.setString(3, NAME);
				ps.setLong(4, CommonUtil.ADMIN_LOGIN_ID);
				ps.setLong(5, System.currentTimeMillis());
				ps.executeUpdate();
			}
			// A single completed audit row, so the history listing shows exactly one run with
			// status COMPLETED.
			st.executeUpdate("INSERT INTO Schedule_Audit (SCHEDULE_ID, TASK_NAME, SCHEDULE_TIME, SCHEDULE_FINISH_TIME, AUDIT_STATUS) VALUES (" + scheduleId + ", '" + TASK + "', NOW(), NOW(), 'COMPLETED')");
		}
	}

	/**
	 * Runs the same row cleanup as setup, then drops the task registration only if setup added it.
	 */
	@AfterClass
	public static void cleanUp() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			cleanUp(st);
			if (taskSeeded) {
				st.executeUpdate("DELETE FROM TaskEngine_Task WHERE TASK_NAME = '" + TASK + "'");
			}
		}
	}

	/**
	 * The template links and audits go before the Schedule rows that their subqueries select, so
	 * the subqueries still find those schedules. Template links also go before
	 * MgmtNotifyTemplates.
	 */
	private static void cleanUp(Statement st) throws Exception {
		st.executeUpdate("DELETE FROM ScheduleReportToNotifyTemplate WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'h7 advanced%')");
		st.executeUpdate("DELETE FROM MgmtNotifyTemplates WHERE MGMT_NOTIFY_TEMPLATE_NAME = '" + TEMPLATE + "'");
		st.executeUpdate("DELETE FROM Schedule_Audit WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'h7 advanced%')");
		st.executeUpdate("DELETE FROM ADSMAdvancedScheduler WHERE SCHEDULER_NAME LIKE 'h7 advanced%'");
		st.executeUpdate("DELETE FROM Schedule WHERE SCHEDULE_NAME LIKE 'h7 advanced%'");
		st.executeUpdate("DELETE FROM CVConfigurationData WHERE CVC_DATA LIKE '%DC=adv,DC=test%'");
	}

	/**
	 * Reads column 1 of the first row; it serves both RETURNING ids and COUNT(*). With no row,
	 * rs.next() is false and getLong throws.
	 */
	private static long first(PreparedStatement ps) throws Exception {
		try (ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Dispatches one method of AdvancedSchedulerAction in a fresh administrator session; params
	 * are alternating name and value strings.
	 */
	private static String call(String method, String... params) throws Exception {
		return ServletCalls.asAdmin().dispatch(AdvancedSchedulerAction.class, "/AdvancedScheduler.do", method, params);
	}

	/** The scheduler's form of the group-members report: the CVC components its listener reads, each for this screen's action, and the CVC data chosen on it. */
	@Test
	public void theFormOfTheGroupMembersReport() throws Exception {
		// For the administrator the form of report 40 is authorized and has four input components.
		// Domain selection comes first, and the fourth component carries the advanced schedule
		// action id.
		JSONObject inputs = new JSONObject(call("getReportInputs", "reportId", "40"));
		assertTrue(inputs.getBoolean("isAuthorized"));
		JSONArray components = inputs.getJSONObject("reportInputs").getJSONArray("inputComponents");
		assertEquals(4, components.length());
		assertEquals("DOMAIN_SELECTION_COMPONENT", components.getJSONObject(0).getString("name"));
		assertEquals(DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID.longValue(), components.getJSONObject(3).getJSONObject("data").getLong("actionId"));

		// cvcId 1 is the CVC that the new-schedule form lists for report 40. The model must echo
		// the requested data id, and once that key is removed it must equal the seeded JSON.
		JSONObject model = new JSONObject(call("getCVCDataModel", "reportId", "40", "cvcId", "1", "cvcDataId", String.valueOf(cvcDataId)));
		assertEquals(cvcDataId, model.getLong("cvcDataModelId"));
		model.remove("cvcDataModelId");
		// similar compares the two objects by content, so key order does not matter.
		assertTrue(model.toString(), cvcData.similar(model));
	}

	/** A technician with whom the administrator's scheduler is not shared does not get its CVC data. */
	@Test
	public void anotherTechniciansCVCDataIsNotReturned() throws Exception {
		// This session holds only a login id and no ADMPAuthObject, unlike the administrator
		// session.
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", 77L);
		JSONObject model = new JSONObject(calls.dispatch(AdvancedSchedulerAction.class, "/AdvancedScheduler.do", "getCVCDataModel", "reportId", "40", "cvcId", "1", "cvcDataId", String.valueOf(cvcDataId)));
		// The seeded group input must be withheld, and the answer must flag isAuthorized false.
		assertFalse(model.toString(), model.has("INPUT_SELECTION_COMPONENT"));
		assertFalse(model.getBoolean("isAuthorized"));
	}

	/** The new-schedule form lists the group-members report under its category with its CVC; the seeded scheduler's form answers its report, CVC data, daily time and notification template. */
	@Test
	public void theSchedulableReportsAndASchedulersDetails() throws Exception {
		// Only the first category, its first sub-category (1004) and that sub-category's first
		// report are checked, so report 40 has to come first there.
		JSONObject form = new JSONObject(call("getNewAdvScheduledReportDetails"));
		JSONObject category = form.getJSONArray("reportCategoryList").getJSONObject(0);
		assertEquals(1, category.getInt("value"));
		JSONObject subCategory = category.getJSONArray("subCategoryList").getJSONObject(0);
		assertEquals(1004L, subCategory.getLong("subCategoryId"));
		JSONObject report = subCategory.getJSONArray("repList").getJSONObject(0);
		assertEquals(40, report.getInt("reportId"));
		assertEquals(1L, report.getLong("cvcId"));

		JSONObject details = new JSONObject(call("getAdvScheduledReportDetails", "scheduleId", String.valueOf(scheduleId)));
		assertEquals(NAME, details.getString("schName"));
		assertEquals(40, details.getInt("curSelectedReportId"));
		assertEquals(1L, details.getLong("curSelectedReportCvcId"));
		assertEquals(cvcDataId, details.getLong("curSelectedReportCvcDataId"));
		assertEquals("daily", details.getJSONObject("scheduleDuration").getString("repSchedule"));
		assertEquals(2, details.getJSONObject("scheduleDuration").getInt("dailysel1"));
		assertEquals(templateId, details.getLong("selectedNotificationTemplateId"));
		assertEquals(TEMPLATE, details.getString("selectedNotificationTemplateName"));
		// In the details, the report list also carries the selected CVC data id, under the key
		// cvcDataUd.
		assertEquals(cvcDataId, details.getJSONArray("reportCategoryList").getJSONObject(0).getJSONArray("subCategoryList").getJSONObject(0).getJSONArray("repList").getJSONObject(0).getLong("cvcDataUd"));
	}

	/** Without the scheduler module in the licence the advanced scheduler is refused and nothing is stored. */
	@Test
	public void noAdvancedSchedulerIsSavedWithoutTheLicence() throws Exception {
		// Sent with action 1, a complete scheduler body and a daily frequency, so the expected
		// refusal is the licence error.
		JSONObject data = new JSONObject().put("schedulerName", "h7 advanced unlicensed").put("reportId", 40).put("cvcDataId", cvcDataId).put("domains", new JSONArray().put("adv.test"));
		JSONObject answer = new JSONObject(call("save", "action", "1", "schedulerData", data.toString(), "TimeFrequencyData", new JSONObject().put("repSchedule", "daily").put("dailysel1", "2").put("dailysel2", "0").toString()));
		assertEquals(answer.toString(), "error", answer.getString("messageType"));
		assertEquals(rb.getString("admp.reports.sche_reports.common.license_error"), answer.getString("message"));
		// Both the schedule name lookup and the ADSMAdvancedScheduler count must show that nothing
		// was stored. A refusal after a partial write would pass only one of the two checks.
		assertEquals(null, SchedulerUtil.getSchedulerId("h7 advanced unlicensed"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM ADSMAdvancedScheduler WHERE SCHEDULER_NAME = 'h7 advanced unlicensed'")) {
			assertEquals(0L, first(ps));
		}
	}

	/** The advanced schedulers list the seeded one, disabled, and their history its run; the screens' columns are the advanced views'. */
	@Test
	public void theSchedulerAndItsRunAreListed() throws Exception {
		JSONObject screen = new JSONObject(call("listSchedules"));
		assertTrue(screen.getBoolean("isAdvScheduleAuthorized"));
		// The fourth column of the scheduler list screen must be DOMAIN_NAME.
		assertEquals("DOMAIN_NAME", screen.getJSONArray("cols").getJSONObject(3).getString("columnName"));
		// One paging request serves both the scheduler rows and the history rows: startIndex 1,
		// range 25, filtered by the exact seeded name.
		String page = new JSONObject().put("startIndex", 1).put("range", 25).put("searchProp", new JSONObject().put("SCHEDULER_NAME", NAME)).toString();
		JSONArray schedulers = new JSONObject(call("listSchedulesRows", "params", page)).getJSONArray("resultList");
		assertEquals(schedulers.toString(), 1, schedulers.length());
		assertEquals(scheduleId, schedulers.getJSONObject(0).getLong("SCHEDULE_ID"));
		assertEquals("adv.test", schedulers.getJSONObject(0).getString("DOMAIN_NAME"));
		assertFalse(schedulers.getJSONObject(0).getBoolean("isEnabled"));

		JSONObject historyScreen = new JSONObject(call("listSchHistory"));
		// The fifth history column must be REPORT_DETAILS. The single history row is the seeded
		// completed audit.
		assertEquals("REPORT_DETAILS", historyScreen.getJSONArray("cols").getJSONObject(4).getString("columnName"));
		JSONArray runs = new JSONObject(call("listSchHistoryRows", "params", page)).getJSONArray("resultList");
		assertEquals(runs.toString(), 1, runs.length());
		assertEquals(NAME, runs.getJSONObject(0).getString("SCHEDULER_NAME"));
		assertEquals("COMPLETED", runs.getJSONObject(0).getString("STATUS"));
	}
}
