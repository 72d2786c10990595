/*
 * Runs one scheduled workflow step when the task engine fires a schedule. executeTask looks up the
 * request mapped to the schedule id, then acts by stage: as executor it commits the request, as
 * approver it records the approval and then commits. triggerWFRequestCommitNotification afterwards
 * sends the rule's notification templates. Both stages act only while the request is still open
 * and the product status check has not cleared canCommit. Automation requests place a macro in the
 * shared static NotificationTemplateHandler.macroMap keyed by request id. Errors are logged or
 * printed rather than thrown back to the scheduler.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.PostNotificationHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 1. This Scheduled Task is use for executing the workflow Action of the request Automatically using Scheduled Task
 * 2. It will do the entire Workflow Action like Approver / Executors in ADMP
 */

public class WFRequestExecutionSchedule implements Task {
    /**
     * Every progress and skip message of a scheduled run goes to the shared "WFLogger" channel.
     */
    private static Logger wfLogger = Logger.getLogger("WFLogger");

    /**
     * The task engine calls this entry point, and the schedule id in the context is its only
     * input; everything else comes from the request-schedule mapping. Runtime exceptions are
     * caught at the end and logged as a failure in place of the final success line.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        wfLogger.log(Level.INFO, "Workflow Request Scheduled Task Started............");
        wfLogger.log(Level.INFO, "TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  " + taskContext.getTaskID());
        Long ScheduleId = taskContext.getScheduleID();
        
        // Fetching the Request Details based on the SCHEDULE_ID
        Long requestId = 0l;
        // These defaults stand when no mapping row exists: ids stay 0, strings stay empty, and the
        // request counts as committable until a check clears canCommit.
        Long loginId = 0l;
        String comment = "";
		String message = "";
		Long preWFStatusId = 0l;
		boolean canCommit = true;
		Integer requestStatus = 0;
		String additionalActionsSt = "";
        try{
	        Hashtable requestDetails = WorkFlowUtil.getWFReqestScheduleMapping("SCHEDULE_ID", ScheduleId);
	        // An empty result keeps the defaults, so preWFStatusId stays 0 when it is compared
	        // against the two stages below.
	        if(requestDetails.size()>0) {
	        	requestId = (Long)requestDetails.get("REQUEST_ID");
	        	loginId = (Long)requestDetails.get("LOGIN_ID");
	        	comment =  (String)requestDetails.get("COMMENT");
	        	preWFStatusId =  (Long)requestDetails.get("PREV_WORKFLOW_STATUS");
	        	additionalActionsSt = (String)requestDetails.get("ADDITIONAL_ACTIONS");
	        }
	        // ADDITIONAL_ACTIONS holds a JSON array of action ids. Each element passes through
	        // String.valueOf and then Long.valueOf, so [12,"34"] yields [12, 34]. A malformed
	        // array or a non-numeric element throws, and the error is printed; only the ids parsed
	        // before it are kept.
	        ArrayList<Long>  additionExecutionActions = new ArrayList<Long>();
	        try{
	        	JSONArray jsonArray = null;
	        	
	        	if(additionalActionsSt!=null && !additionalActionsSt.equals("")){
	        		jsonArray = new JSONArray(additionalActionsSt);
	        		
	        	}else{
	        		jsonArray = new JSONArray();
	        	}
	        	
	        	for(int i=0;i<jsonArray.length();i++){
	        		String actionIdObj = String.valueOf(jsonArray.get(i));
	        		Long actionId = Long.valueOf(actionIdObj);
	        		additionExecutionActions.add(actionId);
	        	}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        AdventNetResourceBundle rb = null;
	        // This bundle, chosen by loginId, is used for the request view, every status message
	        // and both notifications.
	        rb = ResourceBundleMgr.getInstance().getBundle(loginId);
	        WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
	        // skip the execution if ADSelfService Plus is down
	        if(WorkFlowUtil.anySSPApprovalTask(wfviRequest)){
	        	// When the request has a dependent approval task, the external product status is
	        	// fetched. Any ERROR_CODE other than the expected value sets the failure message
	        	// and clears canCommit, and both stages below then skip. A null status or an
	        	// exception in the lookup leaves canCommit true.
	        	try {
	 	    	    org.json.JSONObject status = JumpToHandler.getProductStatus("ManageEngine ADSelfService Plus");
	 	    	    if(status != null && !"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString())){
	 	    	    	message = rb.getString("admp.workflow.viewrequest.statmsg.execute_failed_ssp_down");
	 	    	    	canCommit=false;
	 	    	    }
	 	        } catch(Exception e) {
	 	        	e.printStackTrace();
	 	        }
	        }
	        
	        // Only an OPEN status lets either stage act, so a request that another execution
	        // already moved on is left untouched.
	        requestStatus = wfviRequest.getRequestStatus();// If another execution happened, status will be changed to some other other Status
	        // preWFStatusId selects the stage the schedule was created for. Any value other than
	        // the executor or approver stage does nothing at all.
	        if(preWFStatusId.equals(WorkFlowUtil.WORKFLOW_PRE_STAUS_EXECUTOR))
	        {
	        	if(canCommit && requestStatus == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN){
	        	Boolean isNotificationNeeded = true;
	        	// The committed status is used both for the template audit update and for the push
	        	// notification of this stage.
	        	Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
	        	// The parsed extra action ids are set on the request before commitRequestedTask;
	        	// only the executor stage sets them.
	        	wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
	        	// Request mode 1 is handled as an automation request. A macro carrying the
	        	// automation success message is registered in the static macroMap under requestId.
	        	// If that automation has its own notification enabled, the workflow notification
	        	// below is suppressed.
	        	if(wfviRequest.getRequestMode() == 1){
						Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
						NotificationMacro notificationMacro = new AutomationNotificationMacro();
						Hashtable ids = new Hashtable();
						ids.put("automationId", automationId);
						ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
						ids.put("requestId", requestId);
						ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
						notificationMacro.init(ids);
						NotificationTemplateHandler.macroMap.put(requestId,notificationMacro);
						
						if(AutomationUtil.isNotifyEnabledAutomation(automationId)){
							isNotificationNeeded = false;
						}
				}
	        	// Here the commit result becomes the message directly, whereas the approver stage
	        	// resolves it as a bundle key.
	        	message = wfviRequest.commitRequestedTask(loginId,comment,rb);
				// For template-based actions, the task's LAYOUT_ID is recorded with the new
				// workflow status through WFTaskAuditActivities. layoutId is dereferenced by
				// toString, so the details map must contain it.
				boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
		    	if(isTemplateBasedActionAvailable)
		    	{
		    		WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
		    		if(wfTask != null)
		    		{
		    			HashMap resultMap = wfTask.getRequestUserCreationDetails(); // Map containing the template details
		    			Long layoutId = (Long)resultMap.get("LAYOUT_ID");
		    			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
		    			auditActivities.setCurrentWFStatus(wFStatusId);
		    			AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
		    			auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
		    		}
		    	}
				
				wfLogger.log(Level.INFO,"Message : while committing "+message);
				// For password resets, audit_info comes from the reset notification data;
				// otherwise it comes from the created object's details. It stays an empty map when
				// no object was created.
				Long objectCreationID = null;
				HashMap audit_info = new HashMap();
				boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
				if(isResetPasswordAction){
					audit_info = wfviRequest.getResetPasswordNotification();
					
				}else{
					objectCreationID = wfviRequest.getADMPTaskForNotification();
					if(objectCreationID != null){
						audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
					}
				}
				// For reset actions, the stored password is deleted only after the notification
				// has been triggered with audit_info.
				if(isNotificationNeeded == true){
					triggerWFRequestCommitNotification(wfviRequest, requestId,loginId, WorkFlowUtil.WORKFLOW_STATUS_COMMITED, rb ,audit_info);
				}
				if(isResetPasswordAction){
					wfviRequest.deletePasswordFromDBForResetPasswordAction();
				}
				// When the automation sends its own notification and an object was created,
				// updatePwdInUserMgmtAction is called with that object's index ids and null.
				if(objectCreationID != null){
					if(isNotificationNeeded == false){
						ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationID);
						FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds, null);
					}
				}
				// Trigger push notification
				try{
					// Push notification failures are printed and leave the committed request as it
					// is.
					new PushNotificationTrigger(loginId, wFStatusId, requestId, new JSONObject().put("NA" , 1).put("REQUEST_ID" , requestId) , rb).start();
				}catch(Exception e){
					e.printStackTrace();
				}
	        	}else{
	        		// The same message is logged when the status check cleared canCommit, not only
	        		// when the request is closed.
	        		wfLogger.log(Level.INFO,"Scheduled request has been closed already, So the scheduler action skipped for the RequestId :: "+requestId);
	        	}
	        }else if(preWFStatusId.equals(WorkFlowUtil.WORKFLOW_PRE_STAUS_APPROVER)){
	        	if(canCommit && requestStatus == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN){
	        		Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
	        		// The approval is recorded first. The returned table may carry
	        		// isWFStatusChanged, which defaults to false when absent.
	        		Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest, loginId, comment, wFStatusId,null);
		        	System.out.println("Hash "+hash);
		        	boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
			    	if(isTemplateBasedActionAvailable)
			    	{
			    		WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
			    		if(wfTask != null)
			    		{
			    			HashMap resultMap = wfTask.getRequestUserCreationDetails(); // Map containing the template details
			    			Long layoutId = (Long)resultMap.get("LAYOUT_ID");
			    			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
			    			auditActivities.setCurrentWFStatus(wFStatusId);
			    			AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
			    			auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
			    		}
			    	}
			    	// The approval text is built first and the commit result is appended to it;
			    	// for example, "Approved" and a commit key resolving to "Executed" give
			    	// "Approved & Executed".
			    	message=rb.getString("admp.workflow.viewrequest.statmsg.approved_success");
			    	
			    	wfviRequest.getwFProcessedCount();
                    boolean isWFStatusChanged = false;
                    Boolean isNotificationNeeded = true;
                    if(hash.get("isWFStatusChanged")!=null)
                    {
                         isWFStatusChanged = (Boolean)hash.get("isWFStatusChanged");
                         
                    }
					if(wfviRequest.getRequestMode() == 1){
							Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
							NotificationMacro notificationMacro = new AutomationNotificationMacro();
							Hashtable ids = new Hashtable();
							ids.put("automationId", automationId);
							ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
							ids.put("requestId", requestId);
							ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
							notificationMacro.init(ids);
							NotificationTemplateHandler.macroMap.put(requestId,notificationMacro);
							
							if(AutomationUtil.isNotifyEnabledAutomation(automationId)){
								isNotificationNeeded = false;
							}
						}
			    	
			    	// In this stage commitRequestedTask's return value is treated as a bundle key
			    	// and resolved before it is joined with " & ".
			    	String statusMessage =wfviRequest.commitRequestedTask(loginId, comment, rb);
			    	message = message +" & "+rb.getString(statusMessage);
	            	
					wfLogger.log(Level.INFO, "Appover Scheduled WFRequest has been executed scuccessfully. message :: " + message);
					Long objectCreationID = null;
					HashMap audit_info = new HashMap();
					boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
					if(isResetPasswordAction){
						audit_info = wfviRequest.getResetPasswordNotification();
						
					}else{
						objectCreationID = wfviRequest.getADMPTaskForNotification();
						if(objectCreationID != null){
							audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
						}
					}
					if(isNotificationNeeded == true){
						triggerWFRequestCommitNotification(wfviRequest,requestId, loginId, WorkFlowUtil.WORKFLOW_STATUS_APPROVED, rb,audit_info);
					}
					if(isResetPasswordAction){
						wfviRequest.deletePasswordFromDBForResetPasswordAction();
					}
					if(objectCreationID != null){
						if(isNotificationNeeded == false){
							ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationID);
							FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds, null);
						}
					}
					// Trigger push notication
	            	try{
	            		// A failed push notification is printed and does not undo the approval or
	            		// commit.
	            		new PushNotificationTrigger(loginId, wFStatusId, requestId, new JSONObject().put("NA" , 1).put("REQUEST_ID" , requestId) , rb).start();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	        	}else{
	        		// This also runs when the product status check cleared canCommit, with the
	        		// same closed-request message.
	        		wfLogger.log(Level.INFO,"Scheduled request has been closed already, So the scheduler action skipped for the RequestId :: "+requestId);
	        	}
	        }
        }catch(RuntimeException e){
        	e.printStackTrace();
        	wfLogger.log(Level.SEVERE, "Scheduled request execution failed for the RequestId :: "+requestId, e);
        	return;
        }
        wfLogger.log(Level.INFO, "Scheduled request has been executed scuccessfully for the RequestId :: "+requestId);
	}
	
	
	/**
	 * Loads the rule's templates for currentWorkFlow and fills a WFNotificationMacro with request
	 * data and a per-login storage directory. A NotificationTrigger carrying a
	 * PostNotificationHandler then sends the templates. A null template id list yields a trigger
	 * with no templates.
	 */
	public void triggerWFRequestCommitNotification(WFViewRequest wfviRequest,Long requestId,Long loginId, int currentWorkFlow, AdventNetResourceBundle rb, HashMap audit_info) {
		WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(),rb);
		ruledetails.initRuleResultData(true);
		Long[] notificationTemplateIds = ruledetails.getNotificationTemplateIdList(currentWorkFlow);
		ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
		
