/*
 * Turns Microsoft 365 group memberships into access-certification entitlement records.
 * getACCRequestEntitlementApplicants first refreshes the group-members report. It then fetches
 * each chosen group's members through O365Util and emits one map per member-and-group pair, with
 * the group ID as the resource. getApplicableEntitlement and getRevokeListAvailableForUniqId
 * instead read stored group, membership and monitor-task tables through the query API: the first
 * groups memberships by member ID, the second lists groups offered for revocation. Each method
 * prints any exception and still returns a result; only the applicant list is emptied first.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class M365GroupMembershipEntitlement extends ACCEntitlement {

	/**
	 * Builds the applicant list for a request: one entry per member and selected group. Returns an
	 * empty list when the tenant configuration is missing, after recording an error code on
	 * accObject, and an empty list on any exception.
	 */
	@Override
	public ArrayList<HashMap<String,String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput) {
		ArrayList<HashMap<String,String>> selectedGUIDsList = new ArrayList<HashMap<String,String>>();
		boolean isAllObjSelected    = accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
		boolean isUserSelected      = ACCConstants.USER_OBJECT.equals(accObject.getObjectType());
		String m365Account 			= accObject.getM365Account();
		Long loginId  				= accObject.getCreatedBy();
		// Maps group ID (option value) to display label; a repeated ID keeps only the last label
		// seen, so each group is queried once.
		HashMap<String, String> groupDetails = new HashMap();
		for(FcOption fcOption : admpInput.getMultipleInput()) {
			groupDetails.put(fcOption.getValue(), fcOption.getLabel());
		}
		try {
			// check O365 reports are available
			Long waadAccountId 	= O365MgmtHandler.getWaadDomainId(m365Account);
			Long ompAccId 		= O365MgmtHandler.getOMPAccountIDFromWaadValue(waadAccountId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(ompAccId,"GROUP_MEMBERS",rb);
			String message = refreshListener.refreshO365Reports();
			// A non-empty refresh result is a resource key; it is localized into an error and
			// thrown, and the catch below then treats it like any other failure and clears the
			// list.
			if(message != null && message.length() > 0) {
				NativeError errHdlr = new NativeError();
				errHdlr.setErrorList(m365Account, "SEVERE", "", rb.getString(message), null);
				ArrayList errorListVsObject = new ArrayList();
				errorListVsObject.add(errHdlr.getErrorDetails(m365Account));
				throw new LocalizedException(errorListVsObject);
			}
		
			Set<String> uniqIdList = new HashSet(accObject.getSelectedObjectIdList());
			Set<String> groupSIdLists = new HashSet();
			// A null configuration ends the call early with an empty list instead of querying
			// members.
			Properties o365ConfigProp = O365MgmtHandler.getO365ConfigDataWithTenantId(m365Account,loginId);
			if(o365ConfigProp == null) {
				accObject.updateErrorMsg(ACCConstants.O365_DOMAIN_DETAILS_EMPTY);
				return new ArrayList();
			}
			// The "username" property is what is passed as the tenant value to the member lookup.
			String o365TenantId = o365ConfigProp.getProperty("username");

			for(Map.Entry<String, String> entry : groupDetails.entrySet()) {
				// isUserSelected decides which kind of member the lookup returns for this group.
				ArrayList<String> membersGuidList = O365Util.getO365GroupMembers(o365TenantId, entry.getKey(), isUserSelected);
				// With "all objects" selection every member is kept; otherwise the list is cut
				// down to the selected IDs.
				if(!isAllObjSelected) {
					membersGuidList.retainAll(uniqIdList); // get only selected objects
				}
				// A member of two chosen groups yields two entries, e.g. U1 in G1 and G2 gives
				// (U1,G1) and (U1,G2), each carrying its own group label in the JSON details.
				for(String selectedGuid : membersGuidList) {
					HashMap<String, String> selectedObjDetails  = new HashMap();
					selectedObjDetails.put("OBJECT_ID",selectedGuid);
					JSONObject entitlementDetails = new JSONObject();
					entitlementDetails.put("M365_MEMBER_OF", entry.getValue());
					entitlementDetails.put("DOMAIN_NAME", accObject.getDomainName());
					selectedObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
					selectedObjDetails.put(ACCConstants.RESOURCE_ID, entry.getKey());
					selectedGUIDsList.add(selectedObjDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared so a failure part-way through never hands callers a partial applicant list.
			selectedGUIDsList.clear();
		}
		return selectedGUIDsList;
	}
	
	/**
	 * Returns a JSON object keyed by member ID, each holding groupId to display name for the
	 * groups that member belongs to among this monitor task's chosen groups. For example, rows
	 * (U1,G1,"Sales") and (U1,G2,"HR") give {"U1":{"G1":"Sales","G2":"HR"}}. Users are matched on
	 * OBJECT_ID; any other details table is matched on GROUP_ID.
	 */
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable,ArrayList<String> uniqIds,Long reqMonitorTaskId,
			ArrayList<String> selectedEntitlementsOnly) {
		JSONObject membershipDetails = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		String uniqueKey = null;
		if(detailsTable.equalsIgnoreCase("O365Users")) {
			uniqueKey = "OBJECT_ID";
		}else {
			uniqueKey = "GROUP_ID";
		}
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));			
			selectQuery.addJoin(new Join("O365Groups", "O365GroupMembers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
			// The details table is aliased CATEGORY_TABLE so the later column references work for
			// whichever table was passed in.
			selectQuery.addJoin(new Join(Table.getTable("O365GroupMembers"), Table.getTable(detailsTable,"CATEGORY_TABLE"),new String[] {"OBJECT_ID"}, 
				new String[] {uniqueKey}, 2));
			// Limits groups to those whose ID was entered as a SERVER_VALUE input of the monitor
			// task.
			selectQuery.addJoin(new Join(Table.getTable("O365Groups"), Table.getTable("ReqMonitorTaskMultiInput"), new String[] {"GROUP_ID"}, 
					new String[] {"SERVER_VALUE"}, 2));
			selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"), Table.getTable("ReqMonitorTaskInputDetails"),new String[] {"TASK_SINGLE_INPUT_ID"}, 
					new String[] {"TASK_SINGLE_INPUT_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
			// Aliased MEMBER_UNIQUE_ID so the read loop fetches the member key under one name
			// whatever the table.
			selectQuery.addSelectColumn(Column.getColumn("CATEGORY_TABLE", uniqueKey,"MEMBER_UNIQUE_ID"));
			// Drops membership rows flagged deleted, ties rows to this task and to the given
			// member IDs; an empty selectedEntitlementsOnly adds no group filter.
			Criteria criteria = new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,0);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0));
			criteria = criteria.and(new Criteria(Column.getColumn("CATEGORY_TABLE", uniqueKey),uniqIds.toArray(),8));
			if(!selectedEntitlementsOnly.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","SERVER_VALUE"),selectedEntitlementsOnly.toArray(),8));
			}
			selectQuery.setCriteria(criteria);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet    = relationalAPI.executeQuery(selectQuery, connection);
			
			while(dataSet.next()){
				String uniqId = dataSet.getAsString("MEMBER_UNIQUE_ID");
				// Merges into the member's existing object, so several rows for one member
				// accumulate rather than overwrite.
				JSONObject jsonObject = membershipDetails.optJSONObject(uniqId);
			    if (jsonObject == null) {
			    	jsonObject = new JSONObject();
			    }
			    jsonObject.put(dataSet.getAsString("GROUP_ID"),dataSet.getAsString("DISPLAY_NAME"));
			    membershipDetails.put(uniqId, jsonObject);
			} 
		
		}catch(Exception e) {
			e.printStackTrace();
			// On failure the object built so far is returned; the finally block still closes the
			// data set and connection.
			return membershipDetails;
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return membershipDetails;
	}
	
	/**
	 * Lists the groups recorded as resources in this task's ACC results, sorted by display name,
	 * as rows of GROUP_NAME, SID_STRING (the group ID) and MEMBER_OF_DESCRIPTION. Outside bulk
	 * revoke only groups where objectUniqId is a non-deleted member qualify. An optional name
	 * search and, for macro-assigned technicians, macro criteria narrow the list further. Any
	 * exception yields the rows gathered so far.
	 */
	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId,Long reqMonitorTaskId,
			Integer objectTypeId,String searchTxt,boolean bulkRevoke,Long loginId) {
		ArrayList<Hashtable<String, String>> tableData = new ArrayList<Hashtable<String, String>>();
		
		try {
			String detailsTable = "O365Groups";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DESCRIPTION"));
			selectQuery.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("ReqMonitorTaskACCResults"), new String[] {"GROUP_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(detailsTable, "DISPLAY_NAME"), true));

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
			
			if(!bulkRevoke) {
				selectQuery.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("O365GroupMembers"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2));
				criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), objectUniqId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));
			}
			
			// The search text is matched anywhere in the display name by wrapping it in "*"; a
			// null searchTxt throws here and the catch returns an empty list.
			if(!(searchTxt.equals(""))) {
				criteria = criteria.and(new Criteria(Column.getColumn(detailsTable, "DISPLAY_NAME"), "*"+searchTxt+"*", 2));
			}
			Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
			// Now check for macro values for current status of object and filter
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
			// Unboxed in the next test, so a hash without IS_ASSIGNED_BY_MACRO throws and ends in
			// the catch.
			Boolean isMacroBasedTechnician = (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
			String macro = null;
			if(isMacroBasedTechnician) {
				macro = (String)macroHash.get("MACRO");
			}
			if(macro != null) {
				// Macro criteria are added only when the request has object status for the macro.
				Boolean isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
				if(isObjectStatusAvailable && isMacroBasedTechnician) {
					Criteria macroCrit 	= WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId,reqMonitorTaskId,loginId);
					criteria = criteria.and(macroCrit);
				}
			}
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			Iterator iterator = dataObject.getRows(detailsTable);
			ArrayList<String> groupIds = new ArrayList<String>();
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// A group already added is skipped, so each GROUP_ID appears once and its first
				// row supplies the values.
				if(groupIds.contains(row.get("GROUP_ID").toString())){
					continue;
				}
				Hashtable<String, String> hash = new Hashtable<String, String>();
				hash.put("GROUP_NAME", row.get("DISPLAY_NAME").toString());
				hash.put("SID_STRING", row.get("GROUP_ID").toString());
				// A missing description is shown as "-".
				String memberOfDesc = row.get("DESCRIPTION") != null ? (String) row.get("DESCRIPTION") : "-";
				hash.put("MEMBER_OF_DESCRIPTION", memberOfDesc);
				groupIds.add(row.get("GROUP_ID").toString());
				tableData.add(hash);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return tableData;
	}
	
}
