package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.popup.PopupSelectionAction;
import com.adventnet.sym.adsm.common.webclient.reports.ReportAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GoogleDirectoryStandIn;
import standin.GraphStandIn;

/**
 * The cloud reports: the Google Workspace users reports run from the report screen
 * (/ReportAction generateReport) over the Google Directory stand-in's account, and the Microsoft 365
 * reports of the Graph stand-in's tenant as the popups (/PopupSelection) read and refresh them; both
 * accounts linked to corp.test as the start links them.
 */
public class CloudReportsTest {

	private static final String GAPPS_TENANT = "corp.test";
	private static final long NO_CREDENTIALS_ID = 9461L;
	private static final String NO_CREDENTIALS_TENANT = "h6nocreds.test";
	private static GoogleDirectoryStandIn google;
	private static GraphStandIn graph;
	private static Long gappsId;
	private static Long m365AccountId;
	private static String m365Tenant;
	private static final ArrayList<Long> generations = new ArrayList<Long>();

	@BeforeClass
	public static void linkTheAccounts() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		google = new GoogleDirectoryStandIn();
		graph = new GraphStandIn();
		// the stand-ins' accounts as the start links them to corp.test when the stand-ins listen
		Properties standIns = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/standins.conf"))) {
			standIns.load(in);
		}
		ADMPStartupListener.linkGoogleStandIn(standIns, google.listen(0));
		ADMPStartupListener.linkGraphStandIn(standIns, graph.listen(0));
		gappsId = O365MgmtHandler.getWaadDomainId(GAPPS_TENANT);
		m365Tenant = standIns.getProperty("graph.tenant");
		m365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(m365Tenant));
		clear();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', TRUE) ON CONFLICT DO NOTHING");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES ('h6cloud.test', 'h6cloud.test', 'DC=h6cloud,DC=test', FALSE)");
			st.executeUpdate("INSERT INTO ADSMWAADDomainConfiguration (WAAD_DOMAIN_ID, WAAD_TENANT_ID, IAMAPP_ID) VALUES (9461, 'h6nocreds.test', 2)");
			st.executeUpdate("INSERT INTO ADSMADVsM365Tenants (AD_DOMAIN_NAME, WAAD_TENANT_ID) VALUES ('h6cloud.test', 'h6nocreds.test')");
			// a deleted user's (gina) and a live user's (alice) link to an AD user of the account
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO IAMObjectIds (OBJECT_GUID, WAAD_DOMAIN_ID, DOMAIN_NAME, GAPPS_OBJECT_ID, GAPPS_EMAIL) VALUES ('h6-gina', ?, 'corp.test', '100000000000000000005', 'gina@corp.test'), ('h6-alice', ?, 'corp.test', '100000000000000000001', 'alice@corp.test')")) {
				ps.setLong(1, gappsId);
				ps.setLong(2, gappsId);
				ps.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		google.stop();
		graph.stop();
		clear();
	}

	private static void clear() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String table : new String[] { "O365Users", "O365MailBoxes", "O365ServiceLicenseDetails", "O365Groups", "O365GroupMembers", "O365ReportGenerationDetails" }) {
				st.executeUpdate("DELETE FROM " + table + " WHERE O365_ACCOUNT_ID = " + m365AccountId);
			}
			for (Long generationId : generations) {
				st.executeUpdate("DELETE FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId);
				st.executeUpdate("DELETE FROM GAppsUserReportResult WHERE REPORT_GENERATION_ID = " + generationId);
			}
			String accounts = "(" + gappsId + ", " + NO_CREDENTIALS_ID + ")";
			st.executeUpdate("DELETE FROM CVConfigurationData WHERE CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVCGAPPSAccountSelectData WHERE GAPPS_ACCOUNT_ID IN " + accounts + ")");
			st.executeUpdate("DELETE FROM CVCObjectSelectData WHERE CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVCGAPPSAccountSelectData WHERE GAPPS_ACCOUNT_ID IN " + accounts + ")");
			st.executeUpdate("DELETE FROM CVCGAPPSAccountSelectData WHERE GAPPS_ACCOUNT_ID IN " + accounts);
			st.executeUpdate("DELETE FROM IAMObjectIds WHERE WAAD_DOMAIN_ID = " + gappsId);
			st.executeUpdate("DELETE FROM ADSMADVsM365Tenants WHERE AD_DOMAIN_NAME = 'h6cloud.test'");
			st.executeUpdate("DELETE FROM ADSMWAADDomainConfiguration WHERE WAAD_DOMAIN_ID = 9461 OR WAAD_TENANT_ID = 'h6nocreds.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'h6cloud.test'");
		}
	}

	/**
	 * The all-users report (56) of the account, run as the screen runs it: the users come back from
	 * the Directory API (no "no matching data" error), and the run then stops at the licence (no
	 * licensed object count here), so the generation completes for the account with no result row.
	 */
	@Test
	public void theGoogleUsersReportRunsToTheLicenceStop() throws Exception {
		JSONObject status = runReport(56, gappsId);
		assertEquals(GAPPS_TENANT, status.getString("taskObject"));
		assertEquals(0, status.getJSONObject("taskErrors").length());
		Row generation = DataAccess.get("ADSMObjectGenerationDetails", new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), status.getLong("generationId"), 0)).getFirstRow("ADSMObjectGenerationDetails");
		assertEquals(1, generation.get("STATUS"));
		assertEquals("GAppsUserReportResult", generation.get("TABLENAME"));
		assertTrue((String) generation.get("DESCRIPTION"), ((String) generation.get("DESCRIPTION")).contains(GAPPS_TENANT));
		assertTrue(DataAccess.get("GAppsUserReportResult", new Criteria(Column.getColumn("GAppsUserReportResult", "REPORT_GENERATION_ID"), status.getLong("generationId"), 0)).isEmpty());
	}

	/** The deleted-users report (68) drops the links of the account's deleted users and keeps the others'. */
	@Test
	public void theDeletedUsersReportDropsTheirLinks() throws Exception {
		runReport(68, gappsId);
		TreeSet<String> left = new TreeSet<String>();
		Iterator it = DataAccess.get("IAMObjectIds", new Criteria(Column.getColumn("IAMObjectIds", "WAAD_DOMAIN_ID"), gappsId, 0)).getRows("IAMObjectIds");
		while (it.hasNext()) {
			left.add((String) ((Row) it.next()).get("GAPPS_EMAIL"));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("alice@corp.test")), left);
	}

	/** The weekly sync's refresh of the account's deleted users (report 68, waited for) runs to its end within a minute. */
	@Test(timeout = 60000)
	public void theWeeklyRefreshOfTheDeletedUsersCompletes() throws Exception {
		Long generationId = GAppsRefreshListener.runGAppsReport(68, CommonUtil.ADMIN_LOGIN_ID, gappsId, ResourceBundleMgr.getInstance().getBundle(), false);
		generations.add(generationId);
		assertEquals(1, DataAccess.get("ADSMObjectGenerationDetails", new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0)).getFirstValue("ADSMObjectGenerationDetails", "STATUS"));
	}

	/** An account with no Google Workspace credentials ends its run with that error, under the account. */
	@Test
	public void anAccountWithoutCredentialsEndsWithTheError() throws Exception {
		JSONObject status = runReport(56, NO_CREDENTIALS_ID);
		assertTrue(status.toString(), status.getJSONObject("taskErrors").getJSONArray(NO_CREDENTIALS_TENANT).toString().contains("Error when fetching credentials"));
	}

	/** Runs the report for the account through /ReportAction and polls its status until it completes. */
	private static JSONObject runReport(int reportId, long account) throws Exception {
		JSONObject cvcData = new JSONObject().put("OBJECT_TYPES_COMPONENT", new JSONArray().put(new JSONObject().put("OBJECT_ID", 30).put("OBJECT_CLASS", "gappsuser")))
				.put("GAPPS_ACCOUNT_COMPONENT", new JSONArray().put(new JSONObject().put("GAPPS_ACCOUNT_ID", account)));
		JSONObject started = new JSONObject(reportAction("generateReport", "reportId", String.valueOf(reportId), "cvcData", cvcData.toString()));
		Long generationId = started.getLong("generationId");
		generations.add(generationId);
		long end = System.currentTimeMillis() + 30000L;
		JSONObject status;
		do {
			Thread.sleep(100L);
			status = new JSONObject(reportAction("getReportStatus", "generationId", String.valueOf(generationId)));
		} while (!status.getBoolean("isCompleted") && System.currentTimeMillis() < end);
		assertTrue("the run completes", status.getBoolean("isCompleted"));
		return status.put("generationId", generationId);
	}

	private static String reportAction(String method, String... params) throws Exception {
		return ServletCalls.asAdmin().dispatch(ReportAction.class, "/ReportAction.do", method, params);
	}

	/**
	 * The Microsoft 365 mailbox popup (359) of the account: its refresh runs the all-users report,
	 * which brings the tenant's users from Graph into O365Users, and the popup lists them.
	 */
	@Test
	public void theMailboxPopupsRefreshBringsTheUsersFromGraph() throws Exception {
		assertEquals(0, m365Popup(359, false).getInt("totalResultCount"));
		JSONArray rows = m365Popup(359, true).getJSONArray("tableData");
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("USER_PRINCIPAL_NAME"));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("alice@corp.test", "bob@corp.test", "carol@corp.test", "erin@corp.test", "henry@corptest.onmicrosoft.com")), names);
	}

	/** The groups of every directory (401, no filter) hold the account's Microsoft 365 groups of its all-groups report. */
	@Test
	public void theDirectoryGroupsPopupHoldsTheM365Groups() throws Exception {
		assertEquals("", new O365ReportRefreshListener(m365AccountId, "ALL_GROUPS", null).refreshO365Reports());
		JSONArray rows = m365Popup(401, false).getJSONArray("tableData");
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < rows.length(); i++) {
			// the directory's groups are those whose GUID is braced
			if (!rows.getJSONObject(i).getString("OBJECT_ID").startsWith("{")) {
				names.add(rows.getJSONObject(i).getString("NAME"));
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("Marketing", "Sales Team", "VPN Users")), names);
	}

	/** Popup popupId (its own object type and data model, table view) of the account, refreshed or not. */
	private static JSONObject m365Popup(int popupId, boolean refresh) throws Exception {
		JSONObject params = new JSONObject().put("popupId", popupId).put("popupDataModelId", popupId).put("objectTypeId", popupId).put("viewModelId", 1).put("inputParams", new JSONObject())
				.put("domainName", "DC=corp,DC=test").put("o365AccountSelected", m365Tenant).put("refresh", refresh).put("roleActionId", 1).put("searchText", "").put("filterValue", "")
				.put("start", 0).put("end", 50).put("range", 50);
		return new JSONObject(ServletCalls.asAdmin().dispatch(PopupSelectionAction.class, "/PopupSelection.do", "getPopupData", "params", params.toString()));
	}
}
