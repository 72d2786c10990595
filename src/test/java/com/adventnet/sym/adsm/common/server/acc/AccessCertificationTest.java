/*
 * Runs access-certification campaigns end to end against a database, an in-memory LDAP directory
 * and a file-server listener. The class setup seeds the corp.test domain rows, syncs users and
 * groups, and stores one group-membership campaign in campaignId. It also starts the file server,
 * points a private copy of the server home at it, and swaps server.home to that copy. Each test
 * then raises its own request, records decisions and approves and commits them, and checks result
 * rows, history rows or the directory entry. The tests share the campaign and the directory, so
 * the revoke test adds bob back to the group at its end.
 */
package com.adventnet.sym.adsm.common.server.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import com.adventnet.sym.adsm.common.server.acc.entitlement.NTFSPermissionEntitlement;
import com.adventnet.sym.adsm.common.webclient.workflow.CommitACCExchMailBox;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365ResourceOwnerMacro;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;
import standin.FileServerStandIn;

/**
 * Access certification: a campaign certifying the membership of the group File Share Editors
 * raises a request whose task lists the group's two members (as ScheduledACCTask raises it, once
 * past its licence check); the entitlement's class is the one its seed row names; a folder
 * permission entitlement finds the accounts holding the rights on the file-server stand-in.
 */
public class AccessCertificationTest {

