/*
 * Runs bulk contact creation on a background thread. doBulkAction (from a web request) or
 * doBulkActionForWorkFlow (from a workflow) copies the run's settings into fields and starts an
 * inner Action thread. That thread reads the staged object rows 100 at a time and creates each
 * contact through the inherited createContact, then through the other selected IAM app listeners,
 * recording audit entries, status rows and manager details as it goes. After the last page it
 * refreshes domain data and fires notifications or workflow automation notifications, then sets
 * isCompleted. Per-row state such as fromClientData, objectIndexId and nativeStatusProps lives on
 * this shared listener instance and is reset by reInit after every row.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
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
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkContactCreationListener extends FcContactCreationListener {

    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Reset to false just before the worker starts and set to true by the worker once
     * post-processing ends; stop() polls it and setIsCompleted can also change it.
     */
    volatile boolean isCompleted = false;
    /**
     * The worker checks this between rows and between pages, so once it is set, no further rows
     * are processed and no further pages are fetched.
     */
    volatile boolean stop = false;    
    /**
     * Remote host of the request that started the run; doBulkAction sets it, and so does
     * Action.setAuthObject.
     */
    String hostId = "";
    
    /**
     * LDAP attribute names that hideFieldsFromEditing compares, ignoring case, against the first
     * attribute of each layout field.
     */
    String[] hiddenFields = { "OUName","M365AccountName"};
    
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        // Only the first FcAttributes entry of each field is checked, so every field must carry at
        // least one attribute. A field whose name matches is hidden, and no field is ever unhidden
        // here.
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

    @Override
    public void stop() {
        // Sets the stop flag, then blocks the calling thread, polling every 100 ms until the
        // worker sets isCompleted. An interrupt is printed and the polling carries on.
        stop = true;
        while(!isCompleted) {
            try {
                Thread.sleep(100);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These fields are captured when a run starts and read later by the Action thread, so they
     * must be set before action.start().
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    
    /**
     * True for interactive bulk runs and false for workflow runs; it is passed on to every
     * getObjectDetails call.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;
    
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId) {
        // The superclass init must run on the request first; the fields filled in below are read
        // by the worker thread.
        super.init(request);
        // Because of this flag, getIsBulkMgmt returns true, so the worker appends an app failure
        // to CREATION_MESSAGE instead of setting a single-user error.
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
        // A form submitted in workflow mode turns authorization checking off for the page fetches.
        this.checkAuthorization = (!fcBulkExecuteFormBean.getIsWorkFlowMode());
        // The account chosen on the form is later passed to the Office 365 listener; when it is
        // empty, the worker falls back to the row's native M365AccountName property.
        m365UserValue.put("m365AccountName", fcBulkExecuteFormBean.getM365AccountName());

        // The auth object is taken from the request before the thread starts, so the worker never
        // touches the request itself.
        Action action = new Action(this);
        action.setAuthObject(request);

        // Both flags are reset before start, so a stop() call made during this run waits for this
        // run's completion and not an earlier one.
        stop = false;
        isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }
    
    /**
     * Workflow variant with no HTTP request: authObject stays null in the Action, authorization is
     * off, and the parent action id and DP values are looked up instead of read from a form.
     */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, String m365AccountName) {
        this.rb = rb;
        isBulkMgmt = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        // An empty container name keeps the inherited value. The argument must not be null,
        // because equals is called on it.
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        // The parent action id comes from the template's BULK_MGMT_ACTION_ID entry.
        parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        checkAuthorization = false;
        this.fcIamApps = fcIamApps;
        this.m365UserValue.put("m365AccountName", m365AccountName);
        
        Action action = new Action(this);
        stop = false;
        isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    @Override
    protected Long getTemplateCategoryId() {
        return this.templateCategoryId;
    }

    /**
     * Worker thread for one bulk run. The listener reference it holds is the same object as the
     * enclosing instance, so both forms used below reach the same per-row state.
     */
    private class Action extends Thread {

        private FcBulkContactCreationListener fcBulkUserCreationListener;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkContactCreationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
        }

        public void setAuthObject(HttpServletRequest request) {
            HttpSession session = request.getSession();
            // The session attribute ADMP_AUTH_OBJECT takes priority and the request attribute is
            // used only when the session has none. getSession creates a session if none exists.
            authObject = (session.getAttribute("ADMP_AUTH_OBJECT") != null ? ((ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT")) : ((ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT")));
            hostId = request.getRemoteHost();
        }

        @Override
        public void run() {
        	try {
                boolean shouldUpdate=false;
                // Paging state. For example, with range 100, the first fetch starts at index 1 and
                // the next at 101, and the loop continues until a fetch returns an empty array or
                // stop is set.
                int startIndex = 1;
                int range = 100;
                boolean noError = false;
                // The first page is fetched before the loop, ordered by OBJECT_INDEX_ID. This
                // local array hides the field of the same name.
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                // These accumulators span all pages and feed the notifications sent after the
                // loop.
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                Hashtable nameVsDetails = new Hashtable();
                ArrayList objectOUList = new ArrayList();
                String validationStatusMsg = "";
                // A set, so a validation message shared by several rows is reported only once in
                // the workflow error text.
                HashSet<String> validationStatusMsgs = new HashSet<String>();
                HashMap<Long, String> layoutIdVsName = new HashMap<Long, String>();
                // The column layout of the bulk contact creation view is fetched once and used to
                // build every row's status properties.
                ArrayList columnList=ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID,2);
                // Ensures updateAuditEntriesForAutoNotification runs only once, on the first row
                // that fails validation.
                boolean auditDataEmpty=true;
                do {
                    for (int index = 0; index < objectDetailsArray.length() && !stop; index++) {
                        try {
                            JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                            Long objectIndexId = jsonObj.getLong("objectIndexId");
                            validationStatusMsg = jsonObj.getString("validationStatusMsg");
                          
                            // A row that already carries a validation message is marked SEVERE and
                            // skipped, so no contact is created for it.
                            if (validationStatusMsg != null && !validationStatusMsg.equals("")) {
                                validationStatusMsgs.add(validationStatusMsg);
                                if(auditDataEmpty)
                                {
                                	fcBulkUserCreationListener.updateAuditEntriesForAutoNotification();
                                	auditDataEmpty=false;
                                }
                                FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg, new JSONArray());
                                continue;
                                
                            }

                            // The row's form data and index are placed on the shared listener,
                            // because createContact and updateAuditEntries read them from there.
                            FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");
                            fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                            fcBulkUserCreationListener.objectIndexId = objectIndexId;
                            
                            // The Active Directory and Office 365 flags are recomputed for every
                            // row from that row's selected apps, so nothing carries over from the
                            // previous row.
                            ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
                            
                            if (!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())) {
                                fcBulkUserCreationListener.setisADSelected(false);
                            } else {
                                fcBulkUserCreationListener.setisADSelected(true);
                            }
                            
                            if(selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue())){
                                fcBulkUserCreationListener.setIsO365(true);
                            }else{
                                fcBulkUserCreationListener.setIsO365(false);
                            }

                            // The row's own container is replaced by the common container when one
                            // is set. Each distinct OU is collected for the notifications.
                            String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                            if (commonContainerName != null && !commonContainerName.equals("")) {
                                ouName = commonContainerName;
                            }
                            if (!objectOUList.contains(ouName)) {
                                objectOUList.add(ouName);
                            }
                            // Under OU-based delegation, and only outside workflow runs, the
                            // fields the auth object may not set in this OU are recorded before
                            // creation.
                            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution()){
                              fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName,parentActionId, null, ouName, false,false));
                            }

                            // createContact fills nativeStatusProps. A missing CREATION_STATUS
                            // makes the following call throw, and the row-level catch handles it.
                            createContact();
                            String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                            // Any status other than SEVERE counts as success, which enables
                            // post-loop processing and the management result update.
                            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                            	shouldUpdate=true;
                                noError = true;
                            }
                            // The other selected apps run for every status except SEVERE,
                            // including NO_AD.
                            if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") || CREATION_STATUS.equalsIgnoreCase("NO_AD")){
		                            for (int k = 0; k < selectedIamAppidList.size(); k++) {
		                                FcIamApp fcIamApp = fcIamApps.getIamApp(selectedIamAppidList.get(k));
		                                // Active Directory is skipped because createContact has
		                                // already handled it.
		                                if(fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()){
		                                    IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
		                                    if (iamAppListener != null) {
		                                        iamAppListener.setLoginId(loginId);
		                                        iamAppListener.setRb(rb);
		                                        iamAppListener.setisADSelected(fcBulkUserCreationListener.getisADSelected());
		                                        iamAppListener.setCommonContainerName(fcBulkUserCreationListener.getCommonContainerName());
		                                        iamAppListener.setSourceAction(fcBulkUserCreationListener.getSourceAction());
		                                        if(fcIamApp.getIamAppId().intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue()){
		                                            // The Office 365 account name comes from the form
		                                            // value, falling back to the row's M365AccountName
		                                            // property when that value is empty.
		                                            JSONObject m365UserValue = new JSONObject().put("m365AccountName", fcBulkUserCreationListener.m365UserValue.optString("m365AccountName"));
		                                            if (m365UserValue.get("m365AccountName").equals("")) {
		                                                Properties props = fcBulkUserCreationListener.fcNativeProperties.getProps();
		                                                m365UserValue = new JSONObject().put("m365AccountName", props.get("M365AccountName"));
		                                            }
		                                            iamAppListener.setM365Details(m365UserValue);
		                                        }
		                                        iamAppListener.doAction(creationId, domainName, null, fcBulkUserCreationListener.fromClientData, null, null, fcIamApps, loginId);
		                                        Properties resultProps = iamAppListener.getNativeStatusProps();
		                                        if(resultProps != null){
		                                            // The listener's message is a resource key. On
		                                            // success it is appended to the RUS message, joined
		                                            // with ", " when the message already has text.
		                                            String appsResult = (String)resultProps.get("message");
		                                            if(appsResult != null && appsResult.trim().length()>0){
		                                                boolean isAppsCreationSuccess = (Boolean)resultProps.get("isSuccess");
		                                                if(isAppsCreationSuccess){
		                                                    if(fcBulkUserCreationListener.getRusMessage() != null && !"".equals(fcBulkUserCreationListener.getRusMessage())){
		                                                        fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage()+", "+  rb.getString(appsResult));
		                                                    }else{
		                                                        fcBulkUserCreationListener.setRusMessage(rb.getString(appsResult));
		                                                    }
		                                                }else{
		                                                    if (!fcBulkUserCreationListener.getIsBulkMgmt()) {
		                                                        fcBulkUserCreationListener.setSingleUserErrorMessage(rb.getString(appsResult));
		                                                    } else {
		                                                        // In bulk mode, the app's failure text is appended
		                                                        // to the row's CREATION_MESSAGE.
		                                                        fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_MESSAGE", fcBulkUserCreationListener.getNativeStatusProps().getProperty("CREATION_MESSAGE") + " " + rb.getString(appsResult));
		                                                    }
		                                                    
		                                                    // With no AD result, an app failure turns the whole
		                                                    // row SEVERE. The break skips the remaining apps for
		                                                    // this row; for example, AD not selected and an
		                                                    // Office 365 failure gives SEVERE.
		                                                    if(CREATION_STATUS.equalsIgnoreCase("NO_AD")){
		                                                    	fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_STATUS", "SEVERE");
		                                                    	noError = false;
		                                                		break;
		                                                    }
		                                                }
		                                            }
		                                        }
		                                    }
		                                }
		                            }
                            }

							// Layout names are cached by layout id, so each layout is resolved
							// through the resource bundle only once per run.
							Long layoutid = jsonObj.getLong("layoutId");
                            Properties toAudit = new Properties();
                            if (!layoutIdVsName.containsKey(layoutid)) {
                                String layoutName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                                layoutIdVsName.put(layoutid, layoutName);
                            }
                            toAudit.setProperty("TEMPLATE_NAME", layoutIdVsName.get(layoutid));

                            // updateAuditEntries returns the audit id for the row and also adds to
                            // auditObjectIdList, which the notifications use later.
                            auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit));

                            // OU_NAME records the common container only when AD was selected and
                            // "-" when it was not; without a common container it records the row's
                            // own OU.
                            if (commonContainerName != null && !commonContainerName.equals("")) {
                                if (fcBulkUserCreationListener.getisADSelected()) {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
                                } else {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", "-");
                                }
                            } else {
                                FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", ouName);
                            }
                            // Status row keyed by column id: the name columns get userName, plus
                            // the creation message and the object index id.
                            Properties prop = new Properties();
                            if(userName != null){
                                prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, userName);
                                prop.put(FcExecuteActionConstants.NAME_COLUMN_ID, userName);
                            }
                            prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, nativeStatusProps.getProperty("CREATION_MESSAGE"));
                            prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                            JSONArray jsonArr = new JSONArray();
                            int i=0;
                            // The mapping is looked up by position. i advances only for columns
                            // from the four bulk tables, so the n-th such column takes the first
                            // value of the n-th mapping entry.
                            HashMap list = ldapToDisplayMapping(columnList);
                            for(Iterator it=columnList.iterator();it.hasNext();)
                            {
                                HashMap propList = (HashMap)it.next();
                                if(((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals")||((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")||((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals")||((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkExchOnlineSingleVals")){
                                    Properties valueList = (Properties) list.get(i);
                                    Integer colId=(Integer)propList.get("COLUMN_ID");
                                    if(valueList != null){
                                        // Column 614 takes the common container name when one is
                                        // set, and otherwise uses the mapped value like every
                                        // other column.
                                        if(colId.intValue()==614)
                                        {
                                            if (commonContainerName != null && !commonContainerName.equals("")) {
                                                prop.put(colId, commonContainerName);
                                            } else {
                                                Set keys = valueList.keySet();
                                                String displayName=(String) keys.iterator().next();
                                                prop.put(colId, valueList.getProperty(displayName));
                                            }
                                        }else{
                                            Set keys = valueList.keySet();
                                            String displayName=(String) keys.iterator().next();
                                            prop.put(colId, valueList.getProperty(displayName));
                                            }
                                        }
                                        i++;
                                    }
                            
                            }

							// The JSON array sent with the status holds only the full-name column
							// and its value.
							JSONObject userNameJsonObject = new JSONObject();
							userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
							userNameJsonObject.put("value", userName);
							jsonArr.put(userNameJsonObject);
							
							// Persists this row's status and, outside workflow runs, pushes it to
							// the live status updater.
							FcBulkContactCreationListener.this.addRow(prop, fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE"), jsonArr);
                            Hashtable<String,String> managerAndPwd= new Hashtable<String, String>();
                            String manager = "";
                            FcLayoutField field = null;
                            
                            // The manager's DN is kept only when the manager component has both a
                            // user name and a non-empty DN; otherwise it is an empty string.
                            // Entries are keyed by userName, so a repeated name overwrites the
                            // earlier entry.
                            field = fcFormDataContainer.get(FcExecuteActionConstants.CONTACT_CREATION_MANAGER_FIELD_ID);
                            if(field != null)
                            {
                              FcManager fcManager = (FcManager) field.getIComponent();
                              
                              manager = ((fcManager.getUserName() != null && fcManager.getDn() != null) && !fcManager.getDn().equals("") ? fcManager.getDn() : "");
                            }
                            managerAndPwd.put("manager",manager);
                            if(userName != null){
                                nameVsDetails.put(userName, managerAndPwd);
                            }
                        }
                        catch(Exception ee) {
                            // A failure in one row is printed and processing moves on to the next
                            // row.
                            ee.printStackTrace();
                        }
                        // Runs after every row, whether it succeeded, was skipped or failed, so
                        // per-row state never leaks into the next object.
                        fcBulkUserCreationListener.reInit();
                    }
                    // After each page, the management result is updated when noError is still true
                    // from a successful row.
                    if (noError) {
						setMgmtResult(false);
                    }

                    startIndex += range;
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                }while(objectDetailsArray.length() != 0 && !stop);
                
	            // Domain refresh, notifications and custom actions run only when at least one row
	            // did not end SEVERE.
	            if(shouldUpdate){
	                boolean isSingleNotifyEnabled = false;
	                // In workflow runs, the automation behind the request decides whether the
	                // domain refresh uses single notification.
	                if(isWorkflowExcution()){
	                    NotificationMacro macro=(NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
	                    if(macro!=null){
	                        Hashtable ids=macro.getIds(); 
	                        if(ids.containsKey("automationId")){
	                            isSingleNotifyEnabled=AutomationSingleNotify.isAutomationWithSingleNotify((Long) macro.getIds().get("automationId"));
	                        }
	                    }
	                }
	                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"CONTACT"}, isSingleNotifyEnabled);
	                if(!isWorkflowExcution()){
		                MgmtNotificationListener notifyListener=new MgmtNotificationListener();
		                Integer userObjectId=4;
		                ArrayList viewColumnList=ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID,2);
                                // With a common container, the OU list sent to notifications
                                // becomes that one container.
                                if(fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                                    objectOUList = new ArrayList();
                                    objectOUList.add(fcBulkUserCreationListener.commonContainerName);
								}
		                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails,loginId,ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID,domainName,rb,viewColumnList,objectOUList);
		                // Custom actions run on their own thread, so the worker does not wait for
		                // them.
		                new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails,loginId,ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID,domainName,rb,objectOUList).start();
	                }
	            }

				// Workflow automation notifications are sent whether or not any row succeeded,
				// once notification is enabled for the automation.
				if (isWorkflowExcution()) {
					NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);

                                        if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
						// The storage path is built from server.home: a Windows-style "\bin\.."
						// suffix is swapped for "\audit-data", then "Notification" is appended,
						// and a folder is created per technician login.
						String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
						filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
						filePath = filePath + File.separator + "Notification";						
                                                String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + FcBulkContactCreationListener.this.loginId, filePath);						
						NotificationMacro notificationMacro = new AutomationNotificationMacro();
                                                Hashtable auditDO = new Hashtable();
                                                auditDO.put("auditDO", FcBulkContactCreationListener.this.auditDataObject);
						auditDO.put("objectId", 4);
						auditDO.put("auditObjectIdList", auditObjectIdList);
						auditDO.put("list", nameVsDetails);
                                                auditDO.put("storageDir", storageDir);
						auditDO.put("reportId", ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID);
						auditDO.put("automationId", macro.getIds().get("automationId"));
						auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));  
						auditDO.put("requestId", macro.getIds().get("requestId"));
						auditDO.put("reqTaskId",FcBulkContactCreationListener.this.reqTaskId);
						
						// The set's toString has the form "[a, b]". The substring removes the
						// brackets, giving "a, b", which follows the localized partial-success
						// message.
						String errorString=validationStatusMsgs.toString();
						
						if(errorString!=null && !validationStatusMsgs.isEmpty()){
							errorString=rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error")+errorString.substring(1,errorString.length()-1);
						}
						else{
							// With no validation messages, the error text is whatever the
							// automation macro already carries.
							errorString=(String) macro.getIds().get("errorMessage");
						}
						
						auditDO.put("errorMessage", errorString);
						
						notificationMacro.init(auditDO);
                                                // Every template selected for the automation is
                                                // loaded, and the trigger then sends them on its own
                                                // thread.
                                                ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
						ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>(); 
                                                for (Long notificationTemplateId : templateList) {
							JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
							NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                                        associatedTemplates.add(notificationTemplate);
						}

                                                String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));

						NotificationTrigger trigger = new NotificationTrigger(FcBulkContactCreationListener.this.domainName, FcBulkContactCreationListener.this.rb, FcBulkContactCreationListener.this.loginId, notificationMacro, "Automation", automationName);

						trigger.setNotificationTemplates(associatedTemplates);
						trigger.start();						
					}
				}
				// Set only after all post-processing, which releases any stop() caller.
				// Non-workflow runs then also mark their status updater as completed.
				fcBulkUserCreationListener.isCompleted = true;
				if(!fcBulkUserCreationListener.isWorkflowExcution){
					updatCompletionInStatusUpdator();//mark the status updater of the bulk contact creation as completed
				}
                }catch (Exception e) {
        			e.printStackTrace();
        		} finally {
        			fcBulkUserCreationListener.isCompleted = true;
        		}
        }
    }
	/**
	 * Persists the status for the row's object index id, then updates the live view only outside
	 * workflow runs.
	 */
	public void addRow(Properties prop, String creationStatus,String creationMessage,JSONArray jsonArr){
		FcLayoutUpdateHandler.updateBulkMgmtStatus((Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage,jsonArr);
                if(!isWorkflowExcution)
		updateStatusUpdator(prop);
	}
	/**
	 * Looks up the status updater registered for this run's creationId and flags it as done.
	 */
	public void updatCompletionInStatusUpdator() {
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
		dynamicUpdator.setIsCompleted(true);
	}

	/**
	 * Pushes one row's column values to the status updater registered for this run's creationId.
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
        return isCompleted;
    }
	@Override
	public boolean getIsBulkMgmt() {
		return isBulkMgmt;
	}
}
