/*
 * Runs a monitored request task's bulk directory action on a background thread and writes each
 * object's outcome back to that task's result rows. commitReqMonitorFollowRequestTask resolves the
 * module name, domain and report details, then starts ReqMonitorFollowCommitAction and returns at
 * once. The thread loads the task and its result rows into actionDetailsHistoryDO and builds one
 * Properties map per target object. It then audits the request and runs the bulk action, and the
 * per-object callbacks (postADActions, auditFailedObjects) update the rows in memory.
 * completeADActions persists everything, may trigger a sync, and starts the orchestration and
 * notification threads; the listener fields are the state that all these steps share.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class WorkFlowBulkCommitListener extends WorkFlowCommitListener {

    /**
     * Set by the action constructor from the request row's SUB_CATEGORY column; getDomainName,
     * getObjectName and getObjectOUName branch on it and call compareTo on it, so it must be
     * non-null before they run.
     */
    protected Integer subcategoryId = null;
    protected Integer categoryId = null;
    protected ObjectClass objectClass = null;
    /**
     * Criteria matching ReqMonitorTaskResultDetails rows of the current task, built in run;
     * updateTaskResultDetails and auditFailedObjects call and() on it, so it must be assigned
     * before either is called.
     */
    protected Criteria reqMonitorCrti = null;
    protected HashMap inputDetails = null;
    protected Long reqActionId = null;
    protected Integer objectId = null;
    /**
     * Distinct domain names collected from per-object results; completeADActions passes the list
     * to initiateSync when a post sync is needed.
     */
    protected ArrayList domains = new ArrayList();
    /**
     * Task id that the action constructor writes here, so run and completeADActions read the same
     * value.
     */
    protected Long reqMonitorTaskId = null;
    /**
     * Starts empty so that the lookup in commitReqMonitorFollowRequestTask runs whenever the input
     * gives no domain.
     */
    protected String domainName = "";
    /**
     * The task row joined with its result detail rows, loaded in run; per-object updates change it
     * only in memory until completeADActions persists it.
     */
    protected DataObject actionDetailsHistoryDO = null;

    @Override
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        WorkFlowCommitListener.out.log(Level.INFO, " Inside commit listener commit request called.: requestid " + requestId + "loginId :" + loginId + " inputdetails " + inputDetails);
        // Assigns the shared static bundle, so every listener instance uses the bundle of the
        // latest call from this point on.
        WorkFlowBulkCommitListener.rb = rb;
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        // A set productName always wins; otherwise the request mode picks the resource key, for
        // example mode 3 gives the REST API label, and a mode outside 0 to 4 leaves moduleName as
        // it was.
        if (productName == null) {
            if (requestMode.longValue() == 2L) {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
            } else if (requestMode.longValue() == 3L) {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
            } else if (requestMode.longValue() == 1L) {
                moduleName = rb.getString("admp.auto.automation.heading.automation");
            } else if (requestMode.longValue() == 0L) {
                moduleName = rb.getString("admp.home.feature.heading.workflow");
            } else if (requestMode.longValue() == 4L) {
                moduleName = rb.getString("admp.auto.acc.heading");
            }
        } else {
            moduleName = productName;
        }
        inputDetails.put("MODULE_NAME", moduleName);
        // Defaults REPORT_ID to Integer 0, which the audit step in run needs because it casts this
        // value to Integer.
        if (inputDetails.get("REPORT_ID") == null) {
            inputDetails.put("REPORT_ID", 0);
        }
        if (inputDetails.get("DOMAIN_NAME") != null) {
            domainName = inputDetails.get("DOMAIN_NAME").toString();
        }

        // Falls back to the domain stored for the request and writes it back into inputDetails, so
        // later readers of DOMAIN_NAME see the resolved value.
        if (domainName == null || domainName.isEmpty()) {
            domainName = AutomationUtil.getDomainNameForRequestId(requestId);
            inputDetails.put("DOMAIN_NAME", domainName);
        }
        // The bulk run and the listeners' own directory calls act as the login running the task.
        this.loginId = loginId;
        authObject = new ADMPAuthObject(loginId);
        // Uses the inherited reportId field, not the REPORT_ID entry just defaulted in
        // inputDetails.
        Row reportRow = ReportHandler.getReportDetailsRow(reportId);
        initDetailsForBulk(reportRow, false);
        // The heavy work runs on this thread, so the caller returns before any object has been
        // processed.
        ReqMonitorFollowCommitAction action = new ReqMonitorFollowCommitAction(requestId, reqMonitorTaskId, loginId, this, inputDetails, rb);
        action.start();
    }

    /**
     * Background worker that holds no per-task state of its own beyond loginId and the bundle; the
     * constructor copies the request, task and input into the enclosing listener's fields, which
     * the listener's callbacks then read.
     */
    protected class ReqMonitorFollowCommitAction extends Thread {

        private Long loginId = null;
        private AdventNetResourceBundle rb = null;
        WorkFlowBulkCommitListener listener;

        public ReqMonitorFollowCommitAction(Long commitRequestId, Long reqMonitorTaskID, Long loginId, WorkFlowBulkCommitListener listener, HashMap inputDetail, AdventNetResourceBundle rb) {
            requestId = commitRequestId;
            this.loginId = loginId;
            reqMonitorTaskId = reqMonitorTaskID;
            inputDetails = inputDetail;
            this.rb = rb;
            this.listener = listener;
            // Reads the request row in the constructor, on the caller's thread; if there is no
            // row, subcategoryId and categoryId keep their earlier values.
            Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
            if (row != null) {
                subcategoryId = (Integer) row.get("SUB_CATEGORY");
                categoryId = (Integer) row.get("CATEGORY");
            }
            super.setName("ReqMonitorFollowCommitActionThread");
        }

        /**
         * Loads the task row and its result detail rows in one query; on any failure it prints the
         * trace and returns null.
         */
        private DataObject initRequiredDataObject() {
            DataObject dataObject = null;
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
                query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskResultDetails",
                        new String[]{"REQ_MONITOR_TASK_ID"},
                        new String[]{"REQ_MONITOR_TASK_ID"},
                        2));
                dataObject = CommonUtil.getPersistence().get(query);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return dataObject;
        }

        @Override
        public void run() {
            // Stored on the listener rather than locally, because updateTaskResultDetails,
            // auditFailedObjects and completeADActions all edit this same object.
            actionDetailsHistoryDO = initRequiredDataObject();
            if (actionDetailsHistoryDO == null) {
                commitStatus = "error";
                isCompleted = true;
                return;
            }
            try {
                Row reqAction = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),
                        reqMonitorTaskId, 0));
                if (reqAction != null) {
                    reqActionId = (Long) reqAction.get("REQUEST_ACTION");
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            // Without a request action id the task has nothing to run, so the else branch only
            // marks the listener completed.
            if (reqActionId != null) {
                ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);
                // The first entry of the commit column list carries the base table name, which
                // decides both the table joined for result rows and the object class.
                HashMap columnHeader = (HashMap) columnList.get(0);
                baseTableName = (String) columnHeader.get("TABLE_NAME");
                addingManagerDnColumn(columnList, baseTableName);
                // Builds the per-object Properties maps before the audit and bulk action, since
                // both work on the lists that addObjectToList fills.
                addReqMonitorTaskGUIDResultToListener(reqMonitorTaskId, columnList, baseTableName);
                Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
                attributeList = getAttributeList();
                objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
                objectId = objectClass.getId();
                try {
                    auditDataObj = getDOForCurrentThread();
                    String hostId = System.getProperty("user.name");
                    ArrayList objectIds = getObjIdList();
                    // Registers the target objects for update; endTableUpdateQueue in
                    // completeADActions ends this registration.
                    queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
                    // SUB_CATEGORY_NAME holds a resource key, so it is localized here before it
                    // goes into the audit.
                    String subCategoryName = rb.getString((String) inputDetails.get("SUB_CATEGORY_NAME"));
                    reqMonitorCrti = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                    // mask the auth token before it goes into the audit
                    if (authTokenUsed != null) {
                        // Keeps the first four characters and characters 31 to 35, and replaces
                        // the rest with a fixed mask.
                        authTokenUsed = authTokenUsed.substring(0, 4) + "******************" + authTokenUsed.substring(31, 36);
                    }
                    // Maps the computer-specific custom script action key to the generic custom
                    // script key before it is written to the audit.
                    if (inputDetails.get("WF_ACTION_NAME").equals("admp.reports.report_actions.create_request.options.computer_custom_script")) {
                        inputDetails.put("WF_ACTION_NAME", "admp.reports.report_actions.create_request.options.custom_script");
                    }
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID"))), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId, authTokenUsed);
                    // The audit is persisted before any object is changed, so the audit id
                    // collected below already refers to a stored record.
                    CommonUtil.getPersistence().update(auditDataObj);
                    auditIdList.add(audit_id);
                    if (!orchAuditObjectIdList.contains(audit_id)) {
                        orchAuditObjectIdList.add(audit_id);
                    }
                    // Batch name is unique per run by its millisecond timestamp.
                    inputDetails.put("batchName", "ADMP_Export_" + System.currentTimeMillis());
                    WorkFlowCommitListener.out.log(Level.INFO, " resultList for comiiting :" + modifyObjectsList);
                    inputDetails.put("REQUEST_MODE", requestMode);
                    inputDetails.put("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                    listener.setDomainName(domainName);
                    listener.setNativeProps();
                    // Objects already rejected while being loaded, for example by fillAuthValues,
                    // are written as failed before the bulk action runs; a null common message
                    // means each object's own STATUS is used.
                    if (!failedObjectsList.isEmpty()) {
                        auditFailedObjects(null, failedObjectsList);
                    }
                    String message = doBulkMgmtAction();
                    // A non-empty message means the bulk action failed as a whole, so every object
                    // in modifyObjectsList is marked failed with that message.
                    if (message != null && !message.isEmpty()) {
                        setCommonErrorMessage(message);
                        auditFailedObjects(message, modifyObjectsList);

                    }
                    completeADActions();

                    // completeADActions sets the completed flag before returning, also when it
                    // fails, so this loop exits at once; otherwise it polls every two seconds.
                    while (!listener.isCompleted()) {
                        Thread.sleep(2000);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure in the audit, action or completion steps leaves commitStatus as
                    // error and stops the thread without retrying.
                    commitStatus = "error";
                    isCompleted = true;
                    System.out.println("Error occured while updating the results of the executed task");
                }
            } else {
                isCompleted = true;
            }
        }

    }

    /**
     * Does nothing in this listener, so the call from run prepares no native properties.
     */
    @Override
    public void setNativeProps() {
    }

    /**
     * Finds the current task's result row for the object's OBJECT_GUID and records the message and
     * a success flag taken from errorOccurred, not from the message text.
     */
    public void updateTaskResultDetails(Properties userProp, String message) {

        try {
            String guid = (String) userProp.get("OBJECT_GUID");
            Criteria reqResultDetailsCriteria = reqMonitorCrti.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
            Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);
            autoReqResultGuidRow.set("MESSAGE", message);
            autoReqResultGuidRow.set("IS_SUCCESS", !errorOccurred);
            actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the object's domain once; a missing domain key yields null, which is then kept as one
     * entry.
     */
    public void addDomainToDomainsList(Properties userProp) {
        String resultDomainName = getDomainName(userProp, subcategoryId);
        if (!domains.contains(resultDomainName)) {
            domains.add(resultDomainName);
        }
    }

    /**
     * Per-object callback after the directory change; it turns the object's NativeError into a
     * message, updates that object's result row, and then runs the post actions.
     */
    @Override
    public void postADActions(Properties result) {
        try {
            Properties adAttributeDetails = (Properties) result.get("adAttributeDetails");
            addDomainToDomainsList(result);
            StringBuffer message = new StringBuffer();
            try {
                String relativeDistinguishedName = (String) result.get("relativeDistinguishedName");
                NativeError nativeError = (NativeError) result.get("ErrorHandler");
                // handleError throwing a LocalizedException is how a failed change shows up; with
                // no exception the message stays empty.
                ADHandler.handleError(nativeError, relativeDistinguishedName);
            } catch (LocalizedException e) {
                message = new StringBuffer(e.getMessage(rb));
            } catch (Exception ex) {
                // Other exceptions produce the error text from the password reset resource key
                // followed by the exception message.
                message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd")
                        + ex.getMessage());
            }
            // Only an empty message gets the success text, so a failure message is never
            // overwritten.
            if (message.length() == 0) {
                message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
            }
            updateTaskResultDetails(result, message.toString());
            doPostActions(result, adAttributeDetails);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the run in a fixed order: merge and write objects, end the update queue, optionally
     * sync, persist the audit and task rows, mark completed, then start the orchestration and
     * notification threads.
     */
    @Override
    public void completeADActions() {
        mergeDataObjects();
        Hashtable auditDO = new Hashtable<>();
        try {
            updateObjects();
            endTableUpdateQueue();
            if (isPostSyncNeeded) {
                resultTableName = "ADSMWorkFlowResult";
                // generationId is a random value from 0 up to 999999999, set only when a post sync
                // runs.
                SecureRandom randomGenerator = new SecureRandom();
                generationId = (long) randomGenerator.nextInt(1000000000);
                initiateSync(domains, attributeList, Boolean.TRUE);
                syncCompleted();
            }
            // Clears RESULT_STATUS and persists both the audit object and the task data object,
            // which also stores every per-object result row edited during the run.
            Row taskMonitorRow = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", reqMonitorCrti);
            if (taskMonitorRow != null) {
                taskMonitorRow.set("RESULT_STATUS", "");
                actionDetailsHistoryDO.updateRow(taskMonitorRow);
                auditDO.put("auditDO", auditDataObj);
                CommonUtil.getPersistence().update(auditDataObj);
                CommonUtil.getPersistence().update(actionDetailsHistoryDO);
            }
            // Setting isCompleted releases the polling loop in run; it is set before the
            // notification step, so a failure in that step leaves it true.
            isCompleted = true;
            continueAction = false;
            sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + reportId + " :: 1018");
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUNameMap, objClass.getId(), nameVsDetails, loginId, reportId, actionIdList, domainName, rb);
            orchestrationTrigger.start();
            // send the automation notification
            NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
            if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                // The regex matches a backslash, bin, a backslash and any two characters; for
                // example X:\app\bin\.. becomes X:\app\audit-data, and the Notification folder is
                // added after it.
                filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                filePath = filePath + File.separator + "Notification";
                // Each technician gets a separate storage folder under the Notification path,
                // named from the login id.
                String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                NotificationMacro notificationMacro = new AutomationNotificationMacro();
                auditDO.put("objectId", objectId);
                auditDO.put("auditObjectIdList", auditObjectIdList);
                auditDO.put("list", nameVsDetails);
                auditDO.put("storageDir", storageDir);
                auditDO.put("reportId", reportId);
                auditDO.put("automationId", macro.getIds().get("automationId"));
                auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                auditDO.put("requestId", macro.getIds().get("requestId"));
                auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
                auditDO.put("reqTaskId", reqMonitorTaskId);
                auditDO.put("domainName", domainName);
                auditDO.put("actionName", actionName);
                notificationMacro.init(auditDO);
                ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                // Builds a NotificationTemplate for each template id chosen for the automation, in
                // the order the list returns them.
                for (Long notificationTemplateId : templateList) {
                    JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                    NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                    associatedTemplates.add(notificationTemplate);
                }
                String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));
                NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
                trigger.setNotificationTemplates(associatedTemplates);
                trigger.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!isCompleted) {
                commitStatus = "error";
                isCompleted = true;
            }
        }

    }

    /**
     * Reads the domain from a different attribute key for each subcategory pair 1/11, 2/12, 3/13
     * and 4/14; any other subcategory returns an empty string, and a missing key returns null.
     */
    protected String getDomainName(Properties details, Integer subcategoryId) {
        String domainName = "";
        // Keys are Integer objects, matching the Integer attribute ids that
        // addReqMonitorTaskGUIDResultToListener uses when it fills the map.
        if ((subcategoryId.compareTo(1) == 0) || (subcategoryId.compareTo(11) == 0)) {
            domainName = (String) details.get(1143);
        } else if ((subcategoryId.compareTo(2) == 0) || (subcategoryId.compareTo(12) == 0)) {
            domainName = (String) details.get(2021);
        } else if ((subcategoryId.compareTo(3) == 0) || (subcategoryId.compareTo(13) == 0)) {
            domainName = (String) details.get(3016);
        } else if (subcategoryId.compareTo(4) == 0 || (subcategoryId.compareTo(14) == 0)) {
            domainName = (String) details.get(10048);
        }
        return domainName;
    }

    /**
     * Tries the subcategory's name keys in order and goes to the next key when the previous lookup
     * gave an empty value; subcategories outside the four pairs return an empty string.
     */
    protected String getObjectName(Properties details, Integer subcategoryId) {
        String objName = "";
        if ((subcategoryId.compareTo(1) == 0) || (subcategoryId.compareTo(11) == 0)) {
            objName = getValue(details, new Integer(1006));
            if (objName == "") {
                objName = getValue(details, new Integer(1010));
            }
            if (objName == "") {
                objName = getValue(details, new Integer(17004));
            }
        } else if ((subcategoryId.compareTo(2) == 0) || (subcategoryId.compareTo(12) == 0)) {
            objName = getValue(details, new Integer(2047));
            if (objName == "") {
                // For subcategories 2 and 12 the second try derives the name from the DN value,
                // and an empty DN gives an empty name.
                String dn = getValue(details, new Integer(2003));
                objName = dn.isEmpty() ? "" : DirectoryObjectUtil.getNameFromDN(dn);
            }
            if (objName == "") {
                objName = getValue(details, new Integer(18002));
            }
        } else if ((subcategoryId.compareTo(3) == 0) || (subcategoryId.compareTo(13) == 0)) {
            objName = getValue(details, new Integer(3001));
            if (objName == "") {
                objName = getValue(details, new Integer(3032));
            }
        } else if (subcategoryId.compareTo(4) == 0 || (subcategoryId.compareTo(14) == 0)) {
            objName = getValue(details, new Integer(10008));
        }
        return objName;
    }

    /**
     * Extracts the OU from the DN attribute of the object's subcategory; other subcategories
     * return an empty string.
     */
    protected String getObjectOUName(Properties details, Integer subcategoryId) {
        String ouName = "";
        if ((subcategoryId.compareTo(1) == 0) || (subcategoryId.compareTo(11) == 0)) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(details, new Integer(1004)));
        } else if ((subcategoryId.compareTo(2) == 0) || (subcategoryId.compareTo(12) == 0)) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(details, new Integer(2003)));
        } else if ((subcategoryId.compareTo(3) == 0) || (subcategoryId.compareTo(13) == 0)) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(details, new Integer(3020)));
        } else if (subcategoryId.compareTo(4) == 0 || (subcategoryId.compareTo(14) == 0)) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(details, new Integer(10004)));
        }
        return ouName;
    }

    /**
     * Later checks overwrite earlier ones, so when several keys are present the last one wins;
     * with both 1251 and 2065 set, the value of 2065 is returned, and null is returned when none
     * is set.
     */
    protected String getManagerDn(Properties result) {
        String managerDN = null;
        if (result.get(1251) != null) {
            managerDN = (String) result.get(1251);
        }
        if (result.get(3040) != null) {
            managerDN = (String) result.get(3040);
        }
        if (result.get(2065) != null) {
            managerDN = (String) result.get(2065);
        }
        if (result.get(10071) != null) {
            managerDN = (String) result.get(10071);
        }
        return managerDN;
    }

    /**
     * After the base audit, marks each object's result row as failed, using its own STATUS when
     * present and otherwise the common message.
     */
    @Override
    public void auditFailedObjects(String commonMessage, ArrayList<Properties> failedObjectsList) {
        super.auditFailedObjects(commonMessage, failedObjectsList);
        try {
            for (Properties result : failedObjectsList) {
                String guid = (String) result.get("OBJECT_GUID");
                String resultDomainName = getDomainName(result, subcategoryId);
                // Failed objects also add their domain, so a post sync covers domains that only
                // had failures.
                if (!domains.contains(resultDomainName)) {
                    domains.add(resultDomainName);
                }
                Criteria reqResultDetailsCriteria = reqMonitorCrti.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
                Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);
                String message = (String) result.getOrDefault("STATUS", commonMessage);
                autoReqResultGuidRow.set("MESSAGE", message);
                autoReqResultGuidRow.set("IS_SUCCESS", false);
                actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
            }
            // The flag is set on both the normal and the exception path, so it is always true once
            // this method returns.
            isFailedObjectAuditCompleted = true;
        } catch (Exception e) {
            isFailedObjectAuditCompleted = true;
            e.printStackTrace();
        }
    }

    /**
     * Loads every result row of the task joined to the object details table, turns each row into a
     * Properties map keyed by Integer attribute id, and hands it to addObjectToList.
     */
    protected void addReqMonitorTaskGUIDResultToListener(Long reqMonitorTaskID, ArrayList<HashMap> columnList, String detailsTableName) {
        /* Azure objects (O365Users, O365Groups) are joined on their OBJECT_ID / GROUP_ID
         * instead of OBJECT_GUID. */

        Connection connection = null;
        DataSet dataSet = null;
        try {
            String objectGUID;
            // The join column depends on the details table: O365Users uses OBJECT_ID, O365Groups
            // uses GROUP_ID, and every other table uses OBJECT_GUID.
            if (detailsTableName.equalsIgnoreCase("O365Users")) {
                objectGUID = "OBJECT_ID";
            } else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
                objectGUID = "GROUP_ID";
            } else {
                objectGUID = "OBJECT_GUID";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, objectGUID));
            // Reads UNIQUE_ID from the baseTableName field under the alias OBJECT_UNIQUE_ID; run
            // sets that field to the same table it passes here.
            query.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID", "OBJECT_UNIQUE_ID"));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                // MESSAGE is skipped here, so no MESSAGE column is selected from the details
                // table.
                if (!columnName.equalsIgnoreCase("MESSAGE")) {
                    query.addSelectColumn(Column.getColumn(detailsTableName, columnName));
                }
            }
            query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{objectGUID}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // Read once per load, before the row loop; fillAuthValues depends on this flag for
            // every object.
            isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            while (dataSet.next()) {
                Properties resultMap = new Properties();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // The id column is copied under the OBJECT_GUID key whatever the table, so the
                    // later result row lookups by OBJECT_GUID also work for O365 objects.
                    if (columnName.equals("OBJECT_GUID") || columnName.equals("OBJECT_ID") || columnName.equals("GROUP_ID")) {
                        resultMap.put("OBJECT_GUID", (String) dataSet.getValue(columnName));
                    }
                    // Null column values are left out, and all other values are stored as strings
                    // under their attribute id.
                    if (dataSet.getValue(columnName) != null) {
                        Object obj = dataSet.getValue(columnName);
                        resultMap.put(attributeIdd, obj.toString());
                    }
                }
                String objectDN = getObjectDN(resultMap);
                resultMap.put("distinguishedName", objectDN);
                // The relative DN is computed against the listener's domainName, which must
                // already be resolved when this runs.
                resultMap.put("relativeDistinguishedName", DirectoryObjectUtil.getRelativeDN(objectDN, domainName));
                resultMap.put("UNIQUE_ID", dataSet.getAsLong("OBJECT_UNIQUE_ID"));
                fillAuthValues(resultMap, objectDN);
                addObjectToList(resultMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are closed even when the query or the row loop throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Same rule as getManagerDn: the last key present wins, so 10004 beats 2003, then 3020, then
     * 1004, and null means no DN attribute was loaded.
     */
    protected String getObjectDN(Properties result) {

        String objectDN = null;

        if (result.get(1004) != null) {
            objectDN = (String) result.get(1004);
        }

        if (result.get(3020) != null) {
            objectDN = (String) result.get(3020);
        }

        if (result.get(2003) != null) {
            objectDN = (String) result.get(2003);
        }

        if (result.get(10004) != null) {
            objectDN = (String) result.get(10004);
        }

        return objectDN;
    }

    /**
     * Sets isValid, and STATUS when access is denied, on the object's map; addObjectToList is
     * called after this and receives the result.
     */
    protected void fillAuthValues(Properties resultMap, String objectDN) {
        try {
            Boolean isAuthorized = false;
            String statusMessage = "";
            // Checks apply only when automation execution is enabled for the request, OU-based
            // delegation is on, and the module name equals the automation heading.
            if (AutomationUtil.isAutomationExecutionEnabled(requestId) && isOUBasedDelegation && ((String) inputDetails.get("MODULE_NAME")).equalsIgnoreCase(rb.getString("admp.auto.automation.heading.automation"))) {
                // OU delegation details are loaded once, on the first object that needs them, and
                // reused for the rest of the run.
                if (ouAndExcludeMap == null) {
                    initOUDelegationDetails(loginId, domainName);
                }
                // With a null DN neither isValid nor STATUS is set on the map.
                if (objectDN != null) {
                    // For O365 management actions no check runs, so isAuthorized stays false and
                    // the object gets the access denied status.
                    if (!WorkFlowUtil.isO365MgmtAction(reqActionId)) {
                        // Group automation actions are checked against the group include and
                        // exclude lists as well as the OU map; other actions are checked against
                        // the OU map only.
                        if (Arrays.asList(WorkFlowUtil.GROUP_AUTOMATION_ACTION_ID).contains(reqActionId)) {
                            isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, objectDN);
                        } else {
                            isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMap);
                        }
                    }
                    if (!isAuthorized) {
                        statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
                        resultMap.put("isValid", isAuthorized);
                        resultMap.put("STATUS", statusMessage);
                    } else {
                        resultMap.put("isValid", true);
                    }
                }
            } else {//no validation needed outside OU based delegated automation
                resultMap.put("isValid", true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
