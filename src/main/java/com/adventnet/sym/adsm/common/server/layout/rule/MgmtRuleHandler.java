/*
 * Static reads through CommonUtil.getPersistence(). getRuleIdsOfLayout feeds getMgmtRuleFieldIds,
 * which reads each rule's fields with getFieldsDetailsInRule to collect condition or result field
 * ids. The four-argument form also maps those ids to LDAP names through the form container. The
 * category and config reads build JSON for the rule pages from
 * FcLayoutViewHandler.getFieldDetails. getRuleDetails and getFieldsDetailsInRule pass exceptions
 * on. The other query methods catch and log them and return what was built so far.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of the management rules (ADMPMgmtRules, their fields in FcFieldsInRuleDetails, the
 * layouts they apply to in FcRulesToLayoutsMapping) and of the fields and match criteria the
 * rule pages offer.
 */
public class MgmtRuleHandler implements MgmtRuleConstants {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * "ruleName", "domainName", "m365AccountName" and "priority" of the rule.
	 */
	public static JSONObject getRuleDetails(Long ruleId, AdventNetResourceBundle rb) throws Exception {
		JSONObject details = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get(ADMP_MGMT_RULES, new Criteria(Column.getColumn(ADMP_MGMT_RULES, RULE_ID), ruleId, QueryConstants.EQUAL));
		// An unknown rule id gives an empty object rather than an exception.
		if (dataObject.isEmpty()) {
			return details;
		}
		Row row = dataObject.getFirstRow(ADMP_MGMT_RULES);
		// Null columns become "" so callers can read the names as strings. "priority" is left out
		// when null.
		details.put("ruleName", row.get(RULE_NAME) == null ? "" : row.get(RULE_NAME));
		details.put("domainName", row.get(DOMAIN_NAME) == null ? "" : row.get(DOMAIN_NAME));
		details.put("m365AccountName", row.get("M365_ACCOUNT_NAME") == null ? "" : row.get("M365_ACCOUNT_NAME"));
		if (row.get("PRIORITY") != null) {
			details.put("priority", row.get("PRIORITY"));
		}
		return details;
	}

