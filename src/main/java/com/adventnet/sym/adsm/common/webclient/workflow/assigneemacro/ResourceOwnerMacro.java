/*
 * Assigns each resource of an access certification task (a group by default, whose
 * ReqMonitorTaskACCResults.RESOURCE_ID is its SID) to the owner that manages it: the macro row of
 * the resource gets the owner's login. Subclasses for other resources supply their own query of
 * the resources with their managers (OBJECT_GUID and MANAGED_BY_DN columns) and their members.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ResourceOwnerMacro extends WFAbstractMacro {

    public ResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
        // The macro rows go to the ACC macro mapping table and the parent rows come from
        // ReqMonitorTaskACCResults, which sets getTableName and getParentTableName for every query
        // in this class.
        super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");
    }

    /**
     * The task's results with the group each names (OBJECT_GUID) and the group's manager
     * (MANAGED_BY_DN).
     */
    public SelectQuery getSelectQueryForMangerDetails() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(getParentTableName()));
        query.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID", "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "MANAGED_BY_DN", "MANAGED_BY_DN"));
        // The group is found by matching the result's RESOURCE_ID against the group's SID_STRING.
        // OBJECT_GUID and MANAGED_BY_DN are aliased so getManagerDNs can read them by those names.
        query.addJoin(new Join(getParentTableName(), "ADSMGroupGeneralDetails", new String[]{"RESOURCE_ID"}, new String[]{"SID_STRING"}, 1));
        query.setCriteria(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
        return query;
    }

    /**
     * One macro row per distinct resource of the task.
     */
    @Override
    public ArrayList<String> copyObjectDetails() {
        ArrayList<String> resources = new ArrayList<String>();
        try {
            // macroConfDataObj is replaced by a new data object holding only the rows built here.
            // getCriteriaForTechnician later reads its rows.
            macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObject = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
            Iterator it = dataObject.getRows(getParentTableName());
            while (it.hasNext()) {
                Row parentRow = (Row) it.next();
                String resourceId = (String) parentRow.get(ACCConstants.RESOURCE_ID);
                // Duplicates are skipped: results naming resources A, A, B give two macro rows,
                // each linked to the UNIQUE_ID of the first result that names that resource.
                if (resourceId == null || resources.contains(resourceId)) {
                    continue;
                }
                Row row = new Row(getTableName());
                row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
                row.set("REQ_MONITOR_TASK_RESULT_ID", parentRow.get("UNIQUE_ID"));
                // The OBJECT_GUID column stores the resource id itself, which is the SID for
                // groups, not the group's GUID.
                row.set("OBJECT_GUID", resourceId);
                macroConfDataObj.addRow(row);
                resources.add(resourceId);
            }
            // Any failure is logged, and the resources collected so far are still returned;
            // nothing is stored if this update is not reached.
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to copy the resources of task " + getReqMonitorTaskId(), e);
        }
        return resources;
    }

    @Override
    public ArrayList populate() {
        if (isDataPopulated()) {
            clearStatusColumn();
        } else {
            // The returned list is not needed here, because getManagerVsGuid reads the resources
            // again together with their managers.
            copyObjectDetails();
            Hashtable resourceVsManager = new Hashtable();
            // The manager-to-resources map is inverted. A resource listed under several DNs keeps
            // only the DN put last in the Hashtable. For example, {A:[s1,s2], B:[s2]} maps s2 to A
            // or B depending on the iteration order.
            for (Map.Entry<String, List<String>> entry : getManagerVsGuid().entrySet()) {
                for (String resource : entry.getValue()) {
                    resourceVsManager.put(resource, entry.getKey());
                }
            }
            fillManagerDetails(resourceVsManager);
            setIsDataPopulated(true);
        }
        ArrayList technicians = getYetToValidateTechnicians();
        if (technicians.isEmpty()) {
            technicians.add(CommonUtil.ADMIN_LOGIN_ID);
        }
        return technicians;
    }

    /**
     * Manager DN to the resources of the task it manages.
     */
    public Map<String, List<String>> getManagerVsGuid() {
        Map<String, List<String>> managerVsResources = new Hashtable<String, List<String>>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = getSelectQueryForMangerDetails();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection is taken here and released in the finally block, together with the
            // data set.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Object resourceId = dataSet.getValue(ACCConstants.RESOURCE_ID);
                // Each DN from getManagerDNs is checked on its own. Null, empty and "-" DNs, and
                // rows with no resource id, add nothing.
                for (String managerDN : getManagerDNs(dataSet)) {
                    if (managerDN != null && !managerDN.isEmpty() && !managerDN.equals("-") && resourceId != null) {
                        List<String> resources = managerVsResources.get(managerDN);
                        if (resources == null) {
                            resources = new ArrayList<String>();
                            managerVsResources.put(managerDN, resources);
                        }
                        // A resource is listed once per manager, even when several result rows of
                        // the task name it.
                        if (!resources.contains(resourceId.toString())) {
                            resources.add(resourceId.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the resource owners of task " + getReqMonitorTaskId(), e);
        } finally {
            // Closing in finally also releases the connection when the query or a row read throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return managerVsResources;
    }

    /**
     * The DNs of the managers of the resource of the current row of getSelectQueryForMangerDetails:
     * its MANAGED_BY_DN.
     */
    protected List<String> getManagerDNs(DataSet dataSet) throws Exception {
        List<String> managerDNs = new ArrayList<String>();
        // The value can be null, for instance when a row has no MANAGED_BY_DN; getManagerVsGuid
        // drops such values, so subclasses may return several DNs or blanks.
        managerDNs.add((String) dataSet.getValue("MANAGED_BY_DN"));
        return managerDNs;
    }

    /**
     * The objects whose access to the task's resources is being certified.
     */
    public ArrayList<String> getCurrentMemberDetails() {
        ArrayList<String> members = new ArrayList<String>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
            Iterator it = dataObject.getRows(getParentTableName());
            while (it.hasNext()) {
                // Members come from the OBJECT_ID column, not from the resource column, and are
                // kept distinct in the order first seen.
                String member = (String) ((Row) it.next()).get(ACCConstants.OBJECT_ID);
                if (member != null && !members.contains(member)) {
                    members.add(member);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the members of task " + getReqMonitorTaskId(), e);
        }
        return members;
    }

    @Override
    public String getObjectColumn() {
        // Results are matched to macro rows by RESOURCE_ID, the value that copyObjectDetails
        // stored in OBJECT_GUID.
        return ACCConstants.RESOURCE_ID;
    }

    /**
     * The results of the resources assigned to loginId; null for the admin.
     */
    @Override
    public Criteria getCriteriaForTechnician(Long loginId) {
        // The admin gets no restriction, so every result of the task stays visible.
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return null;
        }
        ArrayList<Object> resources = new ArrayList<Object>();
        try {
            // The login's resources come from the in-memory macroConfDataObj, not from the
            // database, so they reflect the rows this instance holds.
            Iterator it = macroConfDataObj.getRows(getTableName(), new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0));
            while (it.hasNext()) {
                resources.add(((Row) it.next()).get("OBJECT_GUID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the resources of login " + loginId, e);
        }
        // The criteria compares the parent table's RESOURCE_ID with the resources assigned to the
        // login.
        return new Criteria(Column.getColumn(getParentTableName(), getObjectColumn()), resources.isEmpty() ? null : resources.toArray(), resources.isEmpty() ? 0 : 8);
    }
}
