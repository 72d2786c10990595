/*
 * Exercises an orchestration profile end to end, against the database and an in-memory LDAP
 * directory started on a free port. Setup points the corp.test domain at that directory and stores
 * frank's details under FRANK_ID, using the GUID and DN read from the directory. It also disables
 * every other profile and writes a shell script into the server's Scripts folder. The test builds
 * a two-block template, an audit row for frank, and a profile whose rule matches ACTION. After the
 * screen's licence refusal, it saves the profile through OrchestrationProfileHandler and runs
 * OrchestrationTrigger once with another action and once with ACTION. It then checks the script
 * output, the deletion, and that a refused edit keeps the stored links.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.automation.orchestration.OrchestrationProfileAction;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/**
 * A profile posted to the profile screen (no licence is installed: the screen refuses it), saved as
 * the screen's handler saves it and listed by the screen, then run by the trigger after an audited action
 * on a user of the directory stand-in: its template's blocks run in order, a script through the
 * local shell with the user's logon name, then the deletion of the user from the directory.
 */
public class OrchestrationProfileTest {

	/**
	 * Fixed UNIQUE_ID of frank's row. Setup deletes it before inserting, so a row left over by an
	 * earlier run cannot clash.
	 */
	private static final long FRANK_ID = 990107L;
	/**
	 * The action the profile's rule matches; ACTION + 1 serves as the action that must not match.
	 */
	private static final int ACTION = 5001;
	private static InMemoryDirectoryServer directory;
	private static String frankGuid;
	private static String frankDn;
	private static File script;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		directory = DomainControllerStandIn.start(0);
		// Frank is looked up by sAMAccountName under the naming context, and get(0) throws if no
		// such entry exists.
		Entry frank = directory.search("DC=corp,DC=test", SearchScope.SUB, "(sAMAccountName=frank)").getSearchEntries().get(0);
		// The GUID in guidToString's string form is also written to the audit object row. It links
		// the audit, the user details and the directory entry.
		frankGuid = ADHandler.guidToString(frank.getAttributeValueBytes("objectGUID"));
		frankDn = frank.getDN();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + FRANK_ID);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME) VALUES (?, ?, ?, 'corp.test', 'frank')")) {
				ps.setLong(1, FRANK_ID);
				ps.setString(2, frankGuid);
				ps.setString(3, frankDn);
				ps.executeUpdate();
			}
			// the other enabled profiles of the database do not take part
			st.executeUpdate("UPDATE OrchestrationProfile SET IS_ENABLED = FALSE");
		}
		// The script is written under server.dir/Scripts, and the script block names it by file
		// name alone.
		File scripts = new File(System.getProperty("server.dir"), "Scripts");
		scripts.mkdirs();
		script = new File(scripts, "note.sh");
		// the block quotes each argument as a Windows command line would; the script takes the quotes off
		Files.write(script.toPath(), "a=$(printf '%s' \"$1\" | tr -d '\"'); f=$(printf '%s' \"$2\" | tr -d '\"'); printf '%s\\n' \"$a\" >> \"$f\"\n".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + FRANK_ID);
		}
		// Passing true also closes any client connections still open.
		directory.shutDown(true);
	}

	/**
	 * Binds values in order to the ? markers and returns the first generated key, or 0 when the
	 * insert yields none.
	 */
	private static long insert(Connection con, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0L;
			}
		}
	}

	/**
	 * Returns the first column of the single result row, as for SELECT COUNT(*).
	 */
	private static int count(String sql, Object... values) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** A call of the profile screen (/OrchestrationProfile) by the administrator; its JSON answer. */
	private static JSONObject screen(String method, String... params) throws Exception {
		// Dispatches the named method of OrchestrationProfileAction as the administrator, with
		// params given as name-value pairs. The response body must parse as one JSON object.
		return new JSONObject(ServletCalls.asAdmin().dispatch(OrchestrationProfileAction.class, "/OrchestrationProfile.do", method, params));
	}

	@Test
	public void aSavedProfileRunsItsTemplateOnTheAuditedUser() throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Creating and then deleting the file reserves a unique path with no file on it. The
		// script's append then creates the file, so it holds only what the run wrote.
		File note = File.createTempFile("note", ".txt");
		note.delete();
		String templateName = "offboard-" + System.nanoTime();
		long templateId;
		long auditId;
		long auditObjectId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			templateId = insert(con, "INSERT INTO ADSIMDataTemplate (TEMPLATE_NAME) VALUES (?)", templateName);
			// The arguments are comma-separated: the macro resolves to frank, and the second
			// argument is the note file's path.
			JSONObject scriptInputs = new JSONObject().put("script", script.getName()).put("scriptType", "sh").put("timeOut", "30").put("workingDir", "")
					.put("arguments", "%ad.SAM_ACCOUNT_NAME%," + note.getAbsolutePath());
			long scriptBlock = insert(con, "INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Script', ?, ?)", templateId,
					OrchestrationConstants.SCRIPT_EXECUTION, scriptInputs.toString());
			long deleteBlock = insert(con, "INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Delete', ?, '{}')", templateId,
					OrchestrationConstants.DELETE_USER);
			// The link from the script block to the delete block makes the script run first and
			// the deletion second.
			insert(con, "INSERT INTO ADSIMDataLink (TEMPLATE_ID, SOURCE_DBLOCK_ID, DESTINATION_DBLOCK_ID) VALUES (?, ?, ?)", templateId, scriptBlock, deleteBlock);
			// The audit row and its object row for frank (by GUID) give the trigger its audit id
			// and object id. The execution audit is later counted by that object id.
			auditId = insert(con, "INSERT INTO ADSMAuditDetails (LOGIN_ID, AUDIT_TIME, REPORT_ID, MODULE_NAME) VALUES (1, ?, ?, 'admp.common.text.user_management')", System.currentTimeMillis(), ACTION);
			auditObjectId = insert(con, "INSERT INTO ADSMAuditObjs (AUDIT_ID, OBJECT_NAME, OBJECT_GUID, OBJECT_DOMAIN, STATUS, STATUS_CODE) VALUES (?, 'frank', ?, 'corp.test', 'done', 1)", auditId,
					frankGuid);
		}

		// the profile as the screen posts it: users, a rule "the action is ACTION", the template
		JSONObject actionField = new JSONObject().put("fieldId", Long.parseLong(OrchestrationProfile.ACTION_FIELD_ID)).put("matchCriteriaId", 1)
				.put("componentVals", new JSONObject().put("isMultiple", true).put("multipleInput", new JSONArray().put(new JSONObject().put("value", String.valueOf(ACTION)).put("label", "action"))).toString());
		JSONObject rule = new JSONObject().put("ruleId", 1).put("ruleName", "on the action").put("domainName", "corp.test").put("fieldsDetails", new JSONArray().put(actionField));
		// profileId 0 goes with the first save, and the edit below reuses this object with the
		// saved id. selectedTemplateIds is a string of ids, not an array.
		JSONObject profileJson = new JSONObject().put("profileId", 0).put("profileName", "offboarding-" + System.nanoTime()).put("description", "").put("selectedCategoryId", 1)
				.put("ruleCriteria", new JSONObject().put("rulesList", new JSONArray().put(rule))).put("selectedTemplateIds", String.valueOf(templateId));
		String profileName = profileJson.getString("profileName");
		JSONObject refused = screen("saveProfile", "params", profileJson.toString());
		assertEquals("no licence: the screen refuses the profile", -1, refused.getInt("statusCode"));
		assertEquals(rb.getString("admp.orch.license_error"), refused.getString("statusMessage"));
		// getProfileId gives 0 for the name, which shows the refused profile was not stored.
		assertEquals(0L, OrchestrationProfileHandler.getProfileId(profileName).longValue());

		// behind the licence check, saved as the screen's handler saves it, and listed by the screen
		Properties saved = OrchestrationProfileHandler.addProfileDetails(profileJson, 1L, rb);
		// Properties holds strings, so the constant is compared in its string form.
		assertEquals(String.valueOf(OrchestrationConstants.CREATE_TEMPLATE_SUCCESS), saved.getProperty("statusCode"));
		long profileId = Long.parseLong(saved.getProperty("profileId"));
		assertEquals(1, count("SELECT COUNT(*) FROM OrchestrationProfileVsTemplate WHERE ORCHESTRATION_PROFILE_ID = ? AND TEMPLATE_ID = ?", profileId, templateId));
		JSONObject view = screen("listProfiles");
		// The screen still reports no licence, yet the profile saved behind the check is listed.
		assertEquals(false, view.getBoolean("isLicensed"));
		// The search by the unique profile name must find exactly this profile.
		JSONArray listed = screen("listOrchestrationProfileRows", "params", new JSONObject().put("searchText", profileName).toString()).getJSONArray("resultList");
		assertEquals(1, listed.length());
		assertEquals(profileId, listed.getJSONObject(0).getLong("uniqueId"));
		assertEquals(templateName, listed.getJSONObject(0).getJSONObject("ASSOCIATED_TEMPLATES").getJSONArray("values").getString(0));

		// Maps the object name frank to an empty table, and both trigger runs receive it.
		Hashtable nameVsDetails = new Hashtable();
		nameVsDetails.put("frank", new Hashtable());
		// another action: the rule does not hold, nothing runs
		new OrchestrationTrigger(new ArrayList<Long>(Arrays.asList(auditId)), new ArrayList<Long>(Arrays.asList(auditObjectId)), null, Integer.valueOf(1), nameVsDetails, 1L,
				Integer.valueOf(ACTION + 1), "corp.test", rb).run();
		// run() is called directly, so the trigger works on this thread before the checks. No
		// execution audit row and frank still present show that the rule kept the template from
		// running.
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMOrchestrationExecutionAudit WHERE OBJECT_ID = ?", auditObjectId));
		assertTrue(directory.getEntry(frankDn) != null);

		// Same audit and object ids, now with ACTION, so the rule holds and the template runs.
		new OrchestrationTrigger(new ArrayList<Long>(Arrays.asList(auditId)), new ArrayList<Long>(Arrays.asList(auditObjectId)), null, Integer.valueOf(1), nameVsDetails, 1L,
				Integer.valueOf(ACTION), "corp.test", rb).run();

		// Joins executions to the execution audit by object id; exactly one execution for frank's
		// object must have STATUS 2.
		assertEquals("the run of the template ended successfully", 1,
				count("SELECT COUNT(*) FROM ADSIMExecution e JOIN ADSMOrchestrationExecutionAudit a ON a.EXECUTION_ID = e.EXECUTION_ID WHERE a.OBJECT_ID = ? AND e.STATUS = 2", auditObjectId));
		assertEquals("first the script, with the user's logon name", "frank", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8).trim());
		assertEquals("then the user is deleted from the directory", null, directory.getEntry(frankDn));
		assertEquals("(a deleted object, as a domain controller keeps it)", 1, directory.search("CN=Deleted Objects,DC=corp,DC=test", SearchScope.SUB, "(&(sAMAccountName=frank)(isDeleted=TRUE))").getEntryCount());
		// Also asserts that the file existed, and leaves no note file behind.
		assertTrue(note.delete());

		// an edit that the database refuses (a description past its 1000 characters) keeps the stored rule and template
		Properties edited = OrchestrationProfileHandler.addProfileDetails(profileJson.put("profileId", profileId).put("description", StringUtils.repeat('x', 1001)), 1L, rb);
		assertEquals(String.valueOf(OrchestrationConstants.EDIT_TEMPLATE_FAILURE), edited.getProperty("statusCode"));
		// After the failed edit, both the template link and the single criteria row are still
		// there.
		assertEquals(1, count("SELECT COUNT(*) FROM OrchestrationProfileVsTemplate WHERE ORCHESTRATION_PROFILE_ID = ? AND TEMPLATE_ID = ?", profileId, templateId));
		assertEquals(1, count("SELECT COUNT(*) FROM OrchestrationProfileVsCriteria WHERE ORCHESTRATION_PROFILE_ID = ?", profileId));
	}
}
