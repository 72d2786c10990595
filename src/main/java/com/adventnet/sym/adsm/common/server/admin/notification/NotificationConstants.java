/*
 * Gathers shared constants for the notification feature: names of stored tables for templates,
 * profiles, criteria, webhooks and notification history, the column names of the history tables,
 * numeric ids for message formats and auto-fill entries, and integer result codes for template and
 * profile operations. It holds no logic, and every value is a public static field that other
 * classes read directly.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.acc.ACCConstants;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationConstants
{

	/**
	 * Table names for management notification data; each string is used as the exact stored name,
	 * so any edit must match that name.
	 */
	public static final String MGMT_NOTIFY_RECIPIENT_MACROS = "MgmtNotifyRecipientMacros";//No I18N
	public static final String MGMT_NOTIFY_SMS_RECIPIENT_MACROS = "MgmtNotifySMSRecipientMacros";//No I18N
	public static final String MGMT_NOTIFICATION_TEMPLATES = "MgmtNotifyTemplates";//No I18N
	public static final String AUTOMATION_NOTIFY_TEMPLATES = "AutomationToNotifyTemplate";//No I18N
	
	/**
	 * Names of the tables that link a template to its login ids, extra email addresses, recipient
	 * macros, email content, mobile numbers, SMS recipient macros and SMS content, one string per
	 * linked table.
	 */
	public static final String NOTIFY_TEMPLATE_TO_LOGINIDS = "NotifyTemplateToLoginIds";//No I18N
	public static final String NOTIFY_TEMPLATE_TO_ADDITIONAL_EMAIL_IDS = "NotifyTemplateToAddnlEmailIds";//No I18N
	public static final String NOTIFY_TEMPLATE_TO_RECIPIENT_MACROS = "NotifyTemplateToRcptMacros";//No I18N
	public static final String NOTIFY_TEMPLATE_TO_EMAIL_CONTENT = "NotifyTemplateToEMailContent";//No I18N
	public static final String NOTIFY_TEMPLATE_TO_MOBILE_NUMBER = "NotifyTemplateToMobileNo";//No I18N
	public static final String NOTIFY_TEMPLATE_TO_SMS_RECIPIENT_MACROS = "NotifyTemplateToSMSRcptMacros";
	public static final String NOTIFY_TEMPLATE_TO_SMS_CONTENT = "NotifyTemplateToSMSContent";//No I18N
	/**
	 * Holds the same string as NOTIFICATION_PROFILE_VS_TEMPLATE further down, so both names refer
	 * to one table.
	 */
	public static final String NOTIFY_PROFILE_TO_TEMPLATES = "NotificationProfileVsTemplate";//No I18N
	
	/**
	 * Format ids for a template are 1 for email, 2 for SMS and 3 for both; the same three numbers
	 * appear again as MAIL_TYPE_ID, SMS_TYPE_ID and BOTH_TYPE_ID.
	 */
	public static final Integer EMAIL_FORMAT_ID = 1;
	public static final Integer SMS_FORMAT_ID = 2;
	public static final Integer BOTH_FORMAT_ID = 3;
	/**
	 * Key strings paired with the three format ids above, in the same order.
	 */
	public static final String EMAIL_FORMAT_ID_NAME = "admp.deleg.hdt_deleg.cre_hdt.text_email";//No I18N
	public static final String SMS_FORMAT_ID_NAME = "admp.admin.notificationTemplate.format.sms";//No I18N
	public static final String BOTH_FORMAT_ID_NAME = "admp.admin.notification_template.create_template.both";//No I18N
	public static final String ORHESTRATION_ATTRIB_NAME = "notificationTemplateIds";//No I18N
	/**
	 * Result codes for editing and creating templates and for enabling or disabling profiles; each
	 * value from 0 to 10 is used once, and 10 belongs to CANNOT_CHANGE_MODULE_NAME even though it
	 * is listed before the codes 6 to 9.
	 */
	public static final Integer EDIT_TEMPLATE_SUCCESS =0;
	public static final Integer EDIT_TEMPLATE_FAILURE =1;
	public static final Integer EDIT_TEMPLATE_PARTIAL_SUCCESS =2;
	public static final Integer CREATE_TEMPLATE_SUCCESS =3;
	public static final Integer CREATE_TEMPLATE_FAILURE =4;
	public static final Integer DUPLICATE_TEMPLATE_NAME = 5;
	public static final Integer CANNOT_CHANGE_MODULE_NAME = 10;
	public static final Integer ENABLE_PROFILE_SUCCESS=6;
	public static final Integer ENABLE_PROFILE_FAILURE=7;
	public static final Integer DISABLE_PROFILE_SUCCESS=8;
	public static final Integer DISABLE_PROFILE_FAILURE=9;
	
	//Delete Notification Template
	public static final Integer DELETE_TEMPLATE_SUCCESS = 0;
	/**
	 * Delete codes reuse the values 0 to 6, starting with success at 0, so they overlap the edit
	 * and create codes above; a code can be read only against the operation that returned it. Each
	 * failure value from 1 to 6 is tied to one module: management, automation, workflow,
	 * orchestration, SLA or report.
	 */
	public static final Integer DELETE_MGMT_TEMPLATE_FAILURE = 1;
	public static final Integer DELETE_AUTOMATION_TEMPLATE_FAILURE = 2;
	public static final Integer DELETE_WORKFLOW_TEMPLATE_FAILURE = 3;
	public static final Integer DELETE_ORCHESTRATION_TEMPLATE_FAILURE = 4;
	public static final Integer DELETE_SLA_TEMPLATE_FAILURE = 5;
	public static final Integer DELETE_REPORT_TEMPLATE_FAILURE = 6;
	
	/**
	 * These ids are Long rather than Integer, so equals gives true only against Long values; Long
	 * 2 against Integer 2 gives false.
	 */
	public static final Long EMAIL_AUTO_FILL_ID = 2l;
	public static final Long EMAIL_CC_AUTO_FILL_ID = 3l;
	public static final Long SMS_AUTO_FILL_ID = 4l;
	
	
	// object type constants
	public static ArrayList<Integer> objectsWithObjCriteria = new ArrayList<Integer>(Arrays.asList(new Integer[]{ACCConstants.USER_OBJECT, ACCConstants.GROUP_OBJECT }));
	
	/**
	 * Table names for notification profiles, their links to templates and criteria, condition
	 * fields, and rule data.
	 */
	public static final String MGMT_NOTIFICATION_PROFILE = "MgmtNotificationProfile";//No I18N
	public static final String NOTIFICATION_PROFILE_VS_TEMPLATE = "NotificationProfileVsTemplate";//No I18N
	public static final String NOTIFICATION_PROFILE_VS_CRITERIA = "NotificationProfileVsCriteria";//No I18N
	public static final String NOTIFICATION_CONDITION_FIELDS = "NotificationConditionFields";//No I18N
	public static final String ADMP_MATCH_CRITERIA = "ADMPMgmtRulesMatchCriterias";//No I18N
	public static final String NOTIFY_CONDITIONFIELD_TO_CRITEIRIA = "NotifyConditionFieldVsCrit";//No I18N
	public static final String ADMP_MGMT_RULES = "ADMPMgmtRules";//No I18N
	public static final String FIELDS_IN_RULE_DETAILS = "FcFieldsInRuleDetails";//No I18N
	public static final String FIELDS_IN_RULE_INPUT_DETAILS = "FcFieldsInRuleInputDetails";//No I18N
	public static final String FIELDS_IN_RULE_MULTIPLE_INPUTS = "FcFieldsInRuleMultipleInputs";//No I18N
	public static final Long SELECT_CONTAINER_FIELD_ID = 19104l;
	
	public static final String NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT = "Management";
	public static final String NOTIFICATION_TEMPLATE_MODULE_REPORTS = "Reports";
	public static final String NOTIFICATION_TEMPLATE_MODULE_WORKFLOW = "Workflow";
	public static final String NOTIFICATION_TEMPLATE_MODULE_AUTOMATION = "Automation";
	public static final String NOTIFICATION_TEMPLATE_MODULE_SCHEDULER = "Scheduler";
	public static final String NOTIFICATION_TEMPLATE_MODULE_ADMIN = "Admin";
	
	/**
	 * Module names for notifications raised from the REST API, scheduled reports and
	 * orchestration; some contain spaces, so the exact string matters.
	 */
	public static final String NOTIFICATION_CUSTOM_MODULE_RESTAPI = "RESTAPI";
	public static final String NOTIFICATION_CUSTOM_MODULE_SCHEDULED_AUDIT_REPORT = "Schedule Audit Report";
	public static final String NOTIFICATION_CUSTOM_MODULE_SCHEDULE_REPORT = "Scheduled Report";
	public static final String NOTIFICATION_CUSTOM_MODULE_ADVANCED_SCHEDULE_REPORT = "Advanced Schedule Report";
	public static final String NOTIFICATION_CUSTOM_MODULE_ORCHESTRATION = "Orchestration";
	
	/**
	 * Table names for webhooks attached to notification profiles, along with their headers,
	 * parameters, macros and macro categories.
	 */
	public static final String NOTIFICATION_PROFILE_VS_WEBHOOK = "NotificationProfileVsWebhooks";//no i18n
	public static final String ADSM_WEBHOOKS = "ADSMWebHooks";//no i18n
	public static final String ADSM_WEBHOOK_HEADER_DETAILS = "ADSMWebHookHeaderDetails";//no i18n
	public static final String ADSM_WEBHOOKS_PARAM_DETAILS = "ADSMWebhookParamDetails";//no i18n
	public static final String ADSM_WEBHOOK_MACROS = "ADSMWebhookMacros";//no i18n
	public static final String ADSM_MACRO_CATEGORIES = "ADSMMacroCategories";//no i18n
	
	/**
	 * Type ids for mail, SMS and both; they match the format ids above number for number.
	 */
	public static final Integer MAIL_TYPE_ID = 1;
	public static final Integer SMS_TYPE_ID = 2;
	public static final Integer BOTH_TYPE_ID = 3;
	
	/**
	 * History table name, followed by its column names; each column constant holds its own name as
	 * its value.
	 */
	public static final String NOTIFICATION_HISTORY_TABLE = "ADSMNotificationHistory";//No I18N
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";//No I18N
	public static final String TEMPLATE_NAME = "TEMPLATE_NAME";//No I18N
	public static final String FORMAT= "FORMAT";//No I18N
	public static final String MODULE = "MODULE";//No I18N
	public static final String LOGIN_ID = "LOGIN_ID";//No I18N
	public static final String TRIGGERED_BY = "TRIGGERED_BY";//No I18N
	public static final String DOMAIN_NAME = "DOMAIN_NAME";//No I18N
	public static final String SOURCE = "SOURCE";//No I18N
	public static final String AUDIT_TIME = "AUDIT_TIME";//No I18N
	
	/**
	 * A second history table and its column names, which add a detail id, a recipient id, a
	 * success flag and a status message.
	 */
	public static final String NOTIFICATION_HISTORY_DETAILS_TABLE = "ADSMNotificationHistoryDetails";//No I18N
	public static final String NOTIFICATION_DETAIL_ID = "NOTIFICATION_DETAIL_ID";//No I18N
	public static final String RECIPIENT_ID = "RECIPIENT_ID";//No I18N
	public static final String IS_SUCCESS = "IS_SUCCESS";//No I18N
	public static final String STATUS_MESSAGE = "STATUS_MESSAGE";//No I18N
}
