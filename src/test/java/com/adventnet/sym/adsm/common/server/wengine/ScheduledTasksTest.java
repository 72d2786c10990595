package com.adventnet.sym.adsm.common.server.wengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Scheduler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** The scheduled tasks of the seeded domain corp.test, run by the task engine that the program's start sets going. */
public class ScheduledTasksTest {

	private static final String SALES = "CN=Sales Team,OU=Groups,DC=corp,DC=test";
	private static final Long ADMIN = CommonUtil.ADMIN_LOGIN_ID;
	private static InMemoryDirectoryServer directory;
	private static Properties saved;

	@BeforeClass
	public static void start() throws Exception {
		Path home = Files.createTempDirectory("h8home");
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		Files.delete(home.resolve("conf/standins.conf"));
		try (ServerSocket free = new ServerSocket(0)) {
			Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		saved = (Properties) System.getProperties().clone();
		System.setProperty("app.home", home.toString());
		System.setProperty("server.home", home.toString());
		PersistenceInitializer.initialize(home.toString());
		directory = DomainControllerStandIn.start(0);
		sql("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
		sql("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
		sql("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
				+ directory.getListenPort() + ", TRUE)");
		sql("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		DomainHandler.updateDomainDatas("corp.test", 1L, new String[] { "User", "Group" }, true);
		ADMPStartupListener.start(home.toString());
		// the start's sync runs on the engine's one thread: a sync asked for after it ends after it
		for (com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject status : com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.syncConfiguredDomains()) {
			com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.waitForSyncCompletion(status);
		}
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
		System.setProperties(saved);
	}

	private static void sql(String sql) throws Exception {
		RelationalAPI.getInstance().execute(sql);
	}

	private static long count(String sql) throws Exception {
		return Long.parseLong(text(sql));
	}

	private static String text(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Makes the seeded system task due now and lets the engine run what is due. */
	private static void runSystemTask(String name) throws Exception {
		sql("UPDATE Periodic SET START_DATE = NOW() - INTERVAL '1 second' WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = '" + name + "')");
		sql("DELETE FROM Schedule_Audit WHERE TASK_NAME = '" + name + "'");
		Scheduler.runDueTasks();
		assertEquals(1, count("SELECT COUNT(*) FROM Schedule_Audit WHERE TASK_NAME = '" + name + "' AND AUDIT_STATUS = 'COMPLETED'"));
	}

	/** The domain info update syncs the domain's other objects: its computers come back into their table. */
	@Test(timeout = 120000)
	public void theDomainInfoUpdateSyncsTheComputers() throws Exception {
		sql("DELETE FROM ADSMComputerGeneralDetails WHERE DOMAIN_NAME = 'corp.test'");
		runSystemTask("DomainInfoUpdateTask");
		assertEquals(true, count("SELECT COUNT(*) FROM ADSMComputerGeneralDetails WHERE DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1") > 0);
	}

	/** The weekly sync resets the users' resultant PSO and ends with the one-time clean-up after an upgrade: the OU delegation table is dropped and its flag removed. */
	@Test(timeout = 120000)
	public void theWeeklySyncDropsTheOUChangesTable() throws Exception {
		sql("UPDATE ADSMUserGeneralDetails SET PSO_RESULTANT = 'old' WHERE SAM_ACCOUNT_NAME = 'alice' AND DOMAIN_NAME = 'corp.test'");
		sql("CREATE TABLE IF NOT EXISTS OU_CHANGES_TEMP_TABLE (ID BIGINT)");
		ADSMPersUtil.updateTempParameter("DO_POST_PPM_OU_DELEG_CHANGES", "true");
		runSystemTask("WeeklyReportSyncTask");
		assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = 'ou_changes_temp_table'"));
		assertNull(ADSMPersUtil.getTempParameter("DO_POST_PPM_OU_DELEG_CHANGES"));
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = 'alice' AND DOMAIN_NAME = 'corp.test' AND PSO_RESULTANT = 'old'"));
	}

	/** Today among the configured business hours' days makes now a non-business hour, when the weekly sync runs its full sync. */
	@Test
	public void aConfiguredDayIsANonBusinessHour() throws Exception {
		Path hours = Paths.get(System.getProperty("server.home"), "conf", "business_hours.properties");
		Files.write(hours, ("DAYS=" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "\n").getBytes(StandardCharsets.UTF_8));
		try {
			assertTrue(new WeeklyReportSyncTask().isNonBusinessHour());
		} finally {
			Files.delete(hours);
		}
	}

	/** A new schedule with a task instance of the named task; returns {scheduleId, instanceId}. */
	private static long[] schedule(String name, String task) throws Exception {
		long scheduleId = count("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('" + name + System.nanoTime() + "') RETURNING SCHEDULE_ID");
		long instanceId = count("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) SELECT " + scheduleId + ", TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = '" + task + "' RETURNING INSTANCE_ID");
		return new long[] { scheduleId, instanceId };
	}

	/** An automation run now without a licence raises no request; the run-now status of its starter is no longer processing. */
	@Test(timeout = 120000)
	public void anUnlicensedAutomationRaisesNothing() throws Exception {
		long[] ids = schedule("Automation_", "ScheduledAutomation");
		long automationId = count("INSERT INTO ADSMAutomation (AUTOMATION_NAME, CREATED_BY, DOMAIN_NAME, OBJECT_TYPE, SCHEDULE_ID) VALUES ('h8 robo', " + ADMIN + ", 'corp.test', 1, " + ids[0] + ") RETURNING AUTOMATION_ID");
		sql("INSERT INTO ADSMAutomationRequestActions (AUTOMATION_ID, REQUEST_ACTION) VALUES (" + automationId + ", 8)");
		SchedulerRunNowObject runNow = SchedulerRunNowObject.getInstanceForAutomation();
		runNow.updateScheduleStatus(ADMIN, ids[0], "PROCESSING", "", "");
		assertTrue(runNow.isSameSchedulerProcessing(ADMIN, ids[0]));
		Scheduler.runNow(ids[1], ADMIN).get();
		assertFalse(runNow.isSameSchedulerProcessing(ADMIN, ids[0]));
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMAutoRequests WHERE AUTOMATION_ID = " + automationId));
	}

	/** A request adding the user to Sales Team whose task set waits for its time; returns the task set's id. */
	private static long waitingTaskSet(String sam, long scheduleId) throws Exception {
		String guid = text("SELECT OBJECT_GUID FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = '" + sam + "' AND DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1");
		AdmpInput input = new AdmpInput("AddToGroup", null, true);
		String groupSid = text("SELECT SID_STRING FROM ADSMGroupGeneralDetails WHERE DISTINGUISHED_NAME = '" + SALES + "'");
		input.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(new FcOption(groupSid, "Sales Team", true))));
		HashMap action = new HashMap();
		action.put("RequestAction", 8L);
		action.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
		WorkFlowRequest request = new WorkFlowRequest();
		request.setDomainName("corp.test");
		request.setSelectedGuidList(new ArrayList<String>(Arrays.asList(guid)));
		request.setRequestInputActions(new ArrayList<HashMap>(Arrays.asList(action)));
		Long requestId = request.createRequest(ADMIN, 0L, "Request for " + sam, "", 1, 11);
		long taskSetId = count("SELECT s.REQ_MONITOR_TASKSET_ID FROM ADSMReqMonitorTaskSet s JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID WHERE m.REQUEST_ID = " + requestId);
		sql("UPDATE ADSMReqMonitorTaskSet SET SCHEDULE_ID = " + scheduleId + ", AUTOMATIC_EXECUTION_ENABLED = TRUE WHERE REQ_MONITOR_TASKSET_ID = " + taskSetId);
		return taskSetId;
	}

	/** A workflow request's task set that waits for its time is carried out when its schedule comes: the user joins the group. */
	@Test(timeout = 120000)
	public void aTimeBasedTaskSetOfARequestRunsOnTime() throws Exception {
		long[] ids = schedule("WorkFlow_", "WorkFlow");
		waitingTaskSet("carol", ids[0]);
		Scheduler.runNow(ids[1], null).get();
		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", "CN=Carol Chen,OU=Engineering,DC=corp,DC=test"));
	}

	/** An automation's task set that waits for its time runs when its schedule comes; with nothing left pending the automation's run is closed. */
	@Test(timeout = 120000)
	public void aTimeBasedTaskSetOfAnAutomationRunsOnTime() throws Exception {
		long[] ids = schedule("Automaton_", "TimeBasedAutomation");
		long taskSetId = waitingTaskSet("erin", ids[0]);
		long automationId = count("INSERT INTO ADSMAutomation (AUTOMATION_NAME, CREATED_BY, DOMAIN_NAME, OBJECT_TYPE) VALUES ('h8 timed', " + ADMIN + ", 'corp.test', 1) RETURNING AUTOMATION_ID");
		long raisedId = count("INSERT INTO ADSMAutoRequests (AUTOMATION_ID, DOMAIN_NAME, START_TIME) VALUES (" + automationId + ", 'corp.test', 0) RETURNING AUTO_RAISED_ID");
		sql("INSERT INTO AutoRaisedToRequestMap (AUTO_RAISED_ID, REQUEST_ID) SELECT " + raisedId + ", m.REQUEST_ID FROM ADSMRequestsToReqMonitorMap m JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_ID = m.REQ_MONITOR_ID WHERE s.REQ_MONITOR_TASKSET_ID = " + taskSetId);
		sql("INSERT INTO AutoRaisedToReqMonitorMap (AUTO_RAISED_ID, REQ_MONITOR_ID) SELECT " + raisedId + ", REQ_MONITOR_ID FROM ADSMReqMonitorTaskSet WHERE REQ_MONITOR_TASKSET_ID = " + taskSetId);
		Scheduler.runNow(ids[1], null).get();
		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test"));
		assertEquals(1, count("SELECT COUNT(*) FROM ADSMAutoRequests WHERE AUTO_RAISED_ID = " + raisedId + " AND END_TIME IS NOT NULL"));
	}
}
