/*
 * Carries the tab list for a role-permissions popup and turns it into JSON. An action id, a popup
 * data model id and a workflow-actions flag are only stored and read back through their accessors.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public class ADMPRolePermissionsDataModel implements DataModel {
    private Long tabActionId;
    private Long pdmId;
    private ArrayList tabs;
    private boolean includeWorkFlowActions = false;
    private ArrayList tabRoleList;

    public Long getTabActionId() {
        return tabActionId;
    }
    public void setTabActionId(Long tabRoleId) {
        tabActionId = tabRoleId;
    }
    public void setPopupDataModelId(Long pdmId) {
        this.pdmId = pdmId;
    }
    public Long getPopupDataModelId() {
        return pdmId;
    }
    public ArrayList getTabRoleList() {
        return tabRoleList;
    }
    public ArrayList getTabs() {
        return tabs;
    }
    public void setTabs(ArrayList tabs) {
        this.tabs = tabs;
    }
    public void setIncludeWorkFlowActions(boolean includeWorkFlowActions) {
        this.includeWorkFlowActions = includeWorkFlowActions;
    }
    public boolean getIncludeWorkFlowActions() {
        return includeWorkFlowActions;
    }

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Only the tabs list is serialised; if conversion throws, the trace is printed and an
			// object without a "tabs" key is returned.
			jsonObject.put("tabs", FcJSONUtility.listToJSONArray(tabs));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return jsonObject;
	}
	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		// Gives null, so toJSONObject is the only JSON output of this model.
		return null;
	}

}
