package com.adventnet.sym.adsm.common.webclient.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** Bulk runs from CSV through /FcBulkExecuteForm.do against the directory stand-in, with their result rows. */
public class FcBulkExecuteFormFlowTest {

	/**
	 * Container where the user and contact rows are created; entries are looked up under it by CN.
	 */
	private static final String USERS = "CN=Users,DC=corp,DC=test";
	/**
	 * Fixed UNIQUE_ID of the seeded report row; it is deleted before the insert and after the
	 * class, so every run starts with a single such row.
	 */
	private static final long CAROL_ID = 990001L;
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Port 0 lets the server choose a free port, which is read back with getListenPort for the
		// domain configuration below.
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Old rows for corp.test are removed first, so the inserts below do not add to a
			// previous run's configuration.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', " + directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// the report row a modification finds an imported user by (the sync's part)
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + CAROL_ID);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME) VALUES (?, ?, ?, 'corp.test', 'carol')")) {
				// The GUID and DN come from the directory entry itself, so the report row and the
				// directory describe the same object.
				Entry carol = directory.search("DC=corp,DC=test", com.unboundid.ldap.sdk.SearchScope.SUB, "(sAMAccountName=carol)").getSearchEntries().get(0);
				ps.setLong(1, CAROL_ID);
				ps.setString(2, ADHandler.guidToString(carol.getAttributeValueBytes("objectGUID")));
				ps.setString(3, carol.getDN());
				ps.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Removes the seeded report row; entries created by the tests go away with the
			// in-memory server.
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + CAROL_ID);
		}
		// shutDown(true) also closes connections that are still open to the directory.
		directory.shutDown(true);
	}

	/** Two users and a contact; the second user lacks its logon name: the others are in the directory, each object's result row tells its outcome. */
	@Test
	public void bulkCreation() throws Exception {
		// Base-36 milliseconds give per-run names: for example, 1000 yields "rs", so the first
		// logon name becomes "abrs".
		String tag = Long.toString(System.currentTimeMillis(), 36);
		// Template category 5 is used for the user rows and 1 for the contact row; the second user
		// row leaves sAMAccountName empty between its two commas.
		long users = call("importAndExecute", "templateCategoryId", "5", "domainName", "corp.test", "commonContainerName", USERS,
				"csvData", "givenName,sn,name,sAMAccountName,title\nAnna,Berg" + tag + ",Anna Berg " + tag + ",ab" + tag + ",Buyer\nCarl,Dahl" + tag + ",Carl Dahl " + tag + ",,Buyer\n").getLong("objectCreationId");
		long contacts = call("importAndExecute", "templateCategoryId", "1", "domainName", "corp.test", "commonContainerName", USERS,
				"csvData", "givenName,sn,name,mail\nEva,Fors,Eva Fors " + tag + ",eva." + tag + "@partner.example\n").getLong("objectCreationId");

		JSONArray userResults = results(users);
		// The assertions take result rows in CSV order: index 0 is the complete user and index 1
		// is the row without a logon name.
		assertEquals(2, userResults.length());
		assertEquals("SUCCESS", userResults.getJSONObject(0).getString("status"));
		assertEquals("SEVERE", userResults.getJSONObject(1).getString("status"));
		// The expected text is the attribute's display name from the resource bundle, so the check
		// follows whichever locale the bundle loads.
		String logonName = ResourceBundleMgr.getInstance().getBundle().getString("admp.common.attrib_disp_name.sam_name");
		assertTrue(userResults.getJSONObject(1).getString("message"), userResults.getJSONObject(1).getString("message").contains(logonName));
		assertEquals("SUCCESS", results(contacts).getJSONObject(0).getString("status"));

		Entry anna = directory.getEntry("CN=Anna Berg " + tag + "," + USERS);
		assertTrue(anna.hasObjectClass("user"));
		assertEquals("ab" + tag, anna.getAttributeValue("sAMAccountName"));
		assertEquals("Buyer", anna.getAttributeValue("title"));
		// The failed row leaves no entry in the directory.
		assertNull(directory.getEntry("CN=Carl Dahl " + tag + "," + USERS));
		assertTrue(directory.getEntry("CN=Eva Fors " + tag + "," + USERS).hasObjectClass("contact"));
	}

	/** Groups from a CSV: each in the directory with its description, its result row telling so. */
	@Test
	public void bulkGroupCreation() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		// Category 7 with OU=Groups as the container; the group is then found there by its CN.
		long run = call("importAndExecute", "templateCategoryId", "7", "domainName", "corp.test", "commonContainerName", "OU=Groups,DC=corp,DC=test",
				"csvData", "name,sAMAccountName,description\nLeads " + tag + ",leads" + tag + ",Sales leads\n").getLong("objectCreationId");
		assertEquals("SUCCESS", results(run).getJSONObject(0).getString("status"));
		Entry group = directory.getEntry("CN=Leads " + tag + ",OU=Groups,DC=corp,DC=test");
		assertTrue(group.hasObjectClass("group"));
		assertEquals("Sales leads", group.getAttributeValue("description"));
	}

	/** Users named by logon name get the CSV's selected columns (title, department); a name no user has is reported not found. */
	@Test
	public void bulkModification() throws Exception {
		String title = "Lead " + Long.toString(System.currentTimeMillis(), 36);
		// keyLdapName names the column that finds each user, and selectedLdapNames limits the
		// written attributes to title and department; the second row names a logon name that no
		// user has.
		long run = call("importAndExecute", "templateCategoryId", "6", "domainName", "corp.test", "keyLdapName", "sAMAccountName", "selectedLdapNames", "[\"title\",\"department\"]",
				"csvData", "sAMAccountName,title,department\ncarol," + title + ",Sales\nnobody," + title + ",Sales\n").getLong("objectCreationId");
		JSONArray results = results(run);
		assertEquals("SUCCESS", results.getJSONObject(0).getString("status"));
		assertEquals("SEVERE", results.getJSONObject(1).getString("status"));
		// The user is found by logon name, as in start, to read back the values the run wrote.
		Entry carol = directory.search("DC=corp,DC=test", com.unboundid.ldap.sdk.SearchScope.SUB, "(sAMAccountName=carol)").getSearchEntries().get(0);
		assertEquals(title, carol.getAttributeValue("title"));
		assertEquals("Sales", carol.getAttributeValue("department"));
	}

	/** The result rows of a run once none is staged any more. */
	private static JSONArray results(long objectCreationId) throws Exception {
		// Waits at most 30 seconds, polling every 200 ms; after the deadline the rows are returned
		// as they are, staged or empty, and the callers' assertions report the failure.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			JSONArray objects = call("getBulkStatus", "objectCreationId", String.valueOf(objectCreationId)).getJSONArray("objects");
			// An empty list counts as not done, since the run's rows may not exist yet; a single
			// STAGED row keeps the whole run waiting.
			boolean done = objects.length() > 0;
			for (int i = 0; i < objects.length(); i++) {
				done = done && !"STAGED".equals(objects.getJSONObject(i).optString("status"));
			}
			if (done || System.currentTimeMillis() > end) {
				return objects;
			}
			Thread.sleep(200);
		}
	}

	/** A request to /FcBulkExecuteForm.do?methodToCall=method of the administrator's session; the JSON it answers. */
	private static JSONObject call(String method, String... params) throws Exception {
		ServletCalls calls = new ServletCalls();
		// Each call builds a fresh ServletCalls with the administrator's login id in the session,
		// so calls share no state but the database.
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		return new JSONObject(calls.dispatch(FcBulkExecuteFormFlow.class, "/FcBulkExecuteForm.do", method, params));
	}
}
