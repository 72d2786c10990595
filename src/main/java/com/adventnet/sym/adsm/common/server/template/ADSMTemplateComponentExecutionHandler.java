package com.adventnet.sym.adsm.common.server.template;

import com.manageengine.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.manageengine.ads.fw.common.templates.LayoutDataProvider;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns what a technician submitted for a template into its component container: the stored
 * template, read for the technician and domain of the layout data provider, with the submitted
 * input values put over it.
 */
public class ADSMTemplateComponentExecutionHandler {

	/** inputs whose values depend on the domain the template is used in */
	private static final String[] DOMAIN_SPECIFIC_PARAMS = {"Domain"};

	private final ADSMTemplate template = new ADSMTemplate();

	public LayoutDataProvider getLayoutDataProvider() {
		return template.getLayoutDataProvider();
	}

	/**
	 * uiComponents: [{"componentName", "paramName", "value"}, ...] as submitted.
	 */
	public ADSTemplateComponentContainer convertExecutionDataToComponentContainer(JSONArray uiComponents, Long templateId) throws Exception {
		template.init(templateId);
		template.applyFieldValues();
		ADSTemplateComponentContainer container = template.getTemplateComponentContainer();
		for (int i = 0; i < uiComponents.length(); i++) {
			JSONObject submitted = uiComponents.getJSONObject(i);
			TemplateComponent component = container.get(submitted.optString("componentName"));
			if (component == null) {
				continue;
			}
			for (TemplateUIComponent uiComponent : component.getAllUIComponents()) {
				if (uiComponent.paramName != null && uiComponent.paramName.equals(submitted.optString("paramName"))) {
					uiComponent.value = submitted.optString("value", "");
				}
			}
		}
		return container;
	}

	/**
	 * The domain-specific inputs of the user's values take the template's (read for the new
	 * domain), as the user's were chosen for another domain.
	 */
	public static void resetDomainSpecificFields(ADSTemplateComponentContainer userValueContainer, ADSTemplateComponentContainer templateValueContainer) {
		for (TemplateComponent templateComponent : templateValueContainer.values()) {
			TemplateComponent userComponent = userValueContainer.get(templateComponent.getComponentName());
			if (userComponent == null) {
				continue;
			}
			for (TemplateUIComponent templateInput : templateComponent.getAllUIComponents()) {
				if (!java.util.Arrays.asList(DOMAIN_SPECIFIC_PARAMS).contains(templateInput.paramName)) {
					continue;
				}
				for (TemplateUIComponent userInput : userComponent.getAllUIComponents()) {
					if (templateInput.paramName.equals(userInput.paramName)) {
						userInput.value = templateInput.value;
					}
				}
			}
		}
	}
}
