/*
 * Holds one field of a layout: its settings, read either from stored FcLayoutFields and FcFields
 * rows or from the JSON the client sends back, and written out again by serializeToJSONObject. The
 * layout-wide values (layout id, resource bundle, domain, Microsoft 365 account details) are
 * copied from the FcLayout when a layout is given. Each construction path ends by creating the
 * component for componentId and letting it read its values, either from its data table or from
 * JSON. The component later fills this field's attribute list for the directory write and for
 * audit display. clone gives a copy whose component and attributes are separate from this field's.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of a layout: the FcLayoutFields row (its place in the layout and the flags the
 * template sets on it), the FcFields row (what the field is), the component that holds its value
 * and the directory attributes the value goes to. The component is created from the class the
 * FcComponents row of the field's component id names (DATA_PROVIDER_CLASS).
 */
public class FcLayoutField implements Cloneable {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private Long layoutFieldId = null;
	private Long layoutId = null;
	private Long fieldId = null;
	private Long componentId = null;
	private Long parentFieldId = null;
	private Integer iamAppId = null;
	private Long actionId = null;
	private String fieldName = "";
	private Integer displayOrder = 0;
	private boolean isHidden = false;
	private boolean isReadOnly = false;
	private boolean isMandatory = false;
	private boolean isCustomField = false;
	private boolean isClearInADIfEmpty = false;
	/**
	 * Kept as an int, not a boolean, and defaults to 0 when the row or the JSON has no value.
	 */
	private int isEnabledForBulkModification = 0;
	private int adDataLevel = 0;
	private String defaultValue = null;
	/**
	 * These four flags start as shown and change only through their setters; serializeToJSONObject
	 * writes only isAuthorized, so init leaves the other three at their defaults.
	 */
	private boolean isAuthorized = true;
	private boolean isComponentLevelAuthorized = true;
	private boolean isAvailableInTemplate = true;
	private boolean isTemplateData = false;
	private String domainName = null;
	private String m365AccountName = "";
	private boolean m365AccDiffers = false;
	private boolean m365WFMode = false;
	private AdventNetResourceBundle rb = null;
	private ArrayList<FcLayoutField> childFieldArr = new ArrayList<FcLayoutField>();
	private ArrayList<FcAttributes> fcAttributeList = new ArrayList<FcAttributes>();
	private IComponent iComponent = null;

	public FcLayoutField() {
	}

	/**
	 * A field of a stored layout: the FcLayoutFields row and the FcFields row of its field id
	 * (either may be null). The component is created and read from its layout data table.
	 */
	public FcLayoutField(Row layoutFieldRow, Row fieldRow, FcLayout layout) {
		// Layout details come first, so a layout row read below overrides the layout id with its
		// own LAYOUT_ID.
		setLayoutDetails(layout);
		if (fieldRow != null) {
			initFieldRow(fieldRow);
		}
		if (layoutFieldRow != null) {
			layoutFieldId = (Long) layoutFieldRow.get("LAYOUT_FIELD_ID");
			layoutId = (Long) layoutFieldRow.get("LAYOUT_ID");
			fieldId = (Long) layoutFieldRow.get("FIELD_ID");
			// A component set on the layout row replaces the DEFAULT_COMPONENT_ID taken from the
			// FcFields row; a null one keeps that default.
			if (layoutFieldRow.get("COMPONENT_ID") != null) {
				componentId = (Long) layoutFieldRow.get("COMPONENT_ID");
			}
			displayOrder = intValue(layoutFieldRow.get("DISPLAY_ORDER"), 0);
			isHidden = boolValue(layoutFieldRow.get("IS_HIDDEN"));
			isReadOnly = boolValue(layoutFieldRow.get("IS_READONLY"));
			isMandatory = boolValue(layoutFieldRow.get("IS_MANDATORY"));
			isClearInADIfEmpty = boolValue(layoutFieldRow.get("IS_CLEAR_IN_AD_IF_EMPTY"));
			isEnabledForBulkModification = intValue(layoutFieldRow.get("IS_ENABLED_FOR_BULK_MODIFICATION"), 0);
			adDataLevel = intValue(layoutFieldRow.get("AD_DATA_LEVEL"), 0);
			defaultValue = (String) layoutFieldRow.get("DEFAULT_VALUE");
		}
		// Must run last, because the component is given this field and is looked up by
		// componentId. Null makes it read its stored layout data.
		createComponent(null);
	}

