/*
 * Saves, reads, lists, enables and deletes orchestration profiles through the persistence layer.
 * getProfile assembles a profile from three sources: its profile row, the rules named by its
 * criteria rows, and its template mapping rows, which it splits into template ids and webhook ids.
 * getEnabledProfiles, getProfileDetails, getProfileVsCriteria and getProfileList all build on it.
 * Deleting runs the other way: rules and mapping rows go first, then the profile row. Methods that
 * catch their own errors return 0, null or an empty JSON object instead of throwing, while
 * getProfile, getEnabledProfiles and getProfileList pass exceptions on to the caller.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores and reads orchestration profiles: the profile row, its rule criteria
 * (OrchestrationProfileVsCriteria), the templates and webhooks it runs in the order it names them
 * (OrchestrationProfileVsTemplate) and its selected category fields.
 */
public class OrchestrationProfileHandler {

	private static final Logger LOGGER = Logger.getLogger(OrchestrationProfileHandler.class.getName());
	/**
	 * Short aliases for the profile table and its id column, used throughout the queries below.
	 */
	private static final String PROFILE = OrchestrationConstants.ORCHESTRATION_PROFILE;
	private static final String PROFILE_ID = OrchestrationConstants.ORCHESTRATION_PROFILE_ID;

	/** Creates the profile of the posted JSON (profileId 0) or replaces the stored one; statusCode and profileId. */
	public static Properties addProfileDetails(JSONObject json, Long userId, AdventNetResourceBundle rb) {
		// The status and the id go back as strings in a Properties object, so a caller reads
		// statusCode and profileId with getProperty.
		Properties result = new Properties();
		OrchestrationProfile profile = new OrchestrationProfile(json);
		// A missing or 0 profileId means a new profile; any other value names the stored profile
		// to update.
		Long profileId = json.optLong("profileId", 0L);
		Integer statusCode;
		if (profileId.longValue() == 0L) {
			profileId = profile.addRow(userId);
			// Creation counts as failed when addRow gives back null or 0; for example, a returned
			// id of 0 yields CREATE_TEMPLATE_FAILURE.
			statusCode = profileId == null || profileId.longValue() == 0L ? OrchestrationConstants.CREATE_TEMPLATE_FAILURE : OrchestrationConstants.CREATE_TEMPLATE_SUCCESS;
		} else {
			// the stored rules, templates and fields are replaced in the profile's own update
			statusCode = profile.update();
		}
		result.setProperty("statusCode", String.valueOf(statusCode));
		// A null id from a failed addRow is reported as 0, never as the text null.
		result.setProperty("profileId", String.valueOf(profileId == null ? 0L : profileId));
		return result;
	}

