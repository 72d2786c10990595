package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONObject;

/**
 * A popup listing reports; PopupManager fills it through the data source's fillTableDataModel. No
 * data source in the product fills it with rows yet.
 */
public class ReportsDataModel implements DataModel {

	@Override
	public JSONObject toJSONObject() {
		return new JSONObject();
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
