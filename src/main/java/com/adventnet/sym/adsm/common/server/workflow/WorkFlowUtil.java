/*
 * Workflow constants and lookups shared by the request, task and listener classes: the workflow
 * action ids stored in ADSMWorkFlowActions.WF_ACTION_ID, the workflow statuses (which are also the
 * board ids of the business workflow elements), the request statuses and the task set execution
 * states. The static helpers read the request tables (ADSMRequests, ADSMRequestDetails,
 * ADSMReqMonitorTask, ...) for one request or monitor task and return plain maps and lists.
 * Lookups print their failure and return the empty value, as the callers expect.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static constants and lookups only, so nothing is instantiated. Every database lookup here
 * catches its own exception, logs it at WARNING and returns an empty or default value rather than
 * throwing. A caller therefore cannot tell a failed read from a missing row.
 */
public class WorkFlowUtil {

    /**
     * The same "WFLogger" name that WorkFlowUserHandler logs to, so workflow failures from both
     * classes end up in one log.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    /* Workflow actions on users (ADSMWorkFlowActions.WF_ACTION_ID) */
    public static final Long CREATE_USER_ACTION_ID = 1L;
    public static final Long MODIFY_USER_ACTION_ID = 2L;
    /**
     * The ids are the values stored in ADSMWorkFlowActions, not a sequence. Password is 6 while
     * enable is 3, so always compare against the constants and never rely on declaration order or
     * arithmetic between ids.
     */
    public static final Long PASSWORD_ACTION_ID = 6L;
    public static final Long DELETE_USER_ACTION_ID = 4L;
    public static final Long UNLOCK_USER_ACTION_ID = 5L;
    public static final Long ENABLE_USER_ACTION_ID = 3L;
    public static final Long DISABLE_USER_ACTION_ID = 7L;
    public static final Long ADDTO_GROUP_ACTION_ID = 8L;
    public static final Long REMOVEFROM_GROUP_ACTION_ID = 9L;
    public static final Long MODIFY_USERATTIBUTES_ACTION_ID = 10L;
    public static final Long ACCOUNT_EXPIRES_ACTION_ID = 11L;
    public static final Long MODIFY_PHOTO_ACTION_ID = 12L;
    public static final Long CREATE_BULK_USER_ACTION_ID = 13L;
    public static final Long CREATE_MAILBOX_ACTION_ID = 14L;
    public static final Long DISABLE_DELETE_MAILBOX_ACTION_ID = 15L;
    public static final Long HIDE_EXCHANGE_ADDR_LIST_ACTION_ID = 16L;
    public static final Long ENABLE_LYNC_ACTION_ID = 17L;
    public static final Long ENABLE_AUTO_REPLY_ID = 18L;
    /**
     * Declared among the user actions but listed in O365_MGMT_ACTION_IDS, so isO365MgmtAction
     * returns true for 92.
     */
    public static final Long DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID = 92L;
    public static final Long MOVE_USER_WF_ACTION_ID = 22L;
    public static final Long SEND_NOTIFICATION_ACTION_ID = 23L;
    public static final Long MODIFY_USERS_BY_CSV_WITH_TEMPLATE = 24L;
    /**
     * These two ids make up SSP_APPROVAL_ACTION_IDS, which anySSPApprovalTask checks each instant
     * task against.
     */
    public static final Long SSP_WF_APPROVAL_PASSWORD_ACTION_ID = 25L;
    public static final Long SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID = 26L;

    /* Workflow actions on groups */
    public static final Long CREATE_GROUP_ACTION_ID = 31L;
    public static final Long MODIFY_GROUP_ACTION_ID = 32L;
    public static final Long DELETE_GROUP_WF_ACTION_ID = 33L;
    public static final Long MOVE_GROUP_WF_ACTION_ID = 34L;
    public static final Long GROUP_ADDTO_GROUP_ACTION_ID = 35L;
    public static final Long GROUP_REMOVEFROM_GROUP_ACTION_ID = 36L;

    /* Workflow actions on computers */
    public static final Long CREATE_COMPUTERS_ACTION_ID = 41L;
    public static final Long COMPUTER_ADDTO_GROUP_ACTION_ID = 42L;
    public static final Long COMPUTER_REMOVEFROM_GROUP_ACTION_ID = 43L;
    public static final Long MODIFY_MANAGED_BY_OF_COMPUTERS = 44L;
    public static final Long MOVE_COMPUTER_WF_ACTION_ID = 45L;

    /* Workflow actions on contacts */
    public static final Long CREATE_CONTACT_ACTION_ID = 51L;
    public static final Long CONTACT_ADDTO_GROUP_ACTION_ID = 52L;
    public static final Long CONTACT_REMOVEFROM_GROUP_ACTION_ID = 53L;
    public static final Long MOVE_CONTACT_WF_ACTION_ID = 54L;

