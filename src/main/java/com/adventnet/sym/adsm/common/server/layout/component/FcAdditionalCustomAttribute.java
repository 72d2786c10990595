package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import org.json.JSONObject;

/**
 * A custom attribute added to a template: a single-line value for the custom field it stands
 * for (exactFieldId, the field whose attribute it sets).
 */
public class FcAdditionalCustomAttribute extends FcSingleLine {

	private Long exactFieldId = null;

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
		if (fcComponentJsonObject.has("exactFieldId")) {
			exactFieldId = fcComponentJsonObject.getLong("exactFieldId");
		} else if (exactFieldId == null) {
			exactFieldId = fcLayoutField.getFieldId();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = super.serializeToJSONObject();
		json.put("exactFieldId", exactFieldId);
		return json;
	}

	public Long getExactFieldId() {
		return exactFieldId;
	}
}
