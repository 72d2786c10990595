/*
 * Runs the product against a temporary copy of the server home. Its domain points at an in-memory
 * LDAP directory and its file server URL at an HTTP endpoint on a local port, both wired in
 * through files and table rows before the startup listener starts. Each group membership test
 * builds a task as queue, input and multi-input rows, queues it with BGTaskUtil and polls the
 * stored status until it completes. It then reads group members back from the directory. Retry,
 * pause and resume go through updateDelayedTaskAction. The last test queues permission removals
 * through FileServerMgmtUtil and then asks the file server for its shares.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADMPStartupListener;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;
import standin.FileServerStandIn;

/**
 * The delayed tasks that the program's start sets going: a group membership task (MemberOfTask,
 * as a workflow commit queues it) runs when due and changes the directory; the removal of an
 * account's permissions, a task a share (FileServerPermissionMgmtTask), runs on the file server.
 */
public class DelayedTaskRunnerTest {

	/**
	 * DNs of entries the directory serves; each membership test acts on a different user, so one
	 * test's changes do not touch the member values another test asserts.
	 */
	private static final String ERIN = "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test";
	private static final String SALES = "CN=Sales Team,OU=Groups,DC=corp,DC=test";
	private static final String DAVE = "CN=Dave Dunn,OU=Engineering,DC=corp,DC=test";
	private static final String CAROL = "CN=Carol Chen,OU=Engineering,DC=corp,DC=test";
	private static final String FRANK = "CN=Frank Fisher,OU=Sales,DC=corp,DC=test";
	private static final String ALICE = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
	private static final String GRACE = "CN=Grace Green,OU=Contacts,DC=corp,DC=test";
	private static final String ENGINEERING = "CN=Engineering Team,OU=Groups,DC=corp,DC=test";
	private static final String EDITORS = "CN=File Share Editors,OU=Groups,DC=corp,DC=test";
	/**
	 * SID of the group whose share permissions the last test removes; it must be absent from the
	 * shares listing afterwards.
	 */
	private static final String SALES_TEAM_SID = "S-1-5-21-1104483216-2846315601-3982310413-1111";
	/**
	 * Shared by all tests, started in start() and shut down in stop().
	 */
	private static InMemoryDirectoryServer directory;
	private static FileServerStandIn fileServer;
	private static int fileServerPort;
	private static Path home;
	/**
	 * System properties as they were before start(); stop() puts them back.
	 */
	private static Properties saved;

	@BeforeClass
	public static void start() throws Exception {
		// a copy of the server home with a free handshake port and no stand-ins of its own
		home = Files.createTempDirectory("dthome");
		// Works on a copy, so the files rewritten below leave the configured server home
		// unchanged.
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		Files.delete(home.resolve("conf/standins.conf"));
		// Binding port 0 lets the system choose a free port, which is written to handshake.conf;
		// the socket closes on leaving the try, so the port is free for the server to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		fileServer = new FileServerStandIn();
		// listen(0) likewise takes a system-chosen port and returns it, and hosts.conf points the
		// file server URL at that port.
		fileServerPort = fileServer.listen(0);
		Files.write(home.resolve("conf/hosts.conf"), ("fileserver.url=http://127.0.0.1:" + fileServerPort + "/\n").getBytes(StandardCharsets.UTF_8));
		saved = (Properties) System.getProperties().clone();
		// Both properties point at the copy, so code that reads either one finds the rewritten
		// configuration.
		System.setProperty("app.home", home.toString());
		System.setProperty("server.home", home.toString());
		PersistenceInitializer.initialize(home.toString());
		// The directory also listens on a system-chosen port, which is read back into the domain
		// row's PORT column below.
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			st.executeUpdate("DELETE FROM ADSMFileSystems WHERE DOMAIN_NAME = 'corp.test'");
			// The file system FS01 is registered for corp.test; the last test names it when it
			// asks the file server for its shares.
			st.executeUpdate("INSERT INTO ADSMFileSystems (DISPLAY_NAME, OBJECT_GUID, ACCESS_PATH, DOMAIN_NAME, STORAGE_TYPE) VALUES ('FS01', 'fs01-guid', 'fs01.corp.test', 'corp.test', 1)");
		}
		DomainHandler.updateDomainDatas("corp.test", 1L, new String[] { "User", "Group" }, true);
		ADMPStartupListener.start(home.toString());
		// the start's sync runs on the engine's one thread: a sync asked for after it ends after it
		for (com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject status : com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.syncConfiguredDomains()) {
			com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.waitForSyncCompletion(status);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Shuts down what the listener started before the directory and file server stop, then
		// restores the properties and deletes the copied home.
		new ADMPStartupListener().contextDestroyed(null);
		directory.shutDown(true);
		fileServer.stop();
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/** The audited object of the change, which the task's audit entries are written to. */
	private static long auditedObject() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// The first insert yields an AUDIT_ID through the generated keys, and the second
			// insert's row refers to it; that row's own generated key is returned and becomes the
			// queue row's OBJECT_ID.
			st.executeUpdate("INSERT INTO ADSMAuditDetails (LOGIN_ID, AUDIT_TIME, ACTION_NAME) VALUES (1, 0, 'admp.mgmt.user_mgmt.mgmtname.group_attribs')", Statement.RETURN_GENERATED_KEYS);
			long auditId;
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				auditId = keys.getLong(1);
			}
			st.executeUpdate("INSERT INTO ADSMAuditObjs (AUDIT_ID, OBJECT_NAME, OBJECT_DOMAIN, OBJECT_TYPE, STATUS) VALUES (" + auditId + ", 'Erin Ellis', 'corp.test', 'user', 'admp.mgmt.delayed_task.audit_msg')",
					Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	@Test(timeout = 60000)
	public void aQueuedGroupMembershipTaskRunsAndChangesTheDirectory() throws Exception {
		DataObject task = memberOfTask(ERIN);
		// TASK_QUEUE_ID is already set here, filled in while memberOfTask built the row.
		Long taskId = (Long) task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE).get("TASK_QUEUE_ID");
		groupsInput(task, "ADD_GROUPS", SALES);
		// The task is queued rather than run directly; the runner picks it up, and
		// waitForCompletion polls the stored status.
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		waitForCompletion(taskId);
		assertTrue(directory.getEntry(SALES).hasAttributeValue("member", ERIN));
		assertEquals(100, completedPercent(taskId));
	}

