/*
 * Drives ManageAuthTokens through HandlerDispatchAction to create, list and remove tokens as the
 * administrator and as a technician. A session attribute picks the acting login for each call.
 * start() makes sure both logins exist in AaaLogin, and stop() deletes only the ones start()
 * added. Token names carry a base-36 nanoTime suffix, so each run creates new names.
 */
package com.adventnet.sym.adsm.security.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

/** The auth tokens' screen (/ManageAuthTokens.do): create, list and remove, each technician his own, the administrator all. */
public class ManageAuthTokensTest {

	private static final Long TECHNICIAN = 78L;

	/**
	 * Holds the logins that start() inserted, so stop() removes only those and leaves any logins
	 * that were already present.
	 */
	private static final List<Long> ADDED_LOGINS = new ArrayList<Long>();

	/** The administrator's and the technician's logins (the token list reads who generated each token), where the database lacks them. */
	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		for (Long loginId : new Long[] { CommonUtil.ADMIN_LOGIN_ID, TECHNICIAN }) {
			if (DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0)).isEmpty()) {
				Row login = new Row("AaaLogin");
				login.set("LOGIN_ID", loginId);
				login.set("NAME", loginId.equals(TECHNICIAN) ? "technician" : "admin");
				login.set("DOMAINNAME", "corp.test");
				DataObject dataObject = DataAccess.constructDataObject();
				dataObject.addRow(login);
				DataAccess.update(dataObject);
				ADDED_LOGINS.add(loginId);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Long loginId : ADDED_LOGINS) {
			DataAccess.delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		}
	}

	private static JSONObject call(Long loginId, String method, String... params) throws Exception {
		ServletCalls calls = new ServletCalls();
		// The login id under ADMP_SESSION_LOGIN_ID is the login the action acts for. The mapping
		// parameter names the handler class, and methodToCall is placed before the given name and
		// value pairs.
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(ManageAuthTokens.class.getName());
		List<String> all = new ArrayList<String>(Arrays.asList("methodToCall", method));
		all.addAll(Arrays.asList(params));
		new HandlerDispatchAction().execute(mapping, null, calls.request("/ManageAuthTokens.do", all.toArray(new String[0])), calls.response());
		return new JSONObject(calls.body());
	}

	/** The token of that name in the technician's list, or null. */
	private static JSONObject listed(Long loginId, String name) throws Exception {
		// Asks for one page of up to 100 tokens from index 1, sorted by TIME_GENERATED, so only
		// that page is searched for the name.
		JSONObject params = new JSONObject().put("startIndex", 1).put("range", 100).put("isNavigate", false).put("sortCol", "TIME_GENERATED").put("sortingOrder", false);
		JSONArray list = call(loginId, "getAuthTokenList", "params", params.toString()).getJSONArray("authTokenList");
		for (int i = 0; i < list.length(); i++) {
			if (name.equals(list.getJSONObject(i).optString("AUTHTOKEN_NAME"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void createListAndRemove() throws Exception {
		// The suffix keeps the name new, since a name already in use is refused.
		String name = "Help desk bot " + Long.toString(System.nanoTime(), 36);
		JSONObject created = call(CommonUtil.ADMIN_LOGIN_ID, "generateAuthToken", "authTokenName", name, "scopes", "modify_user", "expiryDays", "30");
		assertEquals(created.toString(), "1", created.getString("status"));
		String token = created.getString("AuthToken");

		JSONObject row = listed(CommonUtil.ADMIN_LOGIN_ID, name);
		// The listed token is masked as its first 4 characters, then 18 asterisks, then everything
		// from index 31 on. For example, a 40-character token shows as 4 + 18 + 9 = 31 characters.
		assertEquals(token.substring(0, 4) + "******************" + token.substring(31), row.getString("AuthToken"));
		String uniqueId = String.valueOf(row.get("uniqueId"));

		// another technician neither sees nor removes it
		assertNull(listed(TECHNICIAN, name));
		// The technician asks to remove the administrator's token id, and the token is expected to
		// still be listed afterwards.
		call(TECHNICIAN, "removeAuthTokens", "uniqueIds", uniqueId);
		assertNotNull(listed(CommonUtil.ADMIN_LOGIN_ID, name));

		JSONObject removed = call(CommonUtil.ADMIN_LOGIN_ID, "removeAuthTokens", "uniqueIds", uniqueId);
		assertEquals("success", removed.getString("status"));
		assertNull(listed(CommonUtil.ADMIN_LOGIN_ID, name));
	}

	@Test
	public void aTechnicianRemovesHisOwnToken() throws Exception {
		String name = "Reports bot " + Long.toString(System.nanoTime(), 36);
		// Created directly through TicketHandler with 0L as the fourth argument. The list is
		// expected to show ValidDate as "-" for this token.
		TicketHandler.getInstance().createAuthToken(TECHNICIAN, name, null, 0L, TECHNICIAN, "technician", null);
		JSONObject row = listed(TECHNICIAN, name);
		assertEquals("-", row.getString("ValidDate"));
		call(TECHNICIAN, "removeAuthTokens", "uniqueIds", String.valueOf(row.get("uniqueId")));
		assertNull(listed(TECHNICIAN, name));
	}

	/** A login that is neither local nor holds a right (none in the database) is refused the scope list instead of being given an empty page. */
	@Test
	public void theScopeListIsRefusedWithoutTheRight() throws Exception {
		try {
			// Login 79 is not one of the logins start() ensures. The call is expected to throw
			// with the English access-denied text as its message.
			call(79L, "getScopeList");
			fail("answered");
		} catch (Exception refused) {
			assertEquals(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH).getString("admp.mgmt.common.statmsg.access_denied"), refused.getMessage());
		}
	}
}
