/*
 * Runs a bulk group modification on a background thread. It pages through stored per-object rows
 * and rebuilds each object's target values from its layout, the default template, current
 * directory data and the submitted data. It then modifies the group and records the outcome.
 * doBulkActionForWorkFlow fills the shared run state and starts the Action thread. Action calls
 * updateObjectData and then modifyGroup for each valid row, sharing guid, layoutId, objectIndexId
 * and nativeStatusProps through this instance, and calls reInit after each row. Outside workflows,
 * addRow also feeds the status updater; workflow runs start notification, orchestration and
 * post-operation threads after the last page; stop and isCompleted let another thread end the run
 * and wait for it.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkGroupModificationListener extends FcGroupModificationListener {
    JSONArray objectDetailsArray = new JSONArray();

    /**
     * Set true only at the end of Action.run, in its outer catch, or through setIsCompleted.
     * stop() polls it, and doBulkActionForWorkFlow resets it to false before starting a new
     * thread.
     */
    volatile boolean isCompleted = false;
    /**
     * Action checks this before each row and after each page. Once it is true, the rest of the
     * current page is skipped and no further page is fetched.
     */
    volatile boolean stop = false;
    /**
     * Remote host recorded by Action.setAuthObject; it stays empty until that method is called.
     */
    String hostId = "";
    private boolean csvImportAndValidate = false;
    private ArrayList searchStringList = null;
    private ArrayList importedObjectsPropsList = null;
    private ArrayList searchCritLdapNames = null;
    /**
     * Compared without regard to case against the first attribute's LDAP name of every field in
     * hideFieldsFromEditing; matching fields are flagged hidden.
     */
    String[] hiddenFields = { };

    /**
     * LDAP names that hideFieldFromWFPage reports as hidden on workflow pages.
     */
    static String[] wfHiddenFields = {"OUName"};

    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
    		// Only the first FcAttributes entry of each field decides the match, so a field with
    		// several attributes is judged by its first one alone.
    		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
    		
			while(e.hasMoreElements()){
				FcLayoutField fcLayoutField = e.nextElement();
				ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
				String ldapName = fcAttributesList.get(0).getAttribLdapName();
				for (int i=0; i < hiddenFields.length; i++) {
					if (hiddenFields[i].equalsIgnoreCase(ldapName)) {
						fcLayoutField.setIsHidden(true);
				    }
				}
			}	
    }

    /**
     * Returns true only when the field's first attribute has an LDAP name equal, ignoring case, to
     * an entry of wfHiddenFields. A null or empty attribute list gives false. For example, a field
     * whose first attribute is "ouname" returns true.
     */
    public static boolean hideFieldFromWFPage(FcLayoutField fcLayoutField) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

        if (fcAttributesList != null && fcAttributesList.size() > 0) {
            String ldapName = fcAttributesList.get(0).getAttribLdapName();

            for (int i = 0; i < FcBulkGroupModificationListener.wfHiddenFields.length; i++) {
                if (FcBulkGroupModificationListener.wfHiddenFields[i].equalsIgnoreCase(ldapName))
                    return true;
            }

            return false;
        }
        return false;
    }


    /**
     * Raises the stop flag, then blocks the caller, checking every 100 ms, until isCompleted turns
     * true. Action sets it on normal completion and in its outer catch, so a failed run also
     * releases the caller. Interruptions are printed and the wait goes on.
     */
    public void stop() {
        stop = true;

        while (isCompleted != true) {
            try {
                Thread.sleep(100);
            } 
             catch (Exception e) {
                e.printStackTrace();
            }
        }    
    }
    
    /**
     * Worker thread that performs the whole bulk run. It writes per-object results and the
     * completion flag back through the listener it was built with.
     */
    private class Action extends Thread {
        /**
         * The owning listener instance. Status properties, objectIndexId, audit calls and the
         * completion flag go through this reference.
         */
        private com.adventnet.sym.adsm.common.webclient.layout.FcBulkGroupModificationListener FcBulkGroupCreationListener;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkGroupModificationListener FcBulkGroupCreationListener) {
            this.FcBulkGroupCreationListener = FcBulkGroupCreationListener;
        }

        /**
         * Records the caller's remote host into hostId and takes the auth object from the session
         * attribute, falling back to the request attribute of the same name when the session has
         * none.
         */
        public void setAuthObject(HttpServletRequest request) {
            hostId = request.getRemoteHost();
            HttpSession session = request.getSession();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            if (authObject == null) {
                authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            }
        }

        public void run() {

            try {
                StringBuffer searchStringBuffer = null;
                boolean shouldUpdate = false;
                // Rows are fetched in pages of 10, starting at 1: the first fetch covers rows 1 to
                // 10, the next starts at 11, and so on until a page comes back empty.
                int startIndex = 1;
                int range = 10;
                boolean nativeErrorBoolean = false;
                // CSV LDAP names come from configProps when it is set; otherwise null is passed to
                // every page fetch.
                ArrayList csvLdapNames = null;

                if (configProps != null) {
                    csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
                }

                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues, csvLdapNames);
                // These lists collect across all pages and are used only after the loop, for
                // notification, orchestration and post-operation triggers.
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<>();
                ArrayList<Long> orchAuditObjectIdList = new ArrayList<>();
				ArrayList<String> objectOUList = new ArrayList<>();
				List<String> distinguishedNames = new ArrayList<>();

                do {
                    for (int i = 0; i < objectDetailsArray.length(); i++) {
                        if (stop != true) {
                            try {
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(i);
                                String validationStatusMsg = jsonObj.getString("validationStatusMsg");
                                // guid and, below, layoutId are written to shared fields because
                                // updateObjectData reads them for the current row.
                                guid = jsonObj.getString("objectGuid");

                                // A row whose validation message equals the localized not-found
                                // text is skipped entirely. continue also bypasses the OU
                                // collection and reInit at the end of the loop body.
                                if ((validationStatusMsg != null) && (validationStatusMsg.equalsIgnoreCase(rb.getString("admp.ad_mgmt.modify_user.user_not_found")))) {
                                    continue;
                                } else {
                                    Long objectIndexId = jsonObj.getLong("objectIndexId");
                                    layoutId = jsonObj.getLong("layoutId");
                                    Properties prop1 = new Properties();
                                    prop1.put("domainName", domainName);
                                    // prop1 reaches updateObjectData as domainDetProp, which then
                                    // adds objectGuid to it.
                                    prop1.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));

                                    try {
                                        boolean validationStatus = true;
                                        String validationErrorMsg = "";

                                        // A row stored with EXCEPTION_OBJECT is not updated. It
                                        // gets the generic internal-error text, and its object
                                        // name becomes fullName when none is set yet.
                                        if (jsonObj.has("EXCEPTION_OBJECT")) {
                                            String objName = (String) jsonObj.get("EXCEPTION_OBJECT");
                                            validationErrorMsg = rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured");

                                            if (fullName.equalsIgnoreCase("")) {
                                                fullName = objName;
                                            }
                                        } 
                                         else {
                                            validationErrorMsg = updateObjectData(objectIndexId, (FcFormDataContainer) jsonObj.get("userDataContainer"), prop1, configProps);
                                        }

                                        // Any non-empty message means the row failed validation.
                                        // Messages over 1000 characters are cut to the first 995
                                        // plus "...", so a 1200-character message becomes 998
                                        // characters.
                                        if (validationErrorMsg.equals("") == false) {
                                            validationStatus = false;
                                            if("".equals(fullName)) 
                                                fullName = keyLdapValue;
                                            if(validationErrorMsg.length()>1000)    
                                                validationErrorMsg = validationErrorMsg.substring(0,  995) + "...";
                                        }

                                        // objectIndexId must be set on the listener before
                                        // modifyGroup runs for this row.
                                        FcBulkGroupCreationListener.objectIndexId = objectIndexId;

                                        if (validationStatus) {
                                            modifyGroup();
                                        } else {
                                            // A validation failure skips modifyGroup and records
                                            // SEVERE with the validation text as CREATION_MESSAGE.
                                            FcBulkGroupCreationListener.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                            FcBulkGroupCreationListener.nativeStatusProps.setProperty("CREATION_MESSAGE", validationErrorMsg);
                                            
                                        }

                                        String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
										// The DN is collected whatever the outcome; the list later
										// feeds getOrderedGUIDOUName and TriggerPostOperation.
										distinguishedNames.add(distinguishedName);

                                        // Any row not ending SEVERE sets shouldUpdate, which
                                        // triggers the domain data refresh after the loop and the
                                        // post-operation thread.
                                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                            shouldUpdate = true;
                                            nativeErrorBoolean = true;
                                        }
                                        Properties toAudit = new Properties();
                                        // Each processed row gets an audit entry, success or
                                        // failure. OU_NAME is added only when the OU was changed
                                        // from a workflow.
                                        toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(layoutId, rb));
                                        if(isOUModifiedfromWF)
                                        {
                                        	toAudit.setProperty("OU_NAME", commonContainerName);
                                        }
                                        // The returned audit id goes into auditIdList; the other
                                        // two lists are passed along and later handed to
                                        // notification and orchestration.
                                        auditIdList.add(FcBulkGroupCreationListener.updateAuditEntries(auditObjectIdList, toAudit, orchAuditObjectIdList, guid));
                                    } 
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                            FcBulkGroupCreationListener.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                            FcBulkGroupCreationListener.nativeStatusProps.setProperty("CREATION_MESSAGE", (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
                                    }

                                    Properties prop = new Properties();

                                    if (fullName != null) {
                                        prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, fullName);
                                    }

                                    JSONArray jsonArr = new JSONArray();

                                    if (fullName != null) {
                                        JSONObject userNameJsonObject = new JSONObject();
                                        userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                        // The displayed name prefers modifiedFullName over
                                        // fullName when it is set.
                                        userNameJsonObject.put("value", (modifiedFullName!=null)?modifiedFullName:fullName);
                                        jsonArr.put(userNameJsonObject);
                                    }

                                    String creationStatus = (String) nativeStatusProps.get("CREATION_STATUS");
                                    String statusMessage = "";

                                    // For a non-SUCCESS status whose CREATION_MESSAGE is a list of
                                    // Hashtables, the text is concatenated per entry. A non-"0"
                                    // ERROR_CODE such as "5" adds the localized error-code label,
                                    // " - 5 : ", and then the localized ERROR_MESSAGE and
                                    // NATIVE_ERROR_MESSAGE keys follow.
                                    if (!creationStatus.equalsIgnoreCase("SUCCESS") && nativeStatusProps.get("CREATION_MESSAGE").getClass().equals(ArrayList.class)) {
                                        ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");

                                        if ((creationMsg != null) && (creationMsg.isEmpty() == false)) {
                                            for (int j = 0; j < creationMsg.size(); j++) {
                                                Hashtable creationMessage = (Hashtable) creationMsg.get(j);
                                                String errorCode = (String) creationMessage.get("ERROR_CODE");

                                                if ((errorCode != null) && (errorCode.equalsIgnoreCase("0") == false)) {
                                                    statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                                                }

                                                if (creationMessage.get("ERROR_MESSAGE") != null) {
                                                    statusMessage = statusMessage + " " + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                                                }

                                                if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                                                    statusMessage = statusMessage + " " + rb.getString((String) creationMessage.get("NATIVE_ERROR_MESSAGE"));
                                                }
                                            }
                                        }
                                    } else {
                                        // Otherwise the text starts from STATUS_MESSAGE and
                                        // appends the localized CREATION_MESSAGE key. A non-empty
                                        // creation message clears nativeErrorBoolean again.
                                        nativeErrorBoolean = true;
                                        statusMessage = nativeStatusProps.getProperty("STATUS_MESSAGE");
                                        String creationMsg = nativeStatusProps.getProperty("CREATION_MESSAGE");

                                        if (creationMsg != null && !creationMsg.isEmpty()) {
                                            if(statusMessage!=null) {
                                                statusMessage+=rb.getString(creationMsg);
                                            }
                                            else {
                                                statusMessage=rb.getString(creationMsg);
                                            }
                                            nativeErrorBoolean =false;
                                        }
                                    }

                                    prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, statusMessage);
                                    prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                                    // Persists the row status and, outside workflows, pushes the
                                    // row to the status updater.
                                    addRow(prop, nativeStatusProps.getProperty("CREATION_STATUS"), statusMessage, jsonArr);
                                }
                            } 
                                catch (Exception ee) {
                                    ee.printStackTrace();
                            }
							// Reached for every row not skipped by the not-found check, including
							// rows whose processing threw, so reInit runs before the next row.
							objectOUList.add(DirectoryObjectUtil.getOUNameFromDN(distinguishedName));
                            reInit();
                        }
                    }

                    // Checked once per page after all of its rows.
                    if (nativeErrorBoolean) {
                        setMgmtResult(false);
                    }

                    startIndex += range;
                    // Fetches the next page with the same arguments and the advanced start index.
                    // The loop ends on an empty page or when stop is raised.
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues, csvLdapNames);
                }
                while ((objectDetailsArray.length() != 0) && (stop == false));

                boolean needNotification = false;
                Integer userObjectId = 2;
                if (shouldUpdate) {
                    // One domain data refresh for the Group type after all pages, only if some row
                    // did not end SEVERE.
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "Group" }, false);
                }

                // Everything below runs only for workflow executions; plain bulk runs go straight
                // to the completion flag.
                if (isWorkflowExcution()) {
                    NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);

                    // Notifications are sent only when a macro is registered for this workflow
                    // request and its automation has notification enabled.
                    if ((macro != null) && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                        String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                        // Builds the notification folder from server.home. For example,
                        // "C:\app\bin\.." becomes "C:\app\audit-data", then
                        // "C:\app\audit-data\Notification".
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\" + "audit-data");
                        filePath = filePath + File.separator + "Notification";
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        // Input for the notification macro's init. audit_info is added only when
                        // details were found for the run's object index ids.
                        Hashtable auditDO = new Hashtable<>();
                        auditDO.put("auditDO", auditDataObject);
                        auditDO.put("objectId", userObjectId);
                        auditDO.put("auditObjectIdList", auditObjectIdList);
                        auditDO.put("list", new Hashtable<>());
                        auditDO.put("storageDir", storageDir);
                        auditDO.put("reportId", 6006);
                        auditDO.put("automationId", macro.getIds().get("automationId"));
                        auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                        auditDO.put("requestId", macro.getIds().get("requestId"));
                        auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
                        ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
                        HashMap audit_info = FcLayoutViewHandler.getSamVsPwdDetails(objectIndexIds);

                        if (audit_info != null) {
                            auditDO.put("audit_info", audit_info);
                        }

                        notificationMacro.init(auditDO);
                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();

                        // Each template selected for the automation is loaded and attached to the
                        // trigger before it starts.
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

                    // Workflow runs refresh Group domain data again, this time with the flag set
                    // to true, whether or not any row succeeded.
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "Group" }, true);

                    FcADMgmtListener.sIMFLogger.log(Level.INFO,"Orchestration triggered with report Id :: " + reportId + " :: 1009");
					// Orchestration receives the ordered GUID-to-OU map built from every collected
					// DN, with the audit lists gathered during the loop.
					LinkedHashMap<String,String> groupGUIDOUName = GroupHandler.getOrderedGUIDOUName(distinguishedNames);
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, groupGUIDOUName, userObjectId, new Hashtable(), loginId, reportId, domainName, rb);
                    orchestrationTrigger.start();
					// The post-operation thread is started only when at least one row did not end
					// SEVERE.
					if (shouldUpdate) {
						TriggerPostOperation triggerPostOperation = new TriggerPostOperation(distinguishedNames,
								auditIdList, auditObjectIdList, userObjectId, objectOUList, needNotification);
						triggerPostOperation.start();
					}
                }

                // Releases stop() and getIsCompleted callers after the workflow triggers have been
                // started.
                FcBulkGroupCreationListener.isCompleted = true;
            }
             catch (Exception e) {
                FcADMgmtListener.mgmtLog.log(Level.INFO, "Exception occured in bulk user modification, changing isCompleted to true");
                FcBulkGroupCreationListener.setIsCompleted(true);
                e.printStackTrace();
            }
        }
    }

	/**
	 * Thread that, when asked to, sends the management notification and starts custom actions for
	 * the collected audit ids and OUs.
	 */
	private class TriggerPostOperation extends Thread {

		private final List<String> distinguishedNames;
		private final ArrayList<Long> auditIdList;
		private final ArrayList<Long> auditObjectIdList;
		private final Integer userObjectId;
		private final ArrayList<String> objectOUList;
		private  MgmtNotificationListener notifyListener = null;
		private Hashtable nameVsPwd = null;
		private final boolean needNotification;

		public TriggerPostOperation(List<String> distinguishedNames, ArrayList<Long> auditIdList,
		ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList, MgmtNotificationListener notifyListener, boolean needNotification) {
			this.distinguishedNames = distinguishedNames;
			this.auditIdList = auditIdList;
			this.auditObjectIdList = auditObjectIdList;
			this.userObjectId = userObjectId;
			this.objectOUList = objectOUList;
			this.notifyListener = notifyListener;
			this.needNotification = needNotification;
		} 

		/**
		 * Same as the other constructor, but notifyListener and nameVsPwd stay null.
		 */
		public TriggerPostOperation(List<String> distinguishedNames, ArrayList<Long> auditIdList,
		ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList,boolean needNotification) {
			this.distinguishedNames = distinguishedNames;
			this.auditIdList = auditIdList;
			this.auditObjectIdList = auditObjectIdList;
			this.userObjectId = userObjectId;
			this.objectOUList = objectOUList;
			this.needNotification = needNotification;
		} 
		/**
		 * Does nothing unless needNotification is true. Otherwise it hands the audit lists to
		 * notifyListener and then starts a CustomActionTrigger with the same data.
		 */
		public void run() {
			if (needNotification) {
				
				notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsPwd, loginId, reportId, domainName, rb, null, null,objectOUList,null);
				new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsPwd, loginId, reportId, domainName, rb,objectOUList).start();
			}
        }
	}

    /**
     * Rebuilds one object's target values and stores them as its result data. Returns an empty
     * string on success, or a validation or error message on failure; the caller treats any
     * non-empty value as failure. It reads the shared guid and layoutId and stores adData and
     * fromClientData on this instance.
     */
    public String updateObjectData(Long objectIndexId, FcFormDataContainer userDataContainer, Properties domainDetProp, Properties configProps) {
        String status = "";
        try {
            FcLayout resultLayout = new FcLayout(layoutId, rb, domainName);
            FcFormDataContainer resultDataContainer = new FcFormDataContainer();
            resultDataContainer.init(resultLayout);
            // Domain-specific values are filled into the result container only when the layout has
            // no domain name of its own. The default template always receives them.
            if (FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
                FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer,
                        domainName, rb, loginId, templateCategoryId);
            }
            FcFormDataContainer defaultTemplateData = new FcFormDataContainer();
            Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
            FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
            defaultTemplateData.init(defaultLayout);
            FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultTemplateData,
                    domainName, rb, loginId, templateCategoryId);

            ArrayList<Long> addedFields = new ArrayList<Long>();
            // Snapshot of the template values before any directory or user data is applied; the
            // management rules later compare against it.
            FcFormDataContainer templateData = resultDataContainer.clone();
            FcFormDataContainer adData = new FcFormDataContainer();
            ArrayList<Long> namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(resultDataContainer);
            // Without a GUID the object cannot be read. The exception is caught below, and its
            // localized message becomes the returned status.
            if ((guid == null) || (guid.isEmpty() == true)) {
                throw new Exception(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
            }
    
            Long[] displayColumnFields = {3110L,3108L,3104L,3128L};
            defaultTemplateData.elements();

            // Any of these four field ids missing from the layout but present in the default
            // template is borrowed temporarily. Each is recorded in addedFields and removed again
            // after values are pushed to attributes.
            for( Long fieldId : displayColumnFields) {
                FcLayoutField resultField = resultDataContainer.get(fieldId);
                FcLayoutField defaultTemplateField = defaultTemplateData.get(fieldId);
                if ((resultField == null) && (defaultTemplateField != null)) {
                    addedFields.add(fieldId);
                    resultDataContainer.put(defaultTemplateField.getFieldId(),
                            defaultTemplateField.clone());
                }
            }

            Properties basicFieldsvaluesList = new Properties();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            // Collects every LDAP name whose current value the later steps need: mandatory fields,
            // rule condition and result fields, macros, naming-format fields, template mandatory
            // fields and the submitted fields.
            ArrayList fieldLdapNamesArray = getMandatoryFields();
            ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true);
            ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false, resultDataContainer, fieldLdapNamesArray);
            fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
            fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
            fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));
            FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
            FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
            fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
            fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer));
            // Only bulk modification also reads non-empty multi-value attributes, so their
            // directory values can be merged with the submitted ones.
            if (isMgmtBulkModification) {
                fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer, FcExecuteFormFlow.multiValueComponentsList));
            }
            fieldLdapNamesArray.add("manager");
            fieldLdapNamesArray.add("OUName");
            fieldLdapNamesArray.add("description");
            fieldLdapNamesArray.add("displayName");
            // Deduplicates the name list; order is not kept.
            Set<String> set = new HashSet<String>(fieldLdapNamesArray);
            fieldLdapNamesArray.clear();
            fieldLdapNamesArray.addAll(set);

            if (fieldLdapNamesArray.isEmpty() == false) {
                basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid, resultLayout.getDomainName(), loginId, fieldLdapNamesArray, resultDataContainer);
            }
            fillMandatoryFields(basicFieldsvaluesList);
            
            // Fills adData with the object's current directory values. applyTemplate then overlays
            // the submitted values onto the result container.
            fillADValues(resultDataContainer, adData, basicFieldsvaluesList, loginId, true, configProps);
            FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
            // Outside bulk modification, only field 3111 merges directory values, and only when it
            // is in both containers and this is not a workflow or the workflow type is 1.
            if (!isMgmtBulkModification) {
                if ((isWorkflowExcution == false || workFlowType.equals(1L)) && resultDataContainer.get(3111L) != null
                        && userDataContainer.get(3111L) != null && resultDataContainer.get(3111L) != null
                        && userDataContainer.get(3111L) != null) {
                    FcConfigMemberOfWithPG fcConfigMemberPG = (FcConfigMemberOfWithPG) resultDataContainer.get(3111L).getIComponent();
                    if (adData.get(3111L) !=null) {
                        fcConfigMemberPG.mergeADValues(adData.get(3111L));
                    }
                }
            } else {
                // In bulk modification, every multi-value component field present in both the
                // submitted and directory data merges all three sources using configProps.
                Enumeration<FcLayoutField> e1 = resultDataContainer.elements();

                while (e1.hasMoreElements()) {
                    FcLayoutField fcLayoutField = e1.nextElement();

                    if ((userDataContainer.get(fcLayoutField.getFieldId()) != null)
                    && (adData.get(fcLayoutField.getFieldId()) != null)) {
                        if (FcExecuteFormFlow.multiValueComponentsList.contains(fcLayoutField.getComponentId())) {
                            fcLayoutField.getIComponent().mergeADValues(adData.get(fcLayoutField.getFieldId()), userDataContainer.get(fcLayoutField.getFieldId()), configProps);
                        }
                    }
                }
            }

            iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);

            // Removes the fields borrowed from the default template, so they never reach the
            // stored result.
            for (int k = 0; k < addedFields.size(); k++) {
                resultDataContainer.remove(addedFields.get(k));
            }

            // The LDAP-to-value map from the current container drives the naming format. The
            // management rules are applied after it.
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);
            FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, resultDataContainer, userDataContainer);
            MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, templateData, userDataContainer, adData, "",domainName);
            ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(resultLayout, userDataContainer);
            resultDataContainer.put(addedCustomFields);

            // Custom fields were added after the last sync, so attributes and values are
            // synchronized again.
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
            domainDetProp.put("objectGuid", guid);

            // When the result container lacks the Exchange sub-tab deciding fields, the sub-tab
            // choice is taken from the directory data into domainDetProp.
            if (FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(resultDataContainer) != true) {
                FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(domainDetProp, basicFieldsvaluesList);
            }

            JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, domainDetProp);

            // noMail selects sub-tab 0 and mailEnabled selects 1; with neither flag, the current
            // choice stays.
            if (resultSelectedSubTabDetails.has("noMail") && resultSelectedSubTabDetails.getBoolean("noMail")) {
                setTemplateSelectedSubTab(0);
            } else if (resultSelectedSubTabDetails.has("mailEnabled") && resultSelectedSubTabDetails.getBoolean("mailEnabled")) {
                setTemplateSelectedSubTab(1);
            }

            iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, resultSelectedSubTabDetails);
            this.adData = adData;
            this.fromClientData = resultDataContainer;
            // The copy that gets stored is synchronized and trimmed separately, so the container
            // kept in fromClientData is not altered further.
            FcFormDataContainer toBeUpdatedResultContainer = resultDataContainer.clone();

            iMgmtHandler.updateFieldsAttributes(toBeUpdatedResultContainer);
            iMgmtHandler.updateFieldValuesToAttributes(toBeUpdatedResultContainer);

            JSONObject resultSelectedSubTabDetails1 = iMgmtHandler.getSelectedSubTabDetails(toBeUpdatedResultContainer, domainDetProp);
            iMgmtHandler.removeUnSelectedSubTabFields(toBeUpdatedResultContainer, resultSelectedSubTabDetails1);
            DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
            // Old result rows for this object are deleted before the new ones are added, so only
            // one result set remains per object.
            FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId, FcExecuteActionConstants.resultDataId, toBeUpdatedResultContainer, templateCategoryId);
            CommonUtil.getPersistence().add(resultDataObj);

            // Validation runs against the untrimmed container. A non-empty message is also saved
            // on the object's row before being returned.
            ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayout.getSelectedIamAppsJsonArray(), fcIamApps);
            String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps);

            if (errorMsg.equals("") == false) {
                status = errorMsg;
                FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
            }
        }
         catch (LocalizedException le) {
            le.printStackTrace();
            status = le.getMessage(rb);
        }
         catch (Exception e) {
            e.printStackTrace();
            status = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }

        return (status);
    }

    /**
     * Stores status and message for the object index in prop. The live status updater is fed only
     * outside workflow executions.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), 
                creationStatus, creationMessage, jsonArr);

        if (isWorkflowExcution == false) {
            updateStatusUpdator(prop);
        }
    }


    /**
     * Marks the status updater registered for this creationId as finished.
     */
    public void updatCompletionInStatusUpdator() {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }


    public void updateStatusUpdator(Properties prop) {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop, null, null);
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean getIsCompleted() {
        return (isCompleted);
    }

    public boolean getIsBulkMgmt() {
        return (isBulkMgmt);
    }

    /**
     * Run parameters set by doBulkActionForWorkFlow and read by Action and updateObjectData for
     * every page and row.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;
    
    /**
     * Prepares the shared run state and starts the Action thread, then loads the include and
     * exclude group OU lists for this login and domain.
     */
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId,
            Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId) {
        this.rb = rb;
        this.isBulkMgmt = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        this.layoutId = layoutId;

        // A null or empty container name leaves any earlier commonContainerName in place.
        if ((commonContainerName != null) && (commonContainerName.equals("") != true)) {
            this.commonContainerName = commonContainerName;
        }

        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        // The parent action id comes from the category's BULK_MGMT_ACTION_ID and is passed to
        // every page fetch.
        parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        // Page fetches in this workflow path run with authorization checking turned off.
        checkAuthorization = false;
        this.fcIamApps = fcIamApps;
        Action action = new Action(this);
        // stop and isCompleted are reset before start, so flags left from an earlier run cannot
        // end the new loop at once or release stop() early.
        stop = false;
        isCompleted = false;
        action.start();
        Hashtable includeExcludeGroupOUMap = null;
        // With OU-based delegation enabled, the lists are limited to the single-group modify
        // action for this auth object; otherwise the plain login and domain lookup is used.
        boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUDelegation) {
            includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, DelegationUtil.MODIFY_SINGLE_GROUP_ACTION_ID, true, authObject);
        }
        else {
            includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
        }
        setIncludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
        setExcludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));

    }
}
