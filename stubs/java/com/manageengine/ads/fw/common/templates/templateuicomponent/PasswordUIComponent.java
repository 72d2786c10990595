/*
 * Stand-in for the vendor's template framework: the password input. Its value is a JSON object of
 * password choice to {"isSelected", ...}.
 */
package com.manageengine.ads.fw.common.templates.templateuicomponent;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import org.json.JSONObject;

public class PasswordUIComponent extends TemplateUIComponent {

	/**
	 * An empty stored value becomes an empty choice object.
	 */
	@Override
	public void setValue(DataObject dataObject) {
		if (value == null || value.trim().equals("") || !value.trim().startsWith("{")) {
			value = new JSONObject().toString();
		}
	}
}