	/**
	 * The fields of the rule in processing order. With cross-copy properties (copying a template
	 * to another category), only the fields the target category has are kept.
	 */
	public static ArrayList<MgmtRuleField> getFieldsDetailsInRule(Long ruleId, AdventNetResourceBundle rb, Hashtable crossCopyTemplateProps) throws Exception {
		ArrayList<MgmtRuleField> fields = new ArrayList<MgmtRuleField>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(FIELDS_IN_RULE_DETAILS));
		query.addSelectColumn(Column.getColumn(FIELDS_IN_RULE_DETAILS, "*"));
		query.setCriteria(new Criteria(Column.getColumn(FIELDS_IN_RULE_DETAILS, RULE_ID), ruleId, QueryConstants.EQUAL));
		// Ascending processing order, so conditions come in the order their processMatchCriteria
		// join them.
		query.addSortColumn(new SortColumn(Column.getColumn(FIELDS_IN_RULE_DETAILS, PROCESSING_ORDER), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Hashtable fieldDetailsForCrossCopy = crossCopyTemplateProps == null ? null : (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
		Iterator it = dataObject.getRows(FIELDS_IN_RULE_DETAILS);
		while (it.hasNext()) {
			MgmtRuleField field = new MgmtRuleField();
			field.init((Row) it.next());
			// The keys of fieldDetailsForCrossCopy are field ids. If it holds only field 5, a rule
			// with fields 5 and 7 yields just field 5.
			if (fieldDetailsForCrossCopy != null && fieldDetailsForCrossCopy.get(field.getFieldId()) == null) {
				continue;
			}
			fields.add(field);
		}
		return fields;
	}

	/**
	 * The rule ids of the layout, highest priority (lowest number) first.
	 */
	public static ArrayList<Long> getRuleIdsOfLayout(Long layoutId) {
		ArrayList<Long> ruleIds = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(RULES_TO_LAYOUTS_MAPPING));
			// The inner join drops mapping rows whose rule has no ADMPMgmtRules row. The ids are
			// then read from the joined ADMPMgmtRules rows.
			query.addJoin(new com.adventnet.ds.query.Join(RULES_TO_LAYOUTS_MAPPING, ADMP_MGMT_RULES, new String[]{RULE_ID}, new String[]{RULE_ID}, com.adventnet.ds.query.Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn(RULES_TO_LAYOUTS_MAPPING, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn(ADMP_MGMT_RULES, "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(ADMP_MGMT_RULES);
			while (it.hasNext()) {
				ruleIds.add((Long) ((Row) it.next()).get(RULE_ID));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Rules of layout " + layoutId + " not read", e);
		}
		return ruleIds;
	}

	/**
	 * The condition (isRulingField) or result field ids of the layout's rules.
	 */
	public static ArrayList<Long> getMgmtRuleFieldIds(Long layoutId, boolean isRulingField) {
		ArrayList<Long> fieldIds = new ArrayList<Long>();
		// Each rule is read on its own. A rule whose fields cannot be read is logged and skipped,
		// and the other rules still count.
		for (Long ruleId : getRuleIdsOfLayout(layoutId)) {
			try {
				for (MgmtRuleField field : getFieldsDetailsInRule(ruleId, null, null)) {
					// Duplicates are dropped and first-seen order is kept: rules by priority, then
					// fields by processing order. Rule A with fields 3 and 5 and rule B with
					// fields 5 and 8 give [3, 5, 8].
					if (field.getIsRulingField() == isRulingField && !fieldIds.contains(field.getFieldId())) {
						fieldIds.add(field.getFieldId());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Fields of rule " + ruleId + " not read", e);
			}
		}
		return fieldIds;
	}

	/**
	 * As the two-argument form; the LDAP names of the form's fields among them are added to
	 * ldapNames (their values are read from the directory to evaluate the rules).
	 */
	public static ArrayList<Long> getMgmtRuleFieldIds(Long layoutId, boolean isRulingField, FcFormDataContainer container, ArrayList ldapNames) {
		ArrayList<Long> fieldIds = getMgmtRuleFieldIds(layoutId, isRulingField);
		for (Long fieldId : fieldIds) {
			FcLayoutField field = container.get(fieldId);
			// Field ids the form does not contain are skipped for ldapNames but stay in the
			// returned list.
			if (field == null) {
				continue;
			}
			for (FcAttributes attribute : field.getFcAttributeList()) {
				// ldapNames is changed in place and gains each LDAP name at most once, even across
				// fields sharing an attribute.
				if (!ldapNames.contains(attribute.getAttribLdapName())) {
					ldapNames.add(attribute.getAttribLdapName());
				}
			}
		}
		return fieldIds;
	}

	/**
	 * The fields of the category a rule can test (conditions), as [{"fields": [field details,
	 * ...]}].
	 */
	public static JSONArray getMgmtRuleConditionFields(Long templateCategoryId) {
		return getRuleFieldsOfCategory(templateCategoryId, "IS_RULE_CONDITION_FIELD");
	}

	/**
	 * The fields of the category a rule can set (results), as [{"fields": [field details, ...]}].
	 */
	public static JSONArray getMgmtRuleResultFields(Long templateCategoryId) {
		return getRuleFieldsOfCategory(templateCategoryId, "IS_RULE_RESULT_FIELD");
	}

	private static JSONArray getRuleFieldsOfCategory(Long templateCategoryId, String flagColumn) {
		JSONArray groups = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			// Only fields mapped to this category with the given flag column set to TRUE are kept.
			criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", flagColumn), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("FcTemplateCategoryToFields", criteria);
			JSONArray fields = new JSONArray();
			Iterator it = dataObject.getRows("FcTemplateCategoryToFields");
			while (it.hasNext()) {
				Long fieldId = (Long) ((Row) it.next()).get("FIELD_ID");
				fields.put(new JSONObject(FcLayoutViewHandler.getFieldDetails(fieldId)));
			}
			// At most one group is added. With no fields the result is an empty array, not a group
			// with an empty list.
			if (fields.length() > 0) {
				groups.put(new JSONObject().put("fields", fields));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Rule fields of category " + templateCategoryId + " not read", e);
		}
		return groups;
	}

	/**
	 * The fields the conditions of a kind of profile can test (ADMPRuleConditionFields rows of
	 * configName), with their details and display names.
	 */
	public static JSONArray getReportConditionFields(String configName, AdventNetResourceBundle rb) {
		JSONArray fields = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRuleConditionFields"));
			query.addSelectColumn(Column.getColumn("ADMPRuleConditionFields", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADMPRuleConditionFields", "CONFIG_NAME"), configName, QueryConstants.EQUAL));
			// Sorted by DISPLAY_ORDER, the order the fields are offered in.
			query.addSortColumn(new SortColumn(Column.getColumn("ADMPRuleConditionFields", "DISPLAY_ORDER"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADMPRuleConditionFields");
			while (it.hasNext()) {
				Long fieldId = (Long) ((Row) it.next()).get("FIELD_ID");
				JSONObject field = new JSONObject(FcLayoutViewHandler.getFieldDetails(fieldId));
				String key = field.optString("attribDisplayText", "");
				// The display name is the bundle text for the attribDisplayText key, or the key
				// itself without a bundle. An empty key gives "".
				field.put("displayName", rb != null && !key.equals("") ? rb.getString(key) : key);
				fields.put(field);
			}
		} catch (Exception e) {
			// On failure the fields read before it are returned.
			LOGGER.log(Level.INFO, "Condition fields " + configName + " not read", e);
		}
		return fields;
	}

	/**
	 * Per field of a kind of profile (ADMPRuleFieldVsMatchCriteria rows of configName), the match
	 * criteria it supports: {"<field id>": [{"matchCriteriaId", "matchCriteriaName"}, ...]}, the
	 * names read from criteriaTable.
	 */
	public static JSONObject getSupportedMatchCriteriaDetails(String configName, String criteriaTable, AdventNetResourceBundle rb) {
		JSONObject supported = new JSONObject();
		try {
			// criteriaTable is read once with no criteria, and each mapping row then looks up its
			// criteria row in memory instead of querying again.
			DataObject criteriaDO = CommonUtil.getPersistence().get(criteriaTable, (Criteria) null);
			DataObject mappingDO = CommonUtil.getPersistence().get("ADMPRuleFieldVsMatchCriteria", new Criteria(Column.getColumn("ADMPRuleFieldVsMatchCriteria", "CONFIG_NAME"), configName, QueryConstants.EQUAL));
			Iterator it = mappingDO.getRows("ADMPRuleFieldVsMatchCriteria");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// JSON keys are strings, so the field id is turned into text. All mapping rows of
				// one field add to one array in row order.
				String fieldId = String.valueOf(row.get(FIELD_ID));
				Object criteriaId = row.get(MATCH_CRITERIA_ID);
				Row criteriaRow = criteriaDO.getRow(criteriaTable, new Criteria(Column.getColumn(criteriaTable, MATCH_CRITERIA_ID), criteriaId, QueryConstants.EQUAL));
				// A criteria id missing from criteriaTable gives an empty name rather than
				// skipping the row.
				String name = criteriaRow == null ? "" : (String) criteriaRow.get(MATCH_CRITERIA_NAME);
				if (!supported.has(fieldId)) {
					supported.put(fieldId, new JSONArray());
				}
				// For field 12 with criteria 1 and 3 this gives {"12": [{"matchCriteriaId": 1,
				// ...}, {"matchCriteriaId": 3, ...}]}. Names are localized only with a bundle and
				// a non-empty name.
				supported.getJSONArray(fieldId).put(new JSONObject().put("matchCriteriaId", criteriaId).put("matchCriteriaName", rb != null && name != null && !name.equals("") ? rb.getString(name) : name));
			}
		} catch (Exception e) {
			// A failure midway leaves the fields already added in the returned object.
			LOGGER.log(Level.INFO, "Match criteria " + configName + " not read", e);
		}
		return supported;
	}
}
