/*
 * Commits an approved file-server permission request: it applies NTFS permissions to folders,
 * changes group memberships and records audit, report and notification data for the outcome.
 * commitReqMonitorFollowRequestTask is the entry point and picks one of two paths. For automation
 * actions it builds a FileServerMgmtTask and then uses SetFolderPermissions, the CSV bulk path
 * through commitRequest and bulkModifyPermissions, or a delayed task. For ordinary workflow
 * requests it groups the stored CVC summary rows by action and hands them to the inner Action
 * class. The fields loginId, rb, domainName, task and the two SID hashtables are set per call and
 * shared by every helper, so that method must run first.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.FileServerPermissionMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.AdditionalExecutionActionInterface;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance carries per-request state in mutable fields, so one object handles one commit at a
 * time.
 */
public class CommitNTFSPermission extends WorkFlowCommitListener {
	Long loginId;
	AdventNetResourceBundle rb;
	/**
	 * Default report id used for the workflow path; the automation path replaces it before it
	 * creates audit and report records, and the inner Action later reads the current value when it
	 * saves the data model id.
	 */
	Integer reportId = 8001;
	String domainName;
	/**
	 * Holds the JSON text of a "duration" option when SetFolderPermissions finds one; a non-null
	 * value after an add is what triggers the reflective revert action.
	 */
	String revertDuration = null;
	/**
	 * Request action ids that send a commit down the automation branch; isAutomationAction
	 * compares against exactly these seven values.
	 */
	Long[] AUTOMATION_ACTION_IDS = {5003L,5004L,5005L,5006L,5007L,5008L,5009L};
	/**
	 * Assigned in commitReqMonitorFollowRequestTask before SetFolderPermissions or commitRequest
	 * runs, because both call task.SetPermissions for every folder.
	 */
	FileServerMgmtTask task = null;
	/**
	 * Both tables are passed by reference to FileServerMgmtUtil helpers, which can fill them, and
	 * the same instances are read again when results are recorded, so entries persist for the life
	 * of this object.
	 */
	Hashtable sidVsObjectType = new Hashtable();
	Hashtable sidVsGUID = new Hashtable();
	
	
	/**
	 * Builds one Properties per access-mask value for a single permission option, and the caller
	 * attaches that list to every trustee.
	 */
	public ArrayList getPermissionList (JSONObject value,String operation){
		ArrayList permissionList = new ArrayList();
		try{
		// Advanced and basic ids arrive as JSON arrays of strings; the basic list is later
		// extended with the advanced one, so basic ids come first in the combined order.
		ArrayList<String> advPermissions = (ArrayList)FcJSONUtility.JSONArrayToList((JSONArray)value.get("advancedPermissionId"));
		ArrayList<String> basicPermissions = (ArrayList)FcJSONUtility.JSONArrayToList((JSONArray)value.get("basicPermissionId"));
		// aceTypeId is read as a string and parsed, so a missing key or non-numeric text throws
		// and ends the method with whatever has been built so far, which is an empty list at this
		// point.
		Long aceType = Long.parseLong((String)value.get("aceTypeId"));
		basicPermissions.addAll(advPermissions);
		ArrayList<Long> permList = new ArrayList<Long>();
		// Each id string becomes a Long; for example basic ["1"] plus advanced ["2"] gives
		// permList [1, 2] before the conversion below.
		for(String perm : basicPermissions)
		{
			permList.add(Long.valueOf(perm));
		}
		Long appliesToVal = Long.valueOf((String)value.get("appliesTo"));
        // For a delete the appliesTo value is forced to -1, and this value is used both when
        // converting the masks and as INHERIT_TYPE_FLAG on every entry.
        if(operation.equalsIgnoreCase("delete"))
               {
                   appliesToVal = -1L;
               }
		ArrayList<Long> permissions = FileServerMgmtUtil.updatePermissionVals(permList, appliesToVal,"folder");
		// ACE_ID counts up from 0 in the order of the converted list, so three values get ids 0, 1
		// and 2.
		Long aceId = 0L;	
			for(Long permission : permissions){
				Properties prop = new Properties();
				prop.put("operation",operation);
				prop.put("ACE_ID",aceId++);
		    	prop.put("ACE_TYPE",aceType);
		    	prop.put("ACCESS_MASK",permission);
		    	prop.put("INHERIT_TYPE_FLAG",appliesToVal);
		    	permissionList.add(prop);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return permissionList;
}
/**
 * Linear scan of AUTOMATION_ACTION_IDS using compareTo, so the check compares values rather than
 * Long identity; a null argument makes compareTo throw.
 */
public boolean isAutomationAction(Long automation_id) {
	for(Long auto_id : AUTOMATION_ACTION_IDS) if(auto_id.compareTo(automation_id) == 0) return Boolean.TRUE;
	return Boolean.FALSE;
}
/**
 * Applies the permission options from the first AdmpInput to every trustee of the request on every
 * selected folder, and records per-folder CVC, audit and report rows in one DataObject that is
 * persisted at the end.
 */
public void SetFolderPermissions(HashMap inputDetails,String operation, Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId)
{
	Hashtable statusMessageDetails = new Hashtable();
	DataObject dataObject = null;
	try{
		dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();	
		// Loads all file-system rows once so getDomainForFolder can resolve the domain of each
		// folder without another query.
		DataObject fileServerDO = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS,(Criteria)null);
		ArrayList multipleInputs = (ArrayList)inputDetails.get("MultipleInputs");
		// Only the first entry of MultipleInputs is read; an empty list throws here and the whole
		// method is skipped by the outer catch.
		AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
		ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
		// The trustee JSON maps SID keys to values and is built from the request monitor task and
		// the domainName field; the helper also receives the two SID hashtables.
		JSONObject trusteeJSON = FileServerMgmtUtil.getTrusteeList(reqMonitorTaskId,domainName,sidVsObjectType,sidVsGUID);
	    // Holds the error message of the most recently processed folder; only that last message is
	    // passed to setStatusMessageForPermission after the loop.
	    String	message="";
		for (FcOption fcOption : multipleInput) {
	    	String label = fcOption.getLabel();
	    	// A "duration" option does no permission work here; its JSON is only kept in
	    	// revertDuration for the caller.
	    	if(label.equalsIgnoreCase("duration")){
		    	 JSONObject value = new JSONObject(fcOption.getValue());
		    	revertDuration = value.toString();
	    	}
	    	else{
	    		// Any label containing "permission_" is treated as one permission block with its
	    		// own ACE list and its own folder map.
	    		if(label.contains("permission_")){
		    	JSONObject value = new JSONObject(fcOption.getValue());
		    	// selectedFolders is itself a JSON string nested inside the option value, keyed by
		    	// folder path with the display name as value.
		    	JSONObject selectedFolders = new JSONObject(value.optString("selectedFolders"));
		    	ArrayList permissionList = getPermissionList(value,operation);
		    	Iterator<String> trusteeItr = trusteeJSON.keys(); 
		    	ArrayList permDetails = new ArrayList();
		    	// Every trustee SID shares the same permissionList instance, so all trustees get
		    	// identical ACEs on each folder.
		    	while (trusteeItr.hasNext())
		    	{
		    		String sid = trusteeItr.next();
		    		Properties permProp = new Properties();
		    		permProp.put("PERMISSION", permissionList);
	            	permProp.put("TRUSTEE", sid);
	            	permDetails.add(permProp);
		    	}
		    	Iterator<String> keys = selectedFolders.keys();
		    	while (keys.hasNext())
		    	{
		    		// The loop variable is the folder path and the stored value is its name, which
		    		// is used for the result rows.
		    		String folderPath = keys.next();
		    		Properties folderProp = new Properties();
		    		String folderName = selectedFolders.getString(folderPath);
		    		folderProp.put("FOLDER_NAME", folderName);
		            String folderType = FileServerMgmtUtil.getFolderType(folderPath);
		            folderProp.put("FOLDER_TYPE", "folder");
		            folderProp.put("FOLDER_PATH", folderPath);
		            // This local domainName hides the field of the same name for the rest of the
		            // loop body, so each folder is handled in the domain that owns it.
		            String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);
		            // For shares, a remote local path is added only when the lookup returns
		            // non-null; otherwise the folder properties carry just name, type and path.
		            if(folderType.equalsIgnoreCase("SHARE")){
		                String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName,loginId);
		                if(shareRemoteLocalPath != null){
		                    folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
		                }
		            }
	            	// The error code returned here drives the localized message, the audit entry
	            	// and every folder-modification result row of this folder.
	            	Long errorCode = task.SetPermissions(domainName, permDetails,folderProp);
	            	// Records the change in the shared dataObject and returns the CVC folder input
	            	// id and a list of access-mask ids for this folder.
	            	Hashtable cvcResultId = FileServerMgmtUtil.completedModifyPermissions(dataObject,reqMonitorTaskId, folderProp, permissionList, trusteeJSON,domainName,sidVsObjectType);
                     Long cvcFolderId = (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
                     ArrayList<Long> cvcAccessMaskList = (ArrayList<Long>) cvcResultId.get("CVC_PERMISSION_INPUT_ID");
	            	message = FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);
	            	FileServerMgmtUtil.setAuditObjectDetails(audit_id, cvcFolderId,auditDataObj, message,folderPath, domainName, rb);
                     // One result row is written per returned access-mask id, all sharing the same
                     // folder id and error code.
                     for(Long accessMask : cvcAccessMaskList){
                          FileServerMgmtUtil.setFolderModificationResults(dataObject, generationId, accessMask, cvcFolderId, folderPath, folderName, errorCode);
                     }
		    	}     	
	    	}
	    	} 
		}
		// Nothing reaches the database until every option and folder is processed; after an
		// exception the catch saves the rows collected so far and marks the generation failed.
		com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
		// The report generation is marked with TASK_SUCCESS once the loop completes; per-folder
		// outcomes are kept in the result rows written above.
		ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_SUCCESS.intValue(), "", loginId);
 		FileServerMgmtUtil.setStatusMessageForPermission(reqMonitorTaskId,message);
    } catch (Exception e) {
            e.printStackTrace();
            saveAfterFailure(dataObject, generationId);
        }
}
/**
 * After a failed run: saves the result rows collected so far, if any, and marks the report
 * generation completed with errors.
 */
