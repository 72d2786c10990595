/*
 * Checks a policy-based automation end to end against the database. The test inserts a policy, its
 * task set with one task, a schedule, that schedule's task-engine input, the automation and its
 * policy mapping, then runs the scheduled instance at once. With no licence installed, the run
 * must file no rows in ADSMAutoRequests. A ScheduledRequest built for the same automation must
 * still resolve the policy's first instant task, with its name, commit listener and sub-category.
 * The static policyId carries the new policy from the test to the cleanup, which deletes the
 * automation by its fixed name and the policy by that id.
 */
package com.adventnet.sym.adsm.common.server.automation;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An automation that runs a policy: the scheduled run reads the policy's actions, then stops at the licence. */
public class AutomationPolicyTest {

	/**
	 * Set by the test and read by stop(). If the test fails before its first insert, it stays 0,
	 * and the cleanup then deletes by id 0.
	 */
	private static long policyId;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The automation's id is not kept, so it is found by its fixed name. Any leftover row with
		// the same name is removed as well.
		sql("DELETE FROM ADSMAutomation WHERE AUTOMATION_NAME = 'h18 policy robo'");
		sql("DELETE FROM ADSMAutomationPolicy WHERE AUTO_POLICY_ID = " + policyId);
	}

	private static void sql(String sql) throws Exception {
		RelationalAPI.getInstance().execute(sql);
	}

	/**
	 * Returns the first column of the first row. It serves both SELECT COUNT(*) and INSERT ...
	 * RETURNING, which yields the generated key as a one-row result. If the query gives no row,
	 * rs.next() is false and getLong throws.
	 */
	private static long value(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The policy's task set holds "add to group"; the automation's run loads it with its listener and sub-category, and raises nothing without a licence. */
	@Test(timeout = 120000)
	public void aPolicyAutomationLoadsItsActionsAndStopsAtTheLicence() throws Exception {
		policyId = value("INSERT INTO ADSMAutomationPolicy (AUTO_POLICY_NAME) VALUES ('h18 policy') RETURNING AUTO_POLICY_ID");
		long taskSetId = value("INSERT INTO ADSMTaskSet (AUTO_POLICY_ID) VALUES (" + policyId + ") RETURNING ADTASK_SET_ID");
		sql("INSERT INTO ADSMTaskSetDetails (ADTASK_SET_ID, ADTASK_ID) VALUES (" + taskSetId + ", 8)");
		// The nanoTime suffix keeps the schedule name unique from one run to the next.
		long scheduleId = value("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('Automation_h18" + System.nanoTime() + "') RETURNING SCHEDULE_ID");
		// Binds the new schedule to the task engine's ScheduledAutomation task, and the returned
		// INSTANCE_ID is what runNow executes. If no task has that name, the SELECT inserts
		// nothing, RETURNING gives no row and value() throws.
		long instanceId = value("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) SELECT " + scheduleId + ", TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ScheduledAutomation' RETURNING INSTANCE_ID");
		long automationId = value("INSERT INTO ADSMAutomation (AUTOMATION_NAME, CREATED_BY, DOMAIN_NAME, OBJECT_TYPE, SCHEDULE_ID, IS_POLICYBASED_AUTOMATION) VALUES ('h18 policy robo', "
				+ CommonUtil.ADMIN_LOGIN_ID + ", 'corp.test', 1, " + scheduleId + ", TRUE) RETURNING AUTOMATION_ID");
		sql("INSERT INTO ADSMAutomationPolicyMapping (AUTOMATION_ID, AUTO_POLICY_ID) VALUES (" + automationId + ", " + policyId + ")");

		// get() waits for the run to finish, so the count below sees its final effect.
		Scheduler.runNow(instanceId, CommonUtil.ADMIN_LOGIN_ID).get();
		assertEquals(0, value("SELECT COUNT(*) FROM ADSMAutoRequests WHERE AUTOMATION_ID = " + automationId));

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Reads the policy back by the path the run takes: the first instant task list, then its
		// first task, which is the task with id 8 stored in the task set above.
		AdmpTask task = new ScheduledRequest(automationId, scheduleId, rb).getMgmtPolicy().getInstantTaskList().get(0).getAdmpTaskList().get(0);
		assertEquals(rb.getString("admp.reports.report_actions.create_request.options.add_to_group"), task.getTaskName());
		assertEquals("com.adventnet.sym.adsm.common.webclient.workflow.CommitGroupAttributes", task.getCommitListenerClassName());
		assertEquals("admp.workflow.request_sub_category.user_modification", task.getSubCategoryName());
	}
}
