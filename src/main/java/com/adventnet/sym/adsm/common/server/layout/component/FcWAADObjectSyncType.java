package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * How a Microsoft 365 object is created: 1 through directory synchronization (the tenant syncs
 * the AD object), 2 directly in the cloud.
 */
public class FcWAADObjectSyncType extends Component {

	private int selectionType = 2;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		selectionType = fcComponentJsonObject.optInt("selectionType", selectionType);
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("selectionType", selectionType);
	}

	@Override
	public boolean hasEmptyValue() {
		return false;
	}

	@Override
	public Object getValueForValidation() {
		return String.valueOf(selectionType);
	}

	public void setSelectionType(int selectionType) {
		this.selectionType = selectionType;
	}
}
