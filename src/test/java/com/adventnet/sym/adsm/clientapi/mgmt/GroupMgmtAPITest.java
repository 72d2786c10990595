/*
 * Exercises the group operations of the management REST API against the in-memory directory that
 * MgmtAPICalls sets up. Each operation gets a JSON array of records, and the test checks both the
 * status of each answer and the directory entries afterwards. An applied record is answered with
 * status "1", and one that is not applied, such as a name that no entry has, with "0". All tests
 * in the class share one directory, so their changes persist from test to test. The
 * timed-membership test also edits the database to make the revert's schedule due, then runs the
 * task engine's due tasks.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.call;
import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.directory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The group operations of the management REST API on the stand-in directory, each on two users
 * (or groups) and one record that names nothing.
 */
public class GroupMgmtAPITest {

	private static final String ALICE = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
	private static final String CAROL = "CN=Carol Chen,OU=Engineering,DC=corp,DC=test";
	private static final String USERS = "[{\"sAMAccountName\":\"alice\"},{\"sAMAccountName\":\"carol\"},{\"sAMAccountName\":\"nobody\"}]";

	@BeforeClass
	public static void start() throws Exception {
		MgmtAPICalls.start();
	}

	@AfterClass
	public static void stop() {
		MgmtAPICalls.stop();
	}

	@Test
	public void usersJoinAndLeaveAGroup() throws Exception {
		String group = "CN=All Staff,OU=Groups,DC=corp,DC=test";
		JSONArray added = call("AddUsersToGroup", "inputFormat", USERS, "addGroup", "[\"All Staff\"]");
		// One answer for each input record, including the one that names nobody.
		assertEquals(added.toString(), 3, added.length());
		assertTrue(directory.getEntry(group).hasAttributeValue("member", ALICE));
		assertTrue(directory.getEntry(group).hasAttributeValue("member", CAROL));
		// the record that names no user is answered first, the users as the bulk run ends
		assertEquals("nobody", added.getJSONObject(0).getString("sAMAccountName"));
		assertEquals("0", added.getJSONObject(0).getString("status"));
		// Index 0 holds the unmatched record, so the result for the first real user sits at index
		// 1.
		assertEquals("1", added.getJSONObject(1).getString("status"));

		JSONArray removed = call("RemoveUsersFromGroup", "inputFormat", USERS, "removeGroup", "[\"All Staff\"]");
		// Only the third answer's status is checked here; the directory checks below confirm that
		// both users left the group.
		assertEquals(removed.toString(), "1", removed.getJSONObject(2).getString("status"));
		assertFalse(directory.getEntry(group).hasAttributeValue("member", ALICE));
		assertFalse(directory.getEntry(group).hasAttributeValue("member", CAROL));
	}

	@Test
	public void groupsAreCreatedListedMovedAndDeleted() throws Exception {
		// The third record has no name. It is answered with status 0, while the other two groups
		// are still created.
		JSONArray created = call("CreateGroup", "TargetOu", "OU=Groups,DC=corp,DC=test", "inputFormat",
				"[{\"name\":\"Project One\",\"description\":\"first\"},{\"name\":\"Project Two\"},{\"description\":\"no name\"}]");
		assertEquals(created.toString(), "1", created.getJSONObject(0).getString("status"));
		assertEquals("0", created.getJSONObject(2).getString("status"));
		assertNotNull(directory.getEntry("CN=Project Two,OU=Groups,DC=corp,DC=test"));

		// Four answers: the members of Sales Team first, starting with alice, then a status 0
		// record at index 3 for the group that does not exist.
		JSONArray members = call("ListGroupMembers", "inputFormat", "[{\"sAMAccountName\":\"Sales Team\"},{\"sAMAccountName\":\"No Such Group\"}]");
		assertEquals(members.toString(), 4, members.length());
		assertEquals("alice", members.getJSONObject(0).getString("sAMAccountName"));
		assertEquals("0", members.getJSONObject(3).getString("status"));

		String groups = "[{\"sAMAccountName\":\"Project One\"},{\"sAMAccountName\":\"Project Two\"},{\"sAMAccountName\":\"No Such Group\"}]";
		// The two groups created above move from OU=Groups to OU=Sales, which is why the delete
		// checks below look for them under OU=Sales.
		JSONArray moved = call("MoveGroup", "TargetOu", "OU=Sales,DC=corp,DC=test", "inputFormat", groups);
		assertEquals(moved.toString(), "1", moved.getJSONObject(1).getString("status"));
		assertEquals("0", moved.getJSONObject(2).getString("status"));
		assertNotNull(directory.getEntry("CN=Project One,OU=Sales,DC=corp,DC=test"));

		JSONArray deleted = call("DeleteGroup", "inputFormat", groups);
		assertEquals(deleted.toString(), "1", deleted.getJSONObject(0).getString("status"));
		assertEquals("0", deleted.getJSONObject(2).getString("status"));
		// getEntry returning null means the entry has been removed from the directory.
		assertNull(directory.getEntry("CN=Project One,OU=Sales,DC=corp,DC=test"));
		assertNull(directory.getEntry("CN=Project Two,OU=Sales,DC=corp,DC=test"));
	}

