/*
 * Checks how Microsoft 365 user and mailbox work is carried out for AD users. One test goes
 * through the bulk form handler and the created-account result table; the other two call a
 * workflow listener's commit step directly and watch what it sends out. Class setup clears earlier
 * configuration of corp.test and the tenant, starts the Graph server from GraphStandIn on a free
 * port and links the tenant to it, then looks up the tenant's WAAD domain id that linkTenant and
 * the checks reuse. Tests insert user rows under fixed ids, which are removed after the class. The
 * mailbox test points the Exchange Online URL at a local HTTP server and restores the hosts
 * configuration file afterwards.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations;
import com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowCommitListener;
import com.manageengine.ads.fw.logforward.LogForwarderAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GraphStandIn;

/** Microsoft 365 accounts made for AD users through /FcExecuteForm.do, in the Graph stand-in's tenant linked to corp.test. */
public class CreateO365UserForADUserTest {

	/**
	 * UNIQUE_ID of the first test's user; the second test uses the next id, and both setup and
	 * cleanup delete both ids.
	 */
	private static final long ZOE_ID = 990131L;
	private static final String TENANT = "corptest.onmicrosoft.com";
	/**
	 * One administrator session shared by every call in the class.
	 */
	private static final ServletCalls SESSION = ServletCalls.asAdmin();
	private static GraphStandIn graph;
	/**
	 * Set once the tenant is linked; read by linkTenant, by the display name lookup and for the
	 * ADSMWAADDomains row.
	 */
	private static Long waadId;

