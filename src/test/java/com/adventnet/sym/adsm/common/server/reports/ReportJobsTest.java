package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.popup.PopupSelectionAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the popups and reports, each from its endpoint over seeded rows. */
public class ReportJobsTest {

	private static final String DOMAIN = "popup.test";
	private static final String[] USERS = { "CN=Ann Archer,OU=Sales,DC=popup,DC=test", "CN=Ben Baker,OU=Sales,DC=popup,DC=test" };

	@BeforeClass
	public static void seed() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('popup.test', 'popup.test', 'POPUP', 'DC=popup,DC=test', 389, 'Administrator@popup.test', '', FALSE)");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, FULL_NAME, DOMAIN_NAME) VALUES (?, ?, ?, ?, 'popup.test')")) {
				for (int i = 0; i < USERS.length; i++) {
					String guid = "{00000000-0000-0000-0000-00000000070" + i + "}";
					ps.setLong(1, ObjectUVHCache.getInstance().getUniqueIdForObject(guid, USERS[i], 1, DOMAIN));
					ps.setString(2, guid);
					ps.setString(3, USERS[i]);
					ps.setString(4, USERS[i].substring(3, USERS[i].indexOf(',')));
					ps.executeUpdate();
				}
			}
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	@AfterClass
	public static void clear() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE DOMAIN_NAME = 'popup.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'popup.test'");
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	/** The user popup (popup 1, object type user, table view) lists the domain's two users and its search narrows them to one. */
	@Test
	public void theUserPopupListsAndFiltersTheUsers() throws Exception {
		JSONObject all = userPopup("");
		assertEquals(2, all.getInt("totalResultCount"));
		JSONObject ben = userPopup("Ben");
		assertEquals(1, ben.getInt("totalResultCount"));
		assertEquals(USERS[1], ben.getJSONArray("tableData").getJSONObject(0).getString("DISTINGUISHED_NAME"));
	}

	private static JSONObject userPopup(String searchText) throws Exception {
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID));
		JSONObject params = new JSONObject().put("popupId", 1).put("popupDataModelId", 1).put("objectTypeId", 10).put("viewModelId", 1).put("inputParams", new JSONObject())
				.put("domainName", "DC=popup,DC=test").put("roleActionId", 1).put("isPopupOpeningAction", searchText.isEmpty()).put("searchText", searchText)
				.put("start", 1).put("end", 25).put("range", 25);
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(PopupSelectionAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, calls.request("/PopupSelection.do", "methodToCall", "getPopupData", "params", params.toString()), calls.response());
		return new JSONObject(calls.body());
	}
}
