/*
 * Records reviewers' access-certification decisions on ReqMonitorTaskACCResults rows (approved,
 * revoked or pending) and writes an audit trail for each change. The main path is
 * updateOptimizedCertification, then updateACCResultCertification, then
 * updateAndGetCertificationDetails. That last call changes row statuses and returns a map of
 * result UNIQUE_ID to {entitlement value: entitlement name}. auditCertificationHistory turns this
 * map into one ObjectIDMap row plus per-object detail and input rows, all persisted in one add.
 * updateClosingAction applies a campaign's closing rule to all still-pending rows through the same
 * pair. A second group of methods resolves M365 group, team and channel memberships into display
 * names keyed by member object id.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static methods only and keeps no shared state apart from the logger, so the methods can be
 * called in any order; ordering matters only inside each method.
 */
public class WFAccessCertificationHandler {

	/**
	 * In the code shown, this logger is used only by updateACCResultCertification. Every other
	 * method prints its stack trace and returns what it has built so far, so an empty result may
	 * also mean the lookup failed.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
	
	/**
	 * Maps each OBJECT_GUID in uniqIds, within one monitor task, to its ADSMACCRequestStatus
	 * CERT_STATUS_ID. The rows are joined on ReqMonitorTaskResultDetails.UNIQUE_ID =
	 * ADSMACCRequestStatus.TASK_RESULT_DETAILS_ID. If any step throws, the map is returned with
	 * whatever entries were added before the failure.
	 */
	public static HashMap<String, Long> getCertificationStatusId(ArrayList<String> uniqIds, Long reqMonitorTaskId) {
		HashMap<String, Long> uniqIdVsCertStatusIds = new HashMap<>();
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMACCRequestStatus", "CERT_STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMACCRequestStatus", "TASK_RESULT_DETAILS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
			
			// An inner join, so guids that have no request-status row get no entry in the map at
			// all; they are not mapped to null.
			Join rmTaskToResultDetailsJoin = new Join("ReqMonitorTaskResultDetails", "ADSMACCRequestStatus", 
						new String[]{"UNIQUE_ID"}, new String[] {"TASK_RESULT_DETAILS_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(rmTaskToResultDetailsJoin);
			
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), uniqIds.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Iterates the child (status) rows because each one carries the cert id. The parent
			// row is then found again in the same fetched DataObject to recover its guid.
			Iterator itr = dataObject.getRows("ADSMACCRequestStatus");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long certStatusId = (Long) row.get("CERT_STATUS_ID");
				Long taskResultDetailsId = (Long) row.get("TASK_RESULT_DETAILS_ID");
				// This lookup mirrors the join condition (UNIQUE_ID = TASK_RESULT_DETAILS_ID) and
				// runs in memory against the already-fetched DataObject, so it issues no new
				// query.
				Row reqMonitorResultDetailsRow = dataObject.getRow("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"), taskResultDetailsId, QueryConstants.EQUAL));
				// If a guid has several status rows, each put overwrites the previous one, so the
				// last row iterated wins.
				uniqIdVsCertStatusIds.put((String) reqMonitorResultDetailsRow.get("OBJECT_GUID"), certStatusId);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqIdVsCertStatusIds;
	}
	
	/**
	 * Applies certificationStatus to every ReqMonitorTaskACCResults row in the given DataObject
	 * and records the rows it certifies. Approved and pending apply to every row. Any other status
	 * applies only to rows whose RESOURCE_ID is in selectedRevokeList; all other rows are reset to
	 * pending. For each recorded row, its UNIQUE_ID is appended to objUniqueId and
	 * certifiedEntitlementDetails[uniqueId] becomes {MEMBER_OF: RESOURCE_ID}. The method mutates
	 * objUniqueId, certifiedEntitlementDetails and resultObj, and returns
	 * certifiedEntitlementDetails.
	 */
	public static JSONObject updateCertificationObject(DataObject dataObject, int certificationStatus, ArrayList<String> objUniqueId, JSONObject certifiedEntitlementDetails, ArrayList selectedRevokeList, ArrayList uniqIds, boolean bulkRevoke, JSONObject resultObj) throws DataAccessException {
		Row row;
		int count=0;
		if(dataObject.isEmpty()==false) {
			for (Iterator<Row> it = dataObject.getRows("ReqMonitorTaskACCResults"); it.hasNext();) {
				row = it.next();
				// String.valueOf makes the id comparable with the string entries of
				// selectedRevokeList; a null RESOURCE_ID becomes the text "null".
				String sid = String.valueOf(row.get("RESOURCE_ID"));
	 			JSONObject obj = new JSONObject();
	 			String uniqueId = String.valueOf(row.get("UNIQUE_ID"));
	 			if(certificationStatus == ACCConstants.APPROVED_STATUS  || certificationStatus == ACCConstants.PENDING_STATUS){
					row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
					objUniqueId.add(uniqueId);
					// ENTITLEMENT_DETAILS must hold JSON object text, or the JSONObject
					// constructor throws out of this method. optString returns an empty string
					// when MEMBER_OF is absent, and that empty string then becomes the key.
					JSONObject groupName=new JSONObject((String)row.get(ACCConstants.ENTITLEMENT_DETAILS));
					obj.put(groupName.optString("MEMBER_OF"), row.get(ACCConstants.RESOURCE_ID));
					certifiedEntitlementDetails.put(uniqueId, obj);
		    		dataObject.updateRow(row);
	    			
				}
				
				else if(selectedRevokeList.contains(sid)) {
					row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
					objUniqueId.add(uniqueId);
		    		JSONObject groupName=new JSONObject((String)row.get(ACCConstants.ENTITLEMENT_DETAILS));
					obj.put(groupName.optString("MEMBER_OF"), row.get(ACCConstants.RESOURCE_ID));
					certifiedEntitlementDetails.put(uniqueId, obj);
		    		dataObject.updateRow(row);
		    		count++;
	    		}
				else {
					// A row that was not selected has any earlier status overwritten to pending,
					// so a revoke call also clears previous decisions on the object's other
					// entitlements.
					row.set(ACCConstants.CERTIFICATION_STATUS,ACCConstants.PENDING_STATUS);
					dataObject.updateRow(row);
				}
			}
			// updateRow only marks rows in memory. This single update writes all of them at once,
			// after the loop.
			CommonUtil.getPersistence().update(dataObject);
			}
		// Expected matches are objects × selected resources. For example, 3 objects and 2 groups
		// expect 6; if only 5 rows matched, the caller is told. With an empty DataObject, count
		// stays 0, so the flag is set unless one of the lists is empty.
		if(bulkRevoke && (count!=(uniqIds.size() * selectedRevokeList.size()) )) {
				resultObj.put("showBulkRevokeMsg",true);
		}

		return certifiedEntitlementDetails;
	}
	

	/**
	 * Adds one ReqMonitorTaskACCObjectIDInputs row per entitlement of a certified object, linked
	 * to the detail row through CERTIFIED_OBJECT_ID. The rows are only added to the caller's
	 * DataObject; the caller persists them.
	 */
	public static void storeCertifiedObjectDetailsForHistory(DataObject dataObject , JSONObject certifiedEntitlements, Row reqMonitorTaskAccObjectIdDetailRow) {
		try {
			 Iterator itr = certifiedEntitlements.keys();
			 while(itr.hasNext()) {
				 String value = itr.next().toString();
				 Row reqMonitorTaskACcObjIdInputRow = new Row("ReqMonitorTaskACCObjectIDInputs");
				 reqMonitorTaskACcObjIdInputRow.set("CERTIFIED_OBJECT_ID", reqMonitorTaskAccObjectIdDetailRow.get("CERTIFIED_OBJECT_ID"));
				 // Each key of the map is the entitlement value and each mapped string is its
				 // display name, so here NAME holds the name and VALUE holds the key. If a mapped
				 // value is not a string, getString throws, and the remaining keys are skipped.
				 reqMonitorTaskACcObjIdInputRow.set("NAME",certifiedEntitlements.getString(value));
				 reqMonitorTaskACcObjIdInputRow.set("VALUE", value);
				 dataObject.addRow(reqMonitorTaskACcObjIdInputRow);
			 }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds one ADSMACCRequestToObjectDetails row per revoked entitlement under certStatusId, with
	 * the same NAME/VALUE layout as the history inputs. Rows go into the caller's DataObject. A
	 * null revokedObjs throws inside the try, so no rows are added.
	 */
	public static void storeRevokedObjectDetails(DataObject dataObject , JSONObject revokedObjs, Long certStatusId) {
		try {
			 Iterator itr = revokedObjs.keys();
			 ArrayList<String> groupSids = new ArrayList();
			 while(itr.hasNext()) {
				 String value = itr.next().toString();
				 Row accToRequestObjDetailsRow = new Row("ADSMACCRequestToObjectDetails");
				 accToRequestObjDetailsRow.set("CERT_STATUS_ID", certStatusId);
				 accToRequestObjDetailsRow.set("VALUE", value);
				 accToRequestObjDetailsRow.set("NAME",revokedObjs.getString(value));
				 dataObject.addRow(accToRequestObjDetailsRow);
				 groupSids.add(revokedObjs.getString(value));
			 }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the SERVER_VALUE of every ReqMonitorTaskMultiInput row that matches the caller-built
	 * criteria. The list is empty if nothing matches or the read fails.
	 */
	public static ArrayList<String> getOwnedResources(Criteria macroCrit) {
		ArrayList<String> ownedResources = new ArrayList<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput", macroCrit);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskMultiInput");
			while(iterator.hasNext()) {
				Row row = iterator.next();
				ownedResources.add((String) row.get("SERVER_VALUE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ownedResources;
	}
	
	/**
	 * Narrows certStatusIds in place to the ids with no remaining ADSMACCRequestToObjectDetails
	 * rows. First it deletes the detail rows whose VALUE is in ownedResources, then it removes
	 * every cert id that still has a row. For example, if cert 7 has VALUEs a and b and a is
	 * owned, row a is deleted, row b remains, and 7 is dropped from the list.
	 */
	public static void filterCertIdToBeUpdated(ArrayList<Long> certStatusIds, ArrayList<String> ownedResources) {
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("ADSMACCRequestToObjectDetails", "CERT_STATUS_ID"), certStatusIds.toArray(), QueryConstants.IN);
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMACCRequestToObjectDetails", "VALUE"), ownedResources.toArray(), QueryConstants.IN));
			// The delete must run before the re-read below; otherwise the owned rows would still
			// be found and every id would be removed.
			CommonUtil.getPersistence().delete(deleteCrit);
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMACCRequestToObjectDetails", "CERT_STATUS_ID"), certStatusIds.toArray(), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMACCRequestToObjectDetails", criteria);
			Iterator<Row> iterator = dataObject.getRows("ADSMACCRequestToObjectDetails");
			while(iterator.hasNext()) {
				Row row = iterator.next();
				Long certStatusId = (Long) row.get("CERT_STATUS_ID");
				// The argument is a boxed Long, so this calls remove(Object) and drops one
				// matching element; it does not remove by index.
				certStatusIds.remove(certStatusId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one certification action to history in a single add. The action is one
	 * ReqMonitorTaskACCObjectIDMap row (technician name, board, time, login), plus, for each id, a
	 * detail row and its entitlement input rows. For a revoke with a non-empty cert-id map,
	 * request-to-object rows are also written. Because everything is collected in one DataObject
	 * and added at the end, a failure before the add stores nothing.
	 */
	public static void auditCertificationHistory(Long reqMonitorTaskId, Long boardId, Long loginId, String comment, ArrayList<String> uniqIds, Integer certificationStatus, JSONObject certifiedEntitlementDetails, HashMap<String, Long> uniqIdVsCertStatusId, AdventNetResourceBundle rb) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			// The admin login gets a localized admin label; every other login is looked up as a
			// helpdesk technician name.
			String techName = loginId.equals(CommonUtil.ADMIN_LOGIN_ID)  ?	rb.getString("admp.deleg.hdt_deleg.view_hdt.text.admin") : HelpdeskUtil.getName(loginId);
			
			Row reqMonitorTaskACCObjectIdMapRow = new Row("ReqMonitorTaskACCObjectIDMap");
			reqMonitorTaskACCObjectIdMapRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
			reqMonitorTaskACCObjectIdMapRow.set("TECHNICIAN_NAME", techName);
			reqMonitorTaskACCObjectIdMapRow.set("BOARD_ID", boardId);
			// The time is stored as epoch milliseconds at the moment of auditing.
			reqMonitorTaskACCObjectIdMapRow.set("MODIFIED_TIME", System.currentTimeMillis());
			reqMonitorTaskACCObjectIdMapRow.set("LOGIN_ID", loginId);
			dataObject.addRow(reqMonitorTaskACCObjectIdMapRow);
			
			for (String uniqId : uniqIds) {
				// optJSONObject returns null for an id missing from the map. The detail row is
				// still written, but the null guard in updateCertificationObjHistoryDetails skips
				// the input rows.
				JSONObject certifiedEntitlements = certifiedEntitlementDetails.optJSONObject(uniqId);
				// Both callers shown pass an empty map, so this branch runs only for callers that
				// supply cert status ids. A guid absent from that map yields a null CERT_STATUS_ID
				// on the added rows.
				if(certificationStatus.equals(ACCConstants.REVOKED_STATUS) && !uniqIdVsCertStatusId.isEmpty()) {
					storeRevokedObjectDetails(dataObject, certifiedEntitlements, uniqIdVsCertStatusId.get(uniqId));
				}
				updateCertificationObjHistoryDetails(dataObject, reqMonitorTaskACCObjectIdMapRow, uniqId, certificationStatus, certifiedEntitlements, comment);
			}
			
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds {OBJECT_ID: {RESOURCE_ID: member name}} for all revoked rows of a task. For example,
	 * object A revoked from R1 and R2 gives {"A": {"R1": n1, "R2": n2}}. The member-name key
	 * inside ENTITLEMENT_DETAILS depends on the request action. A macro-assigned technician's
	 * results are further limited by the macro's revoke criteria. It uses a raw RelationalAPI
	 * connection, which is closed in the finally block.
	 */
	public static JSONObject getRevokedEntitlementList(Long reqMonitorTaskId, Long reqActionId, Long requestId, Long loginId) {
		
		JSONObject revokedObjdetails = new JSONObject();
		
		DataSet dataSet = null;
		Connection connection = null;
		try {

			String memberOfColumn = "MEMBER_OF";
			// M365 group-membership actions store the name under M365_MEMBER_OF, and team-channel
			// actions under M365_CHANNEL_MEMBER_OF. Every other action keeps MEMBER_OF.
			if( reqActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || reqActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID)) {
				memberOfColumn =  "M365_MEMBER_OF" ;
			}

			if(reqActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID)) {
				memberOfColumn =  "M365_CHANNEL_MEMBER_OF";
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "ENTITLEMENT_DETAILS"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "OBJECT_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "CERTIFICATION_STATUS"), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));

			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			String macro = null;
			// Unboxing throws if the hash has no IS_ASSIGNED_BY_MACRO entry. The catch then
			// returns the empty result.
			if(isMacroBasedTechnician) {
				macro = (String) macroHash.get("MACRO");
			}

			if(macro!=null) {
				Boolean isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
				// The macro criteria are ANDed onto the query only when the object status is
				// available for this request; otherwise all revoked rows of the task are returned.
				if(isObjectStatusAvailable) {
					Criteria macroCrit = WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId, reqMonitorTaskId, loginId);
					criteria = criteria.and(macroCrit);
				}
			}

			selectQuery.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();

			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			

			while(dataSet.next()) {

				String objUniqId = dataSet.getAsString("OBJECT_ID");

				JSONObject revokedEntitlementDetails = new JSONObject();

				// Rows for the same object accumulate into one inner map instead of replacing it.
				if(revokedObjdetails.optJSONObject(objUniqId) != null) 
					revokedEntitlementDetails = revokedObjdetails.getJSONObject(objUniqId);

				JSONObject memberOf = new JSONObject(dataSet.getAsString("ENTITLEMENT_DETAILS"));

				// If the chosen key is missing, or its value is not a string, this throws. The
				// catch returns the objects gathered so far, and the finally block still closes
				// the data set.
				revokedEntitlementDetails.put(dataSet.getAsString("RESOURCE_ID"), (String) memberOf.get(memberOfColumn));

				revokedObjdetails.put(objUniqId, revokedEntitlementDetails);

			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return revokedObjdetails;
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return revokedObjdetails;
	}
	
	/**
	 * Lists the objects revoked from one group in a task by joining detailsTable to
	 * ReqMonitorTaskACCResults.OBJECT_ID. O365Users joins and returns OBJECT_ID, and O365Groups
	 * uses GROUP_ID. Any other table joins on OBJECT_GUID and returns DISTINGUISHED_NAME. Table
	 * names are matched case-insensitively.
	 */
	public static ArrayList<String> getRevokedObjectsForGroupSid(Long reqMonitorTaskId, String groupSid, String detailsTable){
		ArrayList<String> objectDNList = new ArrayList<>();
		try {
			String objectKey = "OBJECT_GUID";
			String valueKey = "DISTINGUISHED_NAME";
			
			if(detailsTable.equalsIgnoreCase("O365Users")){
				objectKey = "OBJECT_ID";
				valueKey = "OBJECT_ID";
			}
			else if(detailsTable.equalsIgnoreCase("O365Groups")){
				objectKey = "GROUP_ID";
				valueKey = "GROUP_ID";
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskACCResults", new String[] {objectKey}, new String[] {"OBJECT_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, valueKey));
			if(!detailsTable.equalsIgnoreCase("O365Users") && !detailsTable.equalsIgnoreCase("O365Groups")){
				selectQuery.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
			}
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "RESOURCE_ID"), groupSid, QueryConstants.EQUAL));
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "CERTIFICATION_STATUS"), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Rows are read from detailsTable, the side that holds valueKey. A null value makes
			// toString throw, which ends the list early.
			Iterator iterator = dataObject.getRows(detailsTable);
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				objectDNList.add(row.get(valueKey).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectDNList;
	}

	/**
	 * Same lookup as the group variant, but it always joins and returns OBJECT_ID whatever the
	 * table is, and the channel id is matched against RESOURCE_ID.
	 */
	public static ArrayList<String> getRevokedObjectsForChannelId(Long reqMonitorTaskId, String channelId, String detailsTable){
		ArrayList<String> objectIdList = new ArrayList<>();
		try {
			String objectKey = "OBJECT_ID";
			String valueKey = "OBJECT_ID";

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskACCResults", new String[] {objectKey}, new String[] {"OBJECT_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, valueKey));
			if(!detailsTable.equalsIgnoreCase("O365Users") && !detailsTable.equalsIgnoreCase("O365Groups")){
				selectQuery.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
			}
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "RESOURCE_ID"), channelId, QueryConstants.EQUAL));
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "CERTIFICATION_STATUS"), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows(detailsTable);
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				objectIdList.add(row.get(valueKey).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIdList;
	}
	
	/**
	 * Applies a campaign's closing action to all still-pending rows of a task. TAKE_NO_ACTION
	 * leaves them untouched. APPROVE_ALL_ON_CLOSING approves them, and any other action revokes
	 * them. The change is then audited under the campaign owner's login with the localized closing
	 * comment.
	 */
	public static void updateClosingAction(Long schedulerId, Long reqMonitorTaskId, Long requestId, AdventNetResourceBundle rb) {
		try {
			
			Long campaignId = ACCUtil.getCampaignId(schedulerId);
			JSONObject closingDetails = ACCUtil.getCampaignClosingDetails(campaignId);
			Integer closingAction = closingDetails.getInt("CLOSING_ACTION");
			Long ownerLoginId = closingDetails.getLong("CAMPAIGN_OWNER");
			
			if(ACCConstants.TAKE_NO_ACTION.equals(closingAction)) {
				return;
			}
			// For example, if closingAction is APPROVE_ALL_ON_CLOSING the status is approved; any
			// value other than that and TAKE_NO_ACTION revokes.
			Integer certificationStatus = ACCConstants.APPROVE_ALL_ON_CLOSING.equals(closingAction) ? ACCConstants.APPROVED_STATUS : ACCConstants.REVOKED_STATUS;
			Long wfActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
			
			ArrayList<String> objectIds = new ArrayList<String>();
			JSONObject applicableEntitlementDetails = new JSONObject();
			HashMap<String, Long> guidVsCertId = new HashMap<String, Long>();
			
			ArrayList<String> uniqIds = new ArrayList<>();
			
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.PENDING_STATUS, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", criteria);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskACCResults");
			
			while(iterator.hasNext()) {
				Row row= iterator.next();
				// These are result-row UNIQUE_IDs, not object ids, which is why the call below
				// runs in group view.
				uniqIds.add(row.get("UNIQUE_ID").toString());
			}
			
			// Group view selects rows by UNIQUE_ID and skips the selected-list check, so it falls
			// into the branch that sets the status on every row. That is why no selected list is
			// needed here.
			applicableEntitlementDetails = updateAndGetCertificationDetails(uniqIds, certificationStatus, wfActionId, new ArrayList<String>(), reqMonitorTaskId, false, true, new JSONObject());
			
			// The keys of the returned map are the UNIQUE_IDs whose status changed, and these are
			// what the audit records.
			objectIds = new ArrayList(applicableEntitlementDetails.keySet());
			// Uses a fixed board id and an empty cert-id map, so no request-to-object rows are
			// written for a closing action.
			auditCertificationHistory(reqMonitorTaskId, (long) 4, ownerLoginId, rb.getString(ACCConstants.CLOSING_ACTION_COMMENT), objectIds, certificationStatus, applicableEntitlementDetails, guidVsCertId, rb);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a ReqMonitorTaskACCObjectIDDetails row linked to the action's map row through
	 * TASK_OBJECT_ID_MAP. If entitlement details are given, it then adds their input rows under
	 * that detail row. Nothing is persisted here; the caller's DataObject collects it.
	 */
	public static void updateCertificationObjHistoryDetails(DataObject dataObject, Row reqMonitorTaskACCObjectIdMapRow, String guid, Integer certificationStatus, JSONObject certifiedEntitlements, String comments) {
		try {
			Row reqMonitorTaskAccObjectIdDetailRow = new Row("ReqMonitorTaskACCObjectIDDetails");
			// Copies whatever TASK_OBJECT_ID_MAP the map row holds at this point. The map row has
			// already been added to the same DataObject by auditCertificationHistory.
			reqMonitorTaskAccObjectIdDetailRow.set("TASK_OBJECT_ID_MAP", reqMonitorTaskACCObjectIdMapRow.get("TASK_OBJECT_ID_MAP"));
			reqMonitorTaskAccObjectIdDetailRow.set("OBJECT_UNIQUE_ID", guid);
			reqMonitorTaskAccObjectIdDetailRow.set("CERTIFICATION_STATUS", certificationStatus);
			reqMonitorTaskAccObjectIdDetailRow.set("COMMENTS", comments);
			dataObject.addRow(reqMonitorTaskAccObjectIdDetailRow);
			if(certifiedEntitlements != null)
				storeCertifiedObjectDetailsForHistory(dataObject, certifiedEntitlements, reqMonitorTaskAccObjectIdDetailRow);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns, as strings, the UNIQUE_IDs of a task's result rows that have the given
	 * certification status. The other selected columns are not read, and the list is empty on
	 * failure.
	 */
	public static ArrayList<String> getCertificationStatusObjs(Long reqMonitorTaskId, Integer certificationStatus){
		
		ArrayList<String> uniqIds = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.OBJECT_ID));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "RESOURCE_ID"));

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "CERTIFICATION_STATUS"), certificationStatus, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskACCResults");

			while(iterator.hasNext()) {
				Row row = iterator.next();
				uniqIds.add(String.valueOf(row.get("UNIQUE_ID")));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqIds;
	}
	
	/**
	 * Deletes a task's ReqMonitorACCIndividualStatus rows. An empty uniqIds list removes all of
	 * the task's rows, not none; a non-empty list limits the delete to those OBJECT_GUIDs.
	 */
	public static void deleteIndividualStatus(Long reqMonitorTaskId, ArrayList<String> uniqIds) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			if(!uniqIds.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus", "OBJECT_GUID"), uniqIds.toArray(), QueryConstants.IN));
			}
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps updateACCResultCertification and returns its resultObj with isSuccess added. The
	 * result can also carry showBulkRevokeMsg. The inner call catches its own errors and reports
	 * them as false.
	 */
	public static JSONObject updateOptimizedCertification(JSONObject params, Long loginId, AdventNetResourceBundle rb) {
		JSONObject resultObj = new JSONObject();
		try {
			boolean isSuccess = updateACCResultCertification(params, loginId, resultObj, rb);
			resultObj.put("isSuccess", isSuccess);
		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("isSuccess", false);
		}
		return resultObj;
	}
	
	/**
	 * Updates ReqMonitorTaskACCResults statuses and returns {UNIQUE_ID: {entitlement value:
	 * entitlement name}} for the rows it recorded. Object view selects rows by OBJECT_ID and task
	 * id; group view selects rows by UNIQUE_ID alone. A revoke in object view revokes the selected
	 * entitlements and resets the rest to pending unless bulkRevoke is set. Pending changes only
	 * rows not already pending. Every other case sets and records every row. Query and update
	 * errors propagate to the caller.
	 */
	public static JSONObject updateAndGetCertificationDetails(ArrayList<String> uniqIds, Integer certificationStatus, Long requestActionId, ArrayList selectedList, Long reqMonitorTaskId, boolean bulkRevoke, boolean isGroupView, JSONObject resultObj) throws Exception{
		
		JSONObject certificationHistoryDetails = new JSONObject();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
		selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "*"));
		
		Criteria criteria = null;

		if(!isGroupView) {
			criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.OBJECT_ID), uniqIds.toArray(), QueryConstants.IN);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			// When the status is pending, only the first selected resource is used; the rest of
			// the list is ignored.
			if(certificationStatus.equals(ACCConstants.PENDING_STATUS) && !selectedList.isEmpty()) {
				String resourceId = (String) selectedList.get(0);
				criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), resourceId, QueryConstants.EQUAL));
			}
		}
		else {
			// Group view selects by the caller's UNIQUE_IDs, limited to rows of this task.
			criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"), uniqIds.toArray(), QueryConstants.IN);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);
		
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskACCResults");
		
		String entitlementValue = "";
		Integer count=0;
		while(iterator.hasNext()) {
			Row row = iterator.next();
			Long uniqId = (Long) row.get("UNIQUE_ID");
			JSONObject details = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
			// With no matching action, both the name and the value default to RESOURCE_ID.
			String entitlementName = (String) row.get(ACCConstants.RESOURCE_ID);
			entitlementValue = entitlementName;
			
			// Roles and applications use the name as the value too, so their selectedList must
			// contain names, not resource ids.
			if(requestActionId.equals(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID)){
				entitlementName = details.optString("ROLE_NAME");
				entitlementValue = entitlementName;
			}
			else if(requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID)){
				entitlementName = details.optString("APPLICATION_NAME");
				entitlementValue = entitlementName;
			}
			else if(requestActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID)) {
				entitlementName = details.optString("M365_CHANNEL_MEMBER_OF");
				entitlementValue = (String) row.get("RESOURCE_ID");
			}
			else if(requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID)){
				entitlementName = details.optString("M365_MEMBER_OF");
				entitlementValue = (String) row.get("RESOURCE_ID");
			}
			else if(ACCConstants.REVOKE_POPUP_WF_ACTION_ID.contains(requestActionId)) {
				entitlementName = details.optString("MEMBER_OF");
				entitlementValue = (String) row.get("RESOURCE_ID");
			}
			else if(ACCConstants.ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId) || ACCConstants.O365_ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId)) {
				entitlementName = details.optString("RESOURCE_NAME");
				entitlementValue = (String) row.get("RESOURCE_ID");
			}
			JSONObject entitlementDetails= new JSONObject();
			// Group view skips this branch even for a revoke and falls into the final else, which
			// revokes every selected row.
			if(certificationStatus.equals(ACCConstants.REVOKED_STATUS) && !isGroupView) {
				if(selectedList.contains(entitlementValue)) {
					count++;
					row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
					entitlementDetails.put(entitlementValue, entitlementName);
					certificationHistoryDetails.put(uniqId.toString(), entitlementDetails);
				}
				else if(!bulkRevoke) {
					row.set(ACCConstants.CERTIFICATION_STATUS, ACCConstants.PENDING_STATUS);	
				}
			}
			else if(certificationStatus.equals(ACCConstants.PENDING_STATUS)) {
				// A row that is already pending is neither changed nor recorded, so it does not
				// appear in the audit.
				if(!row.get(ACCConstants.CERTIFICATION_STATUS).equals(ACCConstants.PENDING_STATUS)) {
					row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
					entitlementDetails.put(entitlementValue, entitlementName);
					certificationHistoryDetails.put(uniqId.toString(), entitlementDetails);
				}
			}
			else {
				row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
				entitlementDetails.put(entitlementValue, entitlementName);
				certificationHistoryDetails.put(uniqId.toString(), entitlementDetails);
			}
			// Every row is marked for update, including unchanged ones; all are written in the
			// single update after the loop.
			dataObject.updateRow(row);
		}
		// For example, 4 objects × 2 selected groups expect 8 revoked rows; 7 matches set
		// showBulkRevokeMsg.
		if(bulkRevoke && certificationStatus.equals(ACCConstants.REVOKED_STATUS) && count!=(uniqIds.size() * selectedList.size())) {
			resultObj.put("showBulkRevokeMsg",true);
		}
		CommonUtil.getPersistence().update(dataObject);
		
		return certificationHistoryDetails;
	}
	
	/**
	 * Reads the request parameters, applies the status and audits it, returning true unless
	 * parsing or the update throws. The parameters uniqIds, isGroupView, reqMonitorTaskId,
	 * certificationStatus and boardId are required; a missing one makes a getX call throw, which
	 * returns false. Audit failures are swallowed inside auditCertificationHistory, so they do not
	 * turn the result false.
	 */
	public static boolean updateACCResultCertification(JSONObject params, Long loginId,  JSONObject resultObj, AdventNetResourceBundle rb) {
		try {
			ArrayList<String> uniqIds = FcJSONUtility.getJsonArrayAsList(params.getJSONArray("uniqIds"));
			// Missing selectedRevokeList and revokedEntitlementList are replaced with empty
			// containers, so the merge below and the later contains checks never see null.
			ArrayList selectedList = FcJSONUtility.getJsonArrayAsList(Optional.ofNullable(params.optJSONArray("selectedRevokeList")).orElseGet(JSONArray::new));
			JSONObject certifiedEntitlementDetails = Optional.ofNullable(params.optJSONObject("revokedEntitlementList")).orElseGet(JSONObject::new);
			boolean bulkRevoke = params.optBoolean("bulkRevoke", false);
			
			// The keys of each object's revoked-entitlement map are added to the selected list.
			// A key already in the list is not added again, so the list size used for the
			// expected count stays correct.
			for(String objectGuid : certifiedEntitlementDetails.keySet()) {
				JSONObject groupDetails = certifiedEntitlementDetails.getJSONObject(objectGuid);
				for(String key: groupDetails.keySet()) {
					if(!selectedList.contains(key))
						selectedList.add(key);
				}
			}
			
			// Status is applied before auditing, so if the audit fails the certification statuses
			// are already stored.
			boolean isGroupView = params.getBoolean("isGroupView");
			
			Long reqMonitorTaskId = params.getLong("reqMonitorTaskId");
			Integer certificationStatus = params.getInt("certificationStatus");
			Long boardId = params.getLong("boardId");
			String comment = params.optString("comment", "");
			
			Long requestActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
			
			JSONObject certificationDetails = updateAndGetCertificationDetails(uniqIds, certificationStatus, requestActionId, selectedList, reqMonitorTaskId, bulkRevoke, isGroupView, resultObj);
			ArrayList<String> objectIds = new ArrayList(certificationDetails.keySet());
			auditCertificationHistory(reqMonitorTaskId, boardId, loginId, comment, objectIds, certificationStatus, certificationDetails, new HashMap<String, Long>(), rb);
			
			return true;
		} catch (Exception e) {
			// Only the exception message is logged; no stack trace is written.
			out.log(Level.SEVERE, "Exception Occurs While updating ACC Result Flow certification : " + e.getMessage());
			return false;
		}
	}
	
	
	
