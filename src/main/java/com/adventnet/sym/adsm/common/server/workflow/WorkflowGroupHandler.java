/*
 * Workflow technician groups (WFGroups): named sets of logins that an assigning rule can name as
 * a whole. Members are listed in WFGroupMembers; a group with an OU_DN also takes in, on each
 * sync, the logins whose directory account lives under that OU (marked IS_OU_MEMBER).
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowGroupHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    private static WorkflowGroupHandler handler = null;

    public static synchronized WorkflowGroupHandler getHandler() {
        if (handler == null) {
            handler = new WorkflowGroupHandler();
        }
        return handler;
    }

    /**
     * Workflow group id to the login ids of its members.
     */
    public static Map<Long, List<Long>> getPolicyIdVsLoginId() {
        Map<Long, List<Long>> groupVsLogins = new HashMap<Long, List<Long>>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFGroupMembers"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFGroupMembers");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long groupId = (Long) row.get("WF_GROUP_ID");
                List<Long> logins = groupVsLogins.get(groupId);
                if (logins == null) {
                    logins = new ArrayList<Long>();
                    groupVsLogins.put(groupId, logins);
                }
                logins.add((Long) row.get("LOGIN_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the workflow group members", e);
        }
        return groupVsLogins;
    }

    /**
     * Adds the login to every OU-based group whose OU holds its directory account, and removes it
     * from the OU-based groups whose OU no longer does where the OU had added it; a membership
     * listed by hand stays.
     */
    public void updateGroupBasedWFT(Long loginId, AdventNetResourceBundle rb) {
        try {
            String guid = HelpdeskUtil.getGUIDFromLoginId(loginId);
            String userDN = null;
            if (guid != null) {
                DataObject userDO = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, 0));
                if (!userDO.isEmpty()) {
                    userDN = (String) userDO.getFirstValue("ADSMUserGeneralDetails", "DISTINGUISHED_NAME");
                }
            }
            DataObject groupsDO = CommonUtil.getPersistence().get("WFGroups", new Criteria(Column.getColumn("WFGroups", "OU_DN"), null, 1));
            DataObject membersDO = CommonUtil.getPersistence().get("WFGroupMembers", new Criteria(Column.getColumn("WFGroupMembers", "LOGIN_ID"), loginId, 0));
            Iterator it = groupsDO.getRows("WFGroups");
            while (it.hasNext()) {
                Row groupRow = (Row) it.next();
                Long groupId = (Long) groupRow.get("WF_GROUP_ID");
                String ouDN = (String) groupRow.get("OU_DN");
                boolean inOU = userDN != null && userDN.toLowerCase().endsWith(ouDN.toLowerCase());
                Row memberRow = membersDO.getRow("WFGroupMembers", new Criteria(Column.getColumn("WFGroupMembers", "WF_GROUP_ID"), groupId, 0));
                if (inOU && memberRow == null) {
                    Row newRow = new Row("WFGroupMembers");
                    newRow.set("WF_GROUP_ID", groupId);
                    newRow.set("LOGIN_ID", loginId);
                    newRow.set("IS_OU_MEMBER", Boolean.TRUE);
                    membersDO.addRow(newRow);
                } else if (!inOU && memberRow != null && Boolean.TRUE.equals(memberRow.get("IS_OU_MEMBER"))) {
                    membersDO.deleteRow(memberRow);
                }
            }
            CommonUtil.getPersistence().update(membersDO);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to update the workflow groups of login " + loginId, e);
        }
    }
}
