/*
 * Shared constants for the orchestration code: status strings, table and column names, key names,
 * result codes, fully qualified handler class names, parameter data-type codes and macro prefixes.
 * The class has only static fields and no methods or state, so nothing must be called in any
 * order. Other classes read each value directly. The static final String and int fields are
 * compile-time constants that the compiler copies into callers, so a changed value reaches another
 * class only once that class is recompiled. The boxed Long and Integer fields, the list and the
 * non-final format string are read at run time instead.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is a static field, read as OrchestrationConstants.NAME without creating an
 * instance.
 */
public class OrchestrationConstants {

    // Result Constants
    public static final String STATUS_SUCCESS = "success";
    /**
     * The failure value is the string "error", not "failure", so code that matches a status by
     * text must compare against this constant rather than a guessed word.
     */
    public static final String STATUS_FAILURE = "error";

    // Tables
    public static final String ORCHESTRATION_PROFILE = "OrchestrationProfile";
    public static final String ORCHESTRATION_PROFILE_VS_TEMPLATE = "OrchestrationProfileVsTemplate";
    /**
     * The field name says template but the stored table string is ADSIMDataTemplate; anything that
     * builds queries from it uses the string value.
     */
    public static final String ORCHESTRATION_TEMPLATE = "ADSIMDataTemplate";
    public static final String ORCHESTRATION_PROFILE_VS_CRITERIA = "OrchestrationProfileVsCriteria";
    public static final String ADSM_ORCHESTRATION_EXECUTION_AUDIT = "ADSMOrchestrationExecutionAudit";
    /**
     * Although it sits under the Tables heading, this value is a fully qualified class name in the
     * actions package, in the same form as the handler constants further down.
     */
    public static final String M365_REMOVE_ROLES = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveM365Roles";
    public static final String ORCHESTRATION_PROFILE_VS_SELECTEDFIELDS = "OrchestrationProfileVsSelectedFields";
    public static final String ORCHESTRATION_PROFILE_MODULE_CATEGORY_FIELDS = "OrchestrationModuleCategoryFieldsList";
    public static final String ORCHESTRATION_PROFILE_MODULE_CATEGORIES = "OrchestrationModuleCategory";

    // KeyIDs
    public static final String ORCHESTRATION_PROFILE_ID = "ORCHESTRATION_PROFILE_ID";
    public static final String ORCHESTRATION_PROFILE_NAME = "ORCHESTRATION_PROFILE_NAME";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String IS_NEW_UI = "IS_NEW_UI";

    /**
     * These tags are upper-case words, and Java string equality is case-sensitive, so "automation"
     * would not equal EXECUTION_AUDIT_AUTOMATION.
     */
    public static final String EXECUTION_AUDIT_AUTOMATION = "AUTOMATION";
    public static final String EXECUTION_AUDIT_WORKFLOW = "WORKFLOW";
    public static final String EXECUTION_AUDIT_EDA = "EDA";
    public static final String EXECUTION_AUDIT_AD_MGMT = "AD_MGMT";


    /**
     * The action ids are boxed Long values, and Long.equals returns false for any non-Long
     * argument even with the same number, e.g. ORCHESTRATION_PROFILE_ACTION_ID.equals(5302L) is
     * true but equals(5302) is false, because 5302 boxes to an Integer.
     */
    public static final Long ORCHESTRATION_PROFILE_ACTION_ID = 5302L;
    public static final Long ORCHESTRATION_TEMPLATE_ACTION_ID = 5304L;
    public static final Long CUSTOM_ACTION_ACTION_ID = 12011L;

    public static final Long WEBHOOK_TEMPLATE_ACTION_ID = 5306L;

    //Task Type
    public static final int OBJECT_TYPE_USER = 1;
    public static final int OBJECT_TYPE_GROUP = 2;

    public static final String ORCHESTRATION_CONDITIONFIELD_TO_CRITEIRIA = "OrchestrationConditionFieldVsCrit";
    public static final String ORCHESTRATION_CONDITION_FIELDS = "OrchestrationConditionFields";
    public static final String ADMP_MATCH_CRITERIA = "ADMPMgmtRulesMatchCriterias";