	/** A group membership task for the object (its queue row and distinguishedName input), as a workflow commit builds it. */
	private static DataObject memberOfTask(String objectDN) throws Exception {
		DataObject task = new WritableDataObject();
		Row queued = new Row(DelayedTaskUtil.QUEUE_TABLE);
		queued.set("TASK_ID", 1);
		queued.set("LOGIN_ID", 1L);
		queued.set("DOMAIN_NAME", "corp.test");
		queued.set("ACTION_NAME", "admp.mgmt.user_mgmt.mgmtname.group_attribs");
		queued.set("SOURCE_ACTION", "admp.mgmt.delayed_task.wf_task");
		queued.set("OBJECT_ID", auditedObject());
		task.addRow(queued);
		// Fills the generated TASK_QUEUE_ID so the input row added next can refer to it.
		DataAccess.fillGeneratedValues(task);
		DelayedTaskUtil.addInputrow(task, (Long) queued.get("TASK_QUEUE_ID"), "distinguishedName", objectDN);
		return task;
	}

	/** Adds a multi-valued input (ADD_GROUPS or REMOVE_GROUPS) with one row per group; returns its TASK_INPUT_ID. */
	private static Long groupsInput(DataObject task, String name, String... groupDNs) throws Exception {
		Row groups = new Row(DelayedTaskUtil.INPUT_TABLE);
		groups.set("TASK_QUEUE_ID", task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE).get("TASK_QUEUE_ID"));
		groups.set("ATTRIB_NAME", name);
		// For a multi-valued input, VALUE holds the number of groups as text, e.g. "1" for a
		// single DN, while the DNs go into the multi-input rows below.
		groups.set("VALUE", String.valueOf(groupDNs.length));
		groups.set("IS_MULTIPLE_VALUE", true);
		task.addRow(groups);
		// The generated TASK_INPUT_ID must exist before the multi-input rows copy it.
		DataAccess.fillGeneratedValues(task);
		for (String groupDN : groupDNs) {
			Row group = new Row(DelayedTaskUtil.MULTI_INPUT_TABLE);
			group.set("TASK_INPUT_ID", groups.get("TASK_INPUT_ID"));
			group.set("VALUE", groupDN);
			task.addRow(group);
		}
		return (Long) groups.get("TASK_INPUT_ID");
	}

	private static void waitForCompletion(Long taskId) throws Exception {
		// Polls every 200 ms; a FAILED status fails the test at once, and a task that never
		// completes is cut off by the test's 60-second timeout.
		while (DelayedTaskUtil.getTaskStatus(taskId) != DelayedTaskUtil.STATUS_COMPLETED) {
			assertTrue("the task failed", DelayedTaskUtil.getTaskStatus(taskId) != DelayedTaskUtil.STATUS_FAILED);
			Thread.sleep(200);
		}
	}

	private static long completedPercent(Long taskId) throws Exception {
		return queued("SELECT COMPLETED_PERCENT FROM ADSMBackgroundTaskQueue WHERE TASK_QUEUE_ID = " + taskId);
	}

	/** Removal from all groups with no group list given: the object's groups are found and the task completes. */
	@Test(timeout = 60000)
	public void aRemoveAllTaskWithoutGroupListsCompletes() throws Exception {
		DataObject task = memberOfTask(DAVE);
		Long taskId = (Long) task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE).get("TASK_QUEUE_ID");
		// Only the flag isRemoveAll is given, as the text "true", with no ADD_GROUPS or
		// REMOVE_GROUPS input.
		DelayedTaskUtil.addInputrow(task, taskId, "isRemoveAll", "true");
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		waitForCompletion(taskId);
		assertEquals(100, completedPercent(taskId));
		// The directory must no longer list this user as a member of the Engineering group.
		assertTrue(!directory.getEntry(ENGINEERING).hasAttributeValue("member", DAVE));
	}

	/** Removal from all groups of an object that is in none: there is nothing to do, and the task completes. */
	@Test(timeout = 60000)
	public void aRemoveAllTaskForAnObjectInNoGroupCompletes() throws Exception {
		DataObject task = memberOfTask(GRACE);
		Long taskId = (Long) task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE).get("TASK_QUEUE_ID");
		DelayedTaskUtil.addInputrow(task, taskId, "isRemoveAll", "true");
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		// Only completion is checked, since there is no membership to assert.
		waitForCompletion(taskId);
	}

	/** Removal from all groups with a group still pending in the task's removal list: each group is removed once. */
	@Test(timeout = 60000)
	public void aRemoveAllTaskWithAPendingRemovalRemovesEachGroupOnce() throws Exception {
		DataObject task = memberOfTask(CAROL);
		Long taskId = (Long) task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE).get("TASK_QUEUE_ID");
		DelayedTaskUtil.addInputrow(task, taskId, "isRemoveAll", "true");
		// The removal list names EDITORS alongside the remove-all flag; the asserts check that the
		// user ends in neither group and that the task still reaches 100 percent.
		groupsInput(task, "REMOVE_GROUPS", EDITORS);
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		waitForCompletion(taskId);
		assertEquals(100, completedPercent(taskId));
		assertTrue(!directory.getEntry(EDITORS).hasAttributeValue("member", CAROL));
		assertTrue(!directory.getEntry(ENGINEERING).hasAttributeValue("member", CAROL));
	}

	/** A failed task retried from the list: the group that failed before is changed now, and its row is done with. */
	@Test(timeout = 60000)
	public void aRetriedGroupThatFailedBeforeIsDoneWith() throws Exception {
		DataObject task = memberOfTask(FRANK);
		Row queued = task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
		Long taskId = (Long) queued.get("TASK_QUEUE_ID");
		// The stored row starts as failed with one retry counted, the state a failed run leaves;
		// the retry action below reports a count of 1 for the one task selected.
		queued.set("STATUS", DelayedTaskUtil.STATUS_FAILED);
		queued.set("RETRY_COUNT", 1);
		Long inputId = groupsInput(task, "ADD_GROUPS", ENGINEERING);
		// the row as the failed run left it
		task.getFirstRow(DelayedTaskUtil.MULTI_INPUT_TABLE).set("ERROR_MESSAGE", "groupmanagement.messages.not_authorized_group");
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		ArrayList<Long> selected = new ArrayList<Long>();
		selected.add(taskId);
		assertEquals(1, DelayedTaskUtil.updateDelayedTaskAction(selected, "retry", ResourceBundleMgr.getInstance().getBundle(), 1L).getInt("count"));
		waitForCompletion(taskId);
		assertEquals(100, completedPercent(taskId));
		assertTrue(directory.getEntry(ENGINEERING).hasAttributeValue("member", FRANK));
		// After the retry succeeds, no multi-input rows remain for the group input, including the
		// one that carried the earlier error.
		assertEquals(0, queued("SELECT COUNT(*) FROM BackgroundTaskMultiInputDetails WHERE TASK_INPUT_ID = " + inputId));
	}

	/** A task paused from the list while it runs stays paused, and completes once resumed. */
	@Test(timeout = 60000)
	public void aTaskPausedWhileItRunsStaysPausedUntilResumed() throws Exception {
		DataObject task = memberOfTask(ALICE);
		Row queued = task.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
		Long taskId = (Long) queued.get("TASK_QUEUE_ID");
		// running, as the runner marks it before it runs it
		queued.set("STATUS", DelayedTaskUtil.STATUS_RUNNING);
		groupsInput(task, "ADD_GROUPS", ENGINEERING);
		BGTaskUtil.addToQueue(new MemberOfTask(task));
		ArrayList<Long> selected = new ArrayList<Long>();
		selected.add(taskId);
		// The pause is applied while the stored status is RUNNING.
		assertEquals(1, DelayedTaskUtil.updateDelayedTaskAction(selected, "pause", ResourceBundleMgr.getInstance().getBundle(), 1L).getInt("count"));
		// Runs the task in this thread on a copy read back with getTask, so it sees the paused
		// status; afterwards the status must still be PAUSED.
		new MemberOfTask(DelayedTaskUtil.getTask(taskId)).run();
		assertEquals(DelayedTaskUtil.STATUS_PAUSED, DelayedTaskUtil.getTaskStatus(taskId));
		// Resume hands the task back to the runner, which then completes it.
		assertEquals(1, DelayedTaskUtil.updateDelayedTaskAction(selected, "resume", ResourceBundleMgr.getInstance().getBundle(), 1L).getInt("count"));
		waitForCompletion(taskId);
		assertEquals(100, completedPercent(taskId));
		assertTrue(directory.getEntry(ENGINEERING).hasAttributeValue("member", ALICE));
	}

	@Test(timeout = 60000)
	public void queuedPermissionRemovalsRunOnTheFileServer() throws Exception {
		// Highest queue id before the run, or 0 on an empty table through COALESCE, so the queries
		// below count only the tasks this test queues.
		long before = queued("SELECT COALESCE(MAX(TASK_QUEUE_ID), 0) FROM ADSMBackgroundTaskQueue");
		DataObject audit = CommonUtil.getPersistence().constructDataObject();
		// Builds the audit entry for the permission-removal report; its returned id is passed to
		// addToDelayedTask with the same audit DataObject.
		Long auditId = HDTAuditUtil.fillAuditDetails(1L, "localhost", ReportsUtil.REMOVE_FOLDER_PERMISSIONS_REPORT_ID, audit, ResourceBundleMgr.getInstance().getBundle(), "admp.common.text.orchestration");
		Hashtable types = new Hashtable();
		// The SID gets the object type group here, and the display name Sales Team in the JSON
		// below.
		types.put(SALES_TEAM_SID, "group");
		FileServerMgmtUtil.addToDelayedTask(auditId, audit, "corp.test", 1L, types, new JSONObject().put(SALES_TEAM_SID, "Sales Team"), "orchestration", ResourceBundleMgr.getInstance().getBundle());
		// a task for each of the three shares, none left to run
		assertEquals(3, queued("SELECT COUNT(*) FROM ADSMBackgroundTaskQueue WHERE TASK_ID = 3 AND TASK_QUEUE_ID > " + before));
		// Waits until every new task row has STATUS 0 and fails as soon as any has STATUS 4; after
		// the wait, each row must report 100 percent.
		while (queued("SELECT COUNT(*) FROM ADSMBackgroundTaskQueue WHERE TASK_QUEUE_ID > " + before + " AND STATUS <> 0") > 0) {
			assertEquals("a task failed", 0, queued("SELECT COUNT(*) FROM ADSMBackgroundTaskQueue WHERE TASK_QUEUE_ID > " + before + " AND STATUS = 4"));
			Thread.sleep(200);
		}
		assertEquals(0, queued("SELECT COUNT(*) FROM ADSMBackgroundTaskQueue WHERE TASK_QUEUE_ID > " + before + " AND COMPLETED_PERCENT <> 100"));
		// Asks the file server, by a POST with a JSON body, for FS01's shares together with their
		// permissions.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fileServerPort + "/shares").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new JSONObject().put("server", "FS01").put("withPermissions", true).toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			String shares = IOUtils.toString(in, StandardCharsets.UTF_8);
			// The listing must still hold an entry ending in -512" and must no longer hold the
			// removed group's SID.
			assertTrue(shares, shares.contains("-512\""));
			assertTrue(shares, !shares.contains(SALES_TEAM_SID));
		}
	}

	/**
	 * Returns the first column of the first row as a long; the queries here are counts, a MAX or a
	 * lookup by TASK_QUEUE_ID, each expected to yield a row.
	 */
	private static long queued(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