	/** Removes the rows that hang off the profile row (rules, templates, fields). */
	private static void deleteProfileDetails(Long profileId) throws Exception {
		// The criteria mapping rows are read first because they are the only place the rule ids
		// are found; once they are deleted below, the ADMPMgmtRules rows could no longer be
		// located.
		DataObject criteria = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA,
				new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA, PROFILE_ID), profileId, 0));
		Iterator rows = criteria.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA);
		while (rows.hasNext()) {
			Object ruleId = ((Row) rows.next()).get("RULE_ID");
			// Each mapped rule is deleted by its RULE_ID, one delete per criteria row.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), ruleId, 0));
		}
		// Only then are the criteria, template and selected-field mappings deleted; none of these
		// deletes touches the profile row itself.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA, PROFILE_ID), profileId, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, PROFILE_ID), profileId, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_SELECTEDFIELDS, PROFILE_ID), profileId, 0));
	}

	/** 0 when the profile and what hangs off it are deleted, 1 otherwise. */
	public static Integer deleteProfile(Long profileId, AdventNetResourceBundle rb) {
		try {
			// Dependent rows go first and the profile row last. An exception at any step skips the
			// remaining steps and returns the failure code, so the profile row stays when an
			// earlier delete throws.
			deleteProfileDetails(profileId);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(PROFILE, PROFILE_ID), profileId, 0));
			return OrchestrationConstants.DELETE_TEMPLATE_SUCCESS;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profile " + profileId + " could not be deleted", e);
			return OrchestrationConstants.DELETE_MGMT_TEMPLATE_FAILURE;
		}
	}

	/**
	 * Reads the profile row, sets IS_ENABLED and writes the row back. The returned code depends on
	 * isEnabled on success and on failure alike; for example, a failed disable gives
	 * DISABLE_PROFILE_FAILURE.
	 */
	public static Integer enableDisableProfile(Long profileId, Boolean isEnabled) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(PROFILE, new Criteria(Column.getColumn(PROFILE, PROFILE_ID), profileId, 0));
			Row row = dataObject.getFirstRow(PROFILE);
			row.set("IS_ENABLED", isEnabled);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return isEnabled.booleanValue() ? OrchestrationConstants.ENABLE_PROFILE_SUCCESS : OrchestrationConstants.DISABLE_PROFILE_SUCCESS;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profile " + profileId + " could not be enabled or disabled", e);
			return isEnabled.booleanValue() ? OrchestrationConstants.ENABLE_PROFILE_FAILURE : OrchestrationConstants.DISABLE_PROFILE_FAILURE;
		}
	}

	/** The id of the profile of that name, 0 when there is none. */
	public static Long getProfileId(String profileName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(PROFILE, new Criteria(Column.getColumn(PROFILE, OrchestrationConstants.ORCHESTRATION_PROFILE_NAME), profileName, 0));
			// An unknown name and a read error both give 0, so a caller cannot tell the two apart
			// from the result.
			return dataObject.isEmpty() ? Long.valueOf(0L) : (Long) dataObject.getFirstValue(PROFILE, PROFILE_ID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profile " + profileName + " could not be read", e);
			return Long.valueOf(0L);
		}
	}

	public static String getProfileName(Long profileId) {
		try {
			// Gives the stored name, or null when no row has that id or the read fails.
			DataObject dataObject = CommonUtil.getPersistence().get(PROFILE, new Criteria(Column.getColumn(PROFILE, PROFILE_ID), profileId, 0));
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(PROFILE, OrchestrationConstants.ORCHESTRATION_PROFILE_NAME);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profile " + profileId + " could not be read", e);
			return null;
		}
	}

	/** The stored profile, built with its rules, templates and fields. */
	public static OrchestrationProfile getProfile(Long profileId, AdventNetResourceBundle rb) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(PROFILE, new Criteria(Column.getColumn(PROFILE, PROFILE_ID), profileId, 0));
		// A missing profile yields null rather than an exception; getProfileDetails checks for it.
		if (dataObject.isEmpty()) {
			return null;
		}
		Row row = dataObject.getFirstRow(PROFILE);
		OrchestrationProfile profile = new OrchestrationProfile(profileId, (String) row.get(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME), (String) row.get("DESCRIPTION"),
				(Long) row.get("CATEGORY_ID"), getRuleGroup(profileId, rb));
		profile.setIsNewUI(row.get(OrchestrationConstants.IS_NEW_UI));
		ArrayList<Long> templateIds = new ArrayList<Long>();
		ArrayList<Long> webhookIds = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE));
		query.addSelectColumn(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, "*"));
		query.setCriteria(new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, PROFILE_ID), profileId, 0));
		// Sorting the mapping rows by MAPPING_ID ascending fixes the order of templateIds and
		// webhookTemplateIds, which is the order in which OrchestrationTrigger runs them.
		query.addSortColumn(new SortColumn(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, "MAPPING_ID"), true));
		DataObject templates = CommonUtil.getPersistence().get(query);
		Iterator rows = templates.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE);
		while (rows.hasNext()) {
			Row mapping = (Row) rows.next();
			// A mapping row gives either a template or a webhook. TEMPLATE_ID is checked first,
			// and a row with neither id is ignored.
			if (mapping.get("TEMPLATE_ID") != null) {
				templateIds.add((Long) mapping.get("TEMPLATE_ID"));
			} else if (mapping.get("WEBHOOK_ID") != null) {
				webhookIds.add((Long) mapping.get("WEBHOOK_ID"));
			}
		}
		// For example, mappings for template 7, then webhook 3, then template 9 give templateIds
		// [7, 9] and webhookTemplateIds [3].
		profile.setTemplateIds(templateIds.toArray(new Long[0]));
		profile.setWebhookTemplateIds(webhookIds.toArray(new Long[0]));
		profile.setSelectedCategoryFields();
		return profile;
	}

	/**
	 * Loads each criteria row of the profile as an MgmtRule, serializes it, and builds the group
	 * from {"rulesList": [...]}; the list is empty when the profile has no criteria rows.
	 */
	private static MgmtRuleGroup getRuleGroup(Long profileId, AdventNetResourceBundle rb) throws Exception {
		JSONArray rulesList = new JSONArray();
		DataObject criteria = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA,
				new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA, PROFILE_ID), profileId, 0));
		Iterator rows = criteria.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_CRITERIA);
		while (rows.hasNext()) {
			MgmtRule rule = new MgmtRule();
			rule.init((Long) ((Row) rows.next()).get("RULE_ID"), rb);
			rulesList.put(rule.serializeToJsonObject());
		}
		return new MgmtRuleGroup(new JSONObject().put("rulesList", rulesList));
	}

	/** The enabled profiles, in the order they were created. */
	public static ArrayList<OrchestrationProfile> getEnabledProfiles(AdventNetResourceBundle rb) throws Exception {
		ArrayList<OrchestrationProfile> profiles = new ArrayList<OrchestrationProfile>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILE));
		query.addSelectColumn(Column.getColumn(PROFILE, PROFILE_ID));
		// Only rows with IS_ENABLED true are kept, sorted by PROFILE_ID ascending. Each one is
		// then loaded in full with getProfile, which means one set of queries per profile.
		query.setCriteria(new Criteria(Column.getColumn(PROFILE, "IS_ENABLED"), Boolean.TRUE, 0));
		query.addSortColumn(new SortColumn(Column.getColumn(PROFILE, PROFILE_ID), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator rows = dataObject.getRows(PROFILE);
		while (rows.hasNext()) {
			profiles.add(getProfile((Long) ((Row) rows.next()).get(PROFILE_ID), rb));
		}
		return profiles;
	}

	/** The profile as the edit screen shows it. */
	public static JSONObject getProfileDetails(Long profileId, AdventNetResourceBundle rb) {
		try {
			// A missing profile and any exception both give an empty JSON object, so the screen
			// receives no keys rather than an error.
			OrchestrationProfile profile = getProfile(profileId, rb);
			if (profile == null) {
				return new JSONObject();
			}
			JSONObject details = profile.serializeToJsonObject();
			// setComponentVals is handed the serialized details, so it runs after
			// serializeToJsonObject, and those same details are what is returned.
			profile.setComponentVals(details, rb);
			return details;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profile " + profileId + " could not be read", e);
			return new JSONObject();
		}
	}

	/** The profile's rule criteria, one row per field, as the criteria table of the list shows them. */
	public static JSONObject getProfileVsCriteria(Long profileId, AdventNetResourceBundle rb) {
		JSONObject result = new JSONObject();
		try {
			JSONArray rows = new JSONArray();
			JSONObject rules = getRuleGroup(profileId, rb).serializeToJsonObject();
			JSONArray rulesList = rules.optJSONArray("rulesList");
			// Every field of every rule becomes one row; for example, two rules with 2 and 3
			// fields give 5 rows. A rule without fieldsDetails adds no row.
			for (int i = 0; rulesList != null && i < rulesList.length(); i++) {
				JSONArray fields = rulesList.getJSONObject(i).optJSONArray("fieldsDetails");
				for (int j = 0; fields != null && j < fields.length(); j++) {
					JSONObject field = fields.getJSONObject(j);
					JSONObject row = new JSONObject();
					row.put("PROCESSING_ORDER", field.opt("processingOrder"));
					row.put("PROCESS_MATCH_CRITERIA", field.opt("processMatchCriteria"));
					// When fieldName is absent, the text of fieldId is used instead, and whichever
					// one is used is looked up in the resource bundle.
					row.put("FIELD_NAME", rb.getString(field.optString("fieldName", String.valueOf(field.opt("fieldId")))));
					row.put("MATCH_CRITERIA", field.opt("matchCriteriaId"));
					row.put("ACTIONS", field.opt("fieldValues"));
					rows.put(row);
				}
			}
			// values is set only after all rows are built, so on an error the result is an empty
			// object with no values key.
			result.put("values", rows);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The criteria of profile " + profileId + " could not be read", e);
		}
		return result;
	}

	/** One page of the profile list (params: startIndex, range, sortCol, sortingOrder, searchText). */
	public static JSONObject getProfileList(JSONObject params, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb, HashMap<Long, JSONObject> additionalAttributesMap) throws Exception {
		// Paging defaults to startIndex 1 and 25 rows per page.
		int startIndex = params.optInt("startIndex", 1);
		int range = params.optInt("range", 25);
		SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILE));
		query.addSelectColumn(Column.getColumn(PROFILE, "*"));
		String searchText = params.optString("searchText", "");
		// A non-empty search text is wrapped in * on both sides and matched against the profile
		// name; an empty one leaves the query without criteria.
		if (!searchText.isEmpty()) {
			query.setCriteria(new Criteria(Column.getColumn(PROFILE, OrchestrationConstants.ORCHESTRATION_PROFILE_NAME), "*" + searchText + "*", 2, false));
		}
		// sortCol names the column to sort on, with the profile name as the default; sortingOrder
		// true, which is also the default, sorts ascending.
		query.addSortColumn(new SortColumn(Column.getColumn(PROFILE, params.optString("sortCol", OrchestrationConstants.ORCHESTRATION_PROFILE_NAME)), params.optBoolean("sortingOrder", true)));
		// The total is counted before setRange is applied, so it covers every matching profile and
		// not only this page; the query then runs a second time for the page itself.
		int totalCount = CommonUtil.getPersistence().get(query).size(PROFILE);
		query.setRange(new Range(startIndex, range));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		JSONArray resultList = new JSONArray();
		Iterator rows = dataObject.getRows(PROFILE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long profileId = (Long) row.get(PROFILE_ID);
			// Each listed profile is loaded again in full to get its template and webhook ids.
			OrchestrationProfile profile = getProfile(profileId, rb);
			JSONObject profileJson = profile.serializeToJsonObject();
			JSONObject item = new JSONObject();
			item.put("uniqueId", profileId);
			item.put(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME, row.get(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME));
			item.put("DESCRIPTION", row.get("DESCRIPTION"));
			item.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
			item.put("CREATED_TIME", String.valueOf(row.get("CREATED_TIME")));
			// Template ids become localized template names and webhook ids become webhook names,
			// while the rules are added as the criteria table from getProfileVsCriteria.
			item.put("ASSOCIATED_TEMPLATES", new JSONObject().put("values", templateNames(profileJson.getJSONArray("selectedTemplates"), rb)));
			item.put("ASSOCIATED_WEBHOOK_TEMPLATES", new JSONObject().put("values", webhookNames(profileJson.getJSONArray("selectedWebhookTemplateIds"))));
			item.put("ASSOCIATED_RULES", getProfileVsCriteria(profileId, rb));
			resultList.put(item);
		}
		JSONObject response = new JSONObject();
		response.put("isAuthorized", true);
		response.put("resultList", resultList);
		JSONObject navigation = new JSONObject();
		navigation.put("startIndex", startIndex);
		// toIndex is capped at the total; for example, startIndex 26, range 25 and 30 profiles
		// give min(50, 30) = 30.
		navigation.put("toIndex", Math.min(startIndex + range - 1, totalCount));
		navigation.put("range", range);
		navigation.put("totalCount", totalCount);
		navigation.put("isNavigate", params.optBoolean("isNavigate", false));
		response.put("pageNavigateData", navigation);
		return response;
	}

	/**
	 * Ids with no template row are skipped, so the list can be shorter than the ids; each name
	 * that is found is looked up in the resource bundle.
	 */
	private static JSONArray templateNames(JSONArray templateIds, AdventNetResourceBundle rb) throws Exception {
		JSONArray names = new JSONArray();
		for (int i = 0; i < templateIds.length(); i++) {
			DataObject template = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_TEMPLATE,
					new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_TEMPLATE, "TEMPLATE_ID"), templateIds.getLong(i), 0));
			if (!template.isEmpty()) {
				names.put(rb.getString((String) template.getFirstValue(OrchestrationConstants.ORCHESTRATION_TEMPLATE, "TEMPLATE_NAME")));
			}
		}
		return names;
	}

	/**
	 * Each id yields exactly one entry, because getWebhookName falls back to the id itself when it
	 * finds no name.
	 */
	private static JSONArray webhookNames(JSONArray webhookIds) {
		JSONArray names = new JSONArray();
		for (int i = 0; i < webhookIds.length(); i++) {
			names.put(OrchestrationAdminAuditHandler.getWebhookName(String.valueOf(webhookIds.get(i))));
		}
		return names;
	}
}
