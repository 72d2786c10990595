/*
 * Removes from an automation's list of object GUIDs those that its recent runs already acted on.
 * readLastRuns starts at the automation's last runs in ADSMAutoRequests and follows each run's
 * request monitor, task sets and tasks to the GUIDs in ReqMonitorTaskResultDetails. It also
 * collects the request ids those runs raised. filterAutomationObjects removes the matching GUIDs
 * from the caller's list in place. Only when it removes something does it set errorCode and
 * oldReqIds, which the caller reads afterwards through the getters, so these show the last call on
 * this instance that removed objects.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Leaves out of an automation run the objects that its last runs (as many as the automation's
 * EXCLUDE_OBJECTS count) already acted on; when it leaves any out, the run records the error code
 * PROCESSED_OBJECTS_EXCLUDED with the ids of the requests of those runs.
 */
public class AutomationObjectsFilter {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");

	/**
	 * The run's scheduled request, which gives the automation id and how many past runs to look
	 * back over. When it is null, both filter methods return without doing anything.
	 */
	private final ScheduledRequest robo;
	/**
	 * Starts at 0 and becomes PROCESSED_OBJECTS_EXCLUDED once a call removes objects. Nothing
	 * resets it, so a later call that removes nothing leaves it as it was.
	 */
	private Integer errorCode = Integer.valueOf(0);
	/**
	 * The comma-separated ids of the requests raised by the runs looked back over, for example
	 * "101,102". It stays empty until a call removes objects.
	 */
	private String oldReqIds = "";

	/**
	 * With no scheduled request, filtering is a no-op and the getters keep returning 0 and "".
	 */
	public AutomationObjectsFilter() {
		this(null);
	}

	public AutomationObjectsFilter(ScheduledRequest robo) {
		this.robo = robo;
	}

	/** Removes from guids the objects of the last runs (userCreationId: the run's imported objects, filtered the same way). */
	public void filterAutomationObjects(ArrayList guids, Long userCreationId) {
		// With nothing to filter, or no automation to look up, the method returns before any
		// database read and leaves errorCode and oldReqIds as they are.
		if (robo == null || guids == null || guids.isEmpty()) {
			return;
		}
		try {
			// GUIDs are compared in their String.valueOf form, so list entries and stored
			// OBJECT_GUID values match whatever object types each side holds.
			Set<String> processed = new HashSet<String>();
			List<Long> requestIds = new ArrayList<Long>();
			readLastRuns(processed, requestIds);
			int before = guids.size();
			// Removes from the caller's own list. For example, guids [a, b, c] with processed {b}
			// leave [a, c], and before - size gives 1 for the log.
			guids.removeIf(guid -> processed.contains(String.valueOf(guid)));
			// The error code and the request ids are set only when at least one GUID was removed.
			if (guids.size() < before) {
				errorCode = Integer.valueOf(AutomationConstants.PROCESSED_OBJECTS_EXCLUDED);
				StringBuilder ids = new StringBuilder();
				for (Long requestId : requestIds) {
					// No comma goes before the first id, so request ids 7 and 9 give "7,9".
					ids.append(ids.length() == 0 ? "" : ",").append(requestId);
				}
				oldReqIds = ids.toString();
			}
			LOGGER.log(Level.INFO, "Automation {0}: {1} of {2} objects left out as processed (creation id {3})",
					new Object[] { robo.getAutomationId(), before - guids.size(), before, userCreationId });
		} catch (Exception e) {
			// Any failure in readLastRuns happens before removeIf, so the list passes through
			// unfiltered and errorCode stays unchanged.
			LOGGER.log(Level.SEVERE, "The processed objects of automation " + robo.getAutomationId() + " could not be read", e);
		}
	}

	/** Filters the object GUIDs (ObjectGuids) that a policy automation collected. */
	public void filterAutomationPolicyObjects(HashMap guidListMap) {
		// Filters the map's ObjectGuids list in place. A missing key gives null, which
		// filterAutomationObjects ignores, and no creation id applies.
		filterAutomationObjects((ArrayList) guidListMap.get("ObjectGuids"), null);
	}

	/**
	 * Fills the two out-parameters. Both stay empty when the automation has no runs.
	 */
	private void readLastRuns(Set<String> processed, List<Long> requestIds) throws Exception {
		SelectQuery runs = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
		runs.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"));
		runs.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), robo.getAutomationId(), 0));
		// Together with the range below, the sort on START_TIME keeps the automation's last runs,
		// as many as getExcludeObjectsAutomationCount returns.
		runs.addSortColumn(new SortColumn(Column.getColumn("ADSMAutoRequests", "START_TIME"), false));
		runs.setRange(new Range(1, robo.getExcludeObjectsAutomationCount()));
		DataObject runRows = CommonUtil.getPersistence().get(runs);
		ArrayList<Long> runIds = new ArrayList<Long>();
		Iterator rows = runRows.getRows("ADSMAutoRequests");
		while (rows.hasNext()) {
			runIds.add((Long) ((Row) rows.next()).get("AUTO_RAISED_ID"));
		}
		// With no earlier runs the two further queries are skipped, and the caller then removes
		// nothing.
		if (runIds.isEmpty()) {
			return;
		}
		// From each run, follows its request monitor to the monitor's task sets, their tasks and
		// the object each task acted on.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AutoRaisedToReqMonitorMap"));
		query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 2));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskResultDetails", new String[] { "REQ_MONITOR_TASK_ID" }, new String[] { "REQ_MONITOR_TASK_ID" }, 2));
		query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"), runIds.toArray(new Long[0]), 8));
		DataObject objects = CommonUtil.getPersistence().get(query);
		rows = objects.getRows("ReqMonitorTaskResultDetails");
		while (rows.hasNext()) {
			processed.add(String.valueOf(((Row) rows.next()).get("OBJECT_GUID")));
		}
		// In a separate read, collects the requests the same runs raised; these become oldReqIds.
		// A run that raised no request adds no id.
		DataObject requests = CommonUtil.getPersistence().get("AutoRaisedToRequestMap",
				new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), runIds.toArray(new Long[0]), 8));
		rows = requests.getRows("AutoRaisedToRequestMap");
		while (rows.hasNext()) {
			requestIds.add((Long) ((Row) rows.next()).get("REQUEST_ID"));
		}
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getOldReqIds() {
		return oldReqIds;
	}
}
