/*
 * Starts an in-memory LDAP directory, points the database's corp.test domain and its domain
 * controller at it, and saves the domain's disable, delete and reset-password policies. The tests
 * then check the stored policies and run DeleteUtil's disable, delete and OU operations against
 * the directory, reading its entries afterwards to confirm the result. The tests share one
 * directory but each touches different entries, so their order doesn't matter.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.DeprovisionConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.DomainControllerStandIn;

/**
 * Deleting, disabling (with the domain's disable policy) and moving users, and deleting OUs, in the
 * domain controller stand-in's domain corp.test.
 */
public class DeleteUtilTest {

	private static final String DOMAIN = "corp.test";
	private static InMemoryDirectoryServer directory;
	private static AdventNetResourceBundle rb;

	@BeforeClass
	public static void configureTheDomain() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Removes any earlier configuration of corp.test so the insert below is the only one.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', ?, 'Administrator@corp.test', ?, TRUE)")) {
				// The port is read back from the running directory, so the domain row reaches the
				// port it actually listens on.
				ps.setInt(1, directory.getListenPort());
				// The administrator password goes in through CommonUtil.encrypt, not as plain
				// text.
				ps.setString(2, CommonUtil.encrypt("Adm1nPass!"));
				ps.executeUpdate();
			}
			// The single domain controller is the local host at priority 1.
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
		com.adventnet.sym.adsm.common.server.cache.DomainCacheManager.getInstance().removeCacheData(DOMAIN);
		// The disable policy removes group memberships, moves the user to OU=Engineering and has
		// an empty password task. The reset-password policy sets only reset_password_in_o365.
		JSONObject disable = new JSONObject().put(DeprovisionUtil.REMOVE_GROUPS_TASK_ID, "true").put(DeprovisionUtil.MOVE_TO_OU_TASK_ID, "OU=Engineering,DC=corp,DC=test")
				.put(DeprovisionUtil.PASSWORD_TASK_ID, "");
		JSONObject reset = new JSONObject().put("reset_password_in_o365", "true");
		ArrayList<DeprovisionConfig> policies = new ArrayList<DeprovisionConfig>(Arrays.asList(new DeprovisionConfig(disable, DOMAIN, DeprovisionUtil.DISABLE_POLICY_ID),
				new DeprovisionConfig(new JSONObject(), DOMAIN, DeprovisionUtil.DELETE_POLICY_ID), new DeprovisionConfig(reset, DOMAIN, DeprovisionUtil.RESET_PASSWORD_POLICY_ID)));
		// Saving the three policies is expected to return the saved-policy message from the
		// resource bundle.
		assertEquals(rb.getString("admp.admin.custom_settgs.del_policy.statmsg.successfully_saved_policy"), DeprovisionUtil.addPolicyDetails(policies, rb));
	}

	@AfterClass
	public static void stop() throws Exception {
		directory.shutDown(true);
		// the domain pointed at this test's directory: left to the start step to configure again
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
		}
		com.adventnet.sym.adsm.common.server.cache.DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	private static Long admin() {
		return CommonUtil.ADMIN_LOGIN_ID;
	}

	@Test
	public void thePoliciesAreKeptPerDomain() {
		JSONObject policies = DeprovisionUtil.getPolicyObject(new ArrayList<String>(Arrays.asList(DOMAIN)));
		assertEquals("OU=Engineering,DC=corp,DC=test", policies.getJSONObject(DOMAIN).getJSONObject("disable_policy").getString(DeprovisionUtil.MOVE_TO_OU_TASK_ID));
		HashMap<String, String> reset = DeprovisionUtil.getResetPasswordPolicyMap(DOMAIN);
		assertEquals("true", reset.get("reset_password_in_o365"));
		// invalidate_authtokens was never saved, yet the map is expected to give "false" for it.
		assertEquals("false", reset.get("invalidate_authtokens"));
	}

	@Test
	public void aDisabledUserLeavesItsGroupsAndMoves() throws Exception {
		String frank = "CN=Frank Fisher,OU=Sales,DC=corp,DC=test";
		HashMap status = new HashMap();
		Hashtable auditInfo = new Hashtable();
		// Runs the saved disable policy on Frank. status is filled per attribute: memberOf holds
		// the group-removal result key and distinguishedName holds the move result.
		String messages = DeleteUtil.executeDisablePolicyTasks(DOMAIN, admin(), null, frank, null, new Hashtable(), rb, status, 1L, auditInfo);
		assertEquals("admp.admin.custom_settgs.dis_policy.remove_groups_success", status.get("memberOf"));
		assertEquals(DeleteUtil.MOVED_USER, status.get("distinguishedName"));
		assertTrue(messages, messages.contains(rb.getString(DeleteUtil.MOVED_USER)));
		// After the move, the old DN is gone, the Sales Team group no longer lists it, and the
		// entry exists under OU=Engineering.
		assertNull(directory.getEntry(frank));
		assertFalse(directory.getEntry("CN=Sales Team,OU=Groups,DC=corp,DC=test").hasAttributeValue("member", frank));
		assertTrue(directory.getEntry("CN=Frank Fisher,OU=Engineering,DC=corp,DC=test") != null);
	}

	@Test
	public void usersAndOUsAreDeleted() throws Exception {
		String bob = "CN=Bob Baker,OU=Sales,DC=corp,DC=test";
		StringBuffer message = DeleteUtil.deleteUser(DOMAIN, admin(), bob, "no-guid", new Hashtable(), rb, 1L);
		assertEquals(rb.getString(DeleteUtil.DELETED_USER), message.toString());
		assertNull(directory.getEntry(bob));

		Hashtable ou = new Hashtable();
		// The same key 8003 is reused below with the empty OU's DN, so the second call sees the
		// new OU.
		ou.put(8003, "OU=Contacts,DC=corp,DC=test");
		// Deleting OU=Contacts is expected to be refused with the not-empty message.
		assertEquals(rb.getString("admp.mgmt.ou_mgmt.del_ou.statmsg.ou_not_empty"), DeleteUtil.deleteOU(ou, DOMAIN, admin()).get("message"));
		// Adds an OU with no children so the next delete can succeed.
		directory.add("dn: OU=Empty,DC=corp,DC=test", "objectClass: top", "objectClass: organizationalUnit", "ou: Empty");
		ou.put(8003, "OU=Empty,DC=corp,DC=test");
		assertEquals("Successfully deleted the OU.", DeleteUtil.deleteOU(ou, DOMAIN, admin()).get("message"));
		// getMailServer is expected to pick the server name EX01 out of a mailbox store DN.
		assertEquals("EX01", DeleteUtil.getMailServer(DOMAIN, "CN=Mailbox Store (EX01),CN=First Storage Group,CN=InformationStore,CN=EX01,CN=Servers,CN=Exchange"));
	}
}
