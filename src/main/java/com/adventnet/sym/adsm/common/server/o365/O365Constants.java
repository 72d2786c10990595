/*
 * Holds public string constants, each a dotted key named for the success outcome of one Microsoft
 * 365 account or mailbox action, such as converting a mailbox, deleting an account, toggling
 * litigation hold, revoking licenses or sessions, or removing inbox rules. Callers use the
 * constant name rather than repeating the literal key.
 */
package com.adventnet.sym.adsm.common.server.o365;

public class O365Constants {

	public static final String EXECUTION_SUCCESS = "o365.mgmt.common.success";
	public static final String CONVERT_M365MAILBOX_SUCCESS = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success" ;
	public static final String DELETE_M365ACCOUNT_SUCCESS = "admp.admin.custom_settgs.del_policy.delete_o365_account_success" ;
	public static final String ENABLE_LITIGATION_HOLD_SUCCESS = "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success" ;
	public static final String DISABLE_LITIGATION_HOLD_SUCCESS = "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success" ;
	public static final String HIDE_FROM_MAILBOX_ADDRESS_SUCCESS = "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success" ;
	public static final String UNHIDE_FROM_MAILBOX_ADDRESS_SUCCESS = "admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success" ;
	public static final String REVOKE_O365_LICENSE_SUCCESS = "admp.admin.custom_settgs.dis_policy.revoke_o365_license_success" ;	
	public static final String REMOVE_FROM_ALL_O365_GROUPS_SUCCESS = "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";
	public static final String RESET_O365_PWD_SUCCESS = "admp.admin.custom_settgs.del_policy.reset_o365_pwd_success";
	public static final String REVOKE_O365_SESSIONS_SUCCESS = "admp.admin.custom_settgs.dis_policy.revoke_o365_sessions_success";
	public static final String REMOVE_INBOX_RULES_SUCCESS = "admp.orchestration.remove.inbox_rules_success";
	public static final String MAILBOX_AUTO_RELY_SUCCESS = "admp.workflow.create_request.auto_reply.success_message";
	/**
	 * Unlike the other constants, this name has no _SUCCESS suffix, although its key ends in a
	 * success segment.
	 */
	public static final String REMOVE_O365_ROLES = "admp.admin.custom_settgs.dis_policy.remove_m365_roles_success";
	
}