	/**
	 * SID of the certified group; it is both the campaign's input value and the item a reviewer
	 * revokes.
	 */
	private static final String EDITORS_SID = "S-1-5-21-1104483216-2846315601-3982310413-1114";
	private static final String EDITORS_DN = "CN=File Share Editors,OU=Groups,DC=corp,DC=test";
	private static InMemoryDirectoryServer directory;
	/**
	 * Key of the membership campaign created in start; several tests raise requests from it.
	 */
	private static long campaignId;
	private static FileServerStandIn fileServer;
	/**
	 * Port the file server bound, written into hosts.conf and used for the direct /setPermissions
	 * call.
	 */
	private static int port;
	private static Path home;
	/**
	 * Copy of the system properties taken before server.home is changed; stop puts it back.
	 */
	private static Properties saved;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Deleting before inserting means a rerun on the same database still ends with one
			// domain row and one controller row for corp.test.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			// The directory's actual listen port is read back, so the domain row points at
			// whatever port the in-memory server bound.
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', "
					+ directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
		DomainHandler.updateDomainDatas("corp.test", 1L, new String[] { "User", "Group" }, true);
		// the memberships, as the start's sync of the configured domains reads them
		for (ADSyncStatusObject status : ADSyncUtil.syncConfiguredDomains()) {
			// Waits for every started sync, so the user and group rows are in place before any
			// campaign reads them.
			ADSyncUtil.waitForSyncCompletion(status);
		}
		// One entitlement input, NAME "File Share Editors" with VALUE the group SID; action 1 is
		// the action whose class the entitlement test checks.
		campaignId = campaign(1, 1, "File Share Editors", EDITORS_SID);
		// the file server stand-in, named in a server home of the test's own
		fileServer = new FileServerStandIn();
		port = fileServer.listen(0);
		home = Files.createTempDirectory("acchome");
		// The whole server home is copied, so the hosts.conf written below changes only the copy.
		FileUtils.copyDirectory(new File(System.getProperty("server.home")), home.toFile());
		// Replaces the copy's hosts.conf with a single fileserver.url line pointing at the local
		// listener.
		Files.write(home.resolve("conf/hosts.conf"), ("fileserver.url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
		saved = (Properties) System.getProperties().clone();
		// server.home changes only after persistence and the sync have started from the real home;
		// code that resolves server.home later reads the copied conf.
		System.setProperty("server.home", home.toString());
	}

	/** A campaign on objects of the type with one entitlement action, whose inputs are the NAME, VALUE pairs. */
	private static long campaign(int objectType, long entitlementActionId, String... inputs) throws Exception {
		// Each pair in inputs becomes one input row. For example, ("Reports", path,
		// "permissionDetails", json) gives two rows. An odd count fails with an index error on
		// inputs[i + 1].
		long id;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Every campaign uses the same name, schedule and dates; only OBJECT_TYPE varies. The
			// generated key becomes the campaign ID.
			st.executeUpdate("INSERT INTO ADSMACCDetails (CAMPAIGN_NAME, SCHEDULE_ID, SLA_ID, DESCRIPTION, DOMAIN_NAME, PRIORITY, CREATED_BY, OBJ_SELECTION_TYPE, OBJECT_TYPE, CERTIFIER_TYPE, CERTIFICATION_RULE, START_DATE, END_DATE, TIME_SUMMARY, EXPIRATION, CLOSING_ACTION)"
					+ " VALUES ('Editors review', 0, 0, 'Who edits the shares', 'corp.test', 1, 1, 1, " + objectType + ", 1, 1, 0, 0, '{}', '{\"7\":\"Days\"}', 1)", Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				id = keys.getLong(1);
			}
			// The mapping row's own generated key, not the campaign ID, is what the input rows
			// refer to.
			st.executeUpdate("INSERT INTO ADSMACCToEntitlements (CAMPAIGN_ID, ENTITLEMENT_ACTION_ID) VALUES (" + id + ", " + entitlementActionId + ")", Statement.RETURN_GENERATED_KEYS);
			long mappingId;
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				mappingId = keys.getLong(1);
			}
			// One prepared statement is reused for every pair; only its three parameters change
			// per row.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMACCEntitlementInputs (ENTITLEMENT_MAPPING_ID, NAME, VALUE) VALUES (?, ?, ?)")) {
				for (int i = 0; i < inputs.length; i += 2) {
					ps.setLong(1, mappingId);
					ps.setString(2, inputs[i]);
					ps.setString(3, inputs[i + 1]);
					ps.executeUpdate();
				}
			}
		}
		return id;
	}

	@AfterClass
	public static void stop() throws Exception {
		// shutDown(true) also closes any connections still open to the in-memory directory.
		directory.shutDown(true);
		fileServer.stop();
		// Restores server.home and every other property changed after start.
		System.setProperties(saved);
		FileUtils.deleteDirectory(home.toFile());
	}

	/** The campaign's request holds one certification task, with one result row for each of the group's two members. */
	@Test
	public void aCampaignGeneratesTasksForTwoUsers() throws Exception {
		// Each call creates a new request, so this test reads only the task rows of its own
		// request.
		Long requestId = campaignRequest(campaignId);

		List<String> members = new ArrayList<String>();
		// Walks from result rows through task, task set and request map to the request, and joins
		// users on OBJECT_GUID to get account names.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT u.SAM_ACCOUNT_NAME, t.REQUEST_ACTION, r.RESOURCE_ID FROM ReqMonitorTaskACCResults r JOIN ADSMReqMonitorTask t ON t.REQ_MONITOR_TASK_ID = r.REQ_MONITOR_TASK_ID"
						+ " JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID JOIN ADSMUserGeneralDetails u ON u.OBJECT_GUID = r.OBJECT_ID"
						+ " JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID WHERE m.REQUEST_ID = " + requestId + " ORDER BY u.SAM_ACCOUNT_NAME")) {
			while (rs.next()) {
				members.add(rs.getString(1) + " " + rs.getLong(2));
			}
		}
		// The names are lowercased before comparing, so the case of the stored sAMAccountName does
		// not matter. Both members are expected with request action 5030.
		assertEquals("[bob 5030, carol 5030]", members.toString().toLowerCase());
	}

	/** The campaign's request, raised as ScheduledACCTask raises it. */
	private static Long campaignRequest(long campaignId) throws Exception {
		ACCObject campaign = new ACCObject(ACCUtil.getACCampaignDO(campaignId), ResourceBundleMgr.getInstance().getBundle());
		// The request is raised only for a campaign with exactly one entitlement action mapped.
		assertEquals(1, campaign.getEntitlementActions().size());
		WorkFlowRequest request = new WorkFlowRequest();
		request.setRequestMode(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
		request.setDomainName(campaign.getDomainName());
		request.setAccRequest(campaign);
		request.setPriority(campaign.getPriority());
		// The campaign supplies the creator, subject, description and categories, and campaignId
		// is passed as the request's source. A null ID fails the assertion below.
		Long requestId = request.createRequest(campaign.getCreatedBy(), campaignId, campaign.getSubject(), campaign.getDescription(), campaign.getCategory(), campaign.getSubCategory());
		assertNotNull(requestId);
		return requestId;
	}

	/**
	 * The reviewer revokes bob's membership and retains carol's (as the review board sends its
	 * decisions to WFAccessCertificationHandler); the approved request's execution removes bob from
	 * the group on the directory and keeps carol, and each decision is in the task's history.
	 */
	@Test(timeout = 120000)
	public void aRevokedMembershipIsRemovedAndARetainedOneKept() throws Exception {
		Long requestId = campaignRequest(campaignId);
		Long admin = CommonUtil.ADMIN_LOGIN_ID;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(admin);
		long task;
		String bob, carol;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT t.REQ_MONITOR_TASK_ID, u.SAM_ACCOUNT_NAME, u.OBJECT_GUID FROM ADSMReqMonitorTask t JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID"
						+ " JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID JOIN ReqMonitorTaskACCResults r ON r.REQ_MONITOR_TASK_ID = t.REQ_MONITOR_TASK_ID"
						+ " JOIN ADSMUserGeneralDetails u ON u.OBJECT_GUID = r.OBJECT_ID WHERE m.REQUEST_ID = " + requestId + " ORDER BY u.SAM_ACCOUNT_NAME")) {
			// Rows are ordered by account name, so the first row is bob and the second carol. The
			// task ID comes from bob's row, and column 3 holds the GUID each decision names.
			rs.next();
			task = rs.getLong(1);
			bob = rs.getString(3);
			rs.next();
			carol = rs.getString(3);
		}
		// Revokes the group SID for bob's GUID alone, on board 1, within the task found above.
		JSONObject revoke = new JSONObject().put("uniqIds", new JSONArray().put(bob)).put("selectedRevokeList", new JSONArray().put(EDITORS_SID)).put("isGroupView", false)
				.put("reqMonitorTaskId", task).put("certificationStatus", ACCConstants.REVOKED_STATUS).put("boardId", 1).put("comment", "left the team");
		assertTrue(WFAccessCertificationHandler.updateOptimizedCertification(revoke, admin, rb).getBoolean("isSuccess"));
		// Copies revoke through its JSON text, then changes only the GUID and the status for
		// carol.
		JSONObject retain = new JSONObject(revoke.toString()).put("uniqIds", new JSONArray().put(carol)).put("certificationStatus", ACCConstants.APPROVED_STATUS);
		assertTrue(WFAccessCertificationHandler.updateOptimizedCertification(retain, admin, rb).getBoolean("isSuccess"));

		WFViewRequest view = new WFViewRequest(requestId, rb);
		// The request is approved before it is committed; the commit then applies the recorded
		// decisions.
		WorkFlow.modifyRequestWorkflowWithCount(view, admin, "reviewed", WorkFlowUtil.WORKFLOW_STATUS_APPROVED, null);
		view.commitRequestedTask(admin, "reviewed", rb);

		// Reads the group entry straight from the in-memory directory, so the check does not
		// depend on a new sync.
		Entry editors = directory.getEntry(EDITORS_DN);
		assertFalse(editors.hasAttributeValue("member", "CN=Bob Baker,OU=Sales,DC=corp,DC=test"));
		assertTrue(editors.hasAttributeValue("member", "CN=Carol Chen,OU=Engineering,DC=corp,DC=test"));
		List<String> history = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT d.CERTIFICATION_STATUS, i.VALUE FROM ReqMonitorTaskACCObjectIDMap m JOIN ReqMonitorTaskACCObjectIDDetails d ON d.TASK_OBJECT_ID_MAP = m.TASK_OBJECT_ID_MAP"
						+ " JOIN ReqMonitorTaskACCObjectIDInputs i ON i.CERTIFIED_OBJECT_ID = d.CERTIFIED_OBJECT_ID WHERE m.REQ_MONITOR_TASK_ID = " + task + " ORDER BY d.CERTIFICATION_STATUS")) {
			while (rs.next()) {
				history.add(rs.getInt(1) + " " + rs.getString(2));
			}
		}
		// Rows are sorted by status, giving one history row per decision, each carrying the group
		// SID as its input value.
		assertEquals("[1 " + EDITORS_SID + ", 2 " + EDITORS_SID + "]", history.toString());
		// no licence here: the revoked member's status is the licence message (the removal above runs before that check)
		List<String> statuses = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT STATUS_MESSAGE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task + " ORDER BY CERTIFICATION_STATUS")) {
			while (rs.next()) {
				statuses.add(rs.getString(1));
			}
		}
		// Sorted by CERTIFICATION_STATUS, carol's approved row comes first with the success
		// message, and bob's revoked row second with the licence error.
		assertEquals(Arrays.asList(rb.getString("admp.workflow.certification_status_approved_success"), rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error")), statuses);
		// Puts bob back in the group so the directory again holds both members for the other
		// tests.
		directory.modify(EDITORS_DN, new Modification(ModificationType.ADD, "member", "CN=Bob Baker,OU=Sales,DC=corp,DC=test"));
	}

	/** The entitlement actions name their classes, and each raises its workflow action per object type. */
	@Test
	public void theEntitlementsNameTheirClassesAndActions() throws Exception {
		assertEquals("com.adventnet.sym.adsm.common.server.acc.entitlement.ADGroupMembershipEntitlement", ACCUtil.getEntitlementClass(1L));
		// Action 1 on object type 2 maps to workflow action 5031.
		assertEquals(Long.valueOf(5031L), ACCUtil.getWFActionIdForEntitlement(1L, 2));
		// Action 14 has no workflow action for object type 2, so the lookup gives null.
		assertEquals(null, ACCUtil.getWFActionIdForEntitlement(14L, 2));
		for (long id : new long[] { 1, 2, 3, 11, 12, 13, 14, 15 }) {
			// Each listed ID must name a class that loads and has a no-argument constructor;
			// otherwise reflection throws and the test fails.
			assertNotNull(Class.forName(ACCUtil.getEntitlementClass(id)).getDeclaredConstructor().newInstance());
		}
	}

	/** A folder permission entitlement: the accounts (of the campaign's type) whose entries on the folder hold the rights asked for. */
	@Test
	public void aFolderEntitlementListsTheAccountsHoldingTheRights() throws Exception {
		// Object type 2 with action 2. The Java literal yields the path \\FS01\Sales\Reports, and
		// the permission IDs are real JSON arrays.
		long id = campaign(2, 2, "Reports", "\\\\FS01\\Sales\\Reports", "permissionDetails", "{\"basicPermissionId\":[\"1245631\"],\"advancedPermissionId\":[]}");
		ACCObject campaign = new ACCObject(ACCUtil.getACCampaignDO(id), ResourceBundleMgr.getInstance().getBundle());
		// Calls the entitlement directly with the first action's inputs, with no request involved.
		List<HashMap<String, String>> applicants = new NTFSPermissionEntitlement().getACCRequestEntitlementApplicants(campaign, campaign.getEntitlementActions().get(0).inputDetails);
		// Sales Team reads the folder (read and execute), File Share Editors modify it
		assertEquals(1, applicants.size());
		String editors;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT OBJECT_GUID FROM ADSMGroupGeneralDetails WHERE SID_STRING = '" + EDITORS_SID + "'")) {
			rs.next();
			editors = rs.getString(1);
		}
		assertEquals(editors, applicants.get(0).get(ACCConstants.OBJECT_ID));
		assertEquals("\\\\FS01\\Sales\\Reports", applicants.get(0).get(ACCConstants.RESOURCE_ID));
		// ENTITLEMENT_DETAILS is a JSON string; its INHERIT_TYPE_FLAG is expected to be 3.
		assertEquals(3L, new JSONObject(applicants.get(0).get("ENTITLEMENT_DETAILS")).getLong("INHERIT_TYPE_FLAG"));
	}

	/**
	 * Both folders of a review revoked, Engineering Team's entry on \\FS01\Engineering being gone
	 * from the server by then: that folder's row keeps its error, the other folder's the success.
	 */
	@Test(timeout = 120000)
	public void eachRevokedFolderKeepsItsOwnOutcome() throws Exception {
		String engineering = "\\\\FS01\\Engineering", designs = engineering + "\\Designs";
		// Two folder inputs, the second inside the first. Here the permission ID lists are strings
		// that hold JSON arrays, and permissionString is added.
		long id = campaign(2, 2, "Engineering", engineering, "Designs", designs, "permissionDetails", "{\"basicPermissionId\":\"[\\\"1245631\\\"]\",\"advancedPermissionId\":\"[]\",\"permissionString\":\"Modify\"}");
		Long requestId = campaignRequest(id);
		Long admin = CommonUtil.ADMIN_LOGIN_ID;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(admin);
		JSONArray guids = new JSONArray();
		// Stays 0 if the request has no result rows. Otherwise it ends as the task of the last row
		// read, while guids collects every row's object.
		long task = 0;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT r.REQ_MONITOR_TASK_ID, r.OBJECT_ID FROM ReqMonitorTaskACCResults r JOIN ADSMReqMonitorTask t ON t.REQ_MONITOR_TASK_ID = r.REQ_MONITOR_TASK_ID JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID"
						+ " JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID WHERE m.REQUEST_ID = " + requestId)) {
			while (rs.next()) {
				task = rs.getLong(1);
				guids.put(rs.getString(2));
			}
		}
		// A single decision revokes both folders for every object in the task.
		JSONObject revoke = new JSONObject().put("uniqIds", guids).put("selectedRevokeList", new JSONArray().put(engineering).put(designs)).put("isGroupView", false)
				.put("reqMonitorTaskId", task).put("certificationStatus", ACCConstants.REVOKED_STATUS).put("boardId", 1).put("comment", "moved on");
		assertTrue(WFAccessCertificationHandler.updateOptimizedCertification(revoke, admin, rb).getBoolean("isSuccess"));
		// Because of setDoOutput, the call goes out as a POST. It deletes one account's entry on
		// the Engineering folder after the decision but before the commit.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/setPermissions").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(new JSONObject().put("path", engineering).put("aces", new JSONArray().put(new JSONObject().put("SID", "S-1-5-21-1104483216-2846315601-3982310413-1112").put("operation", "delete"))).toString().getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request, so the server has removed the entry before the commit
		// below.
		assertEquals(200, c.getResponseCode());

		WFViewRequest view = new WFViewRequest(requestId, rb);
		WorkFlow.modifyRequestWorkflowWithCount(view, admin, "reviewed", WorkFlowUtil.WORKFLOW_STATUS_APPROVED, null);
		view.commitRequestedTask(admin, "reviewed", rb);

		List<String> statuses = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT RESOURCE_ID, STATUS_MESSAGE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task + " ORDER BY RESOURCE_ID")) {
			while (rs.next()) {
				statuses.add(rs.getString(1) + " " + rs.getString(2));
			}
		}
		assertEquals(Arrays.asList(engineering + " " + rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.ace_donot_exists_while_setting_permission"),
				designs + " " + rb.getString("admp.workflow.certification_status_revoked_success")), statuses);
	}

	/**
	 * A review that revoked bob's rights on a mailbox that has no mailbox row (gone since the
	 * review), committed by CommitACCExchMailBox: the run stops, and says so in the commit status
	 * the request reads.
	 */
	@Test(timeout = 120000)
	public void aRevokeOnAMailboxWithoutItsRowIsReportedAsFailed() throws Exception {
		Long requestId = campaignRequest(campaignId);
		String mailbox = "CN=Sales Desk,OU=Sales,DC=corp,DC=test";
		long task;
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			String bob;
			try (ResultSet rs = st.executeQuery("SELECT t.REQ_MONITOR_TASK_ID, r.OBJECT_ID FROM ReqMonitorTaskACCResults r JOIN ADSMReqMonitorTask t ON t.REQ_MONITOR_TASK_ID = r.REQ_MONITOR_TASK_ID JOIN ADSMReqMonitorTaskSet s ON s.REQ_MONITOR_TASKSET_ID = t.REQ_MONITOR_TASKSET_ID"
					+ " JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID JOIN ADSMUserGeneralDetails u ON u.OBJECT_GUID = r.OBJECT_ID WHERE m.REQUEST_ID = " + requestId + " AND u.SAM_ACCOUNT_NAME = 'bob'")) {
				assertTrue(rs.next());
				task = rs.getLong(1);
				bob = rs.getString(2);
			}
			// Adds a revoked mailbox-rights row for bob on a mailbox DN. No mailbox row is created
			// for that DN, so the commit meets the missing row.
			st.executeUpdate("INSERT INTO ReqMonitorTaskACCResults (REQ_MONITOR_TASK_ID, OBJECT_ID, RESOURCE_ID, ENTITLEMENT_DETAILS, CERTIFICATION_STATUS) VALUES (" + task + ", '" + bob + "', '" + mailbox
					+ "', '{\"ACCESS_MASK\":1,\"PERMISSION\":\"FullAccess\",\"INHERITED_ACE\":\"false\"}', " + ACCConstants.REVOKED_STATUS + ")");
		}
		// The finally block deletes only the inserted mailbox row, whatever the commit does.
		try {
			AdmpInput input = new AdmpInput();
			input.setIsMultiple(true);
			// One multiple input holding the mailbox DN, labelled with its display name.
			input.setMultipleInput(new ArrayList<FcOption>(Arrays.asList(new FcOption(mailbox, "Sales Desk"))));
			// the task's inputs, as WFTask gives them to the listener
			HashMap inputDetails = new HashMap();
			inputDetails.put("MultipleInputs", new ArrayList<AdmpInput>(Arrays.asList(input)));
			inputDetails.put("REPORT_ID", ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID);
			inputDetails.put("WF_ACTION_NAME", "admp.auto.acc.exch_mailbox_rights_user");
			inputDetails.put("SUB_CATEGORY_NAME", "admp.workflow.request_sub_category.user_modification");
			CommitACCExchMailBox listener = new CommitACCExchMailBox();
			// Runs the listener's commit for this request and task as the administrator.
			listener.commitReqMonitorFollowRequestTask(requestId, task, CommonUtil.ADMIN_LOGIN_ID, inputDetails, ResourceBundleMgr.getInstance().getBundle());

			assertEquals("error", listener.getCommitStatus());
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task + " AND RESOURCE_ID = '" + mailbox + "'");
			}
		}
	}

	/** A Microsoft 365 group with two owners, whose MANAGED_BY lists both: the resource-owner macro finds the directory account of each. */
	@Test
	public void bothOwnersOfAMicrosoft365GroupAreFound() throws Exception {
		// The base-36 timestamp makes the user, group and task keys unique to this run, so the
		// cleanup below removes only these rows.
		String tag = Long.toString(System.nanoTime(), 36);
		// An arbitrary task ID; the macro reads only the result row inserted under it.
		long task = System.nanoTime();
		String group = "m365group-" + tag;
		List<String> owners = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String sam : new String[] { "alice", "dave" }) {
				String guid;
				try (ResultSet rs = st.executeQuery("SELECT OBJECT_GUID, DISTINGUISHED_NAME FROM ADSMUserGeneralDetails WHERE SAM_ACCOUNT_NAME = '" + sam + "' AND DOMAIN_NAME = 'corp.test'")) {
					assertTrue(rs.next());
					guid = rs.getString(1);
					owners.add(rs.getString(2));
				}
				// IMMUTABLE_ID holds the directory user's GUID, which links each cloud user to a
				// directory account.
				st.executeUpdate("INSERT INTO O365Users (OBJECT_ID, USER_PRINCIPAL_NAME, IMMUTABLE_ID) VALUES ('" + sam + "-" + tag + "', '" + sam + "-" + tag + "@corp.test', '" + guid + "')");
			}
			st.executeUpdate("INSERT INTO O365Groups (OBJECT_ID, GROUP_ID, DISPLAY_NAME, MANAGED_BY) VALUES ('" + group + "', '" + group + "', 'Owners', 'alice-" + tag + ",dave-" + tag + "@corp.test')");
			st.executeUpdate("INSERT INTO ReqMonitorTaskACCResults (REQ_MONITOR_TASK_ID, OBJECT_ID, RESOURCE_ID) VALUES (" + task + ", 'member', '" + group + "')");
		}
		try {
			// Builds a map from each owner's directory DN to the groups found in the task's result
			// rows.
			Map<String, List<String>> ownerVsGroups = new M365ResourceOwnerMacro(null, task).getManagerVsGuid();
			assertEquals(2, ownerVsGroups.size());
			for (String owner : owners) {
				// Keys are DNs because owners holds DISTINGUISHED_NAME, and each owner maps to
				// this one group only.
				assertEquals(Arrays.asList(group), ownerVsGroups.get(owner));
			}
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				st.executeUpdate("DELETE FROM ReqMonitorTaskACCResults WHERE REQ_MONITOR_TASK_ID = " + task);
				st.executeUpdate("DELETE FROM O365Groups WHERE GROUP_ID = '" + group + "'");
				// The pattern ends in "-" plus the tag, so it removes both users inserted above.
				st.executeUpdate("DELETE FROM O365Users WHERE OBJECT_ID LIKE '%-" + tag + "'");
			}
		}
	}
}
