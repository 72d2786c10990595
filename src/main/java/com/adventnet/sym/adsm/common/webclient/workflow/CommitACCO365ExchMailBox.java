/*
 * Removes M365 mailbox permissions that an access certification marked as revoked, by building one
 * Exchange Online PowerShell command per revoked result row and running it for the task's tenant.
 * commitReqMonitorFollowRequestTask sets the shared commit state and the audit header.
 * SetM365MailboxPermissions then walks the selected mailboxes and fetches their revoked rows
 * through getRevokedObjectIdsFromResults. For each row it picks the command from the permission
 * type, stores the localized outcome on the row and adds an audit object. The audit DataObject
 * collects every entry and is persisted once at the end.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitACCO365ExchMailBox  extends WorkFlowCommitListener{
    
	
	/**
	 * REPORT_ID must already be present in inputDetails as an Integer, and SUB_CATEGORY_NAME comes
	 * from the caller. Any exception is logged, leaves auditDataObj unpersisted, and isCompleted
	 * is still set.
	 */
	public void commitReqMonitorFollowRequestTask(Long reqId,Long reqMonitorTaskId,Long loginId,HashMap inputDetails,AdventNetResourceBundle rb) {
		try 
		{
			// rb is static, so this assignment changes the bundle every instance reads, including
			// setAuditObjectDetails.
			CommitACCO365ExchMailBox.rb = rb;
			requestId = reqId;
			this.loginId = loginId;
			isPostSyncNeeded = false;
			String moduleName = "admp.auto.acc.heading";
			inputDetails.put("MODULE_NAME", moduleName);
			String hostId = System.getProperty("user.name");
			setO365OprerationValues((String) inputDetails.get("MODULE_NAME"));
			String subCategoryName = (String) inputDetails.get("SUB_CATEGORY_NAME");
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId, authTokenUsed);
			SetM365MailboxPermissions(inputDetails, reqMonitorTaskId,audit_id,auditDataObj);

			CommonUtil.getPersistence().update(auditDataObj);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in Removing M365 Mailbox Permissions : " + e.getMessage());
		}
		isCompleted = true;
	}
	/**
	 * Only the first AdmpInput is read. Each option's value is a mailbox object id, and its label
	 * is passed on as the mailbox name for the audit. An exception stops the remaining mailboxes
	 * and skips the final status update for approved and pending objects.
	 */
	public void SetM365MailboxPermissions(HashMap inputDetails, Long reqMonitorTaskId, Long audit_id,DataObject auditDataObj) {
		try
		{
			ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			String message = "";
			for(FcOption fcOption : multipleInput) {
				String label = fcOption.getLabel();
				String mailboxObjectId = fcOption.getValue();
				// permission detail entries holding a JSON object are not mailbox ids
				if(label.contains("permissionDetails"))
				{
					// A value that parses to anything other than a JSON object falls through and
					// is processed as a mailbox id; a parse exception goes to the outer catch.
					JsonElement parser = JsonParser.parseString(mailboxObjectId);
					if(parser.isJsonObject()){
						continue;
					}
				}
				ArrayList<HashMap> assignmentDetails = getRevokedObjectIdsFromResults(reqMonitorTaskId,mailboxObjectId);
				// Mailboxes with no revoked rows for this task are skipped before the tenant
				// lookup and any command.
				if(assignmentDetails.isEmpty()){
					continue;
				}
				ArrayList<String> revokedObjectList = new ArrayList<String>();
				HashMap<String,String> revokedObjectMap = new HashMap<String,String>();
				String o365TenantId = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId, true);
				for (HashMap assignmentDetail: assignmentDetails) {
					String accessMaskString = (String) assignmentDetail.get("ACCESS_MASK_STRING");
					String objectId = (String) assignmentDetail.get("PRINCIPAL_ID");
					String cmdScript = "";
					JSONObject entitlementDetails = (JSONObject) assignmentDetail.get("ENTITLEMENT_DETAILS");
					String inheritanceAce = entitlementDetails.optString("INHERITED_ACE");
					String aceType = entitlementDetails.optString("ACE_TYPE");
					String recipientType= entitlementDetails.optString("RESOURCE_RECIPIENT_TYPE");
					// Case-sensitive match: only an ACE_TYPE of exactly Deny adds the -Deny
					// switch, and only Remove-MailboxPermission uses it.
					boolean isDeny = "Deny".equals(aceType);
					// The access mask picks the command. SendAs removes a recipient permission,
					// SendOnBehalf edits the GrantSendOnBehalfTo list, and any other mask,
					// including an empty one from a missing key, goes to Remove-MailboxPermission.
					// Mailbox and trustee ids pass through getPowerShellEscapedValue before being
					// quoted.
					if(accessMaskString.equalsIgnoreCase("SendAs")){
						cmdScript = "Remove-RecipientPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(mailboxObjectId) + "\" -AccessRights " + accessMaskString+ " -Trustee \"" + CommonUtil.getPowerShellEscapedValue(objectId) +   "\" -Confirm:$False;";
					}
					else if(accessMaskString.equalsIgnoreCase("SendOnBehalf")){
						String cmdName="Set-Mailbox";
						String flag="";	
						// The resource's recipient type selects the setter. For example,
						// MailUniversalSecurityGroup yields Set-DistributionGroup with
						// -BypassSecurityGroupManagerCheck, while an unlisted or empty type keeps
						// Set-Mailbox with no flag.
						if("GroupMailbox".equalsIgnoreCase(recipientType)) {
							cmdName="Set-UnifiedGroup";
						}else if("MailUniversalDistributionGroup".equalsIgnoreCase(recipientType) || "MailUniversalSecurityGroup".equalsIgnoreCase(recipientType)  ){
							cmdName="Set-DistributionGroup";
							flag="-BypassSecurityGroupManagerCheck";
						}else if("DynamicDistributionGroup".equalsIgnoreCase(recipientType)) {
							cmdName="Set-DynamicDistributionGroup";
						}
						cmdScript = cmdName+" -Identity \""+ CommonUtil.getPowerShellEscapedValue(mailboxObjectId) +"\" -GrantSendOnBehalfTo @{Remove=\""+CommonUtil.getPowerShellEscapedValue(objectId)+"\"} "+flag;
					}
					else{					
						cmdScript = "Remove-MailboxPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(mailboxObjectId) + "\" -AccessRights " + accessMaskString + " -User \"" + CommonUtil.getPowerShellEscapedValue(objectId) + (isDeny ? "\" -Deny":"\"")  + " -Confirm:$False;";
					}

					// IS_ERROR from the returned table is cast and unboxed directly, so it must be
					// present.
					Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, o365TenantId, new String[] {}, rb);
					String msgValue = rb.getString("admp.workflow.certification_status_revoked_success");
					// ERROR_MESSAGE is treated as a resource key, and the user-not-found key is
					// swapped for a mailbox-specific one.
					if((Boolean) resultData.get("IS_ERROR")){
						msgValue = (String) resultData.get("ERROR_MESSAGE");
						if(msgValue.equals("o365.native.exception.user_object_not_found")){
							msgValue = "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";							
						}
					}
					// An inherited ACE overrides any outcome, success included, so such a row
					// reports that inherited permissions were not removed.
					if("true".equalsIgnoreCase(inheritanceAce)){
						msgValue = "admp.auto.acc.fileserver.perm_mgmt.inherited_permissions_not_removed";
					}

					// msgValue holds a resource key in every branch, and the localized text is
					// what gets stored on the row and audited.
					message = rb.getString(msgValue);
					Long uniqueId= (Long) assignmentDetail.get("UNIQUE_ID");
					setStatusMessageForO365MailboxAssignment(uniqueId,message);					
					String principalId=(String) assignmentDetail.get("PRINCIPAL_ID");
					String ObjectUPN=(String) assignmentDetail.get("OBJECT_UPN");
					revokedObjectList.add(principalId);
					revokedObjectMap.put(principalId, ObjectUPN);
					// Audited once per assignment, each with its own message.
					setAuditObjectDetails(audit_id, principalId, ObjectUPN, auditDataObj, message, accessMaskString, label, o365TenantId);
				}
			}
			// Runs once after all mailboxes, only if no exception escaped the loop.
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in Removing M365 Mailbox Permissions : " + e.getMessage());
			e.printStackTrace();	
		}
	}
	/**
	 * Returns one map per ReqMonitorTaskACCResults row matching this resource, revoked status and
	 * task. OBJECT_UPN and ACCESS_MASK_STRING are empty strings when missing from the JSON. The
	 * parsed JSON is also kept under ENTITLEMENT_DETAILS so the caller can read INHERITED_ACE,
	 * ACE_TYPE and RESOURCE_RECIPIENT_TYPE. On failure the error is logged and the rows mapped so
	 * far are returned, never null.
	 */
	public static ArrayList<HashMap> getRevokedObjectIdsFromResults (Long reqMonitorTaskId,String resourceId) {

		ArrayList<HashMap>  assignmentDetails = new ArrayList<HashMap>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), resourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskACCResults");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				JSONObject entitlementDetails = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
				HashMap assignmentDetail = new HashMap();
				assignmentDetail.put("DOMAIN_NAME", entitlementDetails.optString("DOMAIN_NAME"));
				assignmentDetail.put("PERMISSION", entitlementDetails.optString("PERMISSION"));
				assignmentDetail.put("OBJECT_UPN", entitlementDetails.optString("OBJECT_UPN"));
				assignmentDetail.put("ACCESS_MASK_STRING", entitlementDetails.optString("ACCESS_MASK_STRING"));
				assignmentDetail.put("PRINCIPAL_ID", (String) row.get(ACCConstants.OBJECT_ID));
				assignmentDetail.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
				assignmentDetail.put("ENTITLEMENT_DETAILS", entitlementDetails);
				assignmentDetails.add(assignmentDetail);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, e.getMessage());
		}
		return assignmentDetails;
	}

	/**
	 * Builds one audit object for a principal, named by its UPN and linked to audit_id. For SendAs
	 * and SendOnBehalf, the attribute name is the localized permission and the value is the
	 * localized mailbox label. For any other mask, the attribute is Permissions, holding a list of
	 * mailbox label, raw mask and the localized true text. message goes into both the modification
	 * audit and the object's error_msg status.
	 */
	private void setAuditObjectDetails(Long audit_id, String revokedObjectId, String objectUPN, DataObject auditDataObj, String message, String permissionName,String mailboxDisplayName, String tenantId) {

		Properties auditProp		= new Properties();
		if(permissionName.equalsIgnoreCase("SendAs") || permissionName.equalsIgnoreCase("SendOnBehalf"))
		{
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(permissionName));
			auditProp.put("ATTRIB_VALUE", rb.getString(mailboxDisplayName));
		}
		else
		{
			ArrayList resultPropList		= new ArrayList();
			resultPropList.add(rb.getString(mailboxDisplayName));
			resultPropList.add(permissionName);
			resultPropList.add(rb.getString("admp.mgmt.user_mgmt.inherit_perms.text.true"));
			auditProp.put("ATTRIB_VALUE", resultPropList);
			auditProp.put("ATTRIB_LDAP_NAME", "Permissions");

		}
		ArrayList auditPropList = new ArrayList();
		auditPropList.add(auditProp);

		Hashtable audit_info = new Hashtable();
		Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, objectUPN, revokedObjectId, tenantId, "", auditDataObj, null, false, false);

		audit_info.put("object_id", object_id);
		audit_info.put("error_msg", message);


		HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), objectUPN, "OBJECT_NAME", auditDataObj);
		HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);

		TechAuditAPI.getInstance().auditO365Modification(loginId, "admp.auto.acc.m365_mailbox_revoke_task_name", objectUPN, tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
	}
	
	/**
	 * Loads every result row with this UNIQUE_ID, sets STATUS_MESSAGE and persists them in one
	 * update; with no match nothing is written. Exceptions are printed only, so the caller still
	 * goes on to audit the assignment.
	 */
	public void  setStatusMessageForO365MailboxAssignment(Long uniqueId,String statusMessage) {
		try
		{
			DataObject statusDO = null;
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			statusDO = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", criteria);

			if (!statusDO.isEmpty()) {
				Iterator rows = statusDO.getRows("ReqMonitorTaskACCResults");
				while (rows.hasNext()) {
					Row r = (Row) rows.next();
					r.set("STATUS_MESSAGE", statusMessage);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}		
}
