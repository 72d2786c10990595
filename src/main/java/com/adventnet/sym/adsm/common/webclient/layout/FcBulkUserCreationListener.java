/*
 * Runs bulk user creation on a background thread. Each doBulkAction overload, or the workflow
 * entry, copies the form bean or workflow arguments into listener fields and starts an Action
 * thread. That thread pages through the stored object rows 100 at a time, creates each user with
 * the inherited createUser, passes rows that did not fail to the other selected IAM app listeners,
 * and writes audit entries and a status row for each object. After the last page it refreshes
 * domain data, starts orchestration, runs a manager-attribute sync, and queues system-level
 * attribute rows. It then hands notification and post-creation sync work to a TriggerPostOperation
 * thread. stop() sets a shared flag that the loop checks and waits for isCompleted, which the
 * thread sets near the end of its run.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.SystemLevelAttrUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkUserCreationListener extends FcUserCreationListener {

    /**
     * Cleared by both entry points before the thread starts. It is set true by the Action thread
     * after all post-run steps have been started, or when the run ends early on an exception, and
     * stop() polls it.
     */
    volatile boolean isCompleted = false;
    /**
     * Cleared at the start of every run. TriggerPostOperation sets it true when it performs the
     * sync step itself, that is, when the workflow branch has not already done it.
     */
    boolean isSyncCompleted = false;
    /**
     * Read before every row and after every page of the Action loop. stop() sets it and each
     * doBulkAction call clears it, so a stop from an earlier run cannot end a new run at once.
     */
    volatile boolean stop = false;
    /**
     * Keyed by the listener's auditObjGuid for each created user. Values are that user's
     * system-level attribute table row. Only rows that carry a "TABLEROW" entry are stored, and
     * after paging each one is queued under the unique id the cache holds for that GUID.
     */
    Map<String, Hashtable<String,StringBuilder>> admpLevelAttrUserMap = new Hashtable<String,Hashtable<String,StringBuilder>> ();

    /**
     * LDAP attribute names compared against each field's first attribute by hideFieldsFromEditing,
     * ignoring case.
     */
    String[] hiddenFields = new String[]{"OUName", "M365AccountName"};

    
    /**
     * Marks a field hidden when the LDAP name of its first attribute matches any entry of
     * hiddenFields, ignoring case. For example, a field whose first attribute is "ouname" is
     * hidden. Fields that don't match are left as they were, so this never unhides anything. Every
     * field must carry at least one attribute, because get(0) is read without a size check and an
     * empty list throws IndexOutOfBoundsException.
     */
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {

        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();

        while (e.hasMoreElements()) {

            FcLayoutField fcLayoutField = e.nextElement();

            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            // Only the first attribute decides. Other attributes of the same field are never
            // compared.
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            
            for (int i = 0; i < hiddenFields.length; i++) {
                if (((hiddenFields[i]).equalsIgnoreCase(ldapName))) {
                    fcLayoutField.setIsHidden(true);
                }
            }

        }
    }

    /**
     * Sets the stop flag, then sleeps in 100 ms steps until isCompleted turns true. The Action
     * thread finishes the row in progress, leaves the page loop, and still runs its post-run steps
     * before setting isCompleted. The caller therefore blocks until then. Interruptions during the
     * sleep are printed, and the wait continues.
     */
    @Override
    public void stop() {
        stop = true;
        while (!isCompleted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Template category for the run, taken from the bean or from the workflow argument. It is
     * passed to every page fetch and to the field authorization check.
     */
    private Long templateCategoryId = null;
    /**
     * Bulk management action id. In the workflow entry it is read from the template's
     * "BULK_MGMT_ACTION_ID" detail.
     */
    private Long parentActionId = null;
    /**
     * False when the bean is in workflow mode and always false for the workflow entry. It is
     * passed to getObjectDetails on every page fetch.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;
    /**
     * Shared by all rows. The Action thread overwrites TEMPLATE_NAME on it before each audit call,
     * so any other keys carry over from row to row.
     */
    public Properties toAudit = new Properties();

    public void setToAudit(Properties toAudit) {
        this.toAudit = toAudit;
    }

    /**
     * Same as the six-argument form, with both SDP creation and bulk layout management off.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId) {
        doBulkAction(request, formBean, iamApps, loginId, false);
    }

    /**
     * Same as the six-argument form, with bulk layout management off.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation) {
        doBulkAction(request, formBean, iamApps, loginId, isSDPCreation, false);
    }

    /**
     * Calls super.init first, then copies the bean's creation id, domain, container, category,
     * action id, DP values and default layout into fields before the thread reads them. The flags
     * are reset just before start, so a stop left over from an earlier run does not end this one.
     * The method returns as soon as the thread is started. clearIdentifiedOUs then runs on the
     * caller's thread while the Action thread is already working.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation, Boolean isBLMgmt) {
        super.init(request);
        this.isBulkMgmt = true;
        this.isBulkLayoutMgmt = isBLMgmt;
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) formBean;
        this.fcIamApps = (FcIamApps) iamApps;
        this.creationId = fcBulkExecuteFormBean.getObjectCreationId();
        this.domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        this.commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();

        this.templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        this.parentActionId = fcBulkExecuteFormBean.getActionId();
        this.dpValues = fcBulkExecuteFormBean.getDPValues();
        this.layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        // Authorization checks on the fetched rows are skipped whenever the bean is in workflow
        // mode.
        this.checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();
        // Only the account name is kept. The Action thread forwards it to the Office 365 listener
        // for each row.
        this.m365UserValue.put("m365AccountName", fcBulkExecuteFormBean.getM365AccountName());
        FcBulkUserCreationListener.Action action = new FcBulkUserCreationListener.Action(this);
        // Resolves the auth object from the request on the caller's thread, before the request is
        // left behind by the background thread.
        action.setAuthObject(request);
        stop = false;
        isCompleted = false;
        this.isSyncCompleted = false;
        // The Boolean is unboxed for setIsSUCWorkflowMode, so a null isSDPCreation throws
        // NullPointerException before the thread starts.
        this.setIsSUCWorkflowMode(isSDPCreation);
        action.start();
        clearIdentifiedOUs();
    }


    /**
     * Workflow entry with no request. The resource bundle and login come from the arguments, the
     * action id is read from the template's action details, DP values are computed here, and
     * authorization checks are turned off. Unlike doBulkAction, it neither calls super.init nor
     * sets the bulk layout or SUC workflow flags, so those keep whatever values they already had.
     */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long objCreationId, String domName, FcIamApps fcApps, Long loginId, String m365AccountName) {
        this.rb = rb;
        this.isBulkMgmt = true;
        this.creationId = objCreationId;
        this.domainName = domName;
        this.loginId = loginId;
        // An empty container name keeps the listener's existing value instead of clearing it. A
        // null argument throws NullPointerException on equals.
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        this.parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        this.m365UserValue.put("m365AccountName", m365AccountName);
        // DP values are built for this login and domain with the M365 account name, in place of
        // the bean's precomputed set.
        this.dpValues = FcLayoutUtil.getDPValues(null, this.loginId, this.domainName, this.rb, false, false, null,m365AccountName);
        this.checkAuthorization = false;
        this.fcIamApps = fcApps;
        FcBulkUserCreationListener.Action action = new FcBulkUserCreationListener.Action(this);
        // The auth object is built from the login id alone, because no request is available here.
        action.setAuthObject(loginId);
        stop = false;
        isCompleted = false;
        this.isSyncCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    /**
     * Lets inherited code read the category chosen by whichever entry point started the run.
     */
    @Override
    protected Long getTemplateCategoryId() {
        return templateCategoryId;
    }

    /**
     * Worker thread for one run. Both entry points pass this listener in, so the qualified
     * fcBulkUserCreationListener fields and the unqualified outer fields used in run are the same
     * objects.
     */
    private class Action extends Thread {

        private FcBulkUserCreationListener fcBulkUserCreationListener = null;
        /**
         * Passed to every page fetch. run may replace it with the listener's own auth object,
         * which then applies to all later rows and pages.
         */
        private ADMPAuthObject authObject = null;

        public Action(FcBulkUserCreationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
        }

        public void setAuthObject(HttpServletRequest request) {
            authObject = ClientUtil.getAuthObject(request);
        }

        public void setAuthObject(Long loginId) {
            authObject = new ADMPAuthObject(loginId);
        }

        /**
         * Processes pages of 100 rows, then runs the whole-run steps: domain refresh,
         * orchestration, manager sync, system-level attribute queueing, the workflow or standard
         * notification path, password handling, completion flags. Per-row failures are caught
         * inside the row loop, so one bad row does not stop the rest.
         */
        @Override
        public void run() {
            // Sets the inherited reportId used by orchestration and by its log line below.
            reportId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
            try {
                String CREATION_STATUS = "";
                boolean shouldUpdate = false;
                boolean syncTriggered = false;
                // Paging window. The first fetch covers indexes 1 to 100 ordered by
                // OBJECT_INDEX_ID, the next starts at 101, and so on until a fetch returns no rows
                // or stop is set.
                int startIndex = 1;
                int range = 100;
                // Cumulative. It turns false on the first SEVERE row and never turns back, and
                // setMgmtResult receives its inverse after each page.
                boolean noError = true;
                boolean auditDataEmpty = true;
                // A fresh map for every run. It collects sAMAccountName to Google Apps id pairs
                // from successful Google Apps listeners for the later object id update.
                fcBulkUserCreationListener.sAMAccVsGAppsId = new HashMap<>();
                admpLevelAttrUserMap.clear();
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                // Looked up later with the row's position across all pages.
                Hashtable<Integer, String> objectsErrorTable = FcBulkExecuteFormFlow.getObjectsErrorTable(creationId);

                ArrayList<Long> auditIdList = new ArrayList<>();
                ArrayList<Long> auditObjectIdList = new ArrayList<>();
                ArrayList<Long> orchAuditObjectIdList = new ArrayList<>();
                // Maps each sAMAccountName to a table holding "manager" and "password". It is
                // handed to orchestration, notifications and custom actions.
                Hashtable nameVsDetails = new Hashtable();
                ArrayList<String> objectOUList = new ArrayList<>();
                ArrayList<String> managerList = new ArrayList<>();
                String validationStatusMsg = "";
                // A set, so repeated validation messages appear only once in the workflow error
                // text.
                HashSet<String> validationStatusMsgs = new HashSet<>();

                // Caches layout names so each layout id is resolved through the resource bundle
                // only once per run.
                HashMap<Long, String> layoutIdVsName = new HashMap<>();
                List<String> sAMAccountNames = new ArrayList<>();
                do {
                    // stop is checked before each row, so a stop request lets the current row
                    // finish and skips the rest of the page.
                    for (int index = 0; index < objectDetailsArray.length() && !stop; index++) {

                        try {
                            JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                            Long layoutid = jsonObj.getLong("layoutId");
                            if (!layoutIdVsName.containsKey(layoutid)) {
                                templateName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                                layoutIdVsName.put(layoutid, templateName);
                            }
                            templateName = layoutIdVsName.get(layoutid);
                            Long objectIndexId = jsonObj.getLong("objectIndexId");
                            validationStatusMsg = jsonObj.getString("validationStatusMsg");
                            FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");

                            // Rows that already failed validation are audited as failures and get
                            // a SEVERE status with an empty column array. No creation is
                            // attempted. The continue also skips the reInit call at the end of the
                            // loop body.
                            if (validationStatusMsg != null && !validationStatusMsg.equals("")) {
                                validationStatusMsgs.add(validationStatusMsg);
                                fcBulkUserCreationListener.objectIndexId = objectIndexId;
                                fcBulkUserCreationListener.updateAuditEntriesForFailedObject(fcFormDataContainer, validationStatusMsg);
                                if (auditDataEmpty) {
                                    auditDataEmpty = false;
                                }
                                FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg, new JSONArray());
                                continue;
                            }

                            // createUser and the audit calls read the current row from this
                            // inherited field.
                            fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                            String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                            // A common container overrides each row's own OU for delegation
                            // checks, the OU list and the stored OU_NAME.
                            if (commonContainerName != null && !commonContainerName.equals("")) {
                                ouName = commonContainerName;
                            }

                            // Distinct OUs in first-seen order. The notification path uses them.
                            if (!objectOUList.contains(ouName)) {
                                objectOUList.add(ouName);
                            }
                            fcBulkUserCreationListener.objectIndexId = objectIndexId;

                            // The apps chosen for this object set the AD and Office 365 flags that
                            // createUser and the app loop below rely on.
                            ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);

                            if (!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())) {
                                fcBulkUserCreationListener.setisADSelected(false);
                            } else {
                                fcBulkUserCreationListener.setisADSelected(true);
                            }
                            if (selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue())) {
                                fcBulkUserCreationListener.setIsO365(true);
                            } else {
                                fcBulkUserCreationListener.setIsO365(false);
                            }

                            // Field authorization per OU is applied only when OU-based delegation
                            // is on. It is skipped for workflow execution and when the module is
                            // orchestration. Fields that fail the check are recorded as
                            // unauthorized on the listener.
                            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                                boolean checkAuth = false;
                                // For workflow type 1 the thread switches to the listener's auth
                                // object and stamps the automation action id on the fields, and
                                // checkAuth is passed as true.
                                if (workFlowType == 1) {
                                    checkAuth = true;
                                    authObject = fcBulkUserCreationListener.authObject;
                                    FcLayoutUtil.setActionIDsForFields(fcBulkUserCreationListener.fromClientData, templateCategoryId, AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                                }
                                if ((!isWorkflowExcution() && moduleUsed != "admp.common.text.orchestration")) {
                                    fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, checkAuth));
                                }
                            }
                            // The outcome is read back from nativeStatusProps. "SEVERE" marks a
                            // failed row, while other values, including "NO_AD", go on to the
                            // non-AD apps.
                            createUser();
                            CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                            // "NO_AD" is not treated as an error here. It only becomes SEVERE
                            // below if one of the other apps also fails.
                            if (CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("NO_AD")) {
                                noError = false;
                            } else {
                                // Each selected app other than Active Directory with a listener
                                // gets the login, bundle, AD flag, container and source action,
                                // then runs its own creation for the same form data.
                                for (int k = 0; k < selectedIamAppidList.size(); k++) {
                                    FcIamApp fcIamApp = fcIamApps.getIamApp(selectedIamAppidList.get(k));
                                    if (fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()) {
                                        IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
                                        if (iamAppListener != null) {
                                            iamAppListener.setLoginId(loginId);
                                            iamAppListener.setRb(rb);
                                            iamAppListener.setisADSelected(fcBulkUserCreationListener.getisADSelected());
                                            iamAppListener.setCommonContainerName(fcBulkUserCreationListener.getCommonContainerName());
                                            iamAppListener.setSourceAction(fcBulkUserCreationListener.getSourceAction());

                                            if (fcIamApp.getIamAppId().intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue()) {

                                                // Only the account name is forwarded to the Office
                                                // 365 listener, taken from the value stored at
                                                // entry.
                                                JSONObject m365UserValue = new JSONObject().put("m365AccountName", fcBulkUserCreationListener.m365UserValue.optString("m365AccountName"));
                                                iamAppListener.setM365Details(m365UserValue);
                                            }
                                            // Google Apps is the only app whose doAction also
                                            // receives the custom fields container.
                                            if (fcIamApp.getIamAppId().intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                                                iamAppListener.doAction(creationId, domainName, null, fcBulkUserCreationListener.fromClientData, fcBulkUserCreationListener.customFieldsContainer, null, null, fcIamApps, loginId);
                                            } else {
                                                iamAppListener.doAction(creationId, domainName, null, fcBulkUserCreationListener.fromClientData, null, null, fcIamApps, loginId);
                                            }

                                            Properties resultProps = iamAppListener.getNativeStatusProps();
                                            if (resultProps != null) {
                                                String appsResult = (String) resultProps.get("message");

                                                // An app that reports no message is treated as
                                                // having nothing to report, and the loop moves on to
                                                // the next app.
                                                if (appsResult == null || appsResult.trim().length() <= 0) {

                                                    continue;
                                                }
                                                boolean isAppsCreationSuccess = ((Boolean) resultProps.get("isSuccess")).booleanValue();
                                                Integer appsIamStatus = Integer.valueOf(3);
                                                // On success, Google Apps ids are merged into the
                                                // run's map, and the app's localized message is
                                                // added to the RUS message. A ", " separator is used
                                                // only when a message already exists.
                                                if (isAppsCreationSuccess) {
                                                    if (iamAppListener.getIsGApps()) {
                                                        fcBulkUserCreationListener.setIsGApps(true);
                                                        fcBulkUserCreationListener.sAMAccVsGAppsId.putAll(iamAppListener.getSAMAccVsGAppsId(samAccountName));
                                                    }
                                                    if (fcBulkUserCreationListener.getRusMessage() != null && !"".equals(fcBulkUserCreationListener.getRusMessage())) {
                                                        fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage() + ", " + rb.getString(appsResult));
                                                    } else {
                                                        fcBulkUserCreationListener.setRusMessage(rb.getString(appsResult));
                                                    }
                                                } else {
                                                    // On failure, the localized app message goes to the
                                                    // single-user error when not in bulk mode. Otherwise
                                                    // it is appended to CREATION_MESSAGE after a space.
                                                    if (!fcBulkUserCreationListener.getIsBulkMgmt()) {
                                                        fcBulkUserCreationListener.setSingleUserErrorMessage(rb.getString(appsResult));
                                                    } else {
                                                        fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_MESSAGE", fcBulkUserCreationListener.getNativeStatusProps().getProperty("CREATION_MESSAGE") + " " + rb.getString(appsResult));
                                                    }
                                                    // When AD creation was skipped ("NO_AD") and an app
                                                    // fails, the row becomes SEVERE, noError turns
                                                    // false, and break leaves the remaining apps
                                                    // unprocessed.
                                                    if (CREATION_STATUS.equalsIgnoreCase("NO_AD")) {
                                                        fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_STATUS", "SEVERE");
                                                        noError = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            System.out.println(" Please specify listener class name for user  creation listener for IamApp");
                                        }
                                    }
                                }
                            }
                            // For example, an entry keyed 3 applies to the fourth row of the run.
                            Integer errorKey = startIndex - 1 + index;
                            boolean isCustomErrorMessageAvailable = objectsErrorTable != null && objectsErrorTable.containsKey(errorKey);
                            String customErrorMsg = isCustomErrorMessageAvailable ? objectsErrorTable.get(errorKey) : "";
                            // The audit calls read the row's layout name from the shared toAudit
                            // properties.
                            toAudit.setProperty("TEMPLATE_NAME", templateName);
                            if (isCustomErrorMessageAvailable) {
                                // Both branches append the returned audit id. The two object id
                                // lists are shared across rows and later handed to orchestration,
                                // notifications and custom actions.
                                auditIdList.add(
                                        fcBulkUserCreationListener.updateAuditEntries(
                                        auditObjectIdList,
                                        toAudit,
                                        customErrorMsg,
                                        orchAuditObjectIdList));
                            } else {
                                auditIdList.add(
                                        fcBulkUserCreationListener.updateAuditEntries(
                                        auditObjectIdList,
                                        toAudit,
                                        orchAuditObjectIdList));
                            }
                            // The stored OU_NAME is the common container when AD was selected,
                            // empty when it wasn't, and otherwise the row's own OU.
                            if (commonContainerName != null && !commonContainerName.equals("")) {
                                if (fcBulkUserCreationListener.getisADSelected()) {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
                                } else {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, "OU_NAME", "");
                                }

                            } else {
                                FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, "OU_NAME", ouName);
                            }
                            // Read again because an app failure above may have turned "NO_AD" into
                            // "SEVERE".
                            CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                            // Every processed row's name is kept whatever its status, and
                            // orchestration resolves GUIDs from this list.
                            sAMAccountNames.add(samAccountName);
                            // Turns true once any row finishes without SEVERE, and the
                            // workflow-or-standard notification choice depends on it.
                            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                shouldUpdate = true;
                            }

                            Properties prop = new Properties();
                            JSONArray jsonArr = new JSONArray();
                            // Builds the status-grid properties by walking the view's columns.
                            // Only columns from the three bulk tables count, and i is their
                            // position among those matches. The mapping is looked up by boxed
                            // Integer key i. For example, if the first and third columns match,
                            // they take entries 0 and 1.
                            ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, 2);
                            HashMap list = ldapToDisplayMapping();
                            int i = 0;
                            for (Iterator it = columnList.iterator(); it.hasNext();) {
                                HashMap propList = (HashMap) it.next();
                                if ((((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals")) || (((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")) || (((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals"))) {
                                    Properties valueList = (Properties) list.get(i);
                                    Integer colId = (Integer) propList.get("COLUMN_ID");
                                    if (valueList != null){
                                        // For column id 614 with a common container set, the
                                        // container name is used instead of the mapped value.
                                        if (colId == 614 && commonContainerName != null && !commonContainerName.equals("")) {
                                            prop.put(colId, fcBulkUserCreationListener.commonContainerName);
                                        } else {
                                            // Uses the first key of the value's Properties. With
                                            // more than one entry, Hashtable order decides which
                                            // one is taken.
                                            Set keys = valueList.keySet();
                                            String displayName = (String) keys.iterator().next();
                                            prop.put(colId, valueList.getProperty(displayName));
                                        }
                                    }
                                    else{
                                        // A column with no mapped value shows the creation
                                        // message. The Exchange Online "click to view" text is
                                        // replaced by its plain variant.
                                        String dynamicMessage = fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE");
                                        if(dynamicMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))){
                                            dynamicMessage = dynamicMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"),rb.getString("admp.mgmt.o365.exchange_online_later"));
                                        }
                                    prop.put(colId, dynamicMessage);
                                    }
                                    i++;
                                }
                            }
                            // addRow reads this Long back to find the status row to update.
                            prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                            JSONObject userNameJsonObject = new JSONObject();
                            userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                            // Name shown in the grid: the user name if non-empty, else the display
                            // name, else "-". Escape characters listed in
                            // USERNAME_ESCAPE_CHARECTERS are removed.
                            String userNameForJson = "-";
                            if (userName != null && userName.length() > 0) {
                                userNameForJson = CommonUtil.deEscapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                            } else if (displayName != null) {
                                userNameForJson = CommonUtil.deEscapeString(displayName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                            }
                            userNameJsonObject.put("value", userNameForJson);
                            jsonArr.put(userNameJsonObject);
                            JSONObject samAccountNameJsonObject = new JSONObject();
                            samAccountNameJsonObject.put("columnId", FcExecuteActionConstants.SAM_ACCOUNT_NAME_COLUMN_ID);
                            samAccountNameJsonObject.put("value", samAccountName);
                            jsonArr.put(samAccountNameJsonObject);

                            String creationMessage = fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE");
                            // A custom error message is appended only when the creation message
                            // contains the localized success text. A failed row keeps its own
                            // message.
                            if (isCustomErrorMessageAvailable) {
                                if (creationMessage.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user"))) {
                                    creationMessage += " " + customErrorMsg;
                                }
                            }

                            // Persists the status and, outside workflow execution, pushes the
                            // properties to the live status updater.
                            addRow(prop,
                                    fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), creationMessage, jsonArr);
                            Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
                            String manager = "";
                            // The manager is recorded only when the picked manager has a user name
                            // and a non-empty DN. For example, a name with an empty DN gives "".
                            FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.USER_CREATION_MANAGER_FIELD_ID);
                            if (field != null) {
                                FcManager fcManager = (FcManager) field.getIComponent();
                                manager = fcManager.getUserName() != null && fcManager.getDn() != null && !fcManager.getDn().equals("") ? fcManager.getDn() : "";
                            }
                            managerAndPwd.put("manager", manager);
                            // The password left by createUser for this row travels with the
                            // manager in nameVsDetails.
                            managerAndPwd.put("password", password);
                            managerList.add(manager);
                            nameVsDetails.put(samAccountName, managerAndPwd);
                            // System-level attribute rows are collected here and queued only after
                            // all pages are done.
                            if (admpLevelAttrTableRow != null && admpLevelAttrTableRow.get("TABLEROW") != null) {
                                admpLevelAttrUserMap.put(fcBulkUserCreationListener.auditObjGuid, admpLevelAttrTableRow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Resets the listener's per-object state, because the same instance is
                        // reused for the next row.
                        fcBulkUserCreationListener.reInit();
                    }
                    // The result passed reflects every page so far, not just the last one.
                    if (noError) {
                        setMgmtResult(false);
                    } else {
                        setMgmtResult(true);
                    }
                    startIndex += range;
                    // Same arguments as the first fetch except the advanced start index. The auth
                    // object may have been replaced during the page.
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                } while (objectDetailsArray.length() != 0 && stop != true);
                boolean needNotification = false;
                Integer userObjectId = 1;
                // Refreshes the domain's User data once, after every row has been tried.
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"}, true);
                // Orchestration is skipped when the run itself comes from orchestration. It
                // receives GUIDs in sAMAccountName order together with the audit id lists.
                if (moduleUsed != "admp.common.text.orchestration") {
                    FcADMgmtListener.sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + reportId + " :: " + "1008");
                    LinkedHashMap<String, String> userGUIDOUName = UserHandler.getOrderedGUIDOUName(domainName, sAMAccountNames, "SAM_ACCOUNT_NAME");
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList,userGUIDOUName, userObjectId, nameVsDetails, loginId, reportId, domainName, rb);
                    orchestrationTrigger.start();
                }
                // Runs a user sync with the manager attribute and blocks this thread until it
                // finishes. The attribute queueing and notification steps come after it.
                if(managerList != null && !managerList.isEmpty()){
                    ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR));
                }
                
                // Resolves each stored GUID to its unique id through the cache. Entries without an
                // id, or a run without a queue registration id, are skipped, and the queue is
                // posted once after all entries are added.
                ObjectUVHCache objectUVHCache = ObjectUVHCache.getInstance();
                ArrayList<String> columns = fcBulkUserCreationListener.admpLevelColumns;
                if(admpLevelAttrUserMap != null && !admpLevelAttrUserMap.isEmpty()){
                    Long queueRegId = SystemLevelAttrUtil.getQueueRegID(columns);
                    for(Map.Entry<String,Hashtable<String,StringBuilder>> entry :admpLevelAttrUserMap.entrySet()){
                        Hashtable<String,StringBuilder> admpLevelTableRow = entry.getValue();
                        String objectGuid = entry.getKey();
                        if(admpLevelTableRow != null && admpLevelTableRow.get("TABLEROW") != null){
                            Long uniqueId = objectUVHCache.getUniqueId(objectGuid);
                            if(uniqueId != null && queueRegId  != null){
                                SystemLevelAttrUtil.addQueueEntry(queueRegId, uniqueId, admpLevelTableRow);
                            }
                        }
                    }
                    if(queueRegId != null){
                        SystemLevelAttrUtil.postQueueData(queueRegId);
                    }
                }
                // Workflow execution, a run where every row was SEVERE, or an orchestration module
                // all take the first branch. Only workflow execution does anything in it, and
                // everything else goes to the standard notification path.
                if (isWorkflowExcution() || !shouldUpdate || (moduleUsed == "admp.common.text.orchestration")) {
                    if (isWorkflowExcution()) {
                        // Automation notification runs only when a macro is registered for this
                        // workflow request and its automation has notify enabled.
                        NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                        if (macro != null &&AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                            // Storage path under the server home. The first "\bin\.." segment is
                            // replaced by "\audit-data" and "Notification" is appended. For
                            // example, a home whose absolute path ends in "\bin\.." becomes that
                            // base plus "\audit-data\Notification". A per-technician folder
                            // "Technician_" plus login id is then created there.
                            String filePath = new File(System.getProperty("server.home")).getAbsolutePath();

                            filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                            filePath = filePath + File.separator + "Notification";
                            String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                            NotificationMacro notificationMacro = new AutomationNotificationMacro();
                            // Context handed to AutomationNotificationMacro.init: audit data,
                            // object id lists, names with manager and password, storage folder,
                            // report id and the macro's automation, raised and request ids.
                            Hashtable auditDO = new Hashtable();
                            auditDO.put("auditDO", auditDataObject);
                            auditDO.put("objectId", 1);
                            auditDO.put("auditObjectIdList", auditObjectIdList);
                            auditDO.put("list", nameVsDetails);
                            auditDO.put("storageDir", storageDir);
                            auditDO.put("reportId", ReportsUtil.BULK_USER_CREATION_REPORT_ID);
                            auditDO.put("automationId", macro.getIds().get("automationId"));
                            auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                            auditDO.put("requestId", macro.getIds().get("requestId"));
                            auditDO.put("reqTaskId", reqTaskId);
                            // HashSet.toString gives "[a, b]", and the brackets are stripped to
                            // "a, b" after the localized partial-success prefix. With no
                            // validation failures, the macro's own error message is used.
                            String errorString = validationStatusMsgs.toString();
                            if(errorString != null && !validationStatusMsgs.isEmpty()){
                                errorString = rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error") + errorString.substring(1,errorString.length()-1);
                            }else{
                                errorString = (String) macro.getIds().get("errorMessage");
                            }
                            auditDO.put("errorMessage",errorString);

                            ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
                            HashMap audit_info = FcLayoutViewHandler.getObjectIndexDetails(objectIndexIds);
                            if (audit_info != null) {
                                auditDO.put("audit_info", audit_info);
                            }
                            notificationMacro.init(auditDO);

                            ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                            // For single-notify automations with at least one created user, the
                            // domain refresh, Google Apps id update and Office 365 update happen
                            // here. syncTriggered then makes TriggerPostOperation skip them.
                            if (AutomationSingleNotify.isAutomationWithSingleNotify((Long) macro.getIds().get("automationId")) && shouldUpdate) {
                                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"} , true);
                                if(fcBulkUserCreationListener.getIsGApps()){
                                    GAppsUtil.updateObjectId(fcBulkUserCreationListener.getSAMAccVsGAppsId(null),domainName);
                                }
                                if(fcBulkUserCreationListener.getIsO365()){
                                    O365CommandExecutor.updateO365Objects(domainName, loginId);
                                }
                                syncTriggered =true;
                            }
                            ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                            // Each selected template id is loaded into a NotificationTemplate for
                            // the trigger.
                            for (Long notificationTemplateId : templateList) {

                                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                associatedTemplates.add(notificationTemplate);
                            }
                            String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));
                            // Notifications go out on their own thread, so this run does not wait
                            // for them.
                            NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
                            trigger.setNotificationTemplates(associatedTemplates);
                            trigger.start();
                        }
                        // Post-creation sync for workflow runs that created at least one user.
                        // needNotification is false, so this thread sends nothing.
                        if (shouldUpdate) {
                            needNotification = false;
                            TriggerPostOperation triggerPostOperation = new TriggerPostOperation(fcBulkUserCreationListener,fcBulkUserCreationListener,sAMAccountNames,auditIdList,auditObjectIdList,userObjectId,nameVsDetails,objectOUList,needNotification,syncTriggered);
                            triggerPostOperation.start();
                        }
                    }
                    
                } else {
                    // Standard path: notifications are sent only when workFlowType is neither 0
                    // nor 1. The columns come from the admin login's BUC_NOTIFICATION view.
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    ArrayList viewColumnList = null;
                    if ((workFlowType != 0) && (workFlowType != 1)) {
                        Long cvId = ColumnConfiguration.getCVId("BUC_NOTIFICATION", DelegationUtil.ADMIN_LOGIN_ID);
                        viewColumnList = ColumnConfiguration.getColumnList(cvId, 2);
                        // for common container
                        if ((commonContainerName != null) && (!commonContainerName.equals(""))) {
                            // With a common container, the notification OU list is that one
                            // container in place of the per-row OUs.
                            objectOUList = new ArrayList<>();
                            objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                        }
                        needNotification = true;
                        TriggerPostOperation triggerPostOperation = new TriggerPostOperation(fcBulkUserCreationListener,sAMAccountNames,auditIdList,auditObjectIdList,userObjectId,objectOUList,notifyListener,nameVsDetails,viewColumnList,fcBulkUserCreationListener,needNotification);
                        triggerPostOperation.start();
                    }
                }
                // The save-password setting decides whether passwords kept during creation are
                // copied out and rewritten below.
                boolean savePassword = PasswordUtil.getSavePasswordValue();

                // The temp table copy runs before the password update below, so it takes the rows
                // as they stood at the end of creation.
                if (isBulkLayoutMgmt && !savePassword) {
                    String tempTable = FcLayoutUpdateHandler.createBulkUserLayoutTempTable(creationId);

                    if ((tempTable != null) && !tempTable.equals("")) {
                        FcLayoutUpdateHandler.copyIntoBulkUserLayoutTempTable(creationId, tempTable);
                    }

                }

                // Runs for bulk layout runs and workflow type 1. updatePwdInUserMgmtAction
                // receives every object index id of the creation and null.
                if (!savePassword && ((isBulkLayoutMgmt) || (fcBulkUserCreationListener.workFlowType == 1))) {
                    ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
                    FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds, null);
                }

                // Set after the notification and sync threads are started, not after they finish,
                // so stop() can return while they still run.
                fcBulkUserCreationListener.isCompleted = true;

                // The status updater is marked complete only outside workflow execution, matching
                // addRow, which only pushes rows then.
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    updatCompletionInStatusUpdator();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fcBulkUserCreationListener.isCompleted = true;
            }
        }
    }

    /**
     * Writes the object's status, message and name columns through the bulk status update. Outside
     * workflow execution it also pushes prop to the live status updater. prop must hold the object
     * index id as a Long under OBJECT_INDEX_ID_COLUMN_ID.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage, jsonArr);
        if (!isWorkflowExcution) {
            updateStatusUpdator(prop);
        }
    }

    /**
     * Needs an updater registered for creationId, since a null lookup throws NullPointerException.
     */
    public void updatCompletionInStatusUpdator() {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    /**
     * Forwards the row properties to the updater registered for creationId, with no extra
     * arguments.
     */
    public void updateStatusUpdator(Properties prop) {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop, null, null);
    }

    
    /**
     * Also written by the Action thread. Setting it true from outside releases a caller waiting in
     * stop().
     */
    @Override
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    @Override
    public boolean getIsCompleted() {
        return this.isCompleted;
    }

    /**
     * Called by TriggerPostOperation when it performs the post-creation sync step.
     */
    public void setIsSyncCompleted(boolean isSyncCompleted) {
        this.isSyncCompleted = isSyncCompleted;
    }

    public boolean getIsSyncCompleted() {
        return this.isSyncCompleted;
    }

    @Override
    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }

    /**
     * Stores the flag doBulkAction takes from its isSDPCreation argument.
     */
    public void setIsSUCWorkflowMode(boolean isSUCWorkflowMode) {
        this.isSUCWorkflowMode = isSUCWorkflowMode;
    }
    
    /**
     * Post-creation work off the Action thread: the Google Apps id and Office 365 object updates
     * unless already done, then notifications and custom actions when requested. domainName,
     * loginId, rb and notifExchProps are read from the outer listener when run executes, not
     * captured at construction.
     */
    private class TriggerPostOperation extends Thread{
        
        /**
         * At both call sites this is the same listener as fcBulkUserCreationListener.
         */
        private final FcMgmtListener fcMgmtListener;
        private final List<String> sAMAccountNames;
        private final ArrayList<Long> auditIdList;
        private final ArrayList<Long> auditObjectIdList;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private MgmtNotificationListener notifyListener = null;
        private Hashtable nameVsDetails = null;
        private ArrayList viewColumnList = null;
        private FcBulkUserCreationListener fcBulkUserCreationListener = null;
        private final boolean needNotification;
        /**
         * Only the sync-only constructor sets it. The notification constructor leaves it false, so
         * that path always performs the sync step.
         */
        private boolean isSyncTriggered = false;
        
        /**
         * Notification path: carries the notifier, view columns and OU list, with needNotification
         * true at its only call site.
         */
        public TriggerPostOperation(FcMgmtListener fcMgmtListener,List<String> sAMAccountNames,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer userObjectId,ArrayList<String> objectOUList,MgmtNotificationListener notifyListener,Hashtable nameVsDetails,ArrayList viewColumnList,FcBulkUserCreationListener fcBulkUserCreationListener,boolean needNotification){
            this.fcMgmtListener = fcMgmtListener;
            this.sAMAccountNames = sAMAccountNames;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.notifyListener = notifyListener;
            this.nameVsDetails = nameVsDetails;
            this.viewColumnList = viewColumnList;
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
            this.needNotification = needNotification;
        }
        /**
         * Sync-only path: notifyListener and viewColumnList stay null, so it must be paired with
         * needNotification false.
         */
        public TriggerPostOperation(FcMgmtListener fcMgmtListener,FcBulkUserCreationListener fcBulkUserCreationListener,List<String> sAMAccountNames,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer userObjectId,Hashtable nameVsDetails,ArrayList<String> objectOUList,boolean needNotification,boolean syncTriggered){
            this.fcMgmtListener = fcMgmtListener;
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
            this.sAMAccountNames = sAMAccountNames;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.nameVsDetails = nameVsDetails;
            this.objectOUList = objectOUList;
            this.needNotification = needNotification;
            this.isSyncTriggered = syncTriggered;
        }
        @Override
        public void run(){
            // Skipped when the workflow branch already refreshed the Google Apps and Office 365
            // data.
            if(!isSyncTriggered){
                // Marked complete before the updates below run, not after them.
                fcBulkUserCreationListener.setIsSyncCompleted(true);
                if (fcMgmtListener.getIsGApps()) {
                    GAppsUtil.updateObjectId(fcMgmtListener.getSAMAccVsGAppsId(null),fcMgmtListener.domainName);
                }
                if(fcMgmtListener.getIsO365()){
                    O365CommandExecutor.updateO365Objects(domainName, loginId);
                }
            }
            // The notifier gets the audit lists, names with manager and password, columns,
            // workflow request id and OU list. Custom actions then start on another thread with
            // the same data.
            if (needNotification) {
                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_USER_CREATION_REPORT_ID, domainName, rb, viewColumnList, fcBulkUserCreationListener.wfRequestId, objectOUList, notifExchProps);

                // For custom actions
                CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_USER_CREATION_REPORT_ID, domainName, rb, objectOUList);
                customActionTrigger.start();
                }
        }
    }
}