	/**
	 * A membership for a time is raised as a workflow request of the REST API and committed at once;
	 * its revert is stored with a schedule, and when that schedule's time comes the task engine
	 * removes the members again (and schedules no further revert). A duration out of range is refused.
	 */
	@Test
	public void aTimedMembershipGoesThroughAWorkflowRequest() throws Exception {
		String users = "[{\"sAMAccountName\":\"alice\"},{\"sAMAccountName\":\"bob\"},{\"sAMAccountName\":\"nobody\"}]";
		// A duration of 5 hours is refused with status 0 on the first answer, while the same call
		// with 2 hours below is carried out.
		JSONArray refused = call("AddUsersToGroup", "inputFormat", users, "addGroup", "[\"Engineering Team\"]", "durationType", "hours", "duration", "5");
		assertEquals(refused.toString(), "0", refused.getJSONObject(0).getString("status"));
		JSONArray added = call("AddUsersToGroup", "inputFormat", users, "addGroup", "[\"Engineering Team\"]", "durationType", "hours", "duration", "2");
		String group = "CN=Engineering Team,OU=Groups,DC=corp,DC=test";
		String bob = "CN=Bob Baker,OU=Sales,DC=corp,DC=test";
		assertTrue(added.toString(), directory.getEntry(group).hasAttributeValue("member", ALICE));
		assertTrue(directory.getEntry(group).hasAttributeValue("member", bob));
		// the record that names no user is answered too
		assertEquals(added.toString(), "0", added.getJSONObject(added.length() - 1).getString("status"));

		// Joins the request monitor's task set to the newest row of ADSMRequests and to its
		// additional action with ACTION_ID 2, keeping only rows whose SCHEDULE_ID is above 0. The
		// newest request is the one the accepted call just raised.
		String revertSchedules = "SELECT s.SCHEDULE_ID FROM ADSMReqMonitorTaskSet s JOIN ADSMRequestsToReqMonitorMap m ON m.REQ_MONITOR_ID = s.REQ_MONITOR_ID"
				+ " JOIN ReqExeAdditionalActionDetails a ON a.REQUEST_ID = m.REQUEST_ID AND a.ACTION_ID = 2 WHERE s.SCHEDULE_ID > 0 AND m.REQUEST_ID = (SELECT MAX(REQUEST_ID) FROM ADSMRequests)";
		List<Long> schedules = longs(revertSchedules);
		assertEquals("the revert is stored and scheduled", 1, schedules.size());
		// the schedule's time comes: its day is yesterday
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Moves the schedule's start date in the Calendar table back one day so that runDueTasks
		// finds it due. The month goes in as java.util.Calendar counts it, starting from 0, and
		// exactly one row must change.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Calendar SET START_DAY = ?, START_MONTH = ?, START_YEAR = ? WHERE SCHEDULE_ID = ?")) {
			ps.setInt(1, yesterday.get(Calendar.DAY_OF_MONTH));
			ps.setInt(2, yesterday.get(Calendar.MONTH));
			ps.setInt(3, yesterday.get(Calendar.YEAR));
			ps.setLong(4, schedules.get(0));
			assertEquals(1, ps.executeUpdate());
		}
		Scheduler.runDueTasks();
		assertFalse(directory.getEntry(group).hasAttributeValue("member", ALICE));
		assertFalse(directory.getEntry(group).hasAttributeValue("member", bob));
		// The list is compared whole before and after the run, so a new revert schedule for the
		// newest request would make the lists differ.
		assertEquals("no revert of the revert", schedules, longs(revertSchedules));
	}

	/**
	 * Runs the query and collects the first column as longs in result order; a query with no rows
	 * gives an empty list.
	 */
	private static List<Long> longs(String sql) throws Exception {
		List<Long> values = new ArrayList<Long>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getLong(1));
			}
		}
		return values;
	}
}