protected void saveAfterFailure(DataObject dataObject, Long generationId)
{
    try {
        if(dataObject != null){
            com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_COMPLETED_ERROR.intValue(), "", loginId);
}
/**
 * Applies permissions from a CSV import: each imported line, identified by USER_INDEX under one
 * USER_CREATION_ID, brings its own permissions, folders and target objects.
 */
public void bulkModifyPermissions(Long requestMonitorTaskId, Long user_creation_id, Long auditId, DataObject auditDataObj,Long generationId)
{
    Hashtable statusMessage = new Hashtable();
    DataObject dataObject = null;
    try
    {
        dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
        DataObject fileServerDO = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS,(Criteria)null);
        // One query fetches all four import tables joined on the composite (USER_CREATION_ID,
        // USER_INDEX) key, so the loop below filters in memory instead of querying per line.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
        query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
        query.addSelectColumn(Column.getColumn("ADSMAUFolderPath", "*"));
        query.addSelectColumn(Column.getColumn("ADSMAUPermissionDetails", "*"));
        query.addSelectColumn(Column.getColumn("ADSMAUObjectSid", "*"));
        query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUFolderPath", new String[] {"USER_CREATION_ID", "USER_INDEX" } , new String[] {"USER_CREATION_ID", "USER_INDEX" } ,1));
        query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUPermissionDetails", new String[] {"USER_CREATION_ID", "USER_INDEX" } , new String[] {"USER_CREATION_ID", "USER_INDEX" } ,1));
        query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUObjectSid", new String[] {"USER_CREATION_ID", "USER_INDEX" } , new String[] {"USER_CREATION_ID", "USER_INDEX" } ,1));
        
        // Limiting the query to this creation id is what makes the later USER_INDEX-only filters
        // correct.
        Criteria crit=new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_CREATION_ID"), user_creation_id,QueryConstants.EQUAL);
        query.setCriteria(crit);
        DataObject joinDataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
        
        Iterator namingTableIterator = joinDataObj.getRows("ADSMAUNamingAttributes");
        
        while (namingTableIterator.hasNext()) 
        {
            Row namingRow = (Row) namingTableIterator.next();
            Long user_index =  (Long) namingRow.get("USER_INDEX");
            String appliesTo = (String) namingRow.get("APPLIES_TO");
            String type = (String) namingRow.get("TYPE");
            
            // The ACE type is 0 only when TYPE equals "allow" in any case; every other value,
            // including "deny" or a typo, gives 1.
            Long aceType = 1L;
            if(type.equalsIgnoreCase("allow"))
            {
                aceType =0L;
            }
            
            // To get the permission 
            Criteria permissionCrit =new Criteria(Column.getColumn("ADSMAUPermissionDetails", "USER_INDEX"), user_index,QueryConstants.EQUAL);
            Iterator permissionIterator = joinDataObj.getRows("ADSMAUPermissionDetails",permissionCrit);
            ArrayList permissionList = new ArrayList();
            while(permissionIterator.hasNext())
            {
                Row permRow = (Row) permissionIterator.next();
                String permString =  (String) permRow.get("BULK_PERMISSION");
                permissionList.add(permString);
            }
            // Permission names and the APPLIES_TO text are turned into numeric masks and an
            // inheritance flag by FileServerMgmtUtil before the ACE list is built.
            ArrayList permissionMaskList = FileServerMgmtUtil.getLongValueForPermission(permissionList);
            Long inherit_type_flag = FileServerMgmtUtil.getLongValueForInheritType(appliesTo);
            
            ArrayList<Long> permListForUpdate = FileServerMgmtUtil.updatePermissionVals(permissionMaskList, inherit_type_flag,"folder");
            
            ArrayList permissionPropList = new ArrayList();
            // In this path ACE_ID starts at 1 and every entry uses operation "add", unlike
            // getPermissionList which starts at 0 and takes its operation from the caller.
            Long aceId = 1L;
            for(Long permission : permListForUpdate){
                Properties prop = new Properties();
                prop.put("operation","add");
                prop.put("ACE_ID",aceId++);
                prop.put("ACE_TYPE",aceType);
                prop.put("ACCESS_MASK",permission);
                prop.put("INHERIT_TYPE_FLAG",inherit_type_flag);
                permissionPropList.add(prop);
            }

            Criteria folderCrit =new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_INDEX"), user_index,QueryConstants.EQUAL);
            Iterator folderIterator = joinDataObj.getRows("ADSMAUFolderPath",folderCrit);
            
            Criteria sidCrit =new Criteria(Column.getColumn("ADSMAUObjectSid", "USER_INDEX"), user_index,QueryConstants.EQUAL);
            Iterator sidIterator = joinDataObj.getRows("ADSMAUObjectSid",sidCrit);
            
            //To check whether the object is present or not
            boolean isObjectExists = false; 

            ArrayList permDetails = new ArrayList();
            JSONObject trusteeJSON = new JSONObject();
            // Each SID of the line becomes a trustee in trusteeJSON (SID to object name) and in
            // permDetails, all sharing the same ACE list.
            while (sidIterator.hasNext()) 
            	{
                 isObjectExists = true;
                   Row trusteeRow = (Row) sidIterator.next();
                   String sid =  (String) trusteeRow.get("BULK_OBJECT_SID");
                   String name =  (String) trusteeRow.get("BULK_OBJECT_NAME");
                   trusteeJSON.put(sid,name);
                   // Hashtable.contains checks values, not keys, so the SID is looked up among the
                   // stored object types before "User" is put under it.
                   if(!sidVsObjectType.contains(sid)){
                 	  sidVsObjectType.put(sid, "User");
            	   }
                   Properties permProp = new Properties();
                   permProp.put("PERMISSION", permissionPropList);
                   permProp.put("TRUSTEE", sid);
                   permDetails.add(permProp);
                }
            
            if(isObjectExists)
            {
                //folder list
                 while (folderIterator.hasNext()) 
                 {
                     Row folderRow = (Row) folderIterator.next();
                     String folderPath = (String) folderRow.get("BULK_FOLDER_PATH");
                     Properties folderProp = new Properties();
                     // The folder name is the last segment of the split path only when the split
                     // yields more than one part; for example a split of ["share", "dir"] gives
                     // "dir", while a single segment leaves it empty.
                     String folderName =  "";
                     ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folderPath);
     			if(folderPathSplitted.size() > 1){
     				folderName = folderPathSplitted.get(folderPathSplitted.size() - 1);
     				}
     			folderProp.put("FOLDER_NAME", folderName);
                     String folderType ="";
                     folderType = FileServerMgmtUtil.getFolderType(folderPath);                     
                     folderProp.put("FOLDER_TYPE", "folder");
                     folderProp.put("FOLDER_PATH", folderPath);
                     // The domain is resolved per folder from the file-system rows loaded once at
                     // the start.
                     String domainName=FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);
                     if(folderType.equalsIgnoreCase("SHARE")){
                         String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName,loginId);
                         if(shareRemoteLocalPath !=null)
                          {
                              folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
                          }
                      }

                    Long errorCode = task.SetPermissions(domainName,permDetails,folderProp);

                     Hashtable cvcResultId = FileServerMgmtUtil.completedModifyPermissions(dataObject,requestMonitorTaskId, folderProp, permissionPropList, trusteeJSON,domainName,sidVsObjectType);
                     Long cvcFolderId = (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
                     ArrayList<Long> cvcAccessMaskList = (ArrayList<Long>) cvcResultId.get("CVC_PERMISSION_INPUT_ID");
                    
                     String message= FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);
                     FileServerMgmtUtil.setAuditObjectDetails(auditId, cvcFolderId,auditDataObj, message,folderPath,domainName, rb);
                    
                     // The status is keyed by USER_INDEX, so with several folders the message of
                     // the last folder processed is the one stored for the line.
                     statusMessage.put(user_index, message);
                     
                     for(Long accessMask : cvcAccessMaskList){
                     FileServerMgmtUtil.setFolderModificationResults(dataObject, generationId, accessMask, cvcFolderId, folderPath, folderName, errorCode);
                     }
                    
                 }
            }
            else
            {
                statusMessage.put(user_index, "User object(s) not found.");
            }
           
        }
        // All collected result rows are persisted together after every line, then the report is
        // marked successful and each imported line gets its status text.
        com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(dataObject);
        ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_SUCCESS.intValue(), "", loginId);
        setStatusMessageForCSVImport(user_creation_id,statusMessage);
    } catch (Exception e) {
        e.printStackTrace();
        saveAfterFailure(dataObject, generationId);
        setStatusMessageForCSVImport(user_creation_id,statusMessage);
    }
}

