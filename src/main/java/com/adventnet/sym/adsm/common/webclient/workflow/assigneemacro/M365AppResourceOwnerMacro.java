/*
 * Resolves the owners of Microsoft 365 enterprise applications found by a request monitor task
 * into technician assignees for a workflow approval step. On the first populate call,
 * fillM365AppsOwnerDetails reads each distinct app from the parent results table and takes its
 * owners from the M365AppOwners entry of the entitlement JSON. It writes one mapping row per owner
 * into macroConfDataObj and the database, and later calls only clear the status column.
 * getCriteriaForTechnician and getObjectsForTechnician narrow the apps to those mapped to one
 * login, and removeRejectedObjects deletes rejected apps' results and inputs per technician and
 * audits each deletion. getObjectsForTechnician and getRejectedObjects read macroConfDataObj in
 * memory, so populate has to run before them.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class M365AppResourceOwnerMacro extends WFAbstractMacro {

	private Logger logger;

	public M365AppResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");
		this.logger = Logger.getLogger("WFLogger");
	}

	/**
	 * The owner mapping is filled only once per instance, guarded by the populated flag; repeat
	 * calls keep the mapping rows and only clear the status column so validation can start again.
	 * The returned list is never empty: when no technician is left to validate, the admin login id
	 * is returned so the step still has an assignee.
	 */
	public ArrayList populate() {
		if (this.isDataPopulated()) {
			this.clearStatusColumn();
		} else {
			this.fillM365AppsOwnerDetails();
			this.setIsDataPopulated(true);
		}
		ArrayList yetToValidateTechnicians = this.getYetToValidateTechnicians();
		if (yetToValidateTechnicians.size() == 0) {
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}

	@Override
	public String getObjectColumn() {
		// Objects are keyed by the OBJECT_GUID column, which in this macro holds the application's
		// resource id from the parent table, while the owner's own GUID is stored in MANAGER_GUID.
		return ("OBJECT_GUID");
	}
	
	/**
	 * Reads the app ids mapped to this login for the current task straight from the database, not
	 * from macroConfDataObj, and turns them into a criteria on the parent table's resource id; if
	 * any step throws, the error is logged and null is returned.
	 */
	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		Criteria macroCrit = null;
		try{
			ArrayList<String> resourceIds = new ArrayList<String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getTableName()));
			Criteria criteria = new Criteria(Column.getColumn(this.getTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0);
			criteria= criteria.and(new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId, 0));	
			selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(this.getTableName(),"UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(this.getTableName(),"OBJECT_GUID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(this.getTableName());
            while (iterator.hasNext()) {
                Row row = iterator.next();
                resourceIds.add((String) row.get("OBJECT_GUID"));
            }

            // The criteria targets the parent table's resource id because the OBJECT_GUID values
            // collected above are those resource ids, copied there by fillM365AppsOwnerDetails.
            macroCrit = new Criteria(Column.getColumn(this.getParentTableName(),ACCConstants.RESOURCE_ID),resourceIds.toArray(), 8);
		}
		catch(Exception e){
            logger.log(Level.SEVERE, "Exception occur while getCriteriaForTechnician in M365AppsResourceOwner : " + e.getMessage());
		}
		return macroCrit;
	}

	/**
	 * Maps each app GUID to its count from getValidatedCountHash. The admin sees every object; any
	 * other technician first gets the apps already decided on, and only if there are none, the
	 * apps mapped to that technician that are still pending and also appear in
	 * getYetToValidateObjects.
	 */
	public Hashtable getObjectsForTechnician(Long loginId) {
		Hashtable validatedCountHash = getValidatedCountHash();

		// For the admin, return all the objects in this request.
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			return validatedCountHash;
		}

		Hashtable guidVsCount = new Hashtable();
		try {
			// First fill the objects for the technician who are validated.
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), null, 1));
			Iterator it = macroConfDataObj.getRows(this.getTableName(), crit);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String objectGuid = (String) row.get("OBJECT_GUID");
				// Hashtable rejects null values, so an app missing from validatedCountHash throws
				// here; the catch logs it and the map built so far is returned.
				guidVsCount.put(objectGuid, (Integer) validatedCountHash.get(objectGuid));
			}

			// If there are none, fill with objects for whom validation is not yet over by the technician.
			if (guidVsCount.size() == 0) {
				ArrayList<Object> guidList = this.getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), null, 0));
				it = macroConfDataObj.getRows(this.getTableName(), crit);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String objectGuid = (String) row.get("OBJECT_GUID");
					if (guidList.contains(objectGuid)) {
						guidVsCount.put(objectGuid, (Integer) validatedCountHash.get(objectGuid));
					}
				}
			}
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occur while getObjectsForTechnician in NTFSResourceOwner : " + e.getMessage());
		}
		return guidVsCount;
	}

	/**
	 * Makes one pass per technician who rejected something: it deletes that technician's rejected
	 * apps from this task's parent results, deletes the matching task inputs, then writes a
	 * manager audit entry. Nothing is rolled back, so a failure partway leaves earlier
	 * technicians' deletions in place and returns false.
	 */
	public Boolean removeRejectedObjects() {
		boolean isSuccess = true;
		try {
			Hashtable<Long, ArrayList> rejectedHash = getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			ArrayList allUniqIds = new ArrayList();
			for (Long key : keys) {
				allUniqIds.addAll(rejectedHash.get(key));
			}
			Iterator<Long> itr = keys.iterator();
			String comments = "admp.workflow.assignee_macro.reject_comment";
			BusinessWorkflowRule businessWorkflowRule = this.getBusinessWorkflowRule();
			// The audit is recorded against the workflow element before the current status, as
			// given by the business workflow rule.
			Integer wfStatus = businessWorkflowRule.getPrevWFElementId(getWfStatus());

			while (itr.hasNext()) {
				Long loginId = itr.next();
				// The reject comment is looked up in the resource bundle for the rejecting
				// technician's login, so each audit entry uses that technician's bundle.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList uniqueIdList = rejectedHash.get(loginId);
				Criteria criteria = new Criteria(Column.getColumn(this.getParentTableName(),ACCConstants.RESOURCE_ID), uniqueIdList.toArray(), 8);
				criteria= criteria.and(new Criteria(Column.getColumn(this.getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
				CommonUtil.getPersistence().delete(criteria);
				
				// Inputs are removed through the join to ReqMonitorTaskInputDetails so that only
				// inputs of this task whose SERVER_VALUE is one of the rejected app ids are
				// deleted.
				DeleteQuery deleteQuery = new DeleteQueryImpl("ReqMonitorTaskMultiInput");
				deleteQuery.addJoin(new Join("ReqMonitorTaskMultiInput", "ReqMonitorTaskInputDetails", new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, 2));
				
				criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","SERVER_VALUE"),uniqueIdList.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),this.getReqMonitorTaskId(), 0));
				deleteQuery.setCriteria(criteria);
				CommonUtil.getPersistence().delete(deleteQuery);
				
				WFTaskAuditActivities.updateManagerAuditActivities(loginId, this.getReqMonitorTaskId(), wfStatus,uniqueIdList, rb.getString(comments), Boolean.TRUE);
		
			}
		} catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occur while removeRejectedObjects in M365AppsResourceOwner : " + e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Groups the GUIDs of in-memory mapping rows whose VALIDATION_STATUS is false by LOGIN_ID; for
	 * example, rows (7, app1), (7, app2), (9, app1) give {7=[app1, app2], 9=[app1]}. On error the
	 * partial map is returned.
	 */
	public Hashtable<Long, ArrayList> getRejectedObjects() {
		Hashtable<Long, ArrayList> rejectedHash = new Hashtable<>();
		try {
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), false, 0);
			Iterator<Row> it = this.macroConfDataObj.getRows(this.getTableName(), crit);
			while (it.hasNext()) {
				Row row = it.next();
				String guid = (String) row.get("OBJECT_GUID");
				Long loginId = (Long) row.get("LOGIN_ID");
				if (loginId == null) {
					loginId = CommonUtil.ADMIN_LOGIN_ID;
				}
				ArrayList guidList = rejectedHash.get(loginId);
				if (guidList == null) {
					guidList = new ArrayList();
					rejectedHash.put(loginId, guidList);
				}
				guidList.add(guid);
			}
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occur while getRejectedObjects in M365AppsResourceOwner : " + e.getMessage());
		}
		return rejectedHash;
	}

	public Boolean isObjectStatusAvailable() {
		return null;
	}

	public Boolean isInputStatusAvailable() {
		return null;
	}
	
	 /**
	  * Builds the owner mapping for every distinct app of this task; the first parent row seen for
	  * an app supplies its UNIQUE_ID and entitlement JSON, and later rows for the same app are
	  * skipped. All rows are saved by one add at the end, so an exception before that saves
	  * nothing and is only printed.
	  */
	 private void fillM365AppsOwnerDetails(){
	        try{
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
	            selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "UNIQUE_ID"));
	            selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(),ACCConstants.RESOURCE_ID));
	            selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(),ACCConstants.ENTITLEMENT_DETAILS));
	            Criteria criteria = new Criteria(Column.getColumn(this.getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0);
	            selectQuery.setCriteria(criteria);
	            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	            Iterator<Row> iterator = dataObject.getRows(this.getParentTableName());
                ArrayList<String> resources = new ArrayList<String>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject entitlementDetails = new JSONObject(row.get(ACCConstants.ENTITLEMENT_DETAILS).toString());
                    String appObjectId = (String) row.get(ACCConstants.RESOURCE_ID);
                    // optString gives an empty string when the M365AppOwners key is absent, which
                    // sends the app down the no-owner branch below.
                    String ownerIds = entitlementDetails.optString("M365AppOwners");
                    if(resources.contains(appObjectId)){
						continue;
					}
					else {
						resources.add(appObjectId);
					}
                    String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(this.getReqMonitorTaskId());
                    // An app without owners still gets a row with null MANAGER_GUID and LOGIN_ID,
                    // so it stays in the mapping but belongs to no technician.
                    if (ownerIds.isEmpty()) {
                        logger.log(Level.INFO,"No Owner available for the following M365 Enterprise Application Object Id : "+ appObjectId);
                        Row ownerMappingTable = new Row(this.getTableName());
                        ownerMappingTable.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
                        ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID", row.get("UNIQUE_ID"));
                        ownerMappingTable.set("OBJECT_GUID", appObjectId);
                        ownerMappingTable.set("MANAGER_GUID", null);
                        ownerMappingTable.set("LOGIN_ID", null);
                        macroConfDataObj.addRow(ownerMappingTable);
                    } else {
                        // Strip the enclosing list brackets and quotes before splitting the owner ids.
                        ownerIds = ownerIds.substring(2,(ownerIds.length() - 2));
                        String[] ownerImmutableIds = ownerIds.replace("\"", "").split(",");
                        // Owner ids are resolved to user details within the task's domain, and
                        // each returned user yields one mapping row.
                        ArrayList<HashMap<String, String>> userDetails = WFAssigneeMacroUtil.getUserDetailsForImmutableIds(new ArrayList<String>(Arrays.asList(ownerImmutableIds)), domainName);
                        for (HashMap<String, String> userDetail : userDetails) {
                            String guid = userDetail.get("OBJECT_GUID");
                            Row ownerMappingTable = new Row(this.getTableName());
                            ownerMappingTable.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
                            ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID", row.get("UNIQUE_ID"));
                            ownerMappingTable.set("OBJECT_GUID", appObjectId);
                            ownerMappingTable.set("MANAGER_GUID", guid);
                            // LOGIN_ID is null when the owner's GUID matches no login, which
                            // leaves that row unassigned.
                            ownerMappingTable.set("LOGIN_ID", getLoginIdFromUserGuid(guid));
                            macroConfDataObj.addRow(ownerMappingTable);
                        }
                    }

                }
	            CommonUtil.getPersistence().add(macroConfDataObj);
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
	    }

	    /**
	     * Finds the login of a directory user by joining its SAM account name to the login name
	     * and filtering on the user's GUID. Returns null when nothing matches or the query throws;
	     * if several logins match, the last row read wins.
	     */
	    public static Long getLoginIdFromUserGuid(String guid){
	        Long loginId = null;
	        try {
	            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
	            query.addSelectColumn(Column.getColumn("AAALogin","LOGIN_ID"));
	            Join join = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AAALogin"), new String[] {"SAM_ACCOUNT_NAME"}, new String[] {"NAME"}, 1);
	            query.addJoin(join);
	            Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), guid, 0);
	            query.setCriteria(crit);
	            DataObject dataObj = CommonUtil.getPersistence().get(query);
	            Iterator it = dataObj.getRows("AAALogin");
	            while (it.hasNext()) {
	                Row r = (Row)it.next();
	                loginId = (Long)r.get("LOGIN_ID");
	            }
	        }
	        catch (Exception e){
	            e.printStackTrace();
	        }
	        return loginId;
	    }
}
