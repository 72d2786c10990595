/*
 * Brings up, once for the class, MgmtAPICalls, a LanguageModelStandIn on the port it reports, a
 * copy of the server home whose hosts.conf names that port, and four user rows, then drives
 * AIAssistantAction as login 1. The chat tests create a session, send messages in order and check
 * the reply, the chat history, the saved action row, directory attributes and audit rows. A
 * conversation carries over only through the sessionId sent back, because each call builds a fresh
 * servlet session. Two tests skip the servlet and call ToolResponseUtil and MgmtAgentWorkflow
 * directly. System properties are cloned before server.home is repointed and are restored in stop.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.webclient.ziaassistant.AIAssistantAction;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.AIActionUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.ToolResponseUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.MgmtGraphState;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LanguageModelStandIn;

/**
 * The AI assistant: a chat turn in which the session's agent asks the language-model stand-in,
 * runs the tool it asks for (preparing a management action over the synced users) and answers;
 * and the rules that the preparation rests on.
 */
public class AIAssistantTest {

	private static LanguageModelStandIn model;
	private static Path home;
	private static Properties saved;

	@BeforeClass
	public static void start() throws Exception {
		// the domain corp.test of the directory stand-in, synced
		MgmtAPICalls.start();
		model = new LanguageModelStandIn();
		// The port that listen returns, not the argument passed in, is what goes into hosts.conf
		// below.
		int port = model.listen(0);
		// a server home whose hosts.conf points the agents at this stand-in
		home = Files.createTempDirectory("aihome");
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		// Files.write truncates the copied hosts.conf, so the copy keeps this single llm.url line
		// and nothing else from the original file.
		Files.write(home.resolve("conf/hosts.conf"), ("llm.url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
		// The clone is taken before any property changes so that stop can put back the whole
		// original set.
		saved = (Properties) System.getProperties().clone();
		System.setProperty("server.home", home.toString());
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// This clears the id range first so that rows left by an earlier run do not collide
			// with the four inserts below.
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID BETWEEN 913001 AND 913009");
			// Bob and Bobby both contain "bob", which gives the several-matches case. Carl is the
			// only row written with a different last argument and is the one expected not to be
			// found.
			st.executeUpdate(user(913001, "ai-guid-ann", "Ann Lee", "ann.lee", 1));
			st.executeUpdate(user(913002, "ai-guid-bob", "Bob Marsh", "bob.marsh", 1));
			st.executeUpdate(user(913003, "ai-guid-bobby", "Bobby Marsh", "bobby.marsh", 1));
			st.executeUpdate(user(913004, "ai-guid-old", "Carl Gone", "carl.gone", 0));
		}
	}

	/**
	 * Builds the INSERT by concatenation, so the arguments must not contain quotes. For example,
	 * user(913001, "ai-guid-ann", "Ann Lee", "ann.lee", 1) yields the DN 'CN=Ann
	 * Lee,OU=Sales,DC=corp,DC=test', and the same name fills FULL_NAME and DISPLAY_NAME.
	 */
	private static String user(long id, String guid, String name, String sam, int isDeleted) {
		return "INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, FULL_NAME, DISPLAY_NAME, OU_NAME, IS_DELETED) VALUES (" + id + ", '" + guid
				+ "', 'CN=" + name + ",OU=Sales,DC=corp,DC=test', 'corp.test', '" + sam + "', '" + name + "', '" + name + "', 'Sales', " + isDeleted + ")";
	}

	@AfterClass
	public static void stop() throws Exception {
		model.stop();
		MgmtAPICalls.stop();
		// setProperties swaps in the clone, so every property changed during the run is undone,
		// not only server.home.
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/**
	 * Each call gets a new ServletCalls whose session holds login 1 and its auth object. The named
	 * public method taking (request, response) is invoked reflectively on the singleton action,
	 * and the written body is parsed as JSON.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", 1L);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(1L));
		// Any exception thrown inside the action reaches the caller wrapped in
		// InvocationTargetException.
		AIAssistantAction.class.getMethod(method, HttpServletRequest.class, HttpServletResponse.class).invoke(AIAssistantAction.getInstance(), calls.request("/AIAssistant.do", params), calls.response());
		return new JSONObject(calls.body());
	}

	/** One turn on the assistant's screen: the agent asks for the preparation tool, the tool finds Ann and saves the action, the agent asks to confirm it. */
	@Test
	public void aChatTurnRunsATool() throws Exception {
		String sessionId = String.valueOf(call("createSession", "sessionName", "Enable a user").getLong("sessionId"));
		String reply = call("sendMessage", "sessionId", sessionId, "message", "Enable the user Ann Lee").getString("reply");

		// The reply is passed as the assertion message so that a failure prints the actual text.
		assertTrue(reply, reply.startsWith("Confirm enable for Ann Lee"));
		JSONArray entries = call("getChatHistory", "sessionId", sessionId).getJSONArray("chatEntries");
		assertEquals("the user's message and the reply; the tool request is not shown", 2, entries.length());
		// Entry 0 is the user's message and entry 1 is the reply.
		assertEquals(reply, entries.getJSONObject(1).getString("text"));

		Long actionId;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT AI_ACTION_ID FROM AIActionConfigDetails WHERE SESSION_ID = " + sessionId)) {
			// Only the first row is read; one saved action is expected for this fresh session.
			assertTrue(rs.next());
			actionId = rs.getLong(1);
		}
		JSONObject config = AIActionUtil.getActionConfigDetails(actionId);
		assertEquals("enable", config.getString("action"));
		// uniqueId holds the OBJECT_GUID of Ann's inserted row, not her UNIQUE_ID.
		assertEquals("ai-guid-ann", config.getString("uniqueId"));
		assertEquals("corp.test", config.getString("domainName"));
	}

	/** Disable, unlock and enable, each confirmed in the chat, reach the directory: the ACCOUNTDISABLE bit is set, lockoutTime is 0, the bit is cleared. */
	@Test
	public void disableUnlockAndEnableRunFromTheChat() throws Exception {
		// This timestamp bounds the audit query below so that audit rows from earlier runs are not
		// counted.
		long begin = System.currentTimeMillis();
		String sessionId = String.valueOf(call("createSession", "sessionName", "Disable and unlock").getLong("sessionId"));
		// The order matters: each "yes" confirms the action proposed by the message just before
		// it.
		for (String message : new String[] { "Disable the user Erin Ellis", "yes", "Unlock the user Erin Ellis", "yes" }) {
			call("sendMessage", "sessionId", sessionId, "message", message);
		}
		Entry erin = MgmtAPICalls.directory.getEntry("CN=Erin Ellis,OU=Engineering,DC=corp,DC=test");
		// The mask 2 keeps only the ACCOUNTDISABLE bit. For example, 514 & 2 is 2 (disabled),
		// while 512 & 2 is 0.
		assertEquals(2, Integer.parseInt(erin.getAttributeValue("userAccountControl")) & 2);
		assertEquals("0", erin.getAttributeValue("lockoutTime"));
		// COUNT(DISTINCT REPORT_ID) over the two listed ids is 2 only if each has at least one row
		// for erin since begin. Repeated rows for one id still count once.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT COUNT(DISTINCT d.REPORT_ID) FROM ADSMAuditDetails d JOIN ADSMAuditObjs o ON o.AUDIT_ID = d.AUDIT_ID WHERE d.REPORT_ID IN (1003, 1004) AND o.OBJECT_NAME = 'erin' AND d.AUDIT_TIME >= ?")) {
			ps.setLong(1, begin);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("both actions are audited", 2, rs.getInt(1));
			}
		}
		for (String message : new String[] { "Enable the user Erin Ellis", "yes" }) {
			call("sendMessage", "sessionId", sessionId, "message", message);
		}
		// The entry is read again by DN because erin is a snapshot taken before the enable.
		assertEquals(0, Integer.parseInt(MgmtAPICalls.directory.getEntry(erin.getDN()).getAttributeValue("userAccountControl")) & 2);
	}

	/** Only a single live match asks for confirmation; several matches are listed, a deleted user is not found. */
	@Test
	public void onlyOneLiveMatchIsConfirmed() throws Exception {
		// The pattern '%bob%' matches both Bob Marsh and Bobby Marsh.
		assertEquals("multiple_results", confirmation("bob").getString("status"));
		assertEquals("no_results", confirmation("Carl Gone").getString("status"));
		assertEquals("single_result", confirmation("Ann").getString("status"));
	}

	private static JSONObject confirmation(String name) throws Exception {
		// The name is placed between % wildcards in a case-insensitive ILIKE. For example, "Ann"
		// becomes '%Ann%'.
		String sql = "SELECT t.DISPLAY_NAME AS displayName, t.OBJECT_GUID, t.DOMAIN_NAME FROM ADSMUserGeneralDetails t WHERE (t.DISPLAY_NAME ILIKE '%" + name + "%')";
		return ToolResponseUtil.checkQueryResults(new ADMPAuthObject(1L), sql);
	}

	/** A query naming no user is refused by the model, which ends the preparation with the reason as the tool response's error. */
	@Test
	public void aMissingTargetIsRefused() throws Exception {
		MgmtGraphState state = new MgmtGraphState();
		state.set("LOGIN_ID", 1L);
		state.set("SESSION_ID", 0L);
		state.set("ADMP_AUTH_OBJECT", new ADMPAuthObject(1L));
		state.setUserQuery("Enable");
		// processGraphState returns the state to inspect, so the local variable is reassigned to
		// that result.
		state = new com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.MgmtAgentWorkflow().processGraphState(state);
		assertTrue(state.getToolResponse().getString("error").contains("missing_target"));
		// When the target is missing, the state carries the error and no management action.
		assertEquals(null, state.getMgmtAction());
	}
}
