/*
 * Drives BulkMgmtAction through HandlerDispatchAction against corp.test and checks the directory
 * entries each run changes. start registers corp.test with an encrypted admin password and the
 * in-memory directory's port. Objects are chosen either from a CSV uploaded through csvImport,
 * whose rows are then selected by CSV_UNIQUE_ID, or from synced report rows selected by UNIQUE_ID.
 * applyAction starts a run, and waitForRun polls getLiveUpdateDetails until the run completes.
 * call puts the current loginId into the session before every dispatch. mailboxRights points the
 * server at a local ExchangeStandIn through a copied server home, and the last test calls
 * ModifyGroupAttributeListener directly.
 */
package com.adventnet.sym.adsm.common.webclient.bulkMgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.BulkMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MailboxRightsAction;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyGroupAttributeListener;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;
import standin.ExchangeStandIn;

/** Bulk runs through /BulkMgmt.do (BulkMgmtAction) on the directory stand-in, each loading the listener its report row names. */
public class BulkMgmtTest {

	private static InMemoryDirectoryServer directory;
	/**
	 * These are instance fields, and JUnit creates a new instance for each test, so a changed
	 * loginId or session map does not carry over into the next test.
	 */
	private final ServletCalls calls = new ServletCalls();
	private Long loginId = CommonUtil.ADMIN_LOGIN_ID;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, CONFIGURATION_NAMING_CONTEXT, USER_NAME, PASSWORD, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', 'CN=Configuration,DC=corp,DC=test', 'Administrator@corp.test', ?, ?, TRUE)")) {
				ps.setString(1, CommonUtil.encrypt("Adm1nPass!"));
				ps.setInt(2, directory.getListenPort());
				ps.executeUpdate();
			}
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
	}

	/**
	 * Session attributes are set on every call from the current loginId; this is how a test runs
	 * as a different technician. The mapping's parameter names BulkMgmtAction for the dispatcher,
	 * the form is passed as null, and the response body is parsed as JSON.
	 */
	private JSONObject call(String method, HttpServletRequest request) throws Exception {
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(loginId));
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(BulkMgmtAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, request, calls.response());
		return new JSONObject(calls.body());
	}

	/** An uploaded CSV as the security filter hands it to the action. */
	private static UploadedFileItem upload(String csv) throws Exception {
		// A dynamic proxy answers only the four Part methods the upload reads; every other method
		// returns null.
		Part part = (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class[] { Part.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getName":
				return "file";
			case "getSubmittedFileName":
				return "users.csv";
			case "getContentType":
				return "text/csv";
			case "getInputStream":
				return new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8));
			default:
				return null;
			}
		});
		// The constructor taking a Part is reached through reflection and setAccessible.
		Constructor<UploadedFileItem> constructor = UploadedFileItem.class.getDeclaredConstructor(Part.class);
		constructor.setAccessible(true);
		return constructor.newInstance(part);
	}

	private static JSONArray csvRowIds(String tableName) throws Exception {
		JSONArray ids = new JSONArray();
		// Each import gets its own table, BUMCSVImport followed by the import id; its
		// CSV_UNIQUE_IDs are the ids used to select rows.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CSV_UNIQUE_ID FROM " + tableName)) {
			while (rs.next()) {
				ids.put(rs.getLong(1));
			}
		}
		return ids;
	}

	/** The live status of a run once it is over. */
	private JSONObject waitForRun(String listenerId) throws Exception {
		// Polls every 300 ms for up to 60 s and returns the last status even if isCompleted is
		// still false, so callers assert on it.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			JSONObject live = call("getLiveUpdateDetails", calls.request("/BulkMgmt.do", "methodToCall", "getLiveUpdateDetails", "listenerId", listenerId));
			if (live.getBoolean("isCompleted") || System.currentTimeMillis() > end) {
				return live;
			}
			Thread.sleep(300);
		}
	}

	private JSONObject importCsv(String csv) throws Exception {
		// The file reaches the action as a list under the MULTIPART_FORM_REQUEST attribute, not as
		// a request part.
		HttpServletRequest upload = calls.request("/BulkMgmt.do", "methodToCall", "csvImport", "reportId", "1021");
		ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
		files.add(upload(csv));
		upload.setAttribute("MULTIPART_FORM_REQUEST", files);
		return call("csvImport", upload);
	}

	/** The unlock of the users a CSV of logon names names; the run's live status once it is over. */
	private JSONObject unlockFromCSV(String csv, int objects) throws Exception {
		JSONObject imported = importCsv(csv);
		// Passing the response as the message shows the import's errors if this fails.
		assertEquals(imported.toString(), false, imported.getBoolean("hasErrors"));
		long csvImportId = imported.getLong("csvImportId");
		// The CSV header determines the search attribute, and here it must be sAMAccountName.
		assertEquals("sAMAccountName", imported.getJSONArray("searchAttributes").getString(0));
		JSONArray rowIds = csvRowIds("BUMCSVImport" + csvImportId);
		assertEquals(objects, rowIds.length());
		// Every imported row is selected by id with checkAllUsers false, so count must equal
		// objects.
		JSONObject selected = new JSONObject().put("selectedSids", rowIds).put("deSelectedSids", new JSONArray()).put("checkAllUsers", false);
		// csvImportId and searchAttribute, together with source csvSearch below, tie the selection
		// to the imported rows.
		JSONObject params = new JSONObject().put("searchText", "").put("selectedDomain", new JSONObject().put("selectedDomain", "corp.test"))
				.put("selectedObjs", selected.toString()).put("csvImportId", csvImportId).put("searchAttribute", "sAMAccountName");
		JSONObject applied = call("applyAction", calls.request("/BulkMgmt.do", "methodToCall", "applyAction", "reportId", "1021", "source", "csvSearch", "params", params.toString()));
		assertEquals(applied.toString(), objects, applied.getInt("count"));
		return waitForRun(applied.getString("listenerId"));
	}

	/** A CSV of logon names unlocks the locked-out user it names (lockoutTime cleared); a name no user has fails as not found. */
	@Test
	public void unlockFromCSV() throws Exception {
		// Two rows: erin, who exists, and nobody, who does not; both get a message, and nobody's
		// message must not be empty.
		JSONObject live = unlockFromCSV("sAMAccountName\nerin\nnobody\n", 2);
		assertTrue(live.getBoolean("isCompleted"));
		assertEquals("0", user("erin").getAttributeValue("lockoutTime"));
		JSONObject messages = live.getJSONObject("guidVsMessages");
		assertEquals(messages.toString(), 2, messages.length());
		assertTrue(messages.toString(), messages.optString("nobody").length() > 0);
	}

	/** A technician not delegated the unlock in the domain changes nothing: the user is denied before the run. */
	@Test
	public void unlockOutsideDelegationIsDenied() throws Exception {
		// From here on, call puts this login in the session for the rest of this test.
		loginId = 7791L;
		JSONObject live = unlockFromCSV("sAMAccountName\nalice\n", 1);
		assertEquals(0, live.getInt("updatedCount"));
		String denied = ResourceBundleMgr.getInstance().getBundle().getString("admp.mgmt.common.statmsg.access_denied");
		JSONObject messages = live.getJSONObject("guidVsMessages");
		// With a single row there is a single message, read by the first key whatever that key is.
		assertEquals(messages.toString(), denied, messages.getString(messages.keys().next()));
	}

	/** A CSV whose headers name no attribute that identifies an object is refused. */
	@Test
	public void csvWithoutKeyAttribute() throws Exception {
		// The only header is title, so the import reports an error instead of producing rows.
		JSONObject imported = importCsv("title\nBuyer\n");
		assertTrue(imported.getBoolean("hasErrors"));
		assertEquals(ResourceBundleMgr.getInstance().getBundle().getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names_try_Using_keyldap"), imported.getString("errorMessage"));
	}

	/** The template the screen offers for the report (the default template of its type). */
	private long templateOf(int reportId) throws Exception {
		// The template id comes from getBulkMgmtDetails for the report in corp.test.
		JSONObject details = call("getBulkMgmtDetails", calls.request("/BulkMgmt.do", "methodToCall", "getBulkMgmtDetails", "reportId", String.valueOf(reportId), "domainName", "corp.test"));
		return details.getLong("templateId");
	}

	/** The synced users' UNIQUE_IDs by logon name (the sync the screen's list runs first). */
	private static JSONArray userIds(String... logonNames) throws Exception {
		return objectIds("ADSMUserGeneralDetails", "sAMAccountName", "SAM_ACCOUNT_NAME", logonNames);
	}

	/** The synced objects' UNIQUE_IDs of the table by the attribute's value. */
	private static JSONArray objectIds(String table, String ldapName, String column, String... values) throws Exception {
		// A sync of the table's first report type for the single LDAP attribute runs to completion
		// first, so the rows queried below exist and are current.
		ADSyncUtil.runSyncAndWaitForCompletion("corp.test", (String) ReportsUtil.getReportTypes(table).get(0), new ArrayList(Arrays.asList(ldapName)), true);
		JSONArray ids = new JSONArray();
		// One id is returned per value, in the order of values; a value with no row fails with the
		// value as the message.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT UNIQUE_ID FROM " + table + " WHERE DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1 AND " + column + " = ?")) {
			for (String value : values) {
				ps.setString(1, value);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(value, rs.next());
					ids.put(rs.getLong(1));
				}
			}
		}
		return ids;
	}

	/** The action of the report on the chosen objects with the template's inputs (the submitted values over the stored ones); the run's live status once it is over. */
	private JSONObject applyTo(int reportId, long templateId, JSONArray uiComponents, JSONArray uniqueIds) throws Exception {
		// Objects are chosen by UNIQUE_ID with source textSearch; templateId is sent as an int,
		// and uiComponents carries the submitted inputs.
		JSONObject selected = new JSONObject().put("selectedSids", uniqueIds).put("deSelectedSids", new JSONArray()).put("checkAllUsers", false);
		JSONObject params = new JSONObject().put("searchText", "").put("selectedDomain", new JSONObject().put("selectedDomain", "corp.test"))
				.put("selectedObjs", selected.toString()).put("templateId", (int) templateId).put("uiComponentDetails", uiComponents.toString());
		JSONObject applied = call("applyAction", calls.request("/BulkMgmt.do", "methodToCall", "applyAction", "reportId", String.valueOf(reportId), "source", "textSearch", "params", params.toString()));
		// count must equal the number of ids chosen.
		assertEquals(applied.toString(), uniqueIds.length(), applied.getInt("count"));
		return waitForRun(applied.getString("listenerId"));
	}

	private static Entry user(String logonName) throws Exception {
		// Returns the first entry with the logon name; a name with no entry throws an index error.
		return directory.search("DC=corp,DC=test", SearchScope.SUB, "(sAMAccountName=" + logonName + ")").getSearchEntries().get(0);
	}

	/** A typed password (the default template's type) for two users, who must change it at the next logon: both have it, with pwdLastSet 0. */
	@Test
	public void resetPassword() throws Exception {
		// Each input names a component, a parameter and a value; CHANGE_PWD_NEXT_LOGON set to true
		// is what leaves pwdLastSet at 0.
		JSONArray inputs = new JSONArray().put(new JSONObject().put("componentName", "PASSWORD").put("paramName", "VALUE").put("value", "Bulk-Reset-9"))
				.put(new JSONObject().put("componentName", "UAC_OPTIONS").put("paramName", "CHANGE_PWD_NEXT_LOGON").put("value", "true"));
		JSONObject live = applyTo(1019, templateOf(1019), inputs, userIds("carol", "dave"));
		assertTrue(live.getBoolean("isCompleted"));
		for (String logonName : new String[] { "carol", "dave" }) {
			assertEquals(live.toString(), "Bulk-Reset-9", user(logonName).getAttributeValue("userPassword"));
			assertEquals("0", user(logonName).getAttributeValue("pwdLastSet"));
		}
	}

	/** Clearing user-cannot-change-password in a reset keeps the account's other flags: dave stays a disabled normal account (514). */
	@Test
	public void clearingCannotChangePasswordKeepsTheOtherFlags() throws Exception {
		// Besides the password, the only input is CAN_NOT_CHANGE_PWD set to false.
		JSONArray inputs = new JSONArray().put(new JSONObject().put("componentName", "PASSWORD").put("paramName", "VALUE").put("value", "Bulk-Reset-9"))
				.put(new JSONObject().put("componentName", "UAC_OPTIONS").put("paramName", "CAN_NOT_CHANGE_PWD").put("value", "false"));
		JSONObject live = applyTo(1019, templateOf(1019), inputs, userIds("dave"));
		assertTrue(live.getBoolean("isCompleted"));
		assertEquals(live.toString(), "514", user("dave").getAttributeValue("userAccountControl"));
	}

	/** Two users added to a group through the add-to-groups input: the group lists both as members. */
	@Test
	public void groupMembership() throws Exception {
		String group = "CN=Sales Team,OU=Groups,DC=corp,DC=test";
		// The add-to-groups value is itself a JSON string holding an addToGroups object that maps
		// a group DN to its display name.
		JSONArray inputs = new JSONArray().put(new JSONObject().put("componentName", "ADD_TO_GROUPS").put("paramName", "addToGroups").put("value", new JSONObject().put("addToGroups", new JSONObject().put(group, "Sales Team")).toString()));
		JSONObject live = applyTo(1006, templateOf(1006), inputs, userIds("frank", "dave"));
		assertTrue(live.getBoolean("isCompleted"));
		java.util.List<String> members = Arrays.asList(directory.getEntry(group).getAttributeValues("member"));
		assertTrue(members.toString(), members.contains(user("frank").getDN()));
		assertTrue(members.toString(), members.contains(user("dave").getDN()));
	}

	/** A computer's general attributes from the default template, description and department typed: the computer has them. */
	@Test
	public void computerGeneralAttributes() throws Exception {
		JSONArray inputs = new JSONArray().put(new JSONObject().put("componentName", "description").put("paramName", "VALUE").put("value", "Bulk workstation"))
				.put(new JSONObject().put("componentName", "department").put("paramName", "VALUE").put("value", "Finance"));
		// WS002 is looked up by its name attribute in the computer table, which is synced first,
		// as the users are.
		JSONObject live = applyTo(2002, templateOf(2002), inputs, objectIds("ADSMComputerGeneralDetails", "name", "COMPUTER_NAME", "WS002"));
		assertTrue(live.getBoolean("isCompleted"));
		Entry computer = directory.getEntry("CN=WS002,OU=Workstations,DC=corp,DC=test");
		assertEquals(live.toString(), "Bulk workstation", computer.getAttributeValue("description"));
		assertEquals("Finance", computer.getAttributeValue("department"));
	}

	/**
	 * Report 1029's run on a user: the rights list the mailbox rights form (MailboxRightsAction) keeps
	 * in the session reaches the user's mailbox on the Exchange stand-in, a deny of read permission as such.
	 */
	@Test
	public void mailboxRights() throws Exception {
		ExchangeStandIn exchange = new ExchangeStandIn();
		// listen(0) returns the port the server actually got, and hosts.conf below points the
		// PowerShell URL at that port.
		int port = exchange.listen(0);
		Path home = Files.createTempDirectory("bulkhome");
		// The server home is copied so hosts.conf can be rewritten without touching the shared
		// one; server.home is switched to the copy and restored in finally.
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		// Files.write replaces hosts.conf in the copy with this single line.
		Files.write(home.resolve("conf/hosts.conf"), ("exchange.powershell.url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
		String serverHome = System.getProperty("server.home");
		System.setProperty("server.home", home.toString());
		try {
			JSONArray carol = userIds("carol");
			// the list screen syncs the report's columns before it lists the users
			ADSyncUtil.runSyncAndWaitForCompletion("corp.test", (String) ReportsUtil.getReportTypes("ADSMUserGeneralDetails").get(0), BulkMgmtUtil.getAttributeList(ReportAttributeHandler.getInstance().getViewColumn(1029, loginId)), true);
			// The SID given rights through the form; the permission query below asks about the
			// same SID.
			String bob = "S-1-5-21-1104483216-2846315601-3982310413-1106";
			ReportBean form = new ReportBean();
			// The form is placed in the session under MailboxRightsForm before the action fills
			// it, so the bulk run reads it from the same session.
			calls.sessionAttributes.put("MailboxRightsForm", form);
			ActionMapping mapping = new ActionMapping();
			mapping.setParameter("methodToCall");
			new MailboxRightsAction().execute(mapping, form, calls.request("/MailboxRights.do", "methodToCall", "addMailBoxRightAces", "domainName", "corp.test", "selectedSID", bob,
					"selectedPermissions", "131072x1", "selectedFlag", "0"), calls.response());
			JSONObject selected = new JSONObject().put("selectedSids", carol).put("deSelectedSids", new JSONArray()).put("checkAllUsers", false);
			JSONObject params = new JSONObject().put("searchText", "").put("selectedDomain", new JSONObject().put("selectedDomain", "corp.test")).put("selectedObjs", selected.toString());
			// No templateId or uiComponentDetails is sent; the rights reach the run only through
			// the session form.
			JSONObject applied = call("applyAction", calls.request("/BulkMgmt.do", "methodToCall", "applyAction", "reportId", "1029", "source", "textSearch", "params", params.toString()));
			JSONObject live = waitForRun(applied.getString("listenerId"));
			assertTrue(live.toString(), live.getBoolean("isCompleted"));
			// The check runs through ADHandler.exchangeCommand against the same local server while
			// server.home still points at the copy.
			JSONArray permissions = ADHandler.exchangeCommand(null, "Get-MailboxPermission -Identity carol -User " + bob);
			assertEquals(live.toString(), 1, permissions.length());
			assertEquals("ReadPermission", permissions.getJSONObject(0).getString("AccessRights"));
			assertTrue(permissions.getJSONObject(0).getBoolean("Deny"));
		} finally {
			// Restored before cleanup, so later tests get the original home even when an assertion
			// has failed.
			System.setProperty("server.home", serverHome);
			FileUtils.deleteQuietly(home.toFile());
			exchange.stop();
		}
	}

	/**
	 * The group-attributes listener's clear-all for a user named by a CSV row, whose membership
	 * lookup throws (the directory's GUID text has no braces): erin stays in her group, so the
	 * status must not say she was modified.
	 */
	@Test
	public void clearAllGroupsThatThrowsIsNotReportedAsDone() throws Exception {
		// The listener is used without call, so the session attributes it reads are set here.
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(loginId));
		ModifyGroupAttributeListener listener = new ModifyGroupAttributeListener();
		// init takes a request and report 1006's row; the domain and the task values from bean
		// must be set before modifyCSVUser.
		listener.init(calls.request("/BulkMgmt.do"), ReportHandler.getReportDetailsRow(1006));
		listener.setDomainName("corp.test");
		ReportBean bean = new ReportBean();
		BeanMap props = new BeanMap();
		// isRemoveAllGroup set to on, with an empty primaryGroup, asks for every group to be
		// cleared.
		props.put("isRemoveAllGroup", "on");
		props.put("primaryGroup", "");
		bean.set("props", props);
		listener.setTaskCommonValues(bean);
		Hashtable auditInfo = new Hashtable();
		auditInfo.put("object_id", 1L);
		// The user is found by an LDAP filter under the base DN, and the list names the attributes
		// fetched for it.
		String message = listener.modifyCSVUser("(sAMAccountName=erin)", bean, null, "DC=corp,DC=test", loginId, auditInfo, null,
				new ArrayList(Arrays.asList("objectGUID", "objectSid", "distinguishedName")));
		String group = "CN=Engineering Team,OU=Groups,DC=corp,DC=test";
		// erin must still be a member of Engineering Team, and the returned message must be the
		// unable-to-modify one.
		assertTrue(Arrays.asList(directory.getEntry(group).getAttributeValues("member")).contains(user("erin").getDN()));
		assertEquals(ResourceBundleMgr.getInstance().getBundle().getString("admp.mgmt.user_mgmt.grp_attribs.statmsg.Unable_to_modify_user_error"), message);
	}
}