	/**
	 * A field of the default layout of a category, which has no layout row: the FcFields row
	 * alone, with the component left at its defaults (it reads no layout data row).
	 */
	public FcLayoutField(Row fieldRow, FcLayout layout) {
		setLayoutDetails(layout);
		initFieldRow(fieldRow);
		// An empty JSON object, not null, picks the init(this, json) path, so the component reads
		// nothing from the table.
		createComponent(new JSONObject());
	}

	private void initFieldRow(Row fieldRow) {
		fieldId = (Long) fieldRow.get("FIELD_ID");
		componentId = (Long) fieldRow.get("DEFAULT_COMPONENT_ID");
		parentFieldId = (Long) fieldRow.get("PARENT_FIELD_ID");
		Object value = fieldRow.get("IAMAPP_ID");
		// The id may come back as any Number type; it is narrowed to an Integer to match the
		// FcLayoutConstants ids.
		iamAppId = value == null ? null : ((Number) value).intValue();
		actionId = (Long) fieldRow.get("ACTION_ID");
		// A null name becomes "", which serializeToJSONObject treats as having no display name to
		// look up.
		fieldName = fieldRow.get("FIELD_NAME") == null ? "" : (String) fieldRow.get("FIELD_NAME");
		isCustomField = boolValue(fieldRow.get("IS_CUSTOM_FIELD"));
	}

	private void setLayoutDetails(FcLayout layout) {
		// With no layout, the defaults stay: layoutId and rb null, and m365AccountName "".
		if (layout == null) {
			return;
		}
		this.layoutId = layout.getLayoutId();
		this.rb = layout.getRb();
		this.domainName = layout.getDomainName();
		this.m365AccountName = layout.getM365AccountName();
		this.m365AccDiffers = layout.isM365AccDiffers();
		this.m365WFMode = layout.isM365WFMode();
	}

