package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin audit of the orchestration settings: who created or changed which profile, and the
 * names of the webhooks the audit and the forms show.
 */
public class OrchestrationAdminAuditHandler implements AdminAuditHandler {

	private static final Logger LOGGER = Logger.getLogger(OrchestrationAdminAuditHandler.class.getName());

	/**
	 * Records that the technician created or changed (action) the profile, with each part of it
	 * (name, description, templates, webhooks, rules) whose value changed from oldProfile to
	 * newProfile.
	 */
	public static void fillOrchestrationProfileAuditDetails(Long loginId, Integer action, JSONObject oldProfile, JSONObject newProfile, AdventNetResourceBundle rb) {
		try {
			Long profileId = newProfile.optLong(OrchestrationConstants.ORCHESTRATION_PROFILE_ID, oldProfile.optLong(OrchestrationConstants.ORCHESTRATION_PROFILE_ID));
			String profileName = newProfile.optString(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME, oldProfile.optString(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME));
			HashMap auditDetails = new HashMap();
			HashMap settings = AdminAuditUtil.getSettingsProps(AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID);
			if (!settings.isEmpty()) {
				ArrayList values = new ArrayList();
				for (String part : PROFILE_PARTS) {
					String oldValue = String.valueOf(oldProfile.opt(part));
					String newValue = String.valueOf(newProfile.opt(part));
					if (!oldValue.equals(newValue)) {
						values.add(value(part, oldValue, false));
						values.add(value(part, newValue, true));
					}
				}
				auditDetails.put(settings.keySet().iterator().next(), values);
			}
			AdminAuditUtil.saveAuditDetails(HelpdeskUtil.getName(loginId), AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, action, loginId, profileId, auditDetails);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The audit of the profile could not be written", e);
		}
	}

	private static final String[] PROFILE_PARTS = { OrchestrationConstants.ORCHESTRATION_PROFILE_NAME, "DESCRIPTION", "selectedTemplates", "selectedWebhookTemplateIds", "associatedRules1" };

	private static HashMap value(String variable, String value, boolean isNew) {
		HashMap entry = new HashMap();
		entry.put("variable", variable);
		entry.put("value", value);
		entry.put("isMultiple", Boolean.FALSE);
		entry.put("old_new", Boolean.valueOf(isNew));
		return entry;
	}

	/** One line per changed setting and variable, as the automation audit shows them. */
	public JSONArray getSettingsData(LinkedHashMap settingsInputData, AdventNetResourceBundle rb, boolean isNoHtml) {
		return new AutomationAdminAuditHandler().getSettingsData(settingsInputData, rb, isNoHtml);
	}

	/** The name of the webhook with that id, or the id when there is none. */
	public static String getWebhookName(String webhookId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(OrchestrationUtil.WEBHOOK_TABLE,
					new Criteria(Column.getColumn(OrchestrationUtil.WEBHOOK_TABLE, "WEBHOOK_ID"), Long.valueOf(webhookId), 0));
			return dataObject.isEmpty() ? webhookId : (String) dataObject.getFirstValue(OrchestrationUtil.WEBHOOK_TABLE, "WEBHOOK_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The webhook " + webhookId + " could not be read", e);
			return webhookId;
		}
	}
}
