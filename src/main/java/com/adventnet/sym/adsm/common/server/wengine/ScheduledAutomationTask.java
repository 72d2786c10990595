/*
 * Runs one scheduled automation from start to finish. It finds the automation behind the task
 * engine's schedule id and checks the module licence and the creator's access to reports, policies
 * and OUs. It then gathers the target objects, either as GUIDs from reports, CSV or external
 * sources, or as imported creation data. It creates a workflow request and either commits it at
 * once or hands it to the rule executor. When no request is created, it writes an empty-result
 * history row, records error codes and may send failure notifications. All of this state flows
 * through one ScheduledRequest and one WorkFlowRequest, and every exception is caught, so the
 * run-now status update at the end always runs.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationObjectsFilter;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WfAuditActivitiesUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task engine entry point for automation schedules. It keeps no instance state, and each call to
 * executeTask is a complete, independent run for the schedule carried by its TaskContext.
 */
public class ScheduledAutomationTask implements Task {

    /**
     * Every milestone is logged to both loggers; the SIMF messages carry the extra detail, such as
     * the build number, error code lists and fallback cases.
     */
    protected static Logger workflowLogger = Logger.getLogger("WFLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Control runs in a fixed order: licence check, authorization checks, object collection,
     * request creation, then the auto-execution decision. After that come tracking counters, error
     * code persistence and the external data source history link. The autoRequestId returned by
     * createRequest is the single switch between the success path and the empty-result path.
     * Whether the licence is missing, authorization fails or an exception is thrown, control still
     * reaches the run-now status update at the end.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Row audit_row = taskContext.getAuditRow();
        // The audit id only feeds the log line, so a missing value is logged as the text Empty and
        // has no other effect.
        String auditId = audit_row.get("AUDIT_ID") == null ? "Empty" : audit_row.get("AUDIT_ID").toString();
        workflowLogger.log(Level.INFO, "Executing the Scheduled Automation Task... RoboId : " + taskContext.getScheduleID()+",Task ID : "+ taskContext.getTaskID() + ", TaskInstanceID : "+ taskContext.getID() + ", and Audit ID : "+auditId);
        workflowLogger.log(Level.INFO, "Executing the automation task in the thread pool : "+taskContext.getPoolName());
        sIMFLogger.log(Level.INFO, "----------Executing the Scheduled Automation Task... TaskInstanceID : " + taskContext.getID() + ", Schedule Id : "+taskContext.getScheduleID()+", Build Number : "+CommonUtil.getBuildNumber()+"----------");
   
        Long scheduleId = taskContext.getScheduleID();
        // Everything below is keyed by this automation id: request creation, single-notify
        // lookups, notification templates and the history row written when no request is created.
        Long automationId = AutomationUtil.getAutomationId(scheduleId);
        // This bundle uses the default locale. It is swapped for the creator's bundle once the
        // licence check passes, but the ScheduledRequest below is still built with this default
        // one.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Stays null unless a createRequest call succeeds. A null value routes the run into the
        // branch that records "request not created".
        Long autoRequestId = null;
        // In demo mode a created request is never auto-committed; it always goes through the rule
        // executor path instead.
        Boolean isDemo = CommonUtil.isDemo();
        try {
            // An unlicensed module skips everything up to the final log lines. No request and no
            // history row are written, but the run-now status is still set to COMPLETED.
            boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.AUTOMATION);
            ScheduledRequest robo = new ScheduledRequest(automationId, scheduleId, rb);
            sIMFLogger.log(Level.INFO,"Automation Name: " + robo.getRoboName());
         
            // The automation's creator acts as the login for permission checks, request creation,
            // commit, audit entries and notifications.
            Long loginId = robo.getCreatedBy();
            // Filtering of already processed objects is enabled only when the exclude count is
            // positive; any count of 1 or more turns it on.
            Boolean removeProcessedObjects = (robo.getExcludeObjectsAutomationCount() > 0 ? true : false); 
            // A filter built with no arguments is kept as a default, so getErrorCode and
            // getOldReqIds can still be called later even when no filtering took place.
            AutomationObjectsFilter automationObjectsFilter = new AutomationObjectsFilter();
            if (isLicensed) {
                rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				// Binds the creator's locale to the current thread so that downstream code running
				// on this thread uses the same locale as the bundle.
				LocaleThreadLocal.set(rb.getLocale());	
                // Accumulates the request mode, domain, target GUIDs or object ids, creation id
                // and the ScheduledRequest. createRequest then turns all of it into a request.
                WorkFlowRequest wfRequest = new WorkFlowRequest();
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ROBO_MODE);
                wfRequest.setDomainName(robo.getDomainName());
                wfRequest.setPolicyBasedRequest(robo.isPolicyBasedAutomation());
                ArrayList guidListFromReports = null;
                workflowLogger.log(Level.INFO, "POlicy Based Automation" + robo.isPolicyBasedAutomation() + " FOr the domainName :: " + robo.getDomainName() + " Created by :: " + loginId);
                sIMFLogger.log(Level.INFO, "Policy Based Automation? " + robo.isPolicyBasedAutomation() + " For the domainName :: " + robo.getDomainName() + " Created by :: " + loginId);
                ArrayList<HashMap> actionDetails = null;
                HashMap map = null;
                String dataSourceType="" ;
                ArrayList<AdmpInput> inputDetailsListMap = null;
				// Every check below runs even after an earlier one fails, so every failing reason
				// is added as an error code. Any single failure leaves autoRequestId null.
				Boolean isAuthorized = true;
                for (Object reportProps : robo.getReportIDS()) {
                    // Each report entry is a Hashtable whose "report_id" value is cast to Integer.
                    // A missing key gives null, which is then passed to CustomReportUtil.
                    Integer reportId = (Integer) ((Hashtable) reportProps).get("report_id");
                    
                    // Only custom reports need the creator to hold read permission. Each
                    // unauthorized report adds the error code again, so two denied reports add it
                    // twice.
                    if (CustomReportUtil.isCustomReport(reportId) && !CustomReportUtil.hasReadPermission(reportId, loginId)) {
                        robo.addErrorCode(AutomationConstants.CUSTOM_REPORT_NOT_AUTHORIZED);
                        isAuthorized = false;
                    }
                }
                if (robo.isPolicyBasedAutomation() && !AutomationUtil.isAutomationPolicyShared(robo.getRequestAction(), loginId)) {
                    robo.addErrorCode(AutomationConstants.AUTO_POLICY_NOT_AUTHORIZED);
                    isAuthorized = false;
                }
                // The OU setup is valid only when exactly one of these holds: the container list
                // is non-empty, or all OUs are selected. For example, an empty list with all-OU
                // off is rejected, and a non-empty list with all-OU on is also rejected.
                if ((robo.getContainerList().isEmpty() && (!robo.isAllOUSelected())) || (robo.isAllOUSelected() && !robo.getContainerList().isEmpty())) {
                    isAuthorized = false;
                    robo.addErrorCode(AutomationConstants.INVALID_OU_CONFIG);
                }
                // An unauthorized run creates no request and falls through to the empty-result
                // branch. That branch persists the error codes collected above against a new
                // history row.
                if (isAuthorized) {
                    if (!robo.isPolicyBasedAutomation()) {
                        actionDetails = robo.getActionDetailsList();
                        // Only the first action map is read. It supplies the "MultipleInputs" list
                        // and the "RequestAction" id, and an empty action list throws here, which
                        // the outer catch handles.
                        map = actionDetails.get(0);

                        inputDetailsListMap = (ArrayList) map.get("MultipleInputs");

                        // Names are matched without regard to case. When the same setting appears
                        // more than once, the last value processed wins.
                        for (AdmpInput admpInput : inputDetailsListMap) {
                            //get the dataSourceType
                            if (admpInput.getName().equalsIgnoreCase("dataSourceType")) {

                                dataSourceType= admpInput.getValue();
                                robo.setDataSourceType(dataSourceType);
                            } //get the ConfigId
                            else if (admpInput.getName().equalsIgnoreCase("dbConfigId")) {
                                // A value that is not numeric throws NumberFormatException, which
                                // ends the run through the outer catch.
                                Long configID = Long.parseLong(admpInput.getValue());
                                robo.setConfigID(configID);
                            } //get the integAdvCriteriaId
                            else if (admpInput.getName().equalsIgnoreCase("integAdvncCriteriaId")) {
                                String integID = admpInput.getValue().trim();
                                if( integID !=null && !integID.isEmpty()) //sometimes we can find empty String , so this check is requred
                                robo.setIntegAdvncCriteriaId(Long.parseLong(integID));
                            }//get the templateId
                            else if(admpInput.getName().equalsIgnoreCase("template")){
                                // The "template" input becomes the layout id of the
                                // ScheduledRequest.
                                robo.setLayoutId(Long.valueOf(admpInput.getValue()));
                            }

                            //the same values may also come in the multiple input of this input
                            ArrayList<FcOption> multiInputDetails = admpInput.getMultipleInput();

                            for (FcOption fcOption : multiInputDetails) {

                                if(fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId")){
                                    String integAdvncCriteriaId = fcOption.getValue();
                                    // Null and empty values are skipped here; any other value is
                                    // parsed as a long.
                                    if(integAdvncCriteriaId!=null && !integAdvncCriteriaId.isEmpty()){
                                        robo.setIntegAdvncCriteriaId(Long.parseLong(integAdvncCriteriaId));
                                    }
                                }
                                else if(fcOption.getLabel().equalsIgnoreCase("dataSourceType")){

                                    dataSourceType = fcOption.getValue();
                                    robo.setDataSourceType(dataSourceType);
                                }
                                else if(fcOption.getLabel().equalsIgnoreCase("dbConfigId")){
                                    String configId = fcOption.getValue();
                                    if(configId !=null && !configId.isEmpty() ) //sometimes we can find empty String , so this check is requred
                                    {
                                        robo.setConfigID(Long.parseLong(configId));
                                    }
                                }


                            }




                        }


                        // This id picks the branch below and is also stored on the
                        // ScheduledRequest. The count-limit check and the failure notification
                        // read it from there later.
                        Long requestAction = (Long) map.get("RequestAction");
                        Boolean isOrchestrationFromExternalSource = false;
                        // The helper class is loaded by name at runtime. A null parameter-type
                        // array means the no-argument getExternalSources method, and invoke(null)
                        // calls it statically. If the class or method is missing, the exception
                        // goes to the outer catch.
                        Class externalHcmUtilClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                        Method getExternalSourceMethod = externalHcmUtilClass.getMethod("getExternalSources", null);
                        ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
                        // The orchestration flag is set only when all of these hold: the data
                        // source type is one of the external sources, the action id equals 6001,
                        // and the automation is not policy based.
                        if (externalSource != null && externalSource.contains(dataSourceType) && (requestAction.compareTo(6001L) == 0 && !robo.isPolicyBasedAutomation())) {
                            isOrchestrationFromExternalSource = true;
                        }
                        robo.setRequestAction(requestAction);
                        DebugUtil.printAutomationTaskName(requestAction);
                        // The first branch handles actions that work on existing objects found
                        // through reports or CSV. The else branch handles the create, modify-user,
                        // NTFS-CSV and orchestration actions, which import data and produce a
                        // creation id instead.
                        if (!isOrchestrationFromExternalSource && (!requestAction.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID)) && (!requestAction.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID))) {
                            // Delete actions ask the integration sync for deleted objects. The
                            // create branches below ask for added ones instead.
                            if (requestAction.compareTo(WorkFlowUtil.DELETE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0) {
                                robo.setIntegSyncType(AutomationConstants.GET_DELETED);
                            }
                            // GUIDs are gathered from every source configured for this automation;
                            // the result may be null or empty.
                            guidListFromReports = RequestExecutionFlow.getGUIDListFromAllSource(robo, map);
                            // The filter drops objects already handled by earlier runs and records
                            // an error code and the old request ids, which are read after request
                            // creation.
                            if(removeProcessedObjects && guidListFromReports !=null && guidListFromReports.size() >0){
                                automationObjectsFilter = new AutomationObjectsFilter(robo);
                                automationObjectsFilter.filterAutomationObjects(guidListFromReports,null);
                            }
                            // Stays null except for photo actions, where it names the folder that
                            // the matched photos are placed in.
                            String automationResultFolder = null;
                            if (requestAction.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0 && guidListFromReports != null && guidListFromReports.size() > 0) {

                                // The subfolder is a random whole number from 0 to 99999. For
                                // example, Math.random() returning 0.12345 gives "12345", so the
                                // folder becomes the result root followed by \12345\.
                                String tempFolder = "" + (long) Math.floor(Math.random() * 100000);
                                automationResultFolder = UserPhotoMgmtUtil.getAutomationResultFolder() + "\\" + tempFolder + "\\";
                                UserMgmtUtil.getMatchedGuidwithFolder(guidListFromReports, robo.getActionDetailsList(), null, robo.getDomainName(), loginId, rb, automationResultFolder);
                            }

                            // A request is created only when at least one GUID survives collection
                            // and filtering. Otherwise autoRequestId stays null.
                            if ((guidListFromReports != null) && (!guidListFromReports.isEmpty())) {
                                workflowLogger.log(Level.INFO, "Other than create user task type...Got guidList from report criteria and csv file .. Total guid size " + guidListFromReports.size());
                                sIMFLogger.log(Level.INFO, "Other than create/modify user task type...Got guidList from report criteria and csv file .. Total guid size " + guidListFromReports.size());
                                robo.setGUIDList(guidListFromReports);
                                wfRequest.setRequestInputActions(robo.getActionDetailsList());
                                wfRequest.setRobo(robo);
                                wfRequest.setSelectedGuidList(guidListFromReports);
                                autoRequestId = wfRequest.createRequest(loginId, automationId, robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());
                                // Photos are attached only after the request exists, because the
                                // update is keyed by the new autoRequestId.
                                if (requestAction.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0 && autoRequestId != null) {
                                    UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(autoRequestId, automationResultFolder);
                                }
                            } else {
                                sIMFLogger.log(Level.INFO, "guidList from report criteria and csv file doesn't contain any value.");
                            }

                        } else {
                            workflowLogger.log(Level.INFO, "Create user task..So import csv file and get userCreatIONid");
                            sIMFLogger.log(Level.INFO, "Create/modify user task.. So import csv file and get UserCreationId");
                            // The loaded Class object serves only as a lock. Imports from an
                            // external source for create user, modify attributes, create group and
                            // modify user are therefore run one at a time across concurrent
                            // automation runs.
                            Class dbDataSourceUtilClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
                            // The orchestration flow always imports with the user creation
                            // template category, whatever the action id is, and takes no lock.
                            if(isOrchestrationFromExternalSource){
                                RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.userCreationTemplateCategoryId);
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) {
                                if(externalSource != null && externalSource.contains(dataSourceType)){
                                    // Creation from an external source asks the integration sync
                                    // for added records. Delete actions use GET_DELETED instead.
                                    robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                                    synchronized (dbDataSourceUtilClass) {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.userCreationTemplateCategoryId);
                                    }
                                }else{
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.userCreationTemplateCategoryId);
                                }        
                            } else if (requestAction.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                                if(externalSource != null && externalSource.contains(dataSourceType)){
                                    synchronized (dbDataSourceUtilClass) {
                                        RequestExecutionFlow.importDataForModifyUserRequest(robo, map);
                                    }

                                }else{
                                    RequestExecutionFlow.importDataForModifyUserRequest(robo, map);
                                }
                            } else if (requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) {
                                if(externalSource != null && externalSource.contains(dataSourceType)){
                                    robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                                    synchronized (dbDataSourceUtilClass) {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.groupCreationTemplateCategoryId);
                                    }
                                }else{
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.groupCreationTemplateCategoryId);
                                }        
                            } else if (requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                                // Contacts and computers are always imported directly, with no
                                // external-source check and no lock.
                                RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.contactCreationTemplateCategoryId);
                            } else if (requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) {
                                RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.computerCreationTemplateCategoryId);
                            } else if (requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                                if(externalSource != null && externalSource.contains(dataSourceType)){
                                    synchronized (dbDataSourceUtilClass) {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.userModificationTemplateCategoryId);
                                    }
                                }else{
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map ,FcExecuteActionConstants.userModificationTemplateCategoryId);
                                }
                                // The template category input is appended to the "MultipleInputs"
                                // list read from the first action map.
                                AdmpInput admpInput = new AdmpInput("templateCategoryId", FcExecuteActionConstants.userModificationTemplateCategoryId.toString(), false);
                                inputDetailsListMap.add(admpInput);
                                // For modify user, the import step fills the GUID list on the
                                // ScheduledRequest. That list is filtered here against the
                                // creation id, so already processed objects drop out.
                                guidListFromReports = robo.getGUIDList();
                                if(removeProcessedObjects && (guidListFromReports != null) && (!guidListFromReports.isEmpty())){
                                    //filter the guidlist here                                  
                                    automationObjectsFilter = new AutomationObjectsFilter(robo);
                                    automationObjectsFilter.filterAutomationObjects(guidListFromReports,robo.getUserCreationId());
                                }
                            } else if (requestAction.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
                                robo.setCSVProp("ADMP_SESSION_LOGIN_ID", loginId);
                                RequestExecutionFlow.importDataForModifyNTFSPermission(robo, map);
                            }

                            // A creation id is required in all cases. For modify user, at least
                            // one GUID must also remain. For example, create user with a creation
                            // id creates a request even with no GUIDs, while modify user whose
                            // GUIDs were all filtered out creates none.
                            if ((robo.getUserCreationId() != null) && (!requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || (guidListFromReports != null && !guidListFromReports.isEmpty()))) {
                                workflowLogger.log(Level.INFO, "As user CreationId was available... going to create the reqeust " + robo.getUserCreationId());
                                sIMFLogger.log(Level.INFO, "Going to create the request " + robo.getUserCreationId() + " as UserCreationId was available...");
                                wfRequest.setRequestInputActions(robo.getActionDetailsList());
                                wfRequest.setUserCreationId(robo.getUserCreationId());
                                wfRequest.setRobo(robo);
                                autoRequestId = wfRequest.createRequest(robo.getCreatedBy(), robo.getAutomationId(), robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());
                                // Once a modify-user request exists, one audit entry is written
                                // per modified object, tied to the request-monitor task of the
                                // modify action.
                                if (wfRequest.getRequestId() != null && (requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID))) {
                                    Long taskDetailsId = null;
                                    WFViewRequest viewRequest = new WFViewRequest(wfRequest.getRequestId(), rb);
                                    // Only a request-monitor flow has instant task sets to search.
                                    // The break leaves the inner loop only, so if several task
                                    // sets contain a match, the id from the last of them is kept.
                                    if (viewRequest.isReqMonitorFlow()) {
                                        for (WFTaskSet wfTaskSet : viewRequest.getInstantTaskSetList()) {
                                            for (WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
                                                if ((wfTask.getRequestActionId()).equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
                                                    taskDetailsId = wfTask.getReqMonitorTaskId();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (taskDetailsId != null) {
                                        // Object index ids with no audit properties on the
                                        // ScheduledRequest are skipped without writing an entry.
                                        for (long objectIndexId : FcLayoutViewHandler.getObjectIndexIds(robo.getUserCreationId())) {
                                            if (robo.getAuditPropMap().containsKey(objectIndexId)) {
                                                WfAuditActivitiesUtil.audit(wfRequest.getRequestId().longValue(), taskDetailsId.longValue(), loginId.longValue(), WorkFlowUserHandler.REQUESTER_BOARD_ID, robo.getAuditPropMap().get(objectIndexId), objectIndexId);
                                            }
                                        }
                                    }
                                }
                                workflowLogger.log(Level.INFO, "Create user auto requesid " + autoRequestId + " Creationid " + wfRequest.getUserCreationId());
                                sIMFLogger.log(Level.INFO, "Generated AutoRequestId: " + autoRequestId + " and CreationId "+ wfRequest.getUserCreationId());
                            } else {
                                sIMFLogger.log(Level.INFO, "UserCreationId and AutoRequestId are not generated!");
                            }
                        }
                        
                    } else {
                        // Loads the policy's task lists. The checks below depend on them through
                        // getMgmtPolicy().
                        robo.setPolicyBasedAutomationDetails();
                        workflowLogger.log(Level.INFO, "Policy Based request type..There might be first task will Create user..So getting guidList api might throw exception");
                        sIMFLogger.log(Level.INFO, "Policy Based request type..There might be first task will Create user..So getting guidList api might throw exception");
                        workflowLogger.log(Level.INFO, "Is create action selected in the policy:: "+ robo.getMgmtPolicy().isCreationTaskAvailable());
                        sIMFLogger.log(Level.INFO, "Is create action selected in the policy:: "+ robo.getMgmtPolicy().isCreationTaskAvailable());
                        // When the policy includes a creation task, the objects do not exist yet;
                        // their creation id is produced when the policy runs. The run therefore
                        // fetches no GUIDs and asks the sync for added records.
                        if(robo.getMgmtPolicy().isCreationTaskAvailable()){
                            /*If Any request to create user is selected in policy, then CreationId will be generated when policy is executed.
                              So there is no need to get the guid or objectIds before that. 
                             */
                            robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                            workflowLogger.log(Level.INFO,"Create User Action selected in Policy.. So no need get the guid list from report or csv");
                            sIMFLogger.log(Level.INFO,"Create User Action selected in Policy.. So no need get the guid list from report or csv");
                            
                        }else{
                            sIMFLogger.log(Level.INFO, "Other than Create User Action. So we need to get the guid list from report or csv");
                            // The returned map may hold "ObjectGuids" and "ObjectIds". Each one is
                            // copied to both the ScheduledRequest and the WorkFlowRequest only
                            // when it is present.
                            HashMap guidListMap = RequestExecutionFlow.getIDsMapFromAllSource(robo);
                        
                        // Filtering here works on the whole map, so both the GUID and the object
                        // id entries are subject to it.
                        if(removeProcessedObjects && guidListMap.size() >0)
                        {
                          automationObjectsFilter = new AutomationObjectsFilter(robo);
                            automationObjectsFilter.filterAutomationPolicyObjects(guidListMap);
                        }
                        
                            if (guidListMap.get("ObjectGuids")!= null) {
                                robo.setGUIDList((ArrayList)guidListMap.get("ObjectGuids"));                             
                                guidListFromReports = (ArrayList) guidListMap.get("ObjectGuids");
                                wfRequest.setSelectedGuidList(guidListFromReports);
                            }
                        
                            if(guidListMap.get("ObjectIds") != null){
                            robo.setObjectIdList((ArrayList) guidListMap.get("ObjectIds"));
                            wfRequest.setSelectedObjectIdList((ArrayList)guidListMap.get("ObjectIds"));
                            }
                        }

                        // for manage photos
                        String tempFolder = "" + (long) Math.floor(Math.random() * 100000 + 10000);
                        // Unlike the non-policy path, the random number here is offset by 10000,
                        // so the subfolder runs from 10000 to 109999. For example, Math.random()
                        // returning 0.5 gives "60000".
                        String automationResultFolder = UserPhotoMgmtUtil.getAutomationResultFolder() + "\\" + tempFolder + "\\";

                        // A policy request is created when GUIDs were found, or when the policy
                        // has a creation task even though no GUIDs exist yet. The time-based and
                        // instant task lists are both checked for photo tasks first.
                        if (((guidListFromReports != null) && (guidListFromReports.size() > 0)) || robo.getMgmtPolicy().isCreationTaskAvailable()) {
                            UserMgmtUtil.checkTaskList(robo.getMgmtPolicy().getTimeBasedTaskList(), "ManagePhotos", guidListFromReports, robo.getDomainName(), loginId, rb, automationResultFolder);
                            UserMgmtUtil.checkTaskList(robo.getMgmtPolicy().getInstantTaskList(), "ManagePhotos", guidListFromReports, robo.getDomainName(), loginId, rb, automationResultFolder);
                            wfRequest.setPolicyBasedRequest(true);
                            wfRequest.setRobo(robo);
                            autoRequestId = wfRequest.createRequest(robo.getCreatedBy(), automationId, robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());
                            // Photos are attached only when the policy has a modify-photo task and
                            // a request was actually created.
                            if(robo.getMgmtPolicy().isModifyPhotoTaskAvailable() && autoRequestId != null){
                                UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(autoRequestId, automationResultFolder);
                            }
                        } else {
                            sIMFLogger.log(Level.INFO, "guidList from report criteria and csv file doesn't contain any value.");
                        }
                    }
                }
                workflowLogger.log(Level.INFO, "Request Id for the given inputs " + wfRequest.getRequestInputActions() + " is " + autoRequestId);
                sIMFLogger.log(Level.INFO, "Request Id for the given inputs " + wfRequest.getRequestInputActions() + " is " + autoRequestId);
                workflowLogger.log(Level.INFO, "Is Automatic Execution type flow " + robo.isAutoExecution());
                sIMFLogger.log(Level.INFO, "Is Automatic Execution type flow " + robo.isAutoExecution());
                sIMFLogger.log(Level.INFO, "errorCodeList and errorCodeValues set in the robo: "+robo.getErrorCodeList() +" and "+ robo.getErrorCodeValues());
                // Comes from the filter used for this run, or from the default filter when no
                // filtering happened. It is compared with 0 later in both branches.
                Integer errorCode = automationObjectsFilter.getErrorCode();
                // Holds the raised id of the created request. In the empty-result branch it is
                // replaced by the id of the new history row, so the final external source update
                // always points at the row for this run.
                Long raisedRequestId = wfRequest.getRaisedRequestId();

                // A non-null autoRequestId means a request exists. The else branch records the
                // empty result instead.
                if (autoRequestId != null) {
                    Long requestId = wfRequest.getRequestId();

                    //Single Notification for Success Automation
                    if (AutomationSingleNotify.isAutomationWithSingleNotify(automationId)) {
                        AutomationSingleNotify.addSingleNotifyEntryForSuccessAutomation(requestId, null);
                    }

                    //turn off automatic execution when the object count reaches the configured limit for the action
                    String wfCountAction = ADSMPersUtil.getSyMParameter("AUTOMATION_ACTIONS_VS_MAXOBJECT_COUNT");
                    if (wfCountAction != null && !wfCountAction.trim().isEmpty()) {
                        // Any error in parsing or counting is printed and ignored, and auto
                        // execution keeps whatever value it had reached.
                        try {
                            JSONArray wfCountActionsArr = new JSONArray(wfCountAction);
                            Long requestActionId = robo.getRequestAction();
                            for (int index = 0; index < wfCountActionsArr.length(); index++) {
                                JSONObject wfCountActionObj = (JSONObject) wfCountActionsArr.get(index);
                                Long actionId = Long.valueOf(wfCountActionObj.getString("ACTION_ID"));
                                int countLimit = Integer.valueOf(wfCountActionObj.getString("LIMIT"));
                                int count = 0;
                                // Entries for other action ids are ignored. When several entries
                                // match, each is tested in turn, and any one of them can switch
                                // auto execution off.
                                if (actionId.equals(requestActionId)) {
                                    // An IS_POLICY entry counts only for policy automations. A
                                    // non-policy run leaves count at 0, so such an entry triggers
                                    // only when its LIMIT is 0 or less.
                                    if (wfCountActionObj.optBoolean("IS_POLICY")) {
                                        if (robo.isPolicyBasedAutomation()) {
                                            // A policy that creates contacts has no GUID list. The
                                            // count is the number of bulk object index rows stored
                                            // under the request's creation id.
                                            if(robo.getMgmtPolicy().isCreateContactTaskAvailable()) {
                                                Long objectCreationId = wfRequest.getUserCreationId();
                                                if (objectCreationId != null && objectCreationId != 0L) {
                                                    SelectQuery query = new SelectQueryImpl(new Table("FcBulkObjectIndexDetails"));
                                                    Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
                                                    query.setCriteria(crit);
                                                    query.addSelectColumn(Column.getColumn(null, "*").count());
                                                    count = DBUtil.getCount(query);
                                                }
                                            }
                                            else{
                                                count = (robo.getGUIDList() != null ? robo.getGUIDList().size() : 0); 
                                            }
                                        }
                                    } else if (!robo.isPolicyBasedAutomation()) {
                                        Long wfCountLimitActionId = robo.getRequestAction();
                                        // Creation actions are measured by their bulk object index
                                        // rows. All other actions are measured by the size of the
                                        // GUID list.
                                        if ((wfCountLimitActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) 
                                            ||
                                            (wfCountLimitActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) 
                                            ||
                                            (wfCountLimitActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)== 0)
                                            ||
                                            (wfCountLimitActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0)
                                        ) {
                                            Long objectCreationId = wfRequest.getUserCreationId();
                                            if (objectCreationId != null && objectCreationId != 0L) {
                                                SelectQuery query = new SelectQueryImpl(new Table("FcBulkObjectIndexDetails"));
                                                Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
                                                query.setCriteria(crit);
                                                query.addSelectColumn(Column.getColumn(null, "*").count());
                                                int queryCount = DBUtil.getCount(query);
                                                count = (queryCount > 0 ? queryCount : 0);
                                            }
                                        } else {
                                                count = (robo.getGUIDList() != null ? robo.getGUIDList().size() : 0);
                                        }
                                    }
                                    // This check can only turn automatic execution off, never on.
                                    if (count >= countLimit && robo.isAutoExecution()) {
                                        robo.setAutoExecution(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The request is committed at once, without waiting for an approver, when auto
                    // execution is still on and the product is not in demo mode.
                    if (robo.isAutoExecution() && (!isDemo)) {
                        workflowLogger.log(Level.INFO, "Automatic type execution...Execution starts");
                        sIMFLogger.log(Level.INFO, "Automatic type execution...Execution starts");
                       
                        // The success macro is stored in the shared static map under the request
                        // id before the commit. Code that runs during the commit can then look it
                        // up by that id.
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        Hashtable ids = new Hashtable();
                        ids.put("automationId", automationId);
                        ids.put("autoRaisedId", wfRequest.getRaisedRequestId());
                        ids.put("requestId", wfRequest.getRequestId());
                        ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
                        notificationMacro.init(ids);
                        NotificationTemplateHandler.macroMap.put(wfRequest.getRequestId(), notificationMacro);
                       

                        // Finds this schedule's task set that is still waiting to be committed. If
                        // there is none, reqMonitorId stays 0.
                        DataObject dataObject = AutomationUtil.getWFRequestDO(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), taskContext.getScheduleID(), 0).and(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, 0));
                        long reqMonitorId = 0;
                        if (!dataObject.isEmpty()) {
                            reqMonitorId = (Long) dataObject.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
                        }
                        WFViewRequest wfViewRequest = new WFViewRequest(requestId, reqMonitorId, rb);
                        // Commits as the creator, with a localized note saying the product ran it
                        // automatically.
                        wfViewRequest.commitRequestedTask(loginId, rb.getString("admp.workflow.view_request.text.automatically_executed_by_admp"), rb);
                        //Push Notification to the requester
                        new PushNotificationTrigger(loginId, (long) WorkFlowUtil.WORKFLOW_STATUS_COMMITED, wfRequest.getRequestId(), new JSONObject().put("NA", 1).put("REQUEST_ID", wfRequest.getRequestId()), rb).start();
                    } else {
                        // Without automatic execution, the rule executor is started for the
                        // created status. The request id then becomes the audit status message.
                        WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, autoRequestId, rb, loginId);
                        executeRule.start();
                        workflowLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);
                        sIMFLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);
                        taskContext.setAuditStatusMessage(autoRequestId.toString());
                    }
                    // ME Tracking for Robo Requests
                    //Count for all the automation execution.
                    try{
                    // Tracking counters are wrapped in their own try, so a failure here cannot
                    // stop the error codes below from being saved.
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                    //Count for poilicy based automation execution.
                    if (robo.isPolicyBasedAutomation()) {
                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.POLICY_BASED_ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                }
                    //Count for Auto Execution
                    if (robo.isAutoExecution()) {
                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.AUTO_ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                    }
                }catch(Exception e){
                    workflowLogger.log(Level.INFO, "Exception occured in ME Tracker");
                    sIMFLogger.log(Level.INFO, "Exception occured in ME Tracker. Error message: "+e.getMessage());
                        e.printStackTrace();
                    }
                    //if errorCode is non-zero
                    if (errorCode != 0) {
                        HashMap errDetailsMap = new HashMap();
                        String oldReqIds = automationObjectsFilter.getOldReqIds();
                        errDetailsMap.put("oldReqIds", oldReqIds);
                        robo.addErrorCode(errorCode);
                        robo.setErrorCodeValues(errorCode, errDetailsMap);
                    }
                    // Saves the collected error codes against the raised request id of the new
                    // request.
                    robo.updateErrorCode(wfRequest.getRaisedRequestId());
                } else {
                    workflowLogger.log(Level.INFO, "As guidlist for the selected task was empty, request was not created for this automationId " + automationId + " ScheduleId " + scheduleId);
                    sIMFLogger.log(Level.INFO, "As guidlist for the selected task was empty, REQUEST WAS NOT CREATED for this automationId " + automationId + " ScheduleId " + scheduleId);
                    // Builds the history row that stands in for a request, using the same
                    // ADSMAutoRequests table and the automation's domain, type, name and
                    // description.
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row automationReqRow = new Row("ADSMAutoRequests");
                    automationReqRow.set("AUTOMATION_ID", automationId);
                    automationReqRow.set("DOMAIN_NAME", robo.getDomainName());
                    automationReqRow.set("OBJECT_TYPE", robo.getSubCategory());
                    automationReqRow.set("AUTOMATION_DESC", robo.getDescription());
                    automationReqRow.set("AUTOMATION_NAME", robo.getSubject());
                    automationReqRow.set("IS_POLICYBASED_AUTOMATION", robo.isPolicyBasedAutomation());
                    // START_TIME and END_TIME come from two separate clock reads, so they can
                    // differ by a millisecond.
                    automationReqRow.set("START_TIME", System.currentTimeMillis());
                    automationReqRow.set("END_TIME", System.currentTimeMillis());
                    automationReqRow.set("STATUS_MESSAGE", "admp.workflow.robo_requester.history.empty_result_request_not_created");
                    dataObject.addRow(automationReqRow);
                    // Fills AUTO_RAISED_ID before the row is added. This lets the id be read next
                    // and used for error codes, notifications and the external source history
                    // link.
                    DataAccess.fillGeneratedValues(dataObject);
                    Long autoRaisedId = (Long) automationReqRow.get("AUTO_RAISED_ID");
                    raisedRequestId = autoRaisedId;
                    CommonUtil.getPersistence().add(dataObject);

                    // The audit status message is a resource key rather than a request id, because
                    // no request was created.
                    taskContext.setAuditStatusMessage("admp.workflow.robo_requester.history.empty_result_request_not_created");

                    //if errorCode is non-zero
                    if (errorCode != 0) {
                        HashMap errDetailsMap = new HashMap();
                        String oldReqIds = automationObjectsFilter.getOldReqIds();
                        errDetailsMap.put("oldReqIds", oldReqIds);
                        robo.addErrorCode(errorCode);
                        robo.setErrorCodeValues(errorCode, errDetailsMap);
                    }
                    // Error codes are saved against the history row's id, because no request id
                    // exists.
                    robo.updateErrorCode(autoRaisedId);

                    NotificationMacro notificationMacro = new AutomationNotificationMacro();
                    if (AutomationUtil.isNotifyEnabledAutomation(automationId)) {
                        String actionName = "";
                        if (robo.isPolicyBasedAutomation()) {
                            // For a policy automation the policy name is treated as a resource
                            // key; otherwise the display name of the action is used.
                            actionName = rb.getString(AutomationUtil.getPolicyNameFromAutomationID(automationId));
                        } else {
                            actionName = AutomationUtil.getActionName(robo.getRequestAction());
                        }

                        File f = new File(System.getProperty("server.home"));
                        String filePath = f.getAbsolutePath();
                        // Points the path at the audit-data folder instead of the bin folder. For
                        // example, a home of C:\App\bin\.. becomes C:\App\audit-data, and
                        // Notification is then appended under it.
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                        filePath += File.separator + "Notification";
                        // Each creator gets a separate storage folder named Technician_ followed
                        // by the login id.
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                        Hashtable ids = new Hashtable();
                        ids.put("automationId", automationId);
                        ids.put("autoRaisedId", autoRaisedId);
                        ids.put("actionName", actionName);
                        ids.put("storageDir", storageDir);
                        ids.put("domainName", robo.getDomainName());
                        ids.put("errorMessage", AutomationUtil.getAutoRequestStatus(autoRaisedId, rb, null));
                        Long requestAction;
                        // The action used for the notification title comes from the first action
                        // map for a non-policy automation. For a policy, it is the first task of
                        // the first instant task set, and an empty list throws here, which ends in
                        // the outer catch.
                        if (!robo.isPolicyBasedAutomation()) {
                            actionDetails = robo.getActionDetailsList();
                            map = actionDetails.get(0);
                            requestAction = (Long) map.get("RequestAction");
                        } else {
                            AutomationPolicy policy = robo.getMgmtPolicy();
                            AdmpTaskSet instantTaskSet = policy.getInstantTaskList().get(0);
                            AdmpTask task = instantTaskSet.getAdmpTaskList().get(0);
                            requestAction = task.getTaskId();
                        }
                        Hashtable wfActionDetails = WorkFlowUtil.getWFActionDetails(requestAction);
                        String actiontile = rb.getString((String) wfActionDetails.get("WF_ACTION_NAME"));
                        HashMap requestDetails = new HashMap();
                        requestDetails.put("admp.workflow.notification.macros.actiontile", actiontile);
                        Long creationTime = System.currentTimeMillis();
                        // A null creator id falls back to 1 for date formatting and for the
                        // notification trigger.
                        if (loginId == null) {
                            loginId = 1L;
                        }
                        notificationMacro.init(ids);
                        //Single Notification for Failed Automation
                        if (AutomationSingleNotify.isAutomationWithSingleNotify(automationId)) {
                            if (robo.isPolicyBasedAutomation()) {
                                AutomationSingleNotify.addSingleNotifyEntryForFailedAutomation(automationId, null, autoRaisedId);
                            } else {
                                AutomationSingleNotify.addSingleNotifyEntryForFailedAutomationNonPolicy(actiontile, autoRaisedId, requestAction);
                            }
                        }
                        // The action time is the current time, formatted for the creator; it is
                        // used as a value in the notification macros.
                        String actionTime = DateTimeUtil.formatDate(creationTime, loginId);
                        requestDetails.put("admp.admin.notification_template.automation.action_time", actionTime);
                        // No object was processed, so the user name, password and manager macros
                        // are filled with empty strings.
                        requestDetails.put("jsp.login.user_name", "");
                        requestDetails.put("admp.common.attrib_disp_name.password", "");
                        requestDetails.put("admp.workflow.notification.macros.Manager", "");
                        ((MgmtNotificationMacro) notificationMacro).setAdditionalDetails(requestDetails);
                        // Each template chosen for this automation is loaded from its JSON details
                        // and attached to the trigger.
                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList(automationId);
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                        for (Long notificationTemplateId : templateList) {
                            JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                            NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                            associatedTemplates.add(notificationTemplate);
                        }
                        NotificationTrigger trigger = new NotificationTrigger(robo.getDomainName(), rb, loginId, notificationMacro, "Automation", robo.getRoboName());
                        trigger.setNotificationTemplates(associatedTemplates);
                        trigger.start();
                    }

                }
                Long dataSourceHistoryId = robo.getDataSourceHistoryId();
                // Links the external data source history entry to the raised request id. That id
                // is the new request's id or the empty-result row's id, as set above.
                ADMPExternalDSHistoryReportUtil.updateExtDSTableColumn("AUTO_RAISED_ID", dataSourceHistoryId, raisedRequestId, robo);
            } else {
                workflowLogger.log(Level.INFO, "Scheduled Automation task cant able to executed as license restriction");
                sIMFLogger.log(Level.INFO, "Scheduled Automation task can't able to executed as license restriction");
            }
        } catch (Exception e) {
            // Any failure after the automation id is resolved is logged and not rethrown as
            // TaskExecutionException, so control still reaches the status update below.
            e.printStackTrace();
            workflowLogger.log(Level.SEVERE, "Exception occurred while executing the automated id: " + automationId + " and exception msg is: " + e.getMessage());
            sIMFLogger.log(Level.SEVERE, "Exception occurred while executing the automated id: " + automationId + " and exception msg is: " + e.getMessage());
        }
        
        // A non-zero starter id in the context's user object marks a run started on demand. Only
        // then is that run's status set to COMPLETED, which happens even after a failure or a
        // licence skip.
        Long startedBy = (Long) taskContext .getUserObject();
        if (startedBy != null && startedBy != 0L) {
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
            runNowObj.updateScheduleStatus(startedBy, scheduleId, "COMPLETED", "", "");
        }

        workflowLogger.log(Level.INFO, "Finished the ScheduledAutomation task............" + scheduleId);
        sIMFLogger.log(Level.INFO, "--------------Finished the ScheduledAutomation task............" + scheduleId+" TaskInstanceID : " + taskContext.getID()+"--------------");
    }

    /**
     * Does nothing, so a run already in progress is not interrupted through this hook.
     */
    public void stopTask() throws TaskExecutionException {
    }
}
