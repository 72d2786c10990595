/*
 * Exercises NTFS permission changes end to end against a FileServerStandIn reached over HTTP, an
 * in-memory LDAP directory and the database. The class setup copies the server home to a temporary
 * folder, points its conf/hosts.conf at the FileServerStandIn and switches server.home to the
 * copy, so a test can repoint the file server without touching the original. Changes are made in
 * three ways: directly through FileServerMgmtTask (apply), through the screen's servlet handlers
 * (screen), or through workflow and certification commits. They are observed by asking the
 * FileServerStandIn for the folder's entries (ritasEntry) and by reading report generation rows.
 * Tests that add an entry remove it again through apply, so the folder starts without it for the
 * next test.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.FileServerPermissionMgmtTask;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportAction;
import com.adventnet.sym.adsm.common.webclient.workflow.CommitACCNTFSPermission;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;
import standin.FileServerStandIn;

/**
 * NTFS permission changes by FileServerMgmtTask: from the management screen (which stops at the
 * licence), and on the workflow path (as the commit of a request applies them), seen on the
 * file-server stand-in.
 */
public class FileServerPermissionTest {

	/**
	 * SID of the test account. It is stored on the seeded user row, and the FileServerStandIn's
	 * entries are matched against it.
	 */
	private static final String RITA_SID = "S-1-5-21-1104483216-2846315601-3982310413-1190";
	/**
	 * Holds the UNC path \\FS01\Sales\Reports, the single folder every test changes.
	 */
	private static final String FOLDER = "\\\\FS01\\Sales\\Reports";
	private static FileServerStandIn fileServer;
	private static InMemoryDirectoryServer directory;
	/**
	 * Port chosen by listen(0), written into hosts.conf and used by ritasEntry.
	 */
	private static int port;
	private static Path home;
	/**
	 * A copy of the system properties taken before server.home is switched; stop restores it.
	 */
	private static Properties saved;