    /* Microsoft 365 workflow actions (the ids the Microsoft 365 listeners compare with) */
    public static final Long ASSIGN_O365_LICENSES_ID = 20L;
    public static final Long REMOVE_O365_LICENSES_ID = 21L;
    public static final Long BLOCK_O365_USERS_ACTION_ID = 61L;
    public static final Long UNBLOCK_O365_USERS_ACTION_ID = 62L;
    public static final Long ENABLE_MFA_ACTION_ID = 63L;
    public static final Long DISABLE_MFA_ACTION_ID = 64L;
    public static final Long REMOVE_FROM_ALL_O365_GROUPS_ACTION_ID = 65L;
    public static final Long O365_HIDE_FROM_ADDRESS_LISTS_ACTION_ID = 66L;
    public static final Long O365_UNHIDE_FROM_ADDRESS_LISTS_ACTION_ID = 67L;
    public static final Long CONVERT_TO_SHARED_MAILBOX_ACTION_ID = 68L;
    public static final Long ENABLE_LITIGATION_HOLD_ID = 69L;
    public static final Long DISABLE_LITIGATION_HOLD_ID = 70L;
    public static final Long ENABLE_MAILBOX_ARCHIVING_ACTION_ID = 71L;
    public static final Long DISABLE_MAILBOX_ARCHIVING_ACTION_ID = 72L;
    public static final Long O365_AUTO_REPLY_ID = 73L;
    public static final Long ADD_USER_TO_O365_GROUP = 74L;
    public static final Long REMOVE_USER_FROM_O365_GROUP = 75L;
    /**
     * Left out of O365_MGMT_ACTION_IDS, so isO365MgmtAction(76L) is false even though it is a
     * Microsoft 365 action.
     */
    public static final Long CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER = 76L;
    public static final Long O365_MAILBOX_PROTOCOLS = 77L;
    public static final Long O365_MAILBOX_DELEGATION = 78L;
    public static final Long O365_MAILBOX_PERMISSION_CHANGE = 79L;
    public static final Long CANCEL_MEETINGS_ACTION_ID = 80L;
    public static final Long REVOKE_REFRESH_TOKENS_ACTION_ID = 81L;
    public static final Long REMOVE_FROM_ALL_TEAMS_ACTION_ID = 82L;
    public static final Long O365_MAILBOX_CONVERSION_ACTION_ID = 83L;
    public static final Long ADD_GROUP_TO_O365_GROUP = 86L;
    public static final Long REMOVE_GROUP_FROM_O365_GROUP = 87L;
    public static final Long M365_MAIL_FORWARDING_ACTION_ID = 93L;
    public static final Long REMOVE_M365_ROLES_ACTION_ID = 94L;

    /* File server (CVC) workflow and automation actions */
    public static final Long ADD_FOLDER_PERMISSION_ACTION_ID = 5001L;
    public static final Long REMOVE_FOLDER_PERMISSION_ACTION_ID = 5010L;
    public static final Long MOVE_FOLDER_ACTION_ID = 5011L;
    public static final Long CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID = 5005L;
    public static final Long ADD_TO_GROUP_HAVING_SAME_PERMISSION = 5012L;
    public static final Long ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP = 5013L;

    /* Access certification revoke actions */
    public static final Long GROUP_MEMBERSHIP_USER_ACTION_ID = 5030L;
    public static final Long GROUP_MEMBERSHIP_GROUP_ACTION_ID = 5031L;
    public static final Long NTFS_PERMISSION_USER_ACTION_ID = 5032L;
    public static final Long NTFS_PERMISSION_GROUP_ACTION_ID = 5033L;
    public static final Long EXCH_MAILBOX_RIGHTS_USER_ACTION_ID = 5034L;
    public static final Long M365_APPLICATIONS_USER_ACTION_ID = 5035L;
    public static final Long M365_APPLICATIONS_GROUP_ACTION_ID = 5036L;
    public static final Long M365_GROUP_MEMBERSHIP_USER_ACTION_ID = 5037L;
    public static final Long M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID = 5038L;
    public static final Long M365_ROLES_USER_ACTION_ID = 5039L;
    public static final Long M365_ROLES_GROUP_ACTION_ID = 5040L;
    public static final Long M365_TEAM_CHANNEL_USER_ACTION_ID = 5041L;
    public static final Long EXCH_MAILBOX_RIGHTS_GROUP_ACTION_ID = 5042L;
    public static final Long M365_EXCH_MAILBOX_USER_ACTION_ID = 5043L;
    public static final Long M365_EXCH_MAILBOX_GROUP_ACTION_ID = 5044L;

    public static final Long WEBHOOK_ACTION_ACTION_ID = 6002L;

