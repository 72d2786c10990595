/*
 * Turns a request for Microsoft 365 mailbox rights into per-grant applicant records for an ACC
 * campaign, and stores and reloads the mailbox and permission choices behind that request. Stored
 * choices are kept as name/value rows, one per mailbox plus one JSON row of permission details,
 * and are read back into the shape the request form uses, together with the option catalogue from
 * fillAdditionalEntitlementInput. When applicants are gathered, getPermissionDetails turns the
 * chosen permission and delegation ids into permission names and send-as/send-on-behalf flags.
 * getAccessRightDetails and getDelegationDetails then refresh the matching synced reports, run the
 * queries built by the select-query helpers, and append one map per granted right to a shared
 * applicantDetails list. Each refresh must succeed before its query runs, and a refresh that
 * returns a message aborts that lookup with a LocalizedException.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.manageengine.ads.fw.util.JSONUtil;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the ACCEntitlement hooks for mailbox rights and keeps no per-instance state, so each
 * call works only from its arguments and the database; the static logger is the only field.
 */
public class M365ExchMailboxRightEntitlement  extends ACCEntitlement{

	private static Logger logger = Logger.getLogger(M365ExchMailboxRightEntitlement.class.getName());
	
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly) {
		return null;
	}
	

	/**
	 * To store the selected entitlement inputs in DB
	 * 
	 * @param dataobject
	 * @param accToEntitlementRow
	 * @param entitlementData
	 */
	@Override
	public void addEntitlementInputsDetails(DataObject dataobject, Row accToEntitlementRow, JSONObject entitlementData) {
		// Expects selectedEntitlements as an object mapping each mailbox id to its display name,
		// and additionalInput as the permission choices; both are read before any row is added, so
		// a missing key makes getJSONObject throw and adds nothing, and the catch only prints the
		// error.
		try {
			JSONObject selectedMailbox = entitlementData.getJSONObject("selectedEntitlements");
			JSONObject permissionDetails = entitlementData.getJSONObject("additionalInput");
			Iterator<String> iterator = selectedMailbox.keys();
			while (iterator.hasNext()) {
				String mailboxName = iterator.next();
				// Each mailbox becomes one input row under the same mapping id, with NAME holding
				// the display name and VALUE the mailbox id, the reverse of the JSON key/value
				// order; getEntitlementInputDetails swaps them back.
				Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
				row.set("NAME", selectedMailbox.getString(mailboxName));
				row.set("VALUE", mailboxName);
				dataobject.addRow(row);
			}
			// One extra row named permissionDetails stores the whole additionalInput object as
			// JSON text; getEntitlementInputDetails recognises it by this name and parses it
			// instead of treating it as a mailbox.
			Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
			row.set("NAME", "permissionDetails");
			row.set("VALUE", permissionDetails.toString());
			dataobject.addRow(row);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * To get the information of selected entitlements added for request creation
	 * 
	 * @param dataobject
	 * @param entitlementMappingId
	 * @return
	 */
	@Override
	public JSONObject getEntitlementInputDetails(DataObject dataobject, Long entitlementMappingId) {

		// Rebuilds the form state for one entitlement mapping from its input rows: mailbox rows go
		// back into a mailbox-id to display-name object, and the permissionDetails row is parsed
		// as JSON. On any exception the partly filled result is returned, which may be empty.
		JSONObject entitlementDetails = new JSONObject();
		try {
			JSONObject entitlementInput = new JSONObject();
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, QueryConstants.EQUAL);
			Iterator<Row> iterator = dataobject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, criteria);
			int count = 0;
			boolean showmore = false;
			String selectedObjTxt = "";
			JSONObject permissionDetails = new JSONObject();
			while (iterator.hasNext()) {
				Row accEntitlementInputRow = iterator.next();
				String name = (String) accEntitlementInputRow.get("NAME");
				String value = (String) accEntitlementInputRow.get("VALUE");
				// A row counts as the permission row only when its name matches and its value
				// parses as a JSON object; any other row falls into the mailbox branch.
				if(name.equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(value)){
					permissionDetails = new JSONObject(value);
				}
				else{
					entitlementInput.put(value, name);
					// Builds a short comma-separated summary: the first five names are joined and
					// any sixth or later name only sets showmore. For seven mailboxes A to G the
					// text is A,B,C,D,E with showmore true.
					if (count == 0) {
						selectedObjTxt = name;
					} else if (count < 5) {
						selectedObjTxt = selectedObjTxt + "," + name;
					} else {
						showmore = true;
					}
					count++;
				}
			}
			// The summary is then capped: text longer than 45 characters keeps its first 42
			// characters plus three dots, exactly 45, and showmore is set. Five 12-character names
			// give 64 characters with their four commas, so they are cut to 42 plus the dots.
			if (selectedObjTxt.length() > 45) {
				showmore = true;
				selectedObjTxt = selectedObjTxt.substring(0, 42).concat("...");
			}
			// isSelected is true only when at least one mailbox row was found; a stored permission
			// row alone does not count.
			entitlementDetails.put("isSelected", !entitlementInput.isEmpty());
			entitlementDetails.put("selectedObjList", entitlementInput);
			entitlementDetails.put("selectedObjTxt", selectedObjTxt);
			entitlementDetails.put("showmore", showmore);
			// The option catalogue is rebuilt on each call, and its empty permissionDetails is
			// replaced by the stored one so the form shows the saved choices.
			JSONObject additionalInput = fillAdditionalEntitlementInput();
			additionalInput.put("permissionDetails", permissionDetails);
			entitlementDetails.put("additionalInput", additionalInput);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return entitlementDetails;
	}
	
	/**
	 * Builds the option catalogue for the form: permissions and delegations keyed by access-mask
	 * number, an anyRights entry and an empty permissionDetails. On an exception the object holds
	 * whatever was added before it.
	 */
	@Override
	public JSONObject fillAdditionalEntitlementInput() {
		JSONObject mbRights = new JSONObject();
		try {
			JSONObject perms = new JSONObject();
			JSONObject delegs = new JSONObject();
			// Masks come from ACCUtil for the ms365Mailbox type; the full-access mask goes into
			// delegations so the form lists Full Access beside the send delegations, and every
			// other mask is a plain permission. getPermissionDetails moves Full Access back among
			// the permissions when reading the choices.
			ArrayList<JSONObject> accessMaskList = ACCUtil.getAccessMaskList("ms365Mailbox");
			for(JSONObject accessMaskObject : accessMaskList){
				Long accessMask = accessMaskObject.getLong("ACCESS_MASK");
				if(ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION.equals(accessMask)){
					delegs.put(accessMask.toString(), accessMaskObject);
				}
				else{
					perms.put(accessMask.toString(), accessMaskObject);
				}
			}
			mbRights.put("permissions",perms);
			// Send As and Send On Behalf are added here with only a resource key as their label,
			// keyed by the same delegation constants that getPermissionDetails compares delegation
			// ids against.
			delegs.put(ACCConstants.ACC_EXCH_SEND_AS_DELEGATION.toString(), new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.send_as\"}"));
			delegs.put(ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION.toString(), new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.send_on_behalf\"}"));
			mbRights.put("delegations",delegs);
			// anyRights stands for all permissions and both delegations at once;
			// getPermissionDetails expands it that way when the flag is set.
			mbRights.put("anyRights", new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.any_rights\",\"ACCESS_MASK\":\""+ACCConstants.ACC_EXCH_ANY_RIGHTS_PERMISSION+"\"}"));
			mbRights.put("permissionDetails", new JSONObject());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mbRights;
	}
	
	/**
	 * 
	 * @param accObject
	 * @param admpInput
	 * @return
	 */
	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput){
		// Gathers one applicant map per granted mailbox right within the ACC object's scope:
		// access rights first, then delegations, both appended to the same list. Each map carries
		// the mailbox id, the holder's object id and a JSON ENTITLEMENT_DETAILS string. Any
		// exception empties the list, so a failure in either step returns no applicants rather
		// than a partial set.
		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<HashMap<String,String>>(); 
		try{
			JSONObject permissionDetails = new JSONObject();
			ArrayList<String> mailboxObjectIds = new ArrayList<String>();
			// The request's multiple inputs mirror the stored rows: the option labelled
			// permissionDetails carries the JSON choices, and every other option's value is taken
			// as a mailbox id to look up.
			for (FcOption fcOption : admpInput.getMultipleInput()) {
				String label = fcOption.getLabel();
				String value = fcOption.getValue();
				if(label.equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(value)){
					permissionDetails = new JSONObject(value);
				}
				else{
					mailboxObjectIds.add(value);
				}
			}
			// retainObjectIds stays null when the ACC object covers all objects; the query
			// builders treat null as no restriction and otherwise limit holders to these selected
			// ids.
			Set<String> retainObjectIds = null;
			boolean isAllObjSelected = accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
			if (!isAllObjSelected) {
				retainObjectIds = new HashSet<String>(accObject.getSelectedObjectIdList());
			}
			
			String domainName = accObject.getDomainName();
			String m365AccountName = accObject.getM365Account();
			// When parsing fails, for example because no permissionDetails option was sent,
			// getPermissionDetails returns an object without permissionNames, so getJSONArray
			// throws and the catch below empties the result.
			JSONObject permissionDetailsObj = getPermissionDetails(permissionDetails); 
			JSONArray permissionNames = permissionDetailsObj.getJSONArray("permissionNames");
			// The access-rights lookup, with its report refresh, runs only when at least one
			// permission name was chosen or implied by anyRights.
			if(!permissionNames.isEmpty()) {
				getAccessRightDetails(domainName, mailboxObjectIds, retainObjectIds, permissionNames, accObject, applicantDetails, m365AccountName);
			}
			boolean isSendAsEnabled = permissionDetailsObj.getBoolean("sendAs");
			boolean isSendOnBehalfEnabled = permissionDetailsObj.getBoolean("sendOnBehalf");
			// Delegations are looked up separately because they come from recipient permissions
			// rather than mailbox permissions, and only the chosen delegations are refreshed and
			// queried.
			if(isSendAsEnabled || isSendOnBehalfEnabled) {
				getDelegationDetails(domainName, mailboxObjectIds, retainObjectIds, isSendAsEnabled, isSendOnBehalfEnabled, accObject, applicantDetails, m365AccountName);
			}
		}
		catch(Exception e){
			// Clearing also discards maps already added by getAccessRightDetails when
			// getDelegationDetails fails afterwards.
			applicantDetails.clear();
			e.printStackTrace();
		}
		return applicantDetails;
	}
	
	/**
	 * To get details from selected permission details for access rights part
	 * @param permissionDetails
	 * @return
	 */
	public JSONObject getPermissionDetails(JSONObject permissionDetails) {
		// Turns the stored choice object into permission names plus sendAs and sendOnBehalf flags.
		// permissionId and delegationId must be strings holding JSON arrays of mask numbers, since
		// the cast fails on anything else. On failure the returned object is empty or only partly
		// filled.
		JSONObject permissionDetailsObj = new JSONObject();
		try {
			JSONArray permissionIds =  new JSONArray((String)permissionDetails.get("permissionId"));
			JSONArray delegationIds = new JSONArray((String)permissionDetails.get("delegationId"));
			Boolean isAnyRightSelected = permissionDetails.getBoolean("anyRights");
			Boolean isSendAs = false,isSendOnBehalf=false;
			ArrayList<String> permissionNames = new ArrayList<String>();
			
			// If anyRights selected, we do not need to consider permissionId and Delegation Id
			// send As and send on Behalf are enabled as well
			
			if(isAnyRightSelected == false) {
				// Full Access is offered under delegations, so its id is moved into permissionIds
				// to be named with the other mailbox permissions, while the two send delegations
				// only set their flags. Example: delegationId [full access, send as] with
				// permissionId [read] gives names ReadPermission and FullAccess, and sendAs true.
				for(int i=0;i<delegationIds.length();i++) {
					if(delegationIds.getLong(i) == ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION.longValue()) {   // Full Access is listed among delegations
						permissionIds.put(ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION);
					}
					else if(delegationIds.getLong(i) == ACCConstants.ACC_EXCH_SEND_AS_DELEGATION.longValue()) {
						isSendAs = true;
					}
					else if(delegationIds.getLong(i) == ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION.longValue()) {
						isSendOnBehalf = true;
					}
				}
				// Each known mask maps to the access-right name that getAccessRightDetails
				// intersects with the synced ACCESS_RIGHTS values; ids matching none of these
				// constants are dropped without error.
				for(int i =0 ;i < permissionIds.length();i++) {
					long permissionId = permissionIds.getLong(i);
					if(permissionId == ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION.longValue()) {
						permissionNames.add("FullAccess");
					}
					else if(permissionId == ACCConstants.ACC_EXCH_EXTERNAL_ACCOUNT_PERMISSION.longValue()) {
						permissionNames.add("ExternalAccount");
					}
					else if(permissionId == ACCConstants.ACC_EXCH_DELETE_ITEM_PERMISSION.longValue()) {
						permissionNames.add("DeleteItem");
					}
					else if(permissionId == ACCConstants.ACC_EXCH_READ_PERMISSION.longValue()) {
						permissionNames.add("ReadPermission");
					}
					else if(permissionId == ACCConstants.ACC_EXCH_CHANGE_PERMISSION.longValue()) {
						permissionNames.add("ChangePermission");
					}
					else if(permissionId == ACCConstants.ACC_EXCH_CHANGE_OWNER_PERMISSION.longValue()) {
						permissionNames.add("ChangeOwner");
					}
				}
			}
			else {
				// With anyRights set, both id lists are ignored: both delegation flags are turned
				// on and all six permission names are used.
				isSendAs = isSendOnBehalf = true;
				permissionNames.addAll(Arrays.asList("FullAccess","ExternalAccount","ReadPermission","ChangePermission","DeleteItem","ChangeOwner"));
			}
			permissionDetailsObj.put("anyRights", isAnyRightSelected);
			permissionDetailsObj.put("sendAs", isSendAs);
			permissionDetailsObj.put("sendOnBehalf", isSendOnBehalf);
			permissionDetailsObj.put("permissionNames",permissionNames);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return permissionDetailsObj;
	}
	
	/**
	 * To get access right details for user/shared mailbox and non-shared mailbox
	 * @param domainName
	 * @param mailboxObjectIds
	 * @param retainObjectIds
	 * @param permissionNames
	 * @param accObject
	 * @param applicantDetails
	 * @param waadTenantId
	 * @throws Exception
	 */
	public void getAccessRightDetails(String domainName, ArrayList<String> mailboxObjectIds, Set<String> retainObjectIds, JSONArray permissionNames, ACCObject accObject, 
			ArrayList<HashMap<String, String>> applicantDetails, String waadTenantId) throws Exception {
		// Finds mailbox permissions held by the ACC object's users or groups on the requested
		// mailboxes and appends one applicant map per matching right. It runs in two passes on one
		// connection: permission rows from the mailbox-permission report, then, when FullAccess is
		// wanted, the full-access member lists of mailboxes the first pass did not return. Any
		// exception, including a failed refresh, is logged and rethrown as a plain Exception with
		// the original message, and the data set and connection are closed in finally.
		DataSet ds = null;
		Connection con = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());
			// The OMP account id is derived, through the waad domain id, from the value passed as
			// waadTenantId (the caller passes the ACC object's M365 account); it scopes the report
			// refreshes and the holder tables in the queries.
			Long ompAccId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));
			O365ReportRefreshListener mailboxPermissionRefreshListener = new O365ReportRefreshListener(ompAccId, "O365_MAILBOX_PERMISSION_PROXY_REPORT", rb);
			logger.log(Level.INFO, "M365 Exchange Mailbox Permissions Sync Triggered for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
			// The mailbox-permission report is refreshed before querying so rows reflect the
			// latest sync; a non-empty returned message is used as a resource key, localised
			// through the creator's bundle and raised as a LocalizedException, which stops the
			// whole lookup.
			String message = mailboxPermissionRefreshListener.refreshO365Reports() ;
			if(message != null && !message.isEmpty()) {
				NativeError errHdlr = new NativeError();
				errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message), null);
				ArrayList errorListVsObject = new ArrayList<>();
				errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
				throw new LocalizedException(errorListVsObject);
			}
			logger.log(Level.INFO, "M365 Exchange Mailbox Permissions Sync Completed for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
			int accObjectType = accObject.getObjectType();
			HashSet<String> userSharedMailboxObjectIds = new HashSet<String>();
			ArrayList<String> permissionNameList = JSONUtil.getArrayListFromJson(permissionNames);
			// The query aliases RESOURCE_ID, OBJECT_ID and USER_PRINCIPAL_NAME the same way for
			// users and groups, so the loop below reads both alike.
			SelectQuery userAndSharedMailboxSelectQuery = getUserAndSharedMailboxAccessRightsSelectQuery(accObjectType,ompAccId, mailboxObjectIds,retainObjectIds);
			//GenerationId validation
			HashMap<String, Long> resourceIdVsGenerationId = getResourceIdVsGenerationId(userAndSharedMailboxSelectQuery);
			// The same query runs twice: first to find each mailbox's highest GENERATION_ID, then
			// here to read rows, keeping only rows of that highest generation. If the first run
			// failed its map is empty and no row passes.
			ds = relationalAPI.executeQuery(userAndSharedMailboxSelectQuery, con);
			while (ds.next()){
				String resourceId = ds.getAsString("RESOURCE_ID");
				Long generationId = ds.getAsLong("GENERATION_ID");
				Long recentGenerationId = resourceIdVsGenerationId.get(resourceId);
				// Example: mailbox M has rows of generation 4 and 5; the map holds 5, so only the
				// generation-5 rows produce applicants.
				if(generationId.equals(recentGenerationId)) {
					String objectId = ds.getAsString("OBJECT_ID");
					String objectUPN = ds.getAsString("USER_PRINCIPAL_NAME");
					String accessRights = ds.getAsString("ACCESS_RIGHTS");
					Boolean isInherited = ds.getAsBoolean("IS_INHERITED");
					Boolean isAllowed = ds.getAsBoolean("IS_ALLOWED");
					String resourceName = ds.getAsString("RESOURCE_NAME");
					String resourceRecipientType = ds.getAsString("RESOURCE_RECIPIENT_TYPE");
					// ACCESS_RIGHTS holds names separated by a comma and a space, and intersecting
					// with the chosen names keeps only the wanted rights. For a value of
					// FullAccess, ReadPermission with only ReadPermission chosen, one applicant
					// map is made.
					String[] accessRightsArray = accessRights.split(", ");
					ArrayList<String> accessRightList = new ArrayList<String>(Arrays.asList(accessRightsArray));
					accessRightList.retainAll(permissionNameList); 
					// The mailbox is recorded even when no chosen right remains, so the
					// full-access pass below skips every mailbox this pass returned a
					// current-generation row for.
					userSharedMailboxObjectIds.add(resourceId);
					for(String accessRight:accessRightList){
						JSONObject entitlementDetails = new JSONObject();
						entitlementDetails.put("PERMISSION", accessRight);
						entitlementDetails.put("DOMAIN_NAME", domainName);
						entitlementDetails.put("OBJECT_UPN", objectUPN);
						entitlementDetails.put("RESOURCE_NAME", resourceName);
						entitlementDetails.put("RESOURCE_RECIPIENT_TYPE", resourceRecipientType);
						entitlementDetails.put("ACCESS_MASK_STRING", accessRight);
						// ACE_TYPE and INHERITED_ACE come from the permission row here, whereas
						// the full-access pass below sets them to Allow and false.
						entitlementDetails.put("ACE_TYPE", isAllowed.equals(true)?"Allow":"Deny");
						entitlementDetails.put("INHERITED_ACE", isInherited.toString());
						HashMap<String,String> entitlementAndObjDetails = new HashMap<String, String>();
						entitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, resourceId);
						entitlementAndObjDetails.put(ACCConstants.OBJECT_ID, objectId);
						entitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
						applicantDetails.add(entitlementAndObjDetails);
					}
				}
			}
			
			/*
			 * Non-Shared Mailbox Full Access permission query and identity
			 */
			boolean isFullAccessSelected = permissionNameList.contains("FullAccess");
			// Mailboxes without rows in the permission report are checked through their
			// FULL_ACCESS_MEMBERS property instead, which needs the mailbox-and-permissions report
			// refreshed first, with the same error handling as the first refresh.
			if(isFullAccessSelected) {
				O365ReportRefreshListener mailboxAndPermissionRefreshListener = new O365ReportRefreshListener(ompAccId, "MBX_AND_PERMISSIONS", rb);
				logger.log(Level.INFO, "M365 Exchange Mailbox And Permissions Sync Triggered for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
				message = mailboxAndPermissionRefreshListener.refreshO365Reports();
				if(message != null && !message.isEmpty()) {
					NativeError errHdlr = new NativeError();
					errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message), null);
					ArrayList errorListVsObject = new ArrayList<>();
					errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
					throw new LocalizedException(errorListVsObject);
				}
				logger.log(Level.INFO, "M365 Exchange Mailbox And Permissions Sync Completed for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
				// The exclusion set from the first pass keeps a mailbox from being counted twice.
				// The helper runs this query once to resolve member entries to the ACC object's
				// users or groups, already limited to retainObjectIds, before it is run again
				// here.
				SelectQuery mailboxSelectQuery = getMailboxFullAccessRightsSelectQuery(mailboxObjectIds, userSharedMailboxObjectIds);
				HashMap<String,Properties> identityVsObjectDetails = getIdentityVsObjectDetails(mailboxSelectQuery, accObjectType, retainObjectIds);
				// The first data set is closed before ds is reassigned, so the finally block is
				// left to close only the second one.
				ds.close();
				ds = relationalAPI.executeQuery(mailboxSelectQuery, con);
				while (ds.next()){
					String upnList = ds.getAsString("FULL_ACCESS_MEMBERS");
					String resourceId = ds.getAsString("RESOURCE_ID");
					String resourceName = ds.getAsString("RESOURCE_NAME");
					String resourceRecipientType = ds.getAsString("RESOURCE_RECIPIENT_TYPE");
					// FULL_ACCESS_MEMBERS is a comma-separated list; each entry is looked up in
					// the identity map, and entries not resolved to an in-scope user or group are
					// skipped. Example: a value of a,b where only a is a selected user yields one
					// applicant map.
					String[] upnArr = upnList.split(",");
					for(String identity: upnArr) {
						Properties objectProp = identityVsObjectDetails.get(identity);
						if(objectProp != null) {
							String objectUPN=(String) objectProp.get("USER_PRINCIPAL_NAME");
							String objectId=(String) objectProp.get("OBJECT_ID");
							JSONObject entitlementDetails=new JSONObject();
							entitlementDetails.put("PERMISSION","FullAccess");
							entitlementDetails.put("DOMAIN_NAME", domainName);
							entitlementDetails.put("OBJECT_UPN", objectUPN);
							entitlementDetails.put("RESOURCE_NAME", resourceName);
							entitlementDetails.put("RESOURCE_RECIPIENT_TYPE", resourceRecipientType);
							entitlementDetails.put("ACCESS_MASK_STRING", "FullAccess");
							entitlementDetails.put("ACE_TYPE", "Allow");
							entitlementDetails.put("INHERITED_ACE", Boolean.FALSE.toString());
							HashMap<String, String> entitlementAndObjDetails = new HashMap<String, String>();
							entitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, resourceId);
							entitlementAndObjDetails.put(ACCConstants.OBJECT_ID, objectId);
							entitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
							applicantDetails.add(entitlementAndObjDetails);
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error Occur while fetching Mailbox AccessRights for ACC M365 Exchange Online Mailbox Entitlement");
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
	}
	
	/**
	 * To get the delegation details as it is common for shared and non-shared mailboxes
	 * @param domainName
	 * @param mailboxObjectIds
	 * @param retainObjectIds
	 * @param isSendAsEnabled
	 * @param isSendOnBehalfEnabled
	 * @param accObject
	 * @param applicantDetails
	 * @param waadTenantId
	 * @throws Exception
	 */
	public void getDelegationDetails(String domainName, ArrayList<String> mailboxObjectIds, Set<String> retainObjectIds, Boolean isSendAsEnabled,
			Boolean isSendOnBehalfEnabled, ACCObject accObject, ArrayList<HashMap<String, String>> applicantDetails, String waadTenantId) throws Exception {
		// Appends one applicant map per Send As or Send On Behalf grant that the ACC object's
		// users or groups hold on the requested recipients. Each enabled delegation's report is
		// refreshed first, send-on-behalf before send-as, and a refresh message aborts with a
		// LocalizedException; a single query then covers both. These maps carry no ACE_TYPE or
		// INHERITED_ACE, unlike the access-right maps.
		DataSet ds = null;
		Connection con = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());
			Long ompAccId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));
			int accObjectType = accObject.getObjectType();
			String message;
			if(isSendOnBehalfEnabled) {
				logger.log(Level.INFO, "M365 Send On Behalf Permissions Sync Triggered for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
				 O365ReportRefreshListener mailboxSendOnBehalfRefreshListener = new O365ReportRefreshListener(ompAccId, "RECIPIENT_SEND_ON_BEHALF", rb);
				 message = mailboxSendOnBehalfRefreshListener.refreshO365Reports();
				 if(message!=null && message.length() >0) {
					 NativeError errHdlr = new NativeError();
					 errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message), null);
					 ArrayList errorListVsObject = new ArrayList<>();
					 errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
					 throw new LocalizedException(errorListVsObject);
				 }
				logger.log(Level.INFO, "M365 Send On Behalf Permissions Sync Completed for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
			}
			if(isSendAsEnabled){
				logger.log(Level.INFO, "M365 Send As Permissions Sync Triggered for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
				O365ReportRefreshListener mailboxSendAsRefreshListener = new O365ReportRefreshListener(ompAccId, "RECIPIENT_SEND_AS", rb);
				message = mailboxSendAsRefreshListener.refreshO365Reports();
				if(message!=null && message.length() >0) {
					NativeError errHdlr = new NativeError();
					errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message), null);
					ArrayList errorListVsObject = new ArrayList<>();
					errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
					throw new LocalizedException(errorListVsObject);
				}
				logger.log(Level.INFO, "M365 Send As Permissions Sync Completed for ACC M365 Exchange Online Entitlement for campaign ID :"+accObject.getCampaignId());
			}
			// With neither flag set, no report is refreshed and no query runs, so nothing is
			// appended.
			if(isSendAsEnabled || isSendOnBehalfEnabled) {
				SelectQuery selectQuery = getDelegationSelectQuery(accObjectType, isSendAsEnabled,isSendOnBehalfEnabled,ompAccId,mailboxObjectIds,retainObjectIds);
				ds = relationalAPI.executeQuery(selectQuery, con);
				while (ds.next()){
					String objectId = ds.getAsString("OBJECT_ID");
					String objectUPN = ds.getAsString("USER_PRINCIPAL_NAME");
					String resourceId = ds.getAsString("RESOURCE_ID");
					String accessRight = ds.getAsString("ACCESS_RIGHTS");
					String resourceName = ds.getAsString("RESOURCE_NAME");
					String resourceRecipientType = ds.getAsString("RESOURCE_RECIPIENT_TYPE");
					// When RESOURCE_ID equals this literal, the mailbox id is replaced: a dynamic
					// distribution group uses its GUID and other recipients use the recipient
					// OBJECT_ID aliased GRP_RESOURCE_ID, the other two columns the query matched
					// requested ids against.
					if("00000000-0000-0000-0000-000000000000".equals(resourceId)) {
						if("DynamicDistributionGroup".equalsIgnoreCase(resourceRecipientType)) {
							resourceId = ds.getAsString("GUID");
						}
						else {
							resourceId = ds.getAsString("GRP_RESOURCE_ID");
						}
					}
					JSONObject entitlementDetails=new JSONObject();
					// PERMISSION and ACCESS_MASK_STRING both hold the raw ACCESS_RIGHTS value,
					// which the query's delegation filter limits to SendAs or SendOnBehalf when
					// either flag is set.
					entitlementDetails.put("PERMISSION",accessRight);
					entitlementDetails.put("DOMAIN_NAME", domainName);
					entitlementDetails.put("OBJECT_UPN", objectUPN);
					entitlementDetails.put("RESOURCE_NAME", resourceName);
					entitlementDetails.put("RESOURCE_RECIPIENT_TYPE", resourceRecipientType);
					entitlementDetails.put("ACCESS_MASK_STRING", accessRight);
					HashMap<String, String> enitlementAndObjDetails = new HashMap<String, String>();
					enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, resourceId);
					enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, objectId);
					enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
					applicantDetails.add(enitlementAndObjDetails);
				}
				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
	}
	
	/**
	 * To get the query for shared and non-shared mailbox fullaccess permission
	 * @param mailboxObjectIds
	 * @param nonReqMailboxObjectIds -- To fetch mailbox details not included in shared mailbox calculation
	 * @return
	 */
	public SelectQuery getMailboxFullAccessRightsSelectQuery(ArrayList<String> mailboxObjectIds,HashSet<String> nonReqMailboxObjectIds) {
		// Selects mailbox properties joined to mailboxes on OBJECT_ID for requested mailboxes not
		// in nonReqMailboxObjectIds, skipping rows whose FULL_ACCESS_MEMBERS is exactly SELF. The
		// mailbox id, display name and recipient type are aliased RESOURCE_ID, RESOURCE_NAME and
		// RESOURCE_RECIPIENT_TYPE to match the names the callers read. No account or holder filter
		// is applied here; scoping happens when members are resolved in
		// getIdentityVsObjectDetails.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("o365MailboxProperties"));
		sq.addSelectColumn(Column.getColumn("o365MailboxProperties","OBJECT_ID"));
		sq.addSelectColumn(Column.getColumn("o365MailboxProperties","O365_ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("o365MailboxProperties","FULL_ACCESS_MEMBERS"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "OBJECT_ID", "RESOURCE_ID"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "MAILBOX_DISPLAY_NAME", "RESOURCE_NAME"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "RECIPIENT_TYPE_DETAILS", "RESOURCE_RECIPIENT_TYPE"));
		sq.addJoin(new Join("o365MailboxProperties","o365Mailboxes",new String[] { "OBJECT_ID" },new String[] { "OBJECT_ID" },Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("o365MailboxProperties", "FULL_ACCESS_MEMBERS"),"SELF", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("o365Mailboxes", "OBJECT_ID", "RESOURCE_ID"), mailboxObjectIds.toArray(), QueryConstants.IN));
		criteria = criteria.and(new Criteria(Column.getColumn("o365Mailboxes", "OBJECT_ID", "RESOURCE_ID"), nonReqMailboxObjectIds.toArray(), QueryConstants.NOT_IN));
		sq.setCriteria(criteria);
		return sq;
	}
	
	/**
	 * To get the access right for shared and non-shared mailboxes of itself
	 * 
	 * @param accObjectType
	 * @param ompAccId
	 * @param mailboxObjectIds
	 * @param retainObjectIds
	 * @return
	 */
	public SelectQuery getUserAndSharedMailboxAccessRightsSelectQuery(int accObjectType,Long ompAccId ,ArrayList<String> mailboxObjectIds,Set<String> retainObjectIds) {
		// Builds the mailbox-permission query for the requested mailboxes, joined to holders of
		// the ACC object's type within the given account. A permission row matches its mailbox
		// when its OBJECT_ID equals either the mailbox's EXT_OBJECT_ID or its IDENTITY, and rows
		// for NT AUTHORITY\SELF are left out. GENERATION_ID is selected so the caller can drop
		// rows from older syncs.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("o365MailboxPermissions"));
		sq.addSelectColumn(Column.getColumn("o365MailboxPermissions","HASH_ID"));
		sq.addSelectColumn(Column.getColumn("o365MailboxPermissions","ACCESS_RIGHTS"));
		sq.addSelectColumn(Column.getColumn("o365MailboxPermissions","IS_INHERITED"));
		sq.addSelectColumn(Column.getColumn("o365MailboxPermissions","IS_ALLOWED"));
		sq.addSelectColumn(Column.getColumn("o365MailboxPermissions", "GENERATION_ID"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "OBJECT_ID", "RESOURCE_ID"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "MAILBOX_DISPLAY_NAME", "RESOURCE_NAME"));
		sq.addSelectColumn(Column.getColumn("o365Mailboxes", "RECIPIENT_TYPE_DETAILS", "RESOURCE_RECIPIENT_TYPE"));
		Criteria resIdJoinCriteria = new Criteria(Column.getColumn("o365MailboxPermissions","OBJECT_ID"),Column.getColumn("o365Mailboxes","EXT_OBJECT_ID"), QueryConstants.EQUAL);
		resIdJoinCriteria = resIdJoinCriteria.or(new Criteria(Column.getColumn("o365MailboxPermissions","OBJECT_ID"),Column.getColumn("o365Mailboxes","IDENTITY"), QueryConstants.EQUAL));
		sq.addJoin(new Join(Table.getTable("o365MailboxPermissions"),Table.getTable("o365Mailboxes"), resIdJoinCriteria,Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("o365MailboxPermissions","USER_NAME"), "NT AUTHORITY\\SELF", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("o365Mailboxes", "OBJECT_ID", "RESOURCE_ID") , mailboxObjectIds.toArray(), QueryConstants.IN));
		// For user objects the permission's USER_NAME must equal the user's principal name; the
		// user's OBJECT_ID and UPN become the holder columns, and retainObjectIds, when not null,
		// limits which users count.
		if (ACCConstants.USER_OBJECT.equals(accObjectType)) {
			sq.addSelectColumn(Column.getColumn("o365Users", "USER_PRINCIPAL_NAME"));
			sq.addSelectColumn(Column.getColumn("o365Users", "OBJECT_ID", "OBJECT_ID"));
			sq.addJoin(new Join(Table.getTable("o365MailboxPermissions"), Table.getTable("o365Users"), new String[] { "USER_NAME" }, new String[] {"USER_PRINCIPAL_NAME" }, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("o365Users", "O365_ACCOUNT_ID"), ompAccId, QueryConstants.EQUAL));
			if (retainObjectIds != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("o365Users", "OBJECT_ID"), retainObjectIds.toArray(), QueryConstants.IN));
			}
		} 
		else {
			// Any other object type is handled as a group: USER_NAME may match the group's
			// IDENTITY or DISPLAY_NAME, and the group's email and GROUP_ID are aliased
			// USER_PRINCIPAL_NAME and OBJECT_ID so the caller reads them like user columns.
			sq.addSelectColumn(Column.getColumn("o365Groups", "EMAIL_ADDRESS", "USER_PRINCIPAL_NAME"));
			sq.addSelectColumn(Column.getColumn("o365Groups", "GROUP_ID", "OBJECT_ID"));
			Criteria GrpJoinCriteria = new Criteria(Column.getColumn("o365MailboxPermissions","USER_NAME"), Column.getColumn("o365Groups","IDENTITY"), QueryConstants.EQUAL);
			GrpJoinCriteria = GrpJoinCriteria.or(new Criteria(Column.getColumn("o365MailboxPermissions","USER_NAME"), Column.getColumn("o365Groups","DISPLAY_NAME"), QueryConstants.EQUAL));
			sq.addJoin(new Join(Table.getTable("o365MailboxPermissions"), Table.getTable("o365Groups"), GrpJoinCriteria, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("o365Groups", "O365_ACCOUNT_ID"), ompAccId, QueryConstants.EQUAL));
			if (retainObjectIds != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("o365Groups", "GROUP_ID"), retainObjectIds.toArray(), QueryConstants.IN));
			}
		}
		sq.setCriteria(criteria);
		return sq;
	}
	
	/**
	 * To get the query for send as and send on behalf delegation
	 * 
	 * @param accObjectType
	 * @param isSendAs
	 * @param isSendOnBehalf
	 * @param ompAccId
	 * @param mailboxObjectIds
	 * @param retainObjectIds
	 * @return
	 */
	public SelectQuery getDelegationSelectQuery(int accObjectType, boolean isSendAs, boolean isSendOnBehalf,Long ompAccId, ArrayList<String> mailboxObjectIds, Set<String> retainObjectIds) {
		// Builds one recipient-permission query for the enabled delegations, joined on IDENTITY to
		// the recipients and then to holders of the ACC object's type in the given account. A
		// requested id may match the recipient's EX_GUID, GUID or OBJECT_ID, and all three are
		// selected because getDelegationDetails may use the last two as the resource id.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365RecipientPermission"));
		sq.addSelectColumn(Column.getColumn("O365RecipientPermission","HASH_ID"));
		sq.addSelectColumn(Column.getColumn("O365RecipientPermission","ACCESS_RIGHTS"));
		sq.addSelectColumn(Column.getColumn("o365Recipients", "DISPLAY_NAME", "RESOURCE_NAME"));
		sq.addSelectColumn(Column.getColumn("o365Recipients", "RECIPIENT_TYPE_DETAILS", "RESOURCE_RECIPIENT_TYPE"));
		sq.addSelectColumn(Column.getColumn("o365Recipients", "GUID"));
		sq.addSelectColumn(Column.getColumn("o365Recipients", "EX_GUID", "RESOURCE_ID"));
		sq.addSelectColumn(Column.getColumn("o365Recipients", "OBJECT_ID", "GRP_RESOURCE_ID"));
		sq.addJoin(new Join(Table.getTable("O365RecipientPermission"),Table.getTable("o365Recipients"), new String[]{"IDENTITY"}, new String[]{"IDENTITY"},Join.INNER_JOIN));
		Criteria objectIdCrit = new Criteria(Column.getColumn("o365Recipients", "EX_GUID", "RESOURCE_ID"),mailboxObjectIds.toArray(), QueryConstants.IN);
		objectIdCrit = objectIdCrit.or(new Criteria(Column.getColumn("o365Recipients", "GUID"),mailboxObjectIds.toArray(), QueryConstants.IN));
		objectIdCrit = objectIdCrit.or(new Criteria(Column.getColumn("o365Recipients", "OBJECT_ID"),mailboxObjectIds.toArray(), QueryConstants.IN));
		Criteria criteria = new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), "NT AUTHORITY\\SELF", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(objectIdCrit);
		// User trustees are matched by IDENTITY, UPN_PREFIX or full principal name, so a trustee
		// stored in any of these forms joins to its user.
		if (ACCConstants.USER_OBJECT.equals(accObjectType)) {
			sq.addSelectColumn(Column.getColumn("o365Users", "USER_PRINCIPAL_NAME"));
			sq.addSelectColumn(Column.getColumn("o365Users", "OBJECT_ID", "OBJECT_ID"));
			Criteria ObjIdJoinCriteria = new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Users","IDENTITY"), QueryConstants.EQUAL);
			ObjIdJoinCriteria = ObjIdJoinCriteria.or(new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Users","UPN_PREFIX"), QueryConstants.EQUAL));
			ObjIdJoinCriteria = ObjIdJoinCriteria.or(new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Users","USER_PRINCIPAL_NAME"), QueryConstants.EQUAL));
			sq.addJoin(new Join(Table.getTable("O365RecipientPermission"), Table.getTable("o365Users"), ObjIdJoinCriteria, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("o365Users", "O365_ACCOUNT_ID"), ompAccId, QueryConstants.EQUAL));
			if (retainObjectIds != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("o365Users", "OBJECT_ID"), retainObjectIds.toArray(), QueryConstants.IN));
			}
		} 
		else {
			// Group trustees are matched by IDENTITY, ON_PREMISES_SID or email address, with email
			// and GROUP_ID aliased like the user columns.
			sq.addSelectColumn(Column.getColumn("o365Groups", "EMAIL_ADDRESS", "USER_PRINCIPAL_NAME"));
			sq.addSelectColumn(Column.getColumn("o365Groups", "GROUP_ID", "OBJECT_ID"));
			Criteria ObjIdJoinCriteria = new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Groups","IDENTITY"), QueryConstants.EQUAL);
			ObjIdJoinCriteria = ObjIdJoinCriteria.or(new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Groups","ON_PREMISES_SID"), QueryConstants.EQUAL));
			ObjIdJoinCriteria = ObjIdJoinCriteria.or(new Criteria(Column.getColumn("O365RecipientPermission","TRUSTEE"), Column.getColumn("o365Groups","EMAIL_ADDRESS"), QueryConstants.EQUAL));
			sq.addJoin(new Join(Table.getTable("O365RecipientPermission"), Table.getTable("o365Groups"), ObjIdJoinCriteria, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("o365Groups", "O365_ACCOUNT_ID"), ompAccId, QueryConstants.EQUAL));
			if(retainObjectIds != null){
				criteria = criteria.and(new Criteria(Column.getColumn("o365Groups", "GROUP_ID"), retainObjectIds.toArray(), QueryConstants.IN));
			}
		}
		// The delegation filter ORs one clause per enabled delegation; each clause pairs the
		// access-right value with the generation-id criteria O365ReportRefreshListener builds for
		// that delegation's own report. With both flags off no such filter is added and rows of
		// every access right are returned.
		Criteria delegationCrit = null;
		if(isSendAs) {
			Long reportId = ReportHandler.getReportId("RECIPIENT_SEND_AS");
			delegationCrit = new Criteria(Column.getColumn("O365RecipientPermission","ACCESS_RIGHTS"), "SendAs", QueryConstants.EQUAL);
			delegationCrit = delegationCrit.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(ompAccId, reportId));
		}
		if(isSendOnBehalf) {
			Long reportId = ReportHandler.getReportId("RECIPIENT_SEND_ON_BEHALF");
			Criteria crit = new Criteria(Column.getColumn("O365RecipientPermission","ACCESS_RIGHTS"), "SendOnBehalf", QueryConstants.EQUAL);
			crit = crit.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(ompAccId, reportId));
			delegationCrit = delegationCrit==null?crit:delegationCrit.or(crit);
		}
		if(delegationCrit != null) {
			criteria = criteria.and(delegationCrit);
		}
		sq.setCriteria(criteria);
		return sq;
	}
	
	/**
	 * To get the generation ID of each resource to ensure the access rights are up-to date
	 * @param selectQuery
	 * @return
	 */
	public HashMap<String, Long> getResourceIdVsGenerationId(SelectQuery selectQuery){
		// Runs the given query on its own connection and keeps the highest GENERATION_ID seen per
		// RESOURCE_ID, so the query must select both columns. Example: rows (M,3), (M,5) and (N,2)
		// give M mapped to 5 and N to 2. Errors are printed and the map built so far is returned.
		DataSet ds = null ;
		Connection con = null;
		HashMap<String, Long> resourceIdVsGenerationId = new HashMap<>();
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(selectQuery, con);
			while(ds.next()) {
				String resourceId = ds.getAsString("RESOURCE_ID");
				Long generationId = ds.getAsLong("GENERATION_ID");
				if(resourceIdVsGenerationId.get(resourceId) == null) {
					resourceIdVsGenerationId.put(resourceId, generationId);
				}
				else if(resourceIdVsGenerationId.get(resourceId) < generationId) {
					resourceIdVsGenerationId.put(resourceId, generationId);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return resourceIdVsGenerationId;
	}
	
	/**
	 * To get the object details for HashSet of Identity
	 * 
	 * @param selectQuery --Mailbox Query
	 * @param accObjectType
	 * @param retainObjectIds
	 * @return
	 */
	public HashMap<String, Properties> getIdentityVsObjectDetails(SelectQuery selectQuery, int accObjectType, Set<String> retainObjectIds) {
		// Resolves FULL_ACCESS_MEMBERS entries from the mailbox query to users or groups of the
		// ACC object's type, keyed by the value that entries are matched on. The query's rows are
		// read only to collect distinct member entries; a second lookup then loads matching users
		// by principal name or groups by IDENTITY. Errors are printed and the map built so far is
		// returned.
		HashMap<String, Properties> identityVsObjectDetails = new HashMap<>();
		DataSet ds = null;
		Connection con = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(selectQuery, con);
			Set<String> upnList = new HashSet<>();
			while (ds.next()) {
				String upnListString = ds.getAsString("FULL_ACCESS_MEMBERS");
				String[] upnArr = upnListString.split(",");
				upnList.addAll(Arrays.asList(upnArr));
			}
			String detailedTableName = ACCConstants.USER_OBJECT.equals(accObjectType) ? "o365Users" : "o365Groups";
			String detailedColumnName = ACCConstants.USER_OBJECT.equals(accObjectType)?"USER_PRINCIPAL_NAME":"IDENTITY";
			Criteria criteria = new Criteria(Column.getColumn(detailedTableName,detailedColumnName), upnList.toArray(), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(detailedTableName, criteria);
			// When only some objects are selected, the loaded rows are narrowed to those ids, so
			// members outside the selection are missing from the map and the caller skips them.
			if (retainObjectIds != null) {
				String columnName = ACCConstants.USER_OBJECT.equals(accObjectType) ? "OBJECT_ID" : "GROUP_ID";
				criteria = new Criteria(Column.getColumn(detailedTableName, columnName),retainObjectIds.toArray(), QueryConstants.IN);
				dataObject = dataObject.getDataObject( detailedTableName, criteria);
			}
			if(dataObject!=null) {
				String upn,objectId,identity;
				// Each entry holds the principal name (a group's email address) and object id (a
				// group's GROUP_ID) under the user-style keys the caller reads, and is keyed by
				// the same column used in the lookup criteria.
				String upnColumnName = ACCConstants.USER_OBJECT.equals(accObjectType) ? "USER_PRINCIPAL_NAME" : "EMAIL_ADDRESS";
				String objectIdColumnName = ACCConstants.USER_OBJECT.equals(accObjectType) ? "OBJECT_ID" : "GROUP_ID" ;
				Iterator<Row> iterator = dataObject.getRows(detailedTableName);
				while(iterator.hasNext()) {
					Row row = iterator.next();
					upn = (String)row.get(upnColumnName);
					objectId = (String)row.get(objectIdColumnName);
					identity = (String)row.get(detailedColumnName);
					Properties prop = new Properties();
					prop.put("USER_PRINCIPAL_NAME", upn);
					prop.put("OBJECT_ID", objectId);
					identityVsObjectDetails.put(identity, prop);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return identityVsObjectDetails;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId,	Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) {
		return null;
	}
}