    /**
     * These codes run from 0 to 10 but not in declaration order: CANNOT_CHANGE_MODULE_NAME is 10
     * while the enable and disable codes after it take 6 to 9, so look values up by name, not by
     * position. They are Integer objects; all lie within -128 to 127, which Integer.valueOf
     * caches, but equals is the comparison that does not depend on that cache.
     */
    public static final Integer EDIT_TEMPLATE_SUCCESS            = 0;
    public static final Integer EDIT_TEMPLATE_FAILURE            = 1;
    public static final Integer EDIT_TEMPLATE_PARTIAL_SUCCESS    = 2;
    public static final Integer CREATE_TEMPLATE_SUCCESS          = 3;
    public static final Integer CREATE_TEMPLATE_FAILURE          = 4;
    public static final Integer DUPLICATE_TEMPLATE_NAME          = 5;
    public static final Integer CANNOT_CHANGE_MODULE_NAME        = 10;
    public static final Integer ENABLE_PROFILE_SUCCESS           = 6;
    public static final Integer ENABLE_PROFILE_FAILURE           = 7;
    public static final Integer DISABLE_PROFILE_SUCCESS          = 8;
    public static final Integer DISABLE_PROFILE_FAILURE          = 9;

    /**
     * The delete codes reuse 0, 1 and 2, the same numbers as EDIT_TEMPLATE_SUCCESS,
     * EDIT_TEMPLATE_FAILURE and EDIT_TEMPLATE_PARTIAL_SUCCESS, so a bare number cannot tell which
     * operation produced it; the reader must already know whether it holds a delete result or an
     * edit result.
     */
    public static final Integer DELETE_TEMPLATE_SUCCESS                        = 0;
    public static final Integer DELETE_MGMT_TEMPLATE_FAILURE                   = 1;
    public static final Integer DELETE_AUTOMATION_TEMPLATE_FAILURE             = 2;

    /**
     * The handler constants hold fully qualified class names as plain strings in the actions
     * package; the compiler does not check them, so renaming or moving one of those classes means
     * updating the matching string here by hand.
     */
    public static final String DELETE_TS_FOLDER_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteTSHomeFolderHandler";
    public static final String WEBHOOK_HANDLER        = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMWebhookHandler";
    public static final String NOTIFICATION_HANDLER        = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMNotificationHandler";
    public static final String DELETE_TS_PROFILE_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserTSProfileHandler";
    public static final String DELETE_DISABLE_LYNC_USER_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteDisableLyncUserHandler";
    public static final String DELETE_MOVE_HOME_FOLDER_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteMoveHomeFolderHandler";
    public static final String DELETE_USER_PROFILE_HANDLER      = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserProfileHandler";
    public static final String DELETE_USER_MAILBOX_HANDLER      = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserMailBoxHandler";
    public static final String DISABLE_USER_MAILBOX_HANDLER      = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableUserMailboxHandler";
    public static final String HIDE_FROM_EXCHANGE_ADDRESS_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideFromExchAddrListHandler";
    public static final String EXPORT_MAILBOX_HANDLER             = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMExportUserMailBoxHandler";
    public static final String SET_MAILBOX_RIGHTS_HANDLER      = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMSetMailBoxRightsHandler";
    public static final String M365_USER_HANDLER               = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMBlockM365UserHandler";
    public static final String M365_MAILBOX_SHARED_CONVERSION_HANDLER               = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMConvertM365MailboxToSharedMailboxHandler";
    public static final String M365_DELETE_USER_HANDLER        = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteM365AccountHandler";
    public static final String M365_ENABLE_DISABLE_LITIGATION_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMEnableDisableLitigationHoldHandler";
    public static final String M365_HIDE_FROM_EXCHANGE_ADDRESS_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideUnHideExchAddrListInM365Handler";
    public static final String M365_REMOVE_FROM_MSTEAMS_HANDLER       = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveFromAllMSTeamsHandler";
    public static final String M365_REMOVE_FROM_GROUP_HANDLER  = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveUserFromAllM365GroupsHandler";
    public static final String M365_REVOKE_LICENSE_HANDLER     = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365LicenseHandler";
    public static final String M365_REVOKE_SESSION_HANDLER     = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365SessionHandler";
    public static final String M365_RESET_PASSWORD_HANDLER     = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInM365Handler";
    public static final String M365_BLOCK_ACTION_HANDLER     = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMM365BlockAction";
    public static final String GSUITE_DELETE_USER_HANDLER =  "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteGsuiteUserHandler";
    public static final String GSUITE_DISABLE_USER_HANDLER =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableGsuiteUserHandler";
    public static final String M365_ASSIGN_REMOVE_CONDITIONAL_ACCESS_POLICY = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMAssignRemoveConditionalAccessPolicy";
    public static final String GSUITE_RESET_PASSWORD_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInGSuiteHandler";
    public static final String M365_REMOVE_INBOX_RULES_HANDLER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveInboxRulesInM365Handler";
    public static final String MODIFY_USER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMModifyUserHandler";
    public static final String M365_MAILBOX_AUTO_REPLY = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMM365AutoReply";

