/*
 * Stores and reads notification profiles (MgmtNotificationProfile, its rules in
 * NotificationProfileVsCriteria of ADMPMgmtRules and its templates in NotificationProfileVsTemplate)
 * for the profile screens and for MgmtNotificationListener, which sends the templates of the
 * enabled profiles whose rules a management action satisfies. Also makes the folders that the
 * notification macros write their attachments to.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationProfileHandler {

	private static Logger logger = Logger.getLogger(NotificationProfileHandler.class.getName());

	/**
	 * Profile rows live in this table. The rule links and template links are kept in separate
	 * tables that share the NOTIFICATION_PROFILE_ID column.
	 */
	private static final String PROFILES = NotificationConstants.MGMT_NOTIFICATION_PROFILE;
	private static final String PROFILE_ID = "NOTIFICATION_PROFILE_ID";
	private static final String PROFILE_NAME = "NOTIFICATION_PROFILE_NAME";

	/** The id of the profile of that name (ignoring case), or 0 when there is none. */
	public static Long getProfileId(String profileName) {
		try {
			// The last argument makes the name match ignore case, so "Alerts" finds "alerts".
			DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, PROFILE_NAME), profileName, QueryConstants.EQUAL, false));
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstValue(PROFILES, PROFILE_ID);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot look up the profile " + profileName, e);
		}
		// Both "no such profile" and a failed lookup answer 0, so callers cannot tell them apart.
		return 0L;
	}

	/**
	 * Creates the profile (profileId "0") or replaces the stored one's name, description, rules and
	 * templates, from the screen's JSON (see NotificationProfile). The name must not be empty.
	 * Answers CREATE_TEMPLATE_SUCCESS or _FAILURE, EDIT_TEMPLATE_SUCCESS or _FAILURE.
	 */
	public static Integer addProfileDetails(JSONObject json, Long loginId, AdventNetResourceBundle rb) {
		// A missing or "0" profileId means create; any other number, such as "42", means edit that
		// profile.
		boolean isNew = Long.valueOf(json.optString("profileId", "0")).equals(0L);
		Integer failure = isNew ? NotificationConstants.CREATE_TEMPLATE_FAILURE : NotificationConstants.EDIT_TEMPLATE_FAILURE;
		try {
			// A blank or whitespace-only name fails before anything is read or written.
			if (json.optString("profileName", "").trim().isEmpty()) {
				return failure;
			}
			if (!json.has("ruleCriteria")) {
				// Without ruleCriteria, an empty rule group's JSON is added so the profile is
				// built with no rules.
				json.put("ruleCriteria", new MgmtRuleGroup().serializeToJsonObject());
			}
			NotificationProfile profile = new NotificationProfile(json);
			if (!json.has("selectedTemplateIds") || json.optString("selectedTemplateIds").isEmpty()) {
				// A missing or empty selectedTemplateIds leaves the profile with no templates.
				profile.setTemplateIds(new Long[0]);
			}
			if (isNew) {
				Long profileId = profile.addRow(loginId);
				// Creation counts as successful only if addRow gave an id and a row with that id
				// can then be found.
				return profileId != null && DBUtil.hasRow(PROFILES, new Criteria(Column.getColumn(PROFILES, PROFILE_ID), profileId, QueryConstants.EQUAL))
						? NotificationConstants.CREATE_TEMPLATE_SUCCESS : failure;
			}
			// The stored rules and links are removed first, so that updateRow writes the new set
			// in their place instead of adding to it. Its answer code is returned as is.
			deleteRulesAndTemplates(profile.profileId);
			return profile.updateRow(loginId);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot save the profile " + json.optString("profileName"), e);
			return failure;
		}
	}

	/** ENABLE_PROFILE_SUCCESS or DISABLE_PROFILE_SUCCESS, or the failure code of the change asked. */
	public static Integer enableDisableProfile(Long profileId, Boolean isEnabled) {
		try {
			DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, PROFILE_ID), profileId, QueryConstants.EQUAL));
			Row row = dataObject.getRow(PROFILES);
			// When no row has that id, nothing changes and the failure code of the requested
			// change is returned.
			if (row != null) {
				row.set("IS_ENABLED", isEnabled);
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
				return isEnabled ? NotificationConstants.ENABLE_PROFILE_SUCCESS : NotificationConstants.DISABLE_PROFILE_SUCCESS;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot enable or disable the profile " + profileId, e);
		}
		return isEnabled ? NotificationConstants.ENABLE_PROFILE_FAILURE : NotificationConstants.DISABLE_PROFILE_FAILURE;
	}

	/** Deletes the profile with its rules; 0 when done, 1 when there is no such profile or it failed. */
	public static Integer deleteProfile(Long profileId, AdventNetResourceBundle rb) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROFILES, PROFILE_ID), profileId, QueryConstants.EQUAL);
			if (!DBUtil.hasRow(PROFILES, criteria)) {
				return 1;
			}
			// Rules and links are removed before the profile row, while their link rows can still
			// be found by profile id.
			deleteRulesAndTemplates(profileId);
			DataAccess.delete(criteria);
			return 0;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot delete the profile " + profileId, e);
			return 1;
		}
	}

	/**
	 * The profile for the edit screen: NotificationProfile's JSON (NOTIFICATION_PROFILE_ID,
	 * NOTIFICATION_PROFILE_NAME, DESCRIPTION, selectedTemplates, associatedRules) with IS_ENABLED and
	 * templateDetails (id, name, format of each template); an empty object when there is none.
	 */
	public static JSONObject getProfileDetails(Long profileId, AdventNetResourceBundle rb) {
		JSONObject details = new JSONObject();
		try {
			NotificationProfile profile = getProfile(profileId, rb);
			if (profile == null) {
				return details;
			}
			// From here on, an error returns whatever was built so far, not an empty object.
			details = profile.serializeToJsonObject();
			// The raw template list is dropped and replaced by templateDetails, which holds each
			// template's id, name and format.
			details.remove("associatedTemplates");
			details.put("IS_ENABLED", DBUtil.getColumnValue(PROFILES, "IS_ENABLED", new Criteria(Column.getColumn(PROFILES, PROFILE_ID), profileId, QueryConstants.EQUAL)));
			JSONArray templateDetails = new JSONArray();
			for (NotificationTemplate template : NotificationTemplateHandler.getTemplateList(profile.templateIds, rb)) {
				templateDetails.put(new JSONObject().put("templateId", template.getTemplateId()).put("name", template.getName()).put("templateFormatId", template.templateFormatId));
			}
			details.put("templateDetails", templateDetails);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the profile " + profileId, e);
		}
		return details;
	}

	/**
	 * One page of the profile grid; reqParams as NotificationTemplateHandler.getTemplateList takes
	 * them (searchText on the name). Answers tableData (one object per profile with the view's
	 * columns, profileId and IS_ENABLED), totalCount and pageNavigateData.
	 */
	public static JSONObject getProfileList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		// Defaults: the first page starts at 1 with 25 rows.
		int startIndex = reqParams.optInt("startIndex", 1);
		int range = reqParams.optInt("range", 25);
		if (reqParams.optBoolean("isNavigate")) {
			// Only navigation requests store the range as this login's default for the profile
			// grid.
			NavigateRangeUtil.setDefaultRange("NotificationProfile", range, loginId);
		}
		String searchText = reqParams.optString("searchText", "").trim();
		// Matches the name anywhere and ignores case. For example, "ad" becomes "*ad*". DBUtil
		// escapes the search text's own wildcard characters first.
		Criteria criteria = searchText.isEmpty() ? null : new Criteria(Column.getColumn(PROFILES, PROFILE_NAME), "*" + DBUtil.escapeDBWildChars(searchText) + "*", QueryConstants.LIKE, false);
		String sortCol = reqParams.optString("sortCol", PROFILE_NAME);
		// Only three columns can be sorted on; any other value falls back to the profile name.
		if (!PROFILE_NAME.equals(sortCol) && !"DESCRIPTION".equals(sortCol) && !"CREATED_TIME".equals(sortCol)) {
			sortCol = PROFILE_NAME;
		}
		// The count uses the same criteria without the range, so totalCount covers every match,
		// not just this page.
		int totalCount = DBUtil.getCount(criteria, PROFILES, PROFILE_ID);
		SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILES));
		query.addSelectColumn(Column.getColumn(PROFILES, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(PROFILES, sortCol), reqParams.optBoolean("sortingOrder", true)));
		query.setRange(new Range(startIndex, range));
		JSONArray tableData = new JSONArray();
		Iterator it = DataAccess.get(query).getRows(PROFILES);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject rowData = new JSONObject();
			// Only the view's columns that the profile table actually has are copied, and null
			// values are written as "".
			for (int i = 0; viewColumnList != null && i < viewColumnList.size(); i++) {
				String columnName = (String) ((HashMap) viewColumnList.get(i)).get("COLUMN_NAME");
				if (row.getColumns().contains(columnName)) {
					rowData.put(columnName, row.get(columnName) == null ? "" : row.get(columnName));
				}
			}
			rowData.put("profileId", row.get(PROFILE_ID));
			rowData.put(PROFILE_NAME, row.get(PROFILE_NAME));
			rowData.put("IS_ENABLED", row.get("IS_ENABLED"));
			// Each row loads its full profile (rules and template ids) with extra queries, so a
			// page costs more queries than its row count.
			NotificationProfile profile = getProfile((Long) row.get(PROFILE_ID), rb);
			JSONArray templates = new JSONArray();
			for (NotificationTemplate template : NotificationTemplateHandler.getTemplateList(profile.templateIds, rb)) {
				templates.put(template.getName());
			}
			rowData.put("ASSOCIATED_TEMPLATES", templates);
			rowData.put("ASSOCIATED_RULES", getRuleRows(profile, rb));
			tableData.put(rowData);
		}
		// The paging data is built the same way as the template grid's, keyed by
		// "NotificationProfile".
		JSONObject pageNavigateData = NotificationTemplateHandler.getPageNavigateData(reqParams, startIndex, range, totalCount, "NotificationProfile");
		return new JSONObject().put("tableData", tableData).put("totalCount", totalCount).put("pageNavigateData", pageNavigateData).put("sortCol", sortCol)
				.put("sortingOrder", reqParams.optBoolean("sortingOrder", true));
	}

	/** Makes the folder dirName under filePath when it is not there; answers its path. */
	public static String createNotificationDirectory(String dirName, String filePath) {
		File directory = new File(filePath, dirName);
		// An existing folder is left as it is. If the folder cannot be made, this is only logged
		// and the path is still returned.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			logger.log(Level.WARNING, "Cannot make the notification folder {0}", directory);
		}
		return directory.getAbsolutePath();
	}

	/**
	 * The conditions of the profile's rules as the grid's rules table shows them: PROCESSING_ORDER,
	 * PROCESS_MATCH_CRITERIA, FIELD_NAME, MATCH_CRITERIA and ACTIONS (the labels of the values).
	 */
	private static JSONArray getRuleRows(NotificationProfile profile, AdventNetResourceBundle rb) throws DataAccessException {
		// Each condition of each rule becomes its own row, so a rule with three fields gives three
		// rows.
		JSONArray rows = new JSONArray();
		for (MgmtRule rule : profile.mgmtRuleGroup.getMgmtRuleList()) {
			for (MgmtRuleField field : rule.getMgmtRuleFieldList()) {
				// The field's name key is looked up and translated. If no FcFields row matches,
				// the raw field id is shown instead.
				Object fieldName = DBUtil.getColumnValue("FcFields", "FIELD_NAME", new Criteria(Column.getColumn("FcFields", "FIELD_ID"), field.getFieldId(), QueryConstants.EQUAL));
				Object criteriaName = DBUtil.getColumnValue(NotificationConstants.ADMP_MATCH_CRITERIA, "MATCH_CRITERIA_NAME",
						new Criteria(Column.getColumn(NotificationConstants.ADMP_MATCH_CRITERIA, "MATCH_CRITERIA_ID"), field.getMatchCriteriaId(), QueryConstants.EQUAL));
				StringBuilder labels = new StringBuilder();
				JSONArray values = field.serializeToJsonObject().getJSONArray("fieldValues");
				// Labels come only from the first value, and only when it is multi-valued. For
				// example, options "A" and "B" give "A, B"; otherwise ACTIONS is "".
				if (values.length() > 0) {
					AdmpInput input = new AdmpInput(values.getJSONObject(0));
					if (input.getIsMultiple()) {
						for (FcOption option : input.getMultipleInput()) {
							labels.append(labels.length() == 0 ? "" : ", ").append(option.getLabel());
						}
					}
				}
				rows.put(new JSONObject().put("PROCESSING_ORDER", field.getProcessingOrder()).put("PROCESS_MATCH_CRITERIA", field.getProcessMatchCriteria())
						.put("FIELD_NAME", fieldName == null ? String.valueOf(field.getFieldId()) : rb.getString(fieldName.toString()))
						.put("MATCH_CRITERIA", criteriaName == null ? "" : rb.getString(criteriaName.toString())).put("ACTIONS", labels.toString()));
			}
		}
		return rows;
	}

	/** The enabled profiles with their rules and template ids. */
	static ArrayList<NotificationProfile> getEnabledProfiles(AdventNetResourceBundle rb) throws DataAccessException {
		ArrayList<NotificationProfile> profiles = new ArrayList<NotificationProfile>();
		// Only profiles whose IS_ENABLED is true are returned.
		Iterator it = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRows(PROFILES);
		while (it.hasNext()) {
			NotificationProfile profile = getProfile((Long) ((Row) it.next()).get(PROFILE_ID), rb);
			// A profile that disappears between the two reads is skipped.
			if (profile != null) {
				profiles.add(profile);
			}
		}
		return profiles;
	}

	/**
	 * Builds a profile from its stored row. Each linked RULE_ID is loaded through MgmtRule.init
	 * into one group, and the template ids come from the template links. Answers null when no
	 * profile row has that id.
	 */
	private static NotificationProfile getProfile(Long profileId, AdventNetResourceBundle rb) throws DataAccessException {
		DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, PROFILE_ID), profileId, QueryConstants.EQUAL));
		Row row = dataObject.getRow(PROFILES);
		if (row == null) {
			return null;
		}
		MgmtRuleGroup ruleGroup = new MgmtRuleGroup();
		for (Long ruleId : getLinkedIds(NotificationConstants.NOTIFICATION_PROFILE_VS_CRITERIA, "RULE_ID", profileId)) {
			MgmtRule rule = new MgmtRule();
			rule.init(ruleId, rb);
			ruleGroup.getMgmtRuleList().add(rule);
		}
		NotificationProfile profile = new NotificationProfile(profileId, (String) row.get(PROFILE_NAME), (String) row.get("DESCRIPTION"), ruleGroup, null);
		ArrayList<Long> templateIds = getLinkedIds(NotificationConstants.NOTIFICATION_PROFILE_VS_TEMPLATE, "MGMT_NOTIFICATION_TEMPLATE_ID", profileId);
		profile.setTemplateIds(templateIds.toArray(new Long[templateIds.size()]));
		return profile;
	}

	/**
	 * Returns the given column of every row in the link table that belongs to the profile. If
	 * there are none, the list is empty.
	 */
	private static ArrayList<Long> getLinkedIds(String table, String column, Long profileId) throws DataAccessException {
		ArrayList<Long> ids = new ArrayList<Long>();
		Iterator it = DataAccess.get(table, new Criteria(Column.getColumn(table, PROFILE_ID), profileId, QueryConstants.EQUAL)).getRows(table);
		while (it.hasNext()) {
			ids.add((Long) ((Row) it.next()).get(column));
		}
		return ids;
	}

	/** Deletes the profile's rules (with their fields) and its rule and template links. */
	private static void deleteRulesAndTemplates(Long profileId) throws DataAccessException {
		// The rule ids must be read before their link rows are deleted, because afterwards they
		// can no longer be found by profile id.
		ArrayList<Long> ruleIds = getLinkedIds(NotificationConstants.NOTIFICATION_PROFILE_VS_CRITERIA, "RULE_ID", profileId);
		DataAccess.delete(new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_PROFILE_VS_CRITERIA, PROFILE_ID), profileId, QueryConstants.EQUAL));
		DataAccess.delete(new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_PROFILE_VS_TEMPLATE, PROFILE_ID), profileId, QueryConstants.EQUAL));
		// With no rules, the IN deletes are skipped. When there are rules, their field rows are
		// deleted before the rule rows themselves.
		if (!ruleIds.isEmpty()) {
			Long[] ids = ruleIds.toArray(new Long[ruleIds.size()]);
			DataAccess.delete(new Criteria(Column.getColumn(NotificationConstants.FIELDS_IN_RULE_DETAILS, "RULE_ID"), ids, QueryConstants.IN));
			DataAccess.delete(new Criteria(Column.getColumn(NotificationConstants.ADMP_MGMT_RULES, "RULE_ID"), ids, QueryConstants.IN));
		}
	}
}