/**
 * Writes CREATION_MESSAGE on every naming-attribute row of the import, taking the text from
 * statusMessage by USER_INDEX.
 */
public void setStatusMessageForCSVImport(Long user_creation_id,Hashtable statusMessage)
{
    try {
           Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), user_creation_id, QueryConstants.EQUAL);
           DataObject statusDO = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSMAUNamingAttributes", criteria);
           // An import with no rows is left untouched and no update is issued.
           if (!statusDO.isEmpty()) {
               Iterator rows = statusDO.getRows("ADSMAUNamingAttributes");
               while (rows.hasNext()) {
                   Row r = (Row) rows.next();
                   Long userIndex= (Long) r.get("USER_INDEX");
                   // A line with no entry in the table gets a null message written.
                   String msg = (String)statusMessage.get(userIndex);
                   r.set("CREATION_MESSAGE",msg);
                   statusDO.updateRow(r);
               }
               com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(statusDO);
           }
       } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Resolves the CSV import linked to the request monitor task and delegates to
 * bulkModifyPermissions.
 */
public void commitRequest(Long requestMonitorTaskId, Long auditId, DataObject dataObj,Long generationId)
{
    
    try
    {
        Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), requestMonitorTaskId, QueryConstants.EQUAL);
        DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", criteria);
        // Only the first result row is used; with no row getFirstRow throws and the failure is
        // just printed.
        Row r = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");
        Long user_creation_id = (Long)r.get("USER_CREATION_ID");
        bulkModifyPermissions(requestMonitorTaskId,user_creation_id,auditId,dataObj,generationId);
    } catch (Exception e) {
        e.printStackTrace();
    }
}
@Override
 protected void addDelayedTask(Long object_id){
	try{
		// A null or empty delayedTaskDO queues nothing.
		if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
        Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
		while (itr.hasNext()) {
		Row r = (Row) itr.next();
        r.set("OBJECT_ID", object_id);
		r.set("QUEUED_TIME", System.currentTimeMillis());
		}
	DelayedTask task = new FileServerPermissionMgmtTask(delayedTaskDO);
	BGTaskUtil.addToQueue(task);
	}
	}catch(Exception e){
					e.printStackTrace();
	}
}
@Override
public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
	try{
	this.loginId = loginId;
	this.rb = rb;
	// Assigned before the work starts and independent of the outcome.
	isPostSyncNeeded = false;
	this.requestId = reqId;
    Long automationActionId = (Long)inputDetails.get("REQUEST_ACTION");
	// Automation actions use report 8010 by default and 8011 for action 5005; everything else goes
	// to the workflow branch below.
	if(isAutomationAction(automationActionId)){
		reportId = 8010;
        if(automationActionId == 5005){
            reportId = 8011;
        }
	 	domainName = AutomationUtil.getDomainNameForRequestId(this.requestId);
		String operation = "";
		// Actions 5003 and 5007 add permissions; every other automation action id uses "delete".
		if(automationActionId == 5003 || automationActionId == 5007){
		 operation = "add";
		}
		else {
		 operation = "delete";
		}
		DataObject auditDataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
		 // The audit record and the report generation are created before the task object, and
		 // their ids flow into every later result and audit call.
		 Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, System.getProperty("user.name"), reportId, auditDataObj, rb, "Automation",this.requestId);
		 Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", this.loginId);
		 // The field task is set here, which SetFolderPermissions and commitRequest need before
		 // they can call SetPermissions.
		 task = new FileServerMgmtTask(generationId,loginId,true,rb);
         // Action 5005 runs the CSV bulk path, 5006 and 5009 are deferred to a delayed task, and
         // all other automation actions apply the option-based permissions directly.
         if(automationActionId == 5005){
            reportId = 8011;
            commitRequest(reqMonitorTaskId,audit_id,auditDataObj,generationId);
         }
         else if(automationActionId == 5006 || automationActionId == 5009) {
            FileServerMgmtUtil.addToDelayedTask(reqMonitorTaskId,audit_id,auditDataObj,generationId,domainName,loginId,sidVsObjectType,sidVsGUID,requestId,new JSONObject(),"automation",rb);
        }
         else{
		 		SetFolderPermissions(inputDetails, operation,reqMonitorTaskId,audit_id,auditDataObj,generationId);
			    // A revert is scheduled only for adds where SetFolderPermissions found a duration
			    // option; deletes never schedule one.
			    if(operation.equalsIgnoreCase("add") && this.revertDuration != null){
				Properties actionProp = new Properties();
	        	actionProp.put("actionId", 1L);
	        	actionProp.put("actionName", "REVERT_PERMISSION_DURATION");
	        	actionProp.put("value", revertDuration);
	        	actionProp.put("requestId", this.requestId);
	        	// The revert action is loaded by class name and driven through
	        	// AdditionalExecutionActionInterface: props first, then the automation flag, then
	        	// executeAction.
	        	String actionClassName = "com.adventnet.sym.adsm.common.webclient.workflow.RevertNTFSPermission";
	    		Class actionClass = Class.forName(actionClassName);
	    		AdditionalExecutionActionInterface action = (AdditionalExecutionActionInterface) actionClass.newInstance();
	    		action.setActionProps(actionProp);
	    		action.setIsAutomationTask(Boolean.TRUE);
	    		action.executeAction();
			}
		 }
        // The audit DataObject filled by the branch above is written once here, before any
        // notification reads it.
        CommonUtil.getPersistence().update(auditDataObj);
		// Notifications run only when a macro was registered for this request id and its
		// automation has notification enabled.
		NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(this.requestId);
		if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
            long automationId = (Long)macro.getIds().get("automationId");
			String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
        	// The pattern's backslashes are escaped twice, once for Java and once for the regex,
        	// so it matches a "\bin\" segment followed by two characters and replaces the first
        	// such match with "\audit-data".
        	filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
        	filePath = filePath + File.separator + "Notification";
        	String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+ loginId, filePath);
        	NotificationMacro notificationMacro = new AutomationNotificationMacro();
        	// Context passed to the notification macro: the audit DataObject, the single audit id,
        	// the storage directory, the report id and the ids copied from the registered macro.
        	Hashtable auditDO = new Hashtable();
        	auditDO.put("auditDO", auditDataObj);
        	ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
        	auditObjectIdList.add(audit_id);
        	Hashtable nameVsValue = new Hashtable();
        	auditDO.put("objectId", 1);
        	auditDO.put("auditObjectIdList", auditObjectIdList);
        	auditDO.put("list", nameVsValue);
        	auditDO.put("storageDir", storageDir);
        	auditDO.put("reportId", reportId);
            auditDO.put("automationId", automationId);
            auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
            auditDO.put("requestId", macro.getIds().get("requestId"));
            auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
			auditDO.put("reqTaskId", reqMonitorTaskId);
			notificationMacro.init(auditDO);
            ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList(automationId);
        	ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
        	// Each template id selected for the automation is expanded into a NotificationTemplate
        	// from its stored details.
        	for(Long notificationTemplateId : templateList){
        		JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
			    NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
			    associatedTemplates.add(notificationTemplate);
        	}
			String automationName = AutomationUtil.getAutomationNameFromAutomationId(automationId);
            NotificationTrigger trigger = new NotificationTrigger(domainName,rb,loginId,notificationMacro,"Automation",automationName);
			trigger.setNotificationTemplates(associatedTemplates);
			// The trigger is started last, after the macro has been initialised and the templates
			// attached.
			trigger.start();
		}
	}
	else{
		// Only summary rows of this task that are not marked removed are loaded, and this
		// DataObject is the shared cvcDO that Action reads and updates.
		Criteria criCVC = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
		criCVC = criCVC.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, QueryConstants.EQUAL));
    	DataObject dataObj=WorkFlowUtil.getCVCWorkFlowObjectsDO(criCVC);
    	Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(this.requestId);
    	// Nested map built below: action name to CVC folder id to CVC permission id to the list of
    	// access-mask ids.
    	HashMap<String, HashMap<Long, HashMap<Long, ArrayList<Long>>>> cvcInputData = new HashMap<String, HashMap<Long, HashMap<Long, ArrayList<Long>>>>();
    	// Folder id to permission id to the UNIQUE_ID of the summary row; Action uses it to find
    	// the row for audits and result messages.
    	Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash= new Hashtable<Long, Hashtable<Long, Long>>();
    	ArrayList<Hashtable> editActionsList = WorkFlowUtil.getResultRowEditActions(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL));
    	// Rows are grouped by the edit actions defined for this request's sub-category; a summary
    	// row whose ACTION_ID matches none of them is never executed.
    	for (Hashtable editAction : editActionsList) {
    		Long actionId = (Long) editAction.get("ACTION_ID");
    		String actionName = (String) editAction.get("ACTION_NAME");
    		Iterator it = dataObj.getRows("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "ACTION_ID"), actionId, QueryConstants.EQUAL));
    		while(it.hasNext()) {
    			Row r = (Row) it.next();
    			Long uniqueId = (Long) r.get("UNIQUE_ID");
    			String cvcDataJSONStr = (String) r.get("CVC_DATA_SUMMARY");
    			JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
    			// Each row stores its CVC ids as JSON text; a missing folder or permission id
    			// skips the row, while missing mask ids just give an empty list.
    			Long cvcFolderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;
    			Long cvcPermissionId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;
    			JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray();
    			if(cvcFolderId == null || cvcPermissionId == null) continue;
    			HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList = cvcInputData.get(actionName) != null ? cvcInputData.get(actionName) : new HashMap<Long, HashMap<Long, ArrayList<Long>>>();
    			HashMap<Long, ArrayList<Long>> permList = folderPermList.get(cvcFolderId) != null ? folderPermList.get(cvcFolderId) : new HashMap<Long, ArrayList<Long>>();
    			ArrayList<Long> maskIdList = new ArrayList<Long>();
    			for(int i=0;i<cvcMaskIdArray.length();i++) {
    				Long cvcMaskId = cvcMaskIdArray.getLong(i);
    				maskIdList.add(cvcMaskId);
    			}
    			// A second row for the same folder and permission overwrites the first in both
    			// maps. For example rows for folder 7 with permissions 3 and 4 under one action
    			// give {action: {7: {3: masks, 4: masks}}} and {7: {3: id1, 4: id2}}.
    			permList.put(cvcPermissionId, maskIdList);
				folderPermList.put(cvcFolderId, permList);
				cvcInputData.put(actionName, folderPermList);
                Hashtable<Long, Long> permVsUniqueId = cvcUniqueIdHash.get(cvcFolderId) != null ? cvcUniqueIdHash.get(cvcFolderId) : new Hashtable<Long, Long>();
                permVsUniqueId.put(cvcPermissionId, uniqueId);
				cvcUniqueIdHash.put(cvcFolderId, permVsUniqueId);
			}
		}
    	Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
		String tableName =  FileServerMgmtHandler.getModifyFolderResultTableName(generationId);
		FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data");
		// The result file name is the generation's result table name plus the current time in
		// milliseconds, placed in temp/result_data under server.home; the directory is created
		// first.
		String outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data" + File.separator + tableName + "_" + System.currentTimeMillis();
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		// The query generator's unique id and field delimiter are handed to Action, which passes
		// them with the output file to every setFolderPermission call.
		String uniqueID = queryGen.getUniqueId();
		String delimiter = queryGen.getFieldDelimiter();
		DataObject auditDataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
		Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, System.getProperty("user.name"), reportId, auditDataObj, rb, rb.getString("admp.home.feature.heading.workflow"), this.requestId);
		// This local task hides the field and is created with the same generation id, so folder
		// changes and report results share one generation.
		com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask task = new FileServerMgmtTask(generationId,loginId,true,rb);
    	Action action = new Action(task, loginId, dataObj, auditDataObj, audit_id, outputFileName, uniqueID, delimiter, reqMonitorTaskId, generationId, cvcUniqueIdHash, rb);
    	action.execute(cvcInputData);
    	// The audit rows collected by Action are persisted after execute returns, including the
    	// call to completeExecution.
    	com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(auditDataObj);
	}
}catch(Exception e){
	e.printStackTrace();
}
// Runs after the try block, so the commit is flagged completed even when an exception was caught.
isCompleted = true;
}
/**
 * Runs the workflow actions for one request, writing folder results to one output file and
 * updating the shared CVC DataObject and audit DataObject.
 */
