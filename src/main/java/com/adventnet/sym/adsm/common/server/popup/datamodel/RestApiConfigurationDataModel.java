/*
 * A holder filled through its four setters and read by toJSONObject, which puts the two column
 * arrays under their own keys as given and turns each chosen-id set into a JSON array.
 * convertToJSONObject gives null.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST API column configuration popup: every attribute that can be searched on or shown, and
 * the ids of those the search profile has chosen.
 */
public class RestApiConfigurationDataModel implements DataModel {

	/**
	 * The fields start empty, so one whose setter is never called is sent as an empty array rather
	 * than left out.
	 */
	private JSONArray searchColumns = new JSONArray();
	private JSONArray displayColumns = new JSONArray();
	/**
	 * These are hash sets, so the order of the ids in the arrays sent to the client is not
	 * defined.
	 */
	private HashSet selectedSearchColumns = new HashSet();
	private HashSet selectedDisplayColumns = new HashSet();

	public void setSearchColumns(JSONArray searchColumns) {
		this.searchColumns = searchColumns;
	}

	public void setDisplayColumns(JSONArray displayColumns) {
		this.displayColumns = displayColumns;
	}

	public void setSelectedSearchColumns(HashSet selectedSearchColumns) {
		this.selectedSearchColumns = selectedSearchColumns;
	}

	public void setSelectedDisplayColumns(HashSet selectedDisplayColumns) {
		this.selectedDisplayColumns = selectedDisplayColumns;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("searchColumns", searchColumns);
		jsonObject.put("displayColumns", displayColumns);
		jsonObject.put("selectedSearchColumns", new JSONArray(selectedSearchColumns));
		jsonObject.put("selectedDisplayColumns", new JSONArray(selectedDisplayColumns));
		return jsonObject;
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
