package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The environment variables screen of the administrator: two variables saved and listed, one refused for its empty name. */
public class EnvironmentalVariablesScreenTest {

	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		calls = ServletCalls.asAdmin();
	}

	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(EnvironmentalVariableAction.class, "/EnvironmentalVariableAction.do", method, params));
	}

	private static String save(String name, String value) throws Exception {
		return call("saveEnvVariable", "VAR_NAME", name, "VAR_VALUE", value, "DESCRIPTION", "test", "IS_SECURE", "false", "VAR_TYPE", "1").getString("status");
	}

	@Test
	public void saveAndList() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		assertEquals("success", save("EV_A_" + tag, "first"));
		assertEquals("success", save("EV_B_" + tag, "second"));
		assertEquals("failure", save("", "none"));
		JSONObject list = call("getEnvVariableList", "params", new JSONObject().put("startIndex", 1).put("range", 25).put("isNavigate", false).put("sortCol", "VAR_NAME")
				.put("sortingOrder", true).put("searchText", tag).toString());
		assertEquals(2, list.getInt("totalCount"));
		JSONArray variables = list.getJSONArray("envVariableList");
		assertEquals("EV_A_" + tag, variables.getJSONObject(0).getString("VAR_NAME"));
		assertEquals("second", variables.getJSONObject(1).getString("DISPLAY_VALUE"));
	}
}
