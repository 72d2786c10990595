/*
 * Turns Microsoft 365 enterprise-application assignments into access-certification applicant rows.
 * Only the applicant method does work: it gets assignments for the chosen applications from the
 * Microsoft 365 handler and keeps those whose principals are in the campaign's selection. The
 * other two overrides return null.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class M365ApplicationEntitlement extends ACCEntitlement {
	/**
	 * Produces one map per assignment, with the application id as RESOURCE_ID, the principal GUID
	 * as OBJECT_ID and ENTITLEMENT_DETAILS JSON holding assignment, application, object, account
	 * and owner data.
	 */
	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject,
			                                                                     AdmpInput admpInput) {
		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<HashMap<String,String>>();
		try {
			ArrayList enterpriseApplicationIds = new ArrayList<Object>();
			// The chosen application ids come from the multi-input option values and are passed to
			// the handler under "applicationIds".
			for(FcOption fcOption : admpInput.getMultipleInput()) {
				enterpriseApplicationIds.add(fcOption.getValue());
			}
			HashMap inputDetails = new HashMap();
			inputDetails.put("applicationIds",enterpriseApplicationIds);
			Set<String> uniqIdList = new HashSet<String>(accObject.getSelectedObjectIdList());
			ArrayList<Map<String,String>> accO365ApplicationAssignments = O365MgmtHandler.getACCO365ApplicationAssignments(accObject.getCreatedBy(),accObject.getM365Account(),inputDetails,accObject);
			for(Map<String,String> accO365ApplicationAssignment : accO365ApplicationAssignments) {
				
				String principalId = accO365ApplicationAssignment.get("OBJECT_GUID");
				// An empty selection keeps every principal; otherwise, with selection {u1}, any
				// assignment held by u2 is dropped.
				if(!uniqIdList.isEmpty() && !uniqIdList.contains(principalId)) {
					continue;
				}
				String ownerGuids = accO365ApplicationAssignment.get("OWNER_GUIDS");
				JSONObject entitlementDetails = new JSONObject();
				entitlementDetails.put("ASSIGNMENT_ID", accO365ApplicationAssignment.get("ASSIGNMENT_ID"));
				entitlementDetails.put("APPLICATION_NAME", accO365ApplicationAssignment.get("APPLICATION_NAME"));
				entitlementDetails.put("OBJECT_NAME", accO365ApplicationAssignment.get("OBJECT_NAME"));
				entitlementDetails.put("DOMAIN_NAME", accObject.getM365Account());
				// Owner GUIDs are copied into the JSON as the single string received.
				entitlementDetails.put("M365AppOwners",ownerGuids);
				HashMap<String,String> enitlementAndObjDetails = new HashMap<>();
				enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, accO365ApplicationAssignment.get("APPLICATION_ID"));
				enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, accO365ApplicationAssignment.get("OBJECT_GUID"));
				enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
				applicantDetails.add(enitlementAndObjDetails);
			}
		}
		catch(Exception exp) {
			exp.printStackTrace();
			// Clearing on error means callers get an empty list, never a partial one.
			applicantDetails.clear();
		}
		return applicantDetails;
	}

	@Override
	public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId,
			                                   ArrayList<String> selectedEntitlementsOnly) {
		return null;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId,
																				Integer objectTypeId, String searchTxt,
																				boolean bulkRevoke, Long loginId) {
		return null;
	}
}
