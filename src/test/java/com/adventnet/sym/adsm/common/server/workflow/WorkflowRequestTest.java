/*
 * Runs workflow requests end to end against an in-memory LDAP directory that is registered as the
 * only controller of the domain corp.test. start copies the server home to a temporary folder,
 * points the persistence layer and the startup listener at the copy, and waits for the domain's
 * sync. Each test builds a request through the request helpers. It then either approves and
 * executes the request through the request view or runs a task-engine instance directly. Finally
 * it checks the directory entry and the result or mapping tables. All tests share the static
 * directory, bundle and database, so rows one test adds can be seen by later tests unless its
 * finally block removes them.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.sla.NotificationEscalation;
import com.adventnet.taskengine.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.mail.MailHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/**
 * Workflow requests of the synced domain corp.test from the program's start: a request is created,
 * approved and executed by the listener its action's seed row names (ADSMWorkFlowActions.CLASS_NAME),
 * which changes the directory; a scheduled execution is run by the task engine, as is the escalation
 * of an overdue request.
 */
public class WorkflowRequestTest {

	/**
	 * Used as the request's domain; the SQL strings spell the same name as a literal.
	 */
	private static final String DOMAIN = "corp.test";
	/**
	 * Several tests check or change this group's member attribute in the directory, so membership
	 * depends on which tests ran before.
	 */
	private static final String SALES = "CN=Sales Team,OU=Groups,DC=corp,DC=test";
	/**
	 * Tests read entries from this server directly to check what a request changed, rather than
	 * trusting the synced tables.
	 */
	private static InMemoryDirectoryServer directory;
	private static Path home;
	/**
	 * Copy of the system properties from before start overwrote app.home and server.home; stop
	 * puts it back.
	 */
	private static Properties saved;
	/**
	 * Bundle of the admin login, passed to views and the rule executor and used to look up the
	 * expected licence message.
	 */
	private static AdventNetResourceBundle rb;
	/**
	 * Login used as requester, approver and scheduled-task owner throughout.
	 */
	private static final Long ADMIN = CommonUtil.ADMIN_LOGIN_ID;

