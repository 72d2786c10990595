/*
 * Runs a bulk modification of directory user accounts on a background thread. One of three entry
 * methods copies the run settings into fields and starts an Action thread; the settings come from
 * an HTTP request, from workflow arguments, or from a list of AdmpInput values. The thread pages
 * through the stored object rows a hundred at a time. For each row it merges user data with the
 * layout and the account's current values in updateObjectData, calls modifyUser, and writes a
 * status row and an audit entry. After the last page it starts the follow-up work: a sync for
 * GSuiteDetails, orchestration, and a TriggerPostOperation thread that runs a directory sync
 * before notifying. The stop and isCompleted flags are shared between caller and thread: stop asks
 * the loop to quit and blocks until run sets isCompleted.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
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
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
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
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.ADGAppsSyncThread;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the single-user modification listener. The worker thread calls the inherited per-object
 * methods such as modifyUser, updateAuditEntries and reInit on this same instance, so per-object
 * fields like guid, samAccountName, fullName and nativeStatusProps are reused by every row in
 * turn.
 */
public class FcBulkUserModificationListener extends FcUserModificationListener
{

	JSONArray objectDetailsArray = new JSONArray();
	/**
	 * Set to true by run when the thread finishes, whether normally or after an exception. stop
	 * polls this flag, so every exit path of run must set it.
	 */
	volatile boolean isCompleted = false;
	/**
	 * Checked by the run loop before each object and after each page. stop sets it, and every
	 * entry method resets it to false just before the thread starts.
	 */
	volatile boolean stop  = false;
	/**
	 * Filled from the request's remote host by Action.setAuthObject(HttpServletRequest); it stays
	 * empty for the workflow entry points, which never pass a request.
	 */
	String hostId = "";

	/**
	 * When true, updateObjectData reads account values from the previously imported rows in the
	 * database instead of querying the directory, and run skips the GUID update step.
	 */
	private boolean csvImportAndValidate = false;

	
	/** 
	 * will be null if request is from workflow
	 */
	private ArrayList searchStringList = null;
	/**
	 * Each entry is a Properties with searchKey and objectIndexId (a Long). It is filled either
	 * from the form bean or by parsing the importedObjectsPropsList JSON input.
	 */
	private ArrayList importedObjectsPropsList = null;
	private ArrayList searchCritLdapNames = null;
	/**
	 * Set only by the CSV workflow entry point, and passed to updateAuditEntries for each object.
	 */
	private  boolean isCSV = false;
	/**
	 * True when the request carries the isRestAPI attribute set to TRUE. updateObjectData then
	 * fills authorized fields, as it does for management modifications.
	 */
	private boolean isExternalAPI = false;
	
	/**
	 * Empty by default, so hideFieldsFromEditing hides nothing until this array is given ldap
	 * names.
	 */
	String[] hiddenFields= new String[0];
	