    /**
     * The decision handlers use the same class-name form and package as the action handlers above,
     * so the same rule on keeping names in step applies.
     */
    public static final String CRITERIA_DECISION_HANDLER    = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMCriteriaDecisionHandler";
    public static final String PREVIOUS_RESULT_DECISION_HANDLER    = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDecisionWithPreviousResultHandler";
    public static final String DELETE_USER    =  "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteADUserHandler";
    public static final String DISABLE_USER    =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableADUserHandler";
    public static final String INVALIDATE_AUTHTOKEN    =  "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMInvalidateAuthtokenHandler";
    public static final String MOVE_USER   =  "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMMoveUserHandler";
    public static final String ACCIDENTAL_DELETION   =  "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMOverrideAccidentalDeletionHandler";
    public static final String AD_REMOVE_DIRECT_REPORTS  =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveDirectReportsHandler";
    public static final String AD_REMOVE_EMU_ADDRESS =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveEUMAddressHandler";
    public static final String REMOVE_USER_FROM_ALL_GROUPS =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveUserFromAllGroupsHandler";
    public static final String TIME_DELAY =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMTimeDelayHandler";
    public static final String UNLOCK_USER =   "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMUnlockADUserHandler";
    public static final String SYNC_USER = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMSyncUserHandler";
    public static final String DB_UPDATE = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDBUpdate";

    /**
     * WEBHOOK_HISTORY_TABLE holds ADSMWebhookAudit while WEBHOOK_HISTORY holds a different string,
     * WebhookHistory, and the time column is START_TIME; choose each by its value, not by the
     * similar field names.
     */
    public static final String WEBHOOK_AUDIT_TIME          = "START_TIME";
    public static final String WEBHOOK_HISTORY             = "WebhookHistory";
    public static final String WEBHOOK_NAME_COL           = "WEBHOOK_TEMPLATE_NAME";
    public static final String ORCHESTRATION_TEMPLATE_COL    = "ORCHESTRATION_TEMPLATE_NAME";
    public static final String OBJECT_NAME_COL             = "OBJECT_NAME";
    public static final String OBJECT_TYPE_COL             = "OBJECT_TYPE";
    /**
     * Holds the same text as OBJECT_TYPE_COL, so either field names the same column; changing only
     * one makes them differ.
     */
    public static final String WEBHOOK_OBJECT_TYPE         = "OBJECT_TYPE";
    public static final String WEBHOOK_HISTORY_TABLE       = "ADSMWebhookAudit";
    public static final String WEBHOOK_AUDIT_ID            = "AUDIT_ID";
    public static final String WEBHOOK_HISTORY_STATUS      = "STATUS";
    public static final String WEBHOOK_HISTORY_DETAIL      = "DETAILS";

    public static final String SCRIPT_EXECUTION = "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMScriptExecutionHandler";
    /**
     * The data-type codes are the strings "1" to "4", not ints, so they match only with
     * String.equals or other text comparison.
     */
    public static final String PARAM_DATA_TYPE_TEXT = "1";
    public static final String PARAM_DATA_TYPE_NUMBER = "2";
    public static final String PARAM_DATA_TYPE_TIME = "3";
    public static final String PARAM_DATA_TYPE_CONDITIONAL_VALUE = "4";
    /**
     * Holds the TIME and CONDITIONAL_VALUE codes, "3" and "4"; TEXT and NUMBER are absent, so
     * contains returns false for them. The raw ArrayList holds String elements, so contains("3")
     * is true while contains(3) is false, because an Integer never equals a String.
     */
    public static final ArrayList PROCESSING_REQUIRED_DATA_TYPES = new ArrayList<>(Arrays.asList(PARAM_DATA_TYPE_TIME, PARAM_DATA_TYPE_CONDITIONAL_VALUE));

    /**
     * Declared as int rather than Long like the action ids above, so code that matches these
     * against a Long must unbox or convert first for equals to succeed.
     */
    public  static final int DISABLE_LYNC_USERS_ORCHESTRATION = 12029;
    public static final int DELETE_LYNC_USERS_ORCHESTRATION = 12003;
    public static final int AUDIT_PROP_ATTRIB_ID = 10000;
    /**
     * Uses the java.text and java.time pattern letters: four-digit year, two-digit month and day
     * joined by slashes, and HH for a 24-hour clock, so an afternoon hour prints as 14, not 02.
     */
    public static String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss" ;

    /**
     * Each prefix is a short lowercase token, and Java string matching is case-sensitive by
     * default, so "AD" would not equal AD_MACRO_PREFIX.
     */
    public static final String AD_MACRO_PREFIX = "ad";
    public static final String M365_MACRO_PREFIX ="m365";
    public static final String ENV_MACRO_PREFIX ="env";
    public static final String ACTION_MACRO_PREFIX = "act";
    public static final String FUNCTION_MACRO_PREFIX = "fx";
    public static final String ORCHESTRATION_MACRO_PREFIX = "orch";
}