	@BeforeClass
	public static void start() throws Exception {
		// The copy takes every change the program makes to its home, so the folder named by
		// server.home is left as it was.
		home = Files.createTempDirectory("wfhome");
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		Files.delete(home.resolve("conf/standins.conf"));
		// Binding port 0 lets the OS pick a free port; the socket is closed before the port number
		// is written to handshake.conf.
		try (ServerSocket free = new ServerSocket(0)) {
			Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// Cloned before the two setProperty calls below, because restoring needs the old values.
		saved = (Properties) System.getProperties().clone();
		System.setProperty("app.home", home.toString());
		System.setProperty("server.home", home.toString());
		// Must come before any RelationalAPI connection, since every query below goes through this
		// initialised persistence.
		PersistenceInitializer.initialize(home.toString());
		// Port 0 again: the directory picks its own port, which is read back with getListenPort
		// for the domain row.
		directory = DomainControllerStandIn.start(0);
		// Deleting first means the inserts never duplicate a row already present in the copied
		// database.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
		DomainHandler.updateDomainDatas(DOMAIN, 1L, new String[] { "User", "Group" }, true);
		// Started only after the domain rows exist, so the startup sync includes corp.test.
		ADMPStartupListener.start(home.toString());
		// the start's sync runs on the engine's one thread: a sync asked for after it ends after it
		for (com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject status : com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.syncConfiguredDomains()) {
			com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.waitForSyncCompletion(status);
		}
		rb = ResourceBundleMgr.getInstance().getBundle(ADMIN);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The listener is stopped while the directory still runs, and the temporary home is
		// deleted last, after nothing uses it.
		new ADMPStartupListener().contextDestroyed(null);
		directory.shutDown(true);
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/**
	 * Binds the single string parameter and returns the first column of the first row, or null
	 * when no row matches; numeric ids are passed as strings and cast in the SQL.
	 */
	private static String value(String sql, String param) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** A manual request of the action for the user (sAMAccountName), with one multiple input of options (label, value). */
	private static Long request(long actionId, int subCategory, String sam, String inputName, String... labelValues) throws Exception {
		// Builds one action map from the input and the label/value pairs, then files a request
		// with just that action.
		return request(subCategory, sam, action(actionId, inputName, labelValues));
	}

	/** An action of a request, with one multiple input of options (label, value). */
	private static HashMap action(long actionId, String inputName, String... labelValues) {
		AdmpInput input = new AdmpInput(inputName, null, true);
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		// Reads the varargs two at a time, label then value; FcOption takes value first. For
		// example ("Sales Team", sid) gives one option with value sid and label Sales Team. An odd
		// count fails at i + 1.
		for (int i = 0; i < labelValues.length; i += 2) {
			options.add(new FcOption(labelValues[i + 1], labelValues[i], true));
		}
		input.setMultipleInput(options);
		// The raw map carries the action id under RequestAction and the input list under
		// MultipleInputs.
		HashMap action = new HashMap();
		action.put("RequestAction", actionId);
		action.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
		return action;
	}

	/** A manual request of the actions for the user (sAMAccountName). */
	private static Long request(int subCategory, String sam, HashMap... actions) throws Exception {
		// The user's GUID comes from the synced table, so the assertion below fails early if the
		// sync did not bring the user in.
		String guid = value("SELECT OBJECT_GUID FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = ? AND DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1", sam);
		assertNotNull(sam + " is synced", guid);
		WorkFlowRequest request = new WorkFlowRequest();
		request.setDomainName(DOMAIN);
		// Each request targets exactly one object, the looked-up user.
		request.setSelectedGuidList(new ArrayList<String>(Arrays.asList(guid)));
		request.setRequestInputActions(new ArrayList<HashMap>(Arrays.asList(actions)));
		request.setHasAdditionalExeActions(true);
		// The new request id is returned; the assertion demands a positive id before any test uses
		// it.
		Long requestId = request.createRequest(ADMIN, 0L, "Request for " + sam, "", 1, subCategory);
		assertTrue("request created: " + requestId, requestId != null && requestId > 0);
		return requestId;
	}

	private static String groupSid(String dn) throws Exception {
		// The group's SID, taken from the synced groups, serves as the option value of group
		// actions.
		return value("SELECT SID_STRING FROM ADSMGroupGeneralDetails WHERE DISTINGUISHED_NAME = ?", dn);
	}

	private static String result(Long requestId) throws Exception {
		// Joins result to task, task set and monitor map back to the request, and concatenates
		// MESSAGE and IS_SUCCESS so tests can check the message prefix or the trailing true. Only
		// the first row is read.
		return value("SELECT r.MESSAGE || ' ' || r.IS_SUCCESS FROM ReqMonitorTaskResultDetails r JOIN ADSMReqMonitorTask t ON t.REQ_MONITOR_TASK_ID = r.REQ_MONITOR_TASK_ID"
				+ " JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID WHERE m.REQUEST_ID = CAST(? AS BIGINT)", requestId.toString());
	}

	@Test(timeout = 120000)
	public void anApprovedGroupMembershipRequestIsExecutedByItsListener() throws Exception {
		String erin = "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test";
		// Precondition: erin must not already be a member, so the later membership can only come
		// from this request.
		assertFalse(directory.getEntry(SALES).hasAttributeValue("member", erin));
		// Action 8 with one AddToGroup option naming the Sales Team group by its SID.
		Long requestId = request(8L, 11, "erin", "AddToGroup", "Sales Team", groupSid(SALES));

		approveAndExecute(requestId);

		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", erin));
		assertTrue(result(requestId), result(requestId).endsWith("true"));
		assertEquals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED, new WFViewRequest(requestId, rb).getRequestStatus().intValue());
	}

	/** The approve-and-execute step of the request, as the request view runs it. */
	private static void approveAndExecute(Long requestId) {
		// The approval is recorded first; commitRequestedTask then runs the approved request's
		// actions, so reversing the two calls would run a request that is not yet approved.
		WFViewRequest view = new WFViewRequest(requestId, rb);
		WorkFlow.modifyRequestWorkflowWithCount(view, ADMIN, "ok", WorkFlowUtil.WORKFLOW_STATUS_APPROVED, null);
		view.commitRequestedTask(ADMIN, "ok", rb);
	}

	@Test(timeout = 120000)
	public void anApprovedResetPasswordRequestSetsThePassword() throws Exception {
		// carol's DN is read from the synced table, so the check below looks up the same entry the
		// request changed.
		String carol = value("SELECT DISTINGUISHED_NAME FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = ? AND DOMAIN_NAME = 'corp.test'", "carol");
		// The four strings become two options: PasswordType set to customPassword and Password set
		// to the new value.
		Long requestId = request(6L, 11, "carol", "ResetPassword", "PasswordType", "customPassword", "Password", "N3w-Passw0rd!");

		approveAndExecute(requestId);

		// The directory entry must now hold exactly the password given in the request's input.
		assertEquals("N3w-Passw0rd!", directory.getEntry(carol).getAttributeValue("userPassword"));
		assertTrue(result(requestId), result(requestId).endsWith("true"));
	}

	@Test(timeout = 120000)
	public void aScheduledApprovalIsRunByTheTaskEngine() throws Exception {
		String alice = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
		// alice must start as a member, so her removal below proves the scheduled run happened.
		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", alice));
		Long requestId = request(9L, 11, "alice", "RemoveFromGroup", "Sales Team", groupSid(SALES));
		long instanceId;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// The schedule name embeds the request id; the generated key is the schedule id used
			// by the next two inserts.
			st.executeUpdate("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('WFRequest_" + requestId + "')", Statement.RETURN_GENERATED_KEYS);
			long scheduleId;
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				scheduleId = keys.getLong(1);
			}
			// Binds the schedule to the WFRequestExecutionSchedule task; the generated key is the
			// instance id handed to runNow.
			st.executeUpdate("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) SELECT " + scheduleId + ", TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'WFRequestExecutionSchedule'", Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				instanceId = keys.getLong(1);
			}
			// Tells the scheduled run which request to act on, as which login, with what comment
			// and from which prior status.
			st.executeUpdate("INSERT INTO WFRequestScheduleMapping (SCHEDULE_ID, REQUEST_ID, LOGIN_ID, COMMENT, PREV_WORKFLOW_STATUS) VALUES (" + scheduleId + ", " + requestId + ", " + ADMIN + ", 'on time', "
					+ WorkFlowUtil.WORKFLOW_PRE_STAUS_APPROVER + ")");
		}

