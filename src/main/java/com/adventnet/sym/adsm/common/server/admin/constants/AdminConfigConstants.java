package com.adventnet.sym.adsm.common.server.admin.constants;

/**
 * Delegation action ids of the admin settings screens. A technician may open a screen when one
 * of his roles holds its id (ADMPRolePermissions); the ids are rows of ADMPActionDetails.
 */
public class AdminConfigConstants
{
	public static final Long PERSONALIZE_ACTION_ID = 5270L;
	public static final Long SERVER_ACTION_ID = 5271L;
	public static final Long MAIL_SETTINGS_ACTION_ID = 5272L;
	public static final Long SESSION_ACTION_ID = 5273L;
	public static final Long NOTIFICATION_PROFILE_ACTION_ID = 5277L;
	public static final Long NOTIFICATION_TEMPLATE_ACTION_ID = 5278L;
	public static final Long NOTIFICATION_TEMPLATE_MAIL_MOBILE_ATTRIBUTES_ACTION_ID = 5279L;
	public static final Long LDAP_ATTRIBUTES_ACTION_ID = 5281L;
	public static final Long O365_ACTION_ID = 5285L;
	public static final Long DELETE_POLICY_ACTION_ID = 5290L;
	public static final Long CUSTOM_FUNCTION_ACTION_ID = 5293L;
	public static final Long NAMING_FORMATS_ACTION_ID = 5294L;
}
