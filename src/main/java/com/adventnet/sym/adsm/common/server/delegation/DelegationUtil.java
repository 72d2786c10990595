package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

/**
 * Delegation ids: the actions a technician's role may hold (rows of ADMPActionDetails, granted
 * through ADMPRolePermissions), the built-in roles and the kinds of delegated Microsoft 365 data.
 * Where an id is also named in ADMPAuthUtil, MgmtActionIdConstants or AdminConfigConstants the
 * value is taken from there, so that both names stand for one id.
 */
public class DelegationUtil
{
	public static final Long ADMIN_LOGIN_ID = ADMPAuthUtil.ADMIN_LOGIN_ID;
	/** The built-in administrator role, and the role of an administrator limited to some domains. */
	public static final Long ADMIN_ROLE_ID = ADMPAuthUtil.ADMIN_ROLE_ID;
	public static final Long ADMIN_LIMITED_ROLE_ID = 2L;

	/** ADMPUsersWAADAccountMapping.TYPE_OF_DATA of a login's delegation to see a tenant's report data. */
	public static final Integer RESULT_DATA = 1;

	// tabs (parents of the actions in ADMPActionDetails)
	public static final Long MANAGEMENT_TAB_ACTION_ID = 100L;
	public static final Long OFFICE365_TAB_ACTION_ID = 200L;
	public static final Long ORCHESTRATION_TAB_ACTION_ID = 300L;

	// user management
	public static final Long CREATE_USER_ACTION_ID = 1000L;
	public static final Long CREATE_BULK_USER_ACTION_ID = 1001L;
	public static final Long CREATE_SINLGLE_USER_ACTION_ID = 1002L;
	public static final Long MODIFY_USER_ACTION_ID = 1004L;
	public static final Long MODIFY_SINGLE_USER_ACTION_ID = 1005L;
	public static final Long RESET_PASSWORD_USER_ACTION_ID = MgmtActionIdConstants.USERS_RESET_PWD_ACTIONID;
	public static final Long CREATE_SINGLE_USER_MODIFICATION_TEMPLATE_ACTION_ID = 1110L;
	public static final Long UNLOCK_SINGLE_USER_ACTION_ID = MgmtActionIdConstants.SINGLE_USER_UNLOCK_ACTIONID;
	public static final Long USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID = MgmtActionIdConstants.CHANGE_PWD_NEXTlOGON_ACTIONID;
	public static final Long CHANGE_PWD_NEXT_LOGON_ACTION_ID = MgmtActionIdConstants.CHANGE_PWD_NEXTlOGON_ACTIONID;
	public static final Long USER_CANNOT_CHANGE_PASSWORD_ACTION_ID = MgmtActionIdConstants.CANT_CHANGE_PWD_ACTIONID;
	public static final Long PASSWORD_NEVER_EXPIRES_ACTION_ID = MgmtActionIdConstants.PWD_NEVER_EXPIRES_ACTIONID;
	public static final Long ACCOUNT_ENABLE_DISABLE_ACTION_ID = MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID;
	public static final Long ACCOUNT_EXPIRES_USER_ACTION_ID = MgmtActionIdConstants.ACCOUNT_EXPIRES_ACTION_ID;
	public static final Long ADD_TO_GROUP = MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID;
	public static final Long REMOVE_FROM_GROUP = MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID;
	public static final Long RESET_PASSWORD_ACTIONID = MgmtActionIdConstants.RESET_PWD_ACTIONID;

	// group management
	public static final Long MODIFY_SINGLE_GROUP_ACTION_ID = 1052L;
	public static final Long CREATE_GROUP_DYNAMIC_MEMBERSHIP_ACTION_ID = 1401L;
	public static final Long MODIFY_GROUP_DYNAMIC_MEMBERSHIP_ACTION_ID = 1402L;

	// reports, risk and privileged access
	public static final Long ADVANCE_SCHEDULE_REPORT_ACTION_ID = 3003L;
	public static final Long CUSTOM_REPORT_MGMT_ACTION_ID = 3004L;
	public static final Long OMP_REPORT_ACTION_ID = 3005L;
	public static final Long AD_SECURITY_RISK_ASSESSMENT = 3010L;
	public static final Long IDENTITY_PRIVILEGED_ASSURANCE = 3011L;
	public static final Long IPA_DATA_UPDATE_DELEGATED = 3012L;
	public static final Long MANAGE_PRIVILEGED_ENTITIES = 3013L;
	public static final Long RISK_DATA_SYNC = 3014L;

	// logon settings
	public static final Long BLOCK_USER_SETTINGS_ACTION_ID = 5274L;
	public static final Long CAPTCHA_SETTINGS_ACTION_ID = 5275L;
	public static final Long LOGON_SETTINGS_ACTION_ID = 5276L;
	public static final Long MOBILE_APP_SETTINGS_ACTION_ID = 5280L;
	public static final Long NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID = AdminConfigConstants.NOTIFICATION_TEMPLATE_MAIL_MOBILE_ATTRIBUTES_ACTION_ID;

	// audit
	public static final Long AUDIT_ACTION_SCHEDULE_REPORT_ID = 7001L;
	public static final Long AUDIT_ACTION_VIEW_ARCHIVE_ID = 7002L;
	public static final Long AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA = 7003L;

	// workflow configuration
	public static final Long WF_CONFIG_ACTION_ID = 8000L;

	// file servers
	public static final Long MANAGE_FILE_SERVER_ACTION_ID = 8101L;
	public static final Long MANAGE_NAS_FILE_SYSTEM_ACTION_ID = 8102L;
	public static final Long MANAGE_DFS_SERVER_ACTION_ID = 8103L;
	public static final Long MANAGE_NETAPP_SERVER_ACTION_ID = 8104L;
	public static final Long MANAGE_ISILON_SERVER_ACTION_ID = 8105L;

	/** The admin tab's settings that are delegated by their own action id. */
	public enum ADMINTAB
	{
		PASSWORD_POLICY(5282L);

		private final Long value;

		ADMINTAB(Long value)
		{
			this.value = value;
		}

		public Long getValue()
		{
			return value;
		}
	}
}
