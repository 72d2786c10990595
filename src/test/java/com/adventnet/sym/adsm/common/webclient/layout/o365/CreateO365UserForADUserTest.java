package com.adventnet.sym.adsm.common.webclient.layout.o365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GraphStandIn;

/** Microsoft 365 accounts made for AD users through /FcExecuteForm.do, in the Graph stand-in's tenant linked to corp.test. */
public class CreateO365UserForADUserTest {

	private static final long ZOE_ID = 990131L;
	private static final String TENANT = "corptest.onmicrosoft.com";
	private static final ServletCalls SESSION = ServletCalls.asAdmin();
	private static GraphStandIn graph;
	private static Long waadId;

	@BeforeClass
	public static void linkTheTenant() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		graph = new GraphStandIn();
		int port = graph.listen(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// the tenant as a fresh database has it: not configured (other tests configure it their own way)
			st.executeUpdate("DELETE FROM O365Accounts WHERE TENANT_NAME = '" + TENANT + "'");
			st.executeUpdate("DELETE FROM ADSMWAADDomainConfiguration WHERE WAAD_TENANT_ID = '" + TENANT + "'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + ZOE_ID);
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', TRUE)");
		}
		// the tenant as the start links it when the Graph stand-in listens
		Properties standIns = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/standins.conf"))) {
			standIns.load(in);
		}
		ADMPStartupListener.linkGraphStandIn(standIns, port);
		waadId = O365MgmtHandler.getWaadDomainId(TENANT);
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + ZOE_ID);
		}
		graph.stop();
	}

	/** A synced AD user picked in the directory view gets an account named by its logon name in the tenant's domain, with its directory values; its result row holds the new account's id. */
	@Test
	public void accountForADUser() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		String guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, LOGON_NAME, DISPLAY_NAME, FIRST_NAME, LAST_NAME, TITLE, IS_DELETED) VALUES (?, ?, ?, 'corp.test', ?, ?, 'Zoe Zhang', 'Zoe', 'Zhang', 'Analyst', 1)")) {
			ps.setLong(1, ZOE_ID);
			ps.setString(2, guid);
			ps.setString(3, "CN=Zoe Zhang,OU=Sales,DC=corp,DC=test");
			ps.setString(4, "zoe" + tag);
			ps.setString(5, "zoe" + tag + "@corp.test");
			ps.executeUpdate();
		}
		JSONObject layout = call("getLayout", "layoutId", "19", "templateCategoryId", "19", "domainName", "corp.test").put("m365AccountName", TENANT);
		JSONObject inputJson = new JSONObject().put("selectedObjectsView", "0").put("selectedObjectIds", new JSONArray().put(guid)).put("deSelectedObjectIds", new JSONArray())
				.put("checkAll", false).put("excludeChildOU", false);
		long generationId = call("executeBulkMgmtAction", "layout", layout.toString(), "inputJson", inputJson.toString()).getLong("generationId");

		String[] result = null;
		long end = System.currentTimeMillis() + 30000;
		while (result == null && System.currentTimeMillis() < end) {
			try (Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT OBJECT_ID, USER_PRINCIPAL_NAME, MESSAGE FROM WAADCreateUserResult WHERE REPORT_GENERATION_ID = ? AND OBJECT_GUID = ?")) {
				ps.setLong(1, generationId);
				ps.setString(2, guid);
				try (ResultSet rs = ps.executeQuery()) {
					result = rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)} : null;
				}
			}
			Thread.sleep(200);
		}
		String upn = "zoe" + tag + "@" + TENANT;
		assertEquals(result[2], upn, result[1]);
		assertTrue(result[2], result[0] != null && !result[0].isEmpty());
		assertEquals("Zoe Zhang", ((ArrayList) M365RestApiExecutor.getO365UserProperties(upn, waadId, false).get("DisplayName")).get(0));
	}

	/** A request to /FcExecuteForm.do?methodToCall=method of the administrator's session; the JSON it answers. */
	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(SESSION.dispatch(FcExecuteFormFlow.class, "/FcExecuteForm.do", method, params));
	}
}
