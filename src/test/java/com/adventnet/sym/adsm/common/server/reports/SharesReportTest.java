package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.reports.ReportAction;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;
import standin.FileServerStandIn;

/**
 * Run from the report screen: the share permissions report (1024) over the file-server stand-in, and the permission
 * search (2001) over the domain controller stand-in.
 */
public class SharesReportTest {

	private static final String DOMAIN = "shares.test";
	/**
	 * Common SID prefix; FS01, FS99 and BOB append their relative ids to it.
	 */
	private static final String SID = "S-1-5-21-1104483216-2846315601-3982310413-";
	private static final String FS01 = SID + "1101";
	private static final String FS99 = SID + "9199";
	private static final String BOB = SID + "1106";
	/**
	 * The OU the permission search covers and the scope used in the authorization test.
	 */
	private static final String SALES_OU = "OU=Sales,DC=corp,DC=test";
	private static FileServerStandIn fileServer;
	private static InMemoryDirectoryServer directory;
	private static Path home;
	private static Properties saved;
	/**
	 * Time the class started; stop deletes only adsm_report_1024 index records created since then.
	 */
	private static long started;
	/**
	 * Every generation started by run, so stop can remove what each one left behind.
	 */
	private static final List<Long> generations = new ArrayList<Long>();

	@BeforeClass
	public static void start() throws Exception {
		// Initialisation reads the real server home, before server.home is switched to the copy
		// below.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		started = System.currentTimeMillis();
		directory = DomainControllerStandIn.start(0);
		fileServer = new FileServerStandIn();
		int port = fileServer.listen(0);
		home = Files.createTempDirectory("shareshome");
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		Files.write(home.resolve("conf/hosts.conf"), ("fileserver.url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
		// A copy of all system properties is kept so stop can put server.home and anything else
		// back.
		saved = (Properties) System.getProperties().clone();
		System.setProperty("server.home", home.toString());
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Clears rows an earlier run may have left before inserting.
			clearRows(st);
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('shares.test', 'shares.test', 'SHARES', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", FALSE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('shares.test', '127.0.0.1', 1)");
			// the permission search runs in the directory's own domain (its run syncs the domain, as every test of corp.test does)
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, CONFIGURATION_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', 'CN=Configuration,DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// Two computers of shares.test, FS01 and FS99, each with its SID; the test later finds
			// FS01's DN from this row among the stored inputs.
			st.executeUpdate("INSERT INTO ADSMComputerGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, COMPUTER_NAME, SID_STRING, IS_DELETED) VALUES "
					+ "(913501, 'fs01-shares-guid', 'CN=FS01,OU=Servers,DC=corp,DC=test', 'shares.test', 'FS01', '" + FS01 + "', 1), "
					+ "(913502, 'fs99-shares-guid', 'CN=FS99,OU=Servers,DC=corp,DC=test', 'shares.test', 'FS99', '" + FS99 + "', 1)");
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
		DomainCacheManager.getInstance().removeCacheData("corp.test");
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			clearRows(st);
			// Per generation: its share inputs, the search results reached through its report
			// results, its other search tables, its generation row, and its listener in
			// ReportController.
			for (Long generationId : generations) {
				st.executeUpdate("DELETE FROM ADSMShareReportInputs WHERE REPORT_GENERATION_ID = " + generationId);
				// Must run before ADSMSearchReportResult is cleared, since the subquery finds the
				// GUIDs through it.
				st.executeUpdate("DELETE FROM ADSMSearchResult WHERE OBJECT_GUID IN (SELECT OBJECT_GUID FROM ADSMSearchReportResult WHERE REPORT_GENERATION_ID = " + generationId + ")");
				for (String table : new String[] { "ADSMSearchReportResult", "ADSMSearchObjectInputs", "ADSMSearchTrusteeInputs" }) {
					st.executeUpdate("DELETE FROM " + table + " WHERE REPORT_GENERATION_ID = " + generationId);
				}
				st.executeUpdate("DELETE FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId);
				ReportController.getInstance().removeReportListener(generationId);
			}
			st.executeUpdate("DELETE FROM ADSMESIndices WHERE INDEX_PATTERN = 'adsm_report_1024' AND CREATED_TIME >= " + started);
		}
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
		DomainCacheManager.getInstance().removeCacheData("corp.test");
		fileServer.stop();
		directory.shutDown(true);
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/**
	 * Used both before seeding and in teardown; keyed by the two computer ids and the two domain
	 * names.
	 */
	private static void clearRows(Statement st) throws Exception {
		st.executeUpdate("DELETE FROM ADSMComputerGeneralDetails WHERE UNIQUE_ID IN (913501, 913502)");
		st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME IN ('shares.test', 'corp.test')");
		st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME IN ('shares.test', 'corp.test')");
	}

	/** A call of /ReportAction as the report screen makes it, answered as JSON. */
	private static JSONObject reportAction(String... params) throws Exception {
		ServletCalls calls = ServletCalls.asAdmin();
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(ReportAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, calls.request("/ReportAction.do", params), calls.response());
		return new JSONObject(calls.body());
	}

	/** Runs the share permissions report over the servers (SID, name, ...) with no filter. */
	private static Object[] run(String... servers) throws Exception {
		JSONObject trustees = new JSONObject();
		for (int i = 0; i + 1 < servers.length; i += 2) {
			trustees.put(servers[i], servers[i + 1]);
		}
		JSONObject params = new JSONObject().put("selectedDomain", DOMAIN).put("inputKeys", new JSONArray().put("trusteesList").put("includeExcludeFilter"))
				.put("trusteesList", trustees).put("includeExcludeFilter", new JSONObject());
		return run("1024", params);
	}

	/** Runs the report with the screen's params and answers its generation and its status once it has ended. */
	private static Object[] run(String reportId, JSONObject params) throws Exception {
		JSONObject answer = reportAction("methodToCall", "generateReport", "reportId", reportId, "params", params.toString());
		Long generationId = answer.getLong("generationId");
		// The generation is recorded before polling, so cleanup covers it even if the run never
		// ends.
		generations.add(generationId);
		JSONObject status = null;
		// Up to 200 polls 100 ms apart, about 20 seconds; status is null before the first poll.
		for (int i = 0; i < 200 && (status == null || !status.getBoolean("isCompleted")); i++) {
			Thread.sleep(100);
			status = reportAction("methodToCall", "getReportStatus", "generationId", generationId.toString());
		}
		assertTrue("the run ends " + answer, status.getBoolean("isCompleted"));
		return new Object[] { generationId, status };
	}

	/**
	 * The servers are stored as the run's inputs, FS01 first; no licensed object count is installed, so the run
	 * stops at FS01's first permission entry: nothing is indexed and FS99 (which would fail) is never asked.
	 */
	@Test
	public void theRunStopsAtTheLicenceAfterTheFirstServer() throws Exception {
		// FS01 is listed before FS99, and the inputs must come back in that order by INPUT_ID.
		Object[] run = run(FS01, "FS01", FS99, "FS99");
		Long generationId = (Long) run[0];
		JSONObject status = (JSONObject) run[1];
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT INPUT_NAME, DISTINGUISHED_NAME FROM ADSMShareReportInputs WHERE REPORT_GENERATION_ID = ? ORDER BY INPUT_ID")) {
			ps.setLong(1, generationId);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("FS01", rs.getString(1));
				assertEquals("CN=FS01,OU=Servers,DC=corp,DC=test", rs.getString(2));
				assertTrue(rs.next());
				assertEquals("FS99", rs.getString(1));
			}
		}
		// No error: FS99 would have failed, so an empty errors list shows it was never queried.
		assertEquals(status.toString(), 0, status.getJSONArray("errors").length());
		assertEquals(0, status.getJSONArray("rows").length());
		// Every index of the pattern is scanned, so no document of this generation may exist in
		// any of them.
		for (String index : ESUtil.getExistingIndices("adsm_report_1024")) {
			for (Map<String, Object> document : ESHandler.getDocuments(index)) {
				assertTrue("no document of this run", !generationId.equals(document.get("GENERATION_ID")));
			}
		}
	}

	/** A server the file server does not know ends the run with the error of its input. */
	@Test
	public void anUnknownServerIsReportedAsTheInputsError() throws Exception {
		// With FS99 alone the run reaches it, and its single error names the input both in
		// INPUT_NAME and in the message.
		JSONObject status = (JSONObject) run(FS99, "FS99")[1];
		JSONArray errors = status.getJSONArray("errors");
		assertEquals(status.toString(), 1, errors.length());
		assertEquals("FS99", errors.getJSONObject(0).getString("INPUT_NAME"));
		assertTrue(errors.getJSONObject(0).getString("ERROR_MESSAGE").contains("FS99"));
	}

	/**
	 * A delegated admin's scope over a share path of a domain whose DNS name cannot be read (one not
	 * configured): the check cannot be made, so the path is not authorized.
	 */
	@Test
	public void aSharePathOfADomainThatCannotBeReadIsNotAuthorized() throws Exception {
		HashMap<String, Boolean> scope = new HashMap<String, Boolean>();
		scope.put(SALES_OU, Boolean.FALSE);
		Hashtable<String, HashMap<String, Boolean>> delegated = new Hashtable<String, HashMap<String, Boolean>>();
		delegated.put("unknown.test", scope);
		// The Java literal is the path \\FS01\Share; unknown.test has no configuration, so the
		// answer must be false.
		assertFalse(ComputerHandler.isSharePathAuthorized("\\\\FS01\\Share", "unknown.test", delegated));
	}

	/** A permission search of the Sales OU for Bob's reset-password right finds the OU, tagged with Bob's input. */
	@Test
	public void aPermissionSearchFindsTheAccountsPermission() throws Exception {
		JSONObject resetPassword = new JSONObject().put("Reset Password", "allow");
		// Grants Bob the Reset Password right on the Sales OU in corp.test first, so the search
		// has an entry to find.
		ADHandler.delegateTemplate("corp.test", CommonUtil.ADMIN_LOGIN_ID, TemplateHandler.getACEList(resetPassword), new ArrayList<Object>(Arrays.asList(BOB)), SALES_OU);
		JSONObject params = new JSONObject().put("selectedDomain", "corp.test")
				.put("inputKeys", new JSONArray().put("objectFromAD").put("trusteesList").put("selectedPermissions").put("includeExcludeFilter"))
				.put("objectFromAD", new JSONObject().put(SALES_OU, "Sales")).put("trusteesList", new JSONObject().put(BOB, "Bob Baker"))
				.put("selectedPermissions", resetPassword).put("includeExcludeFilter", new JSONObject().put("1", new JSONObject()));
		// includeExcludeFilter holds one empty filter under key "1".
		Object[] run = run("2001", params);
		JSONArray rows = ((JSONObject) run[1]).getJSONArray("rows");
		assertEquals(run[1].toString(), 1, rows.length());
		// The row's OBJECT_GUID field carries the OU's DN.
		assertEquals(SALES_OU, rows.getJSONObject(0).getString("OBJECT_GUID"));
		// Joins the generation's results to the found object and to the trustee input; exactly one
		// pair, the OU and Bob's name, must come back.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT s.DISTINGUISHED_NAME, t.INPUT_NAME FROM ADSMSearchReportResult r JOIN ADSMSearchResult s ON s.OBJECT_GUID = r.OBJECT_GUID"
						+ " JOIN ADSMSearchTrusteeInputs t ON t.INPUT_ID = r.INPUT_ID WHERE r.REPORT_GENERATION_ID = ?")) {
			ps.setLong(1, (Long) run[0]);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(SALES_OU, rs.getString(1));
				assertEquals("Bob Baker", rs.getString(2));
				assertTrue(!rs.next());
			}
		}
	}
}
