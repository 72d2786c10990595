/*
 * Base type for entitlement implementations, which ACCEntitlementAction loads by class name.
 * Subclasses supply the applicant, applicable-entitlement and revoke lookups. The shared methods
 * move the user's selected entitlement inputs both ways between JSON and input-table rows.
 * addEntitlementInputsDetails writes the rows. getEntitlementInputDetails reads them back into a
 * display summary with a truncated text and a "show more" list.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class ACCEntitlement {
	
    public abstract ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject request, AdmpInput inputDetails);

    public abstract JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly);

    public abstract ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId);

    /**
     * Adds one input row per key of "selectedEntitlements": the key becomes VALUE and its string
     * becomes NAME. A missing "selectedEntitlements" is only printed, and no rows are added.
     */
    public void addEntitlementInputsDetails(DataObject dataObject, Row accToEntitlementRow, JSONObject entitlementDetails) {
        try {
            JSONObject selectedObjs = entitlementDetails.getJSONObject("selectedEntitlements");
            Iterator<String> guids = selectedObjs.keys();
            while (guids.hasNext()) {
                String guid = guids.next();

                Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
                row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
                row.set("NAME", selectedObjs.getString(guid));
                row.set("VALUE", guid);
                dataObject.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for text that parses as a JSON object. Null, blank, or JSON array text
     * returns false.
     */
    public static boolean isValidJson(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }

        try {
            new JSONObject(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Filters rows already in the given data object rather than querying again. With no matching
     * rows, the result has isSelected false and an empty text.
     */
    public JSONObject getEntitlementInputDetails(DataObject dataObject, Long entitlementMappingId) {
        JSONObject entitlementDetails = new JSONObject();
        try {
            JSONObject entitlementInput = new JSONObject();
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, 0));
            String selectedObjTxt = "";
            ArrayList<String> showmoreList = new ArrayList<>();
            int count = 0;
            boolean showmore = false;
            while (iterator.hasNext()) {
                Row accEntitlementInputRow = iterator.next();
                String name = (String) accEntitlementInputRow.get("NAME");
                String value = (String) accEntitlementInputRow.get("VALUE");
                Boolean isJSONObject = isValidJson(name);
                // A NAME holding a JSON object is stored whole under its VALUE, and one of its
                // keys is used as the display name. An empty object makes keys.next() throw, which
                // leaves the returned object empty.
                if (isJSONObject) {
                    JSONObject obj = new JSONObject(name);
                    entitlementInput.put(value, obj);
                    Iterator<String> keys = obj.keys();
                    name = keys.next();
                    showmoreList.add(name);
                } else {
                    entitlementInput.put(value, name);
                    showmoreList.add(name);
                }
                // For handling text display ...Show more.....
                if (count == 0) {
                    selectedObjTxt = name;
                } else if (count < 5) {
                    selectedObjTxt = selectedObjTxt + ',' + name;
                } else {
                    showmore = true;
                }
                count++;
            }
            // Caps the text at 45 characters: 42 kept plus "...". showmoreList still holds every
            // name in full.
            if (selectedObjTxt.length() > 45) {
                selectedObjTxt = selectedObjTxt.substring(0, 42).concat("...");
                showmore = true;
            }
            entitlementDetails.put("isSelected", !entitlementInput.isEmpty());
            entitlementDetails.put("selectedObjList", entitlementInput);
            entitlementDetails.put("selectedObjTxt", selectedObjTxt);
            entitlementDetails.put("showmore", showmore);
            entitlementDetails.put("showmoreList", showmoreList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entitlementDetails;
    }

    /**
     * The default adds no extra input and returns a new empty object each call.
     */
    public JSONObject fillAdditionalEntitlementInput() {
        return new JSONObject();
    }
}
