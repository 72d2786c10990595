/*
 * Exercises the user operations of the management REST API against the shared in-memory directory.
 * They include unlock, password reset, disable and enable, department and manager changes, delete,
 * move and OU deletion. Where a test needs some starting state, it sets that state in the
 * directory directly before calling through MgmtAPICalls.call. It then checks both the status in
 * each answer and the resulting attributes. All tests in the class share one directory, and
 * departmentManagerMoveAndDelete deletes alice and bob, so another test that reads those users may
 * find them gone.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.call;
import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.directory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user operations of the management REST API on the stand-in directory, each on two users and
 * one record that names no user (or with a parameter missing).
 */
public class UserMgmtAPITest {

	private static final String DAVE = "CN=Dave Dunn,OU=Engineering,DC=corp,DC=test";
	private static final String ERIN = "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test";
	/**
	 * Two existing users and one name that no account has.
	 */
	private static final String DAVE_ERIN = "[{\"sAMAccountName\":\"dave\"},{\"sAMAccountName\":\"erin\"},{\"sAMAccountName\":\"nobody\"}]";

	@BeforeClass
	public static void start() throws Exception {
		MgmtAPICalls.start();
	}

	@AfterClass
	public static void stop() {
		MgmtAPICalls.stop();
	}

	/**
	 * Reads userAccountControl as a number for the bit checks below; Long.parseLong throws if the
	 * attribute is absent.
	 */
	private static long accountControl(String dn) throws Exception {
		return Long.parseLong(directory.getEntry(dn).getAttributeValue("userAccountControl"));
	}

	@Test
	public void usersAreUnlockedGetAPasswordAndAreDisabledAndEnabled() throws Exception {
		// A nonzero lockoutTime is set on both accounts before UnlockUser runs, and the checks
		// below expect it back at 0.
		directory.modify(DAVE, new Modification(ModificationType.REPLACE, "lockoutTime", "1234"));
		directory.modify(ERIN, new Modification(ModificationType.REPLACE, "lockoutTime", "1234"));
		JSONArray unlocked = call("UnlockUser", "inputFormat", DAVE_ERIN);
		assertEquals(unlocked.toString(), "1", unlocked.getJSONObject(1).getString("status"));
		assertEquals("0", unlocked.getJSONObject(2).getString("status"));
		assertEquals("0", directory.getEntry(DAVE).getAttributeValue("lockoutTime"));
		assertEquals("0", directory.getEntry(ERIN).getAttributeValue("lockoutTime"));

		String flags = "[{\"sAMAccountName\":\"dave\",\"mustChangePassword\":\"true\",\"cantChangePassword\":\"false\",\"passwordNeverExpires\":\"false\"},{\"sAMAccountName\":\"erin\"}]";
		// Only dave's record carries flags. With mustChangePassword set to true his pwdLastSet
		// reads 0 afterwards, while erin's userPassword holds the password exactly as sent.
		JSONArray reset = call("ResetPwd", "inputFormat", flags, "pwd", "N3w-Passw0rd!");
		assertEquals(reset.toString(), "1", reset.getJSONObject(0).getString("status"));
		assertEquals("0", directory.getEntry(DAVE).getAttributeValue("pwdLastSet"));
		assertEquals("N3w-Passw0rd!", directory.getEntry(ERIN).getAttributeValue("userPassword"));
		// neither a password nor its type: the call is refused
		assertEquals("00000007", call("ResetPwd", "inputFormat", DAVE_ERIN).getJSONObject(0).getString("errorCode"));

		// a flag above the low 24 bits (trusted to authenticate for delegation) outlives disable and enable
		directory.modify(DAVE, new Modification(ModificationType.REPLACE, "userAccountControl", "16777728"));
		// The masks with 2 check the disabled bit of userAccountControl: set on both users after
		// DisableUser, cleared after EnableUser.
		call("DisableUser", "inputFormat", DAVE_ERIN);
		assertEquals(2, accountControl(DAVE) & 2);
		assertEquals(2, accountControl(ERIN) & 2);
		JSONArray enabled = call("EnableUser", "inputFormat", DAVE_ERIN);
		assertEquals(enabled.toString(), "1", enabled.getJSONObject(0).getString("status"));
		assertEquals(0, accountControl(DAVE) & 2);
		assertEquals(0, accountControl(ERIN) & 2);
		// 16777728 is 16777216 plus 512, so masking with 16777216 isolates the high flag that was
		// set before the disable.
		assertEquals(16777216, accountControl(DAVE) & 16777216);
	}