    /**
     * One move action per object type (user 22, group 34, computer 45, contact 54), so a single
     * membership test covers every move.
     */
    public static final Long[] MOVE_OBJECT_ACTION_IDS = {MOVE_USER_WF_ACTION_ID, MOVE_GROUP_WF_ACTION_ID, MOVE_COMPUTER_WF_ACTION_ID, MOVE_CONTACT_WF_ACTION_ID};
    /**
     * Holds all six group actions from 31 to 36. Adding a new group action id means adding it here
     * as well if it should count as group automation.
     */
    public static final Long[] GROUP_AUTOMATION_ACTION_ID = {CREATE_GROUP_ACTION_ID, MODIFY_GROUP_ACTION_ID, DELETE_GROUP_WF_ACTION_ID, MOVE_GROUP_WF_ACTION_ID, GROUP_ADDTO_GROUP_ACTION_ID, GROUP_REMOVEFROM_GROUP_ACTION_ID};
    /**
     * Both ids also appear in O365_MGMT_ACTION_IDS, so a group-to-group Microsoft 365 action
     * matches both arrays.
     */
    public static final Long[] O365_GROUP_MGMT_ACTION_IDS = {ADD_GROUP_TO_O365_GROUP, REMOVE_GROUP_FROM_O365_GROUP};
    /**
     * Actions carried out on Microsoft 365 objects. Creating a Microsoft 365 account for an AD
     * user works on the AD user and is handled apart.
     */
    public static final Long[] O365_MGMT_ACTION_IDS = {ASSIGN_O365_LICENSES_ID, REMOVE_O365_LICENSES_ID, BLOCK_O365_USERS_ACTION_ID, UNBLOCK_O365_USERS_ACTION_ID, ENABLE_MFA_ACTION_ID, DISABLE_MFA_ACTION_ID,
        REMOVE_FROM_ALL_O365_GROUPS_ACTION_ID, O365_HIDE_FROM_ADDRESS_LISTS_ACTION_ID, O365_UNHIDE_FROM_ADDRESS_LISTS_ACTION_ID, CONVERT_TO_SHARED_MAILBOX_ACTION_ID, ENABLE_LITIGATION_HOLD_ID, DISABLE_LITIGATION_HOLD_ID,
        ENABLE_MAILBOX_ARCHIVING_ACTION_ID, DISABLE_MAILBOX_ARCHIVING_ACTION_ID, O365_AUTO_REPLY_ID, ADD_USER_TO_O365_GROUP, REMOVE_USER_FROM_O365_GROUP, O365_MAILBOX_PROTOCOLS, O365_MAILBOX_DELEGATION,
        O365_MAILBOX_PERMISSION_CHANGE, CANCEL_MEETINGS_ACTION_ID, REVOKE_REFRESH_TOKENS_ACTION_ID, REMOVE_FROM_ALL_TEAMS_ACTION_ID, O365_MAILBOX_CONVERSION_ACTION_ID, ADD_GROUP_TO_O365_GROUP,
        REMOVE_GROUP_FROM_O365_GROUP, DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID, M365_MAIL_FORWARDING_ACTION_ID, REMOVE_M365_ROLES_ACTION_ID};
    /**
     * Besides the named add action, 5003 and 5007 count as set-permission actions without
     * constants of their own. Keep these literals in step with the stored action ids.
     */
    public static final Long[] SET_FOLDER_PERMISSIONS_IDS = {ADD_FOLDER_PERMISSION_ACTION_ID, 5003L, 5007L};
    public static final Long[] REMOVE_FOLDER_PERMISSIONS_IDS = {REMOVE_FOLDER_PERMISSION_ACTION_ID, 5006L, 5008L, 5009L};
    /**
     * Differs from the two arrays above: it holds only the add, remove and move ids, not 5003 or
     * 5005 to 5009.
     */
    public static final Long[] FSM_ACTIONS_IDS = {ADD_FOLDER_PERMISSION_ACTION_ID, REMOVE_FOLDER_PERMISSION_ACTION_ID, MOVE_FOLDER_ACTION_ID};
    public static final Long[] SSP_APPROVAL_ACTION_IDS = {SSP_WF_APPROVAL_PASSWORD_ACTION_ID, SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID};

    /* ADSMRequestSubCategory.CATEGORY of the objects an access certification can modify */
    public static final int WF_SUB_CATEGORY_USER_MODIFICATION = 1;
    public static final int WF_SUB_CATEGORY_GROUP_MODIFICATION = 2;

    /* Workflow status: the element of the business workflow a request stands at (also the board id) */
    public static final int WORKFLOW_STATUS_CREATED = 1;
    public static final int WORKFLOW_STATUS_REQUESTED = 1;
    public static final int WORKFLOW_STATUS_REVIEWED = 2;
    public static final int WORKFLOW_STATUS_APPROVED = 3;
    public static final int WORKFLOW_STATUS_COMMITED = 4;
    public static final int WORKFLOW_STATUS_REJECTED = 5;
    public static final int WORKFLOW_STATUS_CANCELED = 6;
    public static final int WORKFLOW_STATUS_CLOSED = 7;
    public static final int WORKFLOW_STATUS_EXPIRED = 8;

    /* Stage a scheduled request execution was created for (WFRequestScheduleMapping.PREV_WORKFLOW_STATUS) */
    public static final Long WORKFLOW_PRE_STAUS_APPROVER = 3L;
    public static final Long WORKFLOW_PRE_STAUS_EXECUTOR = 4L;

    /* Request status (ADSMRequests.STATUS) */
    public static final int WORKFLOW_REQUEST_STAUS_OPEN = 1;
    public static final int WORKFLOW_REQUEST_STAUS_CLOSED = 2;

    /* Task set execution status (ADSMReqMonitorTaskSet.EXECUTION_STATUS) */
    public static final int TASKSET_SCHEDULER_YET_TO_COMMIT = 0;
    public static final int TASKSET_SCHEDULER_STARTED = 1;
    public static final int TASKSET_SCHEDULER_COMMITED = 2;

    /**
     * CVC summary data objects by the criteria that loaded them; cleared whenever the rows are
     * written back or the file-server data is cleaned up.
     */
    public static Hashtable<String, DataObject> cvcMgmtDataObjectCache = new Hashtable<String, DataObject>();

