/*
 * Drives the computer calls of the management API through MgmtAPICalls.call, which answers with
 * one JSON result per input record, and checks the directory entries those calls change. The steps
 * run in order on shared state: WS001 and WS002 are disabled, enabled, reset, added to a group and
 * removed from it, then WS001 is moved and WS002 deleted. Each step relies on the ones before it.
 * NONE$ matches no computer, and wherever its status is checked it is "0".
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.call;
import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.directory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The computer operations of the management REST API (group membership too) on two computers of the stand-in directory, and one that does not exist. */
public class ComputerMgmtAPITest {

	private static final String WS001 = "CN=WS001,OU=Workstations,DC=corp,DC=test";
	private static final String WS002 = "CN=WS002,OU=Workstations,DC=corp,DC=test";
	/**
	 * Two existing computers plus NONE$, so every batch also carries one record that must fail.
	 */
	private static final String COMPUTERS = "[{\"sAMAccountName\":\"WS001$\"},{\"sAMAccountName\":\"WS002$\"},{\"sAMAccountName\":\"NONE$\"}]";

	@BeforeClass
	public static void start() throws Exception {
		MgmtAPICalls.start();
	}

	@AfterClass
	public static void stop() {
		MgmtAPICalls.stop();
	}

	/** The messages of the audited uses of the tests' auth token, sorted. */
	private static List<String> tokenUses() throws Exception {
		// The audit rows of AdmpAuthTokensAudit are selected by the tests' token's UNIQUE_ID.
		Object tokenId = AuthTokenUtil.getTokenRow(MgmtAPICalls.token).get("UNIQUE_ID");
		Iterator<Row> rows = DataAccess.get("AdmpAuthTokensAudit", new Criteria(Column.getColumn("AdmpAuthTokensAudit", "TOKEN_UNIQUE_ID"), tokenId, 0)).getRows("AdmpAuthTokensAudit");
		List<String> messages = new ArrayList<String>();
		while (rows.hasNext()) {
			messages.add((String) rows.next().get("MESSAGE"));
		}
		// Sorting makes the comparison independent of the order in which the rows come back.
		Collections.sort(messages);
		return messages;
	}

	@Test
	public void computersAreDisabledEnabledResetMovedAndDeleted() throws Exception {
		JSONArray disabled = call("DisableComputer", "inputFormat", COMPUTERS);
		// Masking userAccountControl with 2 keeps the disabled bit: 2 here means WS001 was
		// disabled, and 0 at the later check means WS002 was enabled again.
		assertEquals(disabled.toString(), 2, Long.parseLong(directory.getEntry(WS001).getAttributeValue("userAccountControl")) & 2);
		// Index 2 is NONE$, which the call reports as failed.
		assertEquals("0", disabled.getJSONObject(2).getString("status"));
		call("EnableComputer", "inputFormat", COMPUTERS);
		assertEquals(0, Long.parseLong(directory.getEntry(WS002).getAttributeValue("userAccountControl")) & 2);
		// each computer's change is audited as a use of the auth token
		assertEquals(Arrays.asList("Successfully disabled", "Successfully disabled", "Successfully enabled", "Successfully enabled"), tokenUses());

		// the reset takes whole records (name, SID, GUID and DN), as the other calls answer them; a bare name fails
		String records = new JSONArray().put(disabled.getJSONObject(0).put("distinguishedName", WS001)).put(disabled.getJSONObject(1).put("distinguishedName", WS002)).put(new JSONObject().put("sAMAccountName", "WS001$")).toString();
		// The input reuses the disable results, each with its DN added, plus a third record
		// holding only a name, which must fail with status "0".
		JSONArray reset = call("ResetComputer", "objectType", "computer", "inputFormat", records);
		assertEquals(reset.toString(), "1", reset.getJSONObject(1).getString("status"));
		// After the reset, WS001's password attribute equals its account name, WS001$.
		assertEquals("WS001$", directory.getEntry(WS001).getAttributeValue("userPassword"));
		assertEquals("0", reset.getJSONObject(2).getString("status"));

		// Groups are given as a JSON array of names, and membership is checked on the group
		// entry's member values rather than on the computer.
		JSONArray joined = call("AddComputersToGroup", "inputFormat", COMPUTERS, "addGroup", "[\"File Share Editors\"]");
		assertTrue(joined.toString(), directory.getEntry("CN=File Share Editors,OU=Groups,DC=corp,DC=test").hasAttributeValue("member", WS001));
		call("RemoveComputersFromGroup", "inputFormat", COMPUTERS, "removeGroup", "[\"File Share Editors\"]");
		assertFalse(directory.getEntry("CN=File Share Editors,OU=Groups,DC=corp,DC=test").hasAttributeValue("member", WS002));

		// NONE$ in the batch does not stop WS001 from moving, and its new DN lies under
		// OU=Servers.
		JSONArray moved = call("MoveComputer", "TargetOu", "OU=Servers,DC=corp,DC=test", "inputFormat", "[{\"sAMAccountName\":\"WS001$\"},{\"sAMAccountName\":\"NONE$\"}]");
		assertNotNull(moved.toString(), directory.getEntry("CN=WS001,OU=Servers,DC=corp,DC=test"));

		JSONArray deleted = call("DeleteComputer", "inputFormat", "[{\"sAMAccountName\":\"WS002$\"},{\"sAMAccountName\":\"NONE$\"}]");
		assertNull(deleted.toString(), directory.getEntry(WS002));
		// Index 1 is NONE$, which cannot be deleted.
		assertEquals("0", deleted.getJSONObject(1).getString("status"));
	}
}
