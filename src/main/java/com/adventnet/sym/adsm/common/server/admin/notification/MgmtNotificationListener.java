/*
 * Sends the notifications of a management action: the templates of every enabled notification
 * profile whose rules the action satisfies (its action ids, the technician, the domain, the objects'
 * OUs and GUIDs). The templates go out through a NotificationTrigger, their macros filled by a
 * MgmtNotificationMacro with the objects' details (nameVsDetails: object name to its details).
 * The overloads differ in what the callers have: the audit rows or their ids, the action ids when
 * the report's own is not enough, the workflow request and task that ran the action, the columns
 * of the result view, Exchange properties and further macro values.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state. Each call reads the report, the profiles and the templates anew, so one
 * instance can serve any number of actions.
 */
public class MgmtNotificationListener {

	private static Logger logger = Logger.getLogger(MgmtNotificationListener.class.getName());

	/** The action id of a management report (ADSMReports.ACTION_ID), or 0 when it has none. */
	public static Long getActionIdFromReportId(Integer reportId) {
		// Returns 0, never null, when the report row is missing, when its ACTION_ID is null, or
		// when the read fails; callers then match only profiles or actions with id 0.
		try {
			Row report = DataAccess.get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getRow("ADSMReports");
			if (report != null && report.get("ACTION_ID") != null) {
				return (Long) report.get("ACTION_ID");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the action of report " + reportId, e);
		}
		return 0L;
	}

	/**
	 * Passes no workflow request, Exchange properties, extra macro values or task, so those macros
	 * stay unfilled.
	 */
	public void triggerNotification(ArrayList auditIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName,
			AdventNetResourceBundle rb, ArrayList viewColumnList, ArrayList objectOUList) {
		trigger(null, auditIdList, null, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, null, objectOUList, null, null, null);
	}

	public void triggerNotification(ArrayList auditIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName,
			AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList objectOUList, Properties exchangeProps) {
		trigger(null, auditIdList, null, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, wfRequestId, objectOUList, exchangeProps, null, null);
	}

	public void triggerNotification(ArrayList auditIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName,
			AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList objectOUList, Properties exchangeProps, HashMap additionalDetails, Long reqTaskId) {
		trigger(null, auditIdList, null, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, wfRequestId, objectOUList, exchangeProps, additionalDetails,
				reqTaskId);
	}

	/**
	 * The action ids given here take the place of the report's own action.
	 */
	public void triggerNotification(ArrayList actionIdList, ArrayList auditIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId,
			String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList objectOUList) {
		trigger(null, auditIdList, actionIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, wfRequestId, objectOUList, null, null, null);
	}

	public void triggerNotification(ArrayList auditIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, List actionIdList,
			String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList objectOUList, Properties exchangeProps) {
		trigger(null, auditIdList, actionIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, wfRequestId, objectOUList, exchangeProps, null, null);
	}

	/**
	 * Passes the audit rows themselves instead of their ids; the macro reads them back through
	 * getAuditDO.
	 */
	public void triggerNotification(DataObject auditDO, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName,
			AdventNetResourceBundle rb, ArrayList viewColumnList, ArrayList objectOUList) {
		trigger(auditDO, null, null, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, null, objectOUList, null, null, null);
	}

	/**
	 * Works in order: it resolves the action ids, gathers the object GUIDs, matches the enabled
	 * profiles, and builds the macro only when at least one template is found.
	 */
	private void trigger(DataObject auditDO, ArrayList auditIdList, List actionIdList, ArrayList auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId,
			String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList objectOUList, Properties exchangeProps, HashMap additionalDetails,
			Long reqTaskId) {
		try {
			ArrayList<String> actionIds = new ArrayList<String>();
			// Caller ids come first, and the report's action is used only when the caller gives
			// none. Example: [12, 13] gives "12" and "13"; null or an empty list gives the
			// report's id, or "0".
			if (actionIdList != null) {
				for (Object actionId : actionIdList) {
					actionIds.add(actionId.toString());
				}
			}
			if (actionIds.isEmpty()) {
				actionIds.add(getActionIdFromReportId(reportId).toString());
			}
			ArrayList<String> objectGuids = new ArrayList<String>();
			if (nameVsDetails != null) {
				for (Object details : nameVsDetails.values()) {
					if (details instanceof Map) {
						// Takes the GUID from the first of three key spellings that holds a value.
						// Objects with none add nothing, so the GUID list can be shorter than the
						// object list.
						for (String key : new String[] { "object_guid", "OBJECT_GUID", "objectGUID" }) {
							if (((Map) details).get(key) != null) {
								objectGuids.add(((Map) details).get(key).toString());
								break;
							}
						}
					}
				}
			}
			// Removes templates shared by several matching profiles and keeps them in profile
			// order: profiles with {5, 7} and {7, 9} give 5, 7, 9.
			LinkedHashSet<Long> templateIds = new LinkedHashSet<Long>();
			for (NotificationProfile profile : NotificationProfileHandler.getEnabledProfiles(rb)) {
				// Null is passed for the fifth rule input, so the profile check gets no value
				// there.
				if (profile.isRuleConditionsSatisfied(actionIds, loginId, domainName, objectOUList, null, objectGuids)) {
					for (Long templateId : profile.templateIds) {
						templateIds.add(templateId);
					}
				}
			}
			// When no profile matches, nothing is built: no macro, no storage folder and no
			// trigger.
			if (templateIds.isEmpty()) {
				return;
			}
			ArrayList<NotificationTemplate> templates = NotificationTemplateHandler.getTemplateList(templateIds.toArray(new Long[templateIds.size()]), rb);
			// If server.home is unset, File takes just "Notification", a path relative to the
			// working folder.
			String filePath = new File(System.getProperty("server.home"), "Notification").getAbsolutePath();
			// Hashtable rejects null values with a NullPointerException, so putOpt leaves out each
			// missing input instead of putting null.
			Hashtable macroDetails = new Hashtable();
			putOpt(macroDetails, "auditDO", auditDO);
			putOpt(macroDetails, "auditIdList", auditIdList);
			putOpt(macroDetails, "auditObjectIdList", auditObjectIdList);
			putOpt(macroDetails, "objectId", objectId);
			putOpt(macroDetails, "list", nameVsDetails);
			putOpt(macroDetails, "loginId", loginId);
			putOpt(macroDetails, "reportId", reportId);
			putOpt(macroDetails, "requestId", wfRequestId);
			putOpt(macroDetails, "reqTaskId", reqTaskId);
			putOpt(macroDetails, "viewColumnList", viewColumnList);
			putOpt(macroDetails, "exchangeProps", exchangeProps);
			// Each technician gets a folder of their own under Notification, for example
			// Technician_42 for login id 42; the macro writes its exports there.
			macroDetails.put("storageDir", NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath));
			MgmtNotificationMacro macro = new MgmtNotificationMacro();
			macro.init(macroDetails);
			// init rebuilds the objects from macroDetails, while setAdditionalDetails adds the
			// values that all objects share; a null map adds nothing.
			macro.setAdditionalDetails(additionalDetails);
			// The report's name becomes the trigger's label, falling back to the report id as
			// text.
			NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, macro, NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT, getReportName(reportId));
			trigger.setNotificationTemplates(templates);
			trigger.start();
		} catch (Exception e) {
			// Any failure before the trigger starts is only logged, never thrown, so the
			// management action itself is unaffected.
			logger.log(Level.WARNING, "Cannot send the notifications of report " + reportId, e);
		}
	}

	private static void putOpt(Hashtable table, String key, Object value) {
		if (value != null) {
			table.put(key, value);
		}
	}

	/** The report's name (a bundle key), or the report id as text. */
	private static String getReportName(Integer reportId) {
		try {
			Row report = DataAccess.get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)).getRow("ADSMReports");
			if (report != null && report.get("REPORT_NAME") != null) {
				return (String) report.get("REPORT_NAME");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the report " + reportId, e);
		}
		// A null reportId comes out as the text "null", through String.valueOf.
		return String.valueOf(reportId);
	}
}
