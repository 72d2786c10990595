/*
 * Lookups for the assignee macros: whether a technician was assigned to a request by a macro
 * (WFRequestVsTechnicianMapping.MACRO), the request of a task, and the directory accounts behind
 * Microsoft 365 manager and owner ids.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFAssigneeMacroUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * IS_ASSIGNED_BY_MACRO, and the MACRO when true, of the login's assignment to the request.
     */
    public static Hashtable getMacroBasedTechnicianHash(Long requestId, Long loginId) {
        // The flag is set to false before the lookup, so callers always get IS_ASSIGNED_BY_MACRO,
        // even when no row matches or the read fails; MACRO is present only when the flag is true.
        Hashtable macroHash = new Hashtable();
        macroHash.put("IS_ASSIGNED_BY_MACRO", Boolean.FALSE);
        try {
            // One query keeps only the mapping rows of this request and this login that also pass
            // the MACRO condition, so any row left is an assignment that carries a macro.
            DataObject dataObject = CommonUtil.getPersistence().get("WFRequestVsTechnicianMapping", new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId, 0)
                    .and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), loginId, 0))
                    .and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "MACRO"), null, 1)));
            if (!dataObject.isEmpty()) {
                macroHash.put("IS_ASSIGNED_BY_MACRO", Boolean.TRUE);
                // If several rows match, only the first row's MACRO is reported.
                macroHash.put("MACRO", dataObject.getFirstValue("WFRequestVsTechnicianMapping", "MACRO"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the assignment of login " + loginId, e);
        }
        return macroHash;
    }

    /**
     * Walks from a request-monitor task up to its request: task to task set by
     * REQ_MONITOR_TASKSET_ID, then task set to the request map by REQ_MONITOR_ID; returns null
     * when the task is unknown or the read fails.
     */
    public static Long getRequestIdFromReqMonitorTaskId(Long reqMonitorTaskId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            // Both joins are inner, so a task whose set or monitor has no request mapping yields
            // no rows and the method returns null.
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // When one monitor maps to several requests, the first row's REQUEST_ID wins.
                return (Long) dataObject.getFirstValue("ADSMRequestsToReqMonitorMap", "REQUEST_ID");
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to find the request of task " + reqMonitorTaskId, e);
        }
        return null;
    }

    /**
     * The immutable ids (the directory GUIDs) of the Microsoft 365 users given by object id or
     * user principal name.
     */
    public static ArrayList<String> getImmutableIdsFromGroupManagedById(String[] managerIds) {
        ArrayList<String> immutableIds = new ArrayList<String>();
        // Null or empty input returns an empty list without querying.
        if (managerIds == null || managerIds.length == 0) {
            return immutableIds;
        }
        try {
            String[] ids = new String[managerIds.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = managerIds[i].trim();
            }
            // A single query tests each id against both OBJECT_ID and USER_PRINCIPAL_NAME, so the
            // input may mix the two forms, e.g. one object id and one principal name.
            Criteria criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), ids, 8)
                    .or(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), ids, 8, false));
            DataObject dataObject = CommonUtil.getPersistence().get("O365Users", criteria);
            Iterator it = dataObject.getRows("O365Users");
            while (it.hasNext()) {
                Object immutableId = ((Row) it.next()).get("IMMUTABLE_ID");
                // Rows with no IMMUTABLE_ID are skipped, and an id seen on an earlier row is not
                // added again.
                if (immutableId != null && !immutableIds.contains(immutableId.toString())) {
                    immutableIds.add(immutableId.toString());
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the Microsoft 365 users", e);
        }
        return immutableIds;
    }

    /**
     * OBJECT_GUID, DISTINGUISHED_NAME, SAM_ACCOUNT_NAME and DOMAIN_NAME of the domain's
     * directory users with these GUIDs.
     */
    public static ArrayList<HashMap<String, String>> getUserDetailsForImmutableIds(ArrayList<String> immutableIds, String domainName) {
        ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
        // Null or empty input returns an empty list without querying.
        if (immutableIds == null || immutableIds.isEmpty()) {
            return users;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), immutableIds.toArray(), 8, false);
            // With a null domainName the users of every domain are returned.
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0, false));
            }
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
            Iterator it = dataObject.getRows("ADSMUserGeneralDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                HashMap<String, String> user = new HashMap<String, String>();
                for (String column : new String[]{"OBJECT_GUID", "DISTINGUISHED_NAME", "SAM_ACCOUNT_NAME", "DOMAIN_NAME"}) {
                    // A null column is kept as a null value under its key, so each map always has
                    // all four keys.
                    user.put(column, row.get(column) == null ? null : row.get(column).toString());
                }
                users.add(user);
            }
        } catch (Exception e) {
            // A failure part-way through the loop still returns the users read before it.
            out.log(Level.WARNING, "Unable to read the directory users", e);
        }
        return users;
    }
}
