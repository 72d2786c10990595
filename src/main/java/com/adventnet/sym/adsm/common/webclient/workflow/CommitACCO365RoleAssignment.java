/*
 * Revokes Microsoft 365 role assignments that an access certification run marked as revoked, and
 * records each revocation in the audit trail. commitReqMonitorFollowRequestTask sets up the shared
 * listener state, creates one audit entry and passes it to SetM365RoleAssignment. That method
 * walks the role options and loads the revoked rows for each role through
 * getRevokedObjectIdsFromResults. For each assignment it calls the Office 365 removal API and
 * writes the outcome back to its result row, then adds per-object audit details for the role. The
 * audit DataObject is filled in memory throughout and persisted only once, after every role has
 * been processed.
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

public class CommitACCO365RoleAssignment extends WorkFlowCommitListener {

	private HashMap<String,ArrayList> inputVsObject = new HashMap<String,ArrayList>();
	protected static Logger out = Logger.getLogger("WFLogger");
	Integer subcategoryId = null;
	Integer categoryId = null;

	@Override
	public void commitReqMonitorFollowRequestTask(Long taskID, Long reqMonitorTaskId, Long loginId, HashMap requestActionDeatils, AdventNetResourceBundle rb) {
		try
		{
			// The caller's login, bundle and task id go into instance fields because
			// setAuditObjectDetails and the audit helpers read loginId and rb from the instance,
			// not from parameters.
			this.loginId = loginId;
			this.rb = rb;
			isPostSyncNeeded = false;
			this.requestId = taskID; 
			String moduleName = "admp.auto.acc.heading";
			requestActionDeatils.put("MODULE_NAME",moduleName);
			// The audit call below unboxes REPORT_ID as an Integer, so a missing id is defaulted
			// to 0 rather than left null.
			if(requestActionDeatils.get("REPORT_ID") == null) {
				requestActionDeatils.put("REPORT_ID", 0);
			}

			setO365OprerationValues((String)requestActionDeatils.get("MODULE_NAME"));

			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String hostId = System.getProperty("user.name");
			String subCategoryName="admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification";
			if(authTokenUsed != null) {
				// Keeps the first four characters and characters 31 to 35, with asterisks in
				// between, before the token is written to the audit. A token shorter than 36
				// characters throws here, and the catch below logs it, so no audit is written.
				authTokenUsed = authTokenUsed.substring(0, 4).concat("******************").concat(authTokenUsed.substring(31, 36));
			}
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer)requestActionDeatils.get("REPORT_ID")).intValue()), (String)requestActionDeatils.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) requestActionDeatils.get("MODULE_NAME"),requestId,authTokenUsed);
			SetM365RoleAssignment(requestActionDeatils,reqMonitorTaskId,audit_id,auditDataObj,generationId,rb);
			// The audit rows are persisted only after every role has been handled. An exception
			// before this point skips the update, but isCompleted is still set afterwards.
			CommonUtil.getPersistence().update(auditDataObj);

		}catch(Exception e){
			logger.log(Level.SEVERE,"Error in Removing M365 Role Assignment : "+e.getMessage());
		}
		isCompleted =true;
	}

	public void SetM365RoleAssignment(HashMap inputDetails,Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId,AdventNetResourceBundle rb) {
		try {

			// Only the first AdmpInput in MultipleInputs is read, and its options carry each
			// role's label and id.
			ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");

			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);

			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			String message = "";
			for (FcOption fcOption : multipleInput) {
				String roleName = fcOption.getLabel();

				if (roleName.contains("roleAssignmentTypeObj")) {
					continue;
				}

				String roleId=fcOption.getValue();

				// An empty list means no revoked rows were found for this role, or the lookup
				// failed. In either case the role is skipped with no removal call and no audit
				// entry.
				ArrayList<HashMap> assignmentDetails=getRevokedObjectIdsFromResults(reqMonitorTaskId,roleId);

				if(assignmentDetails.isEmpty()) {
					continue;
				}

				// The tenant is resolved again for each role that has revoked rows, from the same
				// task id.
				String o365TenantId =AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId,true);


				ArrayList<String> revokedObjectList=new ArrayList<>();
				HashMap<String,String> revokedObjectMap=new HashMap<>();

				for (HashMap assignmentDetail : assignmentDetails) {

					Long uniqueId=(Long)assignmentDetail.get("UNIQUE_ID");
					String principalId=(String)assignmentDetail.get("PRINCIPAL_ID");
					String assignmentId=(String)assignmentDetail.get("ASSIGNMENT_ID");
					String directoryScopeId=(String)assignmentDetail.get("DIRECTORY_SCOPE_ID");
					String roleAssignmentType=(String)assignmentDetail.get("ASSIGNMENT_TYPE");
					String objectName=(String)assignmentDetail.get("OBJECT_NAME");

					// Each removal is audited with its own message.
					message=O365RestAPIExecutor.removeO365RoleAssignment(o365TenantId,assignmentId,roleId,principalId,roleAssignmentType,directoryScopeId,rb);
					setStatusMessageForO365RoleAssignment(uniqueId,message);
					// The principal is passed to the audit step, which creates one object entry
					// for it with the object name of this assignment.
					revokedObjectList.add(principalId);
					revokedObjectMap.put(principalId,objectName);
					setAuditObjectDetails(audit_id,revokedObjectList,revokedObjectMap,auditDataObj,message,roleId,roleName,o365TenantId);
					revokedObjectList.clear();

				}

			}
			// Called once after the role loop, even when every role was skipped.
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId,rb);

		}catch(Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Returns one map for each result row of the given task whose resource id matches and whose
	 * certification status is the revoked status. Assignment id, scope, type, domain and object
	 * name come from the row's ENTITLEMENT_DETAILS JSON, where optString turns a missing key into
	 * an empty string. Principal id and UNIQUE_ID come from the row's columns. Any failure is
	 * logged and the rows gathered so far are returned, so callers get an empty or partial list
	 * rather than an exception.
	 */
	public static ArrayList<HashMap> getRevokedObjectIdsFromResults(Long reqMonitorTaskId,String resourceId){
		ArrayList<HashMap> assignmentDetails=new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCResults"));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), resourceId, QueryConstants.EQUAL);

			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator=dataObject.getRows("ReqMonitorTaskACCResults");
			while(iterator.hasNext()) {
				Row row=iterator.next();
				JSONObject entitlementDetails=new JSONObject((String)row.get(ACCConstants.ENTITLEMENT_DETAILS));
				HashMap assignmentDetail=new HashMap();

				assignmentDetail.put("ASSIGNMENT_ID",entitlementDetails.optString("ASSIGNMENT_ID"));
				assignmentDetail.put("DOMAIN_NAME",entitlementDetails.optString("DOMAIN_NAME"));
				assignmentDetail.put("DIRECTORY_SCOPE_ID",entitlementDetails.optString("DIRECTORY_SCOPE_ID"));
				assignmentDetail.put("ASSIGNMENT_TYPE",entitlementDetails.optString("ASSIGNMENT_TYPE"));
				assignmentDetail.put("OBJECT_NAME",entitlementDetails.optString("OBJECT_NAME"));
				assignmentDetail.put("PRINCIPAL_ID",(String)row.get(ACCConstants.OBJECT_ID));
				assignmentDetail.put("UNIQUE_ID",(Long)row.get("UNIQUE_ID"));

				assignmentDetails.add(assignmentDetail);

			}

		}catch(Exception e) {

			out.log(Level.SEVERE,e.getMessage());

		}
		return assignmentDetails;
	}

	/**
	 * Adds one audit object for each revoked principal, with the tenant as the object's domain and
	 * the role name, looked up as a bundle key, as the changed attribute. Every principal in the
	 * given list is marked with the given message.
	 */
	private void setAuditObjectDetails(Long audit_id,ArrayList<String> revokedObjectList,HashMap<String,String> revokedObjectMap,DataObject auditDataObj,String message,String roleId,String roleName, String tenantId) {

		for(String revokedObjectId:revokedObjectList) {

			String objectName=revokedObjectMap.get(revokedObjectId);
			ArrayList auditPropList=new ArrayList();

			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, revokedObjectId,revokedObjectId, tenantId, "", auditDataObj, null, false, false);
			// fillAuditObjectStatus reads this per-object table through its object_id and
			// error_msg keys.
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id",object_id);

		    Properties auditProp=new Properties();
		    auditProp.put("ATTRIB_LDAP_NAME", rb.getString("M365 Role"));
		    auditProp.put("ATTRIB_VALUE",rb.getString(roleName));
		    auditPropList.add(auditProp);

		    HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), objectName, "OBJECT_NAME", auditDataObj);
			HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
			TechAuditAPI.getInstance().auditO365Modification(loginId, "admp.auto.acc.m365_role_revoke_task_name", objectName, tenantId , auditPropList, new ArrayList(),new ArrayList(),message.toString(), (Long) audit_info.get("object_id"),auditDataObj, rb );

			audit_info.put("error_msg",message);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
		}
	}

	/**
	 * Writes statusMessage onto the result row with this UNIQUE_ID. If no row matches, nothing is
	 * stored. Errors are only printed, so the removal loop carries on.
	 */
	public void setStatusMessageForO365RoleAssignment(Long uniqueId,String statusMessage) {

		try {

			Criteria criteria =new Criteria(Column.getColumn("ReqMonitorTaskACCResults","UNIQUE_ID"), uniqueId,QueryConstants.EQUAL);
			DataObject statusDO = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults",criteria);

			if(!statusDO.isEmpty()) {
				Iterator rows = statusDO.getRows("ReqMonitorTaskACCResults");
				while(rows.hasNext()) {
					Row r = (Row) rows.next();
				    r.set("STATUS_MESSAGE", statusMessage);
					statusDO.updateRow(r);
				}

				CommonUtil.getPersistence().update(statusDO);
			}
		}catch(Exception e) {

			e.printStackTrace();

		}
	}


}
