/*
 * Runs bulk creation of shared mailboxes on a background thread, one page of pending objects at a
 * time. Either doBulkAction (a web request) or doBulkActionForWorkFlow (a workflow) copies run
 * settings into fields and starts an Action thread. For each object, that thread sets up this
 * listener's per-object state, creates the mailbox and then calls the listener of every other
 * selected app. It then records audit and status rows and resets the per-object state. When all
 * pages are done it refreshes domain data, fires notifications and custom actions, and sets
 * isCompleted, which stop() waits on.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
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

public class FcBulkSharedMailboxCreationListener extends FcSharedMailboxCreationListener {


	JSONArray objectDetailsArray = new JSONArray();
    /**
     * Shared between the caller of stop() and the Action thread: isCompleted is set only at the
     * end of Action.run, and stop is polled before each object.
     */
    volatile boolean isCompleted = false;
    volatile boolean stop = false;
    String hostId = "";
	/**
	 * Compared case-insensitively against the LDAP name of each field's first attribute in
	 * hideFieldsFromEditing.
	 */
	String[] hiddenFields = { "OUName", "M365AccountName"};

	/**
	 * Hides every form field whose first attribute has an LDAP name listed in hiddenFields. Each
	 * field must have at least one attribute, because get(0) throws on an empty list. A field is
	 * hidden if any entry matches, so the same name listed twice does no harm.
	 */
	@Override
	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {

		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String ldapName = fcAttributesList.get(0).getAttribLdapName();
			for(int i = 0;i < hiddenFields.length; i++){
				if(hiddenFields[i].equalsIgnoreCase(ldapName)) {
					fcLayoutField.setIsHidden(true);
				}
			}
		}

	}

    /**
     * Asks the running Action thread to stop, then blocks the caller. It polls every 100 ms until
     * the thread sets isCompleted at the end of its run. The thread finishes the object it is
     * working on before it sees the flag.
     */
    @Override
    public void stop(){
    	stop = true;
        while(!isCompleted){
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Run settings that the entry points fill and the Action thread reads. They hold the values of
     * the most recent run.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;
    /**
     * Starts a bulk run from a web request. It copies the form bean's creation id, domain, common
     * container, template category, parent action, data-provider values, layout id and M365
     * account name into fields for the worker thread. Authorization checks are done only when the
     * bean is not in workflow mode. The auth object comes from the request's session. stop and
     * isCompleted are reset before the thread starts, so a flag left by an earlier run cannot end
     * this one early.
     */
    @Override
    public void doBulkAction(HttpServletRequest request,Object formBean, Object iamApps, Long loginId){
    	super.init(request);
    	this.isBulkMgmt=true;
    	this.hostId = request.getRemoteHost();
    	FcBulkExecuteFormBean fcBulkExecuteFormBean=(FcBulkExecuteFormBean)formBean;
    	this.fcIamApps=(FcIamApps)iamApps;
    	Locale locale=request.getLocale();
    	this.rb=ResourceBundleMgr.getInstance().getBundle(locale);
    	this.creationId=fcBulkExecuteFormBean.getObjectCreationId();
    	this.domainName=fcBulkExecuteFormBean.getDomainName();
    	this.loginId=loginId;
    	this.commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
    	this.templateCategoryId=fcBulkExecuteFormBean.getTemplateCategoryId();
    	this.parentActionId = fcBulkExecuteFormBean.getActionId();
    	this.dpValues = fcBulkExecuteFormBean.getDPValues();
    	this.layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
    	this.checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();
    	this.m365UserValue.put("m365AccountName",fcBulkExecuteFormBean.getM365AccountName());
        Action action=new Action(this);
        action.setAuthObject(request);
        this.stop=false;
        this.isCompleted=false;
        action.start();
    }

    /**
    * @param creationId
    * @param domainName
    * @param loginId
    * @param fcIamApps
    */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb,String commonContainerName,Long templateCategoryId,Long creationId,String domainName,FcIamApps fcIamApps,Long loginId,String m365AccountName){
        this.rb=rb;
    	this.isBulkMgmt=true;
    	this.creationId=creationId;
    	this.domainName=domainName;
       	this.loginId=loginId;
    	if(!commonContainerName.equals("")){
    		this.commonContainerName = commonContainerName;
    	}
       	this.templateCategoryId=templateCategoryId;
       	Properties templateActionDetails=FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        parentActionId=(Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
        this.dpValues = FcLayoutUtil.getDPValues(this.loginId,this.domainName,this.rb);
        this.checkAuthorization = false;
        this.fcIamApps=fcIamApps;
        this.m365UserValue.put("m365AccountName",m365AccountName);
        Action action=new Action(this);
        this.stop=false;
        this.isCompleted=false;
        action.start();
    }

    @Override
    protected Long getTemplateCategoryId() {
    	return templateCategoryId;
    }

    /**
     * Worker thread that does the whole bulk run against the listener it was built with. That
     * listener's per-object fields are reused for every object.
     */
    private class Action extends Thread{

    	private FcBulkSharedMailboxCreationListener fcBulkUserCreationListener;
    	private ADMPAuthObject authObject = null;
    	
        public Action(FcBulkSharedMailboxCreationListener fcBulkUserCreationListener){
            this.fcBulkUserCreationListener=fcBulkUserCreationListener;
        }
        
        /**
         * Reads the ADMP_AUTH_OBJECT session attribute for later authorization checks and records
         * the remote host on the outer listener. The no-argument getSession creates a session if
         * there is none.
         */
        public void setAuthObject(HttpServletRequest request) {
        	HttpSession session = request.getSession();
			authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			hostId = request.getRemoteHost();
        }

        /**
         * Pages through the pending objects by OBJECT_INDEX_ID, ten at a time. startIndex goes 1,
         * 11, 21 and so on. With 23 objects, pages of 10, 10 and 3 are processed, then the fetch
         * at 31 comes back empty and the loop ends. Exceptions from a single object are printed
         * and the loop moves on to the next object.
         */
        @Override
        public void run() {
            try{
                StringBuffer searchStringBuffer = null;
                boolean shouldUpdate=false;
                int startIndex=1;
                int range=10;
                boolean noError = false;
                JSONArray objectDetailsArray=FcBulkExecuteFormFlow.getObjectDetails(searchStringBuffer,layoutId, creationId,templateCategoryId, domainName,loginId, rb,startIndex,range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization,dpValues);
                ArrayList auditIdList = new ArrayList();
                ArrayList auditObjectIdList=new ArrayList();
                Hashtable nameVsDetails=new Hashtable();
                ArrayList objectOUList=new ArrayList();
                String validationStatusMsg = "";
                // Collects distinct validation messages across all pages. They are used in the
                // workflow notification's error text.
                HashSet<String> validationStatusMsgs = new HashSet<String>(); 
                do{
                    for(int index=0;index<objectDetailsArray.length();index++){
                        // Leaves the current page at once. The next page is still fetched before
                        // the do-while condition checks stop.
                        if(stop){
                            break;
                        }
                        try{
                            JSONObject jsonObj=objectDetailsArray.getJSONObject(index);
                            Long objectIndexId=jsonObj.getLong("objectIndexId");
							validationStatusMsg = jsonObj.getString("validationStatusMsg");
							// Objects that failed validation are marked SEVERE with their message
							// and skipped. The continue also skips the reInit at the end of the
							// loop body, since nothing was created for them.
							if(validationStatusMsg!=null && !validationStatusMsg.equals("")){
								validationStatusMsgs.add(validationStatusMsg);
								FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId ,"SEVERE",validationStatusMsg ,new JSONArray());
								continue;
							}
                            // Points the shared listener at this object's form data and index id,
                            // so that createSharedMailbox and the audit calls work on this object.
                            FcFormDataContainer fcFormDataContainer = (FcFormDataContainer)jsonObj.get("objectDetails");
                            fcBulkUserCreationListener.fromClientData=fcFormDataContainer;
                            fcBulkUserCreationListener.objectIndexId=objectIndexId;
                            // The AD and Office 365 flags are set for each object from the apps
                            // chosen for that object.
                            ArrayList selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
                            if(!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())){
                                fcBulkUserCreationListener.setisADSelected(false);
                            } else {
                            	fcBulkUserCreationListener.setisADSelected(true);
                            }
                            if(selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue())){
                            	fcBulkUserCreationListener.setIsO365(true);
                            } else {
                            	fcBulkUserCreationListener.setIsO365(false);
                            }
                            // The object's own OU is replaced by the common container when one is
                            // set. objectOUList keeps each OU only once and is later passed to
                            // notifications.
                            String ouName= FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                            if(fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")){
                                ouName = fcBulkUserCreationListener.commonContainerName;
                            }
                            if(!objectOUList.contains(ouName)){
                                objectOUList.add(ouName);
                            }
                            // With OU-based delegation on and outside a workflow, the fields the
                            // technician may not set in this OU are worked out before creation.
                            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution()) {
                            	fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, false));
                            }
                            fcBulkUserCreationListener.createSharedMailbox();

				            // Read from the inherited nativeStatusProps after createSharedMailbox.
				            // Any value other than SEVERE, NO_AD included, counts as a success for
				            // the whole run.
				            String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
				            if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
				            	shouldUpdate=true;
				            	noError=true;
				            }
		                    // Every other selected app is called only when the mailbox step did
		                    // not end in SEVERE. Active Directory is skipped in this loop.
		                    if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") || CREATION_STATUS.equalsIgnoreCase("NO_AD")){
		                        for(int k=0;k<selectedIamAppidList.size();k++){
		                            FcIamApp fcIamApp = fcIamApps.getIamApp((Integer)selectedIamAppidList.get(k));
		                            if(!(fcIamApp.getIamAppId().intValue() == FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())){
			                            IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
		                                if(iamAppListener != null){
			                                iamAppListener.setLoginId(loginId);
			                                iamAppListener.setRb(rb);
			                                iamAppListener.setisADSelected(fcBulkUserCreationListener.getisADSelected());
			                                iamAppListener.setCommonContainerName(fcBulkUserCreationListener.getCommonContainerName());
			                                iamAppListener.setSourceAction(fcBulkUserCreationListener.getSourceAction());
				                            if(fcIamApp.getIamAppId().intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue()){
				                              // Only the M365 account name is passed on, in a
				                              // fresh JSON object built from m365UserValue.
				                              JSONObject m365UserValue = new JSONObject().put("m365AccountName", fcBulkUserCreationListener.m365UserValue.optString("m365AccountName"));
                                              iamAppListener.setM365Details(m365UserValue);
				                            }
				                            iamAppListener.doAction(creationId,domainName,null,fcBulkUserCreationListener.fromClientData,null,null,fcIamApps,loginId);
			                                Properties resultProps = iamAppListener.getNativeStatusProps();
			                                // An app's result is used only when it returns a
			                                // non-empty message key, which is localized through
			                                // rb.
			                                if(resultProps!=null) {
			                                	String appsResult = (String)resultProps.get("message");
			                                	if(appsResult != null && appsResult.trim().length()>0){
						                            boolean isAppsCreationSuccess=(Boolean)resultProps.get("isSuccess");
			                                		if(isAppsCreationSuccess) {

					                                    // On success, the first app message becomes the RUS
					                                    // message, and later ones are appended after a
					                                    // comma.
					                                    if((fcBulkUserCreationListener.getRusMessage()!= null && !"".equals(fcBulkUserCreationListener.getRusMessage()))){
			                                                fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage()+", "+rb.getString(appsResult));
			                                            }else{
			                                                fcBulkUserCreationListener.setRusMessage(rb.getString(appsResult));
			                                            }
			                                		}else{
			                                			// On failure in bulk mode, the localized message is
			                                			// appended to CREATION_MESSAGE with a space, so it
			                                			// reaches the status row built below.
			                                			if(!fcBulkUserCreationListener.getIsBulkMgmt()){
			                                                fcBulkUserCreationListener.setSingleUserErrorMessage(rb.getString(appsResult));
			                                            }else{
			                                            	fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_MESSAGE",fcBulkUserCreationListener.getNativeStatusProps().getProperty("CREATION_MESSAGE")+" "+rb.getString(appsResult));
			                                            }
			                                			// When the mailbox step reported NO_AD and an app
			                                			// then fails, the object is turned into SEVERE and
			                                			// noError is cleared. The break skips this object's
			                                			// remaining apps. shouldUpdate, already set, stays
			                                			// true.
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
                            // Audits the object under its layout's name. The shared
                            // auditObjectIdList is later handed to notifications and custom
                            // actions.
                            Long layoutid=jsonObj.getLong("layoutId");
                            Properties toAudit = new Properties();
                            toAudit.setProperty("TEMPLATE_NAME",FcLayoutViewHandler.getLayoutName(layoutid, rb));
                            
                            Long auditId = fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit);

                            auditIdList.add(auditId);
                            // The OU column is recorded as follows: the common container when one
                            // is set and AD is selected, "-" when a common container is set but AD
                            // is not, and otherwise the object's own OU.
                            if((fcBulkUserCreationListener.commonContainerName != null) && !(fcBulkUserCreationListener.commonContainerName.equals(""))) {
                                if(fcBulkUserCreationListener.getisADSelected() == true ){
                                	FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
                                } else {
                                	FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME", "-");
                                }
                            } else {
                            	FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME", ouName);
                            }
                            Properties prop = new Properties();
                            // userName is inherited. When it is null, the name columns are left
                            // out and "-" is used as the row's display name and as the key in
                            // nameVsDetails.
                            if(userName != null){
                                prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID,userName);
                                prop.put(FcExecuteActionConstants.NAME_COLUMN_ID,userName);
                            }else{
                            	userName ="-";
                            }
                            // The creation message, with any app messages added above, is recorded
                            // with the object's index id.
                            String creationStatus = (String)nativeStatusProps.get("CREATION_MESSAGE");
                            prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID,creationStatus);
                            prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID,objectIndexId);

                            JSONArray jsonArr = new JSONArray();

							ArrayList columnList = ColumnConfiguration.getColumnList(ColumnConfiguration.getCVId("BSMC_LAYOUT", CommonUtil.ADMIN_LOGIN_ID), 2);
                            HashMap list = new HashMap();
                            int i = 0;
                            Properties valueList;
							for (Iterator it = columnList.iterator(); it.hasNext();) {
								HashMap propList = (HashMap) it.next();
								 if ( !(((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals")) &&
								 	    !(((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")) &&
								 	    !(((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals")) &&
								 	    !(((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkExchOnlineSingleVals"))) {
									continue;
								}
								valueList = (Properties) list.get(i);
								Integer colId = (Integer) propList.get("COLUMN_ID");
								if (valueList != null) {
								    if (colId.intValue() == FcExecuteActionConstants.OU_NAME_COLUMN_ID && fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
								        prop.put(colId, fcBulkUserCreationListener.commonContainerName);
								    }
                                    else {
                                        Set keys = valueList.keySet();
                                        String displayName = (String) keys.iterator().next();

                                        prop.put(colId, valueList.getProperty(displayName));
                                    }
								}
								i++;
							}
							
							// The JSON columns sent with the status row carry only the full-name
							// value.
							JSONObject userNameJsonObject = new JSONObject();
							userNameJsonObject.put("columnId",FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
							userNameJsonObject.put("value",userName);
							jsonArr.put(userNameJsonObject);

                            FcSharedMailboxCreationListener fcUserCreationListener = (FcSharedMailboxCreationListener)fcBulkUserCreationListener;
                            // Writes this object's final status. The status is read again from
                            // nativeStatusProps because the NO_AD branch may have changed it to
                            // SEVERE.
                            addRow(prop,fcUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), creationStatus, jsonArr);
                            
                            
			                Hashtable managerAndPwd = new Hashtable();
                            String manager = "";
                            // The manager is recorded as its DN only when the manager component
                            // has a user name and a non-empty DN, and as an empty string
                            // otherwise. Entries are keyed by userName, so an object with a name
                            // already seen replaces the earlier entry.
                            FcLayoutField field =fcFormDataContainer.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
		                    if(field!=null){
		                    	FcManager fcManager =(FcManager)field.getIComponent();
			                    if(fcManager.getUserName()!=null && fcManager.getDn()!=null && !(fcManager.getDn().equals("")) ){
			                    	manager = fcManager.getDn();
			                    }
		                    }
		                    
		                    managerAndPwd.put("manager",manager);
                            nameVsDetails.put(userName,managerAndPwd);
                        }catch(Exception ee){
                        	ee.printStackTrace();
                        }

                        // Clears the listener's per-object state so the next object does not
                        // inherit this one's results.
                        fcBulkUserCreationListener.reInit();

                    }
                    // noError is never reset between pages, so one success on any page makes every
                    // later page call setMgmtResult(false) too.
                    if(noError){
                    	setMgmtResult(false);
                    }
                    startIndex+=range;
                    objectDetailsArray=FcBulkExecuteFormFlow.getObjectDetails(searchStringBuffer,layoutId, creationId,templateCategoryId, domainName,loginId, rb,startIndex,range,  "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization,dpValues);
                }while(objectDetailsArray.length() != 0 && !(stop));
                // Runs only when at least one object did not end in SEVERE. User data for the
                // domain is refreshed for workflow runs as well. Notifications and custom actions
                // fire only outside a workflow.
                if(shouldUpdate){
                    DomainHandler.updateDomainDatas(domainName,loginId, new String[]{"User"},false);
                    if(!isWorkflowExcution()){
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    Integer userObjectId = 10;
                    ArrayList viewColumnList = ColumnConfiguration.getColumnList(ColumnConfiguration.getCVId("BSMC_LAYOUT", CommonUtil.ADMIN_LOGIN_ID), 2);
                    // With a common container, notifications get that single OU instead of the OUs
                    // gathered from the objects.
                    if((fcBulkUserCreationListener.commonContainerName != null) && !(fcBulkUserCreationListener.commonContainerName.equals(""))) {
                        objectOUList = new ArrayList();
                        objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                    }
                    notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_SMB_CREATION_REPORT_ID, domainName, rb,viewColumnList,objectOUList);
                    new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_SMB_CREATION_REPORT_ID, domainName, rb,objectOUList).start();
                    }
                }
                    // In a workflow, a notification is sent only when a macro is stored for this
                    // request and its automation has notifications enabled.
                    if(isWorkflowExcution()) {

                        NotificationMacro macro = (NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);

                        if((macro != null) && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId")) ) {
                            String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                            // The regex replaces the first backslash, "bin", backslash and the two
                            // characters after it with "\audit-data". For example "C:\app\bin\.."
                            // becomes "C:\app\audit-data", and "\Notification" is then added.
                            // Paths without that pattern are left as they are.
                            filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                            filePath= filePath+File.separator+ "Notification";
                            String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId,filePath);

                            NotificationMacro notificationMacro = new AutomationNotificationMacro();
                            Hashtable auditDO = new Hashtable();
                            auditDO.put("objectId", 4);
                            auditDO.put("auditObjectIdList",auditObjectIdList);
                            auditDO.put("list",nameVsDetails);
                            auditDO.put("storageDir",storageDir);
                            auditDO.put("reportId", ReportsUtil.BULK_SMB_CREATION_REPORT_ID);
                            auditDO.put("automationId",macro.getIds().get("automationId"));
                            auditDO.put("autoRaisedId",macro.getIds().get("autoRaisedId"));
                            auditDO.put("requestId",macro.getIds().get("requestId"));
                            // When some objects failed validation, the set's text, such as "[A,
                            // B]", loses its brackets and follows the localized partial-success
                            // prefix, giving "...A, B". Otherwise the macro's own error message is
                            // used.
                            String errorString = validationStatusMsgs.toString();
                            if(errorString!=null && !validationStatusMsgs.isEmpty()) {
								errorString = rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error")+errorString.substring(1,errorString.length()-1);
							}
							else {
								errorString = (String)macro.getIds().get("errorMessage");
							}
                            auditDO.put("errorMessage", errorString);
                            notificationMacro.init(auditDO);

                            // Loads every notification template chosen for the automation and
                            // starts one trigger that sends them under the automation's name.
                            ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                            ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                            for(Long notificationTemplateId : templateList) {
                                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject );
                                associatedTemplates.add(notificationTemplate);
                            }

                            String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));
                            NotificationTrigger trigger = new NotificationTrigger(domainName,rb,loginId,notificationMacro,"Automation",automationName);
                            trigger.setNotificationTemplates(associatedTemplates);
                            trigger.start();

                        }

                    }

                    // Releases a caller waiting in stop(). This is reached only when the run gets
                    // here without an exception.
                    fcBulkUserCreationListener.isCompleted = true;
                    if(!fcBulkUserCreationListener.isWorkflowExcution){
                        updatCompletionInStatusUpdator();
                    }
            }catch(Exception e){
            	e.printStackTrace();
            	fcBulkUserCreationListener.isCompleted = true;
            }
        }

    }

    /**
     * Stores the object's bulk status and JSON columns by the index id in prop. Outside a workflow
     * it also pushes the row to the live status updater for this creation id.
     */
    public void addRow(Properties prop,String creationStatus,String creationMessage,JSONArray jsonArr){
		FcLayoutUpdateHandler.updateBulkMgmtStatus((Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID),creationStatus,creationMessage ,jsonArr);
    	if(!this.isWorkflowExcution){
    		updateStatusUpdator(prop);
    	}
    }

    /**
     * Marks the live status for this creation id as finished. The Action thread calls it only
     * outside a workflow.
     */
    public void updatCompletionInStatusUpdator(){
       StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    /**
     * Pushes one result row to the status updater registered for this creation id.
     */
    public void updateStatusUpdator(Properties prop){
       StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
       dynamicUpdator.updateStatus(prop,null,null);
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
	public boolean getIsBulkMgmt(){
        return this.isBulkMgmt;
    }

}