class Action {
		private String outputFileName= "";
		private String uniqueID = null;
		private String delimiter="";
		private DataObject auditDataObj = null;
		private Long audit_id = null;
		private AdventNetResourceBundle rb = null;
		private DataObject cvcDO = null;
		private FileServerMgmtTask task = null;
		private Long loginId = null;
		private Long reqMonitorTaskId = null;
		private Long generationId = null;
		/**
		 * Resource key used as the "Action" text in the technician audit of folder-permission
		 * changes; execute sets it before each assign or remove pass.
		 */
		private String requestRowText = "";
		/**
		 * Folder id to permission id to summary-row UNIQUE_ID; every lookup of a summary row goes
		 * through this table.
		 */
		Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash = null;

		public Action(FileServerMgmtTask task, Long loginId, DataObject cvcDO, DataObject auditDataObj, Long audit_id, String outputFileName, String uniqueID, String delimiter, Long reqMonitorTaskId, Long generationId, Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash, AdventNetResourceBundle rb) {
			this.task = task;
			this.loginId = loginId;
			this.cvcDO = cvcDO;
			this.auditDataObj = auditDataObj;
			this.audit_id = audit_id;
			this.outputFileName = outputFileName;
			this.uniqueID = uniqueID;
			this.delimiter = delimiter;
			this.reqMonitorTaskId = reqMonitorTaskId;
			this.generationId = generationId;
			this.rb = rb;
            this.cvcUniqueIdHash = cvcUniqueIdHash;
		}
		/**
		 * Each action name is handled once with all of its folders, in the iteration order of the
		 * HashMap, and names outside the five known ones are ignored.
		 */
		public void execute(HashMap<String, HashMap<Long, HashMap<Long, ArrayList<Long>>>> cvcInputData) {
			for(String actionName : cvcInputData.keySet()) {
				HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList = cvcInputData.get(actionName);
				if(actionName.equals("ASSIGN_PERMISSION_TO_FOLDER")) {
					requestRowText = "admp.workflow.view_request.fsm.adding_user_permission_to_folder";
					setFolderPermission(folderPermList);
				} else if (actionName.equals("ADD_TO_GROUP_HAVING_SAME_PERMISSION")) {
					addToGroup(folderPermList);
				} else if (actionName.equals("ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP")) {
					addToGroupAndAssignToFolder(folderPermList);
				} else if (actionName.equals("REMOVE_PERMISSION_FROM_FOLDER")) {
					requestRowText = "admp.workflow.view_request.fsm.removing_user_permission_from_folder";
					removeFolderPermission(folderPermList);
				} else if (actionName.equals("REMOVE_USER_FROM_GROUP")) {
					removeFromGroup(folderPermList);
				}
			}
			// Runs after all actions, so the output file is complete and all summary rows exist
			// when they are marked executed and persisted.
			completeExecution();
		}
		private void setFolderPermission(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList) {
			setFolderPermission(folderPermList,cvcDO,"add");
		}

