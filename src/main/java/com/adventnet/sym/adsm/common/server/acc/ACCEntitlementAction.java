/*
 * Builds one entitlement action for an access-certification request and writes its monitor task
 * rows into a caller's DataObject. The constructor loads the action's name and app id, and gathers
 * its stored inputs into an AdmpInput. addAdmpTaskHistoryRow is the entry point. It loads the
 * entitlement's implementation class by reflection and asks it for the applicants. If there are
 * any, it adds a task row and input history, then calls addEntitlementTaskAndStatus to add one
 * result row per applicant. Both methods fill in generated values, so later rows can reference the
 * new task id.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACCEntitlementAction{
	
    /**
     * Public mutable fields. entitlementName and inputDetails are set once by init and then read
     * by the task-building methods.
     */
    public Long entitlementMappingId;
    public Long entitlementActionId;
    public String entitlementName = "";
    public AdmpInput inputDetails = null;
    /**
     * Stays 1 if the lookup in initEntilementDetails fails. The Office 365 check in
     * addAdmpTaskHistoryRow only applies when this is 3.
     */
    private int IAM_APP_ID = 1;
    static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	
	/**
	 * Construction queries the database twice, once for the action row and once for its inputs. A
	 * plain new call therefore costs persistence round trips.
	 */
	public ACCEntitlementAction(Long entitlementActionId, Long entitlementMappingId) {
		
		this.entitlementActionId = entitlementActionId;
		this.entitlementMappingId = entitlementMappingId;
		init();
	}
    
    /**
     * Loads the name first so the AdmpInput gets it as both "name" and "value". Every stored input
     * is listed under "multipleInput" and marked selected.
     */
    private void init() {
	    initEntilementDetails();
	    JSONObject entitlementDetails = new JSONObject();
		entitlementDetails.put("name", entitlementName);
		entitlementDetails.put("value", entitlementName);
		entitlementDetails.put("multipleInput", getEntitlementInputs());
		entitlementDetails.put("isMultiple", true);
		inputDetails = new AdmpInput(entitlementDetails);
    }

    /**
     * Errors are only printed, not rethrown. On failure the name stays "" and the app id keeps its
     * default.
     */
    private void initEntilementDetails() {
	    try {
	        DataObject dataObject = CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE,"ENTITLEMENT_ACTION_ID"),entitlementActionId,0));
	        Row row = dataObject.getRow(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
			entitlementName = (String)row.get("ENTITLEMENT_ACTION_NAME");
			IAM_APP_ID = (Integer)row.get("IAM_APP_ID");
        } catch (Exception e) {
	        e.printStackTrace();
        }
	    
    }

	/**
	 * Joins the input table to the mapping table, so only inputs whose mapping belongs to this
	 * action and mapping id are returned. Returns an empty array when there are no rows or the
	 * query fails.
	 */
	private JSONArray getEntitlementInputs() {
		
		 JSONArray jsonArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE));
			selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new String[] {"ENTITLEMENT_MAPPING_ID"}, new String[] {"ENTITLEMENT_MAPPING_ID"}, 2));
		    selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "*"));
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE,"ENTITLEMENT_MAPPING_ID"), entitlementMappingId,0);
			criteria = (criteria).and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE,"ENTITLEMENT_ACTION_ID"), entitlementActionId, 0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator itr = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			while(itr.hasNext()) {
				
				Row row = (Row)itr.next();
				JSONObject jsonObject = new JSONObject();
				// A null NAME or VALUE throws here. The catch then ends the loop, so only the
				// entries gathered so far are returned.
				jsonObject.put("label", row.get("NAME").toString());
				jsonObject.put("value", row.get("VALUE").toString());
				jsonObject.put("isSelected", true);
				jsonArray.put(jsonObject);
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Rebinds entitlementApplicantsList to a truncated copy, so the optional recommended-action
	 * step below sees the same capped list as the result rows.
	 */
	public void addEntitlementTaskAndStatus(DataObject dataObject,Row reqMonitorTaskRow,ACCObject accObject, ArrayList<HashMap<String, String>> entitlementApplicantsList) throws Exception {
			
			String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
			if(noOfObjects == null)
			{
				// A missing license property is treated as a limit of 100.
				noOfObjects = "100";
			}
			if(!noOfObjects.equalsIgnoreCase("unlimited"))
			{
				sIMFLogger.log(Level.INFO,"Limited data license applied for entitlement :  "+entitlementName);
				// A non-numeric, non-"unlimited" value throws NumberFormatException out of this
				// method.
				int licensedCount = Integer.parseInt(noOfObjects);
				if (entitlementApplicantsList.size() > licensedCount){
				    // Keeps the first licensedCount applicants in list order. For example, with a
				    // limit of 50 and 80 applicants, entries 0 to 49 become rows and the last 30
				    // are dropped.
				    entitlementApplicantsList = new ArrayList<>(entitlementApplicantsList.subList(0,licensedCount)); 
				}
			}
			for(HashMap<String, String> objectDetails : entitlementApplicantsList) {
				Row accReqMonitorResultRow = new Row("ReqMonitorTaskACCResults");
				accReqMonitorResultRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				accReqMonitorResultRow.set(ACCConstants.OBJECT_ID,objectDetails.get(ACCConstants.OBJECT_ID));
				accReqMonitorResultRow.set(ACCConstants.RESOURCE_ID,objectDetails.get(ACCConstants.RESOURCE_ID));
				accReqMonitorResultRow.set("ENTITLEMENT_DETAILS",objectDetails.get("ENTITLEMENT_DETAILS"));
				dataObject.addRow(accReqMonitorResultRow);
				
			}
			
			// Fills in the generated keys of the result rows just added before the data object is
			// passed on to fillRecommendedActions.
			DataAccess.fillGeneratedValues(dataObject);
			// Fill recommended actions for user objects when the ML peer task is enabled
			Boolean isMLPeerTaskEnabled = Boolean.parseBoolean(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED"));
			if (ACCConstants.AD_GRP_PERMISSION_ENTITLEMENT.equals(entitlementActionId) && ACCConstants.USER_OBJECT.equals(accObject.getObjectType()) && isMLPeerTaskEnabled) {
				// Collects the object id of each applicant into one list, in list order.
				ArrayList<String> objectIdList = entitlementApplicantsList.stream()
																		  .map(map -> map.get(ACCConstants.OBJECT_ID))
																		  .collect(Collectors.toCollection(ArrayList::new));
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());
				ClusterHandler.fillRecommendedActions(dataObject, reqMonitorTaskRow.getLong("REQ_MONITOR_TASK_ID"), objectIdList, this.inputDetails, accObject.getDomainName(), rb);
			}
	}
	
	public void addAdmpTaskHistoryRow(DataObject dataObject, long reqMonitorTaskSetId,ACCObject accRequest) throws Exception{
		
		try {
			sIMFLogger.log(Level.INFO,"Going to fetch Entitlement applicant details for campaign Id : "+accRequest.getCampaignId()+ " for entitlement :  "+entitlementName);
			// Returns with no rows added and without touching the request's availability flag.
			// This happens when IAM_APP_ID is 3 and the Office 365 app is not configured for the
			// request's domain.
			if(IAM_APP_ID == 3 && !(FcIamAppsConfiguration.getInstance(accRequest.getCreatedBy()).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, accRequest.getDomainName())) ) {
				sIMFLogger.log(Level.INFO,"No M365 Domain delegated. So, Skipping M365 entitlement : "+entitlementName);
				return;
			}
			String className = ACCUtil.getEntitlementClass(entitlementActionId);
			// The class named for this action must have a public no-argument constructor and
			// extend ACCEntitlement. Otherwise the exception is logged and rethrown by the catch
			// below.
			ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();
			ArrayList<HashMap<String, String>> entitlementApplicantsList = adEntitlement.getACCRequestEntitlementApplicants(accRequest, inputDetails);	
			
			// An empty result marks the request as having nothing to create and records an error
			// message. No task row is written in that case.
			if(entitlementApplicantsList.isEmpty()) {
				accRequest.setObjAvailableToCreateRequest(false);
				accRequest.updateErrorMsg(ACCConstants.EMPTY_ENTITLEMENT_TASK);
				sIMFLogger.log(Level.INFO,"No Data available for the entitlement "+entitlementName);
				return;
			}
			else {
				accRequest.setObjAvailableToCreateRequest(true);
			}
			
			Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
			reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",Long.valueOf(reqMonitorTaskSetId));
			reqMonitorTaskRow.set("REQUEST_ACTION",ACCUtil.getWFActionIdForEntitlement(entitlementActionId.longValue(), accRequest.getObjectType().intValue()));
			reqMonitorTaskRow.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
			dataObject.addRow(reqMonitorTaskRow);
			// Must run before the next two calls. They read REQ_MONITOR_TASK_ID from this row to
			// link the input history and result rows to it.
			DataAccess.fillGeneratedValues(dataObject);
			inputDetails.addMgmtInputHistoryRow(dataObject, reqMonitorTaskRow);
		    addEntitlementTaskAndStatus(dataObject,reqMonitorTaskRow,accRequest,entitlementApplicantsList);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.INFO,"Error occurs for the entitlement "+entitlementName);
			throw ex;
		} 
	
	}
	
}
