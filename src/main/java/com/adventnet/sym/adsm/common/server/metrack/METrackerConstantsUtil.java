/*
 * Defines the shared name strings for usage-tracking counters, such as request sources, admin and
 * technician counts, report and automation counts, and AI query counts. The fields are plain
 * public static strings, not final, so code that reads them gets whatever value is current at the
 * time.
 */
package com.adventnet.sym.adsm.common.server.metrack;

public class METrackerConstantsUtil{

	public static String OBJECTS_COUNT = "objects_count";
	public static String ROBO_REQUESTERS_REQUESTS = "requests_from_robo_requester";
	public static String AUTO_ROBO_REQUESTERS_REQUESTS = "auto_execution_request_from_automation";
	public static String POLICY_BASED_ROBO_REQUESTERS_REQUESTS = "policy_based_execution_request_from_automation";
	public static String REQUESTS_CREATED = "request_created";
	/**
	 * Unlike the lower-case entries around them, these four values are upper case and equal to
	 * their own field names, so anything matching on the value must use exactly this case.
	 */
	public static String ADMIN_COUNT = "ADMIN_COUNT";
	public static String TECH_COUNT = "TECH_COUNT";
	public static String ADMIN_MOBILE_COUNT = "ADMIN_MOBILE_COUNT";
	public static String TECH_MOBILE_COUNT = "TECH_MOBILE_COUNT";
	public static String SCHEDULED_REPORTS = "scheduled_reports";
	public static String AUTOMATION_ACTIONS_COUNT = "automation_actions_count";
	public static String DASHBOARD_REPORTS_COUNT = "dashboard_reports_count";
	public static String WORKFLOW_ESCALATION_COUNT = "workflow_escalation_count";
	public static String CERTIFICATION_CAMPAIGN_REQUESTS = "requests_from_certification_campaign";
	public static String EXPIRED_CAMPAIGN_REQUESTS = "expired_campaign_requests";
	public static String SELF_REQUEST_RAISED = "no_of_self_request_raised";
	public static String ML_SUGGESTION_RETRIEVE ="ml_suggestion_retrieve";
	public static String ML_SUGGESTION_ACCEPTED = "ml_suggestion_accepted";
	public static String AI_REPORT_QUERIES = "ai_report_queries";
	public static String AI_MGMT_QUERIES = "ai_mgmt_queries";
	public static String AI_AUTOMATION_CONFIG_QUERIES = "ai_automation_config_queries";
	public static String AI_REPORT_OUT_OF_SCOPE_QUERIES = "ai_report_out_of_scope_queries";
	public static String AI_MGMT_OUT_OF_SCOPE_QUERIES = "ai_mgmt_out_of_scope_queries";
}
