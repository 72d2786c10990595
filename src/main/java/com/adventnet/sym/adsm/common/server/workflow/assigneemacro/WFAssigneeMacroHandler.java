/*
 * Runs the assignee macros of a request: for each request-monitor task it picks the macro class
 * that fits the macro (the objects' managers or the resources' owners) and the task's action,
 * populates its rows, and answers which objects a technician may act on. updateManager moves the
 * objects still waiting for validation to their new manager after a directory sync.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.ACCFlowManagerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.ACCFlowO365ManagerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.ExchMailboxResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365AppResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365ChannelResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365MailboxResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365ResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.M365RolesResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.NTFSResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.ResourceOwnerMacro;
import com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro.WFAbstractMacro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFAssigneeMacroHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    public static final String OBJECT_MANAGER_MACRO = "OBJECT_MANAGER";
    public static final String RESOURCE_OWNER_MACRO = "RESOURCE_OWNER";

    /**
     * The macro of the given kind for one task, chosen by the task's action; null when the
     * action has no such macro.
     */
    public static WFAbstractMacro getMacro(String macro, Long requestId, Long reqMonitorTaskId) {
        Long actionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
        if (OBJECT_MANAGER_MACRO.equals(macro)) {
            if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(actionId)) {
                return new ACCFlowO365ManagerMacro(requestId, reqMonitorTaskId);
            }
            return new ACCFlowManagerMacro(requestId, reqMonitorTaskId);
        }
        if (!RESOURCE_OWNER_MACRO.equals(macro)) {
            return null;
        }
        if (actionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID)) {
            return new M365ResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID)) {
            return new M365ChannelResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID)) {
            return new M365AppResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID)) {
            return new M365RolesResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID)) {
            return new NTFSResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_GROUP_ACTION_ID)) {
            return new ExchMailboxResourceOwnerMacro(requestId, reqMonitorTaskId);
        } else if (actionId.equals(WorkFlowUtil.M365_EXCH_MAILBOX_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.M365_EXCH_MAILBOX_GROUP_ACTION_ID)) {
            return new M365MailboxResourceOwnerMacro(requestId, reqMonitorTaskId);
        }
        return new ResourceOwnerMacro(requestId, reqMonitorTaskId);
    }

    private static ArrayList<Long> getTaskIds(Long requestId) {
        ArrayList<Long> taskIds = new ArrayList<Long>();
        for (HashMap task : WorkFlow.getTaskAndInputDetails(requestId)) {
            taskIds.add((Long) task.get("taskDetailsId"));
        }
        return taskIds;
    }

    /**
     * Populates the macro of every task of the request and returns the logins that still have
     * objects to validate.
     */
    public static ArrayList<Long> getMacroTechnicians(String macro, Long requestId) {
        ArrayList<Long> technicians = new ArrayList<Long>();
        for (Long taskId : getTaskIds(requestId)) {
            WFAbstractMacro macroObj = getMacro(macro, requestId, taskId);
            if (macroObj == null) {
                continue;
            }
            for (Object loginId : macroObj.populate()) {
                Long login = Long.valueOf(loginId.toString());
                if (!technicians.contains(login)) {
                    technicians.add(login);
                }
            }
        }
        return technicians;
    }

    /**
     * The results of the task the login may act on under the macro; null for the admin.
     */
    public static Criteria getCriteriaForTechnician(String macro, Long requestId, Long reqMonitorTaskId, Long loginId, boolean preventSelfCertify) {
        WFAbstractMacro macroObj = getMacro(macro, requestId, reqMonitorTaskId);
        Criteria criteria = macroObj == null ? null : macroObj.getCriteriaForTechnician(loginId);
        if (criteria != null && preventSelfCertify) {
            String guid = HelpdeskUtil.getGuidForTechnician(loginId);
            if (guid != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(macroObj.getParentTableName(), ACCConstants.OBJECT_ID), guid, 1));
            }
        }
        return criteria;
    }

    /**
     * The criteria on the task's results the login may revoke: those assigned to it.
     */
    public static Criteria getRevokeObjCriteria(String macro, Long requestId, Long reqMonitorTaskId, Long loginId) {
        return getCriteriaForTechnician(macro, requestId, reqMonitorTaskId, loginId, false);
    }

    /**
     * Whether the macro keeps a validation status for the objects of the request's tasks.
     */
    public static boolean isObjectStatusAvailable(String macro, Long requestId) {
        for (Long taskId : getTaskIds(requestId)) {
            WFAbstractMacro macroObj = getMacro(macro, requestId, taskId);
            if (macroObj != null && Boolean.TRUE.equals(macroObj.isObjectStatusAvailable())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects (by GUID) the login handles under the macro, each with its count of validations.
     */
    public static Hashtable getObjectsForTechnician(String macro, Long requestId, Long loginId) {
        Hashtable objects = new Hashtable();
        for (Long taskId : getTaskIds(requestId)) {
            WFAbstractMacro macroObj = getMacro(macro, requestId, taskId);
            Hashtable taskObjects = macroObj == null ? null : macroObj.getObjectsForTechnician(loginId);
            if (taskObjects != null) {
                objects.putAll(taskObjects);
            }
        }
        return objects;
    }

    /**
     * Gives the objects still waiting for validation to their new manager, from object GUID to
     * the new manager DN.
     */
    public static void updateManager(Hashtable objectVsManagerDN) {
        if (objectVsManagerDN == null || objectVsManagerDN.isEmpty()) {
            return;
        }
        try {
            String table = ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING;
            DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectVsManagerDN.keySet().toArray(), 8)
                    .and(new Criteria(Column.getColumn(table, "VALIDATION_STATUS"), null, 0)));
            Iterator it = dataObject.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object managerDN = objectVsManagerDN.get(row.get("OBJECT_GUID"));
                DataObject userDO = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), managerDN, 0, false));
                if (userDO.isEmpty()) {
                    continue;
                }
                Row user = userDO.getFirstRow("ADSMUserGeneralDetails");
                Long loginId = HelpdeskUtil.getHDTLoginId((String) user.get("SAM_ACCOUNT_NAME"), DomainUtil.getDomainDetails((String) user.get("DOMAIN_NAME")).getProperty("DOMAIN_FLAT_NAME"));
                if (loginId != null && loginId != -1L) {
                    row.set("LOGIN_ID", loginId);
                    dataObject.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to move the macro objects to their new managers", e);
        }
    }
}