    String actionId = null;
	 /* hide Fields */
	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields)
	{
		// A field is hidden when the ldap name of its first attribute matches any hiddenFields
		// entry, ignoring case. Every field is assumed to have at least one attribute, because
		// get(0) on an empty list throws IndexOutOfBoundsException.
		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
		while (e.hasMoreElements())
		{
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String ldapName = fcAttributesList.get(0).getAttribLdapName();	
			for (int i = 0; i < hiddenFields.length; i++)
			{
				if (hiddenFields[i].equalsIgnoreCase(ldapName))
				{
					fcLayoutField.setIsHidden(true);
				}
			}
		}

	}
	
	/**
	 * Attribute ldap names that workflow pages never show; hideFieldFromWFPage compares against
	 * them ignoring case.
	 */
	static String[] wfHiddenFields = {"OUName"};
	/**
	 * Returns true only when the field's first attribute has an ldap name in wfHiddenFields, so an
	 * attribute named ouname returns true. A field with a null or empty attribute list is never
	 * hidden.
	 */
	public static boolean hideFieldFromWFPage(FcLayoutField fcLayoutField)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		if(fcAttributesList == null || fcAttributesList.size() <= 0)
		{
			return false;
		}
		String ldapName = fcAttributesList.get(0).getAttribLdapName();	
		for (int i = 0; i < wfHiddenFields.length; i++)
		{
			if (wfHiddenFields[i].equalsIgnoreCase(ldapName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called from another thread to end a running action. It raises stop and then polls
	 * isCompleted every 100 ms, so it returns only after run has finished the object in progress
	 * and also its completion steps.
	 */
	public void stop()
	{
		stop = true;
		
		// Wait till action gets terminated
		while(!isCompleted)
		{
			try 
			{
				// An interrupted sleep is printed and polling goes on, so interrupting the caller
				// does not end the wait.
				Thread.sleep(100);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Category whose management handler, default layout and action ids drive every object in the
	 * run.
	 */
	private Long templateCategoryId = null;
	/**
	 * doBulkAction reads this from the bean's action id, and the workflow entry points read it
	 * from BULK_MGMT_ACTION_ID. It is passed to getObjectDetails and fillAuthorizedFields.
	 */
	private Long parentActionId = null;	// Because We need to Check whether the logged in user is Authorized or not
	/**
	 * False in every workflow path, so object details are then fetched without checking the
	 * logged-in user's authorization.
	 */
	private boolean checkAuthorization = true;
	/**
	 * Domain-specific values passed to getObjectDetails and setDomainSpecificFieldValues.
	 * doBulkAction takes them from the form bean; the workflow paths compute them from loginId,
	 * domain and bundle.
	 */
	private Hashtable dpValues = null;
	/**
	 * run overwrites this with each object's own layoutId. After the first row it holds the latest
	 * object's layout, and the next page fetch and updateObjectData see that value.
	 */
	private Long layoutId = null;
	/**
	 * Shared across all objects. run sets TEMPLATE_NAME on it before each updateAuditEntries call,
	 * so each audit entry gets the current object's layout name.
	 */
	public Properties toAudit=new Properties();
	
	public void setToAudit(Properties toAudit) {
		this.toAudit=toAudit;
	}

	/**
	 * Entry point for web client requests. formBean must be an FcBulkExecuteFormBean and iamApps an
	 * FcIamApps; otherwise the casts throw ClassCastException before any thread starts.
	 */
	public void doBulkAction(HttpServletRequest request,Object formBean,Object iamApps, Long loginId)
	{
		super.init(request);
		isBulkMgmt= true;
		FcBulkExecuteFormBean fcBulkExecuteFormBean  = (FcBulkExecuteFormBean)formBean;
		fcIamApps  = (FcIamApps)iamApps;
		this.creationId = fcBulkExecuteFormBean.getObjectCreationId();
		this.domainName = fcBulkExecuteFormBean.getDomainName();
		this.loginId =  loginId;
		commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
		
		templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
		parentActionId = fcBulkExecuteFormBean.getActionId();
		dpValues = fcBulkExecuteFormBean.getDPValues();
		layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
		// Workflow mode turns the authorization check off; every other mode keeps it on.
		checkAuthorization = (fcBulkExecuteFormBean.getIsWorkFlowMode()==true)?false:true;
		// Optional. When present, run adds it to the orchestration action list if it is not
		// already there.
		this.actionId=(String)request.getAttribute("actionId");
		// Both checks are needed: the attribute must exist and hold TRUE. A missing attribute
		// leaves isExternalAPI false rather than throwing.
		isExternalAPI=(request.getAttribute("isRestAPI")!=null && (Boolean)request.getAttribute("isRestAPI"));

		try {
			if (fcBulkExecuteFormBean.getIsMgmtModification()) {
				isMgmtBulkModification= true;
				csvImportAndValidate =fcBulkExecuteFormBean.IsImportAndValidate();
				searchStringList = fcBulkExecuteFormBean.getSearchStringList();
				importedObjectsPropsList = fcBulkExecuteFormBean.getImportedObjectsPropsList();
				searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();

				boolean overrideTemplateConfig = false;
				boolean appendValues = true;
				boolean clearIfEmpty = true;

				ArrayList selectedLdapNames = new ArrayList();
				ArrayList csvLdapNames = fcBulkExecuteFormBean
						.getCsvLdapNames();
				
				// The stored request object for this creation id and category is removed before
				// the parameters below are read; the values run needs from the bean are already
				// copied into fields above.
				FcBulkExecuteFormFlow.deleteObjectFromRequest(request,
						fcBulkExecuteFormBean.getObjectCreationId(),
						fcBulkExecuteFormBean.getTemplateCategoryId());	
				// appendValues and clearIfEmpty are read only when overrideTemplateConfig is true;
				// otherwise they keep their defaults and are not put into configProps at all.
				// Boolean.valueOf returns false for a missing parameter, so overriding without
				// sending appendValues turns appending off.
				if (request.getParameter("overrideTemplateConfig") != null) {
					overrideTemplateConfig = Boolean.valueOf(request
							.getParameter("overrideTemplateConfig"));
					if (overrideTemplateConfig) {
						appendValues = Boolean.valueOf(request
								.getParameter("appendValues"));
						clearIfEmpty = Boolean.valueOf(request
								.getParameter("clearIfEmpty"));
					}

				}

				List<String> unAuthLdapNameList = new ArrayList<String>();
				// selectedLdapNames is a JSON array string. Each name found in the bean's key ldap
				// name list goes to unAuthLdapNameList instead of being selected. For example,
				// ["mail","title"] with title in the key list selects only mail and records title.
				if (request.getParameter("selectedLdapNames") != null) {
					String ldapNamesString = request
							.getParameter("selectedLdapNames");

					JSONArray jsonArray = new JSONArray(ldapNamesString);
					for (int i = 0; i < jsonArray.length(); i++) {
						if (fcBulkExecuteFormBean.getKeyLdapNameList().contains(
								jsonArray.getString(i))) {
							unAuthLdapNameList.add(jsonArray.getString(i));
						}else {
						selectedLdapNames.add(jsonArray.getString(i));
						}
					}
					
				} 
				configProps = new Properties();
				configProps.put("csvLdapNames", csvLdapNames);
				configProps.put("selectedLdapNames", selectedLdapNames);
				configProps.put("overrideTemplateConfig", overrideTemplateConfig);
				// Joined with a comma and a space, for example "title, cn". A non-empty value
				// makes run fail at once with a localized not-authorized message, before any
				// object is touched.
				configProps.put("unAuthLdapNames",String.join(", ", unAuthLdapNameList));
				if (overrideTemplateConfig) {
					configProps.put("appendValues", appendValues);
					configProps.put("clearIfEmpty", clearIfEmpty);
				}
			}
		} catch (Exception e) {
			// A parse or bean error is printed and the action still starts, possibly without
			// configProps having been built here.
			e.printStackTrace();
		}

		// The auth object is read from the request while it is still available on this thread.
		// stop and isCompleted are reset just before start, so flags left from an earlier run
		// cannot end or complete this one at once.
		Action action =  new Action(this);
		action.setAuthObject(request);
		stop = false;
		isCompleted = false;
		action.start();
	}

	/**
	 * Entry point for a workflow request with no HTTP request. Settings come from the arguments,
	 * the report id is fixed to the bulk modification template report, and the parent action id is
	 * the template's BULK_MGMT_ACTION_ID. isWFBulkAction makes run pass the true flag to the first
	 * getObjectDetails call without updating GUIDs for imported objects.
	 */
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb,String commonContainerName,Long templateCategoryId, Long creationId,String domainName,FcIamApps fcIamApps, Long loginId, Long layoutId)
	{
		this.rb = rb;
		isBulkMgmt= true;
		isWFBulkAction = true;
		reportId = ReportsUtil.MODIFY_BULK_USERS_TEMPLATE_REPORT_ID;
		this.creationId = creationId;
		this.domainName = domainName;
		this.loginId =  loginId;
		this.layoutId = layoutId;
		// A null or empty container name keeps the value the listener already holds.
		if(commonContainerName!=null && !commonContainerName.equals("")){
			this.commonContainerName = commonContainerName;
		}
		
		this.templateCategoryId = templateCategoryId;
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		parentActionId = (Long)(templateActionDetails.get("BULK_MGMT_ACTION_ID"));
		dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
		checkAuthorization = false;
		isWorkFlowMode = true;
		this.fcIamApps = fcIamApps;
		
		// No auth object is handed to this thread, so the Action's authObject stays null.
		Action action =  new Action(this);
		stop = false;
		isCompleted = false;
		action.start();
	}
	
	
	/**
	 * Workflow entry point for CSV-driven modification. It always sets isMgmtBulkModification and
	 * builds the same configProps as doBulkAction, but from named AdmpInput values instead of
	 * request parameters.
	 */
	public void doBulkActionForWorkFlowWithCSV(AdventNetResourceBundle rb,String commonContainerName,Long templateCategoryId, Long creationId,String domainName,FcIamApps fcIamApps, Long loginId, Long layoutId, ArrayList<AdmpInput> inputList)
	{
		this.rb = rb;
		isBulkMgmt= true;
		isCSV = true;
		this.creationId = creationId;
		this.domainName = domainName;
		this.loginId =  loginId;
		this.layoutId = layoutId;
		if(commonContainerName!=null && !commonContainerName.equals("")){
			this.commonContainerName = commonContainerName;
		}
		
		this.templateCategoryId = templateCategoryId;
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		parentActionId = (Long)(templateActionDetails.get("BULK_MGMT_ACTION_ID"));
		dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
		checkAuthorization = false;
		this.fcIamApps = fcIamApps;
		
		try
		{
		isMgmtBulkModification= true;
		boolean overrideTemplateConfig = false;
		boolean appendValues = true;
		boolean clearIfEmpty = true;

		ArrayList csvLdapNames = new ArrayList();
		ArrayList selectedLdapNames = new ArrayList();
		for (AdmpInput admpInput : inputList) 
		{
			// Multi-valued inputs are skipped, and single inputs are matched by name ignoring
			// case; unknown names are ignored. Repeated flag names keep the last value,
			// selectedLdapNames and csvLdapNames accumulate, and the three lists after them are
			// rebuilt on each occurrence.
			if (admpInput.getIsMultiple())
				continue;
		
			if (admpInput.getName().equalsIgnoreCase("csvImportAndValidate"))
				csvImportAndValidate = Boolean.valueOf(admpInput.getValue());
			else if (admpInput.getName().equalsIgnoreCase(
					"overrideTemplateConfig"))
				overrideTemplateConfig = Boolean.valueOf(admpInput.getValue());
			else if (admpInput.getName().equalsIgnoreCase("appendValues"))
				appendValues = Boolean.valueOf(admpInput.getValue());
			else if (admpInput.getName().equalsIgnoreCase("clearIfEmpty"))
				clearIfEmpty = Boolean.valueOf(admpInput.getValue());
			else if (admpInput.getName().equalsIgnoreCase("selectedLdapNames"))
			{
				JSONArray jsonArray = new JSONArray(admpInput.getValue());

				for (int i = 0; i < jsonArray.length(); i++) {
					selectedLdapNames.add(jsonArray.getString(i));
				}
			} 
			else if (admpInput.getName().equalsIgnoreCase("csvLdapNames"))
			{
				JSONArray jsonArray = new JSONArray(admpInput.getValue());

				for (int i = 0; i < jsonArray.length(); i++) {
					csvLdapNames.add(jsonArray.getString(i));
				}
			}
			else if (admpInput.getName().equalsIgnoreCase(
					"searchCritLdapNames")) 
			{
				JSONArray jsonArray = new JSONArray(admpInput.getValue());
				searchCritLdapNames = new ArrayList();

				for (int i = 0; i < jsonArray.length(); i++)
				{
					searchCritLdapNames.add(jsonArray.getString(i));
				}
			} 
			else if (admpInput.getName().equalsIgnoreCase("searchStringList")) {
				
				JSONArray jsonArray = new JSONArray(admpInput.getValue());
				searchStringList = new ArrayList();

				for (int i = 0; i < jsonArray.length(); i++) {
					searchStringList.add(jsonArray.getString(i));
				}
			} 
			else if (admpInput.getName().equalsIgnoreCase(
					"importedObjectsPropsList")) {
				
				JSONArray jsonArray = new JSONArray(admpInput.getValue());
				importedObjectsPropsList = new ArrayList();

				// Each element must be a JSON object with searchKey and objectIndexId.
				// objectIndexId goes through its string form, so both 42 and "42" become the Long
				// 42, and a missing key throws JSONException and ends parsing.
				for (int i = 0; i < jsonArray.length(); i++) {
					Properties props = new Properties();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					props.put("searchKey", jsonObject.getString("searchKey"));
					props.put("objectIndexId",
							Long.valueOf(jsonObject.get("objectIndexId").toString()));
					importedObjectsPropsList.add(props);
				}
			}
		}
		configProps = new Properties();
		configProps.put("csvLdapNames", csvLdapNames);
		configProps.put("selectedLdapNames", selectedLdapNames);
		configProps.put("overrideTemplateConfig", overrideTemplateConfig);
		// Unlike doBulkAction, no unAuthLdapNames entry is stored, so in this path run never
		// rejects names for being unauthorized.
		if (overrideTemplateConfig) 
		{
			configProps.put("appendValues", appendValues);
			configProps.put("clearIfEmpty", clearIfEmpty);
		}
	}
	catch(Exception e)
	{
		// Malformed JSON input is printed, and the action is reported complete without starting
		// the thread.
		e.printStackTrace();
		if(!isWorkflowExcution){
			updatCompletionInStatusUpdator();
		}
		isCompleted = true;
		return;
	}
		
		Action action =  new Action(this);
		// Uses the listener's own auth object. Action.setAuthObject(ADMPAuthObject) assigns only
		// when the thread has none yet, which is always so for this new Action.
		action.setAuthObject(this.getAuthObject());
		stop = false;
		isCompleted = false;
		action.start();
	}
	/**
	 * Used for threading
	 *
	 */
	private class Action extends Thread
	{
		/**
		 * The listener whose per-object fields the thread reads and writes; the entry methods
		 * always pass the enclosing instance.
		 */
		private FcBulkUserModificationListener fcBulkUserCreationListener = null;
		private ADMPAuthObject authObject = null;
		public  Action(FcBulkUserModificationListener fcBulkUserCreationListener)
		{
			this.fcBulkUserCreationListener = fcBulkUserCreationListener;
		}

		/**
		 * Records the client host and prefers the auth object stored in the session, falling back
		 * to a request attribute. HttpServletRequest.getSession() creates a session when none
		 * exists.
		 */
		public void setAuthObject(HttpServletRequest request)
		{
			hostId = request.getRemoteHost();
			HttpSession session =  request.getSession();
			authObject =  (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			if(authObject == null)
			{
				authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			}
		}

		/**
		 * Keeps the first auth object given and ignores later calls.
		 */
		public void setAuthObject(ADMPAuthObject authObject)
		{
			if(this.authObject == null)
			{
				this.authObject = authObject;
			}
		}

		/**
		 * Processes all objects of the creation id page by page, then runs the completion steps.
		 * Every outcome, including an early exception, ends with isCompleted set, so stop can
		 * return.
		 */
		public void run()
		{
			try
			{ 
			    // A non-empty unAuthLdapNames entry aborts the whole run here. The outer catch
			    // then reports completion without any row having been processed.
			    if(configProps!=null&&configProps.get("unAuthLdapNames")!=null && !((String)configProps.get("unAuthLdapNames")).isEmpty()) {
			    	throw new IllegalArgumentException(MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"),configProps.get("unAuthLdapNames")));
			    }

				StringBuffer searchStringBuffer =null;

				boolean shouldUpdate = false;


				// getObjectDetails pages by OBJECT_INDEX_ID. With startIndex 1 and range 100 the
				// pages start at 1, 101, 201 and so on, until an empty page comes back.
				int startIndex = 1;
				int range = 100;
				// Stays true once any object fails; from then on the page-end call to
				// setMgmtResult(false) is skipped.
				boolean hasErrorOccurred = false;
				ArrayList csvLdapNames=null;
				if(configProps != null)
				{
					csvLdapNames = (ArrayList)configProps.get("csvLdapNames");		
				}


				// flag is true for management modifications and workflow bulk actions unless
				// import-and-validate is on. Only the first getObjectDetails call receives it; the
				// later page calls use the overload without it.
				boolean flag = false;
				if(isMgmtBulkModification && !csvImportAndValidate) {
					flag = true;
					
					// Runs before the first fetch, so imported rows carry the GUIDs found by their
					// search criteria. A row that still has no GUID is reported as a failure in
					// the loop.
					FcBulkExecuteFormFlow.updateGUIDForImportedObjects(creationId, domainName, loginId, authObject,searchCritLdapNames, searchStringList, importedObjectsPropsList,rb,isWorkflowExcution()); // updating GUIDs in Object Index table
				}			
				if(!flag && isWFBulkAction && !csvImportAndValidate)
				{
					flag = true;
				}
				JSONArray objectDetailsArray  = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId,templateCategoryId,null,domainName,loginId,rb,startIndex,range,"OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues,csvLdapNames,flag);

				ArrayList<Long> auditIdList = new ArrayList<Long>();
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				ArrayList<String> managerDNList = new ArrayList<>();	
				
				IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);


				Hashtable nameVsDetails = new Hashtable();

				List<String> sAMAccountNames = new ArrayList<String>();
				List<String> objectGuidList = new ArrayList<String>();
			
				FcFormDataContainer defaultTemplateData = new FcFormDataContainer();
				// A template holding every field of the category. updateObjectData receives a
				// clone of it per object, to copy fields missing from that object's layout.
				Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
				FcLayout defaultLayout = new FcLayout(defaultLayoutId,rb,domainName);
				defaultTemplateData.init(defaultLayout);
				// Up to three layouts are cached by id, with use counts in layoutCache. Each
				// object works on a clone, so per-object changes never reach the cached copy.
				HashMap<Long, FcLayout> layoutIdVsLayout = new HashMap<Long, FcLayout>();
				TreeMap<Long, Integer> layoutCache = new TreeMap<Long, Integer>();
				// Orders layout ids by use count, highest first, so lastKey is the least-used
				// layout. It is refilled from layoutCache after every object.
				TreeMap<Long, Integer> sortedLayoutCache = new TreeMap<Long, Integer>(new Comparator<Long>(){
					public int compare(Long key1, Long key2) {
						try {
							return layoutCache.get(key2).compareTo(layoutCache.get(key1));
						} catch (JSONException e) {
							e.printStackTrace();
							return 0;
						}  
					}
				});
				
				// Loaded once per run. A non-empty result together with collected emailVsGuidMap
				// entries starts the sync after the loop.
				GSuiteDetails = GoogleAppMgmtHandler.getGSuiteDetailsForCache();

				do
				{
					for(int index = 0; index < objectDetailsArray.length(); index++)
					{

						// A stop request ends the current page. The do-while condition then ends
						// paging too, and the completion steps still run.
						if(stop) break;  

						try
						{
							JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
							String validationStatusMsg =  jsonObj.getString("validationStatusMsg");
							guid = jsonObj.getString("objectGuid");
							// Must come before the layout is built below, because the FcLayout
							// constructor receives the m365AccountName that this call stores in
							// m365UserValue.
							updateM365Details(guid);
							// Every GUID is collected here, before any skip or failure, so
							// objectGuidList also holds objects that were skipped or failed.
							objectGuidList.add(guid);
							jsonObj.remove("objectGuid");
							
							// Management modifications always proceed, setting the auth object and
							// report id on the listener. Other modes skip rows whose stored
							// message equals the localized user-not-found text, and such rows get
							// no status row, audit entry, OU entry or trigger data.
							if(isMgmtBulkModification) {
								fcBulkUserCreationListener.setAuthObject(authObject);
								fcBulkUserCreationListener.setReportId(ReportsUtil.MODIFY_BULK_USERS_TEMPLATE_REPORT_ID);
							} 
							else if (validationStatusMsg!=null && validationStatusMsg.equalsIgnoreCase(rb.getString("admp.ad_mgmt.modify_user.user_not_found"))) {
								continue;
							}
							Long objectIndexId = jsonObj.getLong("objectIndexId");
							layoutId = jsonObj.getLong("layoutId");
							FcLayout resultLayout=null;
							if (layoutCache.containsKey(layoutId) && resultLayout != null && !resultLayout.getM365AccountName().equals(m365UserValue.optString("m365AccountName"))) 
							{
								resultLayout = layoutIdVsLayout.get(layoutId).clone();
								Integer count = layoutCache.get(layoutId);
								layoutCache.put(layoutId, count.intValue() + 1);
							}
							else
							{
								// With three layouts cached, the least-used one is evicted before
								// the new one is added. For example, counts {10:5, 11:2, 12:1}
								// evict layout 12; sortedLayoutCache is cleared here and refilled
								// after this object.
								if (layoutIdVsLayout.size() == 3) {
									Long leastUsedLayout = sortedLayoutCache.lastKey();
									layoutCache.remove(leastUsedLayout);
									layoutIdVsLayout.remove(leastUsedLayout);
									sortedLayoutCache.clear();
								}
								JSONObject additionalObject = new JSONObject();
								additionalObject.put("m365AccountName", m365UserValue.optString("m365AccountName"));

								// The additional object carries the m365AccountName just fetched;
								// optString gives an empty string when there is none.
								resultLayout = new FcLayout(layoutId, rb, domainName, additionalObject);

								layoutCache.put(layoutId, 1);
								layoutIdVsLayout.put(layoutId, resultLayout);
								resultLayout = resultLayout.clone();
							}
							
							sortedLayoutCache.putAll(layoutCache);

							Properties prop1 = new Properties();
							prop1.put("domainName", domainName);
							// updateObjectData and getLdapVsValues read the domain from this
							// Properties, and updateObjectData adds objectGuid to it.
							prop1.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
							try{

								boolean validationStatus = true;
								String validationErrorMsg = "";
								if(isMgmtBulkModification && (guid == null || guid.isEmpty()) )//When bulk mgmt is triggered and if guid is null, There are three possibilities. Picking them from object index table to log the reason in execution report.
								{
									// A stored validation message is reported as it is; when it is
									// empty, the generic no-object message is reported.
									if(validationStatusMsg!=null && !validationStatusMsg.isEmpty())
									{
										validationErrorMsg=validationStatusMsg;
									}
									else
									{
										validationErrorMsg=rb.getString("admp.user_mgmt.native.failure.search_no_object");
									}
									// The stored message is cleared only when rows are not being
									// imported and validated.
									if(!csvImportAndValidate)
									{
										FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId,"");
									}
									// used for logging details in execution report "sam account name" and "Full Name". Explanation for calculated manually is give below this code 
									FcFormDataContainer userDataContainer = (FcFormDataContainer)jsonObj.get("userDataContainer");
									iMgmtHandler.updateFieldsAttributes(userDataContainer);

									iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
									Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(userDataContainer, prop1);
									// keyLdapValue takes the value of the first search-criterion
									// attribute found in this object's data, in
									// mgmtSearchCritLdapNames order. It names the row in the
									// report when samAccountName or fullName is empty.
									for(int i= 0;i<FcBulkExecuteFormFlow.mgmtSearchCritLdapNames.length;i++)
									{
										if(ldapVsValueProps.get(FcBulkExecuteFormFlow.mgmtSearchCritLdapNames[i])!=null)
										{
											keyLdapValue = (String)ldapVsValueProps.get(FcBulkExecuteFormFlow.mgmtSearchCritLdapNames[i]);
											break;
										}
									}
									if(ldapVsValueProps.get("sAMAccountName")!=null)
									{
										samAccountName = (String)ldapVsValueProps.get("sAMAccountName");
									}
									if(ldapVsValueProps.get("name")!=null)
									{
										fullName = (String)ldapVsValueProps.get("name");
									}
								}
								else if(jsonObj.has("EXCEPTION_OBJECT"))  // used if SQL exception occurs in Workflow to print the user name
								{
									String objectName = jsonObj.getString("EXCEPTION_OBJECT");
									validationErrorMsg = rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured");
									// The exception object's name is used only when samAccountName
									// is still empty.
									if(samAccountName.equalsIgnoreCase(""))
									{
										samAccountName =   objectName ;
									}
								}
								else
								{
									/**
									 * Consider multiselect field set "ALL" in template and choose fewer objects in Bulk mgmt. Then "selectedLdapName" attribute will be missing which will result in all profiles of particular type being selected irrespective of what is selected in layout field. When template config is removed, this problem will be solved too.
									 */
									FcFormDataContainer defaultTemplateDataClone = defaultTemplateData.clone();
									// Returns an empty string on success and the error text
									// otherwise. Passing a clone of the default template keeps
									// field additions off the shared copy.
									validationErrorMsg = updateObjectData(objectIndexId,(FcFormDataContainer)jsonObj.get("userDataContainer"),defaultTemplateDataClone,resultLayout,prop1,configProps);
								}
									
								if(!validationErrorMsg.equals("")) // Explanation for the calculation is give above this code
								{
									validationStatus = false; 	
									if("".equals(samAccountName)) 
									{
										samAccountName = keyLdapValue;
									}
									if("".equals(fullName)) 
									{
										fullName = keyLdapValue;
									}
									// Messages longer than 1000 characters are cut to 995
									// characters plus an ellipsis, so a 1200-character message
									// becomes 998 characters.
									if(validationErrorMsg.length()>1000) 	
									{
										validationErrorMsg = validationErrorMsg.substring(0, 995) + "..."; 	
									}
								}
								// Set before modifyUser so the listener works on this row. On a
								// validation failure modifyUser is skipped and a SEVERE status is
								// written directly.
								fcBulkUserCreationListener.objectIndexId = objectIndexId ;
								if(validationStatus)
								{
									modifyUser();
								}
								else 
								{
									fcBulkUserCreationListener.nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
									fcBulkUserCreationListener.nativeStatusProps.setProperty("CREATION_MESSAGE",validationErrorMsg);
								}
							
								// The status comes from modifyUser or from the failure branch
								// above. SEVERE marks the run as failed; any other status enables
								// the post-update triggers and records the account name.
								String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
								if(CREATION_STATUS.equalsIgnoreCase("SEVERE"))
								{
									hasErrorOccurred=true;
								}
								else
								{							
									shouldUpdate = true;
									sAMAccountNames.add(samAccountName);
								}
								
								toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(layoutId, rb));
								// updateAuditEntries receives the shared audit object id lists,
								// and the audit id it returns is collected for the triggers after
								// the loop.
								auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit,isCSV,orchAuditObjectIdList));

								// When the modified object ends up in the common container, that
								// OU name is written to the row's OU_NAME field.
								String OUName= DirectoryObjectUtil.getOUNameFromDN(fcBulkUserCreationListener.distinguishedName);
								if(fcBulkUserCreationListener.commonContainerName!=null && !fcBulkUserCreationListener.commonContainerName.equals("") && fcBulkUserCreationListener.commonContainerName.equals(OUName)){
									FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userModificationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
								}
							}catch(Exception ex)
							{
								
								ex.printStackTrace();
								// A failure here still leads to a SEVERE status row below,
								// carrying the exception message.
								fcBulkUserCreationListener.nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
								fcBulkUserCreationListener.nativeStatusProps.setProperty("CREATION_MESSAGE",(ex.getMessage() != null) ? ex.getMessage() : ex.toString());
							}

							// Fill the values for the table
							Properties prop  = new Properties();
							// fullName can be null. Then neither the name column nor the JSON name
							// entry is written, but the status row still goes out.
							if(fullName != null)
							{
								prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID,fullName);
							}

							prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID,fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE"));
							prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID,objectIndexId);
							JSONArray jsonArr = new JSONArray();
							if(fullName != null)
							{
								JSONObject userNameJsonObject = new JSONObject();
								userNameJsonObject.put(  "columnId" , FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
								// modifiedFullName, when set, is shown in place of the original
								// full name.
								userNameJsonObject.put(  "value" , (modifiedFullName!=null ? modifiedFullName : fullName));
								jsonArr.put(userNameJsonObject);
							}
							addRow(prop , nativeStatusProps.getProperty("CREATION_STATUS"),nativeStatusProps.getProperty("CREATION_MESSAGE"),jsonArr);
						

						}catch(Exception ee)
						{
							// An exception before the status row, such as a malformed row JSON, is
							// printed. The object is still added to the OU list and trigger data
							// below.
							ee.printStackTrace();
						}
						objectOUList.add(DirectoryObjectUtil.getOUNameFromDN(fcBulkUserCreationListener.distinguishedName));

						// Create DataStructures to handle the triggers        
						Hashtable userAndPwd = new Hashtable();

						// Only a non-empty password is passed on to the triggers.
						if(fcBulkUserCreationListener.password!=null && !fcBulkUserCreationListener.password.equals(""))
						{
							userAndPwd.put("password",fcBulkUserCreationListener.password);
						}
						
						// The triggers get the listener's managerDN, replaced by the audit manager
						// when that differs ignoring case. Only such differing managers enter
						// managerDNList, which later selects the manager-aware sync attribute set.
						if(fcBulkUserCreationListener.managerDN != null && !fcBulkUserCreationListener.managerDN.equals("") && fcBulkUserCreationListener.ldapVsValuePropsForAudit != null ) {
							String managerDN = fcBulkUserCreationListener.ldapVsValuePropsForAudit.getProperty("manager");
							userAndPwd.put("manager",fcBulkUserCreationListener.managerDN);
							if(managerDN != null && !managerDN.isEmpty() && !fcBulkUserCreationListener.managerDN.equalsIgnoreCase(managerDN)) {
								userAndPwd.put("manager",managerDN);
								managerDNList.add(managerDN);
							}
						}
						// Keyed by samAccountName, so when two objects share a name only the last
						// entry is kept.
						nameVsDetails.put(fcBulkUserCreationListener.samAccountName,userAndPwd);

						// Called after every object, including failed ones, before the next row is
						// read.
						fcBulkUserCreationListener.reInit();
					}

					// setMgmtResult(false) is called at the end of a page only while no object in
					// the run has failed so far.
					if(!hasErrorOccurred)
					{
						setMgmtResult(false);
					}

					startIndex += range;
					// The next page is requested with the layoutId left by the last object
					// processed.
					objectDetailsArray  = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId,templateCategoryId,null,domainName,loginId,rb,startIndex,range,"OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues, csvLdapNames);
				}while(objectDetailsArray.length()!=0 && !stop);
				
				if(emailVsGuidMap.size()>0 && !GSuiteDetails.isEmpty())
				{
					ADGAppsSyncThread gapps = new ADGAppsSyncThread(loginId, rb, emailVsGuidMap, GSuiteDetails, true);
					// run is called directly, so this sync finishes on the worker thread before
					// the domain data update and the triggers.
					gapps.run();
				}
				
				
				boolean needNotification = false;
				
				Integer userObjectId = 1;	

				// Refreshes the stored User data of the domain before any trigger starts.
				DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User"} ,true);
				
				ArrayList<String> actionIdList = new ArrayList<String>();
				if(FcBulkUserModificationListener.this.actionIdList != null && !FcBulkUserModificationListener.this.actionIdList.isEmpty()){
					actionIdList.addAll(FcBulkUserModificationListener.this.actionIdList);
				}
				
				// The report's parent action id is always listed; a non-null request actionId is
				// added only if it is not already present.
				Long parentActionId = MgmtNotificationListener.getActionIdFromReportId(reportId);
				actionIdList.add(parentActionId.toString());
				if(getModuleUsed()!="admp.common.text.orchestration"){
	        		FcADMgmtListener.sIMFLogger.log(Level.INFO,"Orchestration triggered with report Id :: " +  reportId + " :: 1009");

				    // Maps each collected GUID to its OU name, in order, for the orchestration
				    // trigger.
				    LinkedHashMap<String,String> userGUIDOUName =UserHandler.getOrderedGUIDOUName(domainName, objectGuidList, "OBJECT_GUID");
					if(actionId != null && !actionIdList.contains(actionId))
					{
						actionIdList.add(actionId);
					}

					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,orchAuditObjectIdList,userGUIDOUName,userObjectId,nameVsDetails,loginId,reportId,actionIdList,domainName,rb);
					orchestrationTrigger.start();
				}

				if(shouldUpdate)
				{
					// The notifying post-operation needs at least one successful object, at least
					// one audit object id and a workFlowType other than 0 or 1. It runs a
					// directory sync first and notifies afterwards.
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();

					// For workflow notification and it should hit app automation notification after completion of workflow request
					if(auditObjectIdList.size() > 0 && ((fcBulkUserCreationListener.workFlowType.longValue()!= 0) && (fcBulkUserCreationListener.workFlowType.longValue()!= 1)))
					{
						needNotification = true;
						TriggerPostOperation triggerPostOperation = new TriggerPostOperation(sAMAccountNames, objectGuidList, auditIdList, auditObjectIdList, userObjectId, objectOUList, notifyListener, nameVsDetails, managerDNList, needNotification, actionIdList);
						triggerPostOperation.start();
					}
				}

				if(isWorkflowExcution() && moduleUsed != "admp.common.text.orchestration")
				{
					//Notification and orchestration should be triggered immediately after the workflow request completed. Otherwise, it is triggered after the AD sync completed
					NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
					// Runs only for a workflow request whose macro is registered under wfRequestId
					// and whose automation has notification enabled.
					if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId")))
					{
						String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
						// The regex matches a backslash, bin, a backslash and any two characters,
						// so a home of C:\srv\bin\.. becomes C:\srv\audit-data, and the separator
						// and Notification are appended after it. A path without that pattern is
						// left unchanged.
						filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
						filePath = filePath+File.separator+"Notification";
						String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath);
						NotificationMacro notificationMacro = new AutomationNotificationMacro();
						Hashtable auditDO = new Hashtable();
						auditDO.put("auditDO",auditDataObject);
						auditDO.put("objectId",userObjectId);
						auditDO.put("auditObjectIdList",auditObjectIdList);
						auditDO.put("list", nameVsDetails);
						auditDO.put("storageDir",storageDir);
						auditDO.put("reportId", 6006);
						auditDO.put("automationId",macro.getIds().get("automationId"));
						auditDO.put("autoRaisedId",macro.getIds().get("autoRaisedId"));
						auditDO.put("requestId",macro.getIds().get("requestId"));
						auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
						auditDO.put("reqTaskId",reqTaskId);
						ArrayList<Long> objectIndexIds =FcLayoutViewHandler.getObjectIndexIds(creationId);
						HashMap audit_info = FcLayoutViewHandler.getSamVsPwdDetails(objectIndexIds);
						// Password details for the creation's rows are attached only when
						// getSamVsPwdDetails returns a map.
						if(audit_info != null)
						{
							auditDO.put("audit_info", audit_info);
						}
						notificationMacro.init(auditDO);
						// Each notification template selected for the automation is loaded and
						// handed to the trigger, which runs on its own thread.
						ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
						ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
						for (Long notificationTemplateId : templateList)
						{
							JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
							NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
							associatedTemplates.add(notificationTemplate);
						}
						String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
						NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
						trigger.setNotificationTemplates(associatedTemplates);
						trigger.start();
					}
					// For workflow requests the post-operation still runs the sync, but with
					// needNotification false, so it triggers no notification or custom action.
					if(shouldUpdate)
					{
						needNotification = false;
						TriggerPostOperation triggerPostOperation = new TriggerPostOperation(sAMAccountNames, objectGuidList, auditIdList, auditObjectIdList, userObjectId, objectOUList, managerDNList,needNotification, actionIdList);
						triggerPostOperation.start();
					}
				}
				boolean savePassword = PasswordUtil.getSavePasswordValue();
				// When passwords are not to be kept and workFlowType is 1, the stored passwords of
				// all the creation's rows are cleared with null once processing is done.
				if(!savePassword && fcBulkUserCreationListener.workFlowType.longValue() ==1 )
				{
					ArrayList<Long> objectIndexIds =FcLayoutViewHandler.getObjectIndexIds(creationId);
					FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds,null);
				}

				// Must be set before run leaves, because stop waits on it.
				fcBulkUserCreationListener.isCompleted = true;
				if(!fcBulkUserCreationListener.isWorkflowExcution){
					updatCompletionInStatusUpdator();
				}
			}

			catch(Exception e)
			{
				// Reached by the unauthorized-names rejection and by any failure outside the
				// per-object try blocks. Completion is still reported, so neither stop nor the
				// status updater keeps waiting.
				FcADMgmtListener.mgmtLog.log(Level.INFO,"Exception occured in bulk user modification, changing isCompleted to true");
				if(!fcBulkUserCreationListener.isWorkflowExcution){
					updatCompletionInStatusUpdator();
				}
				fcBulkUserCreationListener.setIsCompleted(true);
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Builds the final form data for one object and stores it as the row's result data. It
	 * combines the object's layout, the default template, the account's current values and the
	 * row's user data, then applies management rules and naming formats and validates mandatory
	 * fields. Returns an empty string for a valid row; otherwise it returns the error text, which
	 * is also written to the row's validation status. Any exception becomes its message.
	 */
	public String updateObjectData(Long objectIndexId,FcFormDataContainer userDataContainer,FcFormDataContainer defaultTemplateData, FcLayout resultLayout, Properties domainDetProp, Properties configProps)
	{
		String status= "";
		try
		{

			FcFormDataContainer resultDataContainer = new FcFormDataContainer();
			resultDataContainer.init(resultLayout);

			// With OU-based delegation, management modifications load all data for fields whose
			// members are disabled.
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			if(isMgmtBulkModification && isOUDelegation)
			{
				FcExecuteFormFlow.setTemplateDataFlags(resultDataContainer,true);//To load all for disabled field members OU [ModifyCommonAttributes]
			}
			// The result container gets domain-specific values only when the layout has no domain
			// name, while the default template always gets them.
			if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
			{
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer,domainName,rb,loginId,templateCategoryId);
			}
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultTemplateData,domainName,rb,loginId,templateCategoryId);

			ArrayList<Long> addedFields=new ArrayList<Long>();

			// templateData is a snapshot of the layout values before current values or user data
			// are merged; the management rules receive it later.
			FcFormDataContainer templateData = resultDataContainer.clone();
			FcFormDataContainer adData = new FcFormDataContainer();
		
			// Naming-format fields are taken from the layout as it stands, before any field is
			// borrowed from the default template.
			ArrayList<Long> namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(resultDataContainer);
   
			// A row without a GUID cannot be read from the directory, so it fails with the
			// object-not-exist message.
			if(guid == null || guid.isEmpty())
			{

				throw new Exception(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
			}

			/*
			 * ADD FIELDS IN TEMPLATE DATA IF NOT PRESENT ex: displayName for Manager check
			 */
			Long displayColumnFields[] ={2531L,2514L,2509L,2507L};
			// Fields from this fixed id list that the layout lacks are copied from the default
			// template so their values load. They are removed again before ldap values are built.
			for(Long fieldId:displayColumnFields){
				FcLayoutField resultField = resultDataContainer.get(fieldId);
				FcLayoutField defaultTemplateField = defaultTemplateData.get(fieldId);
				if(resultField==null && defaultTemplateField!=null ){
					addedFields.add(fieldId);
					resultDataContainer.put(defaultTemplateField.getFieldId(), defaultTemplateField.clone());
				}
			}

			Properties basicFieldsvaluesList = new Properties();
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);
			FcLayoutUtil.setActionIDsForFields(resultDataContainer, templateCategoryId);


			// For management modifications, each user-data field that the layout also has takes
			// the layout's clear-if-empty setting. After the user values are applied to
			// attributes, any such field missing from the user data has its layout value emptied.
			if(isMgmtBulkModification)
			{
				ArrayList<Long> userDataFieldIds = new ArrayList<Long>();
				Enumeration<FcLayoutField> userDataEnum = userDataContainer.elements();
				while(userDataEnum.hasMoreElements()){
					FcLayoutField userDataField = userDataEnum.nextElement();
					if(resultDataContainer.get(userDataField.getFieldId())!=null){
						FcLayoutField resultDataField = resultDataContainer.get(userDataField.getFieldId());
						userDataField.setIsClearInADIfEmpty(resultDataField.getIsClearInADIfEmpty());
						userDataFieldIds.add(userDataField.getFieldId());
					}
				}

				iMgmtHandler.updateFieldsAttributes(userDataContainer);
				// This put changes the Properties passed in, which in run is the shared
				// configProps field, so isUserData stays set for the objects that follow.
				configProps.put("isUserData", true);
				iMgmtHandler.updateFieldValuesToAttributes(userDataContainer,configProps);

				for(int i=0;i<userDataFieldIds.size();i++){
					Long fieldId = userDataFieldIds.get(i);
					if(!userDataContainer.containsKey(fieldId)){
						FcLayoutField templateField = resultDataContainer.get(fieldId);
						IComponent iComponent = templateField.getIComponent();
						if(!iComponent.hasEmptyValue(true)){
							iComponent.setEmpty(); // Clearing Value of those members which are not present in user data
						}
					}
				}
			}

			ArrayList ldapName = FcExecuteFormFlow.getLDAPNames(templateCategoryId,userDataContainer);
			// With import-and-validate, account values come from the rows stored in the database
			// rather than from a directory query. The query is scoped by the data level of field
			// 2516, or 0 when the layout lacks that field.
			if(isMgmtBulkModification && csvImportAndValidate)
			{
				iMgmtHandler.updateFieldsAttributes(defaultTemplateData); // Now attributes list will get updated

				Properties mandatoryfieldsValuesList = FcBulkExecuteFormFlow.getMandatoryValuesFromDB(objectIndexId);

				int dataLevel = resultDataContainer.get(2516L)!=null?resultDataContainer.get(2516L).getADDataLevel().intValue():0;
				basicFieldsvaluesList = FcBulkExecuteFormFlow.fillADPropsFromDB(objectIndexId,FcExecuteActionConstants.userModificationTemplateCategoryId, defaultTemplateData,loginId, dpValues,domainName,dataLevel,rb);
				basicFieldsvaluesList.putAll(mandatoryfieldsValuesList);
				basicFieldsvaluesList.put("memberOfScope",dataLevel);
				configProps.put("csvLdapNames", ldapName);
				// csvLdapNames and selectedLdapNames are both replaced by the ldap names found in
				// the user data.
				configProps.put("selectedLdapNames", ldapName);

				ArrayList fieldLdapNamesArray = new ArrayList();
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer,fieldLdapNamesArray);
				boolean getUserFalgs = fieldLdapNamesArray.contains("userFlags");		
				fillMandatoryFields(basicFieldsvaluesList,getUserFalgs);
				
			}
			else
			{	
				// Collects every attribute the merge may need: mandatory fields, management rule
				// conditions and results, ldap macros, naming-format and template-mandatory names,
				// and the user data's names. Management modifications also add the non-empty
				// multi-value attributes.
				ArrayList fieldLdapNamesArray = getMandatoryFields(); 
				ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true);
				ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false,resultDataContainer,fieldLdapNamesArray);
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));
				FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer,fieldLdapNamesArray); 
				
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer));
				
				if(isMgmtBulkModification)
				{
					fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
				}

				// Assigns a new Properties to the parameter only. The configProps field passed in
				// by run keeps its contents, while the rest of this call uses these settings
				// without override.
				configProps = new Properties();
				configProps.put("csvLdapNames", ldapName);
				configProps.put("selectedLdapNames", ldapName);
				configProps.put("overrideTemplateConfig", false);

				// These attributes are fetched every time: manager, OUName, description,
				// displayName, authOrig, dLMemSubmitPerms, unauthOrig, dLMemRejectPerms and
				// msExchPoliciesExcluded.
				fieldLdapNamesArray.add("manager");
				fieldLdapNamesArray.add("OUName");
				fieldLdapNamesArray.add("description");	// Needed to compare between AD and user data "description" attribute.
				fieldLdapNamesArray.add("displayName");	// description and displayName are fetched every time.
				fieldLdapNamesArray.addAll(Arrays.asList("authOrig", "dLMemSubmitPerms", "unauthOrig", "dLMemRejectPerms"));
				fieldLdapNamesArray.add("msExchPoliciesExcluded");
				removeLyncAttributes(fieldLdapNamesArray);
				// A HashSet drops duplicates and also the list order. The directory is queried
				// only when at least one name remains.
				Set<String> set = new HashSet<String>(fieldLdapNamesArray);
				fieldLdapNamesArray.clear();
				fieldLdapNamesArray.addAll(set);
				if(!fieldLdapNamesArray.isEmpty())
				{
					basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid,resultLayout.getDomainName(),loginId,fieldLdapNamesArray, resultDataContainer);
				}
				boolean getUserFalgs = fieldLdapNamesArray.contains("userFlags")?true:false;
				fillMandatoryFields(basicFieldsvaluesList,getUserFalgs);
				// Values from getLyncAttributeValues, when present, replace same-named values read
				// earlier.
				Properties lyncAttribValuesList = getLyncAttributeValues();
				if(lyncAttribValuesList != null)
				{
					basicFieldsvaluesList.putAll(lyncAttribValuesList);
				}
			}
			// When the user data asks to remove existing groups in field 2516, the layout's
			// FcConfigMemberOfWithPG component is set to do the same.
			if(resultDataContainer.get(2516L) !=null && userDataContainer.get(2516L) != null)
			{
				
				FcConfigMemberOfWithPG userDataMemberOf = (FcConfigMemberOfWithPG)(userDataContainer.get(2516L).getIComponent());   
				if(userDataMemberOf.getIsRemoveExistingGroup())
				{
					FcConfigMemberOfWithPG resultDataMemberOf = (FcConfigMemberOfWithPG)(resultDataContainer.get(2516L).getIComponent());
					resultDataMemberOf.setIsRemoveExistingGroup(true);
				}
			}
			/**
			 * Fill authorized fields, Disable Unauthorized Fields	
			 */	
			if(isMgmtBulkModification || isExternalAPI)
			{
				// Only management modifications and external API calls fill the fields the auth
				// object is authorized for.
				FcExecuteFormFlow.fillAuthorizedFields(authObject,resultDataContainer,templateCategoryId, domainName, parentActionId);
			}
			
				
			// Loads the current values into adData and the result container. adData keeps those
			// values for the merges and rules below.
			fillADValues(resultDataContainer,adData,basicFieldsvaluesList,loginId,true, configProps);

			// Management modifications combine template and user data; all other modes use
			// applyTemplate.
			if(isMgmtBulkModification){
				FcBulkExecuteFormFlow.combineTemplateAndUserData(resultDataContainer, userDataContainer);
			}else{
				FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
			}
			
			// Outside management modification, field 2516 merges its current values only for a
			// non-workflow run or workFlowType 1. In management modification, every multi-value
			// field present in both user data and adData merges its current values according to
			// configProps.
			if(!isMgmtBulkModification) {
				if((!isWorkflowExcution || workFlowType.equals(1L)) && resultDataContainer.get(2516L) !=null && userDataContainer.get(2516L) != null)
				{
					if (resultDataContainer.get(2516L) != null && userDataContainer.get(2516L) != null) {
							FcConfigMemberOfWithPG fcConfigMemberPG= (FcConfigMemberOfWithPG)(resultDataContainer.get(2516L).getIComponent());
							if(adData.get(2516L) !=null )
							{
								fcConfigMemberPG.mergeADValues(adData.get(2516L));
							}
					}
				}
			}else {
				Enumeration<FcLayoutField> e1 = resultDataContainer.elements();
				while(e1.hasMoreElements()){
					FcLayoutField fcLayoutField = e1.nextElement();
					if(userDataContainer.get(fcLayoutField.getFieldId())!=null && adData.get(fcLayoutField.getFieldId())!=null 
							&& FcExecuteFormFlow.multiValueComponentsList.contains(fcLayoutField.getComponentId())) 
					{
						fcLayoutField.getIComponent().mergeADValues(adData.get(fcLayoutField.getFieldId()), userDataContainer.get(fcLayoutField.getFieldId()), configProps);
					}
				}
			}			
			
			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer,configProps);

			// Fields borrowed from the default template are removed before ldap values are built,
			// so they never reach the stored result.
			for(int k=0;k<addedFields.size();k++){
				resultDataContainer.remove(addedFields.get(k));
			}
			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);
			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,namingFormatFields,resultDataContainer,userDataContainer);  //naming format fields to be validated if deleted from request

			// The rules see the final container, the pre-merge snapshot, the user data and the
			// current values.
			MgmtRuleFlow.applyMgmtRulesInLayout(layoutId,resultDataContainer,rb,templateData,userDataContainer,adData,"",domainName);
			ArrayList<FcLayoutField> addedCustomFields= FcLayoutUtil.addAdditionalCustomFields(resultLayout,userDataContainer);
			resultDataContainer.put(addedCustomFields); //adding the fields in template if those are present in user container
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);

			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
			domainDetProp.put("objectGuid",guid);
			
			// When the container has none of the fields that decide the mail sub-tab, the choice
			// is made from the account's current values.
			if(!FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(resultDataContainer))
			{
				FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(domainDetProp, basicFieldsvaluesList);
			}
			JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer,domainDetProp);
			JSONObject resultSelectedTabWithLayout = iMgmtHandler.getSelectedSubTabDetails(resultLayout, false);
			// noMail from either source selects sub-tab 0, otherwise mailEnabled selects 2,
			// otherwise mailbox selects 1. With none of these set, the selected sub-tab is left as
			// it was.
			if((resultSelectedSubTabDetails.has("noMail") && resultSelectedSubTabDetails.getBoolean("noMail")) || (resultSelectedTabWithLayout.has("noMail") && resultSelectedTabWithLayout.getBoolean("noMail"))){
				setTemplateSelectedSubTab(0);
			}else if (resultSelectedSubTabDetails.has("mailEnabled") && resultSelectedSubTabDetails.getBoolean("mailEnabled")){
				setTemplateSelectedSubTab(2);
			}else if (resultSelectedSubTabDetails.has("mailbox") && resultSelectedSubTabDetails.getBoolean("mailbox")){
				setTemplateSelectedSubTab(1);
			}
			
			iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer,resultSelectedSubTabDetails);
			// Kept on the listener; run calls modifyUser on this same instance right after this
			// method returns.
			this.adData = adData; 
			this.fromClientData = resultDataContainer;

			// The stored copy is a clone whose attributes are refreshed and whose unselected
			// sub-tab fields are removed once more.
			FcFormDataContainer toBeUpdatedResultContainer = resultDataContainer.clone();

			iMgmtHandler.updateFieldsAttributes(toBeUpdatedResultContainer);
			iMgmtHandler.updateFieldValuesToAttributes(toBeUpdatedResultContainer);
			JSONObject resultSelectedSubTabDetails1 = iMgmtHandler.getSelectedSubTabDetails(toBeUpdatedResultContainer,domainDetProp);
			iMgmtHandler.removeUnSelectedSubTabFields(toBeUpdatedResultContainer,resultSelectedSubTabDetails1);

			DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
			
			// The row's earlier result data is deleted before the new result is added, so each
			// object keeps a single result entry.
			FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId},templateCategoryId);
			FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId, FcExecuteActionConstants.resultDataId, toBeUpdatedResultContainer,templateCategoryId);
			CommonUtil.getPersistence().add(resultDataObj);
			
			
			// Validation uses the mandatory fields of the layout's selected apps together with
			// fcIamApps.
			ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayout.getSelectedIamAppsJsonArray(),fcIamApps);
			String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList,fcIamApps);
			if(!errorMsg.equals(""))
			{
				status = errorMsg;
				FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId,errorMsg);
			}
		}
		 
		catch(LocalizedException le){
			le.printStackTrace();
			// A LocalizedException reports its message in the run's bundle language; any other
			// exception reports getMessage, which may be null.
			status = le.getMessage(rb);
		 }
		catch(Exception e){
			e.printStackTrace();
			status = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		return status;
	}
	

	/**
	 * Writes the object's status, message and name columns to the stored row. Non-workflow runs
	 * also push the row to the live status updater of this creation id.
	 */
	public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr){
		FcLayoutUpdateHandler.updateBulkMgmtStatus((Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus ,creationMessage, jsonArr);
		if(!isWorkflowExcution) {
			updateStatusUpdator(prop);
		}
	}

	public void updatCompletionInStatusUpdator() {
		// The status updater for creationId is expected to be registered with
		// FcBulkLayoutController already; it is marked complete here.
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
		dynamicUpdator.setIsCompleted(true);
	}

	public void updateStatusUpdator(Properties prop){
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
		dynamicUpdator.updateStatus(prop,null,null);
	}
	
	/**
	 * @param isCompleted
	 */
	public void setIsCompleted(boolean isCompleted)
	{
		this.isCompleted = isCompleted ;
	}
	
	public boolean getIsCompleted()
	{
		return this.isCompleted;
		
	}
	
	public boolean getIsBulkMgmt()
	{
		return isBulkMgmt;
	}

	public void setActionIdList(ArrayList<String> actionIdList) {
		this.actionIdList = actionIdList;
	}
	
	public void setTriggeredBy(Long TechnicianLognId){
		triggeredBy = TechnicianLognId;
	}
	
	/**
	 * Runs after the object loop on its own thread. It waits for a directory sync, then triggers
	 * notifications and custom actions when needNotification is set.
	 */
	private class TriggerPostOperation extends Thread {
		private final List<String> sAMAccountNames;
		private final List<String> objectGuidList;
		private final ArrayList<Long> auditIdList;
		private final ArrayList<Long> auditObjectIdList;
		private final Integer userObjectId;
		private final ArrayList<String> objectOUList;
		/**
		 * Null when the shorter constructor is used; run reads it only when needNotification is
		 * true.
		 */
		private MgmtNotificationListener notifyListener = null;
		private Hashtable nameVsPwd = null;
		private final boolean needNotification;
		private ArrayList<String> actionIdList;
		private final ArrayList<String> managerDNList;

		public TriggerPostOperation(List<String> sAMAccountNames, List<String> objectGuidList, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
									Integer userObjectId, ArrayList<String> objectOUList, MgmtNotificationListener notifyListener, Hashtable nameVsPwd, ArrayList<String> managerDNList,boolean needNotification, ArrayList<String> actionIdList) {
			this.sAMAccountNames= sAMAccountNames;
			this.objectGuidList= objectGuidList;
			this.auditIdList= auditIdList;
			this.auditObjectIdList= auditObjectIdList;
			this.userObjectId= userObjectId;
			this.objectOUList= objectOUList;
			this.notifyListener= notifyListener;
			this.nameVsPwd=nameVsPwd;
			this.needNotification=needNotification;
			this.actionIdList = actionIdList;
			this.managerDNList=managerDNList;
		}
		/**
		 * Variant without a notification listener or name map, for use with needNotification
		 * false.
		 */
		public TriggerPostOperation(List<String> sAMAccountNames, List<String> objectGuidList, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
									Integer userObjectId, ArrayList<String> objectOUList,ArrayList<String> managerDNList,boolean needNotification, ArrayList<String> actionIdList) {
			this.sAMAccountNames= sAMAccountNames;
			this.objectGuidList= objectGuidList;
			this.auditIdList= auditIdList;
			this.auditObjectIdList= auditObjectIdList;
			this.userObjectId= userObjectId;
			this.objectOUList= objectOUList;
			this.needNotification=needNotification;
			this.managerDNList=managerDNList;
			this.actionIdList = actionIdList;

		}
		public void run()
		{

			// A non-empty managerDNList selects the attribute set that includes the manager
			// attribute. Either way, the call blocks until the sync completes.
			if(managerDNList != null && !managerDNList.isEmpty()) {
				ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS",StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR)); 
			}else {
				ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS",StrUtil.getList(ADSyncConstants.USER_SYNC_ATTR));
			}
			// Works on a copy so the caller's list is not changed, and appends the parent action
			// id of reportId to it.
			ArrayList<String> actionIdList = new ArrayList<String>();
			if(this.actionIdList != null && !this.actionIdList.isEmpty()){
				actionIdList.addAll(this.actionIdList);
			}
			Long parentActionId = MgmtNotificationListener.getActionIdFromReportId(reportId);
			actionIdList.add(parentActionId.toString());
			
			if(needNotification){
				notifyListener.triggerNotification(actionIdList,auditIdList,auditObjectIdList,userObjectId,nameVsPwd,loginId,reportId,domainName,rb,null,null,objectOUList);
				new CustomActionTrigger(auditObjectIdList,userObjectId,nameVsPwd,loginId,reportId,domainName,rb,objectOUList).start();

			}
		}
	}
	/**
	 * Looks up the directory object with the admin login id and copies three values into
	 * m365UserValue, where optString turns a missing value into an empty string. The looked-up key
	 * objectID is stored under objectId.
	 */
	private void updateM365Details(String objectGuid) 
	{
		JSONObject ObtainedM365Value = O365CommandExecutor.getObjectIdForADUser(domainName, objectGuid, CommonUtil.ADMIN_LOGIN_ID);
		m365UserValue.put("m365AccountName", ObtainedM365Value.optString("m365AccountName"));
		m365UserValue.put("objectId", ObtainedM365Value.optString("objectID"));
		m365UserValue.put("o365TenantID", ObtainedM365Value.optString("o365TenantID"));
	}
}
