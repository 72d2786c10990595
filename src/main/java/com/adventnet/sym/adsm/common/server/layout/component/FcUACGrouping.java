/*
 * Turns userAccountControl into a three-way state: 0 when nothing is chosen, 1 for enabled and 2
 * for disabled. setValuesFromAD derives the state from the directory and stores it in a cloned
 * field in the data container. It takes the state into the form only when showADValue is set and
 * no choice has been made.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The account-disabled flag of userAccountControl as a choice: 1 enabled, 2 disabled, 0 not set.
 */
public class FcUACGrouping extends Component {

	/** the ACCOUNTDISABLE bit of userAccountControl */
	private static final int ACCOUNT_DISABLE = 2;

	/**
	 * 0 means no choice, and it is what hasEmptyValue tests.
	 */
	private Integer accountDisabledValue = 0;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		accountDisabledValue = fcComponentJsonObject.optInt("accountDisabledValue", 0);
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("accountDisabledValue", accountDisabledValue);
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		Object value = valuesList.get("userAccountControl");
		if (value instanceof ArrayList) {
			// A list value contributes its first entry, and an empty list counts as no value.
			value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
		}
		if (value == null) {
			return;
		}
		// Non-numeric text throws NumberFormatException here.
		int uac = Integer.parseInt(value.toString().trim());
		// Only the disable bit is tested: 514 & 2 = 2 gives 2 (disabled), while 512 & 2 = 0 gives
		// 1 (enabled).
		int adValue = (uac & ACCOUNT_DISABLE) != 0 ? 2 : 1;
		FcLayoutField adField = fcLayoutField.clone();
		((FcUACGrouping) adField.getIComponent()).accountDisabledValue = adValue;
		adDataContainer.put(adField.getFieldId(), adField);
		// A choice of 1 or 2 already made in the form is never overwritten by the directory value.
		if (showADValue && accountDisabledValue == 0) {
			accountDisabledValue = adValue;
		}
	}

	@Override
	public boolean hasEmptyValue() {
		return accountDisabledValue == null || accountDisabledValue == 0;
	}

	public Integer getAccountDisabledValue() {
		return accountDisabledValue;
	}
}
