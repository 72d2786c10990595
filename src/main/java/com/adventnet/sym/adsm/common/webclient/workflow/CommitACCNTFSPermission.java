/*
 * Carries out the revocations from an access certification review by removing the revoked
 * trustees' access from NTFS folders and shares. commitReqMonitorFollowRequestTask sets up the
 * shared state (login, resource bundle, request id, an audit record, a report generation and a
 * FileServerMgmtTask). It then hands over to SetFolderPermissions, which handles each folder in
 * turn. For each folder, getRevokedObjectIdsFromResults collects the revoked trustees and fills
 * trusteeJSON, sidVsObjectType and sidVsGUID. The task then removes their entries, and
 * completedModifyPermissions records the result using those maps, so the query must run first.
 * Result rows, audit entries and status messages are written after all folders are processed.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommitACCNTFSPermission extends CommitNTFSPermission {

	/**
	 * A separate "WFLogger" logger used only by getRevokedObjectIdsFromResults; the other methods
	 * log through the inherited logger.
	 */
	protected static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Report id 8010 is fixed for every run. isCompleted is set after the try block, so the task
	 * is flagged complete even when setup or SetFolderPermissions throws.
	 */
	@Override
	public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId,
			Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
		try {
			this.loginId = loginId;
			this.rb = rb;
			this.isPostSyncNeeded = false;
			requestId = reqId;
			reportId = 8010;

			// The audit rows are built up in memory while folders are processed and saved once at
			// the end; if an exception is thrown before that, no audit is written.
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, System.getProperty("user.name"),reportId,
					auditDataObj, rb, "admp.auto.acc.heading", requestId);

			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
			// The task is created here because SetFolderPermissions calls task.SetPermissions and
			// expects it to exist.
			this.task = new FileServerMgmtTask(generationId,this.loginId,true,rb);

			SetFolderPermissions(inputDetails, reqMonitorTaskId,audit_id,auditDataObj,generationId);

			CommonUtil.getPersistence().update(auditDataObj);

		} catch (final Exception e) {
			logger.log(Level.SEVERE,"Error in Removing NTFS Permission : "+e.getMessage());
		}

		this.isCompleted = true;

	}
	

	/**
	 * Reads only the first AdmpInput in "MultipleInputs". Options whose label contains
	 * "permissionDetails" carry the permission JSON; every other option is a folder, with the
	 * display name as its label and the path as its value. Any exception is printed and ends the
	 * run: the rows collected so far are saved, the generation is marked failed, each revoked row
	 * gets its folder's message or the error message, and the commit status becomes error.
	 */
	public void SetFolderPermissions(HashMap inputDetails, Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId){

		Hashtable newlyCreatedPermission = new Hashtable();
		DataObject dataObject = null;
		HashMap<String,String> folderMessages = new HashMap<>();
		try{

			dataObject = CommonUtil.getPersistence().constructDataObject();


			DataObject fileServerDO = CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS, (Criteria)null);
			ArrayList multipleInputs = (ArrayList)inputDetails.get("MultipleInputs");
			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			String message = "";
			JSONObject value= new JSONObject();
			ArrayList<Long> inheritedObjectsUniqIds = new ArrayList<>();
			// This first pass reads the permission JSON before any folder is handled; if several
			// options match, the last one wins.
			for(FcOption fcOption :multipleInput){
				String label = fcOption.getLabel();
				if(label.contains("permissionDetails")){
					value =  new JSONObject(fcOption.getValue());
				}
			}
			for(FcOption fcOption :multipleInput){

				String label = fcOption.getLabel();
				if(label.contains("permissionDetails")){
					continue;
				}

				// Built from the same JSON for every folder, so each folder gets an identical
				// list.
				ArrayList permissionList = getPermissionList(value);
				String folderPath  = fcOption.getValue();
				JSONObject trusteeJSON = new JSONObject();

				// trusteeJSON is recreated for each folder, while inheritedObjectsUniqIds keeps
				// growing across all folders.
				ArrayList<Properties> permDetails = getRevokedObjectIdsFromResults(requestId, reqMonitorTaskId,folderPath,trusteeJSON,inheritedObjectsUniqIds);

				// A folder with no revoked, non-inherited entries is skipped entirely: no
				// permission change, result row or audit entry.
				if(permDetails.isEmpty()){
					continue;
				}
				Properties folderProp = new Properties();
				String folderName = fcOption.getLabel();

				folderProp.put("FOLDER_NAME", folderName);
				String folderType = FileServerMgmtUtil.getFolderType(folderPath);
				// FOLDER_TYPE is always "folder"; the looked-up folderType only decides whether
				// LOCAL_PATH is added for a share.
				folderProp.put("FOLDER_TYPE", "folder");
				folderProp.put("FOLDER_PATH", folderPath);

				String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);

				// For a share, the remote local path is added only when it can be resolved;
				// otherwise the call goes ahead without LOCAL_PATH.
				if(folderType.equalsIgnoreCase("SHARE")) {
					String shareRemoteLocalPath =  FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
					if(shareRemoteLocalPath != null) {
						folderProp.put("LOCAL_PATH",shareRemoteLocalPath);
					}
				}
				// A single call removes the entries for every trustee collected for this folder.
				Long errorCode = task.SetPermissions(domainName, permDetails, folderProp);
				message = FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);

				// Writes the completed-modification rows into dataObject and returns their ids:
				// one folder input id and a list of permission input ids.
				Hashtable cvcResultId = FileServerMgmtUtil.completedModifyPermissions(dataObject,reqMonitorTaskId,folderProp,permissionList,trusteeJSON,domainName, sidVsObjectType);
				Long cvcFolderId  = (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
				ArrayList<Long> cvcAccessMaskList  = (ArrayList<Long>) cvcResultId.get("CVC_PERMISSION_INPUT_ID");

				message = errorCode.equals(FileServerMgmtErrorHandler.SUCCESS) ? rb.getString("admp.workflow.certification_status_revoked_success") : FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);
				folderMessages.put(folderPath, message);
				// One modification result row is written per permission input id, all carrying the
				// same folder and error code.
				for (Long accessMask :cvcAccessMaskList){
					FileServerMgmtUtil.setFolderModificationResults(dataObject,generationId,accessMask, cvcFolderId,folderPath,folderName,errorCode);
				}

				setAuditObjectDetails(audit_id, cvcFolderId, auditDataObj, message, folderPath, domainName);

				// One technical audit entry is written per trustee. The name falls back to the SID
				// when the lookup returns no OBJECT_NAME.
				for (Properties permProp : permDetails) {
					String trustee= (String) permProp.get("TRUSTEE");

					Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, trustee);
					String objName = objProp.getProperty("OBJECT_NAME") != null ? objProp.getProperty("OBJECT_NAME") : trustee;

					HashMap objLogProps = new HashMap();
					objLogProps.put("Folder", folderPath);
					objLogProps.put(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"), objName);
					objLogProps.put("User", objName);
					objLogProps.put("Action", rb.getString("admp.workflow.view_request.fsm.removing_user_permission_from_folder"));
					objLogProps.put("Permissions", value.getString("permissionString"));
					objLogProps.put("Module Name", rb.getString("admp.auto.acc.heading"));
					TechAuditAPI.getInstance().auditNTFSPermissions(loginId,
							"admp.mgmt.fileserver.sub_heading.permission_mgmt",
							"admp.mgmt.fileserver.mgmtname.modify_permission", objLogProps,
							domainName, message, rb);

				}
			}
			// All folder results are saved in one update. The report generation is then marked
			// TASK_SUCCESS whatever the per-folder error codes were.
			CommonUtil.getPersistence().update(dataObject);

			ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_SUCCESS, "",loginId);

			// This step must come before the inherited-row update below. Inherited rows also have
			// revoked status, so they receive this message first and are then overwritten with the
			// "inherited permissions not removed" text.
			setStatusMessageForPermission(reqMonitorTaskId,message,folderMessages);
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
			if(!inheritedObjectsUniqIds.isEmpty()){
				UpdateQuery updateQuery = new UpdateQueryImpl("ReqMonitorTaskACCResults");
				updateQuery.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"),  inheritedObjectsUniqIds.toArray(), QueryConstants.IN));
				updateQuery.setUpdateColumn("STATUS_MESSAGE", rb.getString("admp.auto.acc.fileserver.perm_mgmt.inherited_permissions_not_removed"));
				CommonUtil.getPersistence().update(updateQuery);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			commitStatus = "error";
			saveAfterFailure(dataObject, generationId);
			setStatusMessageForPermission(reqMonitorTaskId,rb.getString("admp.workflow.commitrequest.statmsg.error"),folderMessages);
		}
	}


	/**
	 * Writes on every revoked result row of the task its folder's message, or the given message
	 * for a folder that has none. When no such row exists, nothing is updated.
	 */
	public void setStatusMessageForPermission(Long reqMonitorTaskId,String statusMessage,HashMap<String,String> folderMessages){
		DataObject statusDO = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS),ACCConstants.REVOKED_STATUS,QueryConstants.EQUAL));
			statusDO = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", criteria);
			Row r = null;
			if(!statusDO.isEmpty()){
				Iterator rows = statusDO.getRows("ReqMonitorTaskACCResults");
				while(rows.hasNext()){
					r = (Row) rows.next();
					String folderMessage = folderMessages.get(r.get(ACCConstants.RESOURCE_ID));
					r.set("STATUS_MESSAGE",folderMessage != null ? folderMessage : statusMessage);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds one audit object for the folder, keyed by cvcFolderId, and records its status from the
	 * message. The returned object id is not used by the caller.
	 */
	private Long setAuditObjectDetails(Long audit_id, Long folderId,
			DataObject auditDataObj, String message, String folderPath,
			String domainName) {

		Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, folderId, null, folderPath, domainName, "fsm", false, auditDataObj);
		Hashtable audit_info = new Hashtable();
		audit_info.put("object_id", object_id);
		audit_info.put("error_msg", message);

		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
		return object_id;
	}

	/**
	 * The basic and advanced ids are parsed to Long first, so a missing key or a non-numeric id
	 * throws before the add and returns an empty list. The returned list holds one entry: a delete
	 * with ACE_ID 0, ACE_TYPE 0 and ACCESS_MASK and INHERIT_TYPE_FLAG both -1.
	 */
	public ArrayList getPermissionList(JSONObject value){

		ArrayList permissionList = new ArrayList();
		try {
			ArrayList<String> advPermissions = (ArrayList) FcJSONUtility.JSONArrayToList(new JSONArray(value.getString("advancedPermissionId")));
			ArrayList<String> basicPermissions = (ArrayList) FcJSONUtility.JSONArrayToList(new JSONArray(value.getString("basicPermissionId")));
			basicPermissions.addAll(advPermissions);
			ArrayList<Long> permList = new ArrayList<>();
			for(String perm :basicPermissions ){
				permList.add(Long.valueOf(perm));
			}

			Long aceId = 0L;
			Properties prop = new Properties();
			prop.put("operation", "delete");
			// The post-increment stores 0 and then moves aceId to 1.
			prop.put("ACE_ID", aceId++);
			prop.put("ACE_TYPE", 0L);
			prop.put("ACCESS_MASK", -1);
			prop.put("INHERIT_TYPE_FLAG",-1);
			permissionList.add(prop);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error in getting Permission Details "+e.getMessage());
		}
		return permissionList;
	}
	/**
	 * Inner-joins the request's details table with ReqMonitorTaskACCResults on OBJECT_GUID =
	 * OBJECT_ID, keeping only revoked rows of this task whose resource is the given folder path.
	 * Each non-inherited row becomes a Properties with TRUSTEE set to the SID and a one-entry
	 * delete list. It also fills trusteeJSON (SID to account name), sidVsObjectType and sidVsGUID.
	 * On an exception it logs and returns the entries gathered so far, and the connection is
	 * always closed.
	 */
	public ArrayList<Properties> getRevokedObjectIdsFromResults(Long requestId,Long reqMonitorTaskId, String resourceId, JSONObject trusteeJSON, ArrayList<Long> inheritedObjectUniqIds){
		ArrayList<Properties> permDetails = new ArrayList<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			String detailsTable = WorkFlowUtil.getDetailsTableName(requestId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskACCResults", new String[] {"OBJECT_GUID"}, new String[] {ACCConstants.OBJECT_ID}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "SID_STRING"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "SAM_ACCOUNT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "OBJECT_CLASS"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.ENTITLEMENT_DETAILS));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.OBJECT_ID));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID),resourceId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS),ACCConstants.REVOKED_STATUS,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()){
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS).toString());
				// Inherited ACEs are not removed; only their result rows are collected
				if(entitlementDetails.optBoolean("INHERITED_ACE", false)) {
					inheritedObjectUniqIds.add(dataSet.getAsLong("UNIQUE_ID"));
					continue;
				}
				// INHERIT_TYPE_FLAG is required here. A row lacking it throws, which ends the loop
				// and returns only the earlier rows.
				Long inheritTypeFlag  = entitlementDetails.getLong("INHERIT_TYPE_FLAG");
				ArrayList permissionList = new ArrayList();
				Properties prop = new Properties();
				prop.put("operation", "delete");
				prop.put("ACE_ID", 0L);
				prop.put("ACE_TYPE", 0L);
				prop.put("ACCESS_MASK", -1);
				// The row's own inheritance flag is carried into the delete entry; the list from
				// getPermissionList uses -1 instead.
				prop.put("INHERIT_TYPE_FLAG",inheritTypeFlag);
				permissionList.add(prop);

				Properties permProp = new Properties();
				permProp.put("PERMISSION", permissionList);
				permProp.put("TRUSTEE", dataSet.getAsString("SID_STRING"));
				permDetails.add(permProp);
				// These per-SID maps are inherited fields; SetFolderPermissions passes
				// sidVsObjectType on to completedModifyPermissions.
				String sid = dataSet.getAsString("SID_STRING");

				String name = dataSet.getAsString("SAM_ACCOUNT_NAME");
				String objectClass = dataSet.getAsString("OBJECT_CLASS");
				String guid = dataSet.getAsString("OBJECT_GUID");
				if(!sidVsObjectType.contains(sid)){
					sidVsObjectType.put(sid,objectClass);
				}
				if(!sidVsGUID.contains(sid)){
					sidVsGUID.put(sid,guid);
				}
				trusteeJSON.put(sid, name);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, e.getMessage());
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return permDetails;
	}
}
