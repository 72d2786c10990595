/*
 * Seeds one domain, one risk, its result and two risk scores straight into the database, then
 * drives the risk report action as the administrator and checks the JSON from three of its
 * methods. seed() calls clear() first, and clear() runs again after the class, so both remove
 * exactly the rows seed() writes, keyed by the domain name and the risk id. After each change to
 * the domain rows, the domain's cache entry is dropped. The dashboard check expects no add-on
 * licence to be present.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The risk report screen (/RiskReport) over risk results and risk score history seeded for a domain of its own. */
public class RiskReportTest {

	private static final String DOMAIN = "risk.test";
	private static final long RISK = 9301L;
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. It is used to date the score history
	 * back from now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@BeforeClass
	public static void seed() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Removes rows that an interrupted earlier run may have left, so the inserts below don't
		// add a second copy.
		clear();
		long now = System.currentTimeMillis();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('risk.test', 'risk.test', 'RISK', 'DC=risk,DC=test', 389, 'Administrator@risk.test', '', FALSE)");
			st.executeUpdate("INSERT INTO ADSMRisk (RISK_ID, SUB_CATEGORY_ID, RISK_NAME, PRIORITY, REPORT_ID, RISK_LEVEL, AFFECTED_OBJ_TYPE) VALUES (9301, 100, 'admp.risk.test.inactive_admins', 1, 93010, 'admp.risk.level.medium', 'user')");
			// The result's level is high while the risk itself is seeded as medium, so the details
			// check can tell that the level shown comes from the result. The 40 is 4 risky out of
			// 10 objects as a percentage, stored as given.
			st.executeUpdate("INSERT INTO ADSMRiskResults (RISK_ID, LOGIN_ID, DOMAIN_NAME, RISK_LEVEL, RISKY_OBJECTS, TOTAL_OBJECTS, PERCENTAGE, UPDATED_TIME) VALUES (9301, " + CommonUtil.ADMIN_LOGIN_ID + ", 'risk.test', 'admp.risk.level.high', 4, 10, 40, " + now + ")");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMRiskScoreHistory (LOGIN_ID, DOMAIN_NAME, RISK_SCORE, UPDATED_TIME) VALUES (?, 'risk.test', ?, ?)")) {
				ps.setLong(1, CommonUtil.ADMIN_LOGIN_ID);
				ps.setInt(2, 35);
				// The two scores are 62 days old and one day old, with 35 as the older. The graph
				// check expects them back oldest first, as 35 then 55.
				ps.setLong(3, now - 62 * DAY);
				ps.executeUpdate();
				ps.setInt(2, 55);
				ps.setLong(3, now - DAY);
				ps.executeUpdate();
			}
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	@AfterClass
	public static void clear() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMRiskScoreHistory WHERE DOMAIN_NAME = 'risk.test'");
			st.executeUpdate("DELETE FROM ADSMRiskResults WHERE DOMAIN_NAME = 'risk.test'");
			st.executeUpdate("DELETE FROM ADSMRisk WHERE RISK_ID = 9301");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'risk.test'");
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	/**
	 * The dashboard stops at the add-on licence (none here) after naming the domain; the seeded
	 * risk's details show its result, and the score trend shows the seeded scores in time order.
	 */
	@Test
	public void theScreenShowsTheSeededRiskBehindTheLicence() throws Exception {
		JSONObject dashboard = call("loadDashboard", "selectedTab", "active_directory", "domainName", DOMAIN);
		assertTrue(dashboard.toString(), dashboard.getBoolean("isAuthorized"));
		// isAuthorized true with isSuccess false is the licence stop: the administrator passes the
		// rights check but gets the licence message, and no risk level counts are built.
		assertFalse(dashboard.getBoolean("isSuccess"));
		assertEquals(ResourceBundleMgr.getInstance().getBundle().getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"), dashboard.getString("licenseMessage"));
		assertEquals(DOMAIN, dashboard.getString("domainName"));
		assertFalse(dashboard.has("riskLevelsCounts"));

		JSONObject details = call("getRiskIndicatorDetails", "reportId", "93010", "riskId", String.valueOf(RISK), "domainName", DOMAIN, "selectedTab", "active_directory");
		assertEquals(details.toString(), "admp.risk.level.high", details.getString("riskLevel"));
		assertEquals(4, details.getInt("riskyObjects"));
		assertEquals(40, details.getInt("percentage"));
		assertTrue(details.getBoolean("isResultAvailable"));
		assertEquals("admp.risk.test.inactive_admins", details.getJSONObject("riskDetails").getString("riskName"));

		// This method takes its arguments as one JSON string in the params parameter, not as
		// separate request parameters. With isQuarterlyReport false, the graph is still expected
		// to include the score from 62 days back.
		JSONObject graph = call("getGraphOfRiskScore", "params", new JSONObject().put("domainName", DOMAIN).put("selectedTab", "active_directory").put("isQuarterlyReport", false).toString());
		JSONArray points = graph.getJSONArray("series").getJSONObject(0).getJSONArray("data");
		assertEquals(graph.toString(), 2, points.length());
		assertEquals(35, points.getJSONArray(0).getInt(1));
		assertEquals(55, points.getJSONArray(1).getInt(1));
	}

	/**
	 * Takes the request parameters as alternating name and value strings and dispatches them as
	 * the administrator to RiskReportAction under /RiskReport.do with the given method. It parses
	 * the response body as a JSON object.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(ServletCalls.asAdmin().dispatch(RiskReportAction.class, "/RiskReport.do", method, params));
	}
}
