/*
 * Runs templates through OrchestrationUtil.executeTemplate and checks the webhook block against a
 * JDK HTTP server on a free local port. The server's /hook handler records each call as method,
 * query, X-Source header and body into RECEIVED, and answers with the shared status field that
 * each test sets before its run. template() stores a webhook with a header, a parameter and a JSON
 * message holding a macro, inside a one-block template, and delayedTemplate() puts a one-minute
 * delay block before it. runOn executes a template on an object of Sales and polls the execution
 * row until its status leaves 1; the database-update test also calls it. The tests cover the call
 * itself, a run resumed by the task engine, the history screen, a 500 answer and an import of two
 * objects.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.webclient.workflow.CommitOrchestrationManagement;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A template whose block calls a webhook, run by the workflow engine; the webhook goes to a local server. */
public class OrchestrationWebhookTest {

	/**
	 * Bound to port 0 so the system picks a free port; template() reads the port back into the
	 * webhook URL.
	 */
	private static HttpServer server;
	/**
	 * Holds up to 10 calls, and add throws IllegalStateException once it is full. Tests drain it
	 * with poll, which returns null when the timeout passes with nothing received.
	 */
	private static final BlockingQueue<String> RECEIVED = new ArrayBlockingQueue<String>(10);
	/**
	 * The answer code for every call. Tests set it before a run, and 500 makes the block fail.
	 */
	private static int status = 200;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			// For the stored webhook, the parameter dept=%ad.DEPARTMENT% arrives as the query
			// dept=Sales. A call is therefore recorded as "POST dept=Sales orchestration
			// {"user":"jdoe"}".
			RECEIVED.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("X-Source") + " "
					+ IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Returns the first generated key; it throws if the insert yields none.
	 */
	private static long insert(Connection con, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	/** A stored webhook (URL on the local server, a header, a parameter, a message with a macro) in a one-block template. */
	private static long template(String name) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// The URL targets /hook on the server's real port, so template() needs start() to have
			// run.
			long webhookId = insert(con, "INSERT INTO ADSMWebHooks (WEBHOOK_NAME, URL, Method, MESSAGE_TYPE, MESSAGE) VALUES (?, ?, 'POST', 'JSON', ?)",
					name, "http://127.0.0.1:" + server.getAddress().getPort() + "/hook", "{\"user\":\"%ad.SAM_ACCOUNT_NAME%\"}");
			insert(con, "INSERT INTO ADSMWebHookHeaderDetails (WEBHOOK_ID, HEADER_KEY, HEADER_VALUE) VALUES (?, 'X-Source', 'orchestration')", webhookId);
			insert(con, "INSERT INTO ADSMWebhookParamDetails (WEBHOOK_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, 'dept', '%ad.DEPARTMENT%')", webhookId);
			long templateId = insert(con, "INSERT INTO ADSIMDataTemplate (TEMPLATE_NAME) VALUES (?)", name);
			// The webhookIds value is itself a JSON string, holding the id list and an empty
			// webhookData.
			String blockInputs = new org.json.JSONObject().put("webhookIds", "{\"webhookIds\":[\"" + webhookId + "\"],\"webhookData\":{}}").toString();
			insert(con, "INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Webhook', ?, ?)", templateId,
					OrchestrationConstants.WEBHOOK_HANDLER, blockInputs);
			return templateId;
		}
	}

	/** A template whose first block waits a minute (through the task engine) before the webhook block. */
	private static long delayedTemplate(String name) throws Exception {
		// Builds the webhook template, then links a delay block in front of its webhook block.
		long templateId = template(name);
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			long webhookBlock;
			// At this point the template has only the webhook block, so the first row is that
			// block.
			try (PreparedStatement ps = con.prepareStatement("SELECT DBLOCK_ID FROM ADSIMDataBlock WHERE TEMPLATE_ID = ?")) {
				ps.setLong(1, templateId);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					webhookBlock = rs.getLong(1);
				}
			}
			String delay = new org.json.JSONObject().put("timeDelay", "{\"value\":\"1\",\"unit\":\"minutes\"}").toString();
			long delayBlock = insert(con, "INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Delay', ?, ?)", templateId,
					OrchestrationConstants.TIME_DELAY, delay);
			// The delay block is the source and the webhook block the destination, so the webhook
			// runs after the delay.
			insert(con, "INSERT INTO ADSIMDataLink (TEMPLATE_ID, SOURCE_DBLOCK_ID, DESTINATION_DBLOCK_ID) VALUES (?, ?, ?)", templateId, delayBlock, webhookBlock);
		}
		return templateId;
	}

	/**
	 * The highest execution id of the template, taken as its latest run.
	 */
	private static long lastExecution(long templateId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT MAX(EXECUTION_ID) FROM ADSIMExecution WHERE TEMPLATE_ID = ?")) {
			ps.setLong(1, templateId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	private static int runOn(long templateId) throws Exception {
		return runOn(templateId, null);
	}

	/** Runs the template on a third-party object; objectId: the audited object of the action that started the run, if any. */
	private static int runOn(long templateId, Long objectId) throws Exception {
		// Uses jdoe as the sAMAccountName.
		return runOn(templateId, "jdoe", objectId);
	}

	/** Runs the template on a third-party object of Sales with that sAMAccountName; objectId as above. */
	static int runOn(long templateId, String samAccountName, Long objectId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// The map keys are the attribute names the macros read: %ad.SAM_ACCOUNT_NAME% reads
		// SAM_ACCOUNT_NAME, and %ad.DEPARTMENT% reads DEPARTMENT.
		HashMap object = new HashMap();
		object.put("SAM_ACCOUNT_NAME", samAccountName);
		object.put("DEPARTMENT", "Sales");
		// The parser is built over the same object map and initialised before it is handed to the
		// run.
		ADMPMacroParser macroParser = new ADMPMacroParser(object, Integer.valueOf(1), 1L, "corp.test", "t", "admp.common.text.orchestration", rb, false);
		macroParser.init();
		Long executionId = OrchestrationUtil.executeTemplate(templateId, 1L, Integer.valueOf(1), "corp.test", rb, object, objectId, null, macroParser, new IMDataTemplate(templateId),
				"AUTOMATION_EXTERNAL_DS", null, "subject");
		// Polls the execution's STATUS every 100 ms, up to 100 times (about 10 s), and returns the
		// first value other than 1. If the status stays 1 throughout, 1 is returned.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT STATUS FROM ADSIMExecution WHERE EXECUTION_ID = ?")) {
			ps.setLong(1, executionId);
			for (int i = 0; i < 100; i++) {
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					if (rs.getInt(1) != 1) {
						return rs.getInt(1);
					}
				}
				Thread.sleep(100);
			}
		}
		return 1;
	}

	@Test
	public void theWebhookOfABlockReachesTheServerWithTheObjectsValues() throws Exception {
		long templateId = template("hook-" + System.nanoTime());
		// status is shared across tests, and the error test sets it to 500, so it is reset before
		// each run.
		status = 200;
		assertEquals("the run ends successfully", 2, runOn(templateId));
		assertEquals("POST dept=Sales orchestration {\"user\":\"jdoe\"}", RECEIVED.poll(5, TimeUnit.SECONDS));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("SELECT STATUS FROM ADSMWebhookAudit ORDER BY AUDIT_ID DESC LIMIT 1")) {
			assertTrue(rs.next());
			assertEquals("the call is in the webhook history", 2, rs.getInt(1));
		}
	}

	/** The time-delay block leaves the run waiting on a one-time schedule; the task engine's OrchestrationScheduledTask resumes it at the next block. */
	@Test
	public void aDelayedRunIsResumedByTheTaskEngine() throws Exception {
		long templateId = delayedTemplate("delayed-" + System.nanoTime());
		status = 200;
		long auditObjectId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// The audit object row gives the run an objectId, which the delayed run is tied to.
			long auditId = insert(con, "INSERT INTO ADSMAuditDetails (LOGIN_ID, AUDIT_TIME, MODULE_NAME) VALUES (1, ?, 'AUTOMATION_EXTERNAL_DS')", System.currentTimeMillis());
			auditObjectId = insert(con, "INSERT INTO ADSMAuditObjs (AUDIT_ID, OBJECT_NAME, OBJECT_DOMAIN) VALUES (?, 'jdoe', 'corp.test')", auditId);
		}
		assertEquals("the run waits for its schedule", 7, runOn(templateId, auditObjectId));
		// Within a second of the paused run, no call has reached the server.
		assertEquals(null, RECEIVED.poll(1, TimeUnit.SECONDS));
		long executionId = lastExecution(templateId);
		// Moves the start date of this run's one-time schedule to yesterday so the task engine
		// sees it as due at once. The month is written as Calendar gives it.
		java.util.Calendar yesterday = java.util.Calendar.getInstance();
		yesterday.add(java.util.Calendar.DATE, -1);
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Calendar SET START_DAY = ?, START_MONTH = ?, START_YEAR = ? WHERE SCHEDULE_ID IN"
						+ " (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE ?)")) {
			ps.setInt(1, yesterday.get(java.util.Calendar.DAY_OF_MONTH));
			ps.setInt(2, yesterday.get(java.util.Calendar.MONTH));
			ps.setInt(3, yesterday.get(java.util.Calendar.YEAR));
			// Matches schedules named Orchestration_, then the execution id, then an underscore
			// and more. Exactly one row must be updated.
			ps.setString(4, "Orchestration_" + executionId + "_%");
			assertEquals(1, ps.executeUpdate());
		}
		// Runs the due schedule, which resumes the run at the webhook block.
		com.adventnet.taskengine.Scheduler.runDueTasks();
		assertTrue("the webhook block ran after the delay", RECEIVED.poll(10, TimeUnit.SECONDS).startsWith("POST"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT STATUS FROM ADSIMExecution WHERE EXECUTION_ID = ?")) {
			ps.setLong(1, executionId);
			int runStatus = 1;
			// Sleeps first and then reads, up to 100 reads 100 ms apart, while the status stays 1.
			for (int i = 0; i < 100 && runStatus == 1; i++) {
				Thread.sleep(100);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					runStatus = rs.getInt(1);
				}
			}
			assertEquals("the resumed run ends successfully", 2, runStatus);
		}
	}

	/** The webhook history screen (through the dispatcher, as /WebhookHistory.do) lists the call and shows its details. */
	@Test
	public void theHistoryScreenShowsTheCall() throws Exception {
		String name = "hook-" + System.nanoTime();
		status = 200;
		assertEquals(2, runOn(template(name)));
		// Drains the call so that a later test's poll does not take it.
		RECEIVED.poll(5, TimeUnit.SECONDS);
		// A fresh ServletCalls whose session carries the admin login id and auth object. The
		// mapping's parameter names WebhookHistoryAction as the handler the dispatcher calls.
		com.adventnet.sym.adsm.common.server.admin.ServletCalls calls = new com.adventnet.sym.adsm.common.server.admin.ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID));
		org.apache.struts.action.ActionMapping mapping = new org.apache.struts.action.ActionMapping();
		mapping.setParameter(com.adventnet.sym.adsm.common.webclient.automation.orchestration.WebhookHistoryAction.class.getName());
		// The search text is this test's unique webhook name, so totalCount must be exactly 1.
		String params = new org.json.JSONObject().put("startIndex", 1).put("range", 25).put("searchText", name).toString();
		new com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction().execute(mapping, null, calls.request("/WebhookHistory.do", "methodToCall", "getWebhookHistoryRows", "params", params), calls.response());
		org.json.JSONObject rows = new org.json.JSONObject(calls.body());
		assertEquals(1, rows.getLong("totalCount"));
		org.json.JSONObject row = rows.getJSONArray("tableData").getJSONObject(0);
		assertEquals(name, row.getString(OrchestrationConstants.WEBHOOK_NAME_COL));

		// A new ServletCalls for the second request, so its body holds only the details answer.
		calls = new com.adventnet.sym.adsm.common.server.admin.ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID));
		// The AUDIT_ID of the listed row selects the details, which must contain the /hook URL.
		params = new org.json.JSONObject().put("AUDIT_ID", row.getLong(OrchestrationConstants.WEBHOOK_AUDIT_ID)).toString();
		new com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction().execute(mapping, null, calls.request("/WebhookHistory.do", "methodToCall", "getWebhookHistoryDetails", "params", params), calls.response());
		assertTrue(calls.body(), new org.json.JSONObject(calls.body()).getJSONObject("Detail").toString().contains("/hook"));
	}

	@Test
	public void aWebhookAnsweringAnErrorFailsTheBlock() throws Exception {
		long templateId = template("hook-" + System.nanoTime());
		status = 500;
		assertEquals("a 5xx answer is a failed block", 3, runOn(templateId));
		// Drains the failed call so it does not stay in the queue.
		RECEIVED.poll(5, TimeUnit.SECONDS);
	}
	/** A template run on the two objects of an external data source import: each object's audit row gets its own status. */
	@Test
	public void eachObjectOfAnImportRunGetsItsOwnAuditStatus() throws Exception {
		long templateId = template("hook-" + System.nanoTime());
		status = 200;
		// The nanoTime suffixes keep the names unique, so lookups by OBJECT_NAME find only this
		// run's rows.
		String[] names = { "first" + System.nanoTime(), "second" + System.nanoTime() };
		long creationId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// One bulk creation with two index rows, each holding one user's single values; the
			// creation id is passed as USER_CREATION_ID.
			creationId = insert(con, "INSERT INTO FcBulkObjectCreationDetails (DOMAIN_NAME) VALUES ('corp.test')");
			for (String name : names) {
				long indexId = insert(con, "INSERT INTO FcBulkObjectIndexDetails (OBJECT_CREATION_ID) VALUES (?)", creationId);
				insert(con, "INSERT INTO FcBulkUserSingleVals (OBJECT_INDEX_ID, OBJECT_INDEX_TYPE, SAM_ACCOUNT_NAME) VALUES (?, 1, ?)", indexId, name);
			}
		}
		AdmpInput orchestration = new AdmpInput("orchestration", null, true);
		// The orchestration input's one selected option carries the template id as its value.
		orchestration.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(new FcOption(String.valueOf(templateId), "t", true))));
		HashMap inputDetails = new HashMap();
		inputDetails.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(orchestration)));
		HashMap resultMap = new HashMap();
		resultMap.put("USER_CREATION_ID", creationId);

		// Two polls drain the two webhook calls, one per object, each waiting up to 5 s.
		new CommitOrchestrationManagement().commitRequest(resultMap, 1L, inputDetails, ResourceBundleMgr.getInstance().getBundle(), null);
		RECEIVED.poll(5, TimeUnit.SECONDS);
		RECEIVED.poll(5, TimeUnit.SECONDS);

		// Each name must have an audit row, and that row must carry a non-null status.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT STATUS FROM ADSMAuditObjs WHERE OBJECT_NAME = ?")) {
			for (String name : names) {
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(name + " is audited", rs.next());
					assertTrue(name + " has its status", rs.getString(1) != null);
				}
			}
		}
	}
}
