/*
 * Writes two REST auth tokens straight into the token table, one with two scopes and one with
 * none. It then checks, through AuthTokenUtil, which request paths each token may call, the scope
 * catalogue, name checks and renaming, and the audit rows written for a token. createTokens
 * deletes both tokens and this module's audit rows before inserting, so a rerun starts from the
 * same state. Only namesAreCheckedAndChanged renames a token, and it renames only OPEN; the audit
 * test reads the scoped token's name.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

/** The scopes, names and audit of REST auth tokens. */
public class AuthTokenUtilTest {

	private static final String SCOPED = "tok-scoped-0000-0000-0000-000000000001";
	private static final String OPEN = "tok-open-00000-0000-0000-000000000002";

	/** A ticket as the REST layer holds it: it gives its token. */
	public static class FakeTicket {
		private final String token;

		FakeTicket(String token) {
			this.token = token;
		}

		public String getAuthToken() {
			return token;
		}
	}

	@BeforeClass
	public static void createTokens() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		for (String token : new String[] { SCOPED, OPEN }) {
			DataAccess.delete(new Criteria(Column.getColumn("AdmpMobileAuthTokens", "AuthToken"), token, 0));
		}
		DataAccess.delete(new Criteria(Column.getColumn("AdmpAuthTokensAudit", "MODULE_NAME"), "test module", 0));
		DataObject tokens = DataAccess.constructDataObject();
		tokens.addRow(token(SCOPED, "Help desk bot", "modify_user,delete_computer"));
		tokens.addRow(token(OPEN, "Reports bot", null));
		DataAccess.update(tokens);
	}

	/**
	 * Builds one token row for login 1, generated now. A null scopes value leaves the token
	 * unrestricted, as the first test expects of OPEN.
	 */
	private static Row token(String token, String name, String scopes) {
		Row row = new Row("AdmpMobileAuthTokens");
		row.set("AuthToken", token);
		row.set("AUTHTOKEN_NAME", name);
		row.set("SCOPES", scopes);
		row.set("LOGIN_ID", 1L);
		row.set("TIME_GENERATED", System.currentTimeMillis());
		return row;
	}

	@Test
	public void aScopedTokenCallsOnlyTheOperationsOfItsScopes() throws Exception {
		FakeTicket ticket = new FakeTicket(SCOPED);
		// The test expects ResetPwd to fall under the modify_user scope and DeleteComputer under
		// delete_computer. DeleteUser and ModifyGroup need scopes this token lacks.
		assertTrue(AuthTokenUtil.isValidScopeAction("/RestAPI/ResetPwd", "POST", ticket));
		assertTrue(AuthTokenUtil.isValidScopeAction("/RestAPI/DeleteComputer", "POST", ticket));
		assertFalse(AuthTokenUtil.isValidScopeAction("/RestAPI/DeleteUser", "POST", ticket));
		assertFalse(AuthTokenUtil.isValidScopeAction("/RestAPI/ModifyGroup/", "POST", ticket));
		// no scope covers a look-up: open to every token
		assertTrue(AuthTokenUtil.isValidScopeAction("/RestAPI/GetUsers?domainName=corp.test", "GET", ticket));
		// a token without scopes is not restricted; an unknown token is refused
		assertTrue(AuthTokenUtil.isValidScopeAction("/RestAPI/DeleteUser", "POST", new FakeTicket(OPEN)));
		assertFalse(AuthTokenUtil.isValidScopeAction("/RestAPI/GetUsers", "GET", new FakeTicket("no-such-token")));
	}

	@Test
	public void scopesAreListedWithTheirOperations() {
		JSONObject scopes = AuthTokenUtil.getAvailableScopeList(null);
		assertEquals("Scope modify user", scopes.getString("modify_user"));
		// Six scopes are expected in all. fillAuthtokenScope turns each comma-separated scope key
		// into its display name and joins the names with a comma and a space.
		assertEquals(6, scopes.length());
		JSONArray operations = (JSONArray) AuthTokenUtil.getScopeMapping().get("delete_ou");
		assertEquals("DeleteOU", operations.getString(0));
		assertEquals("Scope modify user, Scope delete computer", AuthTokenUtil.fillAuthtokenScope("modify_user,delete_computer"));
	}

	@Test
	public void namesAreCheckedAndChanged() throws Exception {
		// This name differs from the existing Help desk bot only in case, and it is expected to be
		// refused. A blank name and a name with angle brackets are expected to be refused as well.
		assertFalse(AuthTokenUtil.isValidAuthTokenName("help desk BOT"));
		assertFalse(AuthTokenUtil.isValidAuthTokenName(" "));
		assertFalse(AuthTokenUtil.isValidAuthTokenName("<script>"));
		assertTrue(AuthTokenUtil.isValidAuthTokenName("Password resets 2"));
		AuthTokenUtil.updateAuthTokenName(OPEN, "Password resets 2");
		assertEquals("Password resets 2", AuthTokenUtil.getTokenRow(OPEN).get("AUTHTOKEN_NAME"));
		// Once OPEN carries this name, the same name is refused, so new names are checked against
		// the stored tokens.
		assertFalse(AuthTokenUtil.isValidAuthTokenName("Password resets 2"));
	}

	@Test
	public void whatATokenDidIsAudited() throws Exception {
		AuthTokenUtil.fillAuthtokenAuditDetails(SCOPED, "Scope modify user", "test module", "Password reset for jdoe", "10.0.0.7", "corp.test");
		// A null token is expected to write nothing, which is why exactly one audit row is counted
		// below.
		AuthTokenUtil.fillAuthtokenAuditDetails(null, "Scope modify user", "test module", "ignored", "10.0.0.7", "corp.test");
		Long id = ((Number) AuthTokenUtil.getTokenRow(SCOPED).get("UNIQUE_ID")).longValue();
		DataObject audit = DataAccess.get("AdmpAuthTokensAudit", new Criteria(Column.getColumn("AdmpAuthTokensAudit", "TOKEN_UNIQUE_ID"), id, 0));
		assertEquals(1, audit.size("AdmpAuthTokensAudit"));
		Row row = audit.getFirstRow("AdmpAuthTokensAudit");
		assertEquals("Password reset for jdoe", row.get("MESSAGE"));
		assertEquals("10.0.0.7", row.get("IP_ADDRESS"));
		// The audit row carries the token's own name, which was not passed to
		// fillAuthtokenAuditDetails.
		assertEquals("Help desk bot", row.get("AUTHTOKEN_NAME"));
	}
}
