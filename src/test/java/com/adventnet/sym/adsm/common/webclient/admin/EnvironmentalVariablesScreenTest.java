package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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

	/**
	 * A test run of a script variable that runs to its end answers success and the script's output;
	 * the script gets each argument as it was typed, quotes and spaces in it. This machine has no
	 * PowerShell: powershell.path names a stand-in (a shell script) that runs the script of -File
	 * with the arguments that follow, or evaluates the text of -Command, as a shell; the script
	 * prints each argument it gets in brackets.
	 */
	@Test
	public void aTestRunThatEndsWellAnswersSuccessWithTheOutput() throws Exception {
		JSONObject run = testRun(calls, EnvironmentalVariableAction.class, "/EnvironmentalVariableAction.do");
		assertEquals(run.toString(), "success", run.getString("status"));
		assertEquals("[He said \"hi\" today]\n[plain]", run.getString("scriptOutput"));
	}

	/** Runs testCustomScript of the screen on a script that prints its arguments, one with quotes and spaces and one plain, through the stand-in above. */
	static JSONObject testRun(ServletCalls calls, Class<?> action, String path) throws Exception {
		Path scripts = Paths.get(System.getProperty("server.dir"), "Scripts");
		Files.createDirectories(scripts);
		Path script = scripts.resolve("envvar-args-" + Long.toString(System.currentTimeMillis(), 36) + ".ps1");
		Files.write(script, "for a in \"$@\"; do echo \"[$a]\"; done\n".getBytes(StandardCharsets.UTF_8));
		Path powershell = Files.createTempFile("powershell", ".sh");
		Files.write(powershell, ("#!/bin/sh\nwhile [ \"$1\" != -File ] && [ \"$1\" != -Command ]; do shift; done\n"
				+ "if [ \"$1\" = -File ]; then shift; exec sh \"$@\"; fi\neval \"sh ${2#& }\"\n").getBytes(StandardCharsets.UTF_8));
		powershell.toFile().setExecutable(true);
		String saved = System.getProperty("powershell.path");
		System.setProperty("powershell.path", powershell.toString());
		try {
			JSONObject params = new JSONObject().put("VAR_NAME", "EV_SCRIPT").put("FUNCTION_NAME", "CF_SCRIPT").put("VAR_VALUE", script.getFileName().toString()).put("TIMEOUT", 30)
					.put("ARGUMENTS", new JSONArray().put(new JSONObject().put("value", "He said \"hi\" today")).put(new JSONObject().put("value", "plain")))
					.put("objectDetails", new JSONObject());
			return new JSONObject(calls.dispatch(action, path, "testCustomScript", "params", params.toString()));
		} finally {
			if (saved == null) {
				System.clearProperty("powershell.path");
			} else {
				System.setProperty("powershell.path", saved);
			}
			Files.delete(script);
			Files.delete(powershell);
		}
	}
}
