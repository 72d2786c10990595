package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFFolderSelectionPopup extends WFPopUpFields {

    /**
     * Check whether current value matches with the selected value.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId, Hashtable requestdetails, String PropertyName, AdventNetResourceBundle rb) {

        try {
            ArrayList<Long> requestActionIds = (ArrayList) requestdetails.get("requestActionIds");
            // The condition applies only when the request carries at least one id from
            // FSM_ACTIONS_IDS. A missing "requestActionIds" entry throws and ends in false.
            if (Collections.disjoint(requestActionIds, Arrays.asList(WorkFlowUtil.FSM_ACTIONS_IDS))) {
                return false;     // no sub actions selected, simply condition is not satisfied
            }
            ArrayList<String> selectedFolders = (ArrayList) requestdetails.get(PropertyName);
            if (selectedFolders == null) {
                return false;     // no folders are selected, simply condition is not satisfied
            }
            //...............Construct the Value list ...................//
            JSONArray multipleInput = (JSONArray) valueObj.get("multipleInput");
            int multipleInputLength = multipleInput.length();
            ArrayList<String> foldersList = new ArrayList<String>();
            for (int i = 0; i < multipleInputLength; i++) {
                JSONObject multipleInputRow = (JSONObject) multipleInput.get(i);
                String folderStr = (String) multipleInputRow.get("label");
                // Each label is itself a JSON object string whose keys are the configured folder
                // paths; its values are ignored. For example, a label {"A":1,"B":2} adds A and B.
                JSONObject folderObj = new JSONObject(folderStr);
                Iterator<String> keys = folderObj.keys();
                while (keys.hasNext()) {
                    foldersList.add(keys.next());
                }
            }
            // Sorting does not change any result below. selectedFolders is the caller's list from
            // requestdetails and is reordered in place.
            Collections.sort(foldersList);
            Collections.sort(selectedFolders);
            switch (matchCriteriaId) {
                // With no configured folders, id 1 is true and id 2 is false.
                case 1: // selected folders contain every configured folder
                    return selectedFolders.containsAll(foldersList);

                case 2: // selected folders miss at least one configured folder
                    return !selectedFolders.containsAll(foldersList);

                // Matching is by whole path segments, so "C:\Data2" does not count as lying under a
                // configured "C:\Data".
                case 3: // some selected folder lies under a configured folder
                    for (String selected : selectedFolders) {
                        if (foldersList.stream().anyMatch(folder -> liesUnder(selected, folder))) {
                            return true;
                        }
                    }
                    return false;

                case 4: // no selected folder lies under a configured folder
                    for (String selected : selectedFolders) {
                        if (foldersList.stream().anyMatch(folder -> liesUnder(selected, folder))) {
                            return false;
                        }
                    }
                    return true;

                default:
                    break;
            }
        }
        catch (Exception e) {
            // Any missing key, bad cast or bad label JSON makes every id return false, including 2
            // and 4.
            e.printStackTrace();
            //If exception return false
            return false;
        }
        // Ids other than 1 to 4 return false.
        return false;
    }

    private static boolean liesUnder(String selected, String folder) {
        if (folder.isEmpty() || selected.equals(folder) || folder.endsWith("\\") || folder.endsWith("/")) {
            return selected.startsWith(folder);
        }
        return selected.startsWith(folder + "\\") || selected.startsWith(folder + "/");
    }
}
