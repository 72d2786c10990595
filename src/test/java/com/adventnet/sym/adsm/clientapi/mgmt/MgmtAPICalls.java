/*
 * Runs the management REST API in-process for the test classes. start initializes persistence,
 * adds the default administrator, launches the in-memory directory and rewrites the corp.test
 * domain and domain controller rows to point at it. It then syncs the configured domains and
 * issues an admin auth token. call builds proxy request, session and response objects and passes
 * them through the REST filter into MgmtAPIDispatcher. start must run before call, because call
 * reads the token and filter that start stores, and stop shuts the directory down. Every field is
 * static, so all test classes in one JVM share one directory, token and filter.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPRestAPIAdapter;
import com.adventnet.sym.adsm.common.webclient.api.ADMPRestAPIAuthorization;
import com.adventnet.sym.adsm.common.webclient.api.ADSDomainImpl;
import com.adventnet.sym.adsm.common.webclient.api.APIErrorHandler;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.manageengine.ads.fw.api.RestAPIFilter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

import standin.DomainControllerStandIn;

/**
 * The management REST API as web.xml sets it up, for the tests: the domain corp.test
 * of the domain controller stand-in, synced; the administrator's auth token; calls of
 * /RestAPI/<operation> through the REST layer's filter to MgmtAPIDispatcher, answered in JSON.
 */
public class MgmtAPICalls {

	/**
	 * Public so that tests can read and change entries directly, without going through the API.
	 */
	public static InMemoryDirectoryServer directory;
	static String token;
	private static RestAPIFilter filter;

	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		ADMPUserHandler.addDefaultAdministrator();
		// The port the directory ends up listening on is read back with getListenPort and written
		// into the domain row below.
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Existing corp.test rows are deleted first, so a start against a database that
			// already holds them inserts no second copy.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSADSynchronization WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, CONFIGURATION_NAMING_CONTEXT, USER_NAME, PASSWORD, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', 'CN=Configuration,DC=corp,DC=test', 'Administrator@corp.test', ?, ?, TRUE)")) {
				// The bind password goes into the domain row in the form CommonUtil.encrypt
				// returns, and PORT is the directory's listen port.
				ps.setString(1, CommonUtil.encrypt("Adm1nPass!"));
				ps.setInt(2, directory.getListenPort());
				ps.executeUpdate();
			}
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
		// Clears what DomainCacheManager holds for corp.test before the sync reads the domain rows
		// just written.
		DomainCacheManager.getInstance().removeCacheData("corp.test");
		// Blocks until the sync of every configured domain has completed, so the tests begin with
		// the directory's users already synced.
		for (ADSyncStatusObject status : ADSyncUtil.syncConfiguredDomains()) {
			ADSyncUtil.waitForSyncCompletion(status);
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Removes group rows named Project ... left from earlier runs, since GroupMgmtAPITest
			// creates groups with those names.
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE DOMAIN_NAME = 'corp.test' AND GROUP_NAME LIKE 'Project %'");
		}
		// The expiry is now plus 3600000 ms, one hour. The nanoTime suffix makes the string passed
		// in the second argument differ on each start.
		token = TicketHandler.getInstance().createAuthToken(CommonUtil.ADMIN_LOGIN_ID, "mgmt api test " + System.nanoTime(), null, System.currentTimeMillis() + 3600000L, CommonUtil.ADMIN_LOGIN_ID, "admin", null);
		filter = restAPIFilter();
	}

	/** The REST layer's filter with the init parameters that web.xml gives it. */
	public static RestAPIFilter restAPIFilter() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("authorization-class", ADMPRestAPIAuthorization.class.getName());
		params.put("adapter-class", ADMPRestAPIAdapter.class.getName());
		params.put("error-handler-class", APIErrorHandler.class.getName());
		params.put("domain-class", ADSDomainImpl.class.getName());
		RestAPIFilter filter = new RestAPIFilter();
		// A dynamic proxy stands in for FilterConfig: getInitParameter looks names up in params,
		// and every other method returns null.
		filter.init((FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(), new Class[] { FilterConfig.class }, (p, m, a) -> m.getName().equals("getInitParameter") ? params.get(a[0]) : null));
		return filter;
	}

	public static void stop() {
		directory.shutDown(true);
	}

	/** A POST of /RestAPI/operation with the token and the domain corp.test; its JSON array answer. */
	public static JSONArray call(String operation, String... parameters) throws Exception {
		// AuthToken and domainName are put in first, so a caller that passes either one in
		// parameters overrides it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("AuthToken", token);
		params.put("domainName", "corp.test");
		// Parameters come as name and value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException when the loop reads the value for the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<String, Object> sessionAttributes = new HashMap<String, Object>();
		// Session attributes live in a map created for this call, so nothing carries over from one
		// call to the next.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			if (m.getName().equals("getAttribute")) {
				return sessionAttributes.get(a[0]);
			} else if (m.getName().equals("setAttribute")) {
				sessionAttributes.put((String) a[0], a[1]);
			}
			return null;
		});
		// Methods not listed here return null, and getParameterMap is always empty, so parameters
		// can be read only through getParameter.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getRequestURI":
				return "/RestAPI/" + operation;
			case "getMethod":
				return "POST";
			case "getParameter":
				return params.get(a[0]);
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
			case "getRemoteHost":
				return "127.0.0.1";
			default:
				return null;
			}
		});
		StringWriter body = new StringWriter();
		// Whatever is written through getWriter lands in body. Every other response method returns
		// null, so status codes and headers are not kept.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(body, true) : null);
		// The rest of the chain is a new MgmtAPIDispatcher serving the request, reached only if
		// the filter passes the request on.
		filter.doFilter(request, response, (req, resp) -> new MgmtAPIDispatcher().service(req, resp));
		// The whole body is parsed as a JSON array; an answer that is not an array makes the
		// constructor throw.
		return new JSONArray(body.toString());
	}
}
