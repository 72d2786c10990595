/*
 * Applies folder permission changes to the folders in a data object and records the outcome for
 * the UI, the audit log and syslog. It implements NativeListener, so ADHandler reports each result
 * row back through addRow. run walks the folders and calls setFolderPermission for each one. That
 * call clears errorCode, and the native callbacks then set it, so run can read the folder's
 * outcome right after the call returns. After the loop, postNativeTask loads the result file into
 * its table and sets the generation status. The queued syslog entries are sent last. stopTask can
 * set interruptTask at any time, and run checks it before each folder.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.MgmtTask;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.manageengine.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class FileServerMgmtTask implements MgmtTask, NativeListener {	

	private boolean isCompleted = false;
	/**
	 * Volatile so that a write from stopTask on another thread is seen by the folder loop in run,
	 * which tests it before starting each folder.
	 */
	private volatile boolean interruptTask =false;
	/**
	 * Serves as both the prefix of the temporary result file name and the table that
	 * postNativeTask loads that file into.
	 */
	private String tableName = "ADSMFolderModificationResult";
	private StatusUpdater statusUpdater = null;
	private Long generationId; 
	private String action;
	private Long loginId;
	private DataObject cvcData;
	private ArrayList columnList = null;
	private String hostId = null;
	private Integer reportId = 0;
	AdventNetResourceBundle rb = null;
	/**
	 * setFolderPermission sets this to null for each folder, and each addRow overwrites it, so it
	 * holds the code of the last row reported; null means no row arrived.
	 */
	private Long errorCode = null; //holding errorCode for sending syslog messages 
	private ADMPAuthObject authObject = null;
	private Boolean isWorkFlowMode = false; //set to true when run as part of a workflow
	ArrayList<HashMap> sysLogPropList = new ArrayList(); //holding props which to be sent to forwardSysLog method
	private String moduleName = null;
	private Long requestId = 0l;
	/**
	 * Zero means unset; when non-zero, run uses it instead of the folder's own CVC id as the
	 * audited object id.
	 */
	private Long wfCvcUniqueId = 0l; //set to uniqueId of CVCfolderPermission, when its a workflow request
    private Long cvcFolderId = 0l;
	/**
	 * Keyed by trustee, with one entry per reported ACE in arrival order. It builds up across
	 * every folder of the task and is never cleared.
	 */
	private HashMap<String,ArrayList<Properties>> trusteeVsPermResults = new HashMap<String,ArrayList<Properties>>();
    /**
     * Once set it stays set. postNativeTask uses it to turn a success status into
     * TASK_COMPLETED_ERROR.
     */
    private Boolean oneOrMoreUpdateFailed = false; //Handling COMPLETED_WITH_ERRORS status
	
	/**
	 * Non-workflow constructor: the caller supplies the StatusUpdater, and isWorkFlowMode stays
	 * false, so addRow pushes each row to the UI.
	 */
	public FileServerMgmtTask(StatusUpdater status, Long generationId, 
			Long loginID, DataObject cvcDataDO, String action, 
			ArrayList columnList, Integer reportId,String hostId, 
			AdventNetResourceBundle rb,ADMPAuthObject authObject){
		this.statusUpdater = status;
		this.generationId = generationId;
		this.loginId = loginID;
		this.cvcData = cvcDataDO;        
		this.action = action;
		this.columnList = columnList;
		this.reportId = reportId;
		this.hostId = hostId;
		this.rb = rb;
		this.authObject = authObject;
	}
	
	/**
	 * Workflow constructor: it creates its own StatusUpdater and leaves cvcData, action,
	 * columnList, hostId and authObject null until setters or callers provide them.
	 */
	public FileServerMgmtTask(Long generationId, Long loginId, boolean isWorkFlowMode,AdventNetResourceBundle rb){
		this.generationId = generationId;
		this.loginId = loginId;
		this.isWorkFlowMode = isWorkFlowMode;
		this.rb = rb;
		this.statusUpdater = new StatusUpdater();
	}
	
	public void addRow(Properties prop) {	
		
		try {
			// A missing ERROR_CODE also makes Long.valueOf throw NumberFormatException, so that
			// case goes to getErrorCode as well.
			errorCode = Long.valueOf((String)prop.get("ERROR_CODE"));
		}
		catch(NumberFormatException e) {
			//If we are sending the complete error message instead of error code
			errorCode = FileServerMgmtErrorHandler.getErrorCode((String)prop.get("ERROR_CODE"));
		}

		// In workflow mode no UI row is written; columnList picks the columns shown.
		if(!isWorkFlowMode) {
			Properties uiProp = FileServerMgmtUtil.getUIProp(prop,columnList);
			statusUpdater.updateStatus(uiProp, "", "");			
		}
        String trustee = (String) prop.get("TRUSTEE");
        Properties aceProp = (Properties) prop.get("ACE_PROP");
        // Only rows that carry both a trustee and ACE properties are kept. For example, two such
        // rows for the same trustee give that trustee a list of two result entries.
        if(trustee != null && aceProp != null){
            Properties resultProp = new Properties();
            resultProp.put("ERROR_CODE", errorCode);
            resultProp.put("ACE_TYPE", aceProp.get("ACE_TYPE"));
            resultProp.put("ACCESS_MASK", aceProp.get("ACCESS_MASK"));
            ArrayList<Properties> resultPropList = trusteeVsPermResults.computeIfAbsent(trustee, k -> new ArrayList<>());
            resultPropList.add(resultProp);
        }
	}


	public void postADActions(Properties prop) {
		// Do Nothing! 
		
	}

	/**
	 * Reports true unless stopTask was called; it does not depend on whether run has finished.
	 */
	public boolean isCompleted() {
		return !interruptTask;
	}

    public boolean isExcludeChildOU(){
        return false;
    }
	
	public void setIsExcludeChildOU(Boolean isExcludeChildOU){

    }
	public void setNativeError(String domainName, Hashtable errorHash){
        
    }
	public void setNativeError(String domainName, String dCName, Hashtable errorHash){
        
    }
	public boolean isReturnData() {
		return false;
	}


	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	
	public StatusUpdater getTaskStatus(){
		return statusUpdater;
	}

	public void run() {
		String outputFileName = ""; 
		// When unlicensed, no folder is processed, but postNativeTask still runs with an empty
		// file name, and the syslog list is empty, so nothing is forwarded.
		if(LicenseMgr.getInstance().isModuleLicensed("FileServer")){
			FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator + "temp" + File.separator+"result_data");
			// For example, server.home/temp/result_data/ADSMFolderModificationResult_<millis>.
			// Every folder's native call writes to this one path, and postNativeTask then loads
			// it.
			outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data" + File.separator + tableName + "_" + System.currentTimeMillis();			

			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String uniqueID = queryGen.getUniqueId();
			String delimiter = queryGen.getFieldDelimiter();
			int folderLevel = FileServerDataUtil.getFolderLevel(cvcData);
			Properties inputProp = FileServerDataUtil.getInputProp(cvcData);
			ArrayList<Properties> folderPropList = FileServerDataUtil.getFolderPropList(cvcData);
			// Computed before the loop but persisted only after every folder is done; an exception
			// in the loop skips that write.
			DataObject unAuthResult = FileServerDataUtil.getUnAuthorizedPermissionsDO(cvcData,authObject,generationId,reportId);
			try {
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,rb,this.moduleName,this.requestId);
				HashMap<String,String> serverTypeCache = new HashMap<>();

				// A stop request does not cut short the folder in progress; it only keeps the next
				// folder from starting.
				for (int i = 0; !interruptTask && i < folderPropList.size();i++){
					Properties folderProp = folderPropList.get(i);
					statusUpdater.setTaskObject(folderProp.get("FOLDER_NAME"));						
					statusUpdater.setProgressTask(StatusUpdater.TASKCODE.MODIFY_PERM.getValue());
					ArrayList permissionDetails = FileServerDataUtil.getPermissionDetails(cvcData, action);
                    Long cvcFolderId = Long.valueOf((String)folderProp.get("CVC_FOLDER_ID"));
                    String folderPath = (String)folderProp.get("FOLDER_PATH");

                    String serverName = FileServerMgmtUtil.getServerForFolder(folderPath);
                    // Each server's type is looked up once per run; three folders on the same
                    // server cost one getFileServerType call.
                    if (!serverTypeCache.containsKey(serverName)) {
                        serverTypeCache.put(serverName, FileServerMgmtUtil.getFileServerType(serverName));
                    }
                    String serverType = serverTypeCache.get(serverName);
                    // A folder flagged as DFS is counted as dfs whatever type its server reports.
                    if (folderProp.containsKey("NTFS_OR_DFS") && "dfs".equalsIgnoreCase(folderProp.getProperty("NTFS_OR_DFS")))     {
                        serverType = "dfs";
                    }
                    FileServerMgmtUtil.updateFSMTypeCount(serverType, loginId);
                    String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
                	//fill audit obj details
					Long object_id = 0l;
					// In a workflow, the audit object is keyed by the workflow unique id instead
					// of the folder's CVC id.
					if(wfCvcUniqueId.equals(0l)){
						object_id = HDTAuditUtil.fillAuditObjDetails(
								audit_id,cvcFolderId,null,folderPath,domainName,
								"fsm",this.isWorkFlowMode,				
								auditDataObj);
					}else{
						object_id = HDTAuditUtil.fillAuditObjDetails(
								audit_id,wfCvcUniqueId,null,folderPath,domainName,
								"fsm",this.isWorkFlowMode,				
								auditDataObj);
					}

					Hashtable audit_info = new Hashtable();
					audit_info.put("object_id",object_id);
					// Because setFolderPermission clears errorCode and the native callbacks set it
					// again, the errorCode read below belongs to this folder alone.
					String message = setFolderPermission(folderProp,permissionDetails, inputProp, folderLevel, outputFileName, uniqueID, delimiter,false);
	
					audit_info.put("error_msg",message);
					// Codes 0, -2 and -1 are all audited as success; any other code is a failure.
					// errorCode is null when this folder reported no row, which is audited as a
					// failure.
					if (errorCode != null && (errorCode.equals(0l) || errorCode.equals(-2l) || errorCode.equals(-1l))){
						audit_info.put("status_code",HDTAuditUtil.SUCCESS);
					}
					else{
						audit_info.put("status_code",HDTAuditUtil.FAILURE);
					}
                    // Queued only; the syslog messages go out after postNativeTask, once every
                    // folder has been handled.
                    addSysLogProps(domainName,folderPath,cvcFolderId,reportId,message);
					//fill audit obj details
					HDTAuditUtil.fillAuditObjectStatus(
							audit_info,auditDataObj,rb);
				}  				
				// Every folder's audit data is written in a single update. An exception earlier in
				// the loop skips this write and marks the task as having failures.
				CommonUtil.getPersistence().update(auditDataObj);
				CommonUtil.getPersistence().add(unAuthResult);
			} catch(Exception e) {
				oneOrMoreUpdateFailed = true;
				e.printStackTrace();
			}				
		}
		// Runs even when unlicensed or after an exception, so the generation status is still set
		// and the task mapping is still removed.
		postNativeTask(outputFileName);
		//pass folderDetails for the syslog
		formatAndSendSysLogProps(sysLogPropList);
	}

    // method for adding required properties of modified folder in form of hashmap to the ArrayList which will be sent to forwardSysLog()
    //once all the folders have been modified
        public void addSysLogProps(String domainName, String folderPath, Long cvcFolderId,Integer reportId,String message) {
            try {
                // The keys set here are the ones formatAndSendSysLogProps reads back, one map per
                // folder.
                HashMap sysLogProp = new HashMap();
                sysLogProp.put("domainName", domainName);
                sysLogProp.put("folderPath", folderPath);
                sysLogProp.put("cvcFolderId", cvcFolderId);
                sysLogProp.put("reportId", reportId);
                sysLogProp.put("message", message);
                sysLogPropList.add(sysLogProp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		/**
		 * This method formats the syslog message and forwards to forwardSysLog() to send syslog messages
		 * @param sysProps
		 */
	public void formatAndSendSysLogProps(ArrayList<HashMap> sysProps) {
		try {
			for(int i = 0; i < sysProps.size(); i++) {
				
				JSONObject permForFolders = new JSONObject();
				HashMap hm = sysProps.get(i);
				String domainName = (String) hm.get("domainName");
				String folderPath = (String) hm.get("folderPath");
				Long cvcFolderId = (Long) hm.get("cvcFolderId");
				Integer reportId = (Integer) hm.get("reportId");
				String message = (String) hm.get("message");
            	HashMap modificationResult = FileServerMgmtUtil.getModificationResults(cvcFolderId,rb,true);
				for (Object key:modificationResult.keySet()){
					String propName = key.toString();
					Object propValue = modificationResult.get(key);
					//Check::to handle errorcode and permissions separately
					if(propName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && propValue instanceof Hashtable){
						JSONObject permJson = new JSONObject();
						//converting the permission properties into json
						Hashtable<Long, ArrayList<Properties>> permission = (Hashtable<Long, ArrayList<Properties>>)propValue;
						for (Long errorCode : permission.keySet()) {
							String permDetail = "";
							String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
							for (Properties permProp : permission.get(errorCode)) {
								if(!permDetail.equals(""))
									permDetail += ", ";
									//handle special characters to display correctly in syslog
								String account = CommonUtil.htmlEscapeForAuditReport((String) permProp.get("ACCOUNT_NAME"));
								account = CommonUtil.htmlDeEscape(account);
								String permissionStr = (String) permProp.get("PERMISSION");
								String appliesTo = (String) permProp.get("APPLIES_TO");
								String aceType = (String) permProp.get("ACE_TYPE");
								permDetail += "[ " + account + ", " + permissionStr + ", ";
								// APPLIES_TO is optional; when it is absent, the bracket holds
								// only account, permission and ACE type.
								if(appliesTo != null)
									permDetail += appliesTo + ", ";
								permDetail += aceType + " ]";
							}
							permJson.put(errorString,permDetail);
						}
						permForFolders.put(propName,permJson);
					}
					else{
						permForFolders.put(propName,propValue.toString());
					}
				}
				forwardSysLog(domainName, folderPath, cvcFolderId, reportId, message,permForFolders);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

        //method to send the syslog for a modified folder
        private void forwardSysLog(String domainName, String folderPath, Long cvcFolderId,Integer reportId,String message,JSONObject permissionDetails) {
             try {
             	JSONObject syslogMessage = new JSONObject();
				DataObject reportObj = CategoryHandler.getReportDetails(reportId);
				Long reportActId = (Long)reportObj.getRow("ADSMReports").get("ACTION_ID");
				Properties actionDetails = HDTAuditUtil.getActionDetails(reportActId);
				String actionName = rb.getString((String)actionDetails.get("ACTION_NAME"));
				//Filling details for syslog
				syslogMessage.put("ACTION",rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"));
				syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), actionName);
				syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), folderPath);
				syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"),domainName);
				syslogMessage.put(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.permissions_for_folders"), permissionDetails);

				// The troubleshooting link text is removed so that only the status text reaches
				// syslog.
				if(message.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
	    			message = message.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),"");
	    		}
	    		
	    		Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
				String hdtName = hdtProp.getProperty("FULL_NAME");
				// With no technician full name, an empty TechnicianName is still sent, so the key
				// is always present.
				if(hdtName!=null){
					syslogMessage.put("TechnicianName",hdtName);
				}else{
					syslogMessage.put("TechnicianName","");
				}
				syslogMessage.put(rb.getString("admp.common.text.status"), message);
	    		LogForwarderAPI.getInstance().sendMessage(syslogMessage);
         	} catch (Exception ex) {
         		ex.printStackTrace();
         	}
    }

	/**
	 * Returns the localized status text for one folder and leaves errorCode holding the folder's
	 * last reported code, which run reads afterwards. The isWorkFlow argument is not read in this
	 * method.
	 */
	public String setFolderPermission(Properties folderProp, ArrayList permissionDetails, Properties inputProp, int folderLevel, String outputFileName, String uniqueID, String delimiter, Boolean isWorkFlow){
		String message = "";//NO I18N
		boolean isExceptionOccured = false;
		this.errorCode = null;
		try{
            String folderPath = (String)folderProp.get("FOLDER_PATH");
            String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
            //For non-share permissions on a share path, resolve the local path of the share
			String permType = (String)folderProp.get("FOLDER_TYPE");
			String NTFSorDFS = (String)folderProp.get("NTFS_OR_DFS");
			// The share's local path is resolved only for a non-share permission type on a path
			// that is itself a share, and never for DFS folders.
			if(!permType.equalsIgnoreCase("SHARE") && FileServerMgmtUtil.getFolderType(folderPath).equalsIgnoreCase("SHARE") && !NTFSorDFS.equals("dfs")){
				String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath,domainName, loginId);
				if(shareRemoteLocalPath != null){
					folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
				}
			}
			// With no permissions, no native call is made, so errorCode stays null and run audits
			// the folder as a failure.
			if(permissionDetails.isEmpty()){
				message = rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully");
			}else{
				// For DFS, modify and add apply permissions and any other action removes them.
				// NTFS and share folders always take the modify path, whatever the action. Each
				// call passes this task as the listener, which sets errorCode through addRow.
				if(NTFSorDFS.equals("dfs")){ //Handling DFS 
					if (action.equalsIgnoreCase("modify") || action.equalsIgnoreCase("add")) {
					ADHandler.modifyDFSPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId),generationId.toString(),permissionDetails,folderProp,inputProp,folderLevel, outputFileName, columnList, this, uniqueID,delimiter);
					}
					else {
					ADHandler.removeDFSPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId),generationId.toString(),permissionDetails,folderProp,inputProp,folderLevel, outputFileName, columnList, this, uniqueID,delimiter);
					}
				}
				
				else{ //Handling NTFS/Share
					ADHandler.modifyFolderPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId),generationId.toString(),permissionDetails,folderProp,inputProp,folderLevel, outputFileName, columnList, this, uniqueID,delimiter);
				}
			}
		}catch (LocalizedException le){
				// Task errors go to the status updater (in workflow mode the task's own one) under
				// the folder's name; the flag lets the code below merge the recorded error codes into
				// the message.
				statusUpdater.setTaskObject(folderProp.get("FOLDER_NAME"));
				statusUpdater.setTaskError(le.getErrorMsgList());
				isExceptionOccured = true; //handling exception occurred under FSM workflow operation. 
			}catch (Exception e){
				e.printStackTrace();
				message = rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully");
				oneOrMoreUpdateFailed = true;
				// Drops any code reported before the failure, so the warning message set above is
				// the one returned.
				this.errorCode = null;
			}
		// When a LocalizedException came before any row arrived, errorCode is null and an empty
		// message is returned.
		if(this.errorCode != null){
			message = FileServerMgmtErrorHandler.getErrorMessage(rb, this.errorCode);
			if(this.errorCode != FileServerMgmtErrorHandler.SUCCESS)
				oneOrMoreUpdateFailed = true;
			//handling exception occurred under FSM workflow operation.
			if(isExceptionOccured){
				Hashtable objectsVsError=statusUpdater.getTaskErrors(rb);
				String folderName = folderProp.getProperty("FOLDER_NAME");
				if(objectsVsError.containsKey(folderName)) {
					ArrayList<String> errorDetails = (ArrayList)objectsVsError.get(folderName);
					// errorDetails is a flat list with the error-code marker at i and the code two
					// places later at i+2. The bound size-2 keeps i+2 in range. Only the first
					// code that differs from errorCode is added to the message.
					for(int i=0; i<errorDetails.size()-2; i++){
						if (errorDetails.get(i).equals("admp.common.native.error_text.error_code")) {
							Long errorCode = null;
							try {
								errorCode = Long.parseLong(errorDetails.get(i+2));
							}
							catch(NumberFormatException e) {
								errorCode = FileServerMgmtErrorHandler.getErrorCode(errorDetails.get(i+2));
							}
							if(!errorCode.equals(this.errorCode)){
								String errorMessage = FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);
								message = message + " " +errorMessage;
								break;
							}
						}

					}
				}
			}
		}
		return message;
	}

	/**
	 * Loads the result file into the table in the column order given, then picks a status. If the
	 * module is unlicensed, the status is TASK_NOT_LICENSED. In workflow mode it is TASK_SUCCESS.
	 * Otherwise any task error or recorded failure gives TASK_COMPLETED_ERROR, and a stop request
	 * overrides everything with TASK_INTERUPTED.
	 */
	public void postNativeTask(String outFileName){		
		try{
				String columnOrder = "REPORT_GENERATION_ID,FOLDER_NAME,FOLDER_PATH,CVC_FOLDER_ID,CVC_PERMISSION_ID,ERROR_CODE";
				FileServerMgmtHandler.dumpModifyResultTable(tableName,outFileName,columnOrder);
				isCompleted = true;
				Integer status = FileServerMgmtUtil.TASK_NOT_LICENSED;
				if(LicenseMgr.getInstance().isModuleLicensed("FileServer")){
					if(!isWorkFlowMode){
						if(!interruptTask)
							statusUpdater.setProgressTask(StatusUpdater.TASKCODE.TASK_COMPLETED.getValue());
						statusUpdater.setIsCompleted(true);
						if (statusUpdater.getTaskErrors(null).isEmpty()){
							status = FileServerMgmtUtil.TASK_SUCCESS;
							//Additional check for COMPLETED_WITH_ERROR status.
							if(oneOrMoreUpdateFailed){
								status = FileServerMgmtUtil.TASK_COMPLETED_ERROR;
							}
						}else{
							status = FileServerMgmtUtil.TASK_COMPLETED_ERROR;
						}
						if(interruptTask) {
							status = FileServerMgmtUtil.TASK_INTERUPTED;
						}					
					}else{
						status = FileServerMgmtUtil.TASK_SUCCESS;
					}
				}
				ReportHandler.updateReportGenerationDetails(generationId,status.intValue(),"",loginId);
		}catch(Exception e){
				e.printStackTrace();
		}
		// Outside the try, so the task's mapping is removed even when the dump or the status
		// update throws.
		FileServerTaskManager.getInstance().removeMappings(generationId);
	}
	
	/**
	 * Sets the progress state before raising the flag; run stops before its next folder, not
	 * partway through one.
	 */
	public void stopTask(){
		statusUpdater.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
		interruptTask=true;
	}
	public void setIsWorkFlowMode(Boolean isWorkFlowMode){
		this.isWorkFlowMode = isWorkFlowMode;
	}
	public void setmoduleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}
	public void setWfCvcUniqueId(Long uniqueId){
		this.wfCvcUniqueId = uniqueId;
	}
	public void setDomainName(String domainName){
		//do nothing
	}

	public void setAction(String action){
		this.action = action;
	}
	/**
	 * Applies the given ACEs through ADHandler with this task as the listener and returns the code
	 * of the last row addRow recorded, or -4 when errorCode is still null.
	 */
	public Long SetPermissions(String domainName, ArrayList aceList, Properties shareDetails){
		this.reportId = 8010;
		try{
			ADHandler.setPermissions(SmbjUtil.getModifiedDomainDetails(domainName, loginId),aceList,shareDetails,-1, new Properties(), this);
		}catch (Exception e){
				e.printStackTrace();
		}
		if (errorCode == null) {
			errorCode = -4l;
		}
		
		return errorCode;
	}
    public void setCVCFolderId(Long cvcFolderId){
        this.cvcFolderId = cvcFolderId;
    }

	/**
	 * Returns the map itself, not a copy, so callers see later additions and share its state.
	 */
	public HashMap<String, ArrayList<Properties>> getTrusteeVsPermResults() {
		return trusteeVsPermResults;
	}
}
