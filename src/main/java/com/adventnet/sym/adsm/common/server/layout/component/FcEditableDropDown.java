package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * A drop-down whose value may also be typed: the typed value wins over the selected option.
 */
public class FcEditableDropDown extends FcDropDown {

	private String userTypedValue = null;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		userTypedValue = fcComponentJsonObject.has("userTypedValue") ? fcComponentJsonObject.getString("userTypedValue") : null;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = super.serializeToJSONObject();
		if (userTypedValue != null) {
			json.put("userTypedValue", userTypedValue);
		}
		return json;
	}

	/**
	 * The typed value, else the value of the (last) selected option, else "".
	 */
	public String getUserTypedValue() {
		if (userTypedValue != null && !userTypedValue.equals("")) {
			return userTypedValue;
		}
		String value = "";
		for (FcOption option : getFcOptionList()) {
			if (option.getIsSelected()) {
				value = option.getValue();
			}
		}
		return value;
	}
}
