package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A table popup that browses a hierarchy such as file-server folders and shares: the rows of one
 * level, plus the object types the user may open to go one level down.
 */
public class PopupExplorerDataModel extends PopupTableDataModel {

	private ArrayList<String> browsableTypes = new ArrayList<String>();

	public void setBrowsableTypes(ArrayList<String> browsableTypes) {
		this.browsableTypes = browsableTypes;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = super.toJSONObject();
		jsonObject.put("browsableTypes", browsableTypes);
		return jsonObject;
	}
}
