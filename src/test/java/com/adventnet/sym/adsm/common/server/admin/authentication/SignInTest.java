package com.adventnet.sym.adsm.common.server.admin.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.manageengine.ads.fw.authentication.ADSAuthenticationFilter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** Sign-ins through the sign-in host: the built-in administrator's local account, and a user of the directory stand-in's domain. */
public class SignInTest {

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		ADMPUserHandler.addDefaultAdministrator();
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			st.executeUpdate("DELETE FROM ADSLoginAttempts");
		}
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
	}

	private static JSONObject signIn(ServletCalls calls, String loginName, String password, String domainName) throws Exception {
		ADSAuthenticationFilter filter = new ADSAuthenticationFilter();
		filter.init(calls.filterConfig());
		filter.doFilter(calls.request("/j_security_check", "j_username", loginName, "j_password", password, "domainName", domainName, "AUTHRULE_NAME", "ADAuthenticator"), calls.response(), null);
		return new JSONObject(calls.body());
	}

	private static Integer failedCount(String loginName) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT FAILED_COUNT FROM ADSLoginAttempts WHERE LOGIN_NAME = ?")) {
			ps.setString(1, loginName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	/** The status of the login name's last row of the technicians' logon audit. */
	private static String logonStatus(String loginName) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT LOGON_STATUS FROM ADMPHDTLogonAudit WHERE TECHNICIAN_NAME = ? ORDER BY SESSION_KEY DESC")) {
			ps.setString(1, loginName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The administrator signs in with his password and gets his authorization in the session; a wrong password is refused. */
	@Test
	public void localSignIn() throws Exception {
		ServletCalls calls = new ServletCalls();
		JSONObject answer = signIn(calls, "admin", "admin", ADMPADAuthenticator.ADMP_AUTHENTICATION);
		assertEquals(answer.toString(), "success", answer.getString("status"));
		assertEquals(1L, answer.getLong("loginId"));
		assertEquals(Long.valueOf(1L), ((ADMPAuthObject) calls.sessionAttributes.get("ADMP_AUTH_OBJECT")).getLoginId());

		ServletCalls wrong = new ServletCalls();
		answer = signIn(wrong, "admin", "not-the-password", ADMPADAuthenticator.ADMP_AUTHENTICATION);
		assertEquals("failure", answer.getString("status"));
		assertEquals("00001119", answer.getString("message"));
		assertNull(wrong.sessionAttributes.get("ADMP_AUTH_OBJECT"));
		assertEquals(Integer.valueOf(1), failedCount("admin"));
	}

	/**
	 * A domain user's password is checked by a bind to the domain: a wrong one is refused and
	 * counted; the right one passes the bind, and the sign-in then stops at the licence, which
	 * this installation lacks for domain users.
	 */
	@Test
	public void domainSignIn() throws Exception {
		ServletCalls wrong = new ServletCalls();
		JSONObject answer = signIn(wrong, "alice", "not-the-password", "corp.test");
		assertEquals("failure", answer.getString("status"));
		assertEquals("00001119", answer.getString("message"));
		assertEquals(Integer.valueOf(1), failedCount("alice"));
		assertEquals("FAILED", logonStatus("alice"));

		ServletCalls right = new ServletCalls();
		answer = signIn(right, "alice", "Passw0rd!", "corp.test");
		assertNull("the bind passed", failedCount("alice"));
		assertFalse(answer.toString(), "success".equals(answer.getString("status")));
		assertTrue(right.sessionAttributes.get("ADMP_AUTH_OBJECT") == null);
	}

	/** Behind the load balancer, a sign-in's host is the address the load balancer added to X-Forwarded-For, not one that came with the request. */
	@Test
	public void theClientAddressIsTheOneTheLoadBalancerAdded() {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getHeader") ? ("X-Forwarded-For".equals(a[0]) ? "192.168.1.20, 10.1.2.3" : null) : m.getName().equals("getRemoteAddr") ? "10.0.0.1" : null);
		assertEquals("10.1.2.3", ClusterUtil.getRemoteAddr(request));
	}
}