		// get blocks until the run ends, so the directory and status checks below see its effects.
		Scheduler.runNow(instanceId, null).get();

		assertFalse(directory.getEntry(SALES).hasAttributeValue("member", alice));
		assertEquals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED, new WFViewRequest(requestId, rb).getRequestStatus().intValue());
	}

	/** No licence here: a user object of a request executed object by object gets the licence message, and the action does not run. */
	@Test(timeout = 120000)
	public void withoutALicenceAUserObjectIsRefused() throws Exception {
		// Action 6002 with one Webhook input whose WEBHOOK_ID option is 1.
		Long requestId = request(6002L, 11, "dave", "Webhook", "WEBHOOK_ID", "1");

		approveAndExecute(requestId);

		// The result message must begin with the bundle's licence error text.
		assertTrue(result(requestId), result(requestId).startsWith(rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error")));
	}

	/** A revert duration on an executed group membership request schedules its undo; the scheduled task removes the member again. */
	@Test(timeout = 120000)
	public void aRevertScheduleUndoesAnExecutedGroupMembership() throws Exception {
		String dave = "CN=Dave Dunn,OU=Engineering,DC=corp,DC=test";
		// The last two strings add a second option, a revert duration of one day as JSON, next to
		// the group option.
		Long requestId = request(8L, 11, "dave", "AddToGroup", "Sales Team", groupSid(SALES), "REVERT_GROUP_MEMBERSHIP_DURATION", "{\"duration\":\"1\",\"durationType\":\"days\"}");
		approveAndExecute(requestId);
		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", dave));

		// Finds the task instance of the revert schedule reached through the request's monitor
		// task set; null means no revert was scheduled.
		String instanceId = value("SELECT ti.INSTANCE_ID FROM Task_Input ti JOIN ADSMReqMonitorTaskSet s ON s.SCHEDULE_ID = ti.SCHEDULE_ID JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID WHERE m.REQUEST_ID = CAST(? AS BIGINT)", requestId.toString());
		assertNotNull("revert scheduled", instanceId);
		// Running the instance now stands in for waiting the one-day revert duration.
		Scheduler.runNow(Long.valueOf(instanceId), null).get();

		assertFalse(directory.getEntry(SALES).hasAttributeValue("member", dave));
	}

	/** In a request of a password reset and a group add, only the group add is reverted: one revert task, naming the group. */
	@Test(timeout = 120000)
	public void onlyTheGroupAddOfARequestIsReverted() throws Exception {
		String editors = "CN=File Share Editors,OU=Groups,DC=corp,DC=test";
		// One request with two actions, a password reset and a group add that has a one-day revert
		// duration.
		Long requestId = request(11, "erin", action(6L, "ResetPassword", "PasswordType", "customPassword", "Password", "Erin-Passw0rd!"),
				action(8L, "AddToGroup", "File Share Editors", groupSid(editors), "REVERT_GROUP_MEMBERSHIP_DURATION", "{\"duration\":\"1\",\"durationType\":\"days\"}"));
		approveAndExecute(requestId);
		assertTrue(directory.getEntry(editors).hasAttributeValue("member", "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test"));

		// COUNT is taken over all joined rows, including each multi-input row, so "1 File Share
		// Editors" means one revert task with one input row, labelled with the group name.
		assertEquals("1 File Share Editors", value("SELECT COUNT(*) || ' ' || MAX(mi.CLIENT_VALUE) FROM ADSMReqMonitorTask t JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID"
				+ " JOIN Task_Input ti ON ti.SCHEDULE_ID = s.SCHEDULE_ID JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID LEFT JOIN ReqMonitorTaskInputDetails i ON i.REQ_MONITOR_TASK_ID = t.REQ_MONITOR_TASK_ID"
				+ " LEFT JOIN ReqMonitorTaskMultiInput mi ON mi.TASK_SINGLE_INPUT_ID = i.TASK_SINGLE_INPUT_ID WHERE m.REQUEST_ID = CAST(? AS BIGINT)", requestId.toString()));
	}

	/**
	 * The RETURNING clause makes the insert produce a result set, so it runs through executeQuery
	 * and the first column of the first row is the new key.
	 */
	private static long insert(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The first enabled assigning rule in order (here one without criteria, before the default) assigns its technician to the request's next step. */
	@Test(timeout = 120000)
	public void anAssigningRulePicksItsTechnician() throws Exception {
		Long requestId = request(6L, 11, "frank", "ResetPassword", "PasswordType", "customPassword", "Password", "An0ther-Pass!");
		long tech;
		long rule;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// A technician login, a rule with order 1, a trigger for the APPROVED step that
			// includes the requester, and that technician on the trigger.
			tech = insert(st, "INSERT INTO AaaLogin (NAME, DOMAINNAME) VALUES ('wf.tech', 'CORP') RETURNING LOGIN_ID");
			rule = insert(st, "INSERT INTO WFAssigningRules (RULE_NAME, RULE_ORDER) VALUES ('Helpdesk', 1) RETURNING RULE_ID");
			long trigger = insert(st, "INSERT INTO WFRuleTriggerDetails (RULE_ID, RULE_TRIGGER_ID, EXCLUDE_REQUESTER) VALUES (" + rule + ", " + WorkFlowUtil.WORKFLOW_STATUS_APPROVED + ", FALSE) RETURNING RULE_TRIGGER_DETAIL_ID");
			st.executeUpdate("INSERT INTO WFRuleTriggerTechnicians (RULE_TRIGGER_DETAIL_ID, LOGIN_ID) VALUES (" + trigger + ", " + tech + ")");
		}
		try {
			// The executor starts from the CREATED status and runs as a thread; join waits until
			// it finishes before the finally block and the asserts.
			WFRuleExecutor executor = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, requestId, rb, ADMIN);
			executor.start();
			executor.join();
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// Disabling, rather than deleting, keeps the rule's rows but stops it from
				// assigning requests made by later tests; it runs even if the executor fails.
				st.executeUpdate("UPDATE WFAssigningRules SET IS_ENABLED = FALSE WHERE RULE_ID = " + rule);
			}
		}

		// The technician must be mapped to the request's APPROVED step, and the request must
		// record the rule that chose him.
		assertEquals(String.valueOf(tech), value("SELECT LOGIN_ID FROM WFRequestVsTechnicianMapping WHERE WORKFLOW_STATUS = " + WorkFlowUtil.WORKFLOW_STATUS_APPROVED + " AND REQUEST_ID = CAST(? AS BIGINT)", requestId.toString()));
		assertEquals(String.valueOf(rule), value("SELECT RULE_ID FROM ADSMRequests WHERE REQUEST_ID = CAST(? AS BIGINT)", requestId.toString()));
	}

	/**
	 * A technician listed by hand in a workflow group based on an OU that does not hold his
	 * account (he has none) stays in it when the sync updates the OU-based groups of its login.
	 */
	@Test
	public void theSyncKeepsTheListedMembersOfAnOUBasedGroup() throws Exception {
		long tech;
		long group;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// The login has no directory account, so only its listing in WFGroupMembers can place
			// it in the OU-based group.
			tech = insert(st, "INSERT INTO AaaLogin (NAME, DOMAINNAME) VALUES ('wf.listed', 'CORP') RETURNING LOGIN_ID");
			group = insert(st, "INSERT INTO WFGroups (GROUP_NAME, OU_DN) VALUES ('Sales desk', 'OU=Sales,DC=corp,DC=test') RETURNING WF_GROUP_ID");
			st.executeUpdate("INSERT INTO WFGroupMembers (WF_GROUP_ID, LOGIN_ID) VALUES (" + group + ", " + tech + ")");
		}
		try {
			// Runs the sync's update of OU-based groups for that login.
			WorkflowGroupHandler.getHandler().updateGroupBasedWFT(tech, rb);
			// The group's id must map to a list holding just the listed login.
			assertEquals(Arrays.asList(tech), WorkflowGroupHandler.getPolicyIdVsLoginId().get(group));
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// Members are deleted before their group row; the login row stays.
				st.executeUpdate("DELETE FROM WFGroupMembers WHERE WF_GROUP_ID = " + group);
				st.executeUpdate("DELETE FROM WFGroups WHERE WF_GROUP_ID = " + group);
			}
		}
	}

	/** The attribute definitions, read again on their next use. */
	private static void reloadAttributes() throws Exception {
		// Clears the private attributes field of the singleton by reflection, so the definitions
		// are read again on their next use.
		Field attributes = ReportAttributeHandler.class.getDeclaredField("attributes");
		attributes.setAccessible(true);
		attributes.set(ReportAttributeHandler.getInstance(), null);
	}

	/**
	 * An open request past its service level: the escalation task of the task engine runs the SLA's
	 * due NotificationEscalation, whose template mails helpdesk@corp.test; the mail's table shows the
	 * object's multi-valued column (DNs of a column of the request's report) as the names joined.
	 * An escalation runs once for a request, and not before its delay.
	 */
	@Test(timeout = 120000)
	public void anOverdueRequestIsEscalatedByMail() throws Exception {
		// Base-36 of the current milliseconds makes template names and subjects unique, so mails
		// from other runs or tests can be told apart.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A local SMTP server on the free port receives the escalation mails.
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The program's mail settings are pointed at that local server.
		MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(port)).put("FROM_MAIL_ID", "admp@corp.test")
				.put("MAIL_SETTING_TYPE", "SMTP").put("CONNECTION_SECURITY_ID", "1"));
		// The subject embeds the request-id macro between percent signs; for request 42 it should
		// read "Request 42 is overdue <tag>".
		JSONObject template = new JSONObject().put("templateId", 0).put("templateName", "Overdue " + tag).put("moduleCategory", "Workflow").put("templateFormatId", NotificationConstants.EMAIL_FORMAT_ID)
				.put("subject", "Request %" + WFNotificationUtil.REQUEST_ID_MACRO + "% is overdue " + tag).put("content", "Please act.").put("customEmails", new JSONArray().put("helpdesk@corp.test"));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS, NotificationTemplateHandler.addTemplateDetails(template, true, ADMIN, rb));
		// The template id is read back by its unique name and becomes the key of the escalations'
		// ACTION_INPUT JSON.
		String templateId = value("SELECT MGMT_NOTIFY_TEMPLATE_ID FROM MgmtNotifyTemplates WHERE MGMT_NOTIFY_TEMPLATE_NAME = ?", "Overdue " + tag);
		Long requestId = request(8L, 11, "bob", "AddToGroup", "Sales Team", groupSid(SALES));
		String guid = value("SELECT OBJECT_GUID FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = ? AND DOMAIN_NAME = 'corp.test'", "bob");
		// The report tied to action 8, whose columns the mail's table shows.
		int reportId = ReportsUtil.getRequestReportId(8L);
		long sla;
		long instanceId;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Two rows for bob's GUID give the new attribute two values, so its column is
			// multi-valued.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS WFEscalationTestValues (OBJECT_GUID VARCHAR(100), TEAM_DN VARCHAR(500))");
			st.executeUpdate("INSERT INTO WFEscalationTestValues VALUES ('" + guid + "', 'CN=Alpha Team,OU=Groups,DC=corp,DC=test'), ('" + guid + "', 'CN=Beta Team,OU=Groups,DC=corp,DC=test')");
			// Attribute 1999901 maps the TEAM_DN column of the new table; removed again in the
			// finally block.
			st.executeUpdate("INSERT INTO ADSMAttributeDetails (ATTRIB_ID, TABLE_NAME, ATTRIB_COLUMN_NAME, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, RELATIONAL_TYPE) VALUES (1999901, 'WFEscalationTestValues', 'TEAM_DN', 'wfTeams', 'Teams', 1)");
			st.executeUpdate("INSERT INTO ADSMReportAttributes (REPORT_ID, ATTRIB_ID, PRIORITY, IS_MODIFIED) VALUES (" + reportId + ", 1999901, 1, TRUE)");
			// An enabled SLA with a zero duration.
			sla = insert(st, "INSERT INTO WFSlaDetails (SLA_NAME, DURATION, IS_ENABLED) VALUES ('Overdue " + tag + "', 0, TRUE) RETURNING SLA_ID");
			// The first escalation runs right away and the second only after its delay of 60; both
			// send the same template.
			st.executeUpdate("INSERT INTO WFSlaEscalations (SLA_ID, CLASS_NAME, ACTION_INPUT, ESCALATE_AFTER) VALUES (" + sla + ", '" + NotificationEscalation.class.getName() + "', '{\"templates\":{\"" + templateId + "\":{}}}', 0)");
			st.executeUpdate("INSERT INTO WFSlaEscalations (SLA_ID, CLASS_NAME, ACTION_INPUT, ESCALATE_AFTER) VALUES (" + sla + ", '" + NotificationEscalation.class.getName() + "', '{\"templates\":{\"" + templateId + "\":{}}}', 60)");
			// The due time is one minute in the past in epoch milliseconds, so the request is
			// already overdue.
			st.executeUpdate("INSERT INTO WFRequestSla (REQUEST_ID, SLA_ID, DUE_TIME) VALUES (" + requestId + ", " + sla + ", " + (System.currentTimeMillis() - 60000) + ")");
			// A task instance for the WorkflowSlaEscalation schedule, joined to its task by the
			// same name.
			instanceId = insert(st, "INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s JOIN TaskEngine_Task t ON t.TASK_NAME = s.SCHEDULE_NAME WHERE s.SCHEDULE_NAME = 'WorkflowSlaEscalation' RETURNING INSTANCE_ID");
		}
		// Drops the cached definitions so the report sees the attribute just inserted.
		reloadAttributes();
		try {
			Scheduler.runNow(instanceId, null).get();

			MimeMessage mail = null;
			// Waits up to 20 seconds for each next mail, 1, 2 and so on, and keeps the latest one
			// only if its subject ends with this run's tag; the loop ends on a match or when a
			// wait times out.
			for (int received = 1; mail == null && smtp.waitForIncomingEmail(20000, received); received++) {
				MimeMessage last = smtp.getReceivedMessages()[received - 1];
				mail = last.getSubject().endsWith(" overdue " + tag) ? last : null;
			}
			assertEquals("Request " + requestId + " is overdue " + tag, mail.getSubject());
			assertEquals("helpdesk@corp.test", mail.getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(mail);
			// The two DNs appear as their names joined by a comma and a space in one table cell.
			assertTrue(body, body.contains("<td>Alpha Team, Beta Team</td>"));

			// a second run sends nothing: the escalation has run for the request, the other is not due for an hour
			Scheduler.runNow(instanceId, null).get();
			// Gives a stray mail up to 3 seconds to arrive; the wait's result is ignored because
			// the count below decides.
			smtp.waitForIncomingEmail(3000, smtp.getReceivedMessages().length + 1);
			int mails = 0;
			for (MimeMessage received : smtp.getReceivedMessages()) {
				// Only mails with this run's tag are counted, so mails from other tests do not
				// change the count.
				mails += received.getSubject().endsWith(" overdue " + tag) ? 1 : 0;
			}
			assertEquals(1, mails);
		} finally {
			// Stops the mail server and removes the added rows, each table's rows before the rows
			// they refer to, whether or not the asserts passed.
			smtp.stop();
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM Task_Input WHERE INSTANCE_ID = " + instanceId);
				st.executeUpdate("DELETE FROM WFRequestSla WHERE SLA_ID = " + sla);
				st.executeUpdate("DELETE FROM WFSlaEscalations WHERE SLA_ID = " + sla);
				st.executeUpdate("DELETE FROM WFSlaDetails WHERE SLA_ID = " + sla);
				st.executeUpdate("DELETE FROM ADSMReportAttributes WHERE ATTRIB_ID = 1999901");
				st.executeUpdate("DELETE FROM ADSMAttributeDetails WHERE ATTRIB_ID = 1999901");
				st.executeUpdate("DROP TABLE WFEscalationTestValues");
			}
			// Reloads again so the removed attribute is not kept in the cache for later tests.
			reloadAttributes();
		}
	}
}
