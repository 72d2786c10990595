/*
 * Keeps the entries picked in a pop-up as one JSON array and moves them between the component
 * JSON, a stored rule value and the AdmpInput list. init and fillMgmtRuleValue replace the array.
 * serializeToJSONObject, getAdmpInputList and hasEmptyValue only read it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the workflow rule fields whose values are picked in a pop-up: the picked entries
 * ({"value", "label"}) as "multipleInput".
 */
public class WFPopUpFields extends Component {

	/**
	 * Each assignment in this class falls back to a new empty array, so the field is never null
	 * here and length() in hasEmptyValue cannot throw.
	 */
	protected JSONArray multipleInput = new JSONArray();

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		JSONArray input = fcComponentJsonObject.optJSONArray("multipleInput");
		multipleInput = input == null ? new JSONArray() : input;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("multipleInput", multipleInput);
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		// Only the first entry of "fieldValues" is read, e.g.
		// {"fieldValues":[{"multipleInput":[...]}]}. With no entries the current picks stay.
		JSONArray values = valueObj.optJSONArray("fieldValues");
		if (values != null && values.length() > 0) {
			JSONArray input = values.getJSONObject(0).optJSONArray("multipleInput");
			multipleInput = input == null ? new JSONArray() : input;
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
		try {
			// All picks go in one AdmpInput flagged isMultiple, with an empty value and name, so
			// they travel under "multipleInput". If building it throws, the list is returned
			// empty.
			inputs.add(new AdmpInput(new JSONObject().put("isMultiple", "true").put("value", "").put("name", "").put("multipleInput", multipleInput)));
		} catch (Exception e) {
			logg.log(java.util.logging.Level.INFO, "Pop-up values not converted", e);
		}
		return inputs;
	}

	@Override
	public boolean hasEmptyValue() {
		return multipleInput.length() == 0;
	}
}
