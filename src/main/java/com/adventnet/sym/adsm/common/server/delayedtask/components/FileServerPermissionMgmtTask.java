/*
 * Turns a queued background job into delete requests that clear one folder's permission entries
 * for a list of trustees, runs them through FileServerMgmtTask, and records the outcome. The
 * constructor reads the job's input rows into domainName, shareProp and permDetails. run opens a
 * report generation record and hands those values to SetPermissions. updateStatus then copies each
 * ACE's error code onto the folder's ADSMFolderModificationResult rows and derives status.
 * fillResult writes the queue row, a result row and the audit row from the shared status,
 * completedPrecent and retryCount fields.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileServerPermissionMgmtTask extends AbstractDelayedTask{
	/**
	 * Still false when the constructor calls fillInputDetails, so that call reads input; once
	 * true, later calls return at once instead of appending every trustee to permDetails a second
	 * time.
	 */
	boolean isInputFilled=Boolean.FALSE;	
	/**
	 * Folder attributes keyed by upper-case names whatever the input case; passed whole to
	 * SetPermissions, and run reads CVC_FOLDER_ID back from it as a string.
	 */
	Properties shareProp = new Properties();
	/**
	 * One Properties per trustee, holding TRUSTEE (the SID) and PERMISSION (a list of two delete
	 * entries).
	 */
	ArrayList permDetails = new ArrayList();
	ArrayList permissionList = new ArrayList();
	
	
	/**
	 * Input must be read here, before run, because run only reads the fields that fillInputDetails
	 * fills.
	 */
	public FileServerPermissionMgmtTask(DataObject dObj) throws Exception
	{
		super(dObj);
		fillInputDetails();
		this.isInputFilled = Boolean.TRUE;
	}

	public void run(){
		Long generationId = null;
		try{

		 		Integer reportId = 8010;
				// The generation row is created first so both the success path and the catch can
				// close it; if this call throws, generationId stays null and the catch skips the
				// close.
				generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
				
				FileServerMgmtTask task = new FileServerMgmtTask(generationId, loginId, true, rb);

				// A missing CVC_FOLDER_ID input makes Long.valueOf throw; the catch sets status 4
				// and marks the report generation row completed with errors.
				Long cvcFolderId = Long.valueOf((String) shareProp.get("CVC_FOLDER_ID"));
				task.setCVCFolderId(cvcFolderId);
				task.SetPermissions(domainName, permDetails, shareProp);

				// Keyed by trustee SID; each Properties carries ERROR_CODE, ACE_TYPE and
				// ACCESS_MASK, which updateStatus reads.
				HashMap<String, ArrayList<Properties>> trusteeVsPermResults = task.getTrusteeVsPermResults();
				updateStatus(cvcFolderId, trusteeVsPermResults);
                calculateCompletionPercent();
                CommonUtil.getPersistence().update(dataObject);

                // Only status 4 is reported as completed with errors; every other value counts as
                // success.
                ReportHandler.updateReportGenerationDetails(generationId, (status == 4 ? FileServerMgmtUtil.TASK_COMPLETED_ERROR : FileServerMgmtUtil.TASK_SUCCESS).intValue(), "", loginId);
 		} catch (Exception e) {
			// On this path fillResult records the failure in the queue row, result row and audit
			// status.
			status = 4;
			e.printStackTrace();
			fillResult(e.toString());
			if (generationId != null) {
				ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_COMPLETED_ERROR.intValue(), "", loginId);
			}
		}
	}
	/**
	 * Matches each returned ACE result to a stored permission row by trustee, ACE type and mask,
	 * then writes its error code. It also sets status and the message for fillResult.
	 */
	public void updateStatus(Long cvcFolderId, HashMap<String, ArrayList<Properties>> results)
	{
		Long errorCode = 0L; //default
		// Status starts at 0 and only moves to 4. The early returns below still call fillResult, so
		// queue, result and audit rows are written when nothing matches.
		status = 0;
		try
		{
			SelectQuery folderModStatusQuery = new SelectQueryImpl(Table.getTable("ADSMFolderModificationResult"));
			folderModStatusQuery.addSelectColumn(Column.getColumn("ADSMFolderModificationResult","*"));
			folderModStatusQuery.setCriteria(new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_FOLDER_ID"), cvcFolderId, 0));
			DataObject folderModStatusObj = CommonUtil.getPersistence().get(folderModStatusQuery);
			if(folderModStatusObj.isEmpty())
			{
				calculateCompletionPercent();
				fillResult(FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode));
				return;
			}
			List<Long> cvcPermIds = new ArrayList<Long>();
			Iterator<?> folderRows = folderModStatusObj.getRows("ADSMFolderModificationResult");
			while(folderRows.hasNext())
			{
				Row row = (Row)folderRows.next();
				// Result rows without a CVC_PERMISSION_ID are left out of the mask lookup.
				Long cvcPermId = (Long)row.get("CVC_PERMISSION_ID");
				if(cvcPermId != null)
				{
					cvcPermIds.add(cvcPermId);
				}
			}
			if(cvcPermIds.isEmpty())
			{
				calculateCompletionPercent();
				fillResult(FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode));
				return;
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CVCAccessMaskData"));
			// Mask rows are read together with their permission data (PERM_DATA_ID joined to
			// INPUT_ID), so ACE_TYPE and ACCOUNT_GUID can be filtered in memory below.
			selectQuery.addJoin(new Join("CVCAccessMaskData", "CVCPermissionData", new String[]{"PERM_DATA_ID"}, new String[]{"INPUT_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("CVCAccessMaskData", "*"));
			selectQuery.addSelectColumn(Column.getColumn("CVCPermissionData", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), cvcPermIds.toArray(),8));
			DataObject maskDataObject = CommonUtil.getPersistence().get(selectQuery);
			if(maskDataObject.isEmpty())
			{
				calculateCompletionPercent();
				fillResult(FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode));
				return;
			}
			for(Map.Entry<String, ArrayList<Properties>> entry : results.entrySet())
			{
				String trusteeSID = entry.getKey();
				ArrayList<Properties> aceProperties = entry.getValue();
				for(Properties aceProp : aceProperties)
				{
					Long errorId = (Long)aceProp.get("ERROR_CODE");
					Long aceType = (Long)aceProp.get("ACE_TYPE");
					// Unboxing throws if ACCESS_MASK is absent; the outer catch then sets status
					// 4, and result rows already changed in memory are never persisted.
					int accessMask = (Integer)aceProp.get("ACCESS_MASK");
					Criteria subCrit = new Criteria(Column.getColumn("CVCPermissionData","ACE_TYPE"), aceType, 0);
					subCrit = subCrit.and(new Criteria(Column.getColumn("CVCPermissionData","ACCOUNT_GUID"), trusteeSID, 0));
					// Narrows the loaded mask rows to this trustee and ACE type without another
					// query.
					Iterator<?> maskRows = maskDataObject.getRows("CVCAccessMaskData", subCrit);
					Long matchedPermId = null;
					while(maskRows.hasNext())
					{
						Row row = (Row)maskRows.next();
						// The stored mask is a Long, narrowed to int for comparison; the first
						// equal row wins.
						int maskType = (int)(long) (Long)row.get("ACCESS_MASK");
						if(maskType == accessMask)
						{
							matchedPermId = (Long)row.get("PERM_DATA_ID");
							break;
						}
					}
					if(matchedPermId != null)
					{
						Criteria statusCrit = new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_PERMISSION_ID"), matchedPermId, 0);
						// If no result row carries the matched PERM_DATA_ID, the code is not
						// stored, though it still affects status and errorCode below.
						Row statusRow = folderModStatusObj.getRow("ADSMFolderModificationResult", statusCrit);
						if(statusRow != null)
						{
							statusRow.set("ERROR_CODE", errorId);
							folderModStatusObj.updateRow(statusRow);
						}
					}
					// 0, -1 and -2 do not count as failures; for example codes 0 then -2 leave
					// status 0.
					if(errorId!=null && !(errorId.equals(0L) || errorId.equals(-2L) || errorId.equals(-1L) ))
					{
						status = 4;
					}
					// A code of -1 or -2 does not replace a failing one. For example, codes 5
					// then -1 leave errorCode at 5 with status 4.
					if(errorId != null && !errorId.equals(0L) && !(status == 4 && (errorId.equals(-2L) || errorId.equals(-1L))))
					{
						errorCode = errorId;
					}
				}
			}
			// All error-code changes are written in one update after every trustee is processed.
			CommonUtil.getPersistence().update(folderModStatusObj);
			String message = FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);
			calculateCompletionPercent();
			fillResult(message);
		} catch (Exception ex) {
			status = 4;
			ex.printStackTrace();
			fillResult(ex.toString());
		}
	}
	/**
	 * Called on every outcome of updateStatus and from run's catch. Uses the current status and
	 * completedPrecent, so these must be set before the call.
	 */
	public void fillResult(String message)
	{
		try
		{
			endTime = System.currentTimeMillis();
			Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId,0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue",crit);
			if(dObj!=null && !dObj.isEmpty())
			{
				Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
				r.set("STATUS",Integer.valueOf(status));
				r.set("COMPLETED_PERCENT",Integer.valueOf(completedPrecent));
				// A failed run increments the retry count and stamps a new queued time on the
				// queue row.
				if(status==4)
				{
					r.set("RETRY_COUNT",Integer.valueOf(++retryCount));
					r.set("QUEUED_TIME",Long.valueOf(System.currentTimeMillis()));
				}
				dObj.updateRow(r);
				// The result row is added to the same DataObject, so one update writes both the
				// queue row and the result row.
				r = new Row("BackgroundTaskResult");
				r.set("TASK_QUEUE_ID", delayedTaskId);
				r.set("START_TIME", Long.valueOf(startTime));
				r.set("END_TIME", Long.valueOf(endTime));
				r.set("RESULT_MESSAGE", message);
				dObj.addRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
			// The audit row is updated even when no queue row was found.
			message = EscapeUtil.escapeNewLineChars(message);
			//update HDTAudit
			crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId,0);
			UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
			uq.setCriteria(crit);
			uq.setUpdateColumn("STATUS",message);
			if(status==4){
				uq.setUpdateColumn("STATUS_CODE",HDTAuditUtil.FAILURE);
			}else{
				uq.setUpdateColumn("STATUS_CODE",HDTAuditUtil.SUCCESS);
			}	
			CommonUtil.getPersistence().update(uq);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	@Override
	protected void calculateCompletionPercent(){
		// Only status 0 sets 100; after a failure completedPrecent keeps its earlier value, and
		// that value goes into the queue row.
		if(status==0){
			completedPrecent = 100;
		}
	}
	
	@Override
	protected void fillInputDetails(){
		if(isInputFilled)
		{
			return;
		}
		try{	
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			// With no input, every field stays empty, and run later fails when it parses
			// CVC_FOLDER_ID.
			if(inputDO==null || inputDO.isEmpty()){
				return;
			}

			
			int aceId = 0 ;
						
			Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
			while(inputItr.hasNext()){
				Row inputRow = (Row)inputItr.next();
				String name = (String)inputRow.get("ATTRIB_NAME");
				String value = (String)inputRow.get("VALUE");
				// A null IS_MULTIPLE_VALUE or ATTRIB_NAME throws, and the catch leaves the input
				// only partly read.
				boolean isMultiValue = (Boolean)inputRow.get("IS_MULTIPLE_VALUE");
				
				// Names are compared ignoring case; unknown single-value names are dropped.
				if(name.equalsIgnoreCase("DOMAIN_NAME")){
					domainName = value;
				}
				else if(name.equalsIgnoreCase("FOLDER_TYPE")){
					shareProp.put("FOLDER_TYPE",value);
				}
				else if(name.equalsIgnoreCase("FOLDER_NAME")){
					shareProp.put("FOLDER_NAME",value);
				}
				else if(name.equalsIgnoreCase("FOLDER_PATH"))	{
					shareProp.put("FOLDER_PATH",value);
				}
				else if(name.equalsIgnoreCase("LOCAL_PATH")){
					shareProp.put("LOCAL_PATH",value);
				}
				else if(name.equalsIgnoreCase("CVC_FOLDER_ID")){
					shareProp.put("CVC_FOLDER_ID",value);
				}
				// Checked independently of the attribute name, so any multi-value row supplies
				// trustee SIDs.
				if(isMultiValue){
					Long inputId = (Long)inputRow.get("TASK_INPUT_ID");
					Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),inputId,0);
					Iterator multiItr = inputDO.getRows("BackgroundTaskMultiInputDetails",crit);	
					
					while(multiItr.hasNext()){
						Row multiInputRow = (Row)multiItr.next();
						String sid = (String)multiInputRow.get("VALUE");

						// one delete entry per ACE type (0 and 1) for this trustee
						ArrayList permissionList = new ArrayList();
						Properties permission = new Properties();
						permission.put("operation", "delete");
						// aceId is shared across all trustees, so two trustees get ids 0 and 1,
						// then 2 and 3.
						permission.put("ACE_ID", aceId++);
						permission.put("ACCESS_MASK", -1);
						permission.put("ACE_TYPE", 0L);
						permission.put("INHERIT_TYPE_FLAG", -1);
						permissionList.add(permission);
						permission = new Properties();
						permission.put("operation", "delete");
						permission.put("ACE_ID", aceId++);
						permission.put("ACCESS_MASK", -1);
						permission.put("ACE_TYPE", 1L);
						permission.put("INHERIT_TYPE_FLAG", -1);
						permissionList.add(permission);
						Properties permProp = new Properties();
						permProp.put("PERMISSION", permissionList);

						permProp.put("TRUSTEE", sid);
						permDetails.add(permProp);
					}
					
				}
				
			}

		}catch(Exception e){
			// Errors are only printed, so the constructor still succeeds with whatever input was
			// read.
			e.printStackTrace();
		}
	}
	
}
