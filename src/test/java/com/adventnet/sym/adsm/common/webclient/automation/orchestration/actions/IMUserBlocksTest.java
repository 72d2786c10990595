/*
 * Runs orchestration templates of a single block each on the user dave in an in-memory LDAP
 * directory, as the audit trigger does, then checks the directory and the audit tables. start
 * registers the corp.test domain at the directory's port and a report row for dave with a fixed
 * UNIQUE_ID. run writes a template, its block and an audit record of a change to dave, passes them
 * to OrchestrationUtil.executeTemplate, and polls the execution until it leaves the running state.
 * The tests treat status 2 as success and 3 as failure. syncUserToOtherDomain adds a second
 * domain, branch.test, rooted in an OU of the same directory, and stop removes it.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** The user blocks of an orchestration template, run by the trigger on a user of the directory stand-in. */
public class IMUserBlocksTest {

	/**
	 * Fixed UNIQUE_ID of dave's report row; the copy in branch.test is stored as DAVE_ID + 1.
	 */
	private static final long DAVE_ID = 990121L;
	private static InMemoryDirectoryServer directory;
	/**
	 * dave's objectGUID in the text form that ADHandler.guidToString gives; this is the value
	 * written to and matched against OBJECT_GUID columns.
	 */
	private static String daveGuid;
	private static String daveDn;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// The domain rows below take the port from getListenPort, so they follow whichever port
		// the directory actually listens on.
		directory = DomainControllerStandIn.start(0);
		Entry dave = directory.search("DC=corp,DC=test", SearchScope.SUB, "(sAMAccountName=dave)").getSearchEntries().get(0);
		daveGuid = ADHandler.guidToString(dave.getAttributeValueBytes("objectGUID"));
		daveDn = dave.getDN();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Deleting before inserting lets the class run again against a database that still
			// holds rows from an earlier run.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + DAVE_ID);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME) VALUES (?, ?, ?, 'corp.test', 'dave')")) {
				ps.setLong(1, DAVE_ID);
				ps.setString(2, daveGuid);
				ps.setString(3, daveDn);
				ps.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// branch.test rows are removed along with dave's, because syncUserToOtherDomain leaves
			// behind its domain, controller and copy rows; the corp.test configuration is kept.
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + DAVE_ID + " OR DOMAIN_NAME = 'branch.test'");
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'branch.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'branch.test'");
		}
		directory.shutDown(true);
	}

	/**
	 * Runs one insert with positional values and returns the first generated key, or 0 when the
	 * driver returns no key.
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

	/** Runs a template of one block (handler, inputs) on dave after an audited change (LDAP name, value, ...), as the trigger does; the status of the run. */
	private static int run(String handler, JSONObject inputs, String... changes) throws Exception {
		long templateId;
		long auditId;
		long auditObjectId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			// nanoTime keeps template names distinct between calls.
			templateId = insert(con, "INSERT INTO ADSIMDataTemplate (TEMPLATE_NAME) VALUES (?)", "user-block-" + System.nanoTime());
			insert(con, "INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Block', ?, ?)", templateId, handler, inputs.toString());
			// REPORT_ID 5001 matches the report id "5001" passed to executeTemplate below.
			auditId = insert(con, "INSERT INTO ADSMAuditDetails (LOGIN_ID, AUDIT_TIME, REPORT_ID, MODULE_NAME) VALUES (1, ?, 5001, 'admp.common.text.user_management')", System.currentTimeMillis());
			auditObjectId = insert(con, "INSERT INTO ADSMAuditObjs (AUDIT_ID, OBJECT_NAME, OBJECT_GUID, OBJECT_DOMAIN, STATUS, STATUS_CODE) VALUES (?, 'dave', ?, 'corp.test', 'done', 1)", auditId, daveGuid);
			// changes are read as (LDAP name, value) pairs; the i + 1 < length test ignores a
			// trailing unpaired element.
			for (int i = 0; i + 1 < changes.length; i += 2) {
				insert(con, "INSERT INTO ADSMAuditObjProps (OBJECT_ID, PROP_LDAP_NAME, PROP_VALUE) VALUES (?, ?, ?)", auditObjectId, changes[i], changes[i + 1]);
			}
		}
		// The details map is keyed by the object name dave and holds an empty table.
		Hashtable nameVsDetails = new Hashtable();
		nameVsDetails.put("dave", new Hashtable());
		// The audit record and object just written are read back as a DataObject and handed to the
		// run as its triggering audit.
		DataObject audit = OrchestrationUtil.getAuditDataObject(new ArrayList<Long>(Arrays.asList(auditId)), new ArrayList<Long>(Arrays.asList(auditObjectId)));
		Long executionId = OrchestrationUtil.executeTemplate(nameVsDetails, "5001", templateId, daveGuid, 1L, 1, "corp.test", daveDn, ResourceBundleMgr.getInstance().getBundle(), audit,
				auditObjectId, OrchestrationConstants.EXECUTION_AUDIT_EDA, null, null);
		// Polls every 100 ms for up to 30 s. After the deadline the last status is returned as it
		// is, possibly still the running one, so the caller's assertion fails instead of the loop
		// waiting forever.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Object status = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0)).getFirstValue("ADSIMExecution", "STATUS");
			if (!Integer.valueOf(IMUtil.STATUS_RUNNING).equals(status) || System.currentTimeMillis() > end) {
				return (Integer) status;
			}
			Thread.sleep(100);
		}
	}

	/** The webhook mapping's values (macros parsed) go to the user; the same values again change nothing and still succeed; no mapping fails. */
	@Test
	public void modifyUserByMapping() throws Exception {
		// Each mapping entry pairs an LDAP attribute with a value. The macro %ad.SAM_ACCOUNT_NAME%
		// resolves to dave's logon name, so department becomes dave-desk.
		JSONArray mapping = new JSONArray().put(new JSONObject().put("ldap", "title").put("param", "Buyer")).put(new JSONObject().put("ldap", "department").put("param", "%ad.SAM_ACCOUNT_NAME%-desk"));
		JSONObject inputs = new JSONObject().put("modifyByType", "modify_by_webhook").put("webhookParamMapping", mapping.toString());
		assertEquals(2, run(OrchestrationConstants.MODIFY_USER, inputs));
		Entry dave = directory.getEntry(daveDn);
		assertEquals("Buyer", dave.getAttributeValue("title"));
		assertEquals("dave-desk", dave.getAttributeValue("department"));
		// A second run with the same values still reports 2.
		assertEquals(2, run(OrchestrationConstants.MODIFY_USER, inputs));
		// put replaces the mapping inside inputs itself with an empty array, and that run gives 3.
		assertEquals(3, run(OrchestrationConstants.MODIFY_USER, inputs.put("webhookParamMapping", "[]")));
	}

	/**
	 * A change audited on dave goes to his account of the other domain (branch.test, the Branch OU
	 * of the stand-in): without that account nothing is done unless creation is on, which creates
	 * it, then the next run modifies it.
	 */
	@Test
	public void syncUserToOtherDomain() throws Exception {
		// Clearing branch.test first stops the inserts below from clashing with rows left by an
		// earlier run.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'branch.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'branch.test'");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'branch.test'");
			// branch.test points at the same directory and port with OU=Branch as its naming
			// context, so its users live under that OU.
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('branch.test', 'branch.test', 'OU=Branch,DC=corp,DC=test', "
					+ directory.getListenPort() + ", FALSE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('branch.test', '127.0.0.1', 1)");
		}
		// The OU and its Users container must exist before a user can be created at the DN held in
		// copy.
		directory.add("dn: OU=Branch,DC=corp,DC=test", "objectClass: top", "objectClass: organizationalUnit", "ou: Branch");
		directory.add("dn: CN=Users,OU=Branch,DC=corp,DC=test", "objectClass: top", "objectClass: container", "cn: Users");
		String copy = "CN=dave,CN=Users,OU=Branch,DC=corp,DC=test";
		// First settings: modify when the account exists, no creation. The template ids are passed
		// as the strings "6" and, later, "5".
		JSONObject settings = new JSONObject().put("MODIFY_USER_WHEN_EXISTS", true).put("MODIFICATION_TEMPLATE_ID", "6").put("selectAttributeToModifySync", new JSONArray().put("ALL"));
		JSONObject inputs = new JSONObject().put("modify_template_domain", "branch.test").put("sync_settings", settings.toString());
		// The run reports 2 even though nothing is written, as the next assertion checks.
		assertEquals(2, run(OrchestrationConstants.SYNC_USER, inputs, "title", "Branch Buyer"));
		assertEquals("without an account in branch.test and no creation, nothing is done", null, directory.getEntry(copy));

		// settings is changed in place and then written back into inputs, because inputs holds it
		// only as a string.
		settings.put("AUTO_CREATE_USER", true).put("CREATION_TEMPLATE_ID", "5").put("selectAttributeToCreateSync", new JSONArray().put("ALL"));
		inputs.put("sync_settings", settings.toString());
		assertEquals(2, run(OrchestrationConstants.SYNC_USER, inputs, "title", "Branch Buyer"));
		assertEquals("Branch Buyer", directory.getEntry(copy).getAttributeValue("title"));
		assertEquals("dave", directory.getEntry(copy).getAttributeValue("sAMAccountName"));
		// the report row the next run finds the copy by (the sync's part: its run reads GUIDs only)
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, IS_DELETED) VALUES (?, ?, ?, 'branch.test', 'dave', 1)")) {
			// The copy's row has its own UNIQUE_ID and the GUID read from the directory entry, so
			// the next run can find the copy by GUID.
			ps.setLong(1, DAVE_ID + 1);
			ps.setString(2, ADHandler.guidToString(directory.getEntry(copy).getAttributeValueBytes("objectGUID")));
			ps.setString(3, copy);
			ps.executeUpdate();
		}

		// The third run must modify the existing copy rather than create another one, and dave's
		// own entry must keep its title.
		assertEquals(2, run(OrchestrationConstants.SYNC_USER, inputs, "title", "Branch Lead"));
		assertEquals("Branch Lead", directory.getEntry(copy).getAttributeValue("title"));
		assertEquals(false, "Branch Lead".equals(directory.getEntry(daveDn).getAttributeValue("title")));
	}

	/** A reset to the logon name: the technician audit of the block shows a mask, not the password. */
	@Test
	public void resetPasswordIsMaskedInTheAudit() throws Exception {
		long before;
		// Highest audit object id before the run; COALESCE gives 0 on an empty table, so every
		// object written later is counted.
		try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT COALESCE(MAX(OBJECT_ID), 0) FROM ADSMAuditObjs")) {
			rs.next();
			before = rs.getLong(1);
		}
		// sameAsUser sets the password to the logon name, dave, which is the value the check below
		// looks for.
		assertEquals(2, run(IMResetPasswordHandler.class.getName(), new JSONObject().put("reset_password", "sameAsUser")));
		try (Connection con = RelationalAPI.getInstance().getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ADSMAuditObjProps WHERE PROP_LDAP_NAME = 'password' AND PROP_VALUE = 'dave' AND OBJECT_ID > " + before)) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
