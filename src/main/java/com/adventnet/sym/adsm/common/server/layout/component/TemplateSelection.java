package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONObject;

/**
 * The automation input that picks a template of a category (the category of the task); the
 * templates are the options, the picked one selected.
 */
public class TemplateSelection extends FcMultipleSelection {

	private Long templateCategoryId = null;

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		if (fcComponentJsonObject.has("templateCategoryId")) {
			templateCategoryId = fcComponentJsonObject.getLong("templateCategoryId");
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return super.serializeToJSONObject().put("templateCategoryId", templateCategoryId);
	}

	public void setTemplateCategoryId(Long templateCategoryId) {
		this.templateCategoryId = templateCategoryId;
	}

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}
}
