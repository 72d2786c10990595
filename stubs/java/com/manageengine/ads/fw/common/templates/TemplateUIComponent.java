/*
 * Stand-in for the vendor's template framework: one input of a template component (a parameter
 * with its value, visibility, display properties and client-side widget).
 */
package com.manageengine.ads.fw.common.templates;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.HashMap;

import org.json.JSONObject;

public class TemplateUIComponent {

	public String paramName = null;
	public String value = "";
	public boolean isVisible = true;
	public AdventNetResourceBundle rb = null;
	public HashMap uiComponentProperties = new HashMap();
	public LayoutDataProvider layoutDataProvider = null;
	public String emberComponent = "";

	/**
	 * Reads the ADSTemplateUIComponent row of the id from dataObject: its parameter name, stored
	 * value, visibility, properties (JSON) and widget.
	 */
	public void init(DataObject dataObject, Long uiComponentId) throws Exception {
		rb = ResourceBundleMgr.getInstance().getBundle();
		Row row = dataObject.getRow("ADSTemplateUIComponent", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSTemplateUIComponent", "UI_COMPONENT_ID"), uiComponentId, com.adventnet.ds.query.QueryConstants.EQUAL));
		if (row == null) {
			return;
		}
		paramName = (String) row.get("PARAM_NAME");
		isVisible = !Boolean.FALSE.equals(row.get("IS_VISIBLE"));
		emberComponent = row.get("EMBER_COMPONENT") == null ? "" : (String) row.get("EMBER_COMPONENT");
		String properties = (String) row.get("PROPERTIES");
		if (properties != null && !properties.equals("")) {
			uiComponentProperties = new HashMap(new JSONObject(properties).toMap());
		}
		setValue(dataObject, row);
	}

	private void setValue(DataObject dataObject, Row row) throws Exception {
		value = row.get("VALUE") == null ? "" : (String) row.get("VALUE");
		setValue(dataObject);
	}

	/**
	 * Settles the value against the template's data (the stored value stays by default).
	 */
	public void setValue(DataObject dataObject) {
	}

	public String getValue() {
		return value;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("paramName", paramName);
		json.put("value", value);
		json.put("isVisible", isVisible);
		json.put("emberComponent", emberComponent);
		json.put("properties", new JSONObject(uiComponentProperties));
		return json;
	}
}
