package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Shared names of the automation module: its tables, the modes a workflow request is raised in
 * (REQUEST_MODE of a request; mode 1 is an automation), the error codes an automation run records
 * (ADSMAutoRequestStatus.ERROR_CODE), the kinds of external data source sync and the attributes
 * that identify an object in automation results.
 */
public class AutomationConstants {

	// Tables
	public static final String ADSMWorkFlowActions = "ADSMWorkFlowActions";
	public static final String AutomationActions = "AutomationActions";

	/** The delegation action of automations. */
	public static final Long MGMT_AUTOMATION_ACTION_ID = 5301L;

	// Request modes
	public static final Long REQUEST_MANUAL_MODE = 0L;
	public static final Long REQUEST_ROBO_MODE = 1L;
	public static final Long REQUEST_ACCESS_CERTIFICATION_MODE = 2L;
	public static final Long REQUEST_REST_API_MODE = 3L;
	public static final Long REQUEST_SSP_API_MODE = 4L;
	public static final Long SELF_REQUEST_MODE = 5L;

	// Error codes of an automation run
	public static final int DEFULAT_ERROR_MESSAGE = 0;
	public static final int CUSTOM_REPORT_NOT_AUTHORIZED = 1;
	public static final int AUTO_POLICY_NOT_AUTHORIZED = 2;
	public static final int INVALID_OU_CONFIG = 3;
	public static final int CSV_ERROR_OCCURRED = 4;
	public static final int DUPLICATE_HEADERS = 5;
	/** Objects that earlier runs of the automation acted on were left out of this run. */
	public static final int PROCESSED_OBJECTS_EXCLUDED = 6;

	// What an external data source sync retrieves
	public static final String GET_RETRIEVED = "RETRIEVED";
	public static final String GET_ADDED = "ADDED";
	public static final String GET_DELETED = "DELETED";

	/** The attributes (LDAP names and product columns, in the same order) that identify an object in results. */
	public static final String[] keyLdapNames = { "sAMAccountName", "displayName", "userPrincipalName", "mail", "distinguishedName", "employeeID" };
	public static final String[] keyColumnNames = { "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "EMAIL_ADDRESS", "DISTINGUISHED_NAME", "EMPLOYEE_ID" };
}
