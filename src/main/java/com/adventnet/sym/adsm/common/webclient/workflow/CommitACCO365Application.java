/*
 * Revokes M365 application assignments that an access certification marked as revoked, and records
 * each removal in an audit. commitReqMonitorFollowRequestTask sets the shared commit state, opens
 * an audit header and hands off to SetM365ApplicationAssignment. For each selected application,
 * that method reads the revoked result rows through getRevokedObjectIdsFromResults and calls the
 * remove API once per row. It then writes the outcome back to that row and adds an audit object
 * entry. All audit rows gather in one DataObject, which is persisted only after every application
 * has been processed.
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
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommitACCO365Application extends WorkFlowCommitListener {

	/**
	 * Shared by all instances; in this class only the result-query failure path writes to it.
	 */
	protected static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Entry point for one revocation task. Any exception, including one from the audit writes, is
	 * logged and swallowed, and the task is still flagged complete afterwards.
	 */
	public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
		try {
			this.loginId = loginId;
			// rb is static, so assigning it here changes the bundle that every instance sees,
			// including the one setAuditObjectDetails reads later.
			CommitACCO365Application.rb = rb;
			isPostSyncNeeded = false;
			requestId = reqId;
			String moduleName = "admp.auto.acc.heading";
			inputDetails.put("MODULE_NAME", moduleName);
			// Defaulting to 0 keeps the Integer cast and unboxing in the audit call below from
			// failing when the caller left REPORT_ID out.
			if (inputDetails.get("REPORT_ID") == null) {
				inputDetails.put("REPORT_ID", 0);
			}
			setO365OprerationValues((String) inputDetails.get("MODULE_NAME"));
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String hostId = System.getProperty("user.name");
			String subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification";

			// mask the auth token before it goes into the audit record
			if(authTokenUsed != null){
				// Keeps characters 0–3 and 31–35 and puts a fixed run of asterisks in place of the
				// rest. The field itself is overwritten, so the masked form is what reaches the
				// audit. The token must be at least 36 characters long; otherwise substring throws
				// and the outer catch skips the whole revocation.
				authTokenUsed = authTokenUsed.substring(0,4)+ "******************"+authTokenUsed.substring(31,36);
			}
			// Creates the audit header inside auditDataObj and returns its id, which every
			// per-principal audit object below links to.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId, authTokenUsed);
			SetM365ApplicationAssignment(inputDetails, reqMonitorTaskId, audit_id, auditDataObj, generationId, rb);

			// Single write of the header and all object entries; if anything above threw, nothing
			// in auditDataObj is persisted.
			CommonUtil.getPersistence().update(auditDataObj);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in Removing M365 Application Assignment : " + e.getMessage());
		}
		isCompleted = true;
	}
	
	/**
	 * Only the first AdmpInput in MultipleInputs is read, and each of its options carries an
	 * application label and id. An exception ends processing for all remaining applications, but
	 * status messages already written to result rows stay.
	 */
	public void SetM365ApplicationAssignment(HashMap inputDetails, Long reqMonitorTaskId, Long audit_id, DataObject auditDataObj, Long generationId, AdventNetResourceBundle rb) {
		try
		{
			ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			String message = "";
			for(FcOption fcOption : multipleInput) {
				String applicationName =fcOption.getLabel();
				String applicationId = fcOption.getValue();
				ArrayList<HashMap> assignmentDetails = getRevokedObjectIdsFromResults(reqMonitorTaskId,applicationId);
				// Applications with no revoked rows for this task are skipped before the tenant
				// lookup, so no remote call is made for them.
				if(assignmentDetails.isEmpty()){
					continue;
				}
				String o365TenantId = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId, true);
				ArrayList<String> revokedObjectList = new ArrayList<String>();
				HashMap<String,String> revokedObjectMap = new HashMap<String, String>();
				for (HashMap assignmentDetail: assignmentDetails) {
					Long uniqueId= (Long) assignmentDetail.get("UNIQUE_ID");
					String principalId = (String) assignmentDetail.get("PRINCIPAL_ID");
					String assignmentId = (String) assignmentDetail.get("ASSIGNMENT_ID");
					String objectName = (String) assignmentDetail.get("OBJECT_NAME");
					// Each assignment is audited with its own result.
					message = O365RestAPIExecutor.removeO365ApplicationAssignment(o365TenantId,assignmentId,applicationId,principalId,rb);
					setStatusMessageForO365ApplicationAssignment(uniqueId,message);
					// Cleared on every row, so each setAuditObjectDetails call sees exactly one
					// principal.
					revokedObjectList.clear();
					revokedObjectMap.clear();
					revokedObjectList.add(principalId);
					// A principal that appears twice gets one audit entry per row, each with that
					// row's name.
					revokedObjectMap.put(principalId, objectName);
					setAuditObjectDetails(audit_id, revokedObjectList, revokedObjectMap, auditDataObj, message, applicationId, applicationName, o365TenantId);
				}
			}
			// Runs once after all applications, and is skipped if an exception escaped the loop.
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
	
	/**
	 * Selects ReqMonitorTaskACCResults rows whose resource id, revoked certification status and
	 * task id all match, and flattens each row into a map. ASSIGNMENT_ID and OBJECT_NAME come from
	 * the ENTITLEMENT_DETAILS JSON, where optString gives an empty string for a missing key;
	 * PRINCIPAL_ID is the row's object id column. On any exception the error is logged and the
	 * rows mapped so far are returned, so callers get an empty or partial list, never null.
	 */
	public static ArrayList<HashMap> getRevokedObjectIdsFromResults (Long reqMonitorTaskId,String resourceId) {
		ArrayList<HashMap>  assignmentDetails = new ArrayList<HashMap>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), resourceId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskACCResults");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                JSONObject entitlementDetails = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
                HashMap assignmentDetail = new HashMap();
                assignmentDetail.put("ASSIGNMENT_ID", entitlementDetails.optString("ASSIGNMENT_ID"));
                assignmentDetail.put("DOMAIN_NAME", entitlementDetails.optString("DOMAIN_NAME"));
                assignmentDetail.put("OBJECT_NAME", entitlementDetails.optString("OBJECT_NAME"));
                assignmentDetail.put("PRINCIPAL_ID", (String) row.get(ACCConstants.OBJECT_ID));
                assignmentDetail.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
                assignmentDetails.add(assignmentDetail);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage());
        }
        return assignmentDetails;
    }
	/**
	 * Writes one audit object per id, taking its display name from revokedObjectMap. The object is
	 * created with the principal id as both name and id, then OBJECT_NAME is replaced with the
	 * display name and OBJECT_DOMAIN with the tenant. The application label is looked up in rb as
	 * a resource key, and message becomes the object's error_msg status.
	 */
	private void setAuditObjectDetails(Long audit_id, ArrayList<String> revokedObjectList, HashMap<String,String> revokedObjectMap, DataObject auditDataObj, String message, String applicationId, String applicationName, String tenantId) {

		for (String revokedObjectId : revokedObjectList) {
			String objectName = revokedObjectMap.get(revokedObjectId);
			ArrayList auditPropList = new ArrayList();

			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, revokedObjectId, revokedObjectId, tenantId, "", auditDataObj, null, false, false);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString("M365 Application"));
			auditProp.put("ATTRIB_VALUE", rb.getString(applicationName));
			auditPropList.add(auditProp);
			HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), objectName, "OBJECT_NAME", auditDataObj);
			HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
			TechAuditAPI.getInstance().auditO365Modification(loginId, "admp.auto.acc.m365_app_revoke_task_name", objectName, tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
			audit_info.put("error_msg", message);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
		}
	}

	/**
	 * Loads every result row with this UNIQUE_ID, sets STATUS_MESSAGE on each and persists them in
	 * one update; when nothing matches, nothing is written. Exceptions are printed and not
	 * rethrown, so the caller goes on to audit.
	 */
	public void  setStatusMessageForO365ApplicationAssignment(Long uniqueId,String statusMessage) {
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
