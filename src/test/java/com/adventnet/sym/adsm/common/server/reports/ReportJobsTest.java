package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.popup.PopupSelectionAction;
import com.adventnet.sym.adsm.common.webclient.reports.ReportAction;
import com.manageengine.ads.fw.common.popup.TablePopupAction;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** The jobs of the popups and reports, each from its endpoint over seeded rows. */
public class ReportJobsTest {

	/**
	 * Domain under which popup.test's user, contact and group unique ids are issued; the table
	 * popup is asked for it by name, the other popup by its DN.
	 */
	private static final String DOMAIN = "popup.test";
	/**
	 * The two popup.test users; their full names are cut from the CN, so a search for "Ben" can
	 * match only the second.
	 */
	private static final String[] USERS = { "CN=Ann Archer,OU=Sales,DC=popup,DC=test", "CN=Ben Baker,OU=Sales,DC=popup,DC=test" };
	/**
	 * The one contact of popup.test; the table popup lists it after both users.
	 */
	private static final String CONTACT = "CN=Cid Carter,OU=Sales,DC=popup,DC=test";
	/**
	 * Group of popup.test; only the table popup for action 1053 lists it.
	 */
	private static final String SALES_GROUP = "CN=Bids Team,OU=Sales,DC=popup,DC=test";

	/** The group of the group-members report: two users of the directory stand-in are its members. */
	private static final String GROUP = "CN=File Share Editors,OU=Groups,DC=corp,DC=test";
	/**
	 * Started in seed and shut down in clear; its listen port is written into corp.test's
	 * configuration.
	 */
	private static InMemoryDirectoryServer directory;
	/**
	 * Braced GUID string of GROUP read from the directory, stored in the group row and sent as the
	 * report's input.
	 */
	private static String groupGuid;
	/**
	 * Unique id issued for GROUP; it keys the group row and its deletion in both seed and clear.
	 */
	private static long groupId;

