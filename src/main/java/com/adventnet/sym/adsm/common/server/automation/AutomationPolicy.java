/*
 * Loads one automation policy's task sets with a single joined query and sorts each set into an
 * instant list or a time-based list, keeping PRIORITY order within each. The constructor does all
 * the reading, and the getters return the lists themselves. The ...Available checks scan those
 * lists and ask each AdmpTaskSet about its tasks. A read failure is logged, and the lists keep
 * whatever sets were built before it, possibly none.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A stored automation policy (ADSMAutomationPolicy): its task sets (ADSMTaskSet, in PRIORITY
 * order), split into the instant ones, run with the automation, and the time-based ones
 * (IS_TIMEBASED_TASKSET), each run at its time after the previous one.
 */
public class AutomationPolicy {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");

	/**
	 * Filled once by the constructor. The getters hand out these same list objects, so callers
	 * share them.
	 */
	private final ArrayList<AdmpTaskSet> instantTaskList = new ArrayList<AdmpTaskSet>();
	private final ArrayList<AdmpTaskSet> timeBasedTaskList = new ArrayList<AdmpTaskSet>();

	public AutomationPolicy(Long policyId, AdventNetResourceBundle rb) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTaskSet"));
			// The joins go down to each task's single and multiple inputs, so the one DataObject
			// passed to every AdmpTaskSet below carries its tasks and their inputs.
			query.addJoin(new Join("ADSMTaskSet", "ADSMTaskSetDetails", new String[] { "ADTASK_SET_ID" }, new String[] { "ADTASK_SET_ID" }, 1));
			query.addJoin(new Join("ADSMTaskSetDetails", "ADSMTaskInputDetails", new String[] { "ADTASK_DETAILS_ID" }, new String[] { "ADTASK_DETAILS_ID" }, 1));
			query.addJoin(new Join("ADSMTaskInputDetails", "ADSMTaskMultipleInputDetails", new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, 1));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), policyId, 0));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMTaskSet", "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Only the ADSMTaskSet rows drive the loop. Each set reaches its joined detail rows
			// through the shared dataObject.
			Iterator rows = dataObject.getRows("ADSMTaskSet");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				AdmpTaskSet taskSet = new AdmpTaskSet();
				// A null IS_TIMEBASED_TASKSET counts as instant, because only Boolean.TRUE takes
				// the time-based branch.
				if (Boolean.TRUE.equals(row.get("IS_TIMEBASED_TASKSET"))) {
					taskSet.initForTimeBased(row, dataObject, rb);
					timeBasedTaskList.add(taskSet);
				} else {
					taskSet.initForInstant(row, dataObject, rb);
					instantTaskList.add(taskSet);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The policy " + policyId + " could not be read", e);
		}
	}

	public ArrayList<AdmpTaskSet> getInstantTaskList() {
		return instantTaskList;
	}

	public ArrayList<AdmpTaskSet> getTimeBasedTaskList() {
		return timeBasedTaskList;
	}

	/** Whether an instant task creates objects (users, computers, groups), which the automation then imports. */
	public boolean isCreationTaskAvailable() {
		// Only instant sets are checked, so a creation task inside a time-based set does not
		// count. Contact creation counts alongside users, computers and groups.
		for (AdmpTaskSet taskSet : instantTaskList) {
			if (taskSet.isCreateUserTaskAvailable() || taskSet.isCreateComputerTaskAvailable() || taskSet.isCreateGroupTaskAvailable() || taskSet.isCreateContactTaskAvailable()) {
				return true;
			}
		}
		return false;
	}

	public boolean isCreateContactTaskAvailable() {
		for (AdmpTaskSet taskSet : instantTaskList) {
			if (taskSet.isCreateContactTaskAvailable()) {
				return true;
			}
		}
		return false;
	}

	public boolean isModifyPhotoTaskAvailable() {
		// Unlike the creation checks, this scans both lists, instant sets first, and stops at the
		// first match.
		for (ArrayList<AdmpTaskSet> list : java.util.Arrays.asList(instantTaskList, timeBasedTaskList)) {
			for (AdmpTaskSet taskSet : list) {
				if (taskSet.isModifyPhotoTaskAvailable()) {
					return true;
				}
			}
		}
		return false;
	}
}
