/*
 * Handles Microsoft 365 directory role assignments as entitlements. addEntitlementInputsDetails
 * stores each selected role as a NAME/VALUE row under the mapping ID, plus one row holding the
 * assignment-type choice. getEntitlementInputDetails reads those rows back, splitting off that
 * choice and building a short preview of role names. fillAdditionalEntitlementInput supplies the
 * assignment-type options. getACCRequestEntitlementApplicants splits request input the same way,
 * fetches assignments through O365MgmtHandler and keeps those of selected principals; the two
 * query methods return null.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class M365RoleAssignmentEntitlement extends ACCEntitlement {
	
	/**
	 * Each selected role becomes a row with NAME as the role label and VALUE as the role ID,
	 * followed by one row named roleAssignmentTypeObj. A missing "selectedEntitlements" or
	 * "additionalInput" key throws and is only printed, and role rows added before that stay in
	 * dataObject.
	 */
	@Override
	public void addEntitlementInputsDetails(DataObject dataObject,Row accToEntitlementRow,JSONObject entitlementDetails){
		try {
			JSONObject selectedObjs= entitlementDetails.getJSONObject("selectedEntitlements");
			Iterator roleIds=selectedObjs.keys();
			while(roleIds.hasNext()){
				String roleId=(String)roleIds.next();
				Row row=new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				row.set("ENTITLEMENT_MAPPING_ID",accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
				row.set("NAME",selectedObjs.getString(roleId));
				row.set("VALUE",roleId);
				dataObject.addRow(row);
			}

			Row row=new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			row.set("ENTITLEMENT_MAPPING_ID",accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
			row.set("NAME","roleAssignmentTypeObj");
			row.set("VALUE",entitlementDetails.getJSONObject("additionalInput"));
			dataObject.addRow(row);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEntitlementInputDetails(DataObject dataObject,Long entitlementMappingid){
		JSONObject entitlementDetails=new JSONObject();
		try{
			JSONObject entitlementInput=new JSONObject();
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingid, 0));
			String selectedObjTxt = "";
			int count=0;
			boolean showmore=false;
			JSONObject roleAssignmentType= new JSONObject();
			while(iterator.hasNext()) {
				Row accEntitlementInputRow = iterator.next();
				String name=(String)accEntitlementInputRow.get("NAME");
				String value=(String)accEntitlementInputRow.get("VALUE");
				// assignment type row is taken only when its value is a JSON object
				if(name.equalsIgnoreCase("roleAssignmentTypeObj")){
					// A roleAssignmentTypeObj row whose value does not parse as a JSON object
					// falls through and is listed as an ordinary role.
					Object obj = new JSONTokener(value).nextValue();
					if (obj instanceof JSONObject) {
						roleAssignmentType=new JSONObject(value);
						continue;
					}
				}
				entitlementInput.put(value, name);
				// The preview joins the first five role names with commas; a sixth or later name
				// only sets showmore, e.g. seven roles show five names with showmore true.
				if(count == 0){
					selectedObjTxt= name;
				}else if(count<5){
					selectedObjTxt += ","+name;
				}else{
					showmore=true;
				}
				count++;
			}
			// A preview over 45 characters is cut to 42 plus "..." (45 in total) and also sets
			// showmore.
			if(selectedObjTxt.length() > 45){
				selectedObjTxt = selectedObjTxt.substring(0, 42).concat("...");
				showmore=true;
			}
			entitlementDetails.put("isSelected", !entitlementInput.isEmpty());
			entitlementDetails.put("selectedObjList", entitlementInput);
			entitlementDetails.put("selectedObjTxt", selectedObjTxt);
			// The option list is rebuilt on every call, and the stored assignment-type choice is
			// attached to it.
			JSONObject additionalInput=fillAdditionalEntitlementInput();
			additionalInput.put("roleAssignmentTypeObj",roleAssignmentType);
			entitlementDetails.put("additionalInput",additionalInput);
			entitlementDetails.put("showmore", showmore);
		}catch(Exception e){
			e.printStackTrace();
		}
		return entitlementDetails;
	}


	@Override
	public JSONObject fillAdditionalEntitlementInput(){
		List<Map<String, String>> roleAssignmentTypesList = new ArrayList();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject additionalInput=new JSONObject();


		Map<String, String> allAssignmentType = new HashMap();
		allAssignmentType.put("value", "all");
		allAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
		roleAssignmentTypesList.add(allAssignmentType);

		Map<String, String> eligibleAssignmentType = new HashMap();
		eligibleAssignmentType.put("value", "eligible");
		eligibleAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.eligible_only"));
		roleAssignmentTypesList.add(eligibleAssignmentType);

		Map<String, String> activeAssignmentType = new HashMap();
		activeAssignmentType.put("value", "active");
		activeAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.active_only"));
		roleAssignmentTypesList.add(activeAssignmentType);

		additionalInput=new JSONObject();
		additionalInput.put("roleAssignmentTypesList", FcJSONUtility.listToJSONArray(roleAssignmentTypesList));
		return additionalInput;
	}
	
	@Override
	public ArrayList<HashMap<String,String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput) {
		ArrayList<HashMap<String,String>> applicantDetails  = new ArrayList<HashMap<String,String>>();
		
		try {
			ArrayList roleTemplateIds  = new  ArrayList();
			JSONObject roleAssignmentTypeObj=new JSONObject();
			for(FcOption fcOption : admpInput.getMultipleInput()) {
				if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")){
					roleAssignmentTypeObj=new JSONObject(fcOption.getValue());
				}else{
					roleTemplateIds.add(fcOption.getValue());
				}
			}
			HashMap inputDetails=new HashMap();
			inputDetails.put("roleTemplateIds",roleTemplateIds);
			inputDetails.put("roleAssignmentTypeObj",roleAssignmentTypeObj);

			Set<String> uniqIdList		= new HashSet(accObject.getSelectedObjectIdList());		
			ArrayList<Map<String, String>> accO365RoleAssignments = O365MgmtHandler.getACCO365RoleAssignments(accObject.getCreatedBy(),accObject.getM365Account(), inputDetails,accObject);

			for(Map<String, String> accO365RoleAssignment : accO365RoleAssignments) {
				// An empty selection keeps every assignment; otherwise an assignment is kept only
				// when its principal GUID is among the selected IDs.
				String principalId = accO365RoleAssignment.get("OBJECT_GUID");
				//Only if objects are selected
				if(!uniqIdList.isEmpty() && !uniqIdList.contains(principalId)) {
					continue;
				}
				HashMap<String, String> enitlementAndObjDetails  = new HashMap();
				JSONObject entitlementDetails= new JSONObject();

				entitlementDetails.put("ASSIGNMENT_ID",accO365RoleAssignment.get("ASSIGNMENT_ID"));
				entitlementDetails.put("IS_PRIVILEGED", accO365RoleAssignment.get("IS_PRIVILEGED"));
				entitlementDetails.put("ROLE_NAME", accO365RoleAssignment.get("ROLE_NAME"));
				entitlementDetails.put("ASSIGNMENT_TYPE", accO365RoleAssignment.get("ASSIGNMENT_TYPE"));
				entitlementDetails.put("DOMAIN_NAME", accObject.getM365Account());
				entitlementDetails.put("DIRECTORY_SCOPE_ID", accO365RoleAssignment.get("DIRECTORY_SCOPE_ID"));
				entitlementDetails.put("OBJECT_NAME", accO365RoleAssignment.get("OBJECT_NAME"));
				enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, accO365RoleAssignment.get("ROLE_TEMPLATE_ID"));
				enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, accO365RoleAssignment.get("OBJECT_GUID"));
				enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
				applicantDetails.add(enitlementAndObjDetails);
			}

		} catch (Exception e) {
			e.printStackTrace();
			applicantDetails.clear();
		}
		return applicantDetails;
	}
	
	/**
	 * Returns null rather than an empty object, so callers must check for null.
	 */
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable,ArrayList<String> uniqIds,Long reqMonitorTaskId,
			ArrayList<String> selectedEntitlementsOnly) {
		return null;
	}
	
	/**
	 * Also returns null here, not an empty list.
	 */
	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId,Long reqMonitorTaskId,
			Integer objectTypeId,String searchTxt,boolean bulkRevoke,Long loginId) {
		return null;
	}
	
}
