package com.adventnet.sym.adsm.common.webclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.manageengine.ads.fw.api.RestAPIFilter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST layer as web.xml sets it up: the framework's filter asks ADMPRestAPIAuthorization whether
 * a call may run; one with the technician's auth token reaches the handler behind the filter as
 * that technician, one without a token, or for an operation the product does not serve, or for a
 * domain that is not configured, gets the error table's answer.
 */
public class RestAPIAuthorizationTest {

	private static RestAPIFilter filter;
	private static String token;
	private static long technician;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// a technician of the domain, with an account of the product's service
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', TRUE)");
			st.executeUpdate("DELETE FROM AaaAccount WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'rest.tech')");
			st.executeUpdate("DELETE FROM AaaLogin WHERE NAME = 'rest.tech'");
			try (java.sql.ResultSet rs = st.executeQuery("INSERT INTO AaaLogin (NAME, DOMAINNAME) VALUES ('rest.tech', 'CORP') RETURNING LOGIN_ID")) {
				rs.next();
				technician = rs.getLong(1);
			}
			st.executeUpdate("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) SELECT " + technician + ", SERVICE_ID FROM AaaService WHERE NAME = 'System'");
		}
		token = TicketHandler.getInstance().createAuthToken(technician, "rest test", null, System.currentTimeMillis() + 3600000L, technician, "rest.tech", null);
		filter = MgmtAPICalls.restAPIFilter();
	}

	/** One call: its attributes after the filter, whether the handler was reached, the answer's status and body. */
	private static class Call {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final StringWriter body = new StringWriter();
		int status = 200;
		boolean reached;

		Call(String uri, String authorization, String domainName) throws Exception {
			HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> null);
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getRequestURI":
					return uri;
				case "getMethod":
					return "POST";
				case "getHeader":
					return "Authorization".equals(a[0]) ? authorization : null;
				case "getParameter":
					return "domainName".equals(a[0]) ? domainName : null;
				case "getParameterMap":
					return new HashMap<String, String[]>();
				case "getAttribute":
					return attributes.get(a[0]);
				case "setAttribute":
					attributes.put((String) a[0], a[1]);
					return null;
				case "getSession":
					return session;
				case "getRemoteAddr":
					return "127.0.0.1";
				default:
					return null;
				}
			});
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
				if (m.getName().equals("setStatus")) {
					status = (Integer) a[0];
				} else if (m.getName().equals("getWriter")) {
					return new PrintWriter(body, true);
				}
				return null;
			});
			filter.doFilter(request, response, (req, resp) -> reached = true);
		}

		String errorCode() {
			return new JSONObject(body.toString()).getString("ERROR_CODE");
		}
	}

	@Test
	public void aCallWithATokenIsAuthorizedAndOneWithoutIsRefused() throws Exception {
		Call authorized = new Call("/RestAPI/ResetPwd", token, "corp.test");
		assertTrue(authorized.reached);
		assertEquals(technician, authorized.attributes.get("ADMP_SESSION_LOGIN_ID"));

		Call refused = new Call("/RestAPI/ResetPwd", null, "corp.test");
		assertFalse(refused.reached);
		assertEquals(401, refused.status);
		assertEquals("00001115", refused.errorCode());
	}

	/** The framework answers the domain's details itself, from the product's domain provider. */
	@Test
	public void theFrameworkAnswersTheDomainDetails() throws Exception {
		Call call = new Call("/RestAPI/GetDomainDetails", token, "corp.test");
		assertFalse(call.reached);
		JSONObject domain = new JSONObject(call.body.toString()).getJSONArray("domains").getJSONObject(0);
		assertEquals("corp.test", domain.getString("DOMAIN_NAME"));
		assertEquals("DC=corp,DC=test", domain.getString("DEFAULT_NAMING_CONTEXT"));
	}

	/** An unknown token, an operation the product does not serve and a domain that is not configured are refused with their own codes. */
	@Test
	public void refusalsCarryTheirCodes() throws Exception {
		assertEquals("00001115", new Call("/RestAPI/ResetPwd", "no-such-token", "corp.test").errorCode());
		Call unknown = new Call("/RestAPI/FormatDisk", token, "corp.test");
		assertEquals(404, unknown.status);
		assertEquals("00000006", unknown.errorCode());
		assertEquals("00000010", new Call("/RestAPI/ResetPwd", token, "nowhere.test").errorCode());
	}
}
