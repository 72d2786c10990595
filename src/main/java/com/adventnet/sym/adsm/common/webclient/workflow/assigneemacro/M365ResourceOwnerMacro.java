/*
 * Resolves resource owners for the Microsoft 365 groups in a request monitor task by overriding
 * how the generic resource owner macro queries managers, maps them to their groups, copies objects
 * and lists current members. getSelectQueryForMangerDetails links each group to its manager user
 * and to that user's directory record. It exposes the group id as OBJECT_GUID and the manager's DN
 * as MANAGED_BY_DN. getManagerDNs resolves every owner in the group's comma-separated
 * MANAGED_BY to its directory DN. copyObjectDetails fills the macro table from the task's input
 * details, and getCurrentMemberDetails returns the ids of the current members of the task's groups.
 * Each method prints exceptions and returns whatever it has built.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class M365ResourceOwnerMacro extends ResourceOwnerMacro {
	
	public M365ResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId);
	}

	/**
	 * The aliases shape the result like the inherited query's columns: GROUP_ID is read as
	 * OBJECT_GUID and the manager's DISTINGUISHED_NAME as MANAGED_BY_DN. If building the query
	 * fails at its first step, the method returns null.
	 */
	@Override
	public SelectQuery getSelectQueryForMangerDetails() {
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
			query.addSelectColumn(Column.getColumn(this.getParentTableName(), "*"));
			query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("O365Groups", "MANAGED_BY"));
			query.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME", "MANAGED_BY_DN"));

			query.addJoin(new Join(Table.getTable(this.getParentTableName()), Table.getTable("O365Groups"), new String[] {"RESOURCE_ID"}, new String[] {"GROUP_ID"}, 1));

			// MANAGED_BY may hold either a user's OBJECT_ID or a user's USER_PRINCIPAL_NAME, so
			// the join to O365Users matches on either column.
			Criteria joinCriteria = new Criteria(Column.getColumn("O365Groups", "MANAGED_BY"), Column.getColumn("O365Users", "OBJECT_ID"), 0, false);
			joinCriteria = joinCriteria.or(new Criteria(Column.getColumn("O365Groups", "MANAGED_BY"), Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), 0, false));
			query.addJoin(new Join(Table.getTable("O365Groups"), Table.getTable("O365Users"), joinCriteria, 1));

			// The user's IMMUTABLE_ID is matched to OBJECT_GUID in ADSMUserGeneralDetails to reach
			// the manager's distinguished name.
			joinCriteria = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), 0, false);

			query.addJoin(new Join(Table.getTable("O365Users"), Table.getTable("ADSMUserGeneralDetails"), joinCriteria, 1));

			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"),
					this.getReqMonitorTaskId(), 0);
			query.setCriteria(crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}

	/**
	 * A group with two or more owners holds all their ids in MANAGED_BY, separated by commas, which
	 * the equality join above matches to no user. Each id of the list is therefore resolved to its
	 * directory user's DN, as M365MailboxResourceOwnerMacro does for a group's MANAGED_BY.
	 */
	@Override
	protected List<String> getManagerDNs(DataSet dataSet) throws Exception {
		String managedBy = (String) dataSet.getValue("MANAGED_BY");
		List<String> managerDNs = new ArrayList<String>();
		ArrayList<String> immutableIds = WFAssigneeMacroUtil.getImmutableIdsFromGroupManagedById(managedBy == null ? null : managedBy.split(","));
		for (HashMap<String, String> manager : WFAssigneeMacroUtil.getUserDetailsForImmutableIds(immutableIds, null)) {
			managerDNs.add(manager.get("DISTINGUISHED_NAME"));
		}
		return managerDNs;
	}
	
	/**
	 * Copies every input row of this task into the macro table. Unlike the mailbox variant it does
	 * not drop repeats, so two inputs with the same SERVER_VALUE produce two rows and two list
	 * entries.
	 */
	@Override
	public ArrayList<String> copyObjectDetails() {
		DataSet dataSet = null;
		Connection connection = null;
		ArrayList objectGuidList = new ArrayList();
		HashSet uniqueIdSet = new HashSet();
		try {

			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getParentTableName())); 		
			selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "*"));

			// Parent rows are tied to the task through ReqMonitorTaskInputDetails on
			// TASK_SINGLE_INPUT_ID, because the REQ_MONITOR_TASK_ID filter is applied to that
			// table.
			selectQuery.addJoin(new Join(Table.getTable(this.getParentTableName()), Table.getTable("ReqMonitorTaskInputDetails"), new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0);
			selectQuery.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery ,connection);
			while (dataSet.next()) {
				Long uniqueId = (Long)dataSet.getValue("UNIQUE_ID");
				// The new row's OBJECT_GUID and SERVER_VALUE both take the input's SERVER_VALUE,
				// and the parent UNIQUE_ID is stored as REQ_MONITOR_TASK_MULTIPLE_INPUT_ID.
				String objectGuid = (String)dataSet.getValue("SERVER_VALUE");
				String serverValue = (String)dataSet.getValue("SERVER_VALUE");
			
				Row row = new Row(this.getTableName());
				row.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID", uniqueId);
				row.set("OBJECT_GUID", objectGuid);
				row.set("SERVER_VALUE", serverValue);
				macroConfDataObj.addRow(row);
				objectGuidList.add(serverValue);
			}
			// All rows are saved in a single update after the loop. The finally block closes the
			// data set and connection whether or not that update succeeds.
			CommonUtil.getPersistence().update(macroConfDataObj);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return objectGuidList;
	}
	
	/**
	 * Returns the ids of the non-deleted members of this task's groups. They are group ids when
	 * the request action is a group revoke, and user object ids otherwise.
	 */
	@Override
	public ArrayList<String> getCurrentMemberDetails() {
		
		ArrayList<String> memberGuids = new ArrayList<String>();

		try {
		
		// The first pass gathers the RESOURCE_ID of every parent row for this task; these are the
		// groups whose members are wanted.
		ArrayList<String> currentGroupSids = new ArrayList<String>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
		query.addSelectColumn(Column.getColumn(this.getParentTableName(), "UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn(this.getParentTableName(), "RESOURCE_ID"));
		query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
		DataObject dataObject =CommonUtil.getPersistence().get(query);
		Iterator<Row> iterator = dataObject.getRows(this.getParentTableName());
		while(iterator.hasNext()) {
			Row row=iterator.next();
			currentGroupSids.add((String)row.get("RESOURCE_ID"));
		}
		
		String detailsTable = null;
		String uniqueId = null;
		// The action id decides what kind of member is read. For group revoke actions the members
		// are groups, read from O365Groups by GROUP_ID; otherwise they are users, read from
		// O365Users by OBJECT_ID.
		if (ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(this.getReqMonitorTaskId()))) {
			detailsTable = "O365Groups";
			uniqueId = "GROUP_ID";
		} else {
			detailsTable = "O365Users";
			uniqueId = "OBJECT_ID";
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
		selectQuery.addJoin(new Join(detailsTable, "O365GroupMembers", new String[] { uniqueId },
				new String[] { "OBJECT_ID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));

		// O365Groups is joined a second time under the alias GROUP_TABLE. This lets the containing
		// group be filtered separately even when O365Groups is also the members' detail table.
		selectQuery.addJoin(new Join(Table.getTable("O365GroupMembers"),Table.getTable("O365Groups","GROUP_TABLE"), new String[] {"GROUP_ID"},
                new String[] { "GROUP_ID" }, 2));
		// The existing criteria is extended rather than replaced, so a member must both have
		// IS_DELETED false and belong to one of the collected groups.
		selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("GROUP_TABLE", "GROUP_ID"),currentGroupSids.toArray(),8)));
		selectQuery.addSelectColumn(Column.getColumn(detailsTable, uniqueId));

		dataObject = CommonUtil.getPersistence().get(selectQuery);
		iterator = dataObject.getRows(detailsTable);
		while(iterator.hasNext()) {Row row=iterator.next();
		memberGuids.add((String)row.get(uniqueId)); }
		
		}
		
		 catch(Exception e) {
			e.printStackTrace();
		}
		
		return memberGuids;
	}
}
