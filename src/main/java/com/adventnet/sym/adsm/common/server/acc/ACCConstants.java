/*
 * Shared constants for the access certification module. They cover table and column names, numeric
 * codes for object types, certifier kinds, selection modes, closing actions, entitlement kinds,
 * statuses and Exchange permissions. They also hold groups of workflow action IDs and i18n message
 * keys. There is no behavior: every value is set during class initialization. Several action ID
 * lists take their members from WorkFlowUtil, so loading this class also initializes that one.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.Arrays;
import java.util.List;

public class ACCConstants {

    public static String ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE = "ADSMACCDetails";
    public static String ADSM_ACCESS_CERTIFIERS_TABLE = "ADSMACCCertifiers";
    public static String ADSM_ACC_ENTITLEMENT_INPUTS_TABLE = "ADSMACCEntitlementInputs";
    public static String ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE = "ADSMACCEntitlementActions";
    public static String ADSM_ACC_TO_ENTITLEMENT_TABLE = "ADSMACCToEntitlements";	
    public static String ADSM_ACC_OBJECT_DETAILS_TABLE = "ADSMACCObjectDetails";	
    public static String ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING = "ADSMEntitlementToWFActionMapping";	
	
	public static final String ADSM_ACC_REQUESTS_HISTORY = "ADSMACCRequestHistory";

    
    /**
     * The same small numbers recur across the groups below, such as 1 for USER_OBJECT,
     * HDT_CERTIFIER and TAKE_NO_ACTION, so a code only has meaning within its own group.
     */
    public static Integer USER_OBJECT = 1;
    public static Integer GROUP_OBJECT = 2;

    public static Integer HDT_CERTIFIER = 1;
    public static Integer CERTIFICATION_RULE = 2;
    
    public static Integer ALL_OBJECT_SELECTION = 1;
    public static Integer REPORT_SELECTION = 2;
    public static Integer CUSTOM_SELECTION = 3;

    public static Integer TAKE_NO_ACTION = 1;
    public static Integer APPROVE_ALL_ON_CLOSING = 2;
    public static Integer REVOKE_ALL_ON_CLOSING = 3;

    /**
     * Arrays.asList returns a fixed-size list: get and contains work, but add or remove throws
     * UnsupportedOperationException.
     */
    public static List<Long> REVOKE_POPUP_WF_ACTION_ID = Arrays.asList (WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID,
				WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID,
				WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID, 
				WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID,
				WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID);

	public static List<Long> ACC_EXCH_MAILBOX_WF_ACTION_ID = Arrays.asList (WorkFlowUtil.EXCH_MAILBOX_RIGHTS_USER_ACTION_ID,
				WorkFlowUtil.EXCH_MAILBOX_RIGHTS_GROUP_ACTION_ID);

	public static List<Long> O365_ACC_EXCH_MAILBOX_WF_ACTION_ID = Arrays.asList (WorkFlowUtil.M365_EXCH_MAILBOX_USER_ACTION_ID,
				WorkFlowUtil.M365_EXCH_MAILBOX_GROUP_ACTION_ID);

    /**
     * These IDs cover 5035 to 5044 except 5042.
     */
    public static List<Long> O365_ACC_REVOKE_WF_ACTION_IDS = Arrays.asList (5035l, 5036l, 5037l, 5038l, 5039l,
			5040l, 5041l, 5043l, 5044l);
			
	/**
	 * A subset of O365_ACC_REVOKE_WF_ACTION_IDS: 5036, 5038, 5040 and 5044 all appear there.
	 */
	public static List<Long> O365_ACC_GROUP_REVOKE_WF_ACTION_IDS = Arrays.asList (5036l, 5038l, 5040l, 5044l);

    /**
     * Also a subset of the revoke list, holding its first two IDs.
     */
    public static List<Long> O365_ACC_MULTI_RESOURCE_OWNER_WF_ACTION_IDS = Arrays.asList (5035l, 5036l);
	
	/**
	 * A single Long rather than a list; 5041 also appears in O365_ACC_REVOKE_WF_ACTION_IDS.
	 */
	public static Long O365_ACC_CHANNEL_REVOKE_WF_ACTION_IDS = 5041l;

    /**
     * Column IDs held as Strings, so lookups must compare against "17004", not the number 17004.
     */
    public static List<String> O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS = Arrays.asList("17004", "17005", "17006");

	public static List<String> O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS = Arrays.asList("18002", "18004", "18008");
	
	/**
	 * These are boxed Longs, so compare them with equals: == between two Long objects checks
	 * identity, and 5311 lies outside the -128 to 127 range that valueOf caches.
	 */
	public static Long ACC_ACTION_ID = 5311l;
	public static Long ACC_RULE_ACTION_ID = 5312l;

	public static String ACC_TASK_NAME	= "AccessCertification";
	public static String MODULE_NAME	= "AccessCertification";

	/**
	 * These values are i18n message keys resolved elsewhere, not display text.
	 */
	public static String DEFAULT_CAMPAIGN	= "admp.auto.acc_default_campaign_name";
	public static String DEFAULT_ACC_RULE			= "admp.workflow.assigningrule.default_assigning_rule_5";

	public static String CLOSING_ACTION_COMMENT ="admp.auto.acc.closing_action_comment";

	/**
	 * Array order carries meaning: indexes 0, 1 and 2 hold the no-action, approve and revoke keys.
	 * They line up with PENDING_STATUS 0, APPROVED_STATUS 1 and REVOKED_STATUS 2.
	 */
	public static String[] CERTIFICATION_STATUS_TEXT = { "admp.usermanagement.modify_single_user.mail_no_action","admp.auto.acc_wf_request_approve_action","admp.auto.acc_wf_request_revoke_action"};

	public static Long TEAM_CHANNEL_DISPLAY_NAME_COLUMN = 1030l;
	public static Long TEAM_CHANNEL_OBJECT_ID_COLUMN = 1032l;

	/**
	 * Entitlement kind codes: 4 to 10 are unused here, and M365_APP_TEAM_CHANNEL_ENTITLEMENT is 14
	 * even though it is declared after 15.
	 */
	public static Long AD_GRP_PERMISSION_ENTITLEMENT = 1l;
	public static Long NTFS_PERMISSION_ENTITLEMENT = 2l;
	public static Long EXCH_MAILBOX_RIGHTS_ENTITLEMENT = 3l;
	public static Long M365_GROUP_ENTITLEMENT = 11l;
	public static Long M365_ROLE_ASSIGNMENT_ENTITLEMENT = 12l;
	public static Long M365_APP_ASSIGNMENT_ENTITLEMENT = 13l;
	public static Long M365_EXCH_ONLINE_MAILBOX_ENTITLEMENT = 15l;
	public static Long M365_APP_TEAM_CHANNEL_ENTITLEMENT = 14l;

	/**
	 * Plain int codes, separate from the Long entitlement codes even where values match, as 13
	 * does with M365_APP_ASSIGNMENT_ENTITLEMENT.
	 */
	public static int EXCLUDED_GROUP_SPECIFIED = 13;
	public static int O365_DOMAIN_DETAILS_EMPTY = 29;
	public static int EMPTY_ENTITLEMENT_TASK = 99;
	
	/**
	 * READ, DELETE_ITEM, CHANGE and CHANGE_OWNER are single powers of two (2^17, 2^16, 2^18 and
	 * 2^19). String names exist for six of the nine codes; send-as, send-on-behalf and any-rights
	 * have none here.
	 */
	public static final Long  ACC_EXCH_FULL_ACCESS_PERMISSION = 1l;
    public static final Long  ACC_EXCH_READ_PERMISSION = 131072l;
    public static final Long  ACC_EXCH_DELETE_ITEM_PERMISSION = 65536l;
    public static final Long  ACC_EXCH_CHANGE_PERMISSION = 262144l;
    public static final Long  ACC_EXCH_CHANGE_OWNER_PERMISSION = 524288l;
    public static final Long  ACC_EXCH_SEND_AS_DELEGATION = 256l;
    public static final Long  ACC_EXCH_SEND_ON_BEHALF_DELEGATION = 3l;
    public static final Long  ACC_EXCH_ANY_RIGHTS_PERMISSION = 2l;
    public static final Long  ACC_EXCH_EXTERNAL_ACCOUNT_PERMISSION = 4l;
    public static final String  ACC_EXCH_FULL_ACCESS_PERMISSION_NAME = "FullAccess";
    public static final String  ACC_EXCH_READ_PERMISSION_NAME = "ReadPermission";
    public static final String  ACC_EXCH_DELETE_ITEM_PERMISSION_NAME = "DeleteItem";
    public static final String  ACC_EXCH_CHANGE_PERMISSION_NAME = "ChangePermission";
    public static final String  ACC_EXCH_CHANGE_OWNER_PERMISSION_NAME = "ChangeOwner";
    public static final String  ACC_EXCH_EXTERNAL_ACCOUNT_PERMISSION_NAME = "ExternalAccount";
	public static final Integer SEND_ON_BEHALF_ATTRIBUTE_ID = 1088;
	public static final Integer PERMISSION_COLUMN_ATTRIBUTE_ID = 90002;

	/**
	 * Boxed Integers; equals is the reliable comparison, since == on boxed values relies on
	 * caching.
	 */
	public static Integer PENDING_STATUS		= 0;
	public static Integer APPROVED_STATUS	= 1;
	public static Integer REVOKED_STATUS		= 2;

	/**
	 * Same string as ADSMACCRequestStatus.TABLE, so both constants name one table.
	 */
	public static final String ADSM_ACC_REQUEST_STATUS_TABLE = "ADSMACCRequestStatus"; //No I18N

	public static final String ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE = "ADSMACCRequestToObjectDetails";	

	public static final String REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP ="ReqMonitorTaskACCObjectIDMap";//No I18N
	public static final String REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS ="ReqMonitorTaskACCObjectIDDetails";//No I18N
	public static final String REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS ="ReqMonitorTaskACCObjectIDInputs";//No I18N
	public static final String REQ_MONITOR_ACC_TASK_RESULT_TABLE ="ReqMonitorTaskACCResults";
	public static String REQ_MONITOR_ACC_MACRO_MAPPING		= "ReqMonitorACCTaskResultMacroMapping";
	public static String TEAM_CHANNEL_TABLE	= "O365TeamChannels";
	public static final String M365_TEAM_TABLE	= "O365Teams";

	public static String USER_OBJECT_CLASS	= "o365user";
	public static String RESOURCE_ID	= "RESOURCE_ID";
	public static final String TEAM_ID = "TEAM_ID";
	public static String OBJECT_ID	= "OBJECT_ID";
	public static String ENTITLEMENT_DETAILS	= "ENTITLEMENT_DETAILS";
	public static String CERTIFICATION_STATUS	= "CERTIFICATION_STATUS";
	public static String SCHEDULE_ID	= "SCHEDULE_ID";
	public static String CAMPAIGN_ID	= "CAMPAIGN_ID";
	public static String ENTITLEMENT_MAPPING_ID	= "ENTITLEMENT_MAPPING_ID";
	public static final String MANAGER_DISTINGUISHED_NAME = "MANAGER_DISTINGUISHED_NAME";
	public static final String VALIDATION_STATUS = "VALIDATION_STATUS";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";

	/**
	 * Groups the request status table name with its TASK_RESULT_DETAILS_ID column name.
	 */
	public static final class ADSMACCRequestStatus
	{
		public static final String TABLE = "ADSMACCRequestStatus";// No I18N
		public static final String TASK_RESULT_DETAILS_ID_COL = "TASK_RESULT_DETAILS_ID";
	}
}
