package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONObject;

/**
 * The GPO settings popup: the tree level or search result that the data source built, sent as it
 * is.
 */
public class GPOSettingsDataModel implements DataModel {

	private JSONObject resultData = null;

	public void setResultData(JSONObject resultData) {
		this.resultData = resultData;
	}

	/**
	 * Empty when the data source could not build a result.
	 */
	@Override
	public JSONObject toJSONObject() {
		return resultData != null ? resultData : new JSONObject();
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
