/*
 * Runs one scheduled access certification campaign each time the task engine fires its schedule,
 * and turns it into a workflow request. executeTask finds the campaign from the schedule id and
 * loads it into an ACCObject. It checks the campaign's date window and the licence, resolves the
 * selected objects and creates the request. It then either assigns the request to the certifier
 * with the default assigning rule and sends that rule's notifications, or hands the request to a
 * WFRuleExecutor. When the campaign yields no request, a row is written to ADSMACCRequestHistory
 * instead, and a manual run is marked COMPLETED at the end.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Task to run accessCertificationCampaign defined (Scheduled), Task is triggered by the scheduler registered using this task.
 *          
 */
public class ScheduledACCTask implements Task {

    /**
     * Every milestone is written to both this logger and sIMFLogger, so either log alone can
     * follow a run.
     */
    protected static Logger workflowLogger = Logger.getLogger("WFLogger"); 
    protected static Logger sIMFLogger = java.util.logging.Logger.getLogger("SIMFLogger");

    /**
     * Every step runs inside one catch-all block, so a failure is only printed and never reaches
     * the task engine as a TaskExecutionException. The run-now status update and the closing log
     * lines after the block run whatever happened inside it.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        Row audit_row = taskContext.getAuditRow();
        // Starts at 0 and becomes the campaign creator once the campaign loads. If loading fails,
        // the value stays 0 in the rest of the method.
        Long loginId = 0L;
        // The "Empty" placeholder is used only in the log line below.
        String auditId = (audit_row.get("AUDIT_ID") == null) ? "Empty" : audit_row.get("AUDIT_ID").toString();
        workflowLogger.log(Level.INFO, "Executing the Scheduled Campaign Task... : " +taskContext.getScheduleID() + ",Task ID : " + taskContext.getTaskID() + ", TaskInstanceID : " + taskContext.getID()  + ", and Audit ID : "+auditId);
        workflowLogger.log(Level.INFO, "Executing the campaign task in the thread pool : "+taskContext.getPoolName());
        sIMFLogger.log(Level.INFO,"----------Executing the Scheduled Campaign Task... TaskInstanceID : "+taskContext.getID()+", Schedule Id : "+taskContext.getScheduleID()+ ", Build Number : "+CommonUtil.getBuildNumber()+"----------");
        Long scheduleId = taskContext.getScheduleID();
        // A schedule belongs to a single campaign, and the rest of the task works from the
        // campaign id looked up here.
        Long campaignId = ACCUtil.getCampaignId(scheduleId);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Long autoRequestId = null;
        try{
            DataObject accDataobject = ACCUtil.getACCampaignDO(campaignId);
            ACCObject accRequest = new ACCObject(accDataobject,rb);
            loginId = accRequest.getCreatedBy();
            // Read the clock once so the start and end date checks below compare against the same
            // instant.
            Long currenTime = System.currentTimeMillis();
            boolean canExecute = true;

            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
            // A manual run skips the date window check below. It still needs the licence check.
            boolean isManualRun= runNowObj.getIsManualRun(scheduleId);

            // Scheduled campaign runs only between startDate and EndDate. Past the EndDate the schedule is disabled.
            if(!isManualRun && ((!accRequest.getIsNever() && (currenTime > accRequest.getEndDate())) || currenTime < accRequest.getStartDate())){
                // Example with startDate 1000, endDate 2000 and isNever false. At time 2500 the
                // run is past the end, so the SLA and the scheduler are disabled. At time 500 the
                // run only returns early, because the next line's check fails and the scheduler
                // stays enabled.
                Long taskId = SchedulerUtil.getTaskID("AccessCertification");
                if(!accRequest.getIsNever() && currenTime > accRequest.getEndDate() ){
                    //To Disable Schedule SLA before disable the scheduler
                    Long slaId = accRequest.getSlaId();
                    // An slaId of 0 means the campaign has no SLA to disable. A null slaId would
                    // fail on unboxing here and end in the outer catch.
                    if(slaId != 0){
                        WFSlaUtil.setSlaStatus(slaId,false);
                    }

                   // The SLA is switched off first so it is not left active for a schedule that no
                   // longer fires.
                   SchedulerHandler.enableDisableScheduler(scheduleId, taskId, 4);
                   sIMFLogger.log(Level.INFO,"Access certification campaign is supposed to run in between the scheduled date. So, disabling this campaign scheduler");
                }
                    // Set for both before-start and after-end cases, even though only the
                    // after-end case disables the scheduler.
                    canExecute = false;
            }
            // Both conditions are needed. Without a licence the task does nothing beyond logging
            // and the run-now update.
            if(ACCUtil.isACCLicensed()  && canExecute ){
                // The map may hold a "guidList" entry, an "ObjectIds" entry, both or neither. A
                // missing entry leaves the matching empty list below in place.
                Hashtable<String, ArrayList> guidListMap = RequestExecutionFlow.getUniqueIdsFromObjectSelection(accRequest);
                WorkFlowRequest wfRequest = new WorkFlowRequest();
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
                wfRequest.setDomainName(accRequest.getDomainName());
                workflowLogger.log(Level.INFO,"Access certification campaign  For the domainName :: " +accRequest.getDomainName()+" Created by :: "+loginId);
                sIMFLogger.log(Level.INFO,"Access certification campaign  For the domainName :: " +accRequest.getDomainName()+" Created by :: "+loginId);
                // Starting with empty lists instead of null lets the emptiness check below run
                // even when the map lacks a key.
                ArrayList guidList = new ArrayList();
                ArrayList objectIds = new ArrayList();
                if(guidListMap.get("guidList")!= null) {
                    guidList = guidListMap.get("guidList");
                    accRequest.setSelectedGuids(guidList);
                    wfRequest.setSelectedGuidList(guidList);
                }

                if(guidListMap.get("ObjectIds")!= null) {
                    objectIds = guidListMap.get("ObjectIds");
                    accRequest.setSelectedObjectIdList(objectIds);
                    wfRequest.setSelectedObjectIdList(objectIds);
                }

                // With a selection type other than ALL_OBJECT_SELECTION and no resolved objects,
                // no request is created and autoRequestId stays null. With ALL_OBJECT_SELECTION, a
                // request is created even when both lists are empty.
                if((!accRequest.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION)) && guidList.isEmpty() && objectIds.isEmpty()){
                    accRequest.setErrorMsg("admp.workflow.robo_requester.history.empty_result_request_not_created");
                }else{
                    wfRequest.setAccRequest(accRequest);
                    wfRequest.setPriority(accRequest.getPriority());
                    // autoRequestId can also come back null from createRequest itself, which leads
                    // to the same history path below.
                    autoRequestId = wfRequest.createRequest(accRequest.getCreatedBy(),campaignId,accRequest.getSubject(),accRequest.getDescription(),accRequest.getCategory(),accRequest.getSubCategory());
                }

                // With no request id, the run is recorded only as a history row with a null
                // REQUEST_ID and as an audit status message.
                if(autoRequestId == null){
                    workflowLogger.log(Level.INFO,"As guidlist for the selected task was empty, request was not created for this campaignId "+campaignId +" ScheduleId " +scheduleId);
                    sIMFLogger.log(Level.INFO,"As guidlist for the selected task was empty, REQUEST WAS NOT CREATED for this campaignId "+campaignId +" ScheduleId " +scheduleId);

                    String errorMsg = accRequest.getErrorMsg();
                    JSONObject campaignDetails = new JSONObject();
                    campaignDetails.put("ObjectType", accRequest.getObjectType());
                    campaignDetails.put("Domain", accRequest.getDomainName());
                    campaignDetails.put("CampaignDesc", accRequest.getDescription());
                    campaignDetails.put("CampaignName", accRequest.getCampaignName());
                    campaignDetails.put("ClosingAction", accRequest.getClosingAction());
                    campaignDetails.put("CreatedBy", HelpdeskUtil.getName(accRequest.getCreatedBy()));
                    campaignDetails.put("CertifierType", accRequest.getCertifierType());
                    campaignDetails.put("Certifier", HelpdeskUtil.getName(accRequest.getCertifierId()));
                    // The expiration value is wrapped in a JSONObject so it is stored as nested
                    // JSON inside CAMPAIGN_DETAILS, not as a plain string.
                    campaignDetails.put("expiration", new JSONObject(accRequest.getExpiration()));

                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row accReqRow = new Row("ADSMACCRequestHistory");
                    accReqRow.set("CAMPAIGN_ID", campaignId);
                    accReqRow.set("REQUEST_ID", autoRequestId);
                    accReqRow.set("CAMPAIGN_DETAILS", campaignDetails);
                    // START_TIME and END_TIME are set to the moment of writing, because no request
                    // ever ran.
                    accReqRow.set("START_TIME", System.currentTimeMillis());
                    accReqRow.set("END_TIME", System.currentTimeMillis());
                    // An empty error, or one equal to the localised empty-entitlement text, is
                    // stored as the generic unable-to-raise key. Any other error text is stored as
                    // it is.
                    accReqRow.set("STATUS_MESSAGE", (errorMsg.isEmpty() || errorMsg.equalsIgnoreCase(rb.getString("admp.auto.acc.empty_entitlement_task_message"))) ? "admp.auto.acc.unable_to_raise_request" : errorMsg);

                    dataObject.addRow(accReqRow);
                    CommonUtil.getPersistence().add(dataObject);
                    // Unlike the history row, the audit message keeps the empty-entitlement text
                    // when that is the error. Only an empty error is replaced by the generic key.
                    taskContext.setAuditStatusMessage(errorMsg.isEmpty() ? "admp.auto.acc.unable_to_raise_request" : errorMsg);
                }else{
                    workflowLogger.log(Level.INFO,"Request Id for the given inputs "+accRequest.getActionDetailsList()+" is " +autoRequestId);
                    sIMFLogger.log(Level.INFO,"Request Id for the given inputs "+accRequest.getActionDetailsList()+" is " +autoRequestId);

                    Integer certifierType = accRequest.getCertifierType();
                    // For an HDT_CERTIFIER campaign, the request goes straight to the certifier
                    // through the default ACC assigning rule. Any other certifier type goes
                    // through the campaign's own certification rule.
                    if(certifierType.equals(ACCConstants.HDT_CERTIFIER)){
                        Long defaultRuleId = WFAssigningRuleUtil.getRuleId(ACCConstants.DEFAULT_ACC_RULE);

                        Properties properties = new Properties();
                        properties.setProperty("CLASSTYPE", "USER");
                        properties.setProperty("LOGIN_ID", accRequest.getCertifierId().toString());
                        ArrayList<Properties> technicianList=new ArrayList<Properties>();
                        // The Properties object is added before its LOGIN_ID may be changed below.
                        // Since the list holds that same object, the change still reaches the
                        // assignment.
                        technicianList.add(properties);

                        boolean isExecutor = WorkFlowUserHandler.isTechnician("COMMITTER", accRequest.getCertifierId());
                        if(!isExecutor){
                            // A certifier who is not a COMMITTER technician is swapped for the
                            // admin login, so the request is always assigned to someone who can
                            // act on it.
                            properties.setProperty("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID.toString());
                        }

                        // The SLA is attached before the request is assigned.
                        WFSlaHandler.addOrUpdateSLaForRequest(wfRequest.getRequestId(), rb);

                        WFAssigningRuleUtil.assignRequestToTechnician(technicianList, false, wfRequest.getRequestId(), defaultRuleId, (long) WorkFlowUtil.WORKFLOW_STATUS_CREATED);

                        //get the associated templates of the assigning Rule and Trigger the notification
                        JSONArray notificationTemplateIds = WFAssigningRuleUtil.getNotificationTemplateIds(defaultRuleId, (long) WorkFlowUtil.WORKFLOW_STATUS_CREATED, false);
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList();

                        // A null template list means no notification is sent on this path. The
                        // request is still assigned.
                        if(notificationTemplateIds != null){
                            int length = notificationTemplateIds.length();
                            for (int index =0; index <length; index++){
                                Long notificationTemplateId = notificationTemplateIds.getLong(index);
                                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                associatedTemplates.add(notificationTemplate);
                            }

                            NotificationMacro macro =  new WFNotificationMacro();
                            // The macro is set up with the request id, the created trigger and the
                            // open workflow status, so template placeholders resolve against this
                            // request.
                            Hashtable macroDetailsMap = new Hashtable();
                            macroDetailsMap.put("requestId", autoRequestId);
                            macroDetailsMap.put("triggerId", (long) WorkFlowUtil.WORKFLOW_STATUS_CREATED);
                            macroDetailsMap.put("domainName", accRequest.getDomainName());
                            macroDetailsMap.put("isWorkFlow", true);
                            macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN);
                            macro.init(macroDetailsMap);

                            WFViewRequest wfviRequest = new WFViewRequest(autoRequestId, rb);
                            // Only the first instant task set is read, and it must exist. An empty
                            // list throws, and that exception ends in the outer catch.
                            WFTaskSet instantTaskSet = wfviRequest.getInstantTaskSetList().get(0);
                            // inputParams is shared by every task in the loop and is passed to the
                            // trigger after the loop, so whatever the last iteration leaves in it
                            // is what the trigger receives.
                            Map inputParams = new HashMap();

                            ArrayList<Properties> taskPropList = new ArrayList<Properties>();
                            int taskListSize = instantTaskSet.getAdmpTaskList().size();
                            for(int index=0;index < taskListSize; index++){
                                ArrayList attributelist = new ArrayList();
                                ArrayList resultList = new ArrayList();
                                ArrayList reportFileName = new ArrayList();
                                Hashtable multipleValuesSids = new Hashtable();

                                WFTask task = instantTaskSet.getAdmpTaskList().get(index);
                                // Fills attributelist, resultList, inputParams, multipleValuesSids
                                // and reportFileName for this task. At least one entry must land
                                // in attributelist and resultList, because get(0) is read from
                                // both below.
                                WorkFlowUtil.getInputParams(autoRequestId, wfviRequest, rb,  loginId, attributelist, resultList, inputParams, multipleValuesSids,reportFileName, task);

                                // Example: a group revoke action from the O365 revoke set gets
                                // "GROUP_ID", and any other O365 revoke action gets "OBJECT_ID".
                                // Every action outside that set keeps ReportsUtil.TABLE_KEY.
                                String tableKey = ReportsUtil.TABLE_KEY;
                                if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(task.getRequestActionId())){
                                    if(ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(task.getRequestActionId())) {
                                        tableKey = "GROUP_ID";
                                    }
                                    else {
                                        tableKey = "OBJECT_ID";
                                    }
                                }
                                inputParams.put("tableKey", tableKey);

                                ArrayList columnList = task.getColumnList();
                                WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                                Long requestAction = task.getRequestActionId();
                                if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)){
                                    String m365AccountName = "";
                                    // The M365 account name is looked up only in access
                                    // certification mode. In any other mode it stays empty.
                                    if(wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                                        m365AccountName = ACCUtil.getM365AccountName(wfviRequest.getCampaignId());
                                    }
                                    WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList,multipleValuesSids,loginId, m365AccountName);
                                }else {
                                    WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                }
                                // ReportResultUtil is reached by reflection and its static methods
                                // are called with a null target. The O365 customisation runs
                                // before the general multi-value customisation on the same
                                // multipleValuesSids table.
                                Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
                                Method getCustomizedO365Values = objPropsClassName.getMethod("getCustomizedO365Values", new Class[]{Hashtable.class ,AdventNetResourceBundle.class});
                                getCustomizedO365Values.invoke(null, new Object[]{multipleValuesSids , rb});
                                Method getCustomizedMultipleValues = objPropsClassName.getMethod("getCustomizedMultipleValues", new Class[]{Hashtable.class });
                                getCustomizedMultipleValues.invoke(null, new Object[]{multipleValuesSids});

                                Properties taskProperties = new Properties();
                                taskProperties.put("attributeList", attributelist.get(0));
                                taskProperties.put("resultList", resultList.get(0));
                                taskProperties.put("multipleValuesSids", multipleValuesSids);
                                taskProperties.put("taskId", task.getReqMonitorTaskId());
                                // requestType and inputDetails are removed from the shared map,
                                // not just read, so each task's Properties gets its own values and
                                // none carry over to the next task or to the trigger.
                                taskProperties.put("requestType", inputParams.remove("requestType"));
                                taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                                taskPropList.add(taskProperties);
                            }
                            NotificationTrigger trigger =  new NotificationTrigger(accRequest.getDomainName(),rb,loginId,macro, "Workflow", accRequest.getCampaignName(), taskPropList, inputParams);
                            trigger.setNotificationTemplates(associatedTemplates);
                            // On this path the audit status message is never set, unlike the rule
                            // executor path.
                            trigger.start();
                        }
                    }else{
                        // The campaign's certification rule decides assignment and notification
                        // for the created request.
                        WFRuleExecutor executeRule = new WFRuleExecutor((Integer) WorkFlowUtil.WORKFLOW_STATUS_CREATED, autoRequestId, rb, accRequest.getCreatedBy(), false,accRequest.getCertificationRuleId());
                        executeRule.start();
                        workflowLogger.log(Level.INFO,"Created the Request and notified for the Request ID:" +autoRequestId+" for the scheduleId " +scheduleId);
                        sIMFLogger.log(Level.INFO,"Created the Request and notified for the Request ID:" +autoRequestId+" for the scheduleId " +scheduleId);
                        taskContext.setAuditStatusMessage(autoRequestId.toString());
                    }

                    // mark that user-defined workflows exist
                    Class dataProviderClass = Class.forName("com.adventnet.sym.adsm.common.webclient.admin.AdminUtil");
                    Class[] params = new Class[2];
                    params[0] = String.class;
                    params[1] = Boolean.class;
                    Method setRefValue= dataProviderClass.getMethod("setRefValue", params);
                    setRefValue.invoke(null, new Object[]{"HAS_USER_DEFINED_WORKFLOWS", true});

                    // An error text recorded on accRequest while the request was created is copied
                    // onto the history row for this request id. If no row matches, the update
                    // changes nothing.
                    if(!accRequest.getErrorMsg().isEmpty()){
                        UpdateQuery updateQuery = new UpdateQueryImpl("ADSMACCRequestHistory");
                        updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMACCRequestHistory","REQUEST_ID"), autoRequestId, 0));
                        updateQuery.setUpdateColumn("STATUS_MESSAGE",accRequest.getErrorMsg());
                        CommonUtil.getPersistence().update(updateQuery);
                    }

                    //update feature counts for module me tracker
                    try {
                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.CERTIFICATION_CAMPAIGN_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED , 1L, loginId, false, false);
                    }catch(Exception e) {
                        workflowLogger.log(Level.INFO,"Exception occured in ME Tracker");
                        sIMFLogger.log(Level.INFO,"Exception occured in ME Tracker. Error message: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            // The exception is printed, then execution continues to the run-now update below, so a
            // failed run is still marked COMPLETED.
            e.printStackTrace();
        }
        // The user object holds the login of whoever started a manual run. When it is null or 0
        // the run was scheduled and no run-now status is updated.
        Long startedBy = (Long)taskContext.getUserObject();
        if(startedBy!=null && startedBy!=0){
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
        runNowObj.updateScheduleStatus(startedBy,scheduleId,"COMPLETED","","");
    }
        workflowLogger.log(Level.INFO,"Finished the access certification campaign. Schedule Id : "+scheduleId);
        sIMFLogger.log(Level.INFO,"--------------Finished the certification campaign. Schedule Id : "+scheduleId+" TaskInstanceID : "+taskContext.getID()+"--------------");

    }

    /**
     * The empty body means a stop request has no effect, and a campaign already running is not
     * interrupted.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
