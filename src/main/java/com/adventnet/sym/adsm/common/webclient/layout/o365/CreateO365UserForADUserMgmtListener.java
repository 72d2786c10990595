/*
 * Creates Microsoft 365 cloud users from Active Directory users, either picked in the directory
 * view or listed in an uploaded CSV bulk-user layout. doBulkMgmtAction loads tenant settings,
 * resets the shared per-run lists through preMgmtActions and resolves the chosen rows into a list
 * of GUIDs or user indexes. It then starts CreateAction or CreateCSVAction on a new thread and
 * returns the result-view JSON straight away. Each worker builds the attribute list for every
 * user, adds a password and ImmutableId, calls createO365User and performPostCreationTasks, and
 * reports progress through the StatusUpdater registered under the run's generation id. Instance
 * fields set before the thread starts carry the run's state into the worker.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.CreateO365UserForADUserMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.formats.UserModificationFormatUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtStatusUpdator;
import com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bulk listener that turns selected AD users into Microsoft 365 users; one instance holds the
 * state of a single run, which its worker threads read.
 */
public class CreateO365UserForADUserMgmtListener extends O365AppsUserCreationListener
{
	/**
	 * Raw client request, kept so the run's selection and CSV parameters stay available after
	 * doBulkMgmtAction has stored them.
	 */
	JSONObject inputJson = null;
	String hostId = null;
	
	/**
	 * Computed in doBulkMgmtAction before the worker thread starts; createO365User refuses every
	 * user while it is false.
	 */
	boolean isAuthorised = false;
	/**
	 * License property text; it stays the string "unlimited" or holds a number that the
	 * constructor parses into licensedCount.
	 */
	protected String noOfObjects = null;
	/**
	 * Maximum number of users a run processes; it stays 0 when the license is unlimited, which is
	 * why both loops test noOfObjects for "unlimited" before comparing against it.
	 */
	protected int licensedCount;
	/**
	 * Report id used to create the generation id, look up the delegated action, fill audit rows
	 * and fetch the help link.
	 */
	public static final Integer O365_CRT_USER_REPORT_ID = 8055;
	/**
	 * Tenant of the chosen Microsoft 365 account, read from the account properties at the start of
	 * each run and passed to every cloud call.
	 */
	String tenantId = new String();
	String tenantPwd = new String();
	private static Logger logg = Logger.getLogger("ADMangLogger");
	Boolean isDirSyncEnabled = Boolean.FALSE;
	/**
	 * Loaded in preMgmtActions and used by PasswordGenerator when random passwords are configured.
	 */
	PasswordPolicy pwdPolicy = new PasswordPolicy();
	/**
	 * Audit entries added by applyNamingFormats for the previous user.
	 */
	private ArrayList<Properties> namingFormatAuditProps = new ArrayList<Properties>();
	
	public CreateO365UserForADUserMgmtListener()
	{
		// Reads the object limit once, at construction, so a license change during a run does not
		// affect it.
		this.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports","NumberOfObjects");

		if (this.noOfObjects == null)
		{
			// Without a license value the limit falls back to 100 users per run.
			this.noOfObjects = "100";
		}
		// Any value other than "unlimited" must be an integer, or parseInt throws and the listener
		// cannot be built.
		if (!this.noOfObjects.equalsIgnoreCase("unlimited")) {
			this.licensedCount = Integer.parseInt(this.noOfObjects);
		}
	}

	/**
	 * Stores the run parameters in fields, resolves the selection into identifiers, starts the
	 * worker thread and returns at once. The returned JSON carries isReportRunning and the
	 * generationId under which progress is published. Any failure is only printed, and the caller
	 * then gets the JSON built so far, possibly empty.
	 */
	@Override
	public JSONObject doBulkMgmtAction(String domainName,FcLayout executeLayout,FcFormDataContainer fromClientData,FcFormDataContainer userData,FcFormDataContainer adData,FcIamApps fcIamApps,Long loginId,JSONObject inputJson,String hostId,HttpServletRequest request)
	{
		JSONObject rvcJsonObject = new JSONObject();
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		this.inputJson = inputJson;
		this.hostId = hostId;
		this.nativeStatusProperties = new Properties();
		
		// The account properties must exist: they are read outside the try block, so a missing
		// account stops the method before any JSON is built.
		Properties o365ConfigProp = DomainInfoCache.getInstance().getWAADDomainProperties(executeLayout.getM365AccountName());
		
		// Must run after fromClientData is assigned above, because preMgmtActions feeds the client
		// form data to the handler.
		preMgmtActions(o365ConfigProp);
		tenantId = o365ConfigProp.getProperty("O365_TENANT");
		isDirSyncEnabled=(Boolean)o365ConfigProp.get("IS_DIR_SYNC_ENABLED");
		
		try {
			HttpSession session = request.getSession();

			Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), RVCConstants.O365_CRT_USER_RESULT_RVC_ID, 0);
								
			DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
			Row rvcDataRow = rvcDataObject.getRow("ADSMRVCDataConfiguration");
								
			// A fresh generation id per run keys the status updater, the WAADCreateUserResult rows
			// and the returned JSON, so concurrent runs do not mix results.
			long generationId = WAADBulkMgmtUtil.getNewGenerationId(O365_CRT_USER_REPORT_ID, loginId);
			String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");

			// The updater class comes from the result-view configuration. The workers cast it to
			// WAADBulkMgmtStatusUpdator, so the configured class must be of that type.
			StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
			
			WAADBulkMgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
			