	@BeforeClass
	public static void linkTheTenant() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		graph = new GraphStandIn();
		// listen(0) binds a free port and returns it, and that port is handed on when linking the
		// tenant.
		int port = graph.listen(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// the tenant as a fresh database has it: not configured (other tests configure it their own way)
			st.executeUpdate("DELETE FROM O365Accounts WHERE TENANT_NAME = '" + TENANT + "'");
			st.executeUpdate("DELETE FROM ADSMWAADDomainConfiguration WHERE WAAD_TENANT_ID = '" + TENANT + "'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			// Rows left by an earlier run for both tests' ids are removed, so the inserts in the
			// tests do not clash with them.
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID IN (" + ZOE_ID + ", " + (ZOE_ID + 1) + ")");
			// The domain row is recreated without a PORT; the tests take their AD users from
			// ADSMUserGeneralDetails rows they insert.
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', TRUE)");
		}
		// the tenant as the start links it when the Graph stand-in listens
		Properties standIns = new Properties();
		// The link's settings come from conf/standins.conf under server.home, and setup fails if
		// that file cannot be read.
		try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/standins.conf"))) {
			standIns.load(in);
		}
		ADMPStartupListener.linkGraphStandIn(standIns, port);
		// Looked up only after linking, since the tenant's configuration rows were deleted above.
		waadId = O365MgmtHandler.getWaadDomainId(TENANT);
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID IN (" + ZOE_ID + ", " + (ZOE_ID + 1) + ")");
		}
		graph.stop();
	}

	/** A synced AD user picked in the directory view gets an account named by its logon name in the tenant's domain, with its directory values; its result row holds the new account's id. */
	@Test
	public void accountForADUser() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		// A random upper-case UUID is the user's OBJECT_GUID and also the id picked in the
		// directory view, so the result row can be found by it.
		String guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, LOGON_NAME, DISPLAY_NAME, FIRST_NAME, LAST_NAME, TITLE, IS_DELETED) VALUES (?, ?, ?, 'corp.test', ?, ?, 'Zoe Zhang', 'Zoe', 'Zhang', 'Analyst', 1)")) {
			ps.setLong(1, ZOE_ID);
			ps.setString(2, guid);
			ps.setString(3, "CN=Zoe Zhang,OU=Sales,DC=corp,DC=test");
			ps.setString(4, "zoe" + tag);
			// LOGON_NAME carries the corp.test suffix; the expected account name keeps only the
			// part before the @ and puts the tenant's name after it.
			ps.setString(5, "zoe" + tag + "@corp.test");
			ps.executeUpdate();
		}
		// The form's layout is fetched for layout and template 19 and given the tenant's name
		// under m365AccountName before it is sent back with the selection.
		JSONObject layout = call("getLayout", "layoutId", "19", "templateCategoryId", "19", "domainName", "corp.test").put("m365AccountName", TENANT);
		// View 0 with a single selected GUID, nothing deselected and checkAll off selects only
		// this user.
		JSONObject inputJson = new JSONObject().put("selectedObjectsView", "0").put("selectedObjectIds", new JSONArray().put(guid)).put("deSelectedObjectIds", new JSONArray())
				.put("checkAll", false).put("excludeChildOU", false);
		// The action answers with a generation id, and the result row is later found under that
		// id.
		long generationId = call("executeBulkMgmtAction", "layout", layout.toString(), "inputJson", inputJson.toString()).getLong("generationId");

		String[] result = null;
		long end = System.currentTimeMillis() + 30000;
		// Polls for up to 30 seconds; the loop stops once a row is read, though it still sleeps
		// 200 ms after that read.
		while (result == null && System.currentTimeMillis() < end) {
			try (Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT OBJECT_ID, USER_PRINCIPAL_NAME, MESSAGE FROM WAADCreateUserResult WHERE REPORT_GENERATION_ID = ? AND OBJECT_GUID = ?")) {
				ps.setLong(1, generationId);
				ps.setString(2, guid);
				try (ResultSet rs = ps.executeQuery()) {
					result = rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)} : null;
				}
			}
			Thread.sleep(200);
		}
		String upn = "zoe" + tag + "@" + TENANT;
		// The MESSAGE column is the assertion's message, so a failure shows the text the run
		// stored for this user.
		assertEquals(result[2], upn, result[1]);
		assertTrue(result[2], result[0] != null && !result[0].isEmpty());
		// The display name is read back from the Graph server; the property comes as a list, and
		// its first element is compared.
		assertEquals("Zoe Zhang", ((ArrayList) M365RestApiExecutor.getO365UserProperties(upn, waadId, false).get("DisplayName")).get(0));
	}

	/**
	 * An approved request of action 76 for a synced AD user, committed as its listener
	 * (CommitO365UserOperations) commits each object: the audit it forwards names the task.
	 */
	@Test
	public void theRequestsAuditNamesItsTask() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		String guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, LOGON_NAME, DISPLAY_NAME, FIRST_NAME, LAST_NAME, IS_DELETED) VALUES (?, ?, 'CN=Yann Young,OU=Sales,DC=corp,DC=test', 'corp.test', ?, ?, 'Yann Young', 'Yann', 'Young', 1)")) {
			ps.setLong(1, ZOE_ID + 1);
			ps.setString(2, guid);
			ps.setString(3, "yann" + tag);
			ps.setString(4, "yann" + tag + "@corp.test");
			ps.executeUpdate();
		}
		// the tenant's domain, as its domain list holds it
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Any earlier row for the tenant's id is replaced, so one domain entry maps waadId to
			// TENANT.
			st.executeUpdate("DELETE FROM ADSMWAADDomains WHERE WAAD_DOMAIN_ID = " + waadId);
			st.executeUpdate("INSERT INTO ADSMWAADDomains (WAAD_DOMAIN_ID, DOMAIN_NAME) VALUES (" + waadId + ", '" + TENANT + "')");
		}
		CommitO365UserOperations listener = new CommitO365UserOperations();
		// The listener receives the tenant through a field set by reflection rather than from a
		// running workflow.
		linkTenant(listener);
		HashMap result = new HashMap();
		result.put(1006, "yann" + tag + "@corp.test");
		result.put(1145, guid);
		AdmpInput input = new AdmpInput();
		input.setIsMultiple(true);
		// The request's multiple inputs name the tenant domain and mark directory sync as off.
		input.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(new FcOption(TENANT, "o365Domain"), new FcOption("false", "isDirSyncEnabled"))));
		HashMap action = new HashMap();
		action.put("REQUEST_ACTION", 76L);
		action.put("domainName", "corp.test");
		action.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
		Hashtable auditInfo = new Hashtable();
		// The object id is built from audit details for the administrator at localhost, then from
		// the object's name and domain; both are written into auditDataObj, which is also passed
		// to commit.
		auditInfo.put("object_id", HDTAuditUtil.fillAuditObjDetails(HDTAuditUtil.fillAuditDetails(CommonUtil.ADMIN_LOGIN_ID, "localhost", (Integer) null, auditDataObj, rb), "Yann Young", "corp.test", auditDataObj));
		// the audited events, as the log forwarder passes them on when no syslog server is named
		ArrayList<String> events = new ArrayList<String>();
		Logger forwarder = Logger.getLogger(LogForwarderAPI.class.getName());
		// Keeps the first parameter of each record the forwarder logs and ignores records without
		// parameters.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getParameters() != null) {
					events.add(String.valueOf(record.getParameters()[0]));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Level level = forwarder.getLevel();
		// The logger's own level filters records before its handlers see them, so it is lowered to
		// FINE, and the previous level is restored in finally.
		forwarder.setLevel(Level.FINE);
		forwarder.addHandler(handler);
		try {
			// commit is looked up by its exact parameter types and made accessible, so the test
			// can call it whatever its declared access.
			Method commit = CommitO365UserOperations.class.getDeclaredMethod("commit", HashMap.class, HashMap.class, Long.class, AdventNetResourceBundle.class, Hashtable.class, DataObject.class);
			commit.setAccessible(true);
			String message = (String) commit.invoke(listener, result, action, CommonUtil.ADMIN_LOGIN_ID, rb, auditInfo, auditDataObj);
			assertEquals(rb.getString("admp.workflow.success.status.msg.create_m365_account_for_existing_ad_user"), message);
		} finally {
			forwarder.removeHandler(handler);
			forwarder.setLevel(level);
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// The ADSMWAADDomains row exists only for this test and is removed even if commit
				// fails.
				st.executeUpdate("DELETE FROM ADSMWAADDomains WHERE WAAD_DOMAIN_ID = " + waadId);
			}
		}
		ArrayList<String> tasks = new ArrayList<String>();
		for (String event : events) {
			// Events are JSON; only those whose OBJECT_NAME is this user's logon name count, so
			// other audit traffic does not affect the check.
			if (("yann" + tag + "@corp.test").equals(new JSONObject(event).optString("OBJECT_NAME"))) {
				tasks.add(new JSONObject(event).getString("TASK"));
			}
		}
		// Comparing with a one-element list requires exactly one such event and requires its TASK
		// to be the create-account option's text.
		assertEquals(Arrays.asList(rb.getString("admp.reports.report_actions.create_request.options.create_m365_account")), tasks);
	}

	/**
	 * Approved mailbox permission changes (action 79) committed as their listener
	 * (CommitO365MailboxOperations) commits each: full access is added with auto-mapping when the
	 * request leaves it enabled, also after a set without full access, and without it when the
	 * request asks to disable it.
	 */
	@Test
	public void mailboxPermissionsFollowTheAutoMappingChoice() throws Exception {
		// an Exchange Online gateway of the test that keeps the scripts it is sent
		ArrayList<String> scripts = new ArrayList<String>();
		// Bound to loopback on a free port; that port is written into hosts.conf below.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", exchange -> {
			// Each request body is JSON whose script field holds the command text; the reply is
			// status 200 with an empty output array.
			scripts.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("script"));
			byte[] body = new JSONObject().put("output", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		gateway.start();
		File hostsConf = new File(System.getProperty("server.home"), "conf/hosts.conf");
		// The whole file is saved before the URL line is appended, so writing these bytes back in
		// finally undoes the change exactly.
		byte[] hostsBefore = Files.readAllBytes(hostsConf.toPath());
		// The line starts with a newline so that it stays separate even if the file does not end
		// with one.
		Files.write(hostsConf.toPath(), ("\nexchange.online.url=http://127.0.0.1:" + gateway.getAddress().getPort() + "/\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		ArrayList<String> autoMappings = new ArrayList<String>();
		try {
			JSONObject read = new JSONObject().put("permId", new JSONArray().put(2)).put("permissions", new JSONObject().put("2", "ReadPermission"))
					.put("users", new JSONObject().put("carol@corp.test", "Carol Clark")).put("type", 0);
			JSONObject full = new JSONObject().put("permId", new JSONArray().put(1)).put("permissions", new JSONObject().put("1", "FullAccess"))
					.put("users", new JSONObject().put("bob@corp.test", "Bob Brown")).put("type", 0);
			// Three requests, in order: full access with auto-mapping left on, full access with
			// auto-mapping disabled, and a read permission followed by full access with
			// auto-mapping left on.
			FcOption[][] requests = { { new FcOption("false", "autoMappingDisable"), new FcOption(full.toString(), "mailboxPermission_1") },
					{ new FcOption("true", "autoMappingDisable"), new FcOption(full.toString(), "mailboxPermission_1") },
					{ new FcOption("false", "autoMappingDisable"), new FcOption(read.toString(), "mailboxPermission_1"), new FcOption(full.toString(), "mailboxPermission_2") } };
			for (FcOption[] request : requests) {
				// A new listener per request, each given the tenant, so state kept on a listener
				// cannot carry over to the next request.
				CommitO365MailboxOperations listener = new CommitO365MailboxOperations();
				linkTenant(listener);
				HashMap result = new HashMap();
				result.put(17001, "alice@corp.test");
				result.put(17004, "alice@corp.test");
				AdmpInput input = new AdmpInput();
				input.setIsMultiple(true);
				input.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(request)));
				HashMap action = new HashMap();
				action.put("REQUEST_ACTION", 79L);
				action.put("domainName", "corp.test");
				action.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Hashtable auditInfo = new Hashtable();
				auditInfo.put("object_id", HDTAuditUtil.fillAuditObjDetails(HDTAuditUtil.fillAuditDetails(CommonUtil.ADMIN_LOGIN_ID, "localhost", (Integer) null, auditDataObj, rb), "alice@corp.test", "corp.test", auditDataObj));
				// Only this request's scripts are scanned below, while autoMappings keeps growing
				// across requests in order.
				scripts.clear();
				Method commit = CommitO365MailboxOperations.class.getDeclaredMethod("commit", HashMap.class, HashMap.class, Long.class, AdventNetResourceBundle.class, Hashtable.class, DataObject.class);
				commit.setAccessible(true);
				commit.invoke(listener, result, action, CommonUtil.ADMIN_LOGIN_ID, rb, auditInfo, auditDataObj);
				for (String script : scripts) {
					// Takes the token after -AutoMapping: for example, "-AutoMapping $True" adds
					// "$True", and a script without the switch adds nothing.
					Matcher autoMapping = Pattern.compile("-AutoMapping (\\S+)").matcher(script);
					while (autoMapping.find()) {
						autoMappings.add(autoMapping.group(1));
					}
				}
			}
		} finally {
			// Restored even if a commit fails, so later tests read the original hosts
			// configuration.
			Files.write(hostsConf.toPath(), hostsBefore);
			gateway.stop(0);
		}
		// The values are checked as one list in request order, so an extra or missing -AutoMapping
		// switch in any script fails the check as surely as a wrong flag.
		assertEquals(Arrays.asList("$True", "$False", "$False", "$True"), autoMappings);
	}

	/** Gives the listener the test tenant, as the workflow hands a Microsoft 365 request's listener its tenant. */
	private static void linkTenant(WorkFlowCommitListener listener) throws Exception {
		Hashtable tenant = new Hashtable();
		tenant.put("tenantId", TENANT);
		tenant.put("waadDomainId", waadId);
		// The field is declared on WorkFlowCommitListener, so it is looked up there and not on the
		// subclass; its name is used as it stands.
		Field operations = WorkFlowCommitListener.class.getDeclaredField("O365OprerationMap");
		operations.setAccessible(true);
		operations.set(listener, tenant);
	}

	/** A request to /FcExecuteForm.do?methodToCall=method of the administrator's session; the JSON it answers. */
	private static JSONObject call(String method, String... params) throws Exception {
		// All calls go through the shared SESSION, so they run as the same administrator session.
		return new JSONObject(SESSION.dispatch(FcExecuteFormFlow.class, "/FcExecuteForm.do", method, params));
	}
}
