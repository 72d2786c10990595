package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * The automation input that picks group attributes for a group workflow action (the action of
 * the task); the attributes are the options.
 */
public class GroupAttribute extends FcMultipleSelection {

	private Long groupWFActionId = null;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		if (fcComponentJsonObject.has("groupWFActionId")) {
			groupWFActionId = fcComponentJsonObject.getLong("groupWFActionId");
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return super.serializeToJSONObject().put("groupWFActionId", groupWFActionId);
	}

	public void setGroupWFActionId(Long groupWFActionId) {
		this.groupWFActionId = groupWFActionId;
	}

	public Long getGroupWFActionId() {
		return groupWFActionId;
	}
}
