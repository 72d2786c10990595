package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin audit of automations: who shared an automation with which technicians (the old and
 * new technicians of the share), and how the audit screen shows the changed settings.
 */
public class AutomationAdminAuditHandler implements AdminAuditHandler {

	private static final Logger LOGGER = Logger.getLogger(AutomationAdminAuditHandler.class.getName());

	/** Records that the technician changed the sharing of the automation of the schedule: oldData and newData hold the technicians. */
	public static void fillShareAutomationDetails(Long loginId, JSONObject newData, JSONObject oldData, Long scheduleId, AdventNetResourceBundle rb) {
		try {
			Long automationId = AutomationUtil.getAutomationId(scheduleId);
			HashMap settings = AdminAuditUtil.getSettingsProps(AdminAuditConstants.AUTOMATION_CATEGORY_ID);
			if (settings.isEmpty()) {
				return;
			}
			ArrayList values = new ArrayList();
			values.add(value("sharedTechnicians", oldData, false));
			values.add(value("sharedTechnicians", newData, true));
			HashMap auditDetails = new HashMap();
			auditDetails.put(settings.keySet().iterator().next(), values);
			AdminAuditUtil.saveAuditDetails(HelpdeskUtil.getName(loginId), AdminAuditConstants.AUTOMATION_CATEGORY_ID,
					AutomationUtil.getAutomationNameFromAutomationId(automationId), AdminAuditConstants.ACTION_MODIFIED, loginId, automationId, auditDetails);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The audit of the sharing of schedule " + scheduleId + " could not be written", e);
		}
	}

	private static HashMap value(String variable, JSONObject data, boolean isNew) {
		HashMap value = new HashMap();
		value.put("variable", variable);
		value.put("value", data == null ? "" : data.toString());
		value.put("isMultiple", Boolean.FALSE);
		value.put("old_new", Boolean.valueOf(isNew));
		return value;
	}

	/** One line per changed setting and variable: the setting, the variable and its old and new values. */
	public JSONArray getSettingsData(LinkedHashMap settingsInputData, AdventNetResourceBundle rb, boolean isNoHtml) {
		JSONArray data = new JSONArray();
		for (Object settings : settingsInputData.entrySet()) {
			Map.Entry setting = (Map.Entry) settings;
			HashMap variables = (HashMap) setting.getValue();
			for (Object variable : variables.keySet()) {
				HashMap oldNew = (HashMap) variables.get(variable);
				data.put(new JSONObject().put("SETTINGS_NAME", rb.getString(AdminAuditUtil.getSettingsName((Long) setting.getKey())))
						.put("VARIABLE", rb.getString(String.valueOf(variable))).put("OLD_VALUE", String.valueOf(oldNew.get("oldVal")))
						.put("NEW_VALUE", String.valueOf(oldNew.get("newVal"))));
			}
		}
		return data;
	}
}