	/**
	 * Creates the component of componentId and lets it read its values: from the JSON given, or
	 * from its layout data table when the JSON is null or empty.
	 */
	private void createComponent(JSONObject componentJson) {
		iComponent = FcDefaultLayout.getInstance().getIComponent(componentId);
		// With no component, the field keeps none, and setAttributesToSentToAD and
		// setValueForAuditDisplay do nothing.
		if (iComponent == null) {
			return;
		}
		try {
			if (componentJson == null) {
				iComponent.init(this);
			} else {
				iComponent.init(this, componentJson);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Component " + componentId + " of field " + fieldId + " could not be read", e);
		}
	}

	/**
	 * Reads the field as serializeToJSONObject writes it (the form as the client sends it back).
	 */
	public void init(JSONObject fieldJson, FcLayout layout) {
		setLayoutDetails(layout);
		// org.json drops keys put with a null value, so has() tells a missing id from a set one.
		// fieldId and componentId use getLong and must be present, or a JSONException is thrown.
		layoutFieldId = fieldJson.has("layoutFieldId") ? fieldJson.getLong("layoutFieldId") : null;
		fieldId = fieldJson.getLong("fieldId");
		componentId = fieldJson.getLong("componentId");
		parentFieldId = fieldJson.has("parentFieldId") ? fieldJson.getLong("parentFieldId") : null;
		iamAppId = fieldJson.has("iamAppId") ? fieldJson.getInt("iamAppId") : null;
		actionId = fieldJson.has("actionId") ? fieldJson.getLong("actionId") : null;
		fieldName = fieldJson.optString("fieldName", "");
		displayOrder = fieldJson.optInt("displayOrder", 0);
		isHidden = fieldJson.optBoolean("isHidden", false);
		isReadOnly = fieldJson.optBoolean("isReadOnly", false);
		isMandatory = fieldJson.optBoolean("isMandatory", false);
		isCustomField = fieldJson.optBoolean("isCustomField", false);
		isClearInADIfEmpty = fieldJson.optBoolean("isClearInADIfEmpty", false);
		isEnabledForBulkModification = fieldJson.optInt("isEnabledForBulkModification", 0);
		adDataLevel = fieldJson.optInt("adDataLevel", 0);
		defaultValue = fieldJson.has("defaultValue") ? fieldJson.getString("defaultValue") : null;
		JSONObject componentJson = fieldJson.optJSONObject("componentVals");
		// Without componentVals an empty object is passed, so a field rebuilt from client JSON
		// never falls back to the stored layout data.
		createComponent(componentJson == null ? new JSONObject() : componentJson);
	}

	public JSONObject serializeToJSONObject() {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("layoutFieldId", layoutFieldId);
		fieldJson.put("fieldId", fieldId);
		fieldJson.put("componentId", componentId);
		fieldJson.put("parentFieldId", parentFieldId);
		fieldJson.put("iamAppId", iamAppId);
		fieldJson.put("actionId", actionId);
		fieldJson.put("fieldName", fieldName);
		// fieldName is used as a key into the resource bundle; with no bundle or an empty name the
		// raw name is sent. init does not read displayName back.
		fieldJson.put("displayName", rb != null && fieldName != null && !fieldName.equals("") ? rb.getString(fieldName) : fieldName);
		fieldJson.put("displayOrder", displayOrder);
		fieldJson.put("isHidden", isHidden);
		fieldJson.put("isReadOnly", isReadOnly);
		fieldJson.put("isMandatory", isMandatory);
		fieldJson.put("isCustomField", isCustomField);
		fieldJson.put("isClearInADIfEmpty", isClearInADIfEmpty);
		fieldJson.put("isEnabledForBulkModification", isEnabledForBulkModification);
		fieldJson.put("adDataLevel", adDataLevel);
		fieldJson.put("defaultValue", defaultValue);
		fieldJson.put("isAuthorized", isAuthorized);
		JSONArray attributes = new JSONArray();
		for (FcAttributes fcAttributes : fcAttributeList) {
			// Only the LDAP names are written, and init does not read them, so a field read from
			// JSON has an empty attribute list until setFcAttributeList is called.
			attributes.put(fcAttributes.getAttribLdapName());
		}
		fieldJson.put("ldapNames", attributes);
		JSONObject componentJson = iComponent == null ? null : iComponent.serializeToJSONObject();
		fieldJson.put("componentVals", componentJson == null ? new JSONObject() : componentJson);
		return fieldJson;
	}

	/**
	 * A copy with its own component (rebuilt from the component's JSON) and its own attributes, so
	 * values set on the copy leave this field unchanged.
	 */
	@Override
	public FcLayoutField clone() {
		FcLayoutField copy;
		try {
			// super.clone copies every field shallowly; the steps below replace the mutable parts
			// that would otherwise be shared.
			copy = (FcLayoutField) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.fcAttributeList = new ArrayList<FcAttributes>();
		for (FcAttributes fcAttributes : fcAttributeList) {
			copy.fcAttributeList.add(fcAttributes.clone());
		}
		// A new list, but it holds the same child field objects as this field's list.
		copy.childFieldArr = new ArrayList<FcLayoutField>(childFieldArr);
		if (iComponent != null) {
			// The component is rebuilt from its own JSON. When the lookup gives no component, the
			// copy keeps this field's component object.
			JSONObject componentJson = iComponent.serializeToJSONObject();
			copy.iComponent = FcDefaultLayout.getInstance().getIComponent(componentId);
			if (copy.iComponent == null) {
				copy.iComponent = iComponent;
			} else if (componentJson != null) {
				// The copy is passed, not this, so the new component is bound to the copy.
				copy.iComponent.init(copy, componentJson);
			} else {
				copy.iComponent.init(copy);
			}
		}
		return copy;
	}

	/**
	 * Lets the component put its value into this field's attributes (null leaves an attribute
	 * unchanged in the directory).
	 */
	public void setAttributesToSentToAD(boolean isModification, Properties configProps) {
		// With no attributes there is nothing for the component to fill, so it is not called.
		if (iComponent != null && fcAttributeList != null && !fcAttributeList.isEmpty()) {
			iComponent.setAttributesToAD(this, isModification, configProps);
		}
	}

	public void setValueForAuditDisplay(Properties prop, FcFormDataContainer container) {
		if (iComponent != null && fcAttributeList != null && !fcAttributeList.isEmpty()) {
			iComponent.setValueForAuditDisplay(this, prop, container);
		}
	}

	private static boolean boolValue(Object value) {
		// A Boolean is used as it is; anything else goes through Boolean.parseBoolean, so only
		// "true" in any case gives true. An Integer 1 gives "1", which is false.
		return value != null && (value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()));
	}

	private static int intValue(Object value, int defaultValue) {
		// Null gives the default; a non-Number value throws ClassCastException.
		return value == null ? defaultValue : ((Number) value).intValue();
	}

	public Long getLayoutFieldId() {
		return layoutFieldId;
	}

	public Long getLayoutId() {
		return layoutId;
	}

	public Long getFieldId() {
		return fieldId;
	}

	public Long getComponentId() {
		return componentId;
	}

	public Long getParentFieldId() {
		return parentFieldId;
	}

	public Integer getIamAppId() {
		return iamAppId;
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public boolean getIsHidden() {
		return isHidden;
	}

	public void setIsHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean getIsReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public boolean getIsCustomField() {
		return isCustomField;
	}

	public boolean getIsClearInADIfEmpty() {
		return isClearInADIfEmpty;
	}

	public void setIsClearInADIfEmpty(boolean isClearInADIfEmpty) {
		this.isClearInADIfEmpty = isClearInADIfEmpty;
	}

	public int getIsEnabledForBulkModification() {
		return isEnabledForBulkModification;
	}

	/**
	 * The int field is boxed here, so this never returns null.
	 */
	public Integer getADDataLevel() {
		return adDataLevel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean getIsAuthorized() {
		return isAuthorized;
	}

	public void setIsAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
	}

	public boolean getIsComponentLevelAuthorized() {
		return isComponentLevelAuthorized;
	}

	public void setIsComponentLevelAuthorized(boolean isComponentLevelAuthorized) {
		this.isComponentLevelAuthorized = isComponentLevelAuthorized;
	}

	public boolean getIsAvailableInTemplate() {
		return isAvailableInTemplate;
	}

	public void setIsAvailableInTemplate(boolean isAvailableInTemplate) {
		this.isAvailableInTemplate = isAvailableInTemplate;
	}

	public boolean getIsTemplateData() {
		return isTemplateData;
	}

	public void setIsTemplateData(boolean isTemplateData) {
		this.isTemplateData = isTemplateData;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getM365AccountName() {
		return m365AccountName;
	}

	public boolean isM365AccDiffers() {
		return m365AccDiffers;
	}

	public boolean isM365WFMode() {
		return m365WFMode;
	}

	public AdventNetResourceBundle getAdventNetResourceBundle() {
		return rb;
	}

	/**
	 * The live list is returned, so changes made by a caller change this field.
	 */
	public ArrayList<FcLayoutField> getChildFieldArr() {
		return childFieldArr;
	}

	public ArrayList<FcAttributes> getFcAttributeList() {
		return fcAttributeList;
	}

	/**
	 * The given list is kept as it is, not copied, and clone copies its entries.
	 */
	public void setFcAttributeList(ArrayList<FcAttributes> fcAttributeList) {
		this.fcAttributeList = fcAttributeList;
	}

	public IComponent getIComponent() {
		return iComponent;
	}

	public void setIComponent(IComponent iComponent) {
		this.iComponent = iComponent;
	}
}