/**
 * Fills M365 membership attributes into the per-object Hashtables held in multipleValueSids. Only
 * attributes named GroupMemberObjectId, ChannelMemberObjectId or TeamDisplayName are handled, and
 * for each name only the first attribute entry is kept. Each name's membership display names are
 * fetched for all keys of multipleValueSids. Unlike the other methods, this one has no try/catch,
 * so failures reach the caller.
 */
public static void getM365LinkedAttributeValues(ArrayList attributeList ,Hashtable multipleValueSids,Long loginId, String m365AccountName) {
		
		JSONObject resultMap = new JSONObject();
		Hashtable<String, String> o365AttribColVsDBCols = new Hashtable<>();
		
		// Downstream, requested column names only become map keys, each holding the resolved
		// display names, so MEMBER_OF is requested under the key DISPLAY_NAME.
		o365AttribColVsDBCols.put("MEMBER_OF", "DISPLAY_NAME");
		
		ArrayList<String> uniqueIdList = new ArrayList<String>();
		
		Hashtable<String , ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,  ArrayList<JSONObject>>();
		
		for (int i = 0; i < attributeList.size(); i++) {
			
			HashMap atttributeProp = (HashMap)attributeList.get(i);
			
			String tableName = (String) atttributeProp.get("TABLE_NAME");
			String ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
			
			if(!"GroupMemberObjectId".equalsIgnoreCase(ldapName) && !"ChannelMemberObjectId".equalsIgnoreCase(ldapName) && !"TeamDisplayName".equalsIgnoreCase(ldapName)) {
				continue;
			}
			
			ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
			
			// A later entry with the same LDAP name finds a list already present and is not added.
			if(attribList == null) {
				attribList = new ArrayList<JSONObject>();
				attribList.add(FcJSONUtility.mapToJSONObject(atttributeProp));
				linkedAttributes.put(ldapName, attribList);
			}
		}
		// Returns early, before any membership query, when none of the three attributes are
		// requested.
		if(linkedAttributes.isEmpty()) {
			return;
		}
		
		// Every key of multipleValueSids becomes an object id to query, with a result entry that
		// records it as OBJECT_GUID.
		Enumeration e = multipleValueSids.keys();
		while (e.hasMoreElements()) {
			Hashtable hTable = new Hashtable();
			Object guid = e.nextElement();
			hTable.put("OBJECT_GUID",guid);
			uniqueIdList.add(guid.toString());
			resultMap.put(guid.toString(), hTable);
		}
		
		Enumeration<String> attrEnum = linkedAttributes.keys();
		
		while(attrEnum.hasMoreElements()) {
			
			String ldapKey = attrEnum.nextElement();
			
			ArrayList<JSONObject> attribList = linkedAttributes.get(ldapKey);
			
			ArrayList<String> columnList = new ArrayList<>();
			 
			ArrayList<Integer> relationTypeIds = new ArrayList<Integer>();
 
			Hashtable<Integer, String> idVsColumn = new Hashtable<Integer, String>();
 
			for(JSONObject attribJSON : attribList) {
				
				Integer attribId = (Integer) attribJSON.get("ATTRIB_ID");
				String colName = attribJSON.getString("ATTRIB_COLUMN_NAME");
				Integer relationalType = (Integer) attribJSON.get("RELATIONAL_TYPE");
				
				 // Attributes with RELATIONAL_TYPE 1 receive the whole value list in
				 // multipleValueSids; all others take only the first value.
				 if(new Integer(1).equals(relationalType)) {
 					 relationTypeIds.add(attribId);
				 }

 				String col="";
 
 				col = o365AttribColVsDBCols.get(colName);
 
 				if(col !=null) {
 					colName = col;
 				}
 
	    		if(columnList.contains(colName)==false) {
	    			columnList.add(colName);
	    		}
	    		
	    		idVsColumn.put(attribId, colName);
	    	}
			
			Hashtable<String, Hashtable<String, ArrayList<Object>>> props = null;
			
			if(ldapKey.equalsIgnoreCase("GroupMemberObjectId")) {
				props = getM365GroupMemberOfForReport( uniqueIdList, loginId, null , columnList.toArray(new String[columnList.size()]), null, false, true, "default");
			}
			if(ldapKey.equalsIgnoreCase("ChannelMemberObjectId")) {
				// For channels and teams, m365AccountName is passed on as the tenant id used to
				// find the current report generation.
				props = getM365ChannelMemberOfForReport( uniqueIdList, loginId, null , columnList.toArray(new String[columnList.size()]), null, false, true, "default", m365AccountName);
			}

			if(ldapKey.equalsIgnoreCase("TeamDisplayName")) {
				props = getM365TeamMemberOfForReport( uniqueIdList, loginId, null , columnList.toArray(new String[columnList.size()]), null, false, true, "default", m365AccountName);
			}
			
			if(props != null && !props.isEmpty()) {

				Enumeration<String> keyEnum = props.keys();
 
				while(keyEnum.hasMoreElements()) {

					String uniqueId = keyEnum.nextElement();
 
					Hashtable<String, ArrayList<Object>> colVsValue = props.get(uniqueId);
 
					// Throws if props holds an id that is not a key of multipleValueSids. The
					// member keys come from the queried OBJECT_ID values, so this normally holds.
					JSONObject resultTable = resultMap.getJSONObject(uniqueId.toString());
 
					String object_guid = resultTable.getString("OBJECT_GUID");

					Enumeration<Integer> idEnum = idVsColumn.keys();
 
    				while(idEnum.hasMoreElements()) {
    					
    					Integer  attribId= idEnum.nextElement();
    					
    					String columnName = idVsColumn.get(attribId);
 
    					ArrayList<Object> valueList = colVsValue.get(columnName);
 
    					if(valueList != null &&  !valueList.isEmpty()) {
    						
    						if(relationTypeIds.contains(attribId)== false) {
    							resultTable.put(attribId.toString(), valueList.get(0));
    						}
    						else {
    							// Each value in multipleValueSids must be a Hashtable, or this
    							// cast fails.
    							Hashtable attribObj = (Hashtable) multipleValueSids.get(object_guid);
    							attribObj.put(attribId, valueList);
    						}
    					}
    				}
    			}
				}
		}
	}
	
	/**
	 * Resolves group memberships for the object ids through O365GroupMembers, restricted to
	 * non-deleted rows. Returns an empty map if the query or lookup throws.
	 */
	public static Hashtable<String, Hashtable<String,ArrayList<Object>>> getM365GroupMemberOfForReport(ArrayList<String> uniqueIdList, Long loginId,  String domainName, String[] columnNames, Integer[] typeIds, boolean isWFMode, boolean useCachedValues, String viewOf) {
		Hashtable<String, Hashtable<String,ArrayList<Object>>> props = new Hashtable<String, Hashtable<String,ArrayList<Object>>>();
		try {
			SelectQuery sq = getM365GroupMemberObjectIdValues(uniqueIdList, "O365GroupMembers", null);
			props = getM365PropertiesForReport(loginId, domainName, "O365GroupMembers", sq, columnNames, isWFMode, true, true, useCachedValues, viewOf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
		/**
	     * Get m365 channel member of for each object Id in the uniqueIdList
	     * @param uniqueIdList - List of object ids
	     */

	public static Hashtable<String, Hashtable<String,ArrayList<Object>>> getM365ChannelMemberOfForReport(ArrayList<String> uniqueIdList, Long loginId,  String domainName, String[] columnNames, Integer[] typeIds, boolean isWFMode, boolean useCachedValues, String viewOf, String m365AccountName) {
		// Follows the same flow as the group variant, but the query is limited to the current
		// report generation of the account resolved from m365AccountName.
		Hashtable<String, Hashtable<String,ArrayList<Object>>> props = new Hashtable<String, Hashtable<String,ArrayList<Object>>>();
		try {
			SelectQuery sq = getM365ChannelMemberObjectIdValues(uniqueIdList, loginId, "O365TeamChannelMembers", null, m365AccountName);

			props = getM365PropertiesForReport(loginId, domainName, "O365TeamChannelMembers", sq, columnNames, isWFMode, true, true, useCachedValues, viewOf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Get m365 team member of for each object Id in the uniqueIdList
	 * @param uniqueIdList - List of object ids
	 */
	public static Hashtable<String, Hashtable<String,ArrayList<Object>>> getM365TeamMemberOfForReport(ArrayList<String> uniqueIdList, Long loginId,  String domainName, String[] columnNames, Integer[] typeIds, boolean isWFMode, boolean useCachedValues, String viewOf, String m365AccountName) {
		// Follows the channel variant's flow over O365TeamMembers with the TEAM_MEMBERS report id.
		Hashtable<String, Hashtable<String,ArrayList<Object>>> props = new Hashtable<String, Hashtable<String,ArrayList<Object>>>();
		try {
			SelectQuery sq = getM365TeamMemberObjectIdValues(uniqueIdList, loginId, "O365TeamMembers", null, m365AccountName);

			props = getM365PropertiesForReport(loginId, domainName, "O365TeamMembers", sq, columnNames, isWFMode, true, true, useCachedValues, viewOf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	 
	/**
	 * Builds the channel-membership query. Each row gives the member OBJECT_ID as KEY_COL and
	 * TEAM_CHANNEL_ID as VALUE_COL, restricted to the given ids and the latest report generation.
	 * The account is resolved from the tenant id, through the WAAD domain id, to the account id.
	 * Returns null if any step throws, and callers pass that on unchecked.
	 */
	public static  SelectQuery getM365ChannelMemberObjectIdValues(ArrayList<String> objectIdList, Long loginId, String tableName, Integer[] typeArray, String o365TenantId) {
		SelectQuery sq = null;
		try {
			Long channelMemberReportID = ReportHandler.getReportId("TEAM_CHANNEL_MEMBERS");

			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
	
			selectedDomain.getProperty("DOMAIN_NAME");
	
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
	
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName , "HASH_ID"));
			// getM365PropertiesForReport reads only the KEY_COL and VALUE_COL aliases and
			// MEMBER_TYPE, so these aliases must stay as they are.
			sq.addSelectColumn(Column.getColumn(tableName , "OBJECT_ID", "KEY_COL"));
			sq.addSelectColumn(Column.getColumn(tableName, "TEAM_CHANNEL_ID", "VALUE_COL"));
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_DISPLAY_NAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_TYPE"));
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
			

			crit = crit.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, channelMemberReportID));

			// A member-type filter is added only for a non-empty array; null or empty means all
			// member types.
			if(typeArray!= null && typeArray.length > 0) {
				crit = crit.and(Column.getColumn(tableName, "MEMBER_TYPE"), typeArray, QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * Same as the channel query, with TEAM_ID as VALUE_COL and the TEAM_MEMBERS report generation.
	 */
	public static  SelectQuery getM365TeamMemberObjectIdValues(ArrayList<String> objectIdList, Long loginId, String tableName, Integer[] typeArray, String o365TenantId) {
		SelectQuery sq = null;
		try {
			Long channelMemberReportID = ReportHandler.getReportId("TEAM_MEMBERS");

			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);

			selectedDomain.getProperty("DOMAIN_NAME");
			
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			
			sq = new SelectQueryImpl(Table.getTable(tableName));
			 
			sq.addSelectColumn(Column.getColumn(tableName , "HASH_ID"));
			
			sq.addSelectColumn(Column.getColumn(tableName , "OBJECT_ID", "KEY_COL"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "TEAM_ID", "VALUE_COL"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_DISPLAY_NAME"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_TYPE"));
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
			
			crit = crit.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, channelMemberReportID));
			
			if(typeArray!= null && typeArray.length > 0) {
				crit = crit.and(Column.getColumn(tableName, "MEMBER_TYPE"), typeArray, QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * Builds the group-membership query with GROUP_ID as VALUE_COL. Unlike the team and channel
	 * queries, it filters on IS_DELETED = false instead of a report generation, so it needs no
	 * login or tenant lookup.
	 */
	public static  SelectQuery getM365GroupMemberObjectIdValues(ArrayList<String> objectIdList, String tableName, Integer[] typeArray) {
		SelectQuery sq = null;
		try {
			sq = new SelectQueryImpl(Table.getTable(tableName));
			 
			sq.addSelectColumn(Column.getColumn(tableName , "HASH_ID"));
			
			sq.addSelectColumn(Column.getColumn(tableName , "OBJECT_ID", "KEY_COL"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "GROUP_ID", "VALUE_COL"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_DISPLAY_NAME"));
			 
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_TYPE"));
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
			 
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), false, QueryConstants.EQUAL));
			
			if(typeArray!= null && typeArray.length > 0) {
				crit = crit.and(Column.getColumn(tableName, "MEMBER_TYPE"), typeArray, QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * Runs a membership query and turns it into member id → {column → [display names]}. For
	 * example, member u1 in groups g1 and g2 with columns [DISPLAY_NAME] gives {u1: {DISPLAY_NAME:
	 * [name(g1), name(g2)]}}. Name order follows HashSet iteration, not query order. A container
	 * id with no resolved name adds null. The data set and connection are closed in the finally
	 * block.
	 */
	public static Hashtable getM365PropertiesForReport(Long loginId,  String domainName, String tableName, SelectQuery sq, String[] columnNames, boolean isWFMode, boolean isBackLink, boolean isMemberOf, boolean useCachedValues, String viewOf) {
		Hashtable<String, Hashtable<String,ArrayList<Object>>> propertiesMap = new Hashtable<String, Hashtable<String,ArrayList<Object>>>();
		Connection conn = null;
		DataSet ds = null;
		try {
			HashSet<String> idSet = new HashSet<String>();
 
			HashMap<String,String> iDVsNameMap =new HashMap<String, String>();
			
			Hashtable<String, ArrayList<String>> valueVsKeyMap = new Hashtable<>();
    		
    		conn = RelationalAPI.getInstance().getConnection();
    		ds = RelationalAPI.getInstance().executeQuery(sq, conn);
    		while (ds.next()) {
    			String key = ds.getValue("KEY_COL").toString();
    			String value = ds.getValue("VALUE_COL").toString();
    			ds.getValue("MEMBER_TYPE").toString();

				// The set removes duplicate container ids, so each name is looked up once however
				// many members share it.
				idSet.add(value);
    			
    			// An inverse index from container id to every member key, used to fan each
    			// resolved name out to its members.
    			ArrayList<String> keyList = valueVsKeyMap.get(value);
    			if(keyList == null) {
    				keyList = new ArrayList<>();
    				valueVsKeyMap.put(value, keyList);
    			}
    			keyList.add(key);
    		}
			
			// Table names are compared case-sensitively here; any table other than the two team
			// tables is resolved as groups.
			if(tableName.equals("O365TeamChannelMembers")) {
				iDVsNameMap = O365MgmtHandlerUtil.getM365ChannelDisplayNameForId(idSet);
			}
			else if(tableName.equals("O365TeamMembers")) {
				iDVsNameMap = O365MgmtHandlerUtil.getM365TeamDisplayNameForId(idSet);
			}
			else {
				iDVsNameMap = O365MgmtHandlerUtil.getM365GroupDisplayNamesForIds(idSet);
			}
			
			Iterator<String> idItr = idSet.iterator();
			while(idItr.hasNext()) {
				String uniqueId = idItr.next();
				ArrayList<String> keyList = valueVsKeyMap.get(uniqueId);
				if(keyList != null) {
					for(String key : keyList) {
						Hashtable<String, ArrayList<Object>> colVsValueMap = propertiesMap.get(key);
		    			if(colVsValueMap == null) {
		    				colVsValueMap = new Hashtable<>();
		    				propertiesMap.put(key, colVsValueMap);
		    			}
		    			
		    			// Every requested column receives the same display name, so the column
		    			// names act only as keys.
		    			for(String column : columnNames) {
		    				ArrayList<Object> colValueList = colVsValueMap.get(column);
			    			if(colValueList == null) {
			    				colValueList = new ArrayList<>();
			    				colVsValueMap.put(column, colValueList);
			    			}
		    				String value = iDVsNameMap.get(uniqueId);
		    				colValueList.add(value);
		    			}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return propertiesMap;
	} 
	
	/**
	 * Sets STATUS_MESSAGE in bulk for a task: pending rows get the localized no-action text and
	 * approved rows the approved-success text. Rows with any other status are untouched. Both
	 * updates share one try block, so if the first fails the second is skipped.
	 */
	public static void updateMsgForApproveAndPendingObjects(Long reqMonitorTaskId, AdventNetResourceBundle rb) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ReqMonitorTaskACCResults");
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.PENDING_STATUS, QueryConstants.EQUAL));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS_MESSAGE",rb.getString("admp.acc.no_action_taken_status"));
			CommonUtil.getPersistence().update(updateQuery);
			
			updateQuery = new UpdateQueryImpl("ReqMonitorTaskACCResults");
			criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and( new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.APPROVED_STATUS, QueryConstants.EQUAL));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS_MESSAGE",rb.getString("admp.workflow.certification_status_approved_success"));
			CommonUtil.getPersistence().update(updateQuery);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
