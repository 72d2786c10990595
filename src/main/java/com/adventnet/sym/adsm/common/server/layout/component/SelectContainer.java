package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * The automation input that picks the container (OU) of an action; the OUs the technician may
 * use for the action are the options.
 */
public class SelectContainer extends FcMultipleSelection {

	private Long actionId = null;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		if (fcComponentJsonObject.has("actionId")) {
			actionId = fcComponentJsonObject.getLong("actionId");
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return super.serializeToJSONObject().put("actionId", actionId);
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public Long getActionId() {
		return actionId;
	}
}