			// A view below 2 means users picked in the directory view; a higher value means rows
			// of an uploaded CSV layout.
			Integer selectedObjectsView = Integer.parseInt(inputJson.getString("selectedObjectsView"));
			JSONArray selectedUsersList = inputJson.getJSONArray("selectedObjectIds");
			JSONArray deSelectedUsersList = inputJson.getJSONArray("deSelectedObjectIds");
			Boolean checkAll = inputJson.getBoolean("checkAll");
			Boolean excludeChildOU = inputJson.getBoolean("excludeChildOU");
			
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			this.authObject = authObject;
			ArrayList authOUList = null;
			
			Criteria crit = null;
			String tableName = "ADSMUserGeneralDetails";
			String colName = "OBJECT_GUID";
			
			// Without an auth object the OU list stays null. Otherwise it comes from the
			// delegation for this action when OU-based delegation is on, or else from the OUs
			// mapped to the domain.
			if(authObject != null){
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
				{
					authOUList = HelpdeskUtil.getDelegatedOUListForAction(domainName, ClientUtil.getActionId(O365_CRT_USER_REPORT_ID), authObject);
				}
				else
				{
					authOUList = (ArrayList) authObject.getDomainOUsMap().get(domainName);
				}
			}
			initAttributeList(O365_CRT_USER_REPORT_ID);

