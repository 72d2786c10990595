/*
 * Starts one Jetty server for the whole class over src/main/webapp, with the compiled classes from
 * target/classes and a temporary copy of the application home, then sends real HTTP requests to it
 * and checks the status codes, redirects and headers the filters produce. start fills the shared
 * static fields (saved properties, home, server, context, base URL), and stop undoes them in
 * reverse. get sends a request, nonce reads a policy header, and session maps a response's session
 * cookie to the server-side HttpSession in this JVM. The nonce test changes a temp parameter and
 * removes it in a finally block, so the other tests see the default mode.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/** ADMPFilter and ADMPCSPFilter on the requests of the web application, as web.xml declares them. */
public class SecurityFiltersTest {

	/**
	 * Group 1 is the nonce value without the surrounding quotes and the 'nonce-' prefix.
	 */
	private static final Pattern NONCE = Pattern.compile("'nonce-([^']+)'");

	/**
	 * A clone of the system properties taken before start changes app.home and server.home; stop
	 * puts it back.
	 */
	private static Properties saved;
	private static Path home;
	private static Server server;
	private static WebAppContext context;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Works on a copy of app.home so that writing conf/handshake.conf leaves the source tree
		// untouched; the build must set app.home, because new File(null) throws
		// NullPointerException.
		home = Files.createTempDirectory("home");
		FileUtils.copyDirectory(new File(System.getProperty("app.home")), home.toFile());
		// Port 0 makes the system pick a free port. The socket closes when this block ends, so the
		// application can bind the port that is written into handshake.conf.
		try (ServerSocket free = new ServerSocket(0)) {
			Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// The clone must be taken before the two setProperty calls, or stop would restore the
		// changed values.
		saved = (Properties) System.getProperties().clone();
		System.setProperty("app.home", home.toString());
		System.setProperty("server.home", home.toString());
		server = new Server(0);
		context = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
		// The test class path is searched first, so the test and the web application share the
		// same classes and static state. Without this, casting the session attribute to ADMPTicket
		// could fail, and calls to ADSMPersUtil would not reach the filters.
		context.setParentLoaderPriority(true);
		// A failing web application makes server.start throw, so every test fails at once instead
		// of meeting an unavailable context.
		context.setThrowUnavailableOnStartupException(true);
		context.setConfigurationDiscovered(true);
		// A pattern that matches no jar name, so no WEB-INF jar is scanned; annotations come from
		// the container resource added on the next line.
		context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "NONE");
		context.getMetaData().addContainerResource(org.eclipse.jetty.util.resource.Resource.newResource(new File("target/classes")));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stops before the properties are restored and the home copy is deleted,
		// because the running application reads both.
		server.stop();
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/**
	 * headers holds name/value pairs; the loop reads them two at a time, so a trailing name
	 * without a value is dropped, e.g. ("a","1","b") sets only a. Redirects are off so that tests
	 * see the 302 and its Location. getResponseCode sends the request now, and later calls return
	 * the cached code.
	 */
	private static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		connection.getResponseCode();
		return connection;
	}

	/**
	 * Fails with the whole policy as the message when no nonce is present; otherwise returns the
	 * first one.
	 */
	private static String nonce(String policy) {
		Matcher matcher = NONCE.matcher(policy);
		assertTrue(policy, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void aMethodOverrideHeaderIsSentToThe403Page() throws Exception {
		// Each override header name carrying DELETE must be redirected to the 403 page.
		for (String header : new String[] { "X-HTTP-Method", "X-HTTP-Method-Override", "X-Method-Override" }) {
			HttpURLConnection refused = get("/ManageAuthTokens.do?methodToCall=getAuthTokenList", header, "DELETE");
			assertEquals(header, 302, refused.getResponseCode());
			assertTrue(refused.getHeaderField("Location").endsWith("/403Error.do"));
		}
		// the 403 page itself is not sent on again
		assertEquals(403, get("/403Error.do", "X-HTTP-Method", "DELETE").getResponseCode());
	}

	@Test
	public void eachPageCarriesItsRequestsNonce() throws Exception {
		// Clears any strict mode left set, so the report-only header is the one expected.
		ADSMPersUtil.deleteTempParameter("IS_CSP_STRICT_MODE");
		HttpURLConnection first = get("/403Error.do");
		assertNull(first.getHeaderField("Content-Security-Policy"));
		String policy = first.getHeaderField("Content-Security-Policy-Report-Only");
		assertTrue(policy, policy.startsWith("default-src 'self'; script-src 'self' 'nonce-"));
		// Two requests for the same page must get different nonces.
		assertNotEquals(nonce(policy), nonce(get("/403Error.do").getHeaderField("Content-Security-Policy-Report-Only")));

		// a nonce that this product encrypted is kept; any other gets a fresh one
		assertEquals("page-nonce", nonce(get("/403Error.do", "nonce", CommonUtil.encrypt("admpop-page-nonce")).getHeaderField("Content-Security-Policy-Report-Only")));
		// A plain, unencrypted header value is not kept as the nonce.
		assertNotEquals("page-nonce", nonce(get("/403Error.do", "nonce", "page-nonce").getHeaderField("Content-Security-Policy-Report-Only")));

		// strict mode enforces the policy
		ADSMPersUtil.updateTempParameter("IS_CSP_STRICT_MODE", "true");
		try {
			HttpURLConnection strict = get("/403Error.do");
			// Called for its assertion: the enforcing header must carry a nonce.
			nonce(strict.getHeaderField("Content-Security-Policy"));
			assertNull(strict.getHeaderField("Content-Security-Policy-Report-Only"));
		} finally {
			ADSMPersUtil.deleteTempParameter("IS_CSP_STRICT_MODE");
		}
	}

	/**
	 * Takes the JSESSIONID cookie value up to the first ';'. The id manager turns it into the id
	 * the session handler stores sessions by. With no Set-Cookie header at all, the loop meets
	 * null and throws NullPointerException rather than the AssertionError.
	 */
	private static HttpSession session(HttpURLConnection connection) {
		for (String cookie : connection.getHeaderFields().get("Set-Cookie")) {
			if (cookie.startsWith("JSESSIONID=")) {
				String id = context.getSessionHandler().getSessionIdManager().getId(cookie.substring("JSESSIONID=".length()).split(";")[0]);
				return context.getSessionHandler().getSession(id);
			}
		}
		throw new AssertionError("no session");
	}

	/**
	 * An encrypted JSON ticket. The caller passes generatedTime in epoch milliseconds, which lets
	 * the tests make a fresh ticket or a stale one.
	 */
	private static String ticket(long generatedTime) {
		return CommonUtil.encrypt(new JSONObject().put("loginName", "jdoe").put("domainName", "corp.test").put("serviceName", "System")
				.put("isDomainAuthentication", true).put("sessionKey", "42").put("generatedTime", generatedTime).toString());
	}

	@Test
	public void aSingleSignOnTicketGoesIntoTheSession() throws Exception {
		HttpURLConnection handedOver = get("/403Error.do", "Cookie", "ADMP_SSO_TICKET=" + ticket(System.currentTimeMillis()));
		// The ticket cookie is cleared in the response: an empty value with Max-Age=0.
		assertTrue("the ticket is used once", handedOver.getHeaderFields().get("Set-Cookie").stream().anyMatch(c -> c.startsWith("ADMP_SSO_TICKET=;") && c.contains("Max-Age=0")));
		ADMPTicket ticket = (ADMPTicket) session(handedOver).getAttribute("CUSTOM_SSO_TICKET_DETAILS");
		assertEquals("jdoe", ticket.loginName);
		assertEquals("corp.test", ticket.domainName);
		assertTrue(ticket.isDomainAuthentication);
		assertTrue(ticket.isValidTicket);
		assertEquals("42", ticket.getGeneratedSessionID());

		// a ticket made too long ago is kept as not valid, so that the sign-in refuses it
		HttpURLConnection late = get("/403Error.do", "Cookie", "ADMP_SSO_TICKET=" + ticket(System.currentTimeMillis() - ADMPCustomSSOFilter.TICKET_VALIDITY_MILLIS - 1000));
		assertFalse(((ADMPTicket) session(late).getAttribute("CUSTOM_SSO_TICKET_DETAILS")).isValidTicket);

		// a cookie that this product did not encrypt stops the request
		HttpURLConnection forged = get("/ManageAuthTokens.do?methodToCall=getAuthTokenList", "Cookie", "ADMP_SSO_TICKET=AES256:Zm9yZ2VkIHRpY2tldA==");
		// The forged cookie gets the same redirect as a method-override header.
		assertEquals(302, forged.getResponseCode());
		assertTrue(forged.getHeaderField("Location").endsWith("/403Error.do"));
	}
}