		if(notificationTemplateIds != null){
			for(Long notificationTemplateId:notificationTemplateIds){
				JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
				NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
				associatedTemplates.add(notificationTemplate);
			}
		}
		NotificationMacro macro =new WFNotificationMacro();
		Hashtable macroDetailsMap = new Hashtable();
		
		// triggerId carries the stage passed in, while adsmWorkFlowStatusID is set to the
		// committed status for both stages.
		macroDetailsMap.put("auditDO", AutomationSingleNotify.getDataObjectForMacro(requestId));
		macroDetailsMap.put("requestId", requestId);
		macroDetailsMap.put("isWorkflowExecution", true);
		macroDetailsMap.put("triggerId", (long)currentWorkFlow);
		macroDetailsMap.put("adsmWorkFlowStatusID",(long)WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
		macroDetailsMap.put("isWorkFlow", true);
		macroDetailsMap.put("domainName",wfviRequest.getDomainName());
		// audit_info is added only when non-null, because a Hashtable rejects null values.
		if(audit_info != null){
			macroDetailsMap.put("audit_info", audit_info);
		}
		
		
		// The regex replaces the first backslash, "bin", backslash and two following characters
		// with a backslash and "audit-data". For example, "C:\App\bin\.." becomes
		// "C:\App\audit-data" before "Notification" is appended. Paths without that segment are
		// left unchanged.
		String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
		filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
		filePath = filePath + File.separator + "Notification";
		// One directory per login, such as Technician_5 for loginId 5, is created under the
		// Notification folder, and its path is passed to the macro.
		String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
		macroDetailsMap.put("storageDir",storageDir);
		
		macro.init(macroDetailsMap);
		
		NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(),rb,loginId,macro,"Workflow", wfviRequest.getSource());
		trigger.setNotificationTemplates(associatedTemplates);
		// The request's PostNotificationHandler is attached, and post-notification actions are
		// switched on before the trigger starts.
		PostNotificationHandler postNotificationHandler = new PostNotificationHandler(wfviRequest, true);
		trigger.setPostNotificationObj(postNotificationHandler);
		trigger.isPostNotificationActions(true);
		trigger.start();
	}
	
	/**
	 * This method is left empty, so a stop request does not interrupt a run of executeTask in
	 * progress.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
