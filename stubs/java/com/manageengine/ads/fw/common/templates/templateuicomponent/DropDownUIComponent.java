/*
 * Stand-in for the vendor's template framework: a drop-down input, its choices ({"CLIENT_VALUE",
 * "SERVER_VALUE"}) from the "options" property unless a product component gives them.
 */
package com.manageengine.ads.fw.common.templates.templateuicomponent;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropDownUIComponent extends TemplateUIComponent {

	protected JSONArray selectFields = new JSONArray();

	@Override
	public void setValue(DataObject dataObject) {
		try {
			selectFields = getSelectFields(dataObject);
		} catch (Exception e) {
			selectFields = new JSONArray();
		}
	}

	protected JSONArray getSelectFields(DataObject dataObject) throws Exception {
		Object options = uiComponentProperties.get("options");
		if (options instanceof Collection) {
			return new JSONArray((Collection) options);
		}
		return options == null ? new JSONArray() : new JSONArray(options.toString());
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("selectFields", selectFields);
		return json;
	}
}