	@Test
	public void departmentManagerMoveAndDelete() throws Exception {
		String alice = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
		String bob = "CN=Bob Baker,OU=Sales,DC=corp,DC=test";
		// Both records set the same department; the answer serves only as the failure message.
		JSONArray department = call("ModifyDepartment", "inputFormat", "[{\"sAMAccountName\":\"alice\",\"department\":\"Finance\"},{\"sAMAccountName\":\"bob\",\"department\":\"Finance\"}]");
		assertEquals(department.toString(), "Finance", directory.getEntry(alice).getAttributeValue("department"));
		assertEquals("Finance", directory.getEntry(bob).getAttributeValue("department"));

		String carol = "CN=Carol Chen,OU=Engineering,DC=corp,DC=test";
		String frank = "CN=Frank Fisher,OU=Sales,DC=corp,DC=test";
		// frank appears twice, and his second record names a manager that does not exist. That
		// record gets status 0, and frank's manager stays bob from his first record.
		JSONArray manager = call("ModifyManager", "inputFormat", "[{\"sAMAccountName\":\"carol\",\"manager\":\"bob\"},{\"sAMAccountName\":\"frank\",\"manager\":\"bob\"},{\"sAMAccountName\":\"frank\",\"manager\":\"nobody\"}]");
		assertEquals(manager.toString(), bob, directory.getEntry(carol).getAttributeValue("manager"));
		assertEquals(bob, directory.getEntry(frank).getAttributeValue("manager"));
		assertEquals("0", manager.getJSONObject(2).getString("status"));

		JSONArray deleted = call("DeleteUser", "inputFormat", "[{\"sAMAccountName\":\"alice\"},{\"sAMAccountName\":\"bob\"},{\"sAMAccountName\":\"nobody\"}]");
		assertNull(deleted.toString(), directory.getEntry(alice));
		assertNull(directory.getEntry(bob));
		// For the unmatched record the test only requires a status other than 1.
		assertFalse("1".equals(deleted.getJSONObject(2).getString("status")));

		// This runs after the deletes, so it names neither alice nor bob. dave already sits in
		// OU=Engineering, and his record is answered with status 0.
		JSONArray moved = call("MoveUser", "TargetOu", "OU=Engineering,DC=corp,DC=test", "inputFormat", "[{\"sAMAccountName\":\"frank\"},{\"sAMAccountName\":\"dave\"}]");
		assertNotNull(moved.toString(), directory.getEntry("CN=Frank Fisher,OU=Engineering,DC=corp,DC=test"));
		assertEquals("0", moved.getJSONObject(1).getString("status"));
	}

	@Test
	public void anEmptyOUIsDeletedAndOneWithObjectsIsKept() throws Exception {
		// through LDAP, so that the directory numbers the change for the sync
		try (LDAPConnection ldap = directory.getConnection()) {
			ldap.add("dn: OU=Empty,DC=corp,DC=test", "objectClass: top", "objectClass: organizationalUnit", "ou: Empty");
		}
		// Syncs the organizationalUnit objects so that the new OU is known before DeleteOU is
		// called.
		ADSyncUtil.runSyncAndWaitForCompletion("corp.test", "organizationalUnit", null);
		JSONArray deleted = call("DeleteOU", "inputFormat", "[{\"distinguishedName\":\"OU=Empty,DC=corp,DC=test\"},{\"distinguishedName\":\"OU=Contacts,DC=corp,DC=test\"}]");
		assertEquals(deleted.toString(), "1", deleted.getJSONObject(0).getString("status"));
		assertNull(directory.getEntry("OU=Empty,DC=corp,DC=test"));
		// OU=Contacts holds objects, so its delete is answered with status 0 and the entry stays
		// in the directory.
		assertEquals("0", deleted.getJSONObject(1).getString("status"));
		assertNotNull(directory.getEntry("OU=Contacts,DC=corp,DC=test"));
	}
}