			// Directory views identify users by OBJECT_GUID. With checkAll, the selection is
			// expressed as selected and unselected OUs limited to the allowed OUs. Otherwise it is
			// the explicit list of selected GUIDs.
			if(selectedObjectsView == 0 || selectedObjectsView == 1){
				if(checkAll){
					JSONArray selectedOUArr = inputJson.getJSONArray("selectedOUs");
					JSONArray unSelectedOUArr = null;
					if(inputJson.has("unSelectedOUs")){
						unSelectedOUArr = inputJson.getJSONArray("unSelectedOUs");
					}

					Criteria ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUArr,unSelectedOUArr,authOUList,excludeChildOU);
					// When the OU helper returns no criteria, crit stays null and the query below
					// runs without an OU restriction.
					if(ouCrit!=null){
						crit = ouCrit;
					}
				}
				else{
					String[] selectedObjectIdsArr=StrUtil.getStringArray(selectedUsersList);
					crit =  new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, 8);
				}
			}else{
				// CSV views identify rows by USER_INDEX. With checkAll, the criteria are built
				// from the deselected indexes; otherwise from the selected ones.
				tableName = "ADSMAUNamingAttributes";			
				colName = "USER_INDEX";
				if(checkAll){
					String[] deSelectedObjectIdsArr=StrUtil.getStringArray(deSelectedUsersList);
					crit =  new Criteria(Column.getColumn(tableName, colName), deSelectedObjectIdsArr, 9);
				}
				else{
					String[] selectedObjectIdsArr=StrUtil.getStringArray(selectedUsersList);
					crit =  new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, 8);
				}
			}

			JSONArray waadUserDetList = new JSONArray();
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, colName));
			// UNIQUE_ID is only selected for the directory table; the loop below reads just
			// colName either way.
			if(tableName.equals("ADSMUserGeneralDetails"))
				query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			Long userCreationID = null;
			JSONArray headerJsonArray = null;
			
			if(selectedObjectsView == 0 || selectedObjectsView == 1) 
			{				
				if(crit!=null) 
				{
					crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(0), 1));
				}
				else 
				{
					crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(0), 1);
				}			
			}
			
			query.setCriteria(crit);
			// Each matching row adds its GUID or user index as a string, so the worker receives
			// only identifiers and fetches details per user later.
			DataObject dataobj = CommonUtil.getPersistence().get(query);
			
			if(!dataobj.isEmpty()) 
			{ 
				Iterator rows = dataobj.getRows(tableName);
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					waadUserDetList.put(row.get(colName).toString());
				}			
			}
			// Evaluated here on the request thread, because the worker has no request and
			// createO365User only reads the stored flag.
			isAuthorised = isAuthorized(request);
			if(selectedObjectsView < 2)
			{
				CreateAction action = new CreateAction(generationId, waadUserDetList,hostId);
				action.start();
			}
			else
			{
				  // CSV runs need the upload id and the header list, both sent by the client as
				  // JSON text.
				  userCreationID = Long.parseLong(inputJson.get("userCreationID").toString());
				  headerJsonArray =  new JSONArray(inputJson.get("headerJsonArray").toString());
				  // The lower-cased header JSON is searched for "password" anywhere, so any header
				  // containing that word counts. Otherwise a Password column is appended so the
				  // generated or given password has a place in the CSV result.
				  if(!headerJsonArray.toString().toLowerCase().contains("password"))
				  {
					  headerJsonArray.put("Password");
				  }
				  CreateCSVAction action = new CreateCSVAction(generationId, waadUserDetList,headerJsonArray, true,userCreationID,hostId,new JSONArray(authOUList));
				  action.start();
			}

			// The result view is built from the configuration row read earlier; customParams then
			// tells the client whether this is a CSV run and, for CSV, which upload and rows it
			// covers.
			rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0,RVCConstants.O365_CRT_USER_RESULT_RVC_ID, null, rvcDataObject, rb,CommonUtil.ADMIN_LOGIN_ID);
			rvcJsonObject.put("isReportRunning", true);
			rvcJsonObject.put("generationId", generationId);
			JSONObject json = new JSONObject();
			
			if(selectedObjectsView < 2)
			{
				json.put("isCsvMgmt", false);
			}
			else
			{
				json.put("isCsvMgmt", true);
				json.put("userCreationID", userCreationID);
				json.put("headerJsonArray", headerJsonArray);
				json.put("userIndexes", waadUserDetList);
			}
			rvcJsonObject.put("customParams", json.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return rvcJsonObject;
	}

	/**
	 * Resets every list that the inherited attribute setup fills, so a listener used for a second
	 * run starts empty. It then loads the field values, the source action name, the IAM attribute
	 * values of the account and the password policy that the workers depend on.
	 */
	public void preMgmtActions(Properties o365ConfigProp){
		this.exchangeAttribToNative = new ArrayList<Properties>();
		this.attribListToNative = new ArrayList<Properties>();
		this.attributeList = new ArrayList<Hashtable>();
		this.licenseList = new ArrayList<String>();
		this.mailGroupList = new ArrayList<Properties>();
		this.securityGroupList = new ArrayList<String>();
		auditList = new ArrayList<Properties>();
		this.isBulkUserMgmt =true;
		passwordList = new Properties();
		CreateO365UserForADUserMgmtHandler.getInstance().updateFieldsAttributes( this.fromClientData);
		CreateO365UserForADUserMgmtHandler.getInstance().updateFieldValuesToAttributes( this.fromClientData);
		setSourceAction(rb.getString("admp.mgmt.office365.mgmtname.create_user"));
		// Fills attribListToNative, exchangeAttribToNative, licenseList, group lists, upnSuffix
		// and the random-password setting from the client data and account properties.
		this.initAttributeIAMValues(o365ConfigProp,true); 
		pwdPolicy.setPolicyDetails();
	}
	
	/**
	 * Worker for directory-view runs: one pass over the selected GUIDs, creating each user and
	 * storing one WAADCreateUserResult row per user.
	 */
	protected class CreateAction extends Thread {
		long generationId;
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;
		int reportId;

		public CreateAction(long generationId, JSONArray selectedUsersList,String hostId) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.connectToOffice365 = true;
			this.hostId = hostId;
			this.reportId = O365_CRT_USER_REPORT_ID;
		}

		@Override
		public void run() {

			try {

				// The updater was registered under this generation id by doBulkMgmtAction before
				// the thread started, so the lookup finds it.
				StatusUpdater statusUpdater = (StatusUpdater) WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
				
				String[] objectIdArr = StrUtil.getStringArray(selectedUsersList);
				objectIdArr = null;
				// Registers the attributes this run touches with the update queue; the returned id
				// is kept in an inherited field.
				queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), attributeListHash);

				DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				// One audit header row per run; every user later adds an audit object row under
				// audit_id, and the whole set is saved after the loop.
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj,rb,"admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");
				boolean isAllObjectsSucceeded = true;
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				Hashtable nameVsDetails = new Hashtable();
				Properties pwdProp = null;
				
				// Stops when the updater reports a stop request, at the end of the list, or at the
				// license limit. For example, with licensedCount 100, indices 0 to 99 are
				// processed and the 101st user is never attempted.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator) statusUpdater).isStopped() && i < selectedUsersList.length()
						&& (noOfObjects.equalsIgnoreCase("unlimited") || i + 1 <= licensedCount); i++) {
					Hashtable<String,String> pwdStringForNotification = new Hashtable<String,String>();
					
					String objectGuid = selectedUsersList.getString(i);

					String distinguishedName = null;
					
					// Details are looked up by GUID and read back under the lower-cased GUID. The
					// shared attribListToNative entries are then appended, so form values travel
					// with each user's AD values.
					ArrayList<Properties> attribListFromDb = getO365UserDetailsForCreation(new String[]{objectGuid}, "OBJECT_GUID",null,false,null).get(objectGuid.toLowerCase());
					if(attribListFromDb == null)
					{
						isAllObjectsSucceeded = false;
						continue;
					}
					attribListFromDb.addAll(attribListToNative);
					//Generate a random password when that option is configured
					if(isRandomPassword)
					{
						passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);
						Properties attribProp = new Properties();
						attribProp.put("PARAMETER","Password");
						attribProp.put("VALUE", "S:"+passwordStr);
						attribListFromDb.add(attribProp);
						// auditList is shared across users, so the previous user's password entry
						// is removed before the new one is added; only one password entry is ever
						// present.
						if(pwdProp!=null)
						{
							auditList.remove(pwdProp);
						}
						pwdProp = getAuditProps(rb.getString("admp.common.attrib_disp_name.password"), "");
						auditList.add(pwdProp);
					}
					// passwordStr is an inherited field. Without random passwords it keeps the
					// value set during attribute setup, and every user gets that same value.
					pwdStringForNotification.put("password",passwordStr);
					String objName = "";
					Hashtable audit_info = new Hashtable();
					Properties updateProp = new Properties();
					// Starts as a failure with "-" placeholders and is replaced with the created
					// user's details only when creation succeeds.
					updateProp.put("STATUS", "FAIL");
					updateProp.put("LOGON_NAME", "-");
					updateProp.put("SAM_ACCOUNT_NAME", "-");
					String samAccountName = "";
					Properties namingFormatProps = new Properties();
					
					// Each PARAMETER value carries a two-character prefix that is stripped before
					// it enters namingFormatProps. For userprincipalname the last character is
					// also cut, so "S:abcX" becomes "abc".
					for(int index=0;index<attribListFromDb.size();index++)
					{
						if(attribListFromDb.get(index).getProperty("PARAMETER")!=null)
						{ 
							String value = attribListFromDb.get(index).getProperty("VALUE");
							String attrName = attribListFromDb.get(index).getProperty("PARAMETER").toLowerCase();
							value = attrName.equalsIgnoreCase("userprincipalname")?value.substring(2, value.length()-1):value.substring(2);
							namingFormatProps.put(attrName,value);
						}
						if(attribListFromDb.get(index).getProperty("LOGON_NAME")!=null)
						{
							objName = attribListFromDb.get(index).getProperty("LOGON_NAME");
							String value = attribListFromDb.get(index).getProperty("VALUE");
							// The logon name is completed with the tenant's UPN suffix before
							// being sent, and the bare logon name becomes the audit and status
							// name.
							value=value+upnSuffix;
							attribListFromDb.get(index).put("VALUE",value);
							
							updateProp.put("LOGON_NAME", objName);
						}
						else if(attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME")!=null)
						{
							samAccountName=attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME");
							updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
							namingFormatProps.put("samaccountname",samAccountName);
							//Samaccountname is not sent to o365. So removing from main list after adding it to namingformats list
							attribListFromDb.remove(index--);
						}
						else if(attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME")!=null)
						{
							distinguishedName=attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME");
							String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
							if(!objectOUList.contains(ouName))
							{
								objectOUList.add(ouName);
							}
							//DN is not sent to o365. So removing from main list
							attribListFromDb.remove(index--);
						}
					}
					String sourceAnchorEmptyMessage = "";
					// An ImmutableId is added only when the user's DN was found and the creation
					// type is 1. The tenant's source anchor attribute decides how the value is
					// read.
					if(distinguishedName!=null && o365UserCreationType.intValue() == 1)
					{
						String searchString = "(&(objectClass=user)(objectCategory=user))";
						logg.log(Level.INFO, "Fetching sourceAnchor with DN: "+distinguishedName);
						String sourceAnchor = getSourceAnchor(tenantId);
						if(sourceAnchor != null)
						{
							String sourceAnchorValue = null;
							if(sourceAnchor.equals("ms-DS-ConsistencyGuid"))
							{
								// For ms-DS-ConsistencyGuid the AD handler is called with a filter
								// on the exact DN in the user's OU, and its return value becomes
								// the anchor value.
								String adOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
								searchString = "(&(objectClass=user)(objectCategory=user)(distinguishedName="+StrUtil.ldapEscape(distinguishedName)+"))";
								sourceAnchorValue = ADHandler.setConsistencyGuid(domainName, loginId, adOUName, searchString);
							}
							else
							{
								sourceAnchorValue = O365MgmtUtil.getADUserObjectSourceAnchorValue(domainName, loginId, distinguishedName,searchString,sourceAnchor);
							}
							if(sourceAnchorValue != null && sourceAnchorValue.length() > 0)
							{
								Properties attribProp = new Properties();
								// GUID-based anchors get the "I:" prefix and any other anchor gets
								// "S:", matching the two-character type prefixes used on other
								// values.
								if(sourceAnchor.equals("objectGUID") || sourceAnchor.equals("ms-DS-ConsistencyGuid"))
								{
									attribProp.put("PARAMETER","ImmutableId");
									attribProp.put("VALUE", "I:"+sourceAnchorValue);
									attribListFromDb.add(attribProp);
								}
								else
								{
									attribProp.put("PARAMETER","ImmutableId");
									attribProp.put("VALUE", "S:"+sourceAnchorValue);
									attribListFromDb.add(attribProp);
								}
							}
							else
							{
								// A missing anchor value does not stop creation; the localized
								// notice is appended to the success message instead.
								sourceAnchorEmptyMessage = MessageFormat.format(rb.getString("admp.mgmt.o365.error.source_anchor_empty"),sourceAnchor);
							}
							logg.log(Level.INFO, "O365 ImmutableId is : "+sourceAnchorValue);
						}
					}
					
					// The audit object row is added before the cloud call so createO365User can
					// attach its audit details to it.
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, domainName, auditDataObj);
					audit_info.put("object_id", object_id);
					String message = createO365User(objectGuid, "ObjectGuid", audit_info, auditDataObj,attribListFromDb);
					String objectId = "";
					String upn = "";
					String displayName = "";
					try
					{
						// A successful create returns JSON with ObjectId, UserPrincipalName and
						// DisplayName. Any other result is a plain message, so parsing fails and
						// the user is marked as failed, with the message kept as returned.
						JSONObject json = new JSONObject(message);
						objectId = json.getString("ObjectId");
						upn = json.getString("UserPrincipalName");
						displayName = json.getString("DisplayName");
						updateProp = new Properties();
						updateProp.put("USER_PRINCIPAL_NAME", upn);
						updateProp.put("DISPLAY_NAME", displayName);
						updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
						updateProp.put("STATUS", "SUCCESS");
						updateProp.put("PASSWORD", passwordStr);
						auditObjectIdList.add(object_id);
						message = rb.getString("admp.mgmt.common.statmsg.successfully_created");
						// Group membership and Exchange Online tasks need the new cloud object id,
						// so they run only on this success path.
						message += performPostCreationTasks(objectId, upn,namingFormatProps);
						if(!sourceAnchorEmptyMessage.isEmpty())
						{
							message += " "+sourceAnchorEmptyMessage;
						}
						// Only created users are handed to the notifications, keyed by logon name
						// with their password.
						nameVsDetails.put(objName, pwdStringForNotification);
					}
					catch(Exception e)
					{
						isAllObjectsSucceeded = false;
					}
					audit_info.put("error_msg", rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

					// The regular expression removes every "<...>" tag, so HTML in the message
					// does not reach the status view.
					Properties resProp = updateStatus(updateProp,message.replaceAll("\\<.*?>",""));
					statusUpdater.updateStatus(resProp, null, null);

					// Results are stored per user as soon as each one finishes, under the run's
					// generation id, so they are available while the run continues.
					Row row = new Row("WAADCreateUserResult");
					row.set("OBJECT_GUID", objectGuid);
					row.set("OBJECT_ID", objectId);
					row.set("PASSWORD", passwordStr);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("USER_PRINCIPAL_NAME", upn);
					row.set("DISPLAY_NAME", displayName);
					row.set("MESSAGE", message);

					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);

				}

				// After the loop the audit data is saved. Notifications and custom actions run
				// only when at least one user was created, with object type 6 and the OUs
				// collected from the DNs.
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);
				if(auditObjectIdList.size()>0){
					Integer objectId = 6;
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId,
							domainName, rb, null, objectOUList);
					new CustomActionTrigger(auditObjectIdList, objectId,nameVsDetails,loginId, reportId, domainName, rb, objectOUList).start();
				}
				
				// Completion is flagged last, after the success flag and help link are set on the
				// updater.
				isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded)
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(this.reportId));
				statusUpdater.setIsCompleted(true);
				
			} catch (Exception e) {
				e.printStackTrace();
				StatusUpdater statusUpdater = (StatusUpdater) WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
				if(statusUpdater != null)
				{
					statusUpdater.setIsCompleted(true);
				}
			}

		}
	}

	/**
	 * Worker for CSV runs: it reads the uploaded rows, picks one identifying column, creates each
	 * user and writes the outcome back to the bulk-user layout rows.
	 */
	protected class CreateCSVAction extends Thread {
		long generationId;
		JSONArray selectedUsersList;
		JSONArray headerJsonArray;
		boolean connectToOffice365 = false;
		Long userCreationID; 
		String hostId;
		JSONArray authOUList;
		int reportId = O365_CRT_USER_REPORT_ID;

		public CreateCSVAction(long generationId, JSONArray selectedUsersList,JSONArray headerJsonArray, boolean connectToOffice365,Long userCreationID,String hostId,JSONArray authOUList) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.headerJsonArray = headerJsonArray;
			this.connectToOffice365 = true;
			this.userCreationID = userCreationID;
			this.authOUList = authOUList;
			this.hostId = hostId;
		}

		@Override
		public void run() {

			try {

				StatusUpdater statusUpdater = (StatusUpdater) WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
				((WAADBulkMgmtStatusUpdator)statusUpdater).setCsvMgmt(true);
				String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
				Criteria crit =  new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);
				String uniqueValueParamName = new String();
				ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				int priority = 4; //lower value wins: UserPrincipalName(0) > DistinguishedName(1) > ObjectGuid(2) > SamAccountName(3)

				// Each header becomes an attribute definition for reading the upload. The
				// identifier headers also compete for uniqueValueParamName. For headers
				// [SamAccountName, ObjectGuid, UserPrincipalName], priority goes 3, then 2, then
				// 0, and LOGON_NAME wins. An identifier header that arrives after a stronger one
				// is treated like an ordinary attribute.
				for(int i=0;i<headerJsonArray.length();i++)
				{
					String attr= headerJsonArray.getString(i);
					Hashtable attributesdetails = null;
					if(attr.equalsIgnoreCase("UserPrincipalName") && priority > 0)
					{
						uniqueValueParamName = "LOGON_NAME";
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"1005"},
								"ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 0;
					}
					else if(attr.equalsIgnoreCase("ObjectGuid") && priority > 2)
					{
						uniqueValueParamName = "OBJECT_GUID";
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"1145"},
								"ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 2;
					}
					else if(attr.equalsIgnoreCase("SamAccountName") && priority > 3)
					{
						uniqueValueParamName = "SAM_ACCOUNT_NAME";
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"1006"},
								"ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 3;
					}
					else if(attr.equalsIgnoreCase("DistinguishedName") && priority > 1)
					{
						uniqueValueParamName = "DISTINGUISHED_NAME";
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"1004"},
								"ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 1;
					}
					else
					{
						// Every non-identifier header is looked up by its LDAP name.
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
					}
					attributeList.add(attributesdetails);
				}
				// Fetches the upload rows limited by the user-index criteria; each entry holds
				// USER_INDEX and a USER_VALUES list of column and value pairs.
				ArrayList user = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList, -1, 0,null, crit, reportId);

				String[] selectedUsers = new String[user.size()];
				// Picks each row's value for the chosen identifier column. GUIDs are wrapped in
				// braces when missing, so "abc" becomes "{abc}", which is the form the lookup
				// uses.
				for(int i=0;i<user.size();i++)
				{
					Hashtable userRow = (Hashtable)user.get(i);
					ArrayList<Hashtable> valuesList = (ArrayList)userRow.get("USER_VALUES");
					for(int j=0;j<valuesList.size();j++)
					{
						Hashtable columnValue = valuesList.get(j);
						if(uniqueValueParamName.equalsIgnoreCase((String)columnValue.get("ATTRIB_COLUMN_NAME")))
						{
							selectedUsers[i]=(String)columnValue.get("ATTRIB_VALUE");
							break;
						}
					}
					if(uniqueValueParamName.equalsIgnoreCase("OBJECT_GUID") && selectedUsers[i].charAt(0) != '{')
					{
						selectedUsers[i] = "{".concat(selectedUsers[i]).concat("}");
					}
				}
				
				queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), attributeListHash);

				DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();			
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj,rb,"admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");
				
				boolean isAllObjectsSucceeded = true;
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				Hashtable nameVsDetails = new Hashtable();
				ArrayList<Long> userIndexIds = new ArrayList<Long>();

				Properties pwdProp = null;
				// Unlike CreateAction, reaching the license limit ends the loop through the break
				// at the bottom.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator) statusUpdater).isStopped() && i < selectedUsers.length; i++) {
					String message = new String();
					
					if (noOfObjects.equalsIgnoreCase("unlimited") || i + 1 <= licensedCount) {
						Hashtable<String,String> pwdStringForNotification = new Hashtable<String,String>();
						
						Hashtable userRow = (Hashtable)user.get(i);
						Long userIndex = (Long)userRow.get("USER_INDEX");
						// Every attempted row is remembered so its saved password can be cleared
						// after the loop.
						userIndexIds.add(userIndex);
						ArrayList<Hashtable> valuesList = (ArrayList)userRow.get("USER_VALUES");
						
						String uniqueValue = selectedUsers[i];

						Hashtable audit_info = new Hashtable();
						Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,uniqueValue,domainName, auditDataObj);
						if(isRandomPassword)
						{
							passwordStr = null;
						}
						audit_info.put("object_id", object_id);
							
						try{
						
							HashMap ouAndExcludeMap =  null;
							// With OU-based delegation the lookup is also limited by the delegated
							// OUs and exclusions for this action. Without it, only authOUList
							// applies.
							if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
							{
								ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId(reportId), authObject);
							}
							// When the user is outside the allowed OUs or not found, get returns
							// null and addAll throws. The NullPointerException handler below turns
							// that into the "does not exist or access denied" message.
							ArrayList<Properties> attribListFromDb = getO365UserDetailsForCreation(new String[]{uniqueValue}, uniqueValueParamName,authOUList,true,ouAndExcludeMap).get(uniqueValue.toLowerCase());
							attribListFromDb.addAll(attribListToNative);
							//Generate a random password when that option is configured
							if(isRandomPassword)
							{
								passwordStr = PasswordGenerator.generatePassword(pwdPolicy,rb);
								Properties attribProp = new Properties();
								attribProp.put("PARAMETER","Password");
								attribProp.put("VALUE","S:"+passwordStr);
								attribListFromDb.add(attribProp);
								if(pwdProp!=null)
								{
									auditList.remove(pwdProp);
								}
								pwdProp = getAuditProps(rb.getString("admp.common.attrib_disp_name.password"), "");
								auditList.add(pwdProp);
							}
							pwdStringForNotification.put("password",passwordStr);
							String distinguishedName = null;
							Properties namingFormatProps = new Properties();
							
							for(int index=0;index<attribListFromDb.size();index++)
							{
								if(attribListFromDb.get(index).getProperty("PARAMETER")!=null)
								{ 
									String value = attribListFromDb.get(index).getProperty("VALUE");										
									String attrName = attribListFromDb.get(index).getProperty("PARAMETER").toLowerCase();
									value = attrName.equalsIgnoreCase("userprincipalname")?value.substring(2, value.length()-1):value.substring(2);
									namingFormatProps.put(attrName,value);
								}
								// Here only the UPN suffix is added; the CSV identifier, not the
								// logon name, names the user in audit and notifications.
								if(attribListFromDb.get(index).getProperty("LOGON_NAME")!=null)
								{
									String value = attribListFromDb.get(index).getProperty("VALUE");
									value=value+upnSuffix;
									attribListFromDb.get(index).put("VALUE",value);
								}
								else if(attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME")!=null)
								{
									String value = attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME");
									namingFormatProps.put("samaccountname",value);
									//Samaccountname is not sent to o365. So removing from main list after adding it to namingformats list
									attribListFromDb.remove(index--);
								}
								else if(attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME")!=null)
								{
									distinguishedName=attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME");
									String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
									if(!objectOUList.contains(ouName))
									{
										objectOUList.add(ouName);
									}
									attribListFromDb.remove(index--);
								}
							}
							String sourceAnchorEmptyMessage = "";
							if(distinguishedName!=null && o365UserCreationType.intValue() == 1)
							{
								String searchString = "(&(objectClass=user)(objectCategory=user))";
								logg.log(Level.INFO, "Fetching sourceAnchor with DN: "+distinguishedName);
								String sourceAnchor = getSourceAnchor(tenantId);
								if(sourceAnchor != null)
								{
									String sourceAnchorValue = null;
									if(sourceAnchor.equals("ms-DS-ConsistencyGuid"))
									{
										String adOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
										searchString = "(&(objectClass=user)(objectCategory=user)(distinguishedName="+StrUtil.ldapEscape(distinguishedName)+"))";
										sourceAnchorValue = ADHandler.setConsistencyGuid(domainName, loginId, adOUName, searchString);
									}
									else
									{
										sourceAnchorValue = O365MgmtUtil.getADUserObjectSourceAnchorValue(domainName, loginId, distinguishedName,searchString,sourceAnchor);
									}
									
									if(sourceAnchorValue != null && sourceAnchorValue.length() > 0)
									{
										Properties attribProp = new Properties();
										if(sourceAnchor.equals("objectGUID") || sourceAnchor.equals("ms-DS-ConsistencyGuid"))
										{
											attribProp.put("PARAMETER","ImmutableId");
											attribProp.put("VALUE", "I:"+sourceAnchorValue);
											attribListFromDb.add(attribProp);
										}
										else
										{
											attribProp.put("PARAMETER","ImmutableId");
											attribProp.put("VALUE", "S:"+sourceAnchorValue);
											attribListFromDb.add(attribProp);
										}
									}
									else
									{
										sourceAnchorEmptyMessage = MessageFormat.format(rb.getString("admp.mgmt.o365.error.source_anchor_empty"),sourceAnchor);
									}
									logg.log(Level.INFO, "O365 ImmutableId is : "+sourceAnchorValue);
								}
							}
							
							// The name passed as the native parameter is "ObjectGuid" whichever
							// identifier column was chosen.
							message = createO365User(uniqueValue, "ObjectGuid", audit_info, auditDataObj,attribListFromDb);
							try
							{
								JSONObject json = new JSONObject(message);
								String objectId = json.getString("ObjectId");
								String upn = json.getString("UserPrincipalName");
								message = rb.getString("admp.mgmt.common.statmsg.successfully_created"); 
								auditObjectIdList.add(object_id);
								message += performPostCreationTasks(objectId, upn,namingFormatProps);
								if(!sourceAnchorEmptyMessage.isEmpty())
								{
									message += " "+sourceAnchorEmptyMessage;
								}
								nameVsDetails.put(uniqueValue, pwdStringForNotification);
							}
							catch(Exception e)
							{
								// On failure, the returned text is looked up as a resource key
								// again and the troubleshooting link is appended.
								message = rb.getString(message)+ rb.getString("admp.mgmt.o365.create_user_troubleshoot_link");
								isAllObjectsSucceeded = false;
							}
						}
						catch(NullPointerException e)
						{
							e.printStackTrace();
							message = rb.getString("admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied");
						}
						// The outcome message and any password are written back to the upload row
						// identified by USER_INDEX.
						Properties prop=new Properties();
						prop.setProperty("CREATION_STATUS","WARNING");
						prop.setProperty("CREATION_MESSAGE",message);
						if(passwordStr!=null)
						{
							prop.setProperty("PASSWORD",passwordStr);
						}
						prop.put("USER_INDEX",userIndex);
						AddUserHandler.getInstance().updateCreationStatus(rb,prop);
						//Strip the Exchange Online link text from the audit message
						String auditMessage = message;
						if(auditMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view")))
						{
							auditMessage=auditMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), "");
						}
						audit_info.put("error_msg", rb.getString(auditMessage));
						HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
						
						((WAADBulkMgmtStatusUpdator) statusUpdater).updateCsvStatus(valuesList, message);
					} else {
						break;
					}
				}
				// When saving passwords is off, the processed rows are copied to a temporary
				// layout table first and only then are the passwords cleared.
				boolean savePassword = PasswordUtil.getSavePasswordValue();
				if(!savePassword)
				{
					String tempTableName = AddUserHandler.getInstance().createBulkUserLayoutTempTable(userCreationID);
					AddUserHandler.getInstance().copyIntoBulkUserLayoutTempTable(userCreationID, userIndexIds, tempTableName);
					AddUserHandler.getInstance().clearPwdForBUM(userCreationID);
				}
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);
				if(auditObjectIdList.size()>0){
					Integer objectId = 6;
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId,
							domainName, rb, null, objectOUList);
					new CustomActionTrigger(auditObjectIdList, objectId,nameVsDetails,loginId, reportId, domainName, rb, objectOUList).start();
				}
				
				isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded)
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(this.reportId)); 
				statusUpdater.setIsCompleted(true);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void setActionDetails(){

		}
	}

	
	/**
	 * Reads a fixed set of AD attribute columns for one user, matched on the given identifier
	 * column. The result maps each found identifier to its attribute property list, and the
	 * callers look the entry up by the lower-cased identifier. The OU list and exclusion map limit
	 * the search when given.
	 */
	private Hashtable<String, ArrayList<Properties>> getO365UserDetailsForCreation(String[] objectIdArr,String uniqueValueParamName,JSONArray authOUList,boolean isCsvMgmt,HashMap ouAndExcludeMap) {
		ArrayList attribToSelect = new ArrayList();
		attribToSelect.add("OBJECT_GUID");
		attribToSelect.add("CITY");
		attribToSelect.add("COUNTRY");
		attribToSelect.add("DEPARTMENT");
		attribToSelect.add("FAX");
		attribToSelect.add("FIRST_NAME");
		attribToSelect.add("LAST_NAME");
		attribToSelect.add("MOBILE");
		attribToSelect.add("ZIP_POSTAL_CODE");
		attribToSelect.add("OFFICE");
		attribToSelect.add("STATE_PROVINCE");
		attribToSelect.add("STREET_ADDRESS");
		attribToSelect.add("TITLE");
		attribToSelect.add("LOGON_NAME");
		attribToSelect.add("DISPLAY_NAME");
		attribToSelect.add("SAM_ACCOUNT_NAME");
		attribToSelect.add("DISTINGUISHED_NAME");
		return new Hashtable(O365MgmtHandlerUtil.getWAADADSMUserDetails(attribToSelect,objectIdArr,"",domainName,uniqueValueParamName,authOUList == null ? null : new ArrayList(authOUList.toList()),ouAndExcludeMap));
	}

	/**
	 * Returns the creation response JSON on success; otherwise a localized message that starts
	 * with a space. Both outcomes are written to the technician audit. On an exception the result
	 * may stay an untranslated key, which callers treat as a failure when JSON parsing fails.
	 */
	protected String createO365User(String  uniqueValue,String uniqueValueNativeParamName,Hashtable audit_info,DataObject auditDataObj,ArrayList attribListFromDb) {
		String result = "admp.mgmt.gpo_mgmt_some_err_occ";
		try {
			
			String objName = CommonUtil.objNameFromDataObj(auditDataObj);
			// Falls back to the identifier when the audit data holds no object name.
			objName = objName.equals("")?uniqueValue:objName; 
			if(isAuthorised)
			{
				result = O365MgmtUtil.createNewO365User(tenantId,attribListFromDb,null, this.licenseList,rb);
				JSONObject json = new JSONObject(result);
				// An empty statusMsg marks success; the raw JSON is returned so the caller can
				// read the new object's ids.
				if (json.get("statusMsg").equals("")) {
					TechAuditAPI.getInstance().auditO365Modification(loginId,rb.getString("admp.mgmt.office365.mgmtname.create_user"),objName,domainName,auditList,new ArrayList<String>(),new ArrayList<String>(),rb.getString("admp.mgmt.common.statmsg.successfully_created"),(Long)audit_info.get("object_id"),auditDataObj,rb);
					return result;
				}
				else
				{
					// A non-empty statusMsg is treated as a resource key and localized below.
					result = (String)json.get("statusMsg");
				}
			}
			else
			{
				result = "client.reports.ReportMgmtHandler.access_denied";
			}
			
			result = " " + rb.getString(result);
			TechAuditAPI.getInstance().auditO365Modification(loginId,rb.getString("admp.mgmt.office365.mgmtname.create_user"),objName,domainName,auditList,new ArrayList<String>(),new ArrayList<String>(),result,(Long)audit_info.get("object_id"),auditDataObj,rb);
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs after a user is created and returns status fragments, each starting with a space, to
	 * append to the success message. With security groups and Exchange attributes both configured,
	 * it returns " <group result> <exchange result>".
	 */
	protected String performPostCreationTasks(String objectId, String upn,Properties namingFormatProps)
	{
		String message = new String();
		if(securityGroupList!=null && securityGroupList.size()>0)
		{
			// A non-empty return text is reported as-is; an empty one yields the group membership
			// success text.
			String returnMsg = O365RestAPIExecutor.addUserToO365SecurityGroups(tenantId, objectId, this.securityGroupList,rb);
			  if(returnMsg != null && returnMsg.length()!=0)
				  message += " "+returnMsg;
			  else 
				  message += " "+rb.getString("admp.mgmt.o365.sec_grp_mem_success");
		}
		
		ArrayList<Properties> exchangeAttribWithNamingFormats = new ArrayList<Properties>();
		if(exchangeAttribToNative!=null && exchangeAttribToNative.size()>0)
		{
			exchangeAttribWithNamingFormats = applyNamingFormats(this.exchangeAttribToNative,namingFormatProps);
		}
		// Exchange Online attributes and mail groups are not applied here but scheduled as a
		// delayed task on the new object id and UPN.
		if((exchangeAttribWithNamingFormats!=null && exchangeAttribWithNamingFormats.size()>0) || (this.mailGroupList != null && this.mailGroupList.size()>0))
		{
			String statusMessage = DelayedSchedulerUtil.createNewDelayedTaskSchedule(tenantId, objectId, upn,exchangeAttribWithNamingFormats, this.mailGroupList, rb,loginId,getSourceAction(),O365MgmtUtil.modifyExchOnlineMailboxTaskTypeId);				
			if(statusMessage != null && statusMessage.length()>0)
				message += " "+statusMessage;
			else
				message += " "+rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view");
		}
		
		return message;
	}
	
	/**
	 * Maps a user's outcome to the numeric keys the status view is given. Success rows show UPN,
	 * display name and password; failure rows show the logon name and "-" for the display name.
	 */
	protected Properties updateStatus(Properties userProp, String statusMessage) {
		Properties resProp = new Properties();
		if (userProp.getProperty("STATUS").equalsIgnoreCase("SUCCESS")) {
			resProp.put(302, userProp.getProperty("SAM_ACCOUNT_NAME"));
			resProp.put(701, userProp.getProperty("USER_PRINCIPAL_NAME"));
			resProp.put(703, userProp.getProperty("DISPLAY_NAME"));
			resProp.put(709,userProp.getProperty("PASSWORD"));
			resProp.put(708, statusMessage);
		} else {
			resProp.put(302, userProp.getProperty("SAM_ACCOUNT_NAME"));
			resProp.put(701, userProp.getProperty("LOGON_NAME"));
			resProp.put(703, "-");
			resProp.put(708, statusMessage);
		}
		return resProp;
	}

	/**
	 * Authorizes the action against the domains linked to the tenant rather than against the AD
	 * domain of the run.
	 */
	private boolean isAuthorized(HttpServletRequest request)
	{
		Long actionId = 41013L;
		ArrayList<String> linkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(tenantId, 3);
		return ClientAuthorizationUtil.isAuthorizedForIamAppAction(request,linkedDomainNames,actionId);
	}
	
	/**
	 * Builds a fresh copy of the Exchange attribute list for one user, so the shared template
	 * values are never overwritten. Alias and ArchiveName values are expanded as naming formats
	 * from that user's attribute values.
	 */
	private ArrayList<Properties> applyNamingFormats(ArrayList<Properties> exchangeAttribToNative ,Properties namingFormatProps)
	{
		ArrayList<Properties> propList = new ArrayList<Properties>();
		for(Properties oldProp : namingFormatAuditProps)
		{
			auditList.remove(oldProp);
		}
		namingFormatAuditProps.clear();
		for(int i=0;i<exchangeAttribToNative.size();i++)
		{
			Properties tempProp = new Properties();
			Properties exchProp = exchangeAttribToNative.get(i);
			String attribName = (String)exchProp.get("PARAMETER");
			tempProp.put("PARAMETER",attribName);
			String attribVal = (String)exchProp.get("VALUE");
			tempProp.put("VALUE",attribVal);
			
			if(attribName.equalsIgnoreCase("Alias") || attribName.equalsIgnoreCase("ArchiveName"))
			{
				String formattedValue = UserModificationFormatUtil.getFormatValue(attribVal, namingFormatProps,null,"o365UserForAD");
				tempProp.put("VALUE",formattedValue);
				
				// Each formatted value is added to the shared audit list, replacing the previous
				// user's entries, so the audit shows the value actually scheduled.
				Properties auditProp = getAuditProps(attribName, formattedValue);
				namingFormatAuditProps.add(auditProp);
				auditList.add(auditProp);
			}
			propList.add(tempProp);
		}
		return propList;
	}
}
