/*
 * Holds one rule field and converts it between the rule JSON (init and serializeToJsonObject) and
 * a FcFieldsInRuleDetails row (init(Row) and addRow). The getters feed MgmtRuleHandler. Both
 * readers use the same defaults: match criteria 1, processing order 1, level 1, "and" and default
 * component 1. They differ only for a missing ruling flag.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of a management rule: a condition (ruling field) the object's value must meet under
 * a match criterion, or a result the rule sets; its values are the rule's inputs (AdmpInput JSON)
 * under "fieldValues". Conditions are joined in processing order by their processMatchCriteria.
 */
public class MgmtRuleField implements MgmtRuleConstants {

	/**
	 * Has no default. init(JSONObject) uses getLong, so a rule JSON without "fieldId" throws.
	 */
	private Long fieldId = null;
	private Integer matchCriteriaId = 1;
	private boolean isRulingField = true;
	private Integer processingOrder = 1;
	private Integer processingLevel = 1;
	private String processMatchCriteria = "and";
	private Long defaultComponentId = 1L;
	/**
	 * After either init this is never null. componentVals stays null when the key or column is
	 * absent or, for a row, an empty string.
	 */
	private JSONArray fieldValues = new JSONArray();
	private JSONObject componentVals = null;

	public void init(JSONObject fieldJson) {
		fieldId = fieldJson.getLong("fieldId");
		matchCriteriaId = fieldJson.optInt("matchCriteriaId", 1);
		isRulingField = fieldJson.optBoolean("isRulingField", true);
		processingOrder = fieldJson.optInt("processingOrder", 1);
		processingLevel = fieldJson.optInt("processingLevel", 1);
		processMatchCriteria = fieldJson.optString("processMatchCriteria", "and");
		defaultComponentId = fieldJson.optLong("defaultComponentId", 1L);
		JSONArray values = fieldJson.optJSONArray("fieldValues");
		fieldValues = values == null ? new JSONArray() : values;
		componentVals = fieldJson.optJSONObject("componentVals");
	}

	/**
	 * Reads a FcFieldsInRuleDetails row.
	 */
	void init(Row row) {
		fieldId = (Long) row.get(FIELD_ID);
		matchCriteriaId = row.get(MATCH_CRITERIA_ID) == null ? 1 : ((Number) row.get(MATCH_CRITERIA_ID)).intValue();
		// A null column reads as false here, while a missing JSON key reads as true in
		// init(JSONObject).
		isRulingField = Boolean.TRUE.equals(row.get(IS_RULING_FIELD));
		processingOrder = row.get(PROCESSING_ORDER) == null ? 1 : ((Number) row.get(PROCESSING_ORDER)).intValue();
		processingLevel = row.get(PROCESSING_LEVEL) == null ? 1 : ((Number) row.get(PROCESSING_LEVEL)).intValue();
		processMatchCriteria = row.get(PROCESS_MATCH_CRITERIA) == null ? "and" : (String) row.get(PROCESS_MATCH_CRITERIA);
		defaultComponentId = row.get("DEFAULT_COMPONENT_ID") == null ? 1L : (Long) row.get("DEFAULT_COMPONENT_ID");
		String values = (String) row.get("FIELD_VALUES");
		// An empty string counts as no values. Any other text must parse as a JSON array, or the
		// JSONException reaches the caller.
		fieldValues = values == null || values.equals("") ? new JSONArray() : new JSONArray(values);
		String component = (String) row.get("COMPONENT_VALUES");
		componentVals = component == null || component.equals("") ? null : new JSONObject(component);
	}

	public JSONObject serializeToJsonObject() {
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("fieldId", fieldId);
		fieldJson.put("matchCriteriaId", matchCriteriaId);
		fieldJson.put("isRulingField", isRulingField);
		fieldJson.put("processingOrder", processingOrder);
		fieldJson.put("processingLevel", processingLevel);
		fieldJson.put("processMatchCriteria", processMatchCriteria);
		fieldJson.put("defaultComponentId", defaultComponentId);
		// Copying through toString gives the caller arrays and objects not shared with this field,
		// so editing the returned JSON leaves the field unchanged.
		fieldJson.put("fieldValues", new JSONArray(fieldValues.toString()));
		// The key is left out when null, which init(JSONObject) reads back as null through
		// optJSONObject.
		if (componentVals != null) {
			fieldJson.put("componentVals", new JSONObject(componentVals.toString()));
		}
		return fieldJson;
	}

	/**
	 * Stages the field's FcFieldsInRuleDetails row of the rule in dataObj.
	 */
	public void addRow(DataObject dataObj, Long ruleId, Hashtable crossCopyTemplateProps) throws Exception {
		// Only stages the row. Nothing is stored until the caller commits dataObj. The JSON values
		// are written as text, the form init(Row) parses back, and a null componentVals becomes a
		// null column.
		Row row = new Row(FIELDS_IN_RULE_DETAILS);
		row.set(RULE_ID, ruleId);
		row.set(FIELD_ID, fieldId);
		row.set(MATCH_CRITERIA_ID, matchCriteriaId);
		row.set(IS_RULING_FIELD, isRulingField);
		row.set(PROCESSING_ORDER, processingOrder);
		row.set(PROCESSING_LEVEL, processingLevel);
		row.set(PROCESS_MATCH_CRITERIA, processMatchCriteria);
		row.set("DEFAULT_COMPONENT_ID", defaultComponentId);
		row.set("FIELD_VALUES", fieldValues.toString());
		row.set("COMPONENT_VALUES", componentVals == null ? null : componentVals.toString());
		dataObj.addRow(row);
	}

	public Long getFieldId() {
		return fieldId;
	}

	public Integer getMatchCriteriaId() {
		return matchCriteriaId;
	}

	public boolean getIsRulingField() {
		return isRulingField;
	}

	public Integer getProcessingOrder() {
		return processingOrder;
	}

	public Integer getProcessingLevel() {
		return processingLevel;
	}

	public String getProcessMatchCriteria() {
		return processMatchCriteria;
	}

	public Long getDefaultComponentId() {
		return defaultComponentId;
	}
}