	@BeforeClass
	public static void start() throws Exception {
		// Persistence is initialized from the original server.home, before that property is
		// pointed at the copy below.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// the task reads the domain's details from its domain controller
		directory = DomainControllerStandIn.start(0);
		fileServer = new FileServerStandIn();
		port = fileServer.listen(0);
		home = Files.createTempDirectory("fshome");
		// The whole server home is copied, so hosts.conf can be rewritten freely; stop deletes the
		// copy.
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		// fileserver.url sends the server's file-server calls to the FileServerStandIn on its
		// local port.
		Files.write(home.resolve("conf/hosts.conf"), ("fileserver.url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
		saved = (Properties) System.getProperties().clone();
		System.setProperty("server.home", home.toString());
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			st.executeUpdate("DELETE FROM ADSMFileSystems WHERE OBJECT_GUID = 'fs01-guid'");
			// FS01 is seeded as a type 1 file server of corp.test, the host named in FOLDER.
			st.executeUpdate("INSERT INTO ADSMFileSystems (DISPLAY_NAME, OBJECT_GUID, ACCESS_PATH, DOMAIN_NAME, STORAGE_TYPE) VALUES ('FS01', 'fs01-guid', 'fs01.corp.test', 'corp.test', 1)");
			st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = 913101");
			// The user row links rita-guid, the guid the forms send, to the SID that the
			// FileServerStandIn reports entries under.
			st.executeUpdate("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, SAM_ACCOUNT_NAME, FULL_NAME, SID_STRING, IS_DELETED) VALUES (913101, 'rita-guid', 'CN=Rita Ross,OU=Sales,DC=corp,DC=test', 'corp.test', 'rita', 'Rita Ross', '"
					+ RITA_SID + "', 1)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		fileServer.stop();
		directory.shutDown(true);
		// Restoring the saved copy brings back the original server.home before the temporary
		// folder is deleted.
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/** The form's CVC data: the folder and Rita's permission (allow, this folder, subfolders and files) with its masks. */
	private static JSONObject form(long... masks) throws Exception {
		// One object per mask. With no masks the list is empty, which is the form the removals
		// pass.
		JSONArray maskList = new JSONArray();
		for (long mask : masks) {
			maskList.put(new JSONObject().put("ACCESS_MASK", mask));
		}
		JSONObject cvcData = new JSONObject();
		cvcData.put("FOLDER_SELECTION_COMPONENT", new JSONArray().put(new JSONObject().put("FOLDER_PATH", FOLDER).put("FOLDER_NAME", "Reports")));
		cvcData.put("PERMISSION_COMPONENT", new JSONArray().put(new JSONObject().put("ACCOUNT_GUID", "rita-guid").put("ACCOUNT_NAME", "Rita Ross").put("ACE_TYPE", "0").put("APPLIES_TO", "3").put("ACCESS_MASKS", maskList)));
		return cvcData;
	}

	/** The folder's permissions changed as the commit of a workflow request changes them (workflow mode, no screen to report to). */
	private static String apply(String action, JSONObject form) throws Exception {
		// The JSON form becomes the DataObject that the FileServerDataUtil readers take. Only the
		// first folder is used, and it is the only one form builds.
		DataObject cvcData = CVCDataUtil.constructCVCDataDo(form);
		FileServerMgmtTask task = new FileServerMgmtTask(0L, 1L, true, ResourceBundleMgr.getInstance().getBundle());
		task.setAction(action);
		Properties folder = FileServerDataUtil.getFolderPropList(cvcData).get(0);
		// The returned string is the outcome message, which the tests compare with
		// FileServerMgmtErrorHandler texts such as SUCCESS or ACE_NOT_EXISTS.
		return task.setFolderPermission(folder, FileServerDataUtil.getPermissionDetails(cvcData, action), new Properties(), 0, "", "", ",", true);
	}

	/** Rita's NTFS entry on the folder, as the file server holds it; null when she has none. */
	private static JSONObject ritasEntry() throws Exception {
		// Asks the FileServerStandIn's /permissions endpoint for the folder's NTFS entries,
		// sending a JSON body of path and kind.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/permissions").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new JSONObject().put("path", FOLDER).put("kind", "ntfs").toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			// The response body is read whole and parsed; the first entry whose sid equals the
			// test SID is returned.
			JSONArray aces = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONArray("aces");
			for (int i = 0; i < aces.length(); i++) {
				if (RITA_SID.equals(aces.getJSONObject(i).getString("sid"))) {
					return aces.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/**
	 * The permission change asked for on the management screen (/FileServerTask startPermissionChange,
	 * report 8010) runs as a generation whose progress the screen polls through /ReportAction
	 * getReportStatus; no licence holds the file-server module, so the run ends as not licensed and
	 * the folder is left as it was.
	 */
	@Test(timeout = 60000)
	public void aPermissionChangeFromTheScreenStopsAtTheLicence() throws Exception {
		ServletCalls calls = ServletCalls.asAdmin();
		// The start call answers with the generationId whose status is then polled.
		long generationId = screen(calls, FileServerTaskManager.class, "startPermissionChange", "reportId", "8010", "action", "add", "cvcData", form(1179817L).toString()).getLong("generationId");
		JSONObject status = new JSONObject();
		// Polls every 100 ms until isCompleted is true. The empty starting object makes optBoolean
		// false, so at least one poll happens. The loop has no limit of its own; the 60 s test
		// timeout bounds it.
		while (!status.optBoolean("isCompleted")) {
			Thread.sleep(100);
			status = screen(calls, ReportAction.class, "getReportStatus", "generationId", String.valueOf(generationId));
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT STATUS FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId)) {
				assertTrue(rs.next());
				// STATUS is read as an int, hence intValue on the constant.
				assertEquals(FileServerMgmtUtil.TASK_NOT_LICENSED.intValue(), rs.getInt(1));
			}
			// The generation row is deleted, so the run leaves no row behind.
			st.executeUpdate("DELETE FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generationId);
		}
		// The unlicensed run is expected to leave the folder without an entry for the test SID.
		assertEquals(null, ritasEntry());
	}

	private static JSONObject screen(ServletCalls calls, Class<?> handler, String method, String... params) throws Exception {
		// Dispatches to the handler at a path built from its simple name, e.g.
		// FileServerTaskManager becomes /FileServerTaskManager.do, and parses the body as JSON.
		return new JSONObject(calls.dispatch(handler, "/" + handler.getSimpleName() + ".do", method, params));
	}

	@Test
	public void aPermissionIsAppliedOnTheFileServer() throws Exception {
		// Adds one allow entry with mask 1179817 for the test account. Success is the SUCCESS
		// message text from the same bundle.
		String message = apply("add", form(1179817L));
		assertEquals(FileServerMgmtErrorHandler.getErrorMessage(ResourceBundleMgr.getInstance().getBundle(), FileServerMgmtErrorHandler.SUCCESS), message);
		JSONObject entry = ritasEntry();
		assertEquals(1179817L, entry.getLong("accessMask"));
		// aceType 0 matches the ACE_TYPE "0" that the form sends.
		assertEquals(0, entry.getInt("aceType"));

		// Removal with an empty mask list clears the entry, leaving the folder as the other tests
		// expect it.
		apply("remove", form());
		assertEquals(null, ritasEntry());
	}

	/** Removing a permission the folder does not have reports it, on the workflow path too (no status of a screen to read). */
	@Test
	public void aMissingEntryIsReported() throws Exception {
		// A first removal clears any entry a previous test left, so the second one meets a folder
		// without it whatever the test order.
		apply("remove", form());
		String message = apply("remove", form());
		assertEquals(FileServerMgmtErrorHandler.getErrorMessage(ResourceBundleMgr.getInstance().getBundle(), FileServerMgmtErrorHandler.ACE_NOT_EXISTS), message);
		assertEquals(null, ritasEntry());
	}

	/** Rita's bulk (CSV) permission request (action 5005) of the import creationId, created, approved and committed by the administrator. */
	private static void approveAndCommitCsvRequest(long creationId) throws Exception {
		// One request action, 5005, with an empty list of per-line inputs.
		HashMap action = new HashMap();
		action.put("RequestAction", 5005L);
		action.put("MultipleInputs", new ArrayList());
		WorkFlowRequest request = new WorkFlowRequest();
		request.setDomainName("corp.test");
		request.setSelectedGuidList(new ArrayList<String>(Arrays.asList("rita-guid")));
		request.setRequestInputActions(new ArrayList<HashMap>(Arrays.asList(action)));
		// The creation id ties the request to the ADSMAU import rows that the caller seeded.
		request.setUserCreationId(creationId);
		Long requestId = request.createRequest(CommonUtil.ADMIN_LOGIN_ID, 0L, "Folder permissions from CSV", "", 5, 5);
		WFViewRequest view = new WFViewRequest(requestId, ResourceBundleMgr.getInstance().getBundle());
		// The request is approved first; committing it afterwards runs the action's listener
		// against the import rows.
		WorkFlow.modifyRequestWorkflowWithCount(view, CommonUtil.ADMIN_LOGIN_ID, "ok", WorkFlowUtil.WORKFLOW_STATUS_APPROVED, null);
		view.commitRequestedTask(CommonUtil.ADMIN_LOGIN_ID, "ok", ResourceBundleMgr.getInstance().getBundle());
	}

	/**
	 * A bulk (CSV) permission request (action 5005) approved and executed: CommitNTFSPermission, named
	 * by the action's seed row, applies the line's permission (read from the import's tables) on the
	 * file-server stand-in and writes the line's outcome.
	 */
	@Test(timeout = 120000)
	public void anApprovedCsvPermissionRequestIsAppliedByItsListener() throws Exception {
		long creationId = 913150L;
		String line;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// RETURNING hands back the generated USER_INDEX, the line key that the other three
			// import tables repeat.
			try (ResultSet rs = st.executeQuery("INSERT INTO ADSMAUNamingAttributes (USER_CREATION_ID, APPLIES_TO, TYPE) VALUES (" + creationId + ", 'APPLIES_TO_FOLDER_SUBFOLDER_FILES', 'allow') RETURNING USER_INDEX")) {
				rs.next();
				line = rs.getString(1);
			}
			// Single quotes are doubled for the SQL literal.
			st.executeUpdate("INSERT INTO ADSMAUFolderPath VALUES (" + creationId + ", " + line + ", '" + FOLDER.replace("'", "''") + "')");
			// The permission is given by name. The assertion below expects it on the folder as
			// mask 1179817, the same mask the direct add uses.
			st.executeUpdate("INSERT INTO ADSMAUPermissionDetails VALUES (" + creationId + ", " + line + ", 'GENERIC_EXECUTE')");
			st.executeUpdate("INSERT INTO ADSMAUObjectSID VALUES (" + creationId + ", " + line + ", '" + RITA_SID + "', 'rita', 'user')");
		}
		try {
			approveAndCommitCsvRequest(creationId);

			// The commit writes the line's outcome into CREATION_MESSAGE, which is expected to be
			// the SUCCESS text.
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CREATION_MESSAGE FROM ADSMAUNamingAttributes WHERE USER_INDEX = " + line)) {
				assertTrue(rs.next());
				assertEquals(FileServerMgmtErrorHandler.getErrorMessage(ResourceBundleMgr.getInstance().getBundle(), FileServerMgmtErrorHandler.SUCCESS), rs.getString(1));
			}
			assertEquals(1179817L, ritasEntry().getLong("accessMask"));
		} finally {
			// Cleanup runs even when an assertion fails: the entry is removed and every import
			// table is cleared of this creationId.
			apply("remove", form());
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				for (String table : new String[] { "ADSMAUNamingAttributes", "ADSMAUFolderPath", "ADSMAUPermissionDetails", "ADSMAUObjectSID" }) {
					st.executeUpdate("DELETE FROM " + table + " WHERE USER_CREATION_ID = " + creationId);
				}
			}
		}
	}

	/** A CSV line whose type column is empty stops the bulk run: its report generation ends completed with errors, not left running. */
	@Test(timeout = 120000)
	public void aCsvLineWithoutATypeCompletesItsGenerationWithErrors() throws Exception {
		long creationId = 913151L;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// TYPE is left out of the insert, which gives this line no type value.
			st.executeUpdate("INSERT INTO ADSMAUNamingAttributes (USER_CREATION_ID, APPLIES_TO) VALUES (" + creationId + ", 'APPLIES_TO_FOLDER_SUBFOLDER_FILES')");
		}
		try {
			approveAndCommitCsvRequest(creationId);

			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT STATUS FROM ADSMObjectGenerationDetails WHERE REPORT_ID = 8011 ORDER BY REPORT_GENERATION_ID DESC LIMIT 1")) {
				assertTrue(rs.next());
				assertEquals(FileServerMgmtUtil.TASK_COMPLETED_ERROR.intValue(), rs.getInt(1));
			}
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM ADSMAUNamingAttributes WHERE USER_CREATION_ID = " + creationId);
			}
		}
	}

