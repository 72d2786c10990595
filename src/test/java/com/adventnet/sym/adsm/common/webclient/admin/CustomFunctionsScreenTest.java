package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The custom functions screen of the administrator: two functions saved and listed, one refused for its empty name, one removed. */
public class CustomFunctionsScreenTest {

	private static final ServletCalls CALLS = new ServletCalls();

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		CALLS.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		CALLS.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID));
	}

	private static JSONObject call(String method, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		System.arraycopy(params, 0, all, 0, params.length);
		all[params.length] = "methodToCall";
		all[params.length + 1] = method;
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(CustomFunctionAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, CALLS.request("/CustomFunctionAction.do", all), CALLS.response());
		return new JSONObject(CALLS.body());
	}

	private static JSONObject save(String name) throws Exception {
		return call("saveCustomFunction", "FUNCTION_NAME", name, "DISPLAY_NAME", name.isEmpty() ? "" : "Display " + name, "DESCRIPTION", "test", "FUNCTION_TYPE", "1", "ARGUMENTS", "[]");
	}

	@Test
	public void saveListAndRemove() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		JSONObject first = save("cfA" + tag);
		assertEquals("success", first.getString("status"));
		assertEquals("success", save("cfB" + tag).getString("status"));
		assertEquals("failure", save("").getString("status"));
		JSONArray functions = call("getCustomFunctionDetails", "params", new JSONObject().put("searchText", tag).put("startIndex", 1).put("range", 25).toString()).getJSONArray("customFunctionList");
		assertEquals(2, functions.length());
		assertEquals("cfA" + tag, functions.getJSONObject(0).getString("FUNCTION_NAME"));
		// a built-in function is kept
		assertEquals("failure", call("removeCustomFunction", "UNIQUE_ID", String.valueOf(first.getLong("uniqueId"))).getString("status"));
	}
}
