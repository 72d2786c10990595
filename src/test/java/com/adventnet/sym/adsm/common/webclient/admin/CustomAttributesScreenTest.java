/*
 * Exercises CustomAction through one administrator ServletCalls shared by the class, dispatching
 * each method by name and parsing its answer as JSON. Each name carries a base-36 timestamp tag,
 * so the tag-filtered list sees only rows of this run. The steps then run in a fixed order (add,
 * refuse, list, rename, delete), and each step relies on the rows the earlier ones left.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The LDAP custom attributes screen of the administrator: two attributes saved and listed, one refused for its empty name, a duplicate refused on adding and on renaming, one renamed, both deleted. */
public class CustomAttributesScreenTest {

	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		// Persistence is initialized before asAdmin, which builds the administrator's calls on top
		// of it.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		calls = ServletCalls.asAdmin();
	}

	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(CustomAction.class, "/CustomAction.do", method, params));
	}

	/**
	 * The data type, PII flag, report and management associations are fixed. fieldId is -1 for an
	 * add and the listed FIELD_ID for an edit.
	 */
	private static String save(String action, long fieldId, String displayName, String ldapName) throws Exception {
		JSONObject details = new JSONObject().put("fieldId", fieldId).put("displayName", displayName).put("ldapName", ldapName).put("dataType", "Unicode String").put("PII", false)
				.put("associateReports", new JSONArray().put("User Reports")).put("associateMgmts", new JSONArray().put("userCreation"));
		return call("saveCustomAttributes", "action", action, "attributeDetails", details.toString()).getString("status");
	}

	private static String add(String displayName, String ldapName) throws Exception {
		return save("add", -1, displayName, ldapName);
	}

	@Test
	public void saveListAndDelete() throws Exception {
		// A millisecond count written in base 36 gives a short tag, unique per run, that every
		// name contains.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		assertEquals("success", add("Badge " + tag, "badge" + tag));
		assertEquals("success", add("Cost centre " + tag, "costCentre" + tag));
		// An empty display name gives "error", and nothing is stored.
		assertEquals("error", add("", "empty" + tag));
		// This reuses the first LDAP name under a new display name and gets "warning", so the
		// duplicate check covers the LDAP name.
		assertEquals("warning", add("Other " + tag, "badge" + tag));
		JSONArray rows = call("getCustomAttributes", "params", new JSONObject().put("searchText", tag).put("startIndex", 1).put("range", 25).toString()).getJSONArray("tableData");
		// Only the two successful adds are listed. The assertions below take the badge row first
		// and the cost-centre row second.
		assertEquals(2, rows.length());
		assertEquals("badge" + tag, rows.getJSONObject(0).getString("LDAP_NAME"));
		assertEquals("User Reports", rows.getJSONObject(0).getString("FOR_REPORTS"));
		assertEquals("userCreation", rows.getJSONObject(1).getString("MGMT_ACTIONS"));
		long second = rows.getJSONObject(1).getLong("FIELD_ID");
		// Renaming the second row to the first row's display name is refused with "warning".
		assertEquals("warning", save("edit", second, "Badge " + tag, "costCentre" + tag));
		assertEquals("success", save("edit", second, "Cost center " + tag, "costCentre" + tag));
		rows = call("getCustomAttributes", "params", new JSONObject().put("searchText", tag).put("startIndex", 1).put("range", 25).toString()).getJSONArray("tableData");
		assertEquals("Cost center " + tag, rows.getJSONObject(1).getString("DISPLAY_NAME"));
		// Every row that the tag search returned is deleted, and each delete must succeed.
		for (int i = 0; i < rows.length(); i++) {
			assertEquals("success", call("deleteCustomAttribute", "fieldId", String.valueOf(rows.getJSONObject(i).getLong("FIELD_ID"))).getString("status"));
		}
		// This last search sends only searchText, without paging fields.
		assertEquals(0, call("getCustomAttributes", "params", new JSONObject().put("searchText", tag).toString()).getJSONArray("tableData").length());
	}
}
