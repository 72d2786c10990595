package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Base of the management handlers: the category they serve and the attribute rows read for it.
 * Categories without mail sub-tabs select none and drop nothing.
 */
public abstract class FcMgmtHandler implements IMgmtHandler {

	/**
	 * The table of the directory attributes the fields map to.
	 */
	public static final String ATTRIB_TABLE = "ADSMAttributeDetails";

	protected Long templateCategoryId = null;

	/**
	 * FcTemplateCategoryToFields joined with FcFieldToAttributes, ATTRIB_TABLE and
	 * ADSMExtendedAttributeDetails for templateCategoryId.
	 */
	protected DataObject fieldsToAttribDataObj = null;

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	@Override
	public void updateFieldsAttributes(FcFormDataContainer fromClientData) {
		updateFieldsAttributes(fromClientData, false, null);
	}

	@Override
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData) {
		updateFieldValuesToAttributes(fromClientData, null);
	}

	@Override
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fromClientData, Properties prop) {
		return new JSONObject();
	}

	@Override
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean isUserData) {
		return new JSONObject();
	}

	@Override
	public void removeUnSelectedSubTabFields(FcFormDataContainer fromClientData, JSONObject selectedSubTabDetails) {
	}
}
