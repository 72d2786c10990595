/*
 * Stand-in for the vendor's template framework: one component of a template (a named group of
 * inputs that is enabled and visible or not).
 */
package com.manageengine.ads.fw.common.templates;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateComponent {

	public boolean isVisible = true;
	protected boolean enabled = true;
	protected String componentName = "";
	protected ArrayList<TemplateUIComponent> uiComponents = new ArrayList<TemplateUIComponent>();
	protected LayoutDataProvider layoutDataProvider = null;

	public void init(String componentName, boolean enabled, boolean isVisible, LayoutDataProvider layoutDataProvider) {
		this.componentName = componentName;
		this.enabled = enabled;
		this.isVisible = isVisible;
		this.layoutDataProvider = layoutDataProvider;
	}

	public void addUIComponent(TemplateUIComponent uiComponent) {
		uiComponent.layoutDataProvider = layoutDataProvider;
		uiComponents.add(uiComponent);
	}

	public String getComponentName() {
		return componentName;
	}

	public ArrayList<TemplateUIComponent> getAllUIComponents() {
		return uiComponents;
	}

	public LayoutDataProvider getLayoutDataProvider() {
		return layoutDataProvider;
	}

	/**
	 * The value of a one-input component; for more inputs a JSON object of parameter to value.
	 */
	public String getValue() {
		if (uiComponents.size() == 1) {
			return uiComponents.get(0).getValue();
		}
		JSONObject values = new JSONObject();
		for (TemplateUIComponent uiComponent : uiComponents) {
			values.put(uiComponent.paramName, uiComponent.getValue());
		}
		return values.toString();
	}

	public boolean isEmptyValue() {
		for (TemplateUIComponent uiComponent : uiComponents) {
			if (uiComponent.getValue() != null && !uiComponent.getValue().equals("")) {
				return false;
			}
		}
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("componentName", componentName);
		json.put("isEnabled", enabled);
		json.put("isVisible", isVisible);
		JSONArray inputs = new JSONArray();
		for (TemplateUIComponent uiComponent : uiComponents) {
			inputs.put(uiComponent.toJSON());
		}
		json.put("uiComponents", inputs);
		return json;
	}
}
