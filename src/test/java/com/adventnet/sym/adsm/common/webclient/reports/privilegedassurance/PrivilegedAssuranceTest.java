/*
 * Drives PrivilegedAssuranceAction through administrator sessions for a corp.test domain backed by
 * an in-memory UnboundID directory server started in setup. Setup registers three directory
 * objects in ObjectUVHCache with GUIDs read from that server and points the domain and DC
 * configuration at its port. It seeds one access path from ALICE to ADMINS over the add-member
 * relation, then clears the domain cache. Tests list, search and graph that path, add and then
 * remediate a permission on ADMINISTRATOR, and run a refresh that must derive a reset-password
 * path from a seeded permission row. clearPaths is the cleanup shared by setup and teardown.
 */
package com.adventnet.sym.adsm.common.webclient.reports.privilegedassurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** The privileged-assurance screen (/PrivilegedAssurance) over seeded access paths and the domain controller stand-in. */
public class PrivilegedAssuranceTest {

	/**
	 * Each DN must exist in the in-memory directory, because guid() and sid() read their
	 * attributes from it.
	 */
	private static final String DOMAIN = "corp.test";
	private static final String ADMINS = "CN=Domain Admins,CN=Users,DC=corp,DC=test";
	private static final String ADMINISTRATOR = "CN=Administrator,CN=Users,DC=corp,DC=test";
	private static final String ALICE = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
	private static InMemoryDirectoryServer directory;
	/**
	 * ObjectUVHCache ids of the three DNs, used as OBJECT_ID, PARENT_ID, TARGET_ID and UVH_ID in
	 * the seeded rows and in clearPaths.
	 */
	private static long adminsId;
	private static long aliceId;
	private static long administratorId;

