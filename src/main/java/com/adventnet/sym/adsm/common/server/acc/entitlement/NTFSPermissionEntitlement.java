/*
 * Stores, reads back and resolves folder permission entitlements. addEntitlementInputsDetails
 * first adds a readable permission string to the permission JSON. It then writes one inputs row
 * per selected folder and one extra row whose NAME is "permissionDetails".
 * getEntitlementInputDetails reverses this: it keeps that row apart from the folder rows and
 * builds a short summary text. getACCRequestEntitlementApplicants reads the same two kinds of
 * input from an AdmpInput and runs report 957 over the joined paths. Each report row becomes an
 * applicant map, with cached owner login ids and inherit flags added.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FolderManagement;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTFSPermissionEntitlement extends ACCEntitlement {

	/**
	 * Rows are only added to dataObject and are not persisted here. Each selectedEntitlements key
	 * goes to VALUE and its mapped value to NAME. Any exception is printed and swallowed, so rows
	 * added before the failure stay in dataObject.
	 */
	public void addEntitlementInputsDetails(DataObject dataObject, Row accToEntitlementRow, JSONObject entitlementDetails) {
		
		try {
			JSONObject selectedFolders	= entitlementDetails.getJSONObject("selectedEntitlements");
			JSONObject permissionDetails	= entitlementDetails.getJSONObject("additionalInput");
			// This mutates permissionDetails in place, so the JSON stored below carries
			// permissionString. It runs before any row is added, so a bad permission id leaves
			// dataObject without any new rows.
			updatePermissionString(permissionDetails);
			Row accEntitlementInputRow;
			for(Iterator<String> iterator = selectedFolders.keys(); iterator.hasNext();) {
				String folderName = iterator.next();
				accEntitlementInputRow = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				accEntitlementInputRow.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
				accEntitlementInputRow.set("NAME", selectedFolders.getString(folderName));
				accEntitlementInputRow.set("VALUE",folderName);
				dataObject.addRow(accEntitlementInputRow);
				}
			
			/**
			 *The following details are other than showing in Entitlement UI are mandatory to run the fileserverpermission reports. 
			 **/
			accEntitlementInputRow = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			accEntitlementInputRow.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
			// The fixed NAME "permissionDetails" is the marker that both
			// getEntitlementInputDetails and getACCRequestEntitlementApplicants use to separate
			// this row from folder rows.
			accEntitlementInputRow.set("NAME", "permissionDetails");
			accEntitlementInputRow.set("VALUE",permissionDetails.toString());
			dataObject.addRow(accEntitlementInputRow);
			
		} catch (Exception e) {
				e.printStackTrace();
		}

	}

	/**
	 * Reads only rows already loaded in dataObject for this mapping id. On any exception it
	 * returns whatever keys were put so far, possibly an empty object.
	 */
	public JSONObject getEntitlementInputDetails(DataObject dataObject, Long entitlementMappingId) {
		JSONObject entitlementDetails = new JSONObject();
		
		try {
			JSONObject entitlementInput = new JSONObject();

			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, 0);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, criteria);
			String selectedObjTxt = "";
			int count = 0;
			boolean showmore = false;
			JSONObject permissionDetails = new JSONObject();
			while(iterator.hasNext()) {
				Row accEntitlementInputRow = iterator.next();
				String name = (String) accEntitlementInputRow.get("NAME");
				String value = (String) accEntitlementInputRow.get("VALUE");
				
				if(name.equalsIgnoreCase("permissionDetails")){
					// This row is parsed back into JSON and kept out of the folder list and the
					// summary count.
					permissionDetails = new JSONObject(value);
					continue;
				}
				// Swaps the columns back, keyed by VALUE with NAME as the value, so the shape
				// matches the selectedEntitlements object that was saved.
				entitlementInput.put(value, name);
				// Only the first five names are joined with commas, and any later row sets
				// showmore. For example, folders A to G give "A,B,C,D,E" with showmore true.
				if(count == 0) {
					selectedObjTxt = name;
				} else if (count < 5) {
					selectedObjTxt += "," + name;
				} else {
					showmore = true;
				}
				count++;
			}
			// A summary longer than 45 characters is cut to 42 and given "...", so it is exactly
			// 45 characters. Because some text is hidden, showmore is also set.
			if (selectedObjTxt.length() > 45) {
				selectedObjTxt = selectedObjTxt.substring(0,42).concat("...");
				showmore = true;
			}
			entitlementDetails.put("isSelected",!entitlementInput.isEmpty());
			entitlementDetails.put("selectedObjList",entitlementInput);
			entitlementDetails.put("selectedObjTxt", selectedObjTxt);
			// If no permissionDetails row exists, the empty JSONObject created above is returned
			// under that key.
			JSONObject additionalInput = fillAdditionalEntitlementInput();
			additionalInput.put("permissionDetails", permissionDetails);
			entitlementDetails.put("additionalInput", additionalInput);
			entitlementDetails.put("showmore", showmore);
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return entitlementDetails;
	}

	/**
	 * Returns one map per report row. If anything fails, the exception is printed and the rows
	 * built so far are returned.
	 */
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput){
		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<HashMap<String, String>>();
		try {
			StringBuffer paths = new StringBuffer();
			String permissionDetails = "";
			// The permissionDetails option is passed to the report on its own, and every other
			// option value joins the comma-separated path list. If there are no folder options,
			// the path is an empty string.
			for(FcOption fcOption :admpInput.getMultipleInput()){
				if(fcOption.getLabel().equalsIgnoreCase("permissionDetails")){
					permissionDetails = fcOption.getValue();
					continue;
				}
				if(paths.length()!=0){
					paths.append(",");
				}
				paths.append(fcOption.getValue());
			}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());
			ArrayList<AdmpInput> inputDetails = new ArrayList<AdmpInput>();
			inputDetails.add(new AdmpInput("path", paths.toString(), false));
			inputDetails.add(new AdmpInput("Level", "0", false));
			inputDetails.add(new AdmpInput("accEntitlementPermissionDetails",permissionDetails, false));
			ArrayList<Map<String, Object>> resultData = ReportHandler.runACCReports(accObject.getCreatedBy(), 957, accObject.getScheduleId(), accObject.getDomainName(),inputDetails, accObject);

			HashMap<String, Long> ownerSidVsLoginId = new HashMap<String, Long>();
			HashMap<String, Long> appliesToVsInheritFlagId = getAppliesToVsInheritFlag();
			for(Map<String, Object> resultRow : resultData){

				HashMap<String, String> enitlementAndObjDetails = new HashMap<String, String>();
				String ownerSid = (String) resultRow.get("OWNER_NAME");
				// Each owner is looked up only once per call. A login id of 0 is cached as null,
				// so the key exists and is not looked up again. Because that null is put into the
				// JSON, NTFSOwner is left out of it.
				if(!ownerSidVsLoginId.containsKey(ownerSid)){
					Long loginId=TechnicianHandler.getAvailableAccountLoginId( ownerSid,(String)DomainUtil.getDomainCacheMgr().getDomainData(accObject.getDomainName()).get("DOMAIN_FLAT_NAME"));
					if (!loginId.equals(0L)) {
						ownerSidVsLoginId.put(ownerSid, loginId);
					} else {
						ownerSidVsLoginId.put(ownerSid, null);
					}					
				}

				JSONObject entitlementDetails = new JSONObject();
				// APPLIES_TO is translated for display through the creator's bundle. The
				// untranslated value is still used for the inherit flag lookup below, because the
				// map keys come straight from the table.
				entitlementDetails.put("APPLIES_TO", rb.getString((String) resultRow.get("APPLIES_TO")));
				entitlementDetails.put("PERMISSION", resultRow.get("PERMISSION"));
				entitlementDetails.put("ACE_TYPE",resultRow.get("ACE_TYPE"));
				entitlementDetails.put("INHERITED_ACE",resultRow.get("INHERITED_ACE"));
				entitlementDetails.put("NTFSOwner",ownerSidVsLoginId.get(ownerSid));
				entitlementDetails.put("INHERIT_TYPE_FLAG", appliesToVsInheritFlagId.get(resultRow.get("APPLIES_TO")));
				enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, (String) resultRow.get("PATH"));
				enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, (String) resultRow.get("OBJECT_GUID"));
				enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
				applicantDetails.add(enitlementAndObjDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return applicantDetails;
	}

	@Override
	public JSONObject getApplicableEntitlement(String detailsTable,ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly) {
		return null;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId( String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) {
		return null;
	}

	@Override
	public JSONObject fillAdditionalEntitlementInput() {
		// Builds fresh permission data on every call, and getEntitlementInputDetails then adds the
		// stored permissionDetails to it.
		return new FolderManagement().getPermissionData();
	}

	/**
	 * Basic and advanced ids are merged into one list of access mask longs. A non-numeric id
	 * throws NumberFormatException, which reaches the caller's catch. A -1 anywhere returns early,
	 * so no permissionString is set.
	 */
	private void updatePermissionString(JSONObject permissionDetails){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<String> basicPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("basicPermissionId").toString()));
		ArrayList<String> advancedPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("advancedPermissionId").toString()));
		ArrayList<Long> accessMaskVals = new ArrayList<Long>();
		for(String id : basicPermissionStrId){
			accessMaskVals.add(Long.parseLong(id));
		}
	
		for(String id : advancedPermissionStrId){
			accessMaskVals.add(Long.parseLong(id));
		}
		
		if(accessMaskVals.contains(-1L)){
			return;
		}
	
		// The masks are resolved for object type "Folder", and each resulting Properties entry
		// gives one ACCESS_MASK_STRING. These strings are joined with ", ", so entries "Read" and
		// "Write" give "Read, Write".
		ArrayList resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, "Folder");
		ArrayList<Properties> permProps = (ArrayList<Properties>)FileServerMgmtUtil.getPropListFromPermVals(resultantMasks, "Folder", rb);
		String permission = "";
		for(Properties permProp : permProps){
			if(permission.equals("")){
				permission += (String) permProp.get("ACCESS_MASK_STRING");
			}
			else{
				permission += ", " + (String) permProp.get("ACCESS_MASK_STRING");
			}
		}
	
		permissionDetails.put("permissionString", permission);
	}


	/**
	 * Maps each APPLIES_TO_STRING to its INHERIT_TYPE_FLAG for rows whose object type is "folder".
	 * If the query fails, the map may be empty, and every INHERIT_TYPE_FLAG looked up from it is
	 * then null.
	 */
	private HashMap<String, Long> getAppliesToVsInheritFlag(){
		HashMap<String, Long> inheritFlagMap = new HashMap<String, Long>();
		try {

			Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder",0);
			DataObject dataObject = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);
			Iterator iterator = dataObject.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				inheritFlagMap.put((String)row.get(UserPermissionsUtil.APPLIES_TO_STRING), (Long)row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return inheritFlagMap;
	}

}