	/**
	 * The removal of Rita's permissions from the shares of FS01, queued while the file server is
	 * up and run (FileServerPermissionMgmtTask) when it is down: each share's removal fails, and
	 * its report generation ends completed with errors, not as a success.
	 */
	@Test(timeout = 120000)
	public void aShareRemovalThatFailsOnTheServerCompletesItsGenerationWithErrors() throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// The highest queue id before queuing, or 0 on an empty table, so only tasks queued by
		// this test are picked up later.
		long before = count("SELECT COALESCE(MAX(TASK_QUEUE_ID), 0) FROM ADSMBackgroundTaskQueue");
		DataObject audit = CommonUtil.getPersistence().constructDataObject();
		Long auditId = HDTAuditUtil.fillAuditDetails(1L, "localhost", ReportsUtil.REMOVE_FOLDER_PERMISSIONS_REPORT_ID, audit, rb, "admp.common.text.orchestration");
		Hashtable types = new Hashtable();
		types.put(RITA_SID, "user");
		// Queues the share removal for the test SID, typed as a user, while hosts.conf still
		// points at the live FileServerStandIn.
		FileServerMgmtUtil.addToDelayedTask(auditId, audit, "corp.test", 1L, types, new JSONObject().put(RITA_SID, "Rita Ross"), "orchestration", rb);
		// a runner of delayed tasks, where one runs in this JVM, is given the time to run them first
		for (int i = 0; i < 50 && count("SELECT COUNT(*) FROM ADSMBackgroundTaskQueue WHERE TASK_QUEUE_ID > " + before + " AND STATUS IN (1, 2)") > 0; i++) {
			Thread.sleep(100);
		}
		Path hosts = home.resolve("conf/hosts.conf");
		// The current contents are kept, so the finally block can write them back.
		byte[] up = Files.readAllBytes(hosts);
		int closed;
		// Port 0 yields a free port. The socket is closed at once, so nothing listens there when
		// the file server is called.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		Files.write(hosts, ("fileserver.url=http://127.0.0.1:" + closed + "/\n").getBytes(StandardCharsets.UTF_8));
		try {
			// The generation baseline is taken after the switch, so only generations made by the
			// runs below are counted.
			long generations = count("SELECT COALESCE(MAX(REPORT_GENERATION_ID), 0) FROM ADSMObjectGenerationDetails");
			// Every queue row above the earlier maximum; at least one must exist.
			DataObject queued = CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), before, QueryConstants.GREATER_THAN));
			Iterator rows = queued.getRows(DelayedTaskUtil.QUEUE_TABLE);
			assertTrue(rows.hasNext());
			while (rows.hasNext()) {
				// Each row is wrapped in its own DataObject and run on this thread, so its results
				// are in the tables when the assertions run.
				DataObject task = CommonUtil.getPersistence().constructDataObject();
				task.addRow((Row) rows.next());
				new FileServerPermissionMgmtTask(task).run();
			}
			// At least one new report 8010 generation must exist, and none of the new ones may
			// have a status other than TASK_COMPLETED_ERROR.
			assertTrue(count("SELECT COUNT(*) FROM ADSMObjectGenerationDetails WHERE REPORT_ID = 8010 AND REPORT_GENERATION_ID > " + generations) > 0);
			assertEquals(0, count("SELECT COUNT(*) FROM ADSMObjectGenerationDetails WHERE REPORT_ID = 8010 AND REPORT_GENERATION_ID > " + generations + " AND STATUS <> " + FileServerMgmtUtil.TASK_COMPLETED_ERROR));
		} finally {
			// Puts back the hosts.conf that points at the live FileServerStandIn, even when an
			// assertion fails.
			Files.write(hosts, up);
		}
	}

	/**
	 * Returns the first column of the first row as a long. The queries passed here are aggregates,
	 * which give exactly one row.
	 */
	private static long count(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * An access certification review that revoked Rita's entry on the folder, committed by
	 * CommitACCNTFSPermission, with permission details that lack the permission's name: the run
	 * stops on that folder, and says so, in its report generation, the revoked row's status and the
	 * commit status the request reads.
	 */
	@Test(timeout = 120000)
	public void aFailedCertificationRevokeIsReportedAsFailed() throws Exception {
		long task = 913160L;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// One revoked certification result for the test account's guid on FOLDER, with
			// entitlement details holding INHERIT_TYPE_FLAG 3.
			st.executeUpdate("INSERT INTO ReqMonitorTaskACCResults (REQ_MONITOR_TASK_ID, OBJECT_ID, RESOURCE_ID, ENTITLEMENT_DETAILS, CERTIFICATION_STATUS) VALUES (" + task + ", 'rita-guid', '"
					+ FOLDER.replace("'", "''") + "', '{\"INHERIT_TYPE_FLAG\":3}', " + ACCConstants.REVOKED_STATUS + ")");
		}
		try {
			AdmpInput input = new AdmpInput();
			input.setIsMultiple(true);
			// Two options: the folder path, and permission details given as lists of basic and
			// advanced ids.
			input.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(new FcOption(FOLDER, "Reports"),
					new FcOption("{\"basicPermissionId\":\"[\\\"1179817\\\"]\",\"advancedPermissionId\":\"[]\"}", "permissionDetails"))));
			HashMap inputDetails = new HashMap();
			inputDetails.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
			CommitACCNTFSPermission listener = new CommitACCNTFSPermission();
			// Commits the follow-up for this monitor task id as the administrator.
			listener.commitReqMonitorFollowRequestTask(0L, task, CommonUtil.ADMIN_LOGIN_ID, inputDetails, ResourceBundleMgr.getInstance().getBundle());

			// The listener's own commit status is expected to read error.
			assertEquals("error", listener.getCommitStatus());
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				try (ResultSet rs = st.executeQuery("SELECT STATUS FROM ADSMObjectGenerationDetails WHERE REPORT_ID = 8010 ORDER BY REPORT_GENERATION_ID DESC LIMIT 1")) {
					assertTrue(rs.next());
					assertEquals(FileServerMgmtUtil.TASK_COMPLETED_ERROR.intValue(), rs.getInt(1));
				}
				// Only the presence of a status message is checked, not its text.
				try (ResultSet rs = st.executeQuery("SELECT STATUS_MESSAGE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task)) {
					assertTrue(rs.next());
					assertNotNull(rs.getString(1));
				}
			}
		} finally {
			// The removal runs in finally, so any entry the revoke run leaves is cleared for the
			// other tests.
			apply("remove", form());
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task);
			}
		}
	}
}
