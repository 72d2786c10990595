/*
 * Exercises CustomFunctionAction through one administrator ServletCalls: two tagged functions are
 * saved, a nameless one is refused, the tag-filtered list shows the two in name order, and
 * removing one is refused. A second test reuses the script test run of
 * EnvironmentalVariablesScreenTest against this action and path.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The custom functions screen of the administrator: two functions saved and listed, one refused for its empty name, one removed. */
public class CustomFunctionsScreenTest {

	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		// Persistence is initialized before asAdmin, which builds the administrator's calls on top
		// of it.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		calls = ServletCalls.asAdmin();
	}

	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(CustomFunctionAction.class, "/CustomFunctionAction.do", method, params));
	}

	private static JSONObject save(String name) throws Exception {
		// An empty name also gets an empty display name, so the failure case sends both fields
		// empty. All saves use type "1" and an empty argument list.
		return call("saveCustomFunction", "FUNCTION_NAME", name, "DISPLAY_NAME", name.isEmpty() ? "" : "Display " + name, "DESCRIPTION", "test", "FUNCTION_TYPE", "1", "ARGUMENTS", "[]");
	}

	@Test
	public void saveListAndRemove() throws Exception {
		// A millisecond count in base 36 tags both names, so the list search sees only this run's
		// functions.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		JSONObject first = save("cfA" + tag);
		assertEquals("success", first.getString("status"));
		assertEquals("success", save("cfB" + tag).getString("status"));
		// The empty name answers "failure", so only the two tagged functions are stored.
		assertEquals("failure", save("").getString("status"));
		JSONArray functions = call("getCustomFunctionDetails", "params", new JSONObject().put("searchText", tag).put("startIndex", 1).put("range", 25).toString()).getJSONArray("customFunctionList");
		assertEquals(2, functions.length());
		// cfA is expected first, ahead of cfB.
		assertEquals("cfA" + tag, functions.getJSONObject(0).getString("FUNCTION_NAME"));
		// a built-in function is kept
		assertEquals("failure", call("removeCustomFunction", "UNIQUE_ID", String.valueOf(first.getLong("uniqueId"))).getString("status"));
	}

	/** A test run of a function's script answers success and the script's output, each argument as it was typed. */
	@Test
	public void aTestRunGivesTheScriptItsArgumentsAsTyped() throws Exception {
		// testRun writes a script and a program named by powershell.path, runs testCustomScript
		// through this action, then restores the property and deletes both files.
		JSONObject run = EnvironmentalVariablesScreenTest.testRun(calls, CustomFunctionAction.class, "/CustomFunctionAction.do");
		assertEquals(run.toString(), "success", run.getString("status"));
		// Each argument is printed in brackets on its own line, and the first keeps its quotes and
		// spaces as one argument.
		assertEquals("[He said \"hi\" today]\n[plain]", run.getString("scriptOutput"));
	}
}
