/*
 * Static lookup and aggregation helpers for workflow requests, reading through the persistence
 * layer with DataObject fetches and SelectQuery executions. Several resolve a single value from
 * request tables (domain name, user creation id, request action) and return an empty string or
 * null when no row exists or a step fails, because every method except
 * getCertificationDetailsCount catches and prints exceptions instead of throwing. The
 * certification count path starts in getCertificationDetailsCount, which builds search and
 * assignee macro criteria, then passes them to getACCResultCertificationDetailsCount, which adds
 * the self-certify filter from getPreventSelfCertifyCriteria and tallies the ACC result rows. The
 * membership helpers read revoked ACC result rows and update their status messages. The two
 * methods that run raw queries each open their own connection and hand it, with the data set, to
 * DBUtil for closing in a finally block, so no state is shared between calls.
 */
package com.adventnet.sym.adsm.common.server.workflow;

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
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class WFRequestUtil {
	public static String TASK_ACTIVITY_TYPE = "TASK_ACTIVITY";
	public static String TASK_OBJECT_ACTIVITY_TYPE = "TASK_OBJECT_ACTIVITY";
	public static String TASK_OBJECT_MODIFIED = "TASK_OBJECT_MODIFIED";
	public static String TASK_OBJECT_REMOVED = "TASK_OBJECT_REMOVED";
	public static String LAYOUT_TASK_OBJECT_MODIFIED = "LAYOUT_TASK_OBJECT_MODIFIED";
	public static String LAYOUT_TASK_OBJECT_DELETED = "LAYOUT_TASK_OBJECT_DELETED";
	public static String REQ_ROW_EDIT_ACTION_MODIFIED = "REQ_ROW_EDIT_ACTION_MODIFIED";
	public static String REQ_ADDITIONAL_EXE_ACTION_MODIFIED = "REQ_ADDITIONAL_EXE_ACTION_MODIFIED";
	public static String CVC_ROW_REMOVED = "CVC_ROW_REMOVED";

	/**
	 * Resolves the domain of a workflow request in two reads. The first reads the ADSMRequests row
	 * to learn REQUEST_MODE. The second reads the raised-to-request map joined with the matching
	 * manual or auto request table, which carries DOMAIN_NAME. Returns an empty string when either
	 * read finds no row or any step throws.
	 */
	public static String getWFRequestDomainName(Long requestId) {
		String domainName = "";
		try {

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));

			if (!dataObject.isEmpty()) {
				Row wfRequestRow = dataObject.getFirstRow("ADSMRequests");
				Long wfReqMode = (Long) wfRequestRow.get("REQUEST_MODE");
				// The defaults target auto-raised requests. The manual branch replaces all three
				// names together, because the map table, detail table and join column must agree
				// for the join to match.
				String tableName = "AutoRaisedToRequestMap";
				String joinTableName = "ADSMAutoRequests";
				String joinColumnName = "AUTO_RAISED_ID";
				if (WorkFlowUtil.isManualRequest(wfReqMode)) {
					tableName = "ManualRaisedToRequestMap";
					joinTableName = "ADSMManualRequests";
					joinColumnName = "MANUAL_REQ_ID";
				}

				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				// Both sides of the join use the same column name, so the raised id links each map
				// row to its request details row.
				query.addJoin(new Join(tableName, joinTableName, new String[] { joinColumnName }, new String[] { joinColumnName }, 2));
				query.setCriteria(new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, 0));
				query.addSelectColumn(Column.getColumn(null, "*"));

				DataObject reqDetailsDO = CommonUtil.getPersistence().get(query);

				if (!reqDetailsDO.isEmpty()) {
					// Reads from the joined details table rather than the map table, since only
					// the details table holds DOMAIN_NAME; if several rows match, only the first
					// is used.
					Row reqDetailsRow = reqDetailsDO.getFirstRow(joinTableName);
					domainName = (String) reqDetailsRow.get("DOMAIN_NAME");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return domainName;
	}

	/**
	 * Returns USER_CREATION_ID from the first CSV import result row for the given monitor task, or
	 * null when none exists or the read fails.
	 */
	public static Long getUserCreationId(Long reqMonitorTaskId) {
		Long userCreationId = null;
		try {

			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");
				userCreationId = (Long) row.get("USER_CREATION_ID");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userCreationId;
	}

	/**
	 * The parameter is matched against REQ_MONITOR_TASK_ID, so a monitor task id is expected here.
	 * Returns that task's REQUEST_ACTION, or null when no row exists or the read fails.
	 */
	public static Long getRequestActionId(Long taskDetailsId) {
		Long wfRequestActionid = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", criteria);

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMReqMonitorTask");
				wfRequestActionid = (Long) row.get("REQUEST_ACTION");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return wfRequestActionid;
	}

	/**
	 * Entry point for certification counts. It gathers the technician macro for the request and
	 * login, and when searchText is non-empty it builds search criteria from the task's column
	 * list. It has no try block, so a failure in the macro lookup reaches the caller.
	 */
	public static HashMap<String, Integer> getCertificationDetailsCount(Long loginId, boolean preventSelfCertify, String searchText, WFTask wfTask, boolean isGroupView, int statusFilter) {

		/**
		 * Get the assignees who is responsible for this request action.
		 * Technician id only
		 */
		Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(wfTask.getRequestId(), loginId);
		// searchCriteria fills this list with the tables the searched columns live in; it is
		// passed on so the count query can join them.
		ArrayList<String> tablesToJoin = new ArrayList<String>();
		Criteria columnSearchCriteria = null;
		if (searchText != null && !searchText.isEmpty()) {
			columnSearchCriteria = WorkFlowUtil.searchCriteria(wfTask.getColumnList(), tablesToJoin, searchText);
		}

		// A null MACRO entry means no technician restriction is applied downstream.
		return getACCResultCertificationDetailsCount(loginId, preventSelfCertify, columnSearchCriteria, (String) macroHash.get("MACRO"), wfTask, tablesToJoin, isGroupView, statusFilter);
	}

	/**
	 * Counts one monitor task's ACC results by certification status after applying the search,
	 * self-certify and macro filters. accessedCount is the number of rows in the three known
	 * statuses, and totalCount is the number of distinct object ids across all returned rows. If
	 * an exception occurs before the tallies are stored, the returned map is empty.
	 */
	public static HashMap<String, Integer> getACCResultCertificationDetailsCount(Long loginId, boolean preventSelfCertify, Criteria columnSearchCriteria, String macro, WFTask wfTask, ArrayList<String> tablesToJoin, boolean isGroupView, int statusFilter) {
		HashMap<String, Integer> statusDetails = new HashMap<String, Integer>();
		DataSet dataSet = null;
		Connection connection = null;

		try {
			String detailsTableName = null;
			String key = "OBJECT_GUID";
			// Office 365 management and revoke actions join to the O365 groups or users table,
			// keyed by GROUP_ID or OBJECT_ID. Every other action uses the request's details table,
			// keyed by OBJECT_GUID.
			if (WorkFlowUtil.isO365MgmtAction(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
				if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
					detailsTableName = "O365Groups";
					key = "GROUP_ID";
				} else {
					detailsTableName = "O365Users";
					key = "OBJECT_ID";
				}
			} else {
				detailsTableName = WorkFlowUtil.getDetailsTableName(wfTask.getRequestId());
			}
			int pendingCount = 0;
			int approvedCount = 0;
			int revokedCount = 0;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			selectQuery.addJoin(new Join("ReqMonitorTaskACCResults", detailsTableName, new String[] { ACCConstants.OBJECT_ID }, new String[] { key }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.OBJECT_ID));
			// The results table and the details table are already in the query, so they are
			// skipped here to avoid joining them twice.
			for (String tableName : tablesToJoin) {
				if (!tableName.equalsIgnoreCase("ReqMonitorTaskACCResults") && !tableName.equalsIgnoreCase(detailsTableName)) {
					selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskACCResults"), Table.getTable(tableName), new String[] { ACCConstants.RESOURCE_ID }, new String[] { "OBJECT_ID" }, 2));
				}
			}
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), wfTask.getReqMonitorTaskId(), 0);
			if (columnSearchCriteria != null) {
				criteria = criteria.and(columnSearchCriteria);
			}
			// The self-certify filter is optional. getPreventSelfCertifyCriteria returns null for
			// the admin login or when no identity can be resolved, and the query then runs without
			// it.
			if (preventSelfCertify) {
				Criteria preventSelfCrit = getPreventSelfCertifyCriteria(detailsTableName, loginId, true);
				if (preventSelfCrit != null) {
					criteria = criteria.and(preventSelfCrit);
				}
			}
			if (macro != null) {
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician(macro, wfTask.getRequestId(), wfTask.getReqMonitorTaskId(), loginId, true));
			}
			// Distinct applies to UNIQUE_ID, status and object id together, so one object can
			// still appear in several rows when it has several result entries.
			selectQuery.setDistinct(true);
			selectQuery.setCriteria(criteria);

			// The per-status sets of object ids give distinct counts for the per-object view. The
			// int counters count rows for the group view.
			HashMap<Integer, HashSet> statusVsObjectId = new HashMap<Integer, HashSet>();
			statusVsObjectId.put(ACCConstants.PENDING_STATUS, new HashSet<String>());
			statusVsObjectId.put(ACCConstants.APPROVED_STATUS, new HashSet<String>());
			statusVsObjectId.put(ACCConstants.REVOKED_STATUS, new HashSet<String>());
			HashSet<String> objectsIds = new HashSet<String>();
			Integer totalObjectFilterCount = 0;
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// A row whose status is outside the three known ones is not counted under any status.
			// Its object id still enters objectsIds, so it raises totalCount.
			while (dataSet.next()) {
				Integer status = (Integer) dataSet.getValue("CERTIFICATION_STATUS");
				if (status.equals(0)) {
					pendingCount = pendingCount + 1;
					HashSet objects = statusVsObjectId.get(status);
					objects.add(dataSet.getAsString(ACCConstants.OBJECT_ID));
					statusVsObjectId.put(status, objects);
				} else if (status.equals(ACCConstants.APPROVED_STATUS)) {
					HashSet objects = statusVsObjectId.get(status);
					objects.add(dataSet.getAsString(ACCConstants.OBJECT_ID));
					statusVsObjectId.put(status, objects);
					approvedCount = approvedCount + 1;
				} else if (status.equals(ACCConstants.REVOKED_STATUS)) {
					HashSet objects = statusVsObjectId.get(status);
					objects.add(dataSet.getAsString(ACCConstants.OBJECT_ID));
					statusVsObjectId.put(status, objects);
					revokedCount = revokedCount + 1;
				}
				objectsIds.add(dataSet.getAsString(ACCConstants.OBJECT_ID));
			}

			// Example: object A has two pending rows and object B has one approved row, giving
			// pendingCount 2, approvedCount 1 and totalCount 2. A pending filter yields 2 in group
			// view and 1 otherwise. A filter matching none of the three statuses yields 3 in group
			// view and 2 otherwise.
			if (ACCConstants.PENDING_STATUS.equals(statusFilter)) {
				totalObjectFilterCount = isGroupView ? pendingCount : statusVsObjectId.get(ACCConstants.PENDING_STATUS).size();
			} else if (ACCConstants.APPROVED_STATUS.equals(statusFilter)) {
				totalObjectFilterCount = isGroupView ? approvedCount : statusVsObjectId.get(ACCConstants.APPROVED_STATUS).size();
			} else if (ACCConstants.REVOKED_STATUS.equals(statusFilter)) {
				totalObjectFilterCount = isGroupView ? revokedCount : statusVsObjectId.get(ACCConstants.REVOKED_STATUS).size();
			} else {
				totalObjectFilterCount = isGroupView ? pendingCount + approvedCount + revokedCount : objectsIds.size();
			}
			statusDetails.put("accessedCount", approvedCount + revokedCount + pendingCount);
			statusDetails.put("totalCount", objectsIds.size());
			statusDetails.put("Approved", approvedCount);
			statusDetails.put("Revoked", revokedCount);
			statusDetails.put("Pending", pendingCount);
			statusDetails.put("totalObjectFilterCount", totalObjectFilterCount);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the data set and connection opened for this
			// query are handed to DBUtil for closing in either case.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return statusDetails;
	}

	/*
	 * this method returns boolean if Helpdesk user certain AD domain and if that
	 * AD domain's Authorized Action contains requestAction. if User not have one
	 * then method returns false user
	 */
	public static Boolean isAuthorizedM365Request(String m365Account, Long requestAction, ADMPAuthObject authObject, ArrayList<String> adDomain) {
		// Checks the AD domains linked to the M365 account in order and stops at the first one
		// whose authorized workflow actions contain requestAction. That domain is appended to
		// adDomain, which serves as an output parameter. Returns false, leaving adDomain
		// unchanged, when no domain matches or a lookup throws, for example when the domain list
		// is null.
		Boolean isAuthorized = false;
		try {
			ArrayList<String> domainList = O365InfoCache.getInstance().getM365TenantsVsADAcc(m365Account);
			for (String domainName : domainList) {
				ArrayList workflowActionList = authObject.getWorkflowActionList(domainName);
				if (workflowActionList != null && workflowActionList.contains(requestAction)) {
					adDomain.add(domainName);
					return true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAuthorized;
	}

	/**
	 * Builds a criterion that compares the results table's object column with the logged-in
	 * technician's own identity, so the technician's own entries can be excluded from
	 * certification. Returns null for the admin login, for details tables other than
	 * ADSMUserGeneralDetails and O365Users, when the M365 object id comes back empty, or on
	 * failure. Callers must check for null before and-ing it.
	 */
	public static Criteria getPreventSelfCertifyCriteria(String detailsTable, Long loginId, boolean isACCResultFlow) {
		Criteria criteria = null;
		try {
			if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				return criteria;
			}
			// The ACC results flow and the result details flow store the object id in different
			// tables and columns, so both names follow the flag.
			String wfTableName = isACCResultFlow ? "ReqMonitorTaskACCResults" : "ReqMonitorTaskResultDetails";
			String wfColumnName = isACCResultFlow ? ACCConstants.OBJECT_ID : "OBJECT_GUID";
			if (detailsTable.equalsIgnoreCase("ADSMUserGeneralDetails")) {
				String objectGUID = HelpdeskUtil.getGuidForTechnician(loginId);
				criteria = new Criteria(Column.getColumn(wfTableName, wfColumnName), objectGUID, 1);
			} else if (detailsTable.equalsIgnoreCase("O365Users")) {
				// For O365 users, the technician's AD GUID is mapped to an M365 object id using
				// the login's domain and a command lookup. optString yields an empty string when
				// objectID is missing, which leaves the criteria null.
				String objectGUID = HelpdeskUtil.getGUIDFromLoginId(loginId);
				String domainName = HDTDomainHandler.getUserDomainDetails(loginId).getProperty("DOMAIN_NAME");
				JSONObject ObtainedM365Value = O365CommandExecutor.getObjectIdForADUser(domainName, objectGUID, loginId);
				String o365ObjectId = ObtainedM365Value.optString("objectID");
				if (!o365ObjectId.equals("")) {
					criteria = new Criteria(Column.getColumn(wfTableName, wfColumnName), o365ObjectId, 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}

	/**
	 * Writes statusMessage to every ACC result row with this UNIQUE_ID, then saves them in one
	 * update call. Nothing is written when no row matches, and failures are only printed.
	 */
	public static void setStatusMessageForGroupMembership(Long uniqueId, String statusMessage) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"), uniqueId, 0);
			DataObject statusDO = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", criteria);
			if (!statusDO.isEmpty()) {
				Iterator rows = statusDO.getRows("ReqMonitorTaskACCResults");
				while (rows.hasNext()) {
					Row r = (Row) rows.next();
					r.set("STATUS_MESSAGE", statusMessage);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the revoked ACC results for one monitor task and one group SID as maps keyed by
	 * attribute id. Each map also carries the object id, unique id, task id, group name, domain
	 * and group SID. If a step throws, the maps already built are still returned.
	 */
	public static ArrayList getRevokedObjectIdsResultsforMembership(Long reqMonitorTaskID, ArrayList<HashMap> columnList, String detailsTableName, String groupSid, Long reqActionId) {
		ArrayList result = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// The join key follows the details table: OBJECT_ID for O365 users, GROUP_ID for O365
			// groups, and OBJECT_GUID otherwise.
			String key = null;
			String memberOf = "MEMBER_OF";
			if (detailsTableName.equalsIgnoreCase("O365Users")) {
				key = "OBJECT_ID";
			} else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
				key = "GROUP_ID";
			} else {
				key = "OBJECT_GUID";
			}
			// Chooses which entitlement details field holds the group name. The M365 group
			// membership actions and the team channel action each use their own key, and every
			// other action uses MEMBER_OF.
			if (WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID.equals(reqActionId) || WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID.equals(reqActionId)) {
				memberOf = "M365_MEMBER_OF";
			} else if (WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID.equals(reqActionId)) {
				memberOf = "M365_CHANNEL_MEMBER_OF";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "*"));
			query.addSelectColumn(Column.getColumn(detailsTableName, key));
			for (Iterator iterator = columnList.iterator(); iterator.hasNext();) {
				HashMap column = (HashMap) iterator.next();
				String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
				// MESSAGE is not selected from the details table. Its value is read later from
				// STATUS_MESSAGE, which the results table's wildcard column brings in.
				if (!columnName.equalsIgnoreCase("MESSAGE")) {
					query.addSelectColumn(Column.getColumn(detailsTableName, columnName));
				}
			}
			query.addJoin(new Join("ReqMonitorTaskACCResults", detailsTableName, new String[] { "OBJECT_ID" }, new String[] { key }, 2));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), groupSid, 0));
			query.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				HashMap resultMap = new HashMap();
				int i = 0;
				while (columnList != null && i < columnList.size()) {
					HashMap attibuteMap = columnList.get(i);
					String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
					Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
					// Whichever id column the details table uses is stored under OBJECT_GUID, so
					// callers read a single key regardless of table.
					if (columnName.equals("OBJECT_GUID") || columnName.equals("OBJECT_ID") || columnName.equals("GROUP_ID")) {
						resultMap.put("OBJECT_GUID", (String) dataSet.getValue(columnName));
					}
					if (columnName.equalsIgnoreCase("MESSAGE")) {
						columnName = "STATUS_MESSAGE";
					}
					// Null values are left out, so a row's map has no keys for empty attributes.
					// UNIQUE_ID is set only when at least one attribute is non-null.
					if (dataSet.getValue(columnName) != null) {
						Object obj = dataSet.getValue(columnName);
						resultMap.put(attributeIdd, obj.toString());
						resultMap.put("UNIQUE_ID", String.valueOf(dataSet.getValue("UNIQUE_ID")));
					}
					i++;
				}

				resultMap.put("reqMonitorTaskId", dataSet.getValue("REQ_MONITOR_TASK_ID"));
				// ENTITLEMENT_DETAILS is parsed as JSON. optString returns an empty string when
				// the chosen key is absent, so groupName may be empty.
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
				resultMap.put("groupName", entitlementDetails.optString(memberOf));
				resultMap.put("DOMAIN_NAME", entitlementDetails.optString("DOMAIN_NAME"));
				resultMap.put("groupSid", dataSet.getValue(ACCConstants.RESOURCE_ID));
				result.add(resultMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return result;
	}

}
