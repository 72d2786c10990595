/*
 * Tests M365RestApiExecutor and O365ExchOnlineCMDExecutor against a local Graph server and a local
 * HTTP gateway. linkTheTenant runs once: it replaces the rows of tenant 9400, points the account's
 * Graph endpoint at the local server, starts the gateway and appends the gateway's URL to
 * conf/hosts.conf. The tests block, unblock and remove groups and licences on the Graph server and
 * read the results back, so they share that server's user state. stop() shuts both servers down
 * and writes back the saved hosts.conf bytes.
 */
package com.adventnet.sym.adsm.common.server.o365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import standin.GraphStandIn;

/**
 * Microsoft 365 user actions against the Graph stand-in's test tenant, linked as a tenant of the
 * product; Exchange Online scripts against a gateway of the test.
 */
public class M365RestApiExecutorTest {

	private static final Long WAAD_ID = 9400L;
	private static final String TENANT = "corptest.onmicrosoft.com";
	private static final String ALICE = "alice@corp.test";
	private static GraphStandIn graph;
	private static HttpServer gateway;
	private static File hostsConf;
	private static byte[] hostsBefore;
	/**
	 * Set by the gateway handler on each request to the request body plus the account and password
	 * headers; the Exchange test reads it after its call.
	 */
	private static JSONObject lastScript;

