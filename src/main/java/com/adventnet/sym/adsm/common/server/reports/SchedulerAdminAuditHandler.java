package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes the admin audit of report schedulers: for each audit setting of the scheduler category
 * (its SETTINGS_NAME is the key of the value in the scheduler's details), the new value, and on
 * a change also the old one.
 */
public class SchedulerAdminAuditHandler {

	/**
	 * Audits a scheduler created or modified (action), from its details before and after.
	 */
	public static void fillSchedulerDetails(Long scheduleId, Long loginId, JSONObject oldDetails, JSONObject newDetails, Integer action, AdventNetResourceBundle rb) {
		Long categoryId = newDetails.optBoolean("isAdvanced", false) ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
		String schedulerName = newDetails.optString("SCHEDULER_NAME", oldDetails.optString("SCHEDULER_NAME"));
		save(loginId, categoryId, schedulerName, action, scheduleId, oldDetails, newDetails);
	}

	/**
	 * Audits the technicians a scheduler is shared with, before and after.
	 */
	public static void fillShareScheduleDetails(Long loginId, JSONObject newData, JSONObject oldData, Long scheduleId, AdventNetResourceBundle rb) {
		Long categoryId = newData.optBoolean("isAdvanced", false) ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
		save(loginId, categoryId, newData.optString("SCHEDULER_NAME", oldData.optString("SCHEDULER_NAME")), AdminAuditConstants.ACTION_SHARED, scheduleId, oldData, newData);
	}

	/**
	 * Audits a scheduler made as a copy of another, from the copy's details.
	 */
	public static void fillCopySchedulerDetails(Long loginId, Integer action, JSONObject details, AdventNetResourceBundle rb) {
		Long categoryId = details.optBoolean("isAdvanced", false) ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
		Long scheduleId = details.has("SCHEDULE_ID") ? details.optLong("SCHEDULE_ID") : null;
		save(loginId, categoryId, details.optString("SCHEDULER_NAME"), action, scheduleId, new JSONObject(), details);
	}

	private static void save(Long loginId, Long categoryId, String schedulerName, Integer action, Long scheduleId, JSONObject oldDetails, JSONObject newDetails) {
		HashMap auditDetails = new HashMap();
		HashMap settings = AdminAuditUtil.getSettingsProps(categoryId);
		for (Object entry : settings.entrySet()) {
			Long settingsId = (Long) ((Map.Entry) entry).getKey();
			String name = (String) ((Map.Entry) entry).getValue();
			String newValue = newDetails.has(name) ? String.valueOf(newDetails.get(name)) : null;
			String oldValue = oldDetails.has(name) ? String.valueOf(oldDetails.get(name)) : null;
			if (newValue == null) {
				continue;
			}
			ArrayList values = new ArrayList();
			values.add(getValue(name, newValue, "new"));
			if (oldValue != null && !oldValue.equals(newValue)) {
				values.add(getValue(name, oldValue, "old"));
			}
			auditDetails.put(settingsId, values);
		}
		AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, schedulerName, action, loginId, scheduleId, auditDetails);
	}

	private static HashMap getValue(String name, String value, String oldOrNew) {
		HashMap setting = new HashMap();
		setting.put("variable", name);
		setting.put("value", value);
		setting.put("isMultiple", Boolean.FALSE);
		setting.put("old_new", oldOrNew);
		return setting;
	}
}
