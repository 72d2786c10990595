/*
 * Checks file-server discovery and the add and remove calls against the database and an in-memory
 * LDAP directory that serves the corp.test domain. The class setup points the domain's
 * configuration at that directory and seeds one DFS row and one stale NTFS row. The tests then
 * drive FileServerAction methods by reflection, as the settings screen's requests would, and read
 * ADSMFileSystems back through servers. Each discovery test runs discovery itself, so none depends
 * on another having run first.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.webclient.fileserver.FileServerAction;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/**
 * The file-server inventory through its settings screen: the server computers that the directory
 * stand-in holds become the domain's NTFS file servers, and a computer is added and removed.
 */
public class FileServerInventoryTest {

	/**
	 * The LDAP directory that the domain row points at; it is shut down after the last test.
	 */
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Started with port 0. The port it actually listens on is read back with getListenPort and
		// written into the domain row below, so the domain's configuration reaches this directory.
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Earlier rows for the domain are deleted before the inserts, so a rerun does not meet
			// rows it left behind.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// Rows of both test domains are cleared, so the failed-search test starts from zero
			// rows for nowhere.test.
			st.executeUpdate("DELETE FROM ADSMFileSystems WHERE DOMAIN_NAME IN ('corp.test', 'nowhere.test')");
			// a DFS namespace server stays when the NTFS servers are found anew
			st.executeUpdate("INSERT INTO ADSMFileSystems (DISPLAY_NAME, OBJECT_GUID, ACCESS_PATH, DOMAIN_NAME, STORAGE_TYPE) VALUES ('Files', 'dfs-guid', '\\\\corp.test\\Files', 'corp.test', 2)");
			// A stale type 1 row that discovery is expected to drop: OLD01 is not among the rows
			// the first test expects.
			st.executeUpdate("INSERT INTO ADSMFileSystems (DISPLAY_NAME, OBJECT_GUID, ACCESS_PATH, DOMAIN_NAME, STORAGE_TYPE) VALUES ('OLD01', 'old-guid', 'old01.corp.test', 'corp.test', 1)");
		}
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
	}

	/**
	 * Renders each row as name, access path and storage type joined by spaces, e.g. "DC01
	 * dc01.corp.test 1". Rows are sorted by storage type, then name, so the type 1 servers come
	 * before the type 2 DFS row.
	 */
	private static List<String> servers(String domainName) throws Exception {
		List<String> servers = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT DISPLAY_NAME, ACCESS_PATH, STORAGE_TYPE FROM ADSMFileSystems WHERE DOMAIN_NAME = '" + domainName + "' ORDER BY STORAGE_TYPE, DISPLAY_NAME")) {
			while (rs.next()) {
				servers.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
			}
		}
		return servers;
	}

	/**
	 * Invokes the named public FileServerAction method by reflection on its singleton, with a
	 * request to /FileServer.do built from params given as alternating names and values, and
	 * returns the response body.
	 */
	private static String call(String method, String... params) throws Exception {
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", 1L);
		FileServerAction.class.getMethod(method, javax.servlet.http.HttpServletRequest.class, javax.servlet.http.HttpServletResponse.class)
				.invoke(FileServerAction.getInstance(), calls.request("/FileServer.do", params), calls.response());
		return calls.body();
	}

	/** Found anew: the two server computers (not the workstations), in place of the NTFS servers found before; the DFS one stays. */
	@Test(timeout = 60000)
	public void theServerComputersBecomeFileServers() throws Exception {
		call("discoverFileServers", "domainName", "corp.test");
		List<String> servers = servers("corp.test");
		// The list itself is the failure message. Three rows means OLD01 is gone, both server
		// computers were added and the DFS row stayed.
		assertEquals(servers.toString(), 3, servers.size());
		assertEquals("DC01 dc01.corp.test 1", servers.get(0));
		assertEquals("FS01 fs01.corp.test 1", servers.get(1));
		assertEquals("Files \\\\corp.test\\Files 2", servers.get(2));
	}

	/** The settings screen's list shows each server found by its name and address. */
	@Test(timeout = 60000)
	public void theListShowsTheServersNamesAndAddresses() throws Exception {
		call("discoverFileServers", "domainName", "corp.test");
		// Asks for the first page of up to 100 rows, which is enough for every row the setup and
		// discovery leave, and reads its tableData array.
		JSONArray rows = new JSONObject(call("getFileServers", "params", "{\"pageNavigateData\":{\"isNavigate\":false,\"startIndex\":1,\"range\":100}}")).getJSONArray("tableData");
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			listed.add(rows.getJSONObject(i).optString("DISPLAY_NAME") + " " + rows.getJSONObject(i).optString("ACCESS_PATH"));
		}
		// Checked by membership, not by position or count, so the DFS row or any other row on the
		// page does not break it.
		assertEquals(listed.toString(), true, listed.contains("DC01 dc01.corp.test") && listed.contains("FS01 fs01.corp.test"));
	}

	/** A synced workstation added as a file server is listed by its DNS name, is not added twice, and is removed. */
	@Test(timeout = 60000)
	public void aComputerIsAddedAndRemoved() throws Exception {
		String guid = "ws009-guid";
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Deleted first, so the insert does not collide with a row that a previous run left
			// under the same UNIQUE_ID.
			st.executeUpdate("DELETE FROM ADSMComputerGeneralDetails WHERE UNIQUE_ID = 913201");
			st.executeUpdate("INSERT INTO ADSMComputerGeneralDetails (UNIQUE_ID, OBJECT_GUID, DOMAIN_NAME, COMPUTER_NAME, DNS_NAME, OPERATING_SYSTEM, IS_DELETED) VALUES (913201, '" + guid
					+ "', 'corp.test', 'WS009', 'ws009.corp.test', 'Windows 11 Enterprise', 1)");
		}
		String guids = "[\"" + guid + "\"]";
		call("addFileServers", "guids", guids, "storageType", "1");
		assertEquals(true, servers("corp.test").contains("WS009 ws009.corp.test 1"));
		// Adding the same guid again is expected to come back as the first entry of removedServers
		// in the JSON response.
		JSONObject again = new JSONObject(call("addFileServers", "guids", guids, "storageType", "1"));
		assertEquals(guid, again.getJSONArray("removedServers").getString(0));

		// Checked against the whole rendered list, so any remaining row naming WS009 fails it.
		call("removeFileServers", "guids", guids);
		assertEquals(false, servers("corp.test").toString().contains("WS009"));
	}

	/** A domain whose directory cannot be searched ends the discovery with nothing found. */
	@Test(timeout = 60000)
	public void aFailedSearchEndsTheDiscovery() throws Exception {
		// Called directly, not through the action. nowhere.test has no domain or controller rows,
		// so no directory search can succeed and zero rows are expected.
		ManageFileServerList.addFileServers("nowhere.test", 1L, true);
		assertEquals(0, servers("nowhere.test").size());
	}
}
