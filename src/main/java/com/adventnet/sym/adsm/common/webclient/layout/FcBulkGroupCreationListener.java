/*
 * Runs a bulk group creation on a background thread. Either a request-driven entry point or a
 * workflow entry point copies the job settings into fields it shares with the inherited
 * single-group creation logic, then starts an Action thread. That thread reads the stored object
 * rows 100 at a time and creates each group through the inherited createGroup. For every row it
 * records the status, the audit entries and the group's manager, and it remembers each
 * successfully created group by its distinguished name. After the last page it refreshes the
 * domain data, marks the job complete, and starts follow-up threads for dynamic membership,
 * notifications, custom actions and orchestration, while stop() sets a flag the loop checks and
 * waits until the thread has finished.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcGroupMember;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.DynamicGroupHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All job state lives in instance fields that the worker thread and its helper threads read and
 * write directly, so one instance drives one bulk run at a time.
 */
public class FcBulkGroupCreationListener extends FcGroupCreationListener {

    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Set to true by the worker thread once every page has been processed and the post-run
     * triggers have been chosen; stop() polls this flag, and both entry points reset it before
     * starting a run.
     */
    volatile boolean isCompleted = false;
    /**
     * Checked before each row and after each page; once true, the remaining rows are passed over
     * and no further page is fetched.
     */
    volatile boolean stop = false;
    /**
     * Maps the distinguished name of each group whose creation status was not SEVERE to the form
     * data it was built from; it is recreated at the start of each run and read by
     * TriggerPostOperation to find dynamic membership settings.
     */
    HashMap<String, FcFormDataContainer> groupDnVsFormDataContainer;
    /**
     * Remote host of the triggering request; workflow runs never set it, so it keeps its previous
     * value.
     */
    String hostId = "";

    /**
     * LDAP attribute names whose layout fields are hidden from editing; they are matched
     * case-insensitively.
     */
    String[] hiddenFields = new String[]{"OUName"};

