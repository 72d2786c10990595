/*
 * Turns the audited settings of one admin audit category into rows for the audit detail view.
 * AdminAuditUtil.fillDetails picks the implementation by category and loads it by name.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.LinkedHashMap;

import org.json.JSONArray;

public interface AdminAuditHandler {

	/**
	 * settingsInputData maps each settings id to its variables, each variable to its "oldVal",
	 * "newVal" and "IS_MULTIPLE" (see AdminAuditUtil.fillDetails).
	 */
	public JSONArray getSettingsData(LinkedHashMap settingsInputData, AdventNetResourceBundle rb, boolean isNoHtml);
}