		private void removeFolderPermission(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList) {
			setFolderPermission(folderPermList,cvcDO,"remove");
		}

		/**
		 * For each folder and permission, narrows a copy of the CVC data to the listed access
		 * masks, applies the permission through the task and then writes an audit entry and a
		 * technician audit.
		 */
		private void setFolderPermission(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList, DataObject cvcDO, String action) {
			try {
				ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList("folder");
				ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList("folder",true);
				for(Long folderId : folderPermList.keySet()) {
					HashMap<Long, ArrayList<Long>> permList = folderPermList.get(folderId);
					Criteria folderCri = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, QueryConstants.EQUAL);
					ArrayList<Properties> folderPropList = FileServerDataUtil.getFolderPropList(cvcDO, folderCri);
					// Only the first property set returned for the folder criteria is used.
					Properties folderProp = folderPropList.get(0);
					for (Long permId : permList.keySet()) {
						ArrayList<Long> maskIdList = permList.get(permId);
						// Work is done on a clone so deleting unlisted masks leaves the shared
						// cvcDO untouched for the next permission and the other actions.
						DataObject cvcDO1 = (DataObject) cvcDO.clone();
						// With an empty mask list nothing is deleted and every access-mask row in
						// the clone stays.
						if(!maskIdList.isEmpty()) {
							// NOT_IN keeps only the access-mask rows whose UNIQUE_ID is in
							// maskIdList.
							cvcDO1.deleteRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), StrUtil.getLongArray(maskIdList), QueryConstants.NOT_IN));
						}
						Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
						ArrayList permPropList = FileServerDataUtil.getPermissionDetails(cvcDO1, permCri,action);
						// The task's action is set before every call because the same task serves
						// adds and removes within one execute.
						task.setAction(action);
						String message = task.setFolderPermission(folderProp, permPropList, new Properties(), 0, outputFileName, uniqueID, delimiter, true);
						String folderPath = getFolderPath(folderId);
						String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
						// Only the first permission entry is used for the trustee and the object
						// GUID, so the audit records a single trustee per permission id.
						Properties props  = (Properties) permPropList.get(0);
		                String objectGUID = getObjectGUIDUsingSID(props.getProperty("TRUSTEE"),domainName);
						setAuditObjectDetails(folderId, permId, message,objectGUID);
						Properties permProp = (Properties) permPropList.get(0);
						String trustee = (String) permProp.get("TRUSTEE");
						Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, trustee);
						// Falls back to the SID when the directory lookup gives no object name.
						String objName = objProp.getProperty("OBJECT_NAME")!=null?objProp.getProperty("OBJECT_NAME"):trustee;
						HashMap objLogProps = new HashMap();
						objLogProps.put("Folder",folderPath);
						objLogProps.put(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"), objName);
						objLogProps.put("User",objName);
						objLogProps.put("Action",rb.getString(requestRowText));
						ArrayList maskList = (ArrayList) permProp.get("PERMISSION");
						String permStr="";
						// Builds a comma-separated list of localized permission names; with masks
						// A and B the result is "A, B", and each entry's operation also sets the
						// add/remove field of the log.
						for(int i=0;i<maskList.size();i++)
						{
							Properties prop = (Properties) maskList.get(i);
					       	String addRemoveStr = (String) prop.get("operation");
					       	if(addRemoveStr.equals("add"))
					       	{
					       		objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"), rb.getString("o365.input_fields.add_permissions"));
					       	}else if(addRemoveStr.equals("delete"))
					       	{
					       		objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"), rb.getString("o365.input_fields.remove_permissions"));	
					       	}
							Long accessMaskVal = ((Long)prop.get("ACCESS_MASK"));
							String accessMaskStr="";
							// A mask of -1 is reported with the all-permissions key; other values
							// are looked up first among basic and then among advanced mask names.
							if(accessMaskVal.equals(-1L))
							{
								accessMaskStr="admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission";
							}else
							{
								accessMaskStr = FileServerMgmtUtil.getPermissionFromVal(accessMaskMapList, accessMaskVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
								if(accessMaskStr.equals(""))
								{
									accessMaskStr = FileServerMgmtUtil.getPermissionFromVal(advancedAccessMaskMapList,accessMaskVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
								}
							}
							permStr = permStr.equals("") ? rb.getString(accessMaskStr) : permStr+", "+rb.getString(accessMaskStr);
						}
						objLogProps.put("Permissions",permStr);
						TechAuditAPI.getInstance().auditNTFSPermissions(loginId, rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"), rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, message, rb);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The single-argument form always audits each membership change.
		 */
		private void addToGroup(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList) {
			addToGroup(folderPermList,true);
		}

		/**
		 * Adds each account to the group named by the summary row's action value, collecting
		 * per-permission outcomes for the result summary.
		 */
		private void addToGroup(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList, Boolean isAuditRequired) {
			HashMap<Long, HashMap<Long, Hashtable>> result = new HashMap<Long, HashMap<Long, Hashtable>>();
			for(Long folderId : folderPermList.keySet()) {
				try {
					final HashMap<Long, ArrayList<Long>> permList = folderPermList.get(folderId);
					for (Long permId : permList.keySet()) {
						// The group SID comes from ACTION_VALUE_ID of the summary row for this
						// folder and permission.
						String actionValueId = getActionValueId(folderId, permId);
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
						Row permRow = cvcDO.getRow("CVCPermissionData", c);
						// A permission id with no CVCPermissionData row is skipped without any
						// audit or result.
						if (permRow != null) {
							String message = rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
							String accountId = (String) permRow.get("ACCOUNT_GUID");
							String domainName = (String) permRow.get("DOMAIN_NAME");
							ArrayList addToGroupSidList = new ArrayList();
							addToGroupSidList.add(actionValueId);
							Row dataSummaryRow = cvcDO.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), getCVCUniqueId(folderId, permId), QueryConstants.EQUAL));
							String dn = CommonUtil.getDistinguishedName(domainName, accountId);
							ArrayList<String> groupList = new ArrayList<String>();
							NativeError errHdlr = new NativeError();
							// When the group's domain is set and differs from the account's
							// domain, the group is found by an LDAP search in its own domain and
							// the user DN is added to member; otherwise both are handled in one
							// domain.
							if(dataSummaryRow.get("ACTION_VALUE_DOMAIN") != null && !domainName.equalsIgnoreCase((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"))){
								groupList = GroupHandler.getDNList((String) dataSummaryRow.get("ACTION_VALUE_DOMAIN"), addToGroupSidList);
								String searchString = "(&(objectClass=group)(distinguishedName="+groupList.get(0)+"))";
								ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
								Hashtable props = new Hashtable();
								props.put("DW_CONTROL_CODE",3L);
								props.put("ATTRIB_VALUE",dn);
								props.put("DATA_HANDLER_TYPE",1L);
								props.put("ATTRIB_LDAP_NAME","member");
								props.put("ATTRIB_VALUE_COUNT",1L);
								propList.add(props);
								errHdlr = ADHandler.searchAndModifyGroup((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), this.loginId, groupList.get(0),searchString,null,propList, new ArrayList(),false);
							}
							else {
								groupList = GroupHandler.getDNList(domainName, addToGroupSidList);
								errHdlr = ADHandlerForMgmt.modifyGroup(domainName, this.loginId, accountId,dn, new ArrayList(), groupList, true);
							}
							// A null severity for the group DN counts as success.
							String errorSeverity = errHdlr.getSeverityLevel(groupList.get(0));
							Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, accountId);
							String userName = objProp.getProperty("OBJECT_NAME")!=null ? objProp.getProperty("OBJECT_NAME"):accountId;
							String actionValue = getActionValue(folderId, permId);
							if(actionValue == null || actionValue.equals("")) {
								actionValue = actionValueId;
							}
							// Success stores an empty Hashtable, which the summary update ignores
							// because it has no ERROR_MESSAGE; failures store the handler's error
							// details or an empty table.
							if(errorSeverity == null) {
								HashMap<Long, Hashtable> permIdResult = result.get(folderId) != null ? result.get(folderId) : new HashMap<Long, Hashtable>();
								permIdResult.put(permId, new Hashtable());
								result.put(folderId, permIdResult);
							} else {
								message = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
								Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(0));
								if(errorDetails == null) {
									errorDetails = new Hashtable();
								}
								HashMap<Long, Hashtable> permIdResult = result.get(folderId) != null ? result.get(folderId) : new HashMap<Long, Hashtable>();
								permIdResult.put(permId, errorDetails);
								result.put(folderId, permIdResult);
							}
							// The combined add-to-group-and-assign action passes false here so
							// that only its later folder step writes audit objects.
							if(isAuditRequired){
								setAuditObjectDetails(folderId, permId, message);
							}
							HashMap objLogProps = new HashMap();
							objLogProps.put(rb.getString("admp.common.attrib_disp_name.user_name"),userName);
							objLogProps.put(rb.getString("admp.common.attrib_disp_name.group_name"),actionValue);
							objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
							TechAuditAPI.getInstance().auditNTFSPermissions(loginId, rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"),rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, message, rb);
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			// Results are written into the summary rows once, after every folder is processed.
			updateAddRemoveGroupResultSummary(result);
		}

		/**
		 * Removes each account from the group named by the summary row, turning any exception into
		 * a failure message instead of stopping the loop.
		 */
		private void removeFromGroup(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList) {
			HashMap<Long, HashMap<Long, Hashtable>> result = new HashMap<Long, HashMap<Long, Hashtable>>();
			for(Long folderId : folderPermList.keySet()) {
				try{
					final HashMap<Long, ArrayList<Long>> permList = folderPermList.get(folderId);
					for (Long permId : permList.keySet()) {
						String actionValueId = getActionValueId(folderId, permId);
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
						Row permRow = cvcDO.getRow("CVCPermissionData", c);
						if(permRow != null){
							String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
							String accountId = (String) permRow.get("ACCOUNT_GUID");
							String  domainName = (String) permRow.get("DOMAIN_NAME");
							ArrayList removeFromGroupSidList = new ArrayList();
							removeFromGroupSidList.add(actionValueId);
							String dn = CommonUtil.getDistinguishedName(domainName, accountId);
							// Attribute change for the removal: the user DN on member with control
							// code 4 and handler type 3, used in both the cross-domain and
							// same-domain calls.
							ArrayList list = new ArrayList();
							Properties p= new Properties();
							p.put("ATTRIB_VALUE",dn);
							p.put("ATTRIB_VALUE_COUNT",new Long(1));
							p.put("DATA_HANDLER_TYPE", new Long(3));
							p.put("ATTRIB_LDAP_NAME","member");
							p.put("DW_CONTROL_CODE",new Long(4));
							list.add(p);	
							// The list holds exactly one group SID, so this loop runs once per
							// permission.
							for(int index = 0;index < removeFromGroupSidList.size();index++){
								Boolean status = true;
								String message = "";
								NativeError errHdlr =new NativeError();
								String groupDN=null;
								try {
									Row dataSummaryRow = cvcDO.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), getCVCUniqueId(folderId, permId), QueryConstants.EQUAL));
									if(dataSummaryRow.get("ACTION_VALUE_DOMAIN") != null && !domainName.equalsIgnoreCase((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"))){
										groupDN = CommonUtil.getDistinguishedName((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), (String)removeFromGroupSidList.get(index));
										String searchString = "(&(objectClass=group)(distinguishedName="+groupDN+"))";
										errHdlr = ADHandler.searchAndModifyGroup((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), this.loginId, groupDN, searchString ,null ,list, new ArrayList() ,true);
									} else {
										groupDN = CommonUtil.getDistinguishedName(domainName, (String)removeFromGroupSidList.get(index));
										errHdlr =ADHandlerForMgmt.modifyGroup(domainName, this.loginId,  (String)removeFromGroupSidList.get(index), groupDN, list, null, true);
									}
								}catch (LocalizedException le) {
									Hashtable errorDetails = ((Hashtable)le.getErrorMsgList().get(0));
									message = (String) errorDetails.get("NATIVE_ERROR_MESSAGE");
									status = false;
								}catch (Exception ex) {
									message = ex.getMessage();
									status = false;
								}
								if(status && errHdlr != null && groupDN != null && errHdlr.getSeverityLevel(groupDN) != null){
									Hashtable handlerErrorDetails = errHdlr.getErrorDetails(groupDN);
									message = handlerErrorDetails != null ? (String) handlerErrorDetails.get("NATIVE_ERROR_MESSAGE") : "";
									status = false;
								}
								final Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, accountId);
								final String userName = objProp.getProperty("OBJECT_NAME")!=null ? objProp.getProperty("OBJECT_NAME"):accountId;
								String actionValue = getActionValue(folderId, permId);
								if(actionValue == null || actionValue.equals("")) {
									actionValue = actionValueId;
								}
								// On failure the error is recorded under both message keys so
								// updateAddRemoveGroupResultSummary picks it up, and the summary
								// update runs at once with all failures gathered so far.
								if(!status){
									Hashtable errorDetails = new Hashtable();
									errorDetails.put("NATIVE_ERROR_MESSAGE", message);
									errorDetails.put("ERROR_MESSAGE", message);
									HashMap<Long, Hashtable> permIdResult = result.get(folderId) != null ? result.get(folderId) : new HashMap<Long, Hashtable>();
									permIdResult.put(permId, errorDetails);
									result.put(folderId, permIdResult);
									statusMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
									updateAddRemoveGroupResultSummary(result);
								}
								// Unlike addToGroup, every removal attempt is audited whether or
								// not it succeeded.
								setAuditObjectDetails(folderId, permId, statusMessage);
								HashMap objLogProps = new HashMap();
								objLogProps.put(rb.getString("admp.common.attrib_disp_name.user_name"),userName);
								objLogProps.put(rb.getString("admp.common.attrib_disp_name.group_name"),actionValue);
								objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp"));
								TechAuditAPI.getInstance().auditNTFSPermissions(loginId,rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"),rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, statusMessage,rb);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		/**
		 * First adds the users to the group without auditing, then applies the folder permission
		 * with the group, not the user, as the trustee.
		 */
		private void addToGroupAndAssignToFolder(HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermList) {
			addToGroup(folderPermList,false);
			// The rewrite of permission rows happens on a clone so the shared cvcDO keeps the user
			// accounts.
			DataObject cvcDO1 = (DataObject) cvcDO.clone();
			for(Long folderId : folderPermList.keySet()) {
				try {
					HashMap<Long, ArrayList<Long>> permList = folderPermList.get(folderId);
					for (Long permId : permList.keySet()) {
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, QueryConstants.EQUAL);
						Row permRow = cvcDO1.getRow("CVCPermissionData", c);
						if(permRow != null) {
							// GUID and name of the account are both replaced by the group SID from
							// the summary row, and the type becomes "group".
							permRow.set("ACCOUNT_GUID",getActionValueId(folderId, permId));
							permRow.set("ACCOUNT_NAME",getActionValueId(folderId, permId));
							permRow.set("ACCOUNT_TYPE", "group");
							cvcDO1.updateRow(permRow);
						}
					}
					HashMap<Long, HashMap<Long, ArrayList<Long>>> folderPermListTemp = new HashMap<Long, HashMap<Long, ArrayList<Long>>>();
					// Folders are applied one at a time through a single-entry map so an error in
					// one folder does not stop the others.
					folderPermListTemp.put(folderId, permList);
					setFolderPermission(folderPermListTemp, cvcDO1, "add");
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Copies the native error message into ACTION_RESULT of the matching summary row for every
		 * entry whose details carry ERROR_MESSAGE; successes are left unchanged.
		 */
		private void updateAddRemoveGroupResultSummary(HashMap<Long, HashMap<Long, Hashtable>> result) {
			for(Long folderId : result.keySet()) {
				HashMap<Long, Hashtable> permResult = result.get(folderId);
				for(Long permId : permResult.keySet()) {
					try {
						Hashtable errorDetails = permResult.get(permId);
						if(errorDetails.get("ERROR_MESSAGE") != null) {
							Long uniqueId = getCVCUniqueId(folderId, permId);
							Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
							Row r = cvcDO.getRow("WFCVCDataSummary", c);
							if(r != null) {
								String errorMessage = (String) errorDetails.get("NATIVE_ERROR_MESSAGE");
								r.set("ACTION_RESULT", errorMessage);
								cvcDO.updateRow(r);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Finalises the run: marks every summary row executed, links the request task to the
		 * report generation, saves the data model id and processes the output file before
		 * persisting cvcDO.
		 */
		private void completeExecution() {
			try {
				Iterator it = cvcDO.getRows("WFCVCDataSummary");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					r.set("IS_EXECUTED", Boolean.valueOf(true));
					cvcDO.updateRow(r);
				}
				Row generationMap = new Row("RequestCVCResultGenerationMap");
				generationMap.set("REQ_MONITOR_TASK_ID", this.reqMonitorTaskId);
				generationMap.set("REPORT_GENERATION_ID", this.generationId);
				cvcDO.addRow(generationMap);
				Row cvConfigurationDataRow = cvcDO.getFirstRow("CVConfigurationData");
				// The data model id comes from the first CVConfigurationData row of the shared
				// DataObject.
				Long cvcDataId = (Long) cvConfigurationDataRow.get("CVC_DATA_ID");
				CVCUtil.saveDataModelId(Long.toString(reqMonitorTaskId.longValue()), loginId, reportId, cvcDataId, generationId);
				// The native task processes the output file written by all setFolderPermission
				// calls of this run.
				task.postNativeTask(outputFileName);
				com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().update(this.cvcDO);
				// The shared cache is cleared after the update, so later reads fetch the rows just
				// saved.
				WorkFlowUtil.cvcMgmtDataObjectCache.clear();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Expects folderId to be a key of cvcUniqueIdHash, since the inner get is called on the
		 * result directly.
		 */
		private Long getCVCUniqueId(Long folderId, Long permId) {
			return cvcUniqueIdHash.get(folderId).get(permId);
		}

		/**
		 * Returns ACTION_VALUE_ID of the summary row for this folder and permission, or null when
		 * the row is absent or the lookup throws.
		 */
		private String getActionValueId(Long folderId, Long permId) {
			try {
				Long uniqueId = getCVCUniqueId(folderId, permId);
				Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				Row r = cvcDO.getRow("WFCVCDataSummary", c);
				if(r == null) return null;
				return (String) r.get("ACTION_VALUE_ID");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Same lookup as getActionValueId but returns the display value ACTION_VALUE; callers fall
		 * back to the id when it is null or empty.
		 */
		private String getActionValue(Long folderId, Long permId) {
			try {
				Long uniqueId = getCVCUniqueId(folderId, permId);
				Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				Row r = cvcDO.getRow("WFCVCDataSummary", c);
				if(r == null) return null;
				return (String) r.get("ACTION_VALUE");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Reads the path from the folder selection data held in cvcDO; null when no row matches.
		 */
		private String getFolderPath(Long folderId) {
			try {
				Row folderRow = cvcDO.getRow("CVCFolderSelectionData", new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, QueryConstants.EQUAL));
				if(folderRow == null) return null;
				return (String) folderRow.get("FOLDER_PATH");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		/**
		 * Used by the group actions, which record no object GUID.
		 */
		private void setAuditObjectDetails(Long folderId, Long permId, String message)
		{
                     setAuditObjectDetails(folderId, permId, message,null);
		}
    
		/**
		 * Creates an audit object keyed by the summary row's UNIQUE_ID with the folder path, GUID
		 * and domain of the folder, then records the message as its status.
		 */
		private void setAuditObjectDetails(Long folderId, Long permId, String message,String objGUID)
		{
			final String folderPath = getFolderPath(folderId);
			String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, getCVCUniqueId(folderId, permId), null, folderPath, objGUID,domainName, "fsm",true, auditDataObj);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);
			audit_info.put("error_msg", message);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
		}
       /**
        * Looks up the object GUID for a SID within one domain; returns an empty string when no
        * user-details row matches.
        */
       private String getObjectGUIDUsingSID(String sid,String domainName) throws DataAccessException{
    	   
    	   String objGUID = "";
           Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"), sid, QueryConstants.EQUAL);
           crit = crit.and( new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
           DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSMUserGeneralDetails",crit);
           if(!dataObject.isEmpty())
           {
               Row row = dataObject.getFirstRow("ADSMUserGeneralDetails");
               objGUID = (String)row.get("OBJECT_GUID");
           }
           return objGUID;
      }
	}
}