	/**
	 * Runs once before the tests: persistence must be initialised before RelationalAPI or the
	 * caches are used, and the directory must be running before its port and the group's GUID can
	 * be read.
	 */
	@BeforeClass
	public static void seed() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		directory = DomainControllerStandIn.start(0);
		// The objectGUID bytes of the group entry are turned into their string form and wrapped in
		// braces, the form both the row and the report input carry.
		groupGuid = "{" + ADHandler.guidToString(directory.getEntry(GROUP).getAttribute("objectGUID").getValueByteArray()) + "}";
		// Asked of ObjectUVHCache before any row is written, since the group row's UNIQUE_ID needs
		// it.
		groupId = ObjectUVHCache.getInstance().getUniqueIdForObject(groupGuid, GROUP, 2, "corp.test");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Rows an earlier run may have left are deleted first so the inserts below do not
			// collide with them.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE UNIQUE_ID = " + groupId);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', ?, 'Administrator@corp.test', ?, TRUE)")) {
				ps.setInt(1, directory.getListenPort());
				ps.setString(2, CommonUtil.encrypt("Adm1nPass!"));
				ps.executeUpdate();
			}
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMGroupGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, GROUP_NAME, OBJECT_CLASS) VALUES (?, ?, ?, 'corp.test', 'File Share Editors', 'group')")) {
				ps.setLong(1, groupId);
				ps.setString(2, groupGuid);
				ps.setString(3, GROUP);
				ps.executeUpdate();
			}
		}
		// Drops any cached data for corp.test so later lookups read the rows just written rather
		// than an earlier copy.
		DomainCacheManager.getInstance().removeCacheData("corp.test");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'popup.test'");
			// popup.test gets a configuration row, not marked default, and unlike corp.test no
			// domain controller row.
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('popup.test', 'popup.test', 'POPUP', 'DC=popup,DC=test', 389, 'Administrator@popup.test', '', FALSE)");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, FULL_NAME, DOMAIN_NAME) VALUES (?, ?, ?, ?, 'popup.test')")) {
				for (int i = 0; i < USERS.length; i++) {
					// For i = 0 and 1 this yields GUIDs ending in 0700} and 0701}, one per user.
					String guid = "{00000000-0000-0000-0000-00000000070" + i + "}";
					ps.setLong(1, ObjectUVHCache.getInstance().getUniqueIdForObject(guid, USERS[i], 1, DOMAIN));
					ps.setString(2, guid);
					ps.setString(3, USERS[i]);
					// The full name is the CN value: for "CN=Ann Archer,OU=Sales,..." characters 3
					// up to the first comma give "Ann Archer".
					ps.setString(4, USERS[i].substring(3, USERS[i].indexOf(',')));
					ps.executeUpdate();
				}
			}
			st.executeUpdate("DELETE FROM ADSMContactGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			// One pass per table: the contact goes into the contact table with a FULL_NAME column,
			// the group into the group table with GROUP_NAME.
			for (String table : new String[] { "ADSMContactGeneralDetails", "ADSMGroupGeneralDetails" }) {
				String dn = table.startsWith("ADSMContact") ? CONTACT : SALES_GROUP;
				// dn is always one of the two constants assigned just above, so the identity
				// comparison with CONTACT picks the name column, the GUID suffix and the type
				// code.
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, " + (dn == CONTACT ? "FULL_NAME" : "GROUP_NAME") + ", DOMAIN_NAME) VALUES (?, ?, ?, ?, 'popup.test')")) {
					// The contact's GUID ends in 0710}, the group's in 0720}, apart from the
					// users' 0700} and 0701}.
					String guid = "{00000000-0000-0000-0000-0000000007" + (dn == CONTACT ? "10}" : "20}");
					ps.setLong(1, ObjectUVHCache.getInstance().getUniqueIdForObject(guid, dn, dn == CONTACT ? 4 : 2, DOMAIN));
					ps.setString(2, guid);
					ps.setString(3, dn);
					// As for the users, "CN=Bids Team,..." yields the name "Bids Team".
					ps.setString(4, dn.substring(3, dn.indexOf(',')));
					ps.executeUpdate();
				}
			}
		}
		// Cached popup.test data is dropped only after all its rows are in place.
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	/**
	 * Runs once after all tests; rows of both domains are deleted and both domains' cache entries
	 * dropped so no stale configuration is left for later test classes.
	 */
	@AfterClass
	public static void clear() throws Exception {
		directory.shutDown(true);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE UNIQUE_ID = " + groupId);
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("DELETE FROM ADSMContactGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'popup.test'");
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
		DomainCacheManager.getInstance().removeCacheData("corp.test");
	}

	/** The user popup (popup 1, object type user, table view) lists the domain's two users and its search narrows them to one. */
	@Test
	public void theUserPopupListsAndFiltersTheUsers() throws Exception {
		// An empty search also sets isPopupOpeningAction in popup, so this is the opening call;
		// both users are counted.
		JSONObject all = userPopup("");
		assertEquals(2, all.getInt("totalResultCount"));
		// "Ben" matches only Ben Baker, whose DN must come back as the single row.
		JSONObject ben = userPopup("Ben");
		assertEquals(1, ben.getInt("totalResultCount"));
		assertEquals(USERS[1], ben.getJSONArray("tableData").getJSONObject(0).getString("DISTINGUISHED_NAME"));
	}

	private static JSONObject userPopup(String searchText) throws Exception {
		// Arguments are objectTypeId 10, viewModelId 1 and popupId 1, with no input params and no
		// filter.
		return popup(10, 1, 1, new JSONObject(), searchText, "");
	}

	/**
	 * The role-permission popup (object type 402, its own model) lists the management tab with
	 * the actions under it; the actions the tab is narrowed to (RolePermissionPopupToActionId)
	 * leave only those.
	 */
	@Test
	public void theRolePermissionPopupListsTheTabActions() throws Exception {
		// The first tab of the unnarrowed popup must be Management with more than one action under
		// it.
		JSONObject tab = popup(402, 7, 402, new JSONObject(), "", "").getJSONArray("tabs").getJSONObject(0);
		assertEquals("Management", tab.getString("actionTabName"));
		assertTrue(tab.getJSONArray("tabRolesList").length() > 1);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// A narrowing row for tab 1 and action 1000 leaves only that action; the finally block
			// removes it so later runs see the full list again.
			st.executeUpdate("INSERT INTO RolePermissionPopupToActionId (POPUP_ACTION_TAB_ID, ACTION_ID) VALUES (1, 1000)");
			try {
				JSONArray roles = popup(402, 7, 402, new JSONObject(), "", "").getJSONArray("tabs").getJSONObject(0).getJSONArray("tabRolesList");
				assertEquals(1, roles.length());
				assertEquals(1000, roles.getJSONObject(0).getLong("ACTION_ID"));
			} finally {
				st.executeUpdate("DELETE FROM RolePermissionPopupToActionId WHERE POPUP_ACTION_TAB_ID = 1 AND ACTION_ID = 1000");
			}
		}
	}

	/**
	 * Builds the params the popup screen posts and dispatches getPopupData on PopupSelectionAction
	 * as an admin. popupId also fills popupDataModelId, domainName is the domain's DN, and the
	 * window is fixed at start 1, end 25, range 25; isPopupOpeningAction is true exactly when
	 * searchText is empty.
	 */
	private static JSONObject popup(int objectTypeId, int viewModelId, long popupId, JSONObject inputParams, String searchText, String filterValue) throws Exception {
		ServletCalls calls = ServletCalls.asAdmin();
		JSONObject params = new JSONObject().put("popupId", popupId).put("popupDataModelId", popupId).put("objectTypeId", objectTypeId).put("viewModelId", viewModelId).put("inputParams", inputParams)
				.put("domainName", "DC=popup,DC=test").put("roleActionId", 1).put("isPopupOpeningAction", searchText.isEmpty()).put("searchText", searchText).put("filterValue", filterValue)
				.put("start", 1).put("end", 25).put("range", 25);
		return new JSONObject(calls.dispatch(PopupSelectionAction.class, "/PopupSelection.do", "getPopupData", "params", params.toString()));
	}

	/**
	 * The directory-objects table popup (ADManagerDataSource through /TablePopup) lists the
	 * domain's users and contact by name, and its search narrows them to one.
	 */
	@Test
	public void theTablePopupListsAndSearchesTheUsersAndContacts() throws Exception {
		JSONObject all = tablePopup(1, "");
		// Action 1 gives three rows, the two users then the contact in the order asserted below,
		// and no group.
		assertEquals(3, all.getLong("totalCount"));
		JSONArray rows = all.getJSONArray("tableData");
		assertEquals(3, rows.length());
		assertEquals(USERS[0], rows.getJSONObject(0).getString("DISTINGUISHED_NAME"));
		assertEquals(USERS[1], rows.getJSONObject(1).getString("DISTINGUISHED_NAME"));
		assertEquals(CONTACT, rows.getJSONObject(2).getString("DISTINGUISHED_NAME"));
		JSONObject ben = tablePopup(1, "Ben");
		// The search "Ben" leaves one row, checked by its FULL_NAME.
		assertEquals(1, ben.getLong("totalCount"));
		assertEquals("Ben Baker", ben.getJSONArray("tableData").getJSONObject(0).getString("FULL_NAME"));
	}

	/** For action 1053 the table popup lists the domain's groups as well. */
	@Test
	public void theTablePopupAddsTheGroupsForAction1053() throws Exception {
		JSONObject all = tablePopup(1053, "");
		// Action 1053 adds the group, giving four rows; "Team" then matches only "Bids Team".
		assertEquals(4, all.getLong("totalCount"));
		JSONObject team = tablePopup(1053, "Team");
		assertEquals(1, team.getLong("totalCount"));
		assertEquals(SALES_GROUP, team.getJSONArray("tableData").getJSONObject(0).getString("DISTINGUISHED_NAME"));
		// The group's name is answered under FULL_NAME although its row stores it as GROUP_NAME.
		assertEquals("Bids Team", team.getJSONArray("tableData").getJSONObject(0).getString("FULL_NAME"));
	}

	/**
	 * Dispatches getTablePopupData on TablePopupAction for the DirectoryObjects popup; the domain
	 * and action id travel inside APPLICATION_INFO of popupDataParams, and paging starts at index
	 * 0 with 25 rows.
	 */
	private static JSONObject tablePopup(long actionId, String searchText) throws Exception {
		ServletCalls calls = ServletCalls.asAdmin();
		JSONObject dataParams = new JSONObject().put("APPLICATION_INFO", new JSONObject().put("domainName", DOMAIN).put("actionId", actionId));
		return new JSONObject(calls.dispatch(TablePopupAction.class, "/TablePopup.do", "getTablePopupData", "popupName", "DirectoryObjects", "popupDataParams", dataParams.toString(), "searchText", searchText,
				"startIndex", "0", "range", "25"));
	}

	/**
	 * The group-members report (report 40) generated from the report screen for a group of two
	 * users runs to the end; no licence is installed, so the report stops at the licence limit when
	 * the first member comes back from the directory, and the generation holds no member.
	 */
	@Test
	public void theGroupMembersReportStopsAtTheLicenceLimit() throws Exception {
		// The report is generated while the test polls for it, so log records may be published on
		// another thread; the list is synchronized for that.
		List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// Attached before the report starts so the licence message it logs is caught; the finally
		// block removes it so it outlives no test.
		Logger.getLogger("ReportLogger").addHandler(handler);
		try {
			ServletCalls calls = ServletCalls.asAdmin();
			// Report screen input: the corp.test domain, the group as input by its braced GUID,
			// and user objects as the member type.
			JSONObject cvcData = new JSONObject().put("DOMAIN_SELECTION_COMPONENT", new JSONArray().put(new JSONObject().put("DOMAIN_DN", "DC=corp,DC=test").put("DOMAIN_NAME", "corp.test")))
					.put("INPUT_SELECTION_COMPONENT", new JSONArray().put(new JSONObject().put("OBJECT_CLASS", "group").put("OBJECT_GUID", groupGuid).put("INPUT_NAME", "File Share Editors")))
					.put("OBJECT_TYPES_COMPONENT", new JSONArray().put(new JSONObject().put("OBJECT_ID", 1).put("OBJECT_CLASS", "user")));
			// generateReport answers at once with a generationId; completion is then polled
			// through getReportStatus.
			JSONObject started = reportAction(calls, "generateReport", "reportId", "40", "cvcData", cvcData.toString());
			long generationId = started.getLong("generationId");
			JSONObject status = new JSONObject();
			// Up to 300 polls 100 ms apart, about 30 seconds, ending early once isCompleted is
			// true; optBoolean reads false from the empty first status.
			for (int i = 0; i < 300 && !status.optBoolean("isCompleted"); i++) {
				Thread.sleep(100);
				status = reportAction(new ServletCalls(), "getReportStatus", "generationId", String.valueOf(generationId));
			}
			assertTrue(status.getBoolean("isCompleted"));
			// The status names the group as its task object and counts no member, since the
			// licence limit stopped the run.
			assertEquals("File Share Editors", status.getString("taskObject"));
			assertEquals(0, status.getInt("count"));
			assertTrue(logged.contains("Number Of Objects exceeded beyond the License Limit"));
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// One generation row must exist, with STATUS 1 and ADSMMembersReportResult as its
				// result table, and that table must hold no row for this generation.
				try (ResultSet rs = st.executeQuery("SELECT STATUS, TABLENAME FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId)) {
					assertTrue(rs.next());
					assertEquals(1, rs.getInt(1));
					assertEquals("ADSMMembersReportResult", rs.getString(2));
				}
				try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ADSMMembersReportResult WHERE REPORT_GENERATION_ID = " + generationId)) {
					rs.next();
					assertEquals(0, rs.getInt(1));
				}
				// The generation row is deleted so runs do not pile them up.
				st.executeUpdate("DELETE FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId);
			}
		} finally {
			Logger.getLogger("ReportLogger").removeHandler(handler);
		}
	}

	/**
	 * Dispatches one ReportAction method on /ReportAction.do; params are alternating names and
	 * values.
	 */
	private static JSONObject reportAction(ServletCalls calls, String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(ReportAction.class, "/ReportAction.do", method, params));
	}
}