    /**
     * Null gives false. Four request modes count as manual: manual, self request, SSP API and REST
     * API. getWorkFlowType falls back to the manual mode, so an unreadable request also counts as
     * manual here.
     */
    public static boolean isManualRequest(Long requestMode) {
        return requestMode != null && (requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE) || requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)
                || requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE) || requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE));
    }

    /**
     * Arrays.asList(...).contains compares with Long.equals, so any Long with a listed value
     * matches whether or not it is the same boxed instance. Null gives false.
     */
    public static boolean isO365MgmtAction(Long actionId) {
        return actionId != null && Arrays.asList(O365_MGMT_ACTION_IDS).contains(actionId);
    }

    /**
     * File-server requests: their reports lie in the 8000 range.
     */
    public static boolean isCVCRequest(Integer subCategory, Integer reportId) {
        // Decided by reportId alone. The lower bound is inclusive and the upper exclusive: 8000
        // and 8999 give true, 7999 and 9000 give false, and null gives false.
        return reportId != null && reportId >= 8000 && reportId < 9000;
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers can test it or iterate it but add and
     * remove throw UnsupportedOperationException.
     */
    public static List<Long> getAddToGroupActionIdsList() {
        return Arrays.asList(ADDTO_GROUP_ACTION_ID, GROUP_ADDTO_GROUP_ACTION_ID, COMPUTER_ADDTO_GROUP_ACTION_ID, CONTACT_ADDTO_GROUP_ACTION_ID, ADD_USER_TO_O365_GROUP);
    }

    /**
     * Shared single-row reader keyed by REQUEST_ID. It returns the first row when several match,
     * and null both when no row exists and when the read fails. The public getters turn that null
     * into their own defaults.
     */
    private static Row getRequestRow(String tableName, Long requestId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, 0));
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstRow(tableName);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read " + tableName + " for request " + requestId, e);
        }
        return null;
    }

    /**
     * Null when the request has no ADSMRequestDetails row or the read fails.
     */
    public static Row getWFRequestDetailsRow(Long requestId) {
        return getRequestRow("ADSMRequestDetails", requestId);
    }

    /**
     * With no ADSMRequests row, or on a failed read, this reports the manual mode. If the row
     * exists but REQUEST_MODE is null, it returns null, which isManualRequest also treats as not
     * manual.
     */
    public static Long getWorkFlowType(Long requestId) {
        Row row = getRequestRow("ADSMRequests", requestId);
        return row != null ? (Long) row.get("REQUEST_MODE") : AutomationConstants.REQUEST_MANUAL_MODE;
    }

    /**
     * A missing request gives 0, which matches no WORKFLOW_STATUS constant (they start at 1).
     * isAllowToModifyWorkflowStatus also rejects 0 as a target.
     */
    public static Integer getWorkflowStatus(Long requestId) {
        Row row = getRequestRow("ADSMRequests", requestId);
        return row != null ? (Integer) row.get("WORKFLOW_STATUS") : 0;
    }

    /**
     * Defaults to 0 when there is no details row, which makes getDetailsTableName fall back to the
     * user table.
     */
    public static Integer getSubCategoryForRequest(Long requestId) {
        Row row = getWFRequestDetailsRow(requestId);
        return row != null ? (Integer) row.get("SUB_CATEGORY") : 0;
    }

    /**
     * The synced details table of the request's object type: 1/11 users, 2/12 groups, 3/13
     * computers, 4/14 contacts.
     */
    public static String getDetailsTableName(Long requestId) {
        // Only the units digit picks the object type, so 1 and 11 both mean users. For example, 12
        // % 10 = 2 selects ADSMGroupGeneralDetails, while 0, 1 and any other digit fall to the
        // default user table.
        int subCategory = getSubCategoryForRequest(requestId) % 10;
        switch (subCategory) {
            case 2:
                return "ADSMGroupGeneralDetails";
            case 3:
                return "ADSMComputerGeneralDetails";
            case 4:
                return "ADSMContactGeneralDetails";
            default:
                return "ADSMUserGeneralDetails";
        }
    }

    /**
     * Reads REQUEST_ACTION of one ADSMReqMonitorTask row. It returns 0L when the task is absent or
     * the read fails, and 0 matches none of the action constants.
     */
    public static Long getRequestActionId(Long reqMonitorTaskId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("ADSMReqMonitorTask", "REQUEST_ACTION");
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the action of task " + reqMonitorTaskId, e);
        }
        return 0L;
    }

    /**
     * Only non-null columns are copied, because Hashtable.put rejects null values. An absent
     * column therefore means either null or missing. The table is empty when the action id is
     * unknown or the read fails.
     */
    public static Hashtable getWFActionDetails(Long actionId) {
        Hashtable details = new Hashtable();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMWorkFlowActions");
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        details.put(column, row.get((String) column));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read workflow action " + actionId, e);
        }
        return details;
    }

    /**
     * Always returns a String: empty for a null login or when HelpdeskUtil has no name, so callers
     * can concatenate it directly.
     */
    public static String getFullName(Long loginId) {
        String name = loginId == null ? null : HelpdeskUtil.getName(loginId);
        return name == null ? "" : name;
    }

    /**
     * Empty for a null time. The formatting call is given the admin login id rather than the
     * viewer's.
     */
    public static String getTimeString(Long time) {
        return time == null ? "" : DateTimeUtil.formatDate(time, CommonUtil.ADMIN_LOGIN_ID);
    }

    /**
     * The single scheduled execution row whose column equals value, with the columns the
     * request-execution task reads.
     */
    public static Hashtable getWFReqestScheduleMapping(String columnName, Long value) {
        // Returns the first matching row only, and only the six columns listed below. Null columns
        // are left out because Hashtable cannot hold null, so callers must check containsKey or
        // null before using a value.
        Hashtable details = new Hashtable();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFRequestScheduleMapping", new Criteria(Column.getColumn("WFRequestScheduleMapping", columnName), value, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("WFRequestScheduleMapping");
                for (String column : new String[]{"REQUEST_ID", "LOGIN_ID", "COMMENT", "PREV_WORKFLOW_STATUS", "ADDITIONAL_ACTIONS", "SCHEDULE_ID"}) {
                    if (row.get(column) != null) {
                        details.put(column, row.get(column));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the request schedule for " + columnName + " " + value, e);
        }
        return details;
    }

    /**
     * Looks only at the instant task sets and returns at the first task whose action id is one of
     * the two SSP approval ids. False when no instant task set or task exists.
     */
    public static boolean anySSPApprovalTask(WFViewRequest viewRequest) {
        for (Object taskSet : viewRequest.getInstantTaskSetList()) {
            for (Object task : ((WFTaskSet) taskSet).getAdmpTaskList()) {
                if (Arrays.asList(SSP_APPROVAL_ACTION_IDS).contains(((WFTask) task).getRequestActionId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads every ADSMAdditionalExeActions row, mapping ACTION_NAME to ACTION_ID. A repeated name
     * keeps the last row read. A null name or id makes Hashtable.put throw, which exits through
     * the catch with the entries gathered so far.
     */
    public static Hashtable<String, Long> getAdditionalExecutionActionNameVsId() {
        Hashtable<String, Long> nameVsId = new Hashtable<String, Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAdditionalExeActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMAdditionalExeActions");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                nameVsId.put((String) row.get("ACTION_NAME"), (Long) row.get("ACTION_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the additional execution actions", e);
        }
        return nameVsId;
    }

    /**
     * One Properties per additional action stored for the request: actionId, actionName,
     * className, value and, when asked, the localized displayName.
     */
    public static ArrayList<Properties> getAdditionalExecutionActionDetails(Long requestId, boolean withDisplayName, AdventNetResourceBundle rb) {
        // The inner join drops stored actions with no matching ADSMAdditionalExeActions row. Each
        // action row is then fetched from the same DataObject by ACTION_ID, not with a second
        // query.
        ArrayList<Properties> actions = new ArrayList<Properties>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqExeAdditionalActionDetails"));
            query.addJoin(new Join("ReqExeAdditionalActionDetails", "ADSMAdditionalExeActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "REQUEST_ID"), requestId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ReqExeAdditionalActionDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Row actionRow = dataObject.getRow("ADSMAdditionalExeActions", new Criteria(Column.getColumn("ADSMAdditionalExeActions", "ACTION_ID"), row.get("ACTION_ID"), 0));
                Properties prop = new Properties();
                prop.put("actionId", row.get("ACTION_ID"));
                prop.put("actionName", actionRow.get("ACTION_NAME"));
                prop.put("className", actionRow.get("CLASS_NAME"));
                // Properties extends Hashtable and rejects null, so a missing ACTION_VALUE is
                // stored as an empty string.
                prop.put("value", row.get("ACTION_VALUE") == null ? "" : row.get("ACTION_VALUE"));
                prop.put("requestId", requestId);
                // displayName is added only when both the flag is set and a bundle is given.
                // Without a bundle the flag is ignored.
                if (withDisplayName && rb != null) {
                    prop.put("displayName", rb.getString((String) actionRow.get("DISPLAY_NAME")));
                }
                actions.add(prop);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the additional actions of request " + requestId, e);
        }
        return actions;
    }

    /**
     * Describes a revert duration value ({"duration":..,"durationType":..}) such as "2 hours",
     * or the date itself for the date type.
     */
    public static String getDurationDescription(String value, AdventNetResourceBundle rb) {
        // Example: {"duration":"2","durationType":"Hours"} gives "2 " followed by the text of key
        // admp.workflow.additional_actions.duration_type.hours, because the type is lower-cased
        // for the key. Unparsable JSON, a null value or a null bundle all end in the catch, which
        // returns the raw value, or an empty string for null.
        try {
            JSONObject durationJSON = new JSONObject(value);
            String duration = durationJSON.optString("duration", "");
            String durationType = durationJSON.optString("durationType", "");
            // For the date type the stored duration is the date text itself, so it is returned
            // without a unit.
            if (durationType.equalsIgnoreCase("date")) {
                return duration;
            }
            return duration + " " + rb.getString("admp.workflow.additional_actions.duration_type." + durationType.toLowerCase());
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }

    /**
     * The summary rows of a CVC request joined with the stored folder, permission and access mask
     * inputs they point to; cached by criteria until the rows change.
     */
    public static DataObject getCVCWorkFlowObjectsDO(Criteria criteria) {
        // The key is the criteria's text, so two Criteria objects with the same text share one
        // entry. The cached DataObject itself is returned, so a change made by one caller is seen
        // by the next. Nothing here removes entries.
        String key = String.valueOf(criteria);
        DataObject dataObject = cvcMgmtDataObjectCache.get(key);
        if (dataObject == null) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("WFCVCDataSummary"));
                // Left joins keep summary rows that have no configuration, folder, permission or
                // mask rows. Access masks attach through CVCPermissionData.INPUT_ID =
                // CVCAccessMaskData.PERM_DATA_ID.
                query.addJoin(new Join("WFCVCDataSummary", "CVConfigurationData", new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("CVConfigurationData", "CVCFolderSelectionData", new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("CVConfigurationData", "CVCPermissionData", new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("CVCPermissionData", "CVCAccessMaskData", new String[]{"INPUT_ID"}, new String[]{"PERM_DATA_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(criteria);
                dataObject = CommonUtil.getPersistence().get(query);
                cvcMgmtDataObjectCache.put(key, dataObject);
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to read the CVC summary", e);
                dataObject = null;
            }
        }
        return dataObject;
    }

    /**
     * Folder, account and access mask of every permission stored for a CVC request, one
     * Properties per folder and account.
     */
    public static ArrayList<Properties> getCVCPropList(Long cvcDataId, Long reqMonitorTaskId, Integer subCategory, AdventNetResourceBundle rb) {
        // Always narrowed to the monitor task, and further to one CVC data id only when one is
        // given.
        ArrayList<Properties> propList = new ArrayList<Properties>();
        Criteria criteria = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
        if (cvcDataId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFCVCDataSummary", "CVC_DATA_ID"), cvcDataId, 0));
        }
        DataObject dataObject = getCVCWorkFlowObjectsDO(criteria);
        if (dataObject == null) {
            return propList;
        }
        try {
            // Every folder row is paired with every permission row sharing its CVC_DATA_ID, giving
            // one Properties per folder and account pair. Two folders and three accounts under one
            // data id give six entries.
            Iterator folders = dataObject.getRows("CVCFolderSelectionData");
            while (folders.hasNext()) {
                Row folder = (Row) folders.next();
                Iterator perms = dataObject.getRows("CVCPermissionData", new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"), folder.get("CVC_DATA_ID"), 0));
                while (perms.hasNext()) {
                    Row perm = (Row) perms.next();
                    StringBuilder masks = new StringBuilder();
                    Iterator maskIt = dataObject.getRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), perm.get("INPUT_ID"), 0));
                    while (maskIt.hasNext()) {
                        Row mask = (Row) maskIt.next();
                        // Masks of one permission are joined with ", ". Masks 1 and 2 give "1, 2",
                        // and no mask rows give an empty string.
                        masks.append(masks.length() == 0 ? "" : ", ").append(mask.get("ACCESS_MASK"));
                    }
                    Properties prop = new Properties();
                    // String.valueOf turns a null column into the text "null" rather than failing.
                    prop.put("FOLDER_PATH", String.valueOf(folder.get("FOLDER_PATH")));
                    prop.put("ACCOUNT_NAME", String.valueOf(perm.get("ACCOUNT_NAME")));
                    prop.put("ACCESS_MASK", masks.toString());
                    propList.add(prop);
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to list the CVC permissions of task " + reqMonitorTaskId, e);
        }
        return propList;
    }

    /**
     * The same list limited to the accounts a technician handles when the request was assigned to
     * them by an assignee macro.
     */
    public static ArrayList<Properties> getCVCPropList(Long cvcDataId, Long reqMonitorTaskId, Integer subCategory, AdventNetResourceBundle rb, Long loginId, Long requestId) {
        // Starts from the unfiltered list and filters it only for a macro-assigned technician.
        // Otherwise the full list is returned unchanged.
        ArrayList<Properties> propList = getCVCPropList(cvcDataId, reqMonitorTaskId, subCategory, rb);
        Hashtable macroHash = com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
        // Boolean.TRUE.equals treats a missing or null flag as not assigned by macro.
        if (Boolean.TRUE.equals(macroHash.get("IS_ASSIGNED_BY_MACRO"))) {
            Hashtable objects = com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler.getObjectsForTechnician((String) macroHash.get("MACRO"), requestId, loginId);
            ArrayList<Properties> allowed = new ArrayList<Properties>();
            for (Properties prop : propList) {
                // A permission is kept only when its account name is a key of the technician's
                // object table. If that table is null, every entry is dropped and the result is
                // empty.
                if (objects != null && objects.containsKey(prop.get("ACCOUNT_NAME"))) {
                    allowed.add(prop);
                }
            }
            return allowed;
        }
        return propList;
    }

    public static int getFailedCVCFolderPermissionTaskCount(Long cvcDataId) {
        try {
            // Counts WFCVCDataSummary rows of this CVC data id, filtered on ACTION_RESULT against
            // both null and the empty string.
            Criteria criteria = new Criteria(Column.getColumn("WFCVCDataSummary", "CVC_DATA_ID"), cvcDataId, 0)
                    .and(new Criteria(Column.getColumn("WFCVCDataSummary", "ACTION_RESULT"), null, 1))
                    .and(new Criteria(Column.getColumn("WFCVCDataSummary", "ACTION_RESULT"), "", 1));
            Long count = DBUtil.getCount("WFCVCDataSummary", criteria);
            // A null count and a failed query both give 0, so an error reads the same as no
            // failures.
            return count == null ? 0 : count.intValue();
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to count failed CVC rows of " + cvcDataId, e);
        }
        return 0;
    }

    /**
     * Objects of a creation or template modification task whose result row records a failure.
     */
    public static long getCreateUserTaskFailedObjectCount(boolean isReqMonitorFlow, Long reqMonitorTaskId, Long requestId, Long requestActionId) {
        try {
            Criteria criteria;
            // The monitor-task flow counts per task in ReqMonitorTaskResultDetails, where
            // IS_SUCCESS is false. The other path counts ADSMWorkFlowResult rows of the whole
            // request with RESULT_STATUS 0, not per task.
            if (isReqMonitorFlow) {
                criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)
                        .and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), Boolean.FALSE, 0));
                Long count = DBUtil.getCount("ReqMonitorTaskResultDetails", criteria);
                return count == null ? 0L : count;
            }
            criteria = new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, 0)
                    .and(new Criteria(Column.getColumn("ADSMWorkFlowResult", "RESULT_STATUS"), 0, 0));
            Long count = DBUtil.getCount("ADSMWorkFlowResult", criteria);
            return count == null ? 0L : count;
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to count the failed objects of task " + reqMonitorTaskId, e);
        }
        return 0L;
    }

    /**
     * Edit actions allowed on the result rows (WFRequestRowEditActions) matching the criteria,
     * each as a Hashtable of its columns.
     */
    public static ArrayList<Hashtable> getResultRowEditActions(Criteria criteria) {
        // Each row becomes a Hashtable of its non-null columns (Hashtable cannot hold null). The
        // list is empty when nothing matches or the read fails.
        ArrayList<Hashtable> actions = new ArrayList<Hashtable>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFRequestRowEditActions", criteria);
            Iterator it = dataObject.getRows("WFRequestRowEditActions");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Hashtable action = new Hashtable();
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        action.put(column, row.get((String) column));
                    }
                }
                actions.add(action);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the result row edit actions", e);
        }
        return actions;
    }

    /**
     * The edit action that undoes editActionId for the sub-category (REVERT_ACTION_ID of its
     * row); the action itself when none is defined.
     */
    public static Long getRevertEditActionId(Long editActionId, Integer subCategoryId) {
        // Matches on both the action and the sub-category, so the same action can revert
        // differently per object type.
        Criteria criteria = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), editActionId, 0)
                .and(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategoryId, 0));
        // The first matching row with a non-null REVERT_ACTION_ID wins. With none, the action is
        // returned unchanged, so undoing it repeats the same action.
        for (Hashtable action : getResultRowEditActions(criteria)) {
            if (action.get("REVERT_ACTION_ID") != null) {
                return (Long) action.get("REVERT_ACTION_ID");
            }
        }
        return editActionId;
    }

    /**
     * Sort column of a report's result view: its first configured column.
     */
    public static Integer getModifiedSortColumnId(Integer reportId) {
        // Returns 0 when the report has no configured columns.
        ArrayList<HashMap> columns = WFAttributeHandler.getInstance().getModifiedColumns(reportId, false, false);
        return columns.isEmpty() ? 0 : (Integer) columns.get(0).get("ATTRIB_ID");
    }

    public static Integer getDefaultSortColumnId(Long requestId) {
        ArrayList<HashMap> columns = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
        // Same rule as above, over the request's default view columns: the first ATTRIB_ID, or 0
        // when the list is empty.
        return columns.isEmpty() ? 0 : (Integer) columns.get(0).get("ATTRIB_ID");
    }

    /**
     * A text search over the given view columns: each column is matched with "contains" and the
     * tables they live in are added to tablesToJoin.
     */
    public static Criteria searchCriteria(ArrayList<HashMap> columnList, ArrayList<String> tablesToJoin, String searchText) {
        // Stays null when no column qualifies, for example an empty list or only MESSAGE columns,
        // so callers must handle a null criteria.
        Criteria criteria = null;
        for (HashMap column : columnList) {
            String tableName = (String) column.get("TABLE_NAME");
            String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
            // Columns without a table or column name, and any MESSAGE column, are skipped and add
            // no table to join.
            if (tableName == null || columnName == null || columnName.equalsIgnoreCase("MESSAGE")) {
                continue;
            }
            // tablesToJoin is the caller's list and is changed in place. Each table is added once
            // however many of its columns are searched.
            if (!tablesToJoin.contains(tableName)) {
                tablesToJoin.add(tableName);
            }
            // The text is wrapped in asterisks, so "smith" becomes "*smith*". Each column's
            // criteria is OR-ed onto the previous one, so a match in any column qualifies the row.
            Criteria columnCriteria = new Criteria(Column.getColumn(tableName, columnName), "*" + searchText + "*", 2, false);
            criteria = criteria == null ? columnCriteria : criteria.or(columnCriteria);
        }
        return criteria;
    }

    /**
     * True when loginId may move the request to nextWorkflowStatus: the admin always may,
     * others when they are members of that status' board and the request is still open.
     */
    public static boolean isAllowToModifyWorkflowStatus(Long requestId, Long loginId, Integer nextWorkflowStatus) {
        // Checks run in order: the request row exists, the inputs are usable (status 0 is not a
        // target), the request is open, the admin passes, and finally board membership. A closed
        // request refuses even the admin.
        Row row = getRequestRow("ADSMRequests", requestId);
        if (row == null || loginId == null || nextWorkflowStatus == null || nextWorkflowStatus == 0) {
            return false;
        }
        if (((Integer) row.get("STATUS")).intValue() != WORKFLOW_REQUEST_STAUS_OPEN) {
            return false;
        }
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return true;
        }
        // A status is also a board id, so the login must be an active member of that board.
        // Example: on an open request, an active reviewer asking for status 2 gets true, and the
        // same login asking for 3 gets false.
        return WorkFlowUserHandler.isBoardMember(loginId, nextWorkflowStatus);
    }

    /**
     * Requester, subject and creation time of each request, keyed by request id.
     */
    public static Hashtable getRequestsDetails(ArrayList<Long> requestIds, Long loginId, AdventNetResourceBundle rb) {
        // An empty or null id list returns an empty table without querying.
        Hashtable details = new Hashtable();
        if (requestIds == null || requestIds.isEmpty()) {
            return details;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // All requests are read in one query built from the id array rather than one read per
            // request.
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestIds.toArray(new Long[0]), 8));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMRequests");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The details row is looked up in the same DataObject by REQUEST_ID. SUBJECT falls
                // back to an empty string when that row or column is missing.
                Row detailsRow = dataObject.getRow("ADSMRequestDetails", new Criteria(Column.getColumn("ADSMRequestDetails", "REQUEST_ID"), row.get("REQUEST_ID"), 0));
                Hashtable request = new Hashtable();
                request.put("REQUESTER", getFullName((Long) row.get("REQUESTER")));
                request.put("REQUESTER_ID", row.get("REQUESTER"));
                request.put("CREATION_TIME", getTimeString((Long) row.get("CREATION_TIME")));
                request.put("SUBJECT", detailsRow == null || detailsRow.get("SUBJECT") == null ? "" : detailsRow.get("SUBJECT"));
                // Keyed by the REQUEST_ID value from the row, so a request id absent from the
                // database has no entry.
                details.put(row.get("REQUEST_ID"), request);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the request details", e);
        }
        return details;
    }

    /**
     * The workflow history (who moved each request to which status, when, with what comment),
     * keyed by request id, oldest first.
     */
    public static Hashtable getRequestWorkFlowDetails(ArrayList<Long> requestIds, Long loginId, AdventNetResourceBundle rb) {
        // An empty or null id list returns an empty table. Requests with no history rows get no
        // entry, not an empty list.
        Hashtable details = new Hashtable();
        if (requestIds == null || requestIds.isEmpty()) {
            return details;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestWorkflowDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestWorkflowDetails", "REQUEST_ID"), requestIds.toArray(new Long[0]), 8));
            query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ADSMRequestWorkflowDetails", "MODIFIED_TIME"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMRequestWorkflowDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The history list is created the first time a request id appears, and later rows
                // of that request are appended. With the time sort, each list stays in step order.
                ArrayList<Hashtable> history = (ArrayList<Hashtable>) details.get(row.get("REQUEST_ID"));
                if (history == null) {
                    history = new ArrayList<Hashtable>();
                    details.put(row.get("REQUEST_ID"), history);
                }
                Hashtable step = new Hashtable();
                step.put("MODIFIER_NAME", row.get("MODIFIER_NAME") == null ? "" : row.get("MODIFIER_NAME"));
                step.put("WORKFLOW_STATUS", row.get("MODIFIED_STATUS"));
                // The status name is resolved through the bundle, so a null rb throws into the
                // catch. The table then holds only the steps added before that point.
                step.put("STATUS_NAME", rb.getString(getWorkflowStatusKey((Integer) row.get("MODIFIED_STATUS"))));
                step.put("MODIFIED_TIME", getTimeString((Long) row.get("MODIFIED_TIME")));
                step.put("COMMENTS", row.get("COMMENTS") == null ? "" : row.get("COMMENTS"));
                history.add(step);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the workflow history", e);
        }
        return details;
    }

    /**
     * Maps a workflow status to its bundle key by index: 3 gives "...workflow_status.approved",
     * and 4 gives "committed". Null, negative and values of 9 or more fall back to the first
     * entry.
     */
    public static String getWorkflowStatusKey(Integer workflowStatus) {
        String[] names = {"", "requested", "reviewed", "approved", "committed", "rejected", "canceled", "closed", "expired"};
        int index = workflowStatus == null || workflowStatus < 0 || workflowStatus >= names.length ? 0 : workflowStatus;
        return "admp.workflow.view_request.workflow_status." + names[index];
    }

    /**
     * Object type (1 users, 2 groups, 3 computers, 4 contacts) of a template category
     * (FcExecuteActionConstants: 1/2 contacts, 3/4 computers, 5/6 users, 7/8 groups).
     */
    private static int getTemplateObjectType(Long templateCategoryId) {
        // (category + 1) / 2 pairs categories: 1 and 2 give 1 (contacts, 4), 3 and 4 give 2
        // (computers, 3), 7 and 8 give 4 (groups, 2). 5 and 6, as well as null or 0 (which give
        // 0), fall to users, 1. Example: 8 gives 9 / 2 = 4, which is groups.
        int category = templateCategoryId == null ? 0 : templateCategoryId.intValue();
        switch ((category + 1) / 2) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Attribute columns of the objects a template category creates or modifies, for the
     * notification table of a template-based task.
     */
    public static ArrayList<HashMap> getTemplateActionAttributes(Long templateCategoryId, boolean isMgmtModification, AdventNetResourceBundle rb) {
        // Rows are ordered by object type minus one: users, groups, computers, contacts. Keep this
        // order aligned with getTemplateObjectType and the names in getExportFileName.
        String[][] attribIds = {{"1006", "1004", "1143"}, {"2047", "2003", "2021"}, {"3001", "3020", "3016"}, {"10008", "10004", "10048"}};
        return WFAttributeHandler.getDefaultViewRequestColumnList(new ArrayList<String>(Arrays.asList(attribIds[getTemplateObjectType(templateCategoryId) - 1])), isMgmtModification);
    }

    /**
     * Uses the same object type as the attributes: category 3 gives "Workflow_Request_Computers",
     * and a null category gives "Workflow_Request_Users".
     */
    public static String getExportFileName(Long templateCategoryId) {
        String[] names = {"Users", "Groups", "Computers", "Contacts"};
        return "Workflow_Request_" + names[getTemplateObjectType(templateCategoryId) - 1];
    }

    /**
     * Fills the notification inputs of one task: its columns go into attributelist, its result
     * rows into resultList, the request type and input text into inputParams, and for template
     * based tasks the template category and action ids.
     */
    public static void getInputParams(Long requestId, WFViewRequest viewRequest, AdventNetResourceBundle rb, Long loginId, ArrayList attributelist, ArrayList resultList, Map inputParams, Hashtable multipleValuesSids, ArrayList reportFileName, WFTask task) {
        // Each call appends one entry to attributelist, resultList and reportFileName, so calling
        // it per task builds lists indexed in task order. The inputParams keys are overwritten by
        // each call. An exception partway through leaves earlier appends in place.
        try {
            ArrayList<HashMap> columnList = task.getColumnList();
            attributelist.add(columnList);
            Hashtable requestProperties = new Hashtable();
            // These two properties set the row window passed to getRequestResultRows for this
            // notification.
            requestProperties.put("RANGE", -1);
            requestProperties.put("FROM_INDEX", 0L);
            ArrayList rows = task.getRequestResultRows(requestProperties, columnList, multipleValuesSids, loginId);
            // A null result is replaced with an empty list, so resultList keeps one entry per
            // task.
            resultList.add(rows == null ? new ArrayList() : rows);
            inputParams.put("requestType", rb.getString(task.getReqActionName()));
            // setActionInputValue(rb) is called before the display value is read below. Keep that
            // order so the read follows the call.
            task.setActionInputValue(rb);
            inputParams.put("inputDetails", task.getReqActionInputDisplayValue());
            inputParams.put("requestId", requestId);
            inputParams.put("subject", viewRequest.getSubject() == null ? "" : viewRequest.getSubject());
            HashMap creationDetails = task.getRequestUserCreationDetails();
            Long templateCategoryId = null;
            // The template category and action id are put only for tasks with a LAYOUT_ID.
            // Otherwise any values from an earlier call stay in inputParams.
            if (creationDetails != null && creationDetails.get("LAYOUT_ID") != null) {
                templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId((Long) creationDetails.get("LAYOUT_ID"));
                inputParams.put("templateCategoryID", templateCategoryId);
                inputParams.put("actionID", task.getRequestActionId());
            }
            // Added for every task. Without a template category the name falls back to the Users
            // export name.
            reportFileName.add(getExportFileName(templateCategoryId));
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to build the notification inputs of request " + requestId, e);
        }
    }
}