    /**
     * Hides every field whose first attribute has an LDAP name listed in hiddenFields; only the
     * first attribute of each field is checked, so a field with an empty attribute list would
     * throw at get(0).
     */
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for (int i = 0; i < hiddenFields.length; i++) {
                if (hiddenFields[i].equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsHidden(true);
                }
            }
        }
    }

    /**
     * Requests cancellation and then blocks the caller, polling every 100 ms until the worker sets
     * isCompleted. The row in progress still finishes, and the caller also waits through the
     * domain refresh and trigger setup that run before the flag is set.
     */
    @Override
    public void stop() {
        this.stop = true;
        while (!this.isCompleted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Job settings copied in by one of the entry points before the thread starts; the worker
     * passes them to every page request.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    /**
     * Passed to getObjectDetails; false for beans in workflow mode and always false for
     * doBulkActionForWorkFlow.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;

    /**
     * Request-driven entry point: formBean must be an FcBulkExecuteFormBean and iamApps an
     * FcIamApps. It loads the resource bundle for the request's locale, copies the bean's ids and
     * settings, takes the auth object from the session, and resets both flags before starting the
     * worker so that a stale completed state cannot release stop() early.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId) {
        super.init(request);
        isBulkMgmt = true;
        hostId = request.getRemoteHost();
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) formBean;
        fcIamApps = (FcIamApps) iamApps;
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
        templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        parentActionId = fcBulkExecuteFormBean.getActionId();
        dpValues = fcBulkExecuteFormBean.getDPValues();
        layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();
        Action action = new Action(this);
        action.setAuthObject(request);
        stop = false;
        isCompleted = false;
        action.start();
        // Runs right after start(), so it executes while the worker may already be processing
        // rows.
        this.clearIdentifiedOUs();
    }

    /**
     * Workflow entry point, used where there is no request: the bundle and ids are passed in
     * directly, and the parent action id is read from the template's BULK_MGMT_ACTION_ID property.
     * Authorization checks are turned off, and setAuthObject is not called, so the worker uses the
     * auth object copied from the inherited field in the Action constructor.
     */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, String m365AccountName) {
        this.rb = rb;
        isBulkMgmt = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        // An empty name keeps the current commonContainerName; a null argument would throw here
        // because equals is called on it.
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        this.parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        this.dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        this.checkAuthorization = false;
        this.fcIamApps = fcIamApps;
        Action action = new Action(this);
        stop = false;
        isCompleted = false;
        action.start();
        this.clearIdentifiedOUs();
    }

    @Override
    protected Long getTemplateCategoryId() {
        return templateCategoryId;
    }

    /**
     * Worker thread that holds a back-reference to the listener. Before each createGroup call,
     * run() sets the listener's inherited per-object fields (fromClientData, objectIndexId) and
     * calls reInit after each row, so rows must be processed strictly one at a time.
     */
    private class Action extends Thread {

        private FcBulkGroupCreationListener fcBulkUserCreationListener = null;
        private ADMPAuthObject authObject = null;

        /**
         * Takes a snapshot of the listener's current auth object; setAuthObject may replace it
         * before start.
         */
        public Action(FcBulkGroupCreationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
            this.authObject = fcBulkUserCreationListener.authObject;
        }

        /**
         * Replaces the snapshot with the ADMP_AUTH_OBJECT session attribute and records the
         * request's remote host in the outer field.
         */
        public void setAuthObject(HttpServletRequest request) {
            HttpSession session = request.getSession();
            hostId = request.getRemoteHost();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        }

        public void run() {

            try {

                // A fresh map per run, so groups from an earlier run never reach
                // TriggerPostOperation.
                groupDnVsFormDataContainer = new HashMap<String, FcFormDataContainer>();
                reportId = ReportsUtil.BULK_GROUP_CREATION_REPORT_ID;
                StringBuffer searchStringBuffer = null;

                boolean shouldUpdate = false;

                // Paging is 1-based and advances by range, so pages are requested at 1, 101, 201
                // and so on until an empty page comes back or stop is set.
                int startIndex = 1;
                int range = 100;
                boolean noError = false;
                // The first page is fetched before the do-while so the loop body processes it;
                // each later page is fetched at the end of the body. This local array is the one
                // the loop uses.
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);

                // Custom error messages keyed by an integer; they are looked up below with the
                // row's position across all pages.
                Hashtable<Integer, String> objectsErrorTable = FcBulkExecuteFormFlow.getObjectsErrorTable(creationId);

                // These collections accumulate across all pages and are handed to the
                // notification, custom action and orchestration triggers after the loop.
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
                Hashtable nameVsDetails = new Hashtable();
                ArrayList<String> objectOUList = new ArrayList<String>();
                ArrayList<String> groupDNNames = new ArrayList<String>();
                String validationStatusMsg = "";
                HashSet<String> validationStatusMsgs = new HashSet<>();
                // Caches layout names so that each distinct layout id is resolved only once per
                // run.
                HashMap<Long, String> layoutIdVsName = new HashMap<>();

                do {
                    for (int index = 0; index < objectDetailsArray.length(); index++) {
                        // When stop is set, the remaining indexes are still iterated but nothing
                        // is done for them.
                        if (!stop) {
                            try {
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                                Long objectIndexId = jsonObj.getLong("objectIndexId");
                                validationStatusMsg = jsonObj.getString("validationStatusMsg");
                                // A row that failed validation is marked SEVERE with its message
                                // and skipped entirely: no creation, audit, OU update or status
                                // updater entry.
                                if (validationStatusMsg != null && !validationStatusMsg.equals("")) {
                                    validationStatusMsgs.add(validationStatusMsg);
                                    FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg, new JSONArray());
                                    continue;
                                }

                                FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");
                                // createGroup works on these inherited fields, so they must be set
                                // before it is called.
                                fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                                fcBulkUserCreationListener.objectIndexId = objectIndexId;

                                String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                                // A non-empty common container overrides each row's own OU for the
                                // DN built below and the stored OU_NAME.
                                if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                                    ouName = fcBulkUserCreationListener.commonContainerName;
                                }

                                // Keeps each OU only once, in the order first seen.
                                if (!objectOUList.contains(ouName)) {
                                    objectOUList.add(ouName);
                                }
                                // Only when the OU_BASED_DELEGATION parameter parses as true and
                                // this is not a workflow execution are the fields the operator may
                                // not set in this OU computed and handed to the listener before
                                // creation.
                                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution()) {

                                    fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, false));
                                }
                                // The lines below read nativeStatusProps, groupName and
                                // ldapVsValuePropsForAudit after this call, so the order must stay
                                // as it is.
                                createGroup();

                                String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                                String escapedGroupName = CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                                
                                // For example, the name Sales in OU=Groups,DC=ex,DC=com gives
                                // CN=Sales,OU=Groups,DC=ex,DC=com. Every DN, failed or not, goes
                                // into groupDNNames, but only non-SEVERE results set shouldUpdate
                                // and enter the map.
                                String distinguishedName = "CN=" + escapedGroupName + "," + ouName;
                                groupDNNames.add(distinguishedName);
                                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                    shouldUpdate = true;
                                    noError = true;
                                    groupDnVsFormDataContainer.put(distinguishedName, fcFormDataContainer);
                                }
                                // Custom messages are matched by the row's position across all
                                // pages, not by objectIndexId.
                                Integer errorKey = startIndex - 1 + index;
                                boolean isCustomErrorMessageAvailable = objectsErrorTable != null && objectsErrorTable.containsKey(errorKey);
                                String customErrorMsg = isCustomErrorMessageAvailable ? objectsErrorTable.get(errorKey) : "";
                                Long layoutid = jsonObj.getLong("layoutId");
                                Properties toAudit = new Properties();
                                String layoutName = null;
                                if (!layoutIdVsName.containsKey(layoutid)) {
                                    layoutName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                                    layoutIdVsName.put(layoutid, layoutName);
                                }
                                toAudit.setProperty("TEMPLATE_NAME", layoutIdVsName.get(layoutid));
                                // Each call returns one audit id for auditIdList; the two object
                                // id lists are shared across all rows and later passed to the
                                // triggers.
                                if (isCustomErrorMessageAvailable) {
                                    auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit, customErrorMsg, orchAuditObjectIdList));
                                } else {
                                    auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit, orchAuditObjectIdList));
                                }

                                // Stores the effective OU for the row: the common container when
                                // one is set, otherwise the row's own OU.
                                if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.groupCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);

                                } else {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.groupCreationTemplateCategoryId, "OU_NAME", ouName);
                                }
                                // Status row for the live status updater, keyed by column ids; the
                                // name columns are filled only when createGroup produced a name.
                                Properties prop = new Properties();
                                if (groupName != null) {
                                    prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, groupName);
                                    prop.put(FcExecuteActionConstants.NAME_COLUMN_ID, groupName);
                                }

                                Properties ldapProps = fcBulkUserCreationListener.ldapVsValuePropsForAudit;
                                prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, nativeStatusProps.getProperty("CREATION_MESSAGE"));
                                // The OU column is taken from the audit LDAP properties (OUName),
                                // not from ouName computed above.
                                prop.put(FcExecuteActionConstants.OU_NAME_COLUMN_ID, ldapProps.getProperty("OUName"));
                                if (ldapProps.containsKey("description")) {
                                    prop.put(FcExecuteActionConstants.DESCRIPTION_COLUMN_ID, ldapProps.getProperty("description"));
                                }
                                prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);

                                JSONArray jsonArr = new JSONArray();
                                JSONObject userNameJsonObject = new JSONObject();
                                userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                userNameJsonObject.put("value", groupName);
                                jsonArr.put(userNameJsonObject);

                                String creationMessage = fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE");

                                // The custom message is appended only when the creation message
                                // contains the localized success text, so a failed row shows its
                                // own error alone.
                                if (isCustomErrorMessageAvailable && creationMessage.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_group"))) {
                                    creationMessage = creationMessage + " " + customErrorMsg;
                                }

                                addRow(prop, fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), creationMessage, jsonArr);

                                // Holds only a "manager" entry: the managed-by DN, or an empty
                                // string when the field is absent or the manager lacks a user name
                                // or DN.
                                Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
                                String manager = "";
                                FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.GROUP_CREATION_MANAGED_BY_FIELD_ID);
                                if (field != null) {
                                    FcManager fcManager = (FcManager) field.getIComponent();
                                    if (fcManager.getUserName() != null && fcManager.getDn() != null && !fcManager.getDn().equals("")) {
                                        manager = fcManager.getDn();
                                    }
                                }
                                managerAndPwd.put("manager", manager);

                                // Keyed by group name, so two rows with the same name keep only
                                // the later row's details.
                                nameVsDetails.put(groupName, managerAndPwd);

                            } catch (Exception ee) {
                                // A failing row is only printed; reInit below sits outside the
                                // try, so the listener is reset even after an exception.
                                ee.printStackTrace();
                            }
                            fcBulkUserCreationListener.reInit();
                        }
                    }
                    // noError is never reset, so once any row has succeeded setMgmtResult(false)
                    // runs after that page and every later one.
                    if (noError) {
                        setMgmtResult(false);
                    }

                    startIndex = startIndex + range;
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                } while (objectDetailsArray.length() != 0 && !stop);

                // A run counts as automation whenever a workflow request id is set, even if
                // nothing was created.
                Boolean isAutomation = false;
                if (wfRequestId != null) {
                    isAutomation = true;
                }
                // Adds the common container, or the OU from the last processed row's form data,
                // once more, so the list can hold a duplicate.
                if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                    objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                } else {
                    objectOUList.add(FcLayoutUtil.getOUNameFromContainer(fromClientData));
                }
                Integer userObjectId = 2;

                // Refreshes the domain's Group data after the loop, whether or not anything was
                // created.
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, true);
                // When workFlowType is nonzero, a run with at least one created group starts both
                // the post-operation and custom action threads. A run with none but a workflow
                // request sends only a notification, carrying the request and task ids.
                if ((shouldUpdate || isAutomation) && fcBulkUserCreationListener.workFlowType != 0) {

                    if (shouldUpdate) {
                        TriggerPostOperation triggerPostOperation = new TriggerPostOperation(groupDNNames, auditIdList, auditObjectIdList, userObjectId, objectOUList, nameVsDetails, fcBulkUserCreationListener);
                        triggerPostOperation.start();
                        CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_GROUP_CREATION_REPORT_ID, domainName, rb, objectOUList);
                        customActionTrigger.start();
                    } else {
                        // Nothing was created, but a workflow request is present: notify with its request id
                        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        ArrayList viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID, Integer.valueOf(2));
                        notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, fcBulkUserCreationListener.wfRequestId, objectOUList, null, null, fcBulkUserCreationListener.reqTaskId);
                    }

                }

                // Setting this flag releases stop(); it is set before the status updater is closed
                // and before the later triggers start.
                fcBulkUserCreationListener.isCompleted = true;
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    updatCompletionInStatusUpdator();
                }

                // When workFlowType is 0, only the post-operation thread starts, and only if some
                // group was created; custom actions are not triggered.
                if (fcBulkUserCreationListener.workFlowType == 0) {
                    if (shouldUpdate) {
                        TriggerPostOperation triggerPostOperation = new TriggerPostOperation(groupDNNames, auditIdList, auditObjectIdList, userObjectId, objectOUList, nameVsDetails, fcBulkUserCreationListener);
                        triggerPostOperation.start();
                    }
                }

                // Orchestration always starts, even when nothing was created or the run was
                // stopped, using GUIDs looked up in order for every collected DN.
                sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + reportId + " :: 1000");
                LinkedHashMap<String, String> guidOUName = GroupHandler.getOrderedGUIDOUName(groupDNNames);
                OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, nameVsDetails, loginId, reportId, domainName, rb);
                orchestrationTrigger.start();
            } catch (Exception e) {
                e.printStackTrace();
                fcBulkUserCreationListener.isCompleted = true;
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    try {
                        updatCompletionInStatusUpdator();
                    } catch (Exception ue) {
                        ue.printStackTrace();
                    }
                }
            }
            System.out.println("$$ FcBulkGroupCreationListener action ends");
        }

    }

    /**
     * Writes the row's status, message and name column under its object index id, then, outside
     * workflow execution, pushes the row to the live status updater. prop must hold a Long under
     * OBJECT_INDEX_ID_COLUMN_ID.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage, jsonArr);

        if (!isWorkflowExcution) {
            updateStatusUpdator(prop);
        }
    }

    /**
     * Looks up the updater registered for this creationId in the controller singleton and marks it
     * completed; if none is registered, a NullPointerException follows.
     */
    public void updatCompletionInStatusUpdator() {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    /**
     * Sends one status row to the updater registered for this creationId; it has the same lookup
     * dependency as the method above.
     */
    public void updateStatusUpdator(Properties prop) {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop, null, null);
    }

    @Override
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    @Override
    public boolean getIsCompleted() {
        return this.isCompleted;
    }

    @Override
    public boolean getIsBulkMgmt() {
        return this.isBulkMgmt;
    }

    /**
     * Post-run thread that saves dynamic membership settings for the successfully created groups,
     * runs those dynamic groups, then sends the management notification.
     */
    public class TriggerPostOperation extends Thread {

        private final List<String> groupDNNames;
        private final ArrayList<Long> auditIdList;
        private final ArrayList<Long> auditObjectIdList;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private final Hashtable nameVsDetails;
        private final FcBulkGroupCreationListener fcBulkGroupCreationListener;

        /**
         * Keeps references to the worker's collections rather than copies; the worker adds nothing
         * to them after starting this thread.
         */
        public TriggerPostOperation(List<String> groupDNNames, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList, Hashtable nameVsDetails, FcBulkGroupCreationListener fcBulkUserCreationListener) {
            this.groupDNNames = groupDNNames;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.nameVsDetails = nameVsDetails;
            this.fcBulkGroupCreationListener =fcBulkUserCreationListener;
        }

        @Override
        public void run() {

            // Fetches properties for every collected DN, failed ones included, keyed by DN.
            LinkedHashMap<String, Properties> groupDnVsProps = GroupHandler.getGroupDnVsProps(groupDNNames);
            ArrayList<String> dynamicGroupGuidList = new ArrayList<>();

            // Visits only groups whose creation was not SEVERE; each must have an entry in
            // groupDnVsProps, because groupProps is dereferenced without a check.
            for (Map.Entry<String, FcFormDataContainer> dnVsContainer : groupDnVsFormDataContainer.entrySet()) {
                String dn = dnVsContainer.getKey();
                FcFormDataContainer formDataContainer = dnVsContainer.getValue();
                Properties groupProps = groupDnVsProps.get(dn);
                String groupGuid = (String) groupProps.get("OBJECT_GUID");
                // The form field with id 3009 must be present and hold an FcGroupMember component,
                // or a cast or null error ends the thread here.
                FcGroupMember fcGroupMember = (FcGroupMember) formDataContainer.get(3009L).getIComponent();
                JSONObject dynamicMembershipData = fcGroupMember.getDynamicMembershipData();
                if (dynamicMembershipData != null && !dynamicMembershipData.isEmpty()) {
                    // Only groups whose report details were saved successfully are queued to run.
                    boolean success = DynamicGroupHandler.addReportDetails(dynamicMembershipData, groupGuid, domainName, loginId);
                    if (success) {
                        dynamicGroupGuidList.add(groupGuid);
                    }
                }
            }

            // Runs all queued groups in one call with the outer listener's auth object, and skips
            // the call when the list is empty.
            if (dynamicGroupGuidList.size() > 0) {
                DynamicGroupHandler.runDynamicGroups(dynamicGroupGuidList, authObject, true);
            }

            // Notification errors are only printed, so this thread always ends quietly.
            try {
                MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                ArrayList viewColumnList = null;
                viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID, Integer.valueOf(2));
                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, fcBulkGroupCreationListener.wfRequestId, objectOUList, null, null, fcBulkGroupCreationListener.reqTaskId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
