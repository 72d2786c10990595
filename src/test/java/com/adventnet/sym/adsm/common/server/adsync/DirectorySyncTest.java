package com.adventnet.sym.adsm.common.server.adsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.BulkMgmtAction;
import com.adventnet.sym.adsm.common.webclient.fileserver.FileServerAction;
import com.adventnet.sym.adsm.common.webclient.popup.PopupSelectionAction;
import com.manageengine.ads.fw.adsync.ADSyncLoadBalancer;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/**
 * The sync of the seeded domain corp.test (the domain controller stand-in) into the database, as
 * the start asks the sync engine for it: the domain data sync (ADSyncImpl) and the report sync
 * (ADReportBaseSyncImpl with the ranged attribute workers) of every report type.
 */
public class DirectorySyncTest {

	private static InMemoryDirectoryServer dc;

	@BeforeClass
	public static void configureTheDomain() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		dc = DomainControllerStandIn.start(0);
		// the engine runs requests one at a time: an empty request ends after those still queued
		ADSyncUtil.waitForSyncCompletion(ADSyncLoadBalancer.getInstance().synchronizeData(new ArrayList(), null, new ArrayList(), new ArrayList(), CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), ADSyncUtil.DOMAIN_DATA_SYNC, Long.valueOf(0L)));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration");
			st.executeUpdate("DELETE FROM ADSADSynchronization");
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, CONFIGURATION_NAMING_CONTEXT, USER_NAME, PASSWORD, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', 'CN=Configuration,DC=corp,DC=test', 'Administrator@corp.test', ?, ?, TRUE)")) {
			ps.setString(1, CommonUtil.encrypt("Adm1nPass!"));
			ps.setInt(2, dc.getListenPort());
			ps.executeUpdate();
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// a rename recorded since the last sync, and the stale count of report 6001 that it outdates
			st.executeUpdate("INSERT INTO ADSMADObjectsCount (DOMAIN_NAME, REPORT_ID) VALUES ('corp.test', 6001)");
			st.executeUpdate("INSERT INTO ADSMUpdatedDNObjectDetails (OBJECT_GUID, OLD_DN, NEW_DN, OBJECT_TYPE_ID, DOMAIN_NAME, UPDATED_TIME) VALUES ('{00000000-0000-0000-0000-0000000000A7}', 'CN=Old Name,OU=Sales,DC=corp,DC=test', 'CN=New Name,OU=Sales,DC=corp,DC=test', 1, 'corp.test', 0)");
		}
		// what the start asks for: the first sync of the configured domain reads it whole
		syncTheDomain();
	}

	@AfterClass
	public static void stop() throws Exception {
		dc.shutDown(true);
		// the account deleted here is in the seed of the other tests' directories: its row goes, so that they find it anew
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'corp.test' AND SAM_ACCOUNT_NAME = 'dave' AND IS_DELETED = 0");
		}
	}

	private static List<ADSyncStatusObject> syncTheDomain() {
		List<ADSyncStatusObject> statuses = ADSyncUtil.syncConfiguredDomains();
		for (ADSyncStatusObject status : statuses) {
			ADSyncUtil.waitForSyncCompletion(status);
		}
		return statuses;
	}

	private static List<String> column(String sql, Object... args) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	/** The members (sAMAccountName of users, name of groups) that the membership table gives the group. */
	private static List<String> members(String group) throws Exception {
		return column("SELECT COALESCE(u.SAM_ACCOUNT_NAME, m.GROUP_NAME) FROM ADSMLinkedAttrMemberDetails l JOIN ADSMGroupGeneralDetails g ON g.UNIQUE_ID = l.FRONTLINK_OBJECT_ID"
				+ " LEFT JOIN ADSMUserGeneralDetails u ON u.UNIQUE_ID = l.BACKLINK_OBJECT_ID LEFT JOIN ADSMGroupGeneralDetails m ON m.UNIQUE_ID = l.BACKLINK_OBJECT_ID"
				+ " WHERE g.GROUP_NAME = ? AND g.DOMAIN_NAME = 'corp.test' AND l.IS_PRIMARY_GROUP_LINK = 0 ORDER BY 1", group);
	}

	private static String user(String column, String sam) throws Exception {
		List<String> v = column("SELECT " + column + " FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = ? AND DOMAIN_NAME = 'corp.test'", sam);
		assertEquals(sam, 1, v.size());
		return v.get(0);
	}

	/**
	 * The first sync fills the user, group and membership tables with the directory's objects;
	 * after changes in the directory a second sync reads only what changed and applies it.
	 */
	@Test
	public void theSyncFillsTheTablesAndASecondSyncTakesTheChanges() throws Exception {
		assertEquals(Arrays.asList("Administrator", "alice", "bob", "carol", "dave", "erin", "frank"), column("SELECT SAM_ACCOUNT_NAME FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1 ORDER BY 1"));
		assertEquals("Account Executive", user("TITLE", "bob"));
		assertEquals(8, column("SELECT GROUP_NAME FROM ADSMGroupGeneralDetails WHERE DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1").size());
		assertEquals(Arrays.asList("alice", "bob", "frank"), members("Sales Team"));
		assertEquals(Arrays.asList("Engineering Team", "Sales Team"), members("All Staff"));
		// the manager link and the primary group link (kept with the members, flagged as such)
		assertEquals(Arrays.asList(user("UNIQUE_ID", "alice")), column("SELECT BACKLINK_OBJECT_ID FROM ADSMLinkedAttrManagerDetails WHERE FRONTLINK_OBJECT_ID = " + user("UNIQUE_ID", "bob")));
		assertEquals(7, column("SELECT l.BACKLINK_OBJECT_ID FROM ADSMLinkedAttrMemberDetails l JOIN ADSMGroupGeneralDetails g ON g.UNIQUE_ID = l.FRONTLINK_OBJECT_ID WHERE g.GROUP_NAME = 'Domain Users' AND l.IS_PRIMARY_GROUP_LINK = 1").size());
		// the layout values took the recorded rename, so the count of report 6001 is dropped
		assertEquals(0, column("SELECT REPORT_ID FROM ADSMADObjectsCount WHERE REPORT_ID = 6001").size());
		// the group policy containers of CN=Policies,CN=System, with their flags and user and computer versions
		assertEquals(Arrays.asList("Default Domain Controllers Policy:0:0:3", "Default Domain Policy:0:0:3", "Workstation Lockdown:1:2:5"), column("SELECT DISPLAY_NAME || ':' || GPO_FLAGS || ':' || USER_VERSION || ':' || COMPUTER_VERSION FROM ADSMGPODetails WHERE DOMAIN_NAME = 'corp.test' AND IS_DELETED = 1 ORDER BY 1"));

		try (LDAPConnection ldap = dc.getConnection()) {
			ldap.modify("CN=Sales Team,OU=Groups,DC=corp,DC=test", new Modification(ModificationType.ADD, "member", "CN=Carol Chen,OU=Engineering,DC=corp,DC=test"));
			ldap.modify("CN=Bob Baker,OU=Sales,DC=corp,DC=test", new Modification(ModificationType.REPLACE, "title", "Sales Lead"));
			ldap.delete("CN=Dave Dunn,OU=Engineering,DC=corp,DC=test");
		}
		String usn = column("SELECT MAX(HIGHEST_USN) FROM ADSADSynchronization WHERE DOMAIN_NAME = 'corp.test'").get(0);
		for (ADSyncStatusObject status : syncTheDomain()) {
			assertTrue(status.errors.toString(), status.errors.isEmpty());
		}
		assertTrue(Long.parseLong(column("SELECT MIN(HIGHEST_USN) FROM ADSADSynchronization WHERE DOMAIN_NAME = 'corp.test'").get(0)) > Long.parseLong(usn));
		assertEquals(Arrays.asList("alice", "bob", "carol", "frank"), members("Sales Team"));
		assertEquals("Sales Lead", user("TITLE", "bob"));
		// the deleted account is kept, marked deleted, without its memberships
		assertEquals("0", user("IS_DELETED", "dave"));
		assertEquals(Arrays.asList("carol", "erin"), members("Engineering Team"));
		assertEquals("1", user("IS_DELETED", "erin"));
	}

	/**
	 * A domain controller that does not answer: a full sync ends with the directory layer's own
	 * error for the domain, and the objects already synced stay as they were (not marked deleted).
	 */
	@Test
	public void aControllerThatDoesNotAnswerGivesItsErrorAndKeepsTheObjects() throws Exception {
		List<String> before = column("SELECT SAM_ACCOUNT_NAME || ':' || IS_DELETED FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'corp.test' ORDER BY 1");
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("UPDATE ADSMDomainConfiguration SET PORT = " + closed + " WHERE DOMAIN_NAME = 'corp.test'");
		}
		try {
			ADSyncStatusObject status = ADSyncUtil.runSyncAndWaitForCompletion("corp.test", "USER_REPORTS", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
			ADSyncUtil.waitForSyncCompletion(status);
			assertEquals("ads.error.native.servers_not_operational", status.errors.get("corp.test"));
			assertEquals(before, column("SELECT SAM_ACCOUNT_NAME || ':' || IS_DELETED FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'corp.test' ORDER BY 1"));
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("UPDATE ADSMDomainConfiguration SET PORT = " + dc.getListenPort() + " WHERE DOMAIN_NAME = 'corp.test'");
			}
		}
	}

	/**
	 * The sync after a bulk action (unlock of report 1021 through /BulkMgmt.do) reads the user
	 * whole: the unlocked account's row takes the new lockout time and keeps its other columns.
	 */
	@Test
	public void theSyncAfterABulkActionKeepsTheUsersColumns() throws Exception {
		ServletCalls calls = ServletCalls.asAdmin();
		JSONObject selected = new JSONObject().put("selectedSids", new JSONArray().put(Long.parseLong(user("UNIQUE_ID", "erin")))).put("deSelectedSids", new JSONArray()).put("checkAllUsers", false);
		JSONObject params = new JSONObject().put("searchText", "").put("selectedDomain", new JSONObject().put("selectedDomain", "corp.test")).put("selectedObjs", selected.toString()).put("uiComponentDetails", "[]");
		JSONObject applied = new JSONObject(calls.dispatch(BulkMgmtAction.class, "/BulkMgmt.do", "applyAction", "reportId", "1021", "source", "textSearch", "params", params.toString()));
		long end = System.currentTimeMillis() + 60000;
		while (!new JSONObject(calls.dispatch(BulkMgmtAction.class, "/BulkMgmt.do", "getLiveUpdateDetails", "listenerId", applied.getString("listenerId"))).getBoolean("isCompleted") && System.currentTimeMillis() < end) {
			Thread.sleep(300);
		}
		assertEquals("0", user("LOCK_OUT_TIME", "erin"));
		assertEquals("Engineer", user("TITLE", "erin"));
		assertEquals("512", user("USER_ACCOUNT_CONTROL", "erin"));
		assertEquals("erin@corp.test", user("LOGON_NAME", "erin"));
	}

	/**
	 * The groups of a template's member-of field, as the field writes them: a full sync of the
	 * groups keeps the one the directory holds and drops the one it no longer holds.
	 */
	@Test
	public void theSyncDropsTheMemberOfValuesOfGroupsNoLongerThere() throws Exception {
		String sales = "CN=Sales Team,OU=Groups,DC=corp,DC=test";
		String gone = "CN=Old Team,OU=Groups,DC=corp,DC=test";
		Row field = new Row("FcLayoutFields");
		field.set("LAYOUT_FIELD_ID", Long.valueOf(9270301L));
		ArrayList<FcOption> groups = new ArrayList<FcOption>(Arrays.asList(new FcOption(sales, "Sales Team", true), new FcOption(gone, "Old Team", true)));
		DataObject values = CommonUtil.getPersistence().constructDataObject();
		FcMemberOf.addRowForCreation(field, values, groups, new JSONObject().put(sales, -2147483646).put(gone, -2147483646), new JSONObject().put(sales, "").put(gone, ""), "FcMemberOfVals");
		CommonUtil.getPersistence().add(values);
		try {
			ADSyncUtil.runSyncAndWaitForCompletion("corp.test", "group", null, true);
			assertEquals(Arrays.asList(sales), column("SELECT VALUE FROM FcMemberOfVals WHERE LAYOUT_FIELD_ID = 9270301"));
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM FcMemberOfVals WHERE LAYOUT_FIELD_ID = 9270301");
			}
		}
	}

	/**
	 * What the sync keeps for the popups: the multi-valued column popup (408) lists a group's
	 * members and searches them, and the groups a user is in through other groups (All Staff holds
	 * Sales Team, alice's group); the custom attribute popup (403) lists the attribute schema's live
	 * custom attributes and filters them by type; the group picker, the member candidates (270) and
	 * the groups of every directory (401, no filter) search the groups; the OU popup's tree (413)
	 * holds the domain's OUs; the folder popup (405) lists a file server added through its screen.
	 */
	@Test
	public void thePopupsListWhatTheSyncKept() throws Exception {
		String editors = column("SELECT OBJECT_GUID FROM ADSMGroupGeneralDetails WHERE GROUP_NAME = 'File Share Editors' AND DOMAIN_NAME = 'corp.test'").get(0);
		JSONObject members = new JSONObject().put("tableName", "ADSMGroupGeneralDetails").put("columnName", "MEMBERS").put("idColName", "UNIQUE_ID").put("objectGuid", editors);
		assertEquals(Arrays.asList("Bob Baker", "Carol Chen"), values(popup(408, members, "", ""), "VALUE"));
		assertEquals(Arrays.asList("Bob Baker"), values(popup(408, members, "Bob", ""), "VALUE"));
		JSONObject nested = new JSONObject().put("tableName", "ADSMUserGeneralDetails").put("columnName", "NESTED_MEMBER_OF").put("idColName", "UNIQUE_ID").put("objectGuid", user("OBJECT_GUID", "alice"));
		assertEquals(Arrays.asList("All Staff"), values(popup(408, nested, "", ""), "VALUE"));

		assertEquals(Arrays.asList("costCenterCode", "employeeBadgeNumber"), values(popup(403, new JSONObject(), "", ""), "ATTRIBUTE_NAME"));
		assertEquals(Arrays.asList("costCenterCode"), values(popup(403, new JSONObject(), "", "Integer"), "ATTRIBUTE_NAME"));

		// the group picker: the groups (object type 3) through the object picker (popup 1), its data model 3
		assertEquals(Arrays.asList("Engineering Team", "Sales Team"), values(popup(3, 1, 3, new JSONObject(), "Team", ""), "GROUP_NAME"));
		assertEquals(Arrays.asList("Engineering Team", "Sales Team"), values(popup(270, 1, "corp.test", new JSONObject().put("selectedDomain", "corp.test"), "Team"), "DISPLAY_NAME"));
		assertEquals(Arrays.asList("Engineering Team", "Sales Team"), values(popup(401, new JSONObject(), "Team", ""), "NAME"));

		List<String> ous = new ArrayList<String>();
		JSONArray nodes = popup(413, 2, "DC=corp,DC=test", new JSONObject(), "").getJSONObject("data").getJSONArray("children");
		for (int i = 0; i < nodes.length(); i++) {
			ous.add(nodes.getJSONObject(i).getString("DISTINGUISHED_NAME"));
		}
		assertTrue(ous.toString(), ous.containsAll(Arrays.asList("OU=Engineering,DC=corp,DC=test", "OU=Sales,DC=corp,DC=test")));

		String fs01 = "[\"" + column("SELECT OBJECT_GUID FROM ADSMComputerGeneralDetails WHERE COMPUTER_NAME = 'FS01' AND DOMAIN_NAME = 'corp.test'").get(0) + "\"]";
		ServletCalls.asAdmin().dispatch(FileServerAction.class, "/FileServer.do", "addFileServers", "guids", fs01, "storageType", "1");
		try {
			assertEquals(Arrays.asList("FS01"), values(popup(405, 6, "DC=corp,DC=test", new JSONObject(), ""), "DISPLAY_NAME"));
		} finally {
			ServletCalls.asAdmin().dispatch(FileServerAction.class, "/FileServer.do", "removeFileServers", "guids", fs01);
		}
	}

	/** The group picker asked for security groups of any scope lists the domain local ones too. */
	@Test
	public void theGroupPickerListsTheSecurityGroupsOfEveryScope() throws Exception {
		assertEquals(Arrays.asList("File Share Editors"), values(popup(3, 1, 3, new JSONObject().put("groupType", "security"), "File Share", ""), "GROUP_NAME"));
	}

	/**
	 * updateOtherObjects on a sync class that has not run the domain's sync still brings the
	 * domain's well-known security principals into the domain's SID table.
	 */
	@Test
	public void theOtherObjectsUpdateOfANewSyncClassKeepsTheSecurityPrincipals() throws Exception {
		String principals = "SELECT DISPLAY_NAME FROM " + CommonUtil.getSIDTableName("corp.test") + " WHERE SID_IDENTIFIER = 4 ORDER BY 1";
		List<String> synced = column(principals);
		assertTrue(synced.toString(), synced.contains("Everyone"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM " + CommonUtil.getSIDTableName("corp.test") + " WHERE SID_IDENTIFIER = 4");
		}
		Properties prop = new Properties();
		prop.put("DOMAIN_NAME", "corp.test");
		new ADSyncImpl().updateOtherObjects(prop);
		assertEquals(synced, column(principals));
	}

	/** Popup popupId (its own object type and data model, table view) of corp.test. */
	private static JSONObject popup(int popupId, JSONObject inputParams, String searchText, String filterValue) throws Exception {
		return popup(popupId, popupId, popupId, inputParams, searchText, filterValue);
	}

	private static JSONObject popup(int objectTypeId, int popupId, int dataModelId, JSONObject inputParams, String searchText, String filterValue) throws Exception {
		return popup(objectTypeId, popupId, dataModelId, 1, "DC=corp,DC=test", inputParams, searchText, filterValue);
	}

	/** Popup popupId in another view model or with the domain's name. */
	private static JSONObject popup(int popupId, int viewModelId, String domainName, JSONObject inputParams, String searchText) throws Exception {
		return popup(popupId, popupId, popupId, viewModelId, domainName, inputParams, searchText, "");
	}

	private static JSONObject popup(int objectTypeId, int popupId, int dataModelId, int viewModelId, String domainName, JSONObject inputParams, String searchText, String filterValue) throws Exception {
		JSONObject params = new JSONObject().put("popupId", popupId).put("popupDataModelId", dataModelId).put("objectTypeId", objectTypeId).put("viewModelId", viewModelId).put("inputParams", inputParams)
				.put("domainName", domainName).put("roleActionId", 1).put("searchText", searchText).put("filterValue", filterValue).put("start", 0).put("end", 50).put("range", 50);
		return new JSONObject(ServletCalls.asAdmin().dispatch(PopupSelectionAction.class, "/PopupSelection.do", "getPopupData", "params", params.toString()));
	}

	private static List<String> values(JSONObject popup, String column) {
		List<String> values = new ArrayList<String>();
		JSONArray rows = popup.getJSONArray("tableData");
		for (int i = 0; i < rows.length(); i++) {
			values.add(rows.getJSONObject(i).getString(column));
		}
		assertEquals(popup.toString(), values.size(), popup.getInt("totalResultCount"));
		return values;
	}
}
