package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONObject;

/**
 * The model of a popup: created by the class name in ADSMObjectViewModel, filled by a data source
 * and sent to the client as JSON.
 */
public interface DataModel {

	public JSONObject toJSONObject();

	public JSONObject convertToJSONObject(Boolean showAllObjects);
}
