/*
 * Exercises CustomDelete through one administrator ServletCalls after making sure corp.test is a
 * configured domain and clearing stored policy inputs for corp.test and other.test. One test saves
 * both policies for corp.test, lists them back and checks in ADSMDeprovisionPolicyInputs that the
 * password is stored changed, not as typed. It then saves the same policies for other.test, which
 * is never inserted as a domain here, and expects an error and zero stored rows.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The delete and disable policies screen of the administrator: both policies of a domain saved and
 * listed back (the new password stored encrypted, shown empty); a domain he is not delegated is
 * refused and nothing of it is stored.
 */
public class DeletePolicyScreenTest {

	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// ON CONFLICT DO NOTHING lets this insert run again when corp.test already exists.
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test') ON CONFLICT DO NOTHING");
			// Clearing both domains makes the listing and the zero count below reflect only this
			// run.
			st.executeUpdate("DELETE FROM ADSMDeprovisionPolicyInputs WHERE DOMAIN_NAME IN ('corp.test', 'other.test')");
		}
		calls = ServletCalls.asAdmin();
	}

	private static JSONObject call(String method, String... params) throws Exception {
		return new JSONObject(calls.dispatch(CustomDelete.class, "/CustomDelete.do", method, params));
	}

	private static JSONObject policies(String domain) {
		// Builds a map from the domain name to its two policies, whose values are all strings,
		// including "true". The reset password is given in plain text.
		return new JSONObject().put(domain, new JSONObject().put("delete_policy", new JSONObject().put("remove_groups", "true").put("hide_from_gal", "true"))
				.put("disable_policy", new JSONObject().put("move_to_ou", "OU=Disabled,DC=corp,DC=test").put("reset_password", "S3cret!")));
	}

	@Test
	public void saveAndList() throws Exception {
		assertEquals("success", call("saveDeleteDisablePolicy", "policyJson", policies("corp.test").toString()).getString("status"));
		JSONObject listed = call("getDeleteDisablePolicy");
		assertTrue(listed.getBoolean("isAuthorized"));
		JSONObject corp = listed.getJSONObject("corp.test");
		assertEquals("true", corp.getJSONObject("delete_policy").getString("remove_groups"));
		assertEquals("OU=Disabled,DC=corp,DC=test", corp.getJSONObject("disable_policy").getString("move_to_ou"));
		// The listing returns the password as an empty string, whatever is stored.
		assertEquals("", corp.getJSONObject("disable_policy").getString("reset_password"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT VALUE FROM ADSMDeprovisionPolicyInputs WHERE DOMAIN_NAME = 'corp.test' AND TASK_ID = 'reset_password'")) {
			assertTrue(rs.next());
			// The stored value is only checked to be non-empty and different from the typed text;
			// it is not decrypted.
			assertTrue(!rs.getString(1).isEmpty() && !"S3cret!".equals(rs.getString(1)));
		}

		JSONObject refused = call("saveDeleteDisablePolicy", "policyJson", policies("other.test").toString());
		// other.test has no row in ADSMDomainConfiguration, and the save answers "error".
		assertEquals("error", refused.getString("status"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ADSMDeprovisionPolicyInputs WHERE DOMAIN_NAME = 'other.test'")) {
			rs.next();
			// Zero rows for other.test shows that nothing of the refused save was kept.
			assertEquals(0, rs.getInt(1));
		}
	}
}