	@BeforeClass
	public static void seed() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Must start before the ids below are made, since guid() reads the entries from this
		// server.
		directory = DomainControllerStandIn.start(0);
		// Each object is registered by its braced GUID string, its DN and the domain. The numeric
		// class argument is 2 for the group and 1 for the users, passed as given.
		adminsId = ObjectUVHCache.getInstance().getUniqueIdForObject("{" + guid(ADMINS) + "}", ADMINS, 2, DOMAIN);
		aliceId = ObjectUVHCache.getInstance().getUniqueIdForObject("{" + guid(ALICE) + "}", ALICE, 1, DOMAIN);
		administratorId = ObjectUVHCache.getInstance().getUniqueIdForObject("{" + guid(ADMINISTRATOR) + "}", ADMINISTRATOR, 1, DOMAIN);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Old corp.test rows are removed first, so the domain has one configuration that
			// points at this run's listening port.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', ?, 'Administrator@corp.test', ?, TRUE)")) {
				ps.setInt(1, directory.getListenPort());
				// The bind password is stored in the form CommonUtil.encrypt returns.
				ps.setString(2, CommonUtil.encrypt("Adm1nPass!"));
				ps.executeUpdate();
			}
			// A single DC on the loopback address with priority 1; together with PORT above it
			// reaches the in-memory server.
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// Clears paths that a previous run may have left for the same ids before inserting new
			// ones.
			clearPaths(st);
			// Domain Admins is the privileged target; Alice may add members to it
			st.executeUpdate("INSERT INTO ADSMPrivilegedObjectDetails (UVH_ID, OBJECT_NAME, OBJECT_CLASS, DOMAIN_NAME) VALUES (" + adminsId + ", 'Domain Admins', 'group', 'corp.test')");
			st.executeUpdate("INSERT INTO ADSMAccessPathNodes (OBJECT_ID, NAME, OBJECT_CLASS, DISTINGUISHED_NAME, DOMAIN_NAME) VALUES (" + adminsId + ", 'Domain Admins', 'group', '" + ADMINS + "', 'corp.test'), ("
					+ aliceId + ", 'Alice Archer', 'user', '" + ALICE + "', 'corp.test')");
			// A one-hop path: object ALICE, with ADMINS as both parent and target.
			st.executeUpdate("INSERT INTO ADSMAccessPathDetails (OBJECT_ID, PARENT_ID, TARGET_ID) VALUES (" + aliceId + ", " + adminsId + ", " + adminsId + ")");
			// Takes the generated PATH_ID by query and attaches ADD_MEMBER to every path targeting
			// ADMINS, which here is only the one just inserted.
			st.executeUpdate("INSERT INTO ADSMAccessPathRelationDetails (PATH_ID, RELATION_ID) SELECT PATH_ID, " + PrivilegedAssuranceConstants.ADD_MEMBER + " FROM ADSMAccessPathDetails WHERE TARGET_ID = " + adminsId);
		}
		// Drops cached data for corp.test, so the action reads the configuration just written.
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	@AfterClass
	public static void clear() throws Exception {
		directory.shutDown(true);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			clearPaths(st);
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	/**
	 * Relation rows go before their path rows, because the subqueries select by TARGET_ID. Then
	 * nodes, privileged objects, the synced ACE row on ADMINISTRATOR and the domain's assurance
	 * details are removed.
	 */
	private static void clearPaths(Statement st) throws Exception {
		st.executeUpdate("DELETE FROM ADSMAccessPathRelationDetails WHERE PATH_ID IN (SELECT PATH_ID FROM ADSMAccessPathDetails WHERE TARGET_ID = " + adminsId + ")");
		st.executeUpdate("DELETE FROM ADSMAccessPathDetails WHERE TARGET_ID = " + adminsId);
		st.executeUpdate("DELETE FROM ADSMBlastRadiusRelationDetails WHERE PATH_ID IN (SELECT PATH_ID FROM ADSMBlastRadiusDetails WHERE TARGET_ID IN (" + adminsId + ", " + administratorId + "))");
		st.executeUpdate("DELETE FROM ADSMBlastRadiusDetails WHERE TARGET_ID IN (" + adminsId + ", " + administratorId + ")");
		st.executeUpdate("DELETE FROM ADSMAccessPathNodes WHERE OBJECT_ID IN (" + adminsId + ", " + aliceId + ", " + administratorId + ")");
		st.executeUpdate("DELETE FROM ADSMPrivilegedObjectDetails WHERE UVH_ID IN (" + adminsId + ", " + administratorId + ")");
		st.executeUpdate("DELETE FROM ADSMObjectACEs WHERE DOMAIN_NAME = 'corp.test' AND OBJECT_GUID = '{" + guid(ADMINISTRATOR) + "}'");
		st.executeUpdate("DELETE FROM ADSMPrivilegeAssuranceDetails WHERE DOMAIN_NAME = 'corp.test'");
	}

	/**
	 * Reads the binary objectGUID of the in-memory entry and formats it with
	 * ADHandler.guidToString. A DN absent from the directory makes this fail.
	 */
	private static String guid(String dn) throws Exception {
		return ADHandler.guidToString(directory.getEntry(dn).getAttribute("objectGUID").getValueByteArray());
	}

	private static String sid(String dn) throws Exception {
		return ADHandler.sidToString(directory.getEntry(dn).getAttribute("objectSid").getValueByteArray());
	}

	/**
	 * Dispatches in a fresh administrator session and parses the answer as one JSON object.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(ServletCalls.asAdmin().dispatch(PrivilegedAssuranceAction.class, "/PrivilegedAssurance.do", method, params));
	}

	/** The summary stops at the add-on licence; the access-path tab lists who reaches Domain Admins, over what, and the graph draws that path. */
	@Test
	public void theScreenListsTheAccessPathsToAPrivilegedGroup() throws Exception {
		// The summary for corp.test must report no add-on licence; the access-path tab below is
		// still answered.
		assertFalse(call("getAssuranceDetails", "domainName", DOMAIN).getBoolean("isIPAAddOnLicense"));

		// First page of 25 rows, sorted by NAME, without navigation. The same params object is
		// reused below with a search added.
		JSONObject params = new JSONObject().put("sortCol", "NAME").put("sortingOrder", true).put("isNavigate", false).put("startIndex", 1).put("range", 25);
		JSONObject page = call("getAccessPathDetails", "domainName", DOMAIN, "tabId", "accessPath", "params", params.toString());
		assertEquals(1, page.getInt("count"));
		JSONObject path = page.getJSONArray("data").getJSONObject(0);
		assertEquals("Alice Archer", path.getString("NAME"));
		assertEquals("Domain Admins", path.getString("PARENT"));
		assertEquals("Domain Admins", path.getString("TARGET"));
		// RELATION_ID comes back as text containing add_member rather than as the numeric
		// constant.
		assertTrue(path.getString("RELATION_ID").contains("add_member"));
		// the search by relation narrows the tab to the paths over it
		params.put("searchProp", new JSONObject().put("RELATION_ID", String.valueOf(PrivilegedAssuranceConstants.ADD_MEMBER)));
		page = call("getAccessPathDetails", "domainName", DOMAIN, "tabId", "accessPath", "params", params.toString());
		// Searching by the numeric relation id still finds the path, whose row shows the text
		// form.
		assertEquals(1, page.getInt("count"));
		assertEquals("Alice Archer", page.getJSONArray("data").getJSONObject(0).getString("NAME"));

		JSONObject graph = call("getAccessPath", "action", "showAccessPaths", "objectId", String.valueOf(aliceId), "targetId", String.valueOf(adminsId));
		// The graph is checked only for both names appearing somewhere in its JSON.
		assertTrue(graph.toString(), graph.toString().contains("Alice Archer") && graph.toString().contains("Domain Admins"));
	}

	/** The remediation of a reset-password path takes Alice's reset-password entry off the Administrator account. */
	@Test
	public void theRemediationRemovesThePermission() throws Exception {
		// The SID comes from the in-memory entry, so it matches the sid property that the ACL
		// lookup reports.
		String aliceSid = sid(ALICE);
		Hashtable<String, Object> ace = new Hashtable<String, Object>();
		// The mask and permission GUID are passed to delegateTemplate as given, with operation
		// add.
		ace.put("ACCESS_MASK", 0x100L);
		ace.put("PERMISSION_GUID", "00299570-246d-11d0-a768-00aa006e0529");
		ace.put("operation", "add");
		ArrayList<Object> aces = new ArrayList<Object>();
		aces.add(ace);
		ArrayList<Object> trustees = new ArrayList<Object>();
		trustees.add(aliceSid);
		// Writes the entry on ADMINISTRATOR for ALICE's SID through ADHandler, so exactly one of
		// ALICE's entries exists before the remediation.
		ADHandler.delegateTemplate(DOMAIN, CommonUtil.ADMIN_LOGIN_ID, aces, trustees, ADMINISTRATOR);
		assertEquals(1, entriesOf(aliceSid));

		// The source SID, the target GUID and DN, and RESET_PASSWORD as the relation tell
		// runMgmtAction which entry to remove.
		JSONObject params = new JSONObject().put("action", "removePermission").put("domainName", DOMAIN).put("target", "Administrator").put("targetGUID", "{" + guid(ADMINISTRATOR) + "}")
				.put("targetClass", "user").put("sourceSID", aliceSid).put("targetDN", ADMINISTRATOR).put("relationId", PrivilegedAssuranceConstants.RESET_PASSWORD);
		assertEquals("success", call("runMgmtAction", "params", params.toString()).getString("status"));
		// The count must drop from 1 to 0, read again through the same ACL lookup.
		assertEquals(0, entriesOf(aliceSid));
	}

	/** The refresh finds, from the synced permissions, that Alice may reset the Administrator's password, and the status then tells the refresh time. */
	@Test
	public void theRefreshFindsWhoMayResetAPrivilegedPassword() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Makes ADMINISTRATOR a privileged object with its braced GUID, and adds a synced ACE
			// row granting ALICE 'Reset Password' on it. These rows are what the refresh is
			// expected to turn into a path.
			st.executeUpdate("INSERT INTO ADSMPrivilegedObjectDetails (UVH_ID, OBJECT_NAME, OBJECT_CLASS, OBJECT_GUID, DOMAIN_NAME) VALUES (" + administratorId + ", 'Administrator', 'user', '{" + guid(ADMINISTRATOR) + "}', 'corp.test')");
			st.executeUpdate("INSERT INTO ADSMObjectACEs (OBJECT_GUID, DOMAIN_NAME, TRUSTEE_SID, TRUSTEE_GUID, TRUSTEE_NAME, TRUSTEE_CLASS, TRUSTEE_DN, PERMISSION) VALUES ('{" + guid(ADMINISTRATOR) + "}', 'corp.test', '" + sid(ALICE)
					+ "', '{" + guid(ALICE) + "}', 'Alice Archer', 'user', '" + ALICE + "', 'Reset Password')");
		}
		// The refresh must answer an empty JSON object; its end is then awaited through
		// getUpdateStatus.
		assertEquals(0, call("updateAccessPaths", "domainName", DOMAIN).length());
		JSONObject status = call("getUpdateStatus", "domainName", DOMAIN);
		// Up to 100 polls 100 ms apart, about ten seconds in all; the assertion after the loop
		// fails if the refresh is still running.
		for (int i = 0; i < 100 && status.getBoolean("isUpdating"); i++) {
			Thread.sleep(100);
			status = call("getUpdateStatus", "domainName", DOMAIN);
		}
		assertFalse(status.getBoolean("isUpdating"));
		// lastRefreshedTimeStr must be any text other than '-'.
		assertFalse("-".equals(status.getString("lastRefreshedTimeStr")));
		// Expects a blast-radius path from ALICE with ADMINISTRATOR as both parent and target,
		// carrying RESET_PASSWORD. Only the first such row is checked.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT r.RELATION_ID FROM ADSMBlastRadiusDetails p JOIN ADSMBlastRadiusRelationDetails r ON r.PATH_ID = p.PATH_ID WHERE p.TARGET_ID = " + administratorId
						+ " AND p.OBJECT_ID = " + aliceId + " AND p.PARENT_ID = " + administratorId)) {
			assertTrue(rs.next());
			assertEquals(PrivilegedAssuranceConstants.RESET_PASSWORD.intValue(), rs.getInt(1));
		}
	}

	/**
	 * Counts the Properties entries under 'acls' on ADMINISTRATOR whose sid equals the trustee
	 * SID, ignoring case.
	 */
	private static int entriesOf(String trusteeSid) throws Exception {
		int count = 0;
		for (Object acl : (ArrayList<?>) ADHandler.getACLsFromDNWithoutLookup(DOMAIN, CommonUtil.ADMIN_LOGIN_ID, ADMINISTRATOR).get("acls")) {
			count += trusteeSid.equalsIgnoreCase(((Properties) acl).getProperty("sid")) ? 1 : 0;
		}
		return count;
	}
}