	@BeforeClass
	public static void linkTheTenant() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		graph = new GraphStandIn();
		int port = graph.listen(0);
		// Earlier account and tenant rows are deleted first, so a rerun does not clash with rows
		// left from an earlier run.
		DataAccess.delete(new Criteria(Column.getColumn("O365Accounts", "WAAD_DOMAIN_ID"), WAAD_ID, 0));
		DataAccess.delete(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), TENANT, 0));
		DataObject data = DataAccess.constructDataObject();
		Row tenant = new Row("ADSMWAADDomainConfiguration");
		tenant.set("WAAD_DOMAIN_ID", WAAD_ID);
		tenant.set("WAAD_TENANT_ID", TENANT);
		tenant.set("WAAD_TENANT_PASSWD", CommonUtil.encrypt("Tenant1Pass!"));
		data.addRow(tenant);
		Row account = new Row("O365Accounts");
		account.set("WAAD_DOMAIN_ID", WAAD_ID);
		account.set("ACCOUNT_NAME", "admin@" + TENANT);
		account.set("TENANT_NAME", TENANT);
		account.set("GRAPH_ENDPOINT", "http://127.0.0.1:" + port);
		account.set("CLIENT_SECRET", "graph-test-secret");
		data.addRow(account);
		// Both rows are written with one update of the same data object.
		DataAccess.update(data);

		// an Exchange Online gateway that answers Get-Mailbox and refuses an unknown mailbox
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Scripts that mention nobody get status 400 with a not-found error and code; every other
		// script gets one mailbox with three properties.
		gateway.createContext("/", exchange -> {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			lastScript = request.put("account", exchange.getRequestHeaders().getFirst("X-Tenant-Account")).put("password", exchange.getRequestHeaders().getFirst("X-Tenant-Password"));
			String script = request.getString("script");
			JSONObject answer;
			int status = 200;
			if (script.contains("nobody")) {
				status = 400;
				answer = new JSONObject().put("error", "The operation couldn't be performed because object 'nobody' couldn't be found.").put("code", "ManagementObjectNotFoundException");
			} else {
				answer = new JSONObject().put("output", new JSONArray().put(new JSONObject().put("ExternalDirectoryObjectId", "323d3ab0").put("RecipientTypeDetails", "UserMailbox").put("EmailAddresses", new JSONArray().put("SMTP:alice@corp.test").put("smtp:a@corp.test"))));
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			// The content length is set to the body length before the body is written.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		gateway.start();
		hostsConf = new File(System.getProperty("server.home"), "conf/hosts.conf");
		// Holds the earlier contents, or null when the file did not exist.
		hostsBefore = hostsConf.isFile() ? Files.readAllBytes(hostsConf.toPath()) : null;
		// Append mode keeps the existing settings and adds the gateway URL as a new line.
		try (OutputStream out = new FileOutputStream(hostsConf, true)) {
			out.write(("\nexchange.online.url=http://127.0.0.1:" + gateway.getAddress().getPort() + "/\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		graph.stop();
		gateway.stop(0);
		if (hostsBefore != null) {
			Files.write(hostsConf.toPath(), hostsBefore);
		}
	}

	@Test
	public void aUserIsReadBlockedAndUnblocked() throws Exception {
		// Each property value is an ArrayList whose first element is read; Licenses holds
		// Properties keyed by licence name.
		Properties props = M365RestApiExecutor.getO365UserProperties(ALICE, WAAD_ID, true);
		assertEquals("Alice Archer", ((ArrayList) props.get("DisplayName")).get(0));
		assertEquals("false", ((ArrayList) props.get("BlockCredential")).get(0));
		assertEquals("true", ((ArrayList) props.get("IsLicensed")).get(0));
		assertTrue(((Properties) ((ArrayList) props.get("Licenses")).get(0)).containsKey("ENTERPRISEPACK"));
		assertTrue(M365RestApiExecutor.attributePropsMap.containsValue("UserPrincipalName"));

		assertEquals("Success", M365RestApiExecutor.blockO365User(ALICE, WAAD_ID));
		// After blocking, a fresh read must show BlockCredential true, and after unblocking it
		// must show false again.
		assertEquals("true", ((ArrayList) M365RestApiExecutor.getO365UserProperties(ALICE, WAAD_ID, false).get("BlockCredential")).get(0));
		assertEquals("Success", M365RestApiExecutor.unBlockO365User(ALICE, WAAD_ID));
		assertEquals("false", ((ArrayList) M365RestApiExecutor.getO365UserProperties(ALICE, WAAD_ID, false).get("BlockCredential")).get(0));
		// a tenant that is not linked
		assertEquals("The Microsoft 365 tenant is not configured", M365RestApiExecutor.blockO365User(ALICE, 0L));
	}

	@Test
	public void aUserLeavesItsCloudGroupsAndLicences() throws Exception {
		// Alice is in Sales Team (synced from the directory) and Marketing (a cloud group)
		assertEquals("Removed:Marketing", M365RestApiExecutor.removeGroupMembers("323d3ab0-f35c-b8a9-fce5-e9d717208331", WAAD_ID, TENANT, null));
		assertEquals("Removed:", M365RestApiExecutor.removeGroupMembers("323d3ab0-f35c-b8a9-fce5-e9d717208331", WAAD_ID, TENANT, null));

		String bob = "4d7cf73e-bd47-607b-ffb7-2cb3266480ae";
		// One of the SKU's three plan ids is selected. Removing only that plan leaves the user
		// licensed, and revokeLicense then removes the licence entirely.
		JSONArray selected = new JSONArray().put(new JSONObject().put("SKU_ID", "6fd2c87f-b296-42f0-b197-1e91e994b900")
				.put("SELECTED_PLANS_IDS", new JSONArray().put("57ff2da0-773e-42df-b2af-ffb7a2317929"))
				.put("ALL_PLANS_IDS", new JSONArray().put("efb87545-963c-4e0d-99df-69c6916d9eb0").put("5dbe027f-2339-4123-9542-606e4d348a72").put("57ff2da0-773e-42df-b2af-ffb7a2317929")));
		assertEquals("o365.mgmt.common.success", M365RestApiExecutor.removeSelectedLicense(bob, WAAD_ID, selected));
		assertEquals("true", ((ArrayList) M365RestApiExecutor.getO365UserProperties(bob, WAAD_ID, true).get("IsLicensed")).get(0));
		assertEquals("o365.mgmt.common.success", M365RestApiExecutor.revokeLicense(bob, WAAD_ID));
		assertEquals("false", ((ArrayList) M365RestApiExecutor.getO365UserProperties(bob, WAAD_ID, true).get("IsLicensed")).get(0));
	}

	@Test
	public void anExchangeOnlineScriptRunsThroughTheGateway() {
		// Only the requested properties reach RESULT_DATA, so RecipientTypeDetails is dropped; the
		// array of addresses is joined with commas.
		Hashtable result = O365ExchOnlineCMDExecutor.executeExchOnlineCommand("Get-Mailbox -Identity \"alice\";", TENANT, new String[] { "ExternalDirectoryObjectId", "EmailAddresses" }, null);
		assertFalse((Boolean) result.get("IS_ERROR"));
		Properties data = (Properties) result.get("RESULT_DATA");
		assertEquals("323d3ab0", data.get("ExternalDirectoryObjectId"));
		assertEquals("SMTP:alice@corp.test,smtp:a@corp.test", data.get("EmailAddresses"));
		assertFalse(data.containsKey("RecipientTypeDetails"));
		// The gateway must receive the tenant name and the decrypted tenant password in its two
		// headers.
		assertEquals(TENANT, lastScript.getString("account"));
		assertEquals("Tenant1Pass!", lastScript.getString("password"));

		result = O365ExchOnlineCMDExecutor.executeExchOnlineCommand("Get-Mailbox -Identity \"nobody\";", TENANT, new String[] {}, null);
		assertTrue((Boolean) result.get("IS_ERROR"));
		// The gateway's 400 not-found answer is mapped to OBJECT_NOT_FOUND, and a tenant that is
		// not linked gives the not-configured message key.
		assertEquals(O365ExchOnlineCMDExecutor.OBJECT_NOT_FOUND, result.get("ERROR_MESSAGE"));
		assertEquals("admp.o365.tenant_not_configured", O365ExchOnlineCMDExecutor.executeExchOnlineCommand("Get-Mailbox", "other.onmicrosoft.com", null, null).get("ERROR_MESSAGE"));
	}
}
