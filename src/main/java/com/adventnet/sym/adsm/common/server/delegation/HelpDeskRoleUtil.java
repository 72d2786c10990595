package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The actions a role may hold, as the role screens show them: the tree of a tab's actions
 * (ADMPActionDetails rows: ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY) down to a depth, each
 * node a Hashtable of ACTION_ID, ACTION_NAME, LEVEL and, below it, CHILDREN.
 */
public class HelpDeskRoleUtil {

	private static Logger logger = Logger.getLogger(HelpDeskRoleUtil.class.getName());

	/**
	 * The actions under the tab from level startLevel to maxLevel (1 being the tab's children);
	 * with requiredIds given, only those actions and the actions above them. Each level is ordered by
	 * PRIORITY (sortOrder 1 ascending, -1 descending). The workflow actions
	 * (ADSMWorkFlowActions) are added at the end when asked for.
	 */
	public static ArrayList gettingRoleList(DataObject actionDetails, Long tabActionId, int startLevel, int maxLevel, int sortOrder, ArrayList<Long> requiredIds, boolean isSorted, DataObject wfActionDetails, boolean includeWorkFlowActions) {
		ArrayList roles = new ArrayList();
		try {
			roles = getChildren(actionDetails, tabActionId, 1, Math.max(startLevel, 1), maxLevel, sortOrder, requiredIds);
			if (includeWorkFlowActions && wfActionDetails != null && wfActionDetails.containsTable("ADSMWorkFlowActions")) {
				Iterator it = wfActionDetails.getRows("ADSMWorkFlowActions");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Hashtable node = new Hashtable();
					node.put("ACTION_ID", row.get("WF_ACTION_ID"));
					node.put("ACTION_NAME", row.get("WF_ACTION_NAME") == null ? "" : row.get("WF_ACTION_NAME"));
					node.put("LEVEL", 1);
					node.put("IS_WORKFLOW_ACTION", Boolean.TRUE);
					roles.add(node);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot build the actions of tab " + tabActionId, e);
		}
		return roles;
	}

	/** The same tree, for the actions of the ids given. */
	public static ArrayList gettingRoleListForActionIds(DataObject actionDetails, Long tabActionId, int startLevel, int maxLevel, int sortOrder, ArrayList<Long> requiredIds, DataObject wfActionDetails, boolean includeWorkFlowActions) {
		return gettingRoleList(actionDetails, tabActionId, startLevel, maxLevel, sortOrder, requiredIds, true, wfActionDetails, includeWorkFlowActions);
	}

	private static ArrayList getChildren(DataObject actionDetails, Long parentId, int level, int startLevel, int maxLevel, int sortOrder, ArrayList<Long> requiredIds) throws Exception {
		ArrayList nodes = new ArrayList();
		if (level > maxLevel || actionDetails == null || !actionDetails.containsTable("ADMPActionDetails")) {
			return nodes;
		}
		DataObject children = actionDetails.getDataObject("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentId, QueryConstants.EQUAL));
		children.sortRows("ADMPActionDetails", new SortColumn(Column.getColumn("ADMPActionDetails", "PRIORITY"), sortOrder >= 0));
		Iterator it = children.getRows("ADMPActionDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long actionId = (Long) row.get("ACTION_ID");
			ArrayList below = getChildren(actionDetails, actionId, level + 1, startLevel, maxLevel, sortOrder, requiredIds);
			boolean wanted = requiredIds == null || requiredIds.isEmpty() || requiredIds.contains(actionId) || !below.isEmpty();
			if (!wanted) {
				continue;
			}
			if (level < startLevel) {
				nodes.addAll(below);
				continue;
			}
			Hashtable node = new Hashtable();
			node.put("ACTION_ID", actionId);
			node.put("ACTION_NAME", row.get("ACTION_NAME") == null ? "" : row.get("ACTION_NAME"));
			node.put("LEVEL", level);
			node.put("CHILDREN", below);
			nodes.add(node);
		}
		return nodes;
	}
}
