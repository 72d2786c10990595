/*
 * Base of the assignee macros, which assign each object (or resource) of a request-monitor task
 * to its own approver, such as the object's manager or the resource's owner. The macro rows
 * (getTableName) tie each object of the task's result table (getParentTableName) to the login
 * that must validate it, with a VALIDATION_STATUS that stays null until that login approves
 * (true) or rejects (false) it. macroConfDataObj holds the rows of the task in memory.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a request-monitor task's macro rows in macroConfDataObj and drives each round of object
 * validation over them. The constructor loads the rows. populate then either creates them from the
 * task's results or clears their statuses. The fill methods set each row's LOGIN_ID through
 * getLoginIdForDN. The yet-to-validate, count and rejected queries read only the in-memory rows,
 * and removeRejectedObjects deletes the rejected objects from the parent table. Methods that
 * change rows write the whole DataObject back, and each one catches and logs its own failures.
 * Subclasses supply getCriteriaForTechnician and may override getObjectColumn and
 * isObjectStatusAvailable.
 */
public abstract class WFAbstractMacro {

    /**
     * Each macro logs to the shared "WFLogger" logger rather than one named after its class.
     */
    protected Logger logger = Logger.getLogger("WFLogger");

    /**
     * Stays null when the constructor's read fails; every later method that reads it then logs the
     * failure in its own catch and returns its empty result.
     */
    protected DataObject macroConfDataObj = null;

    private Long requestId;
    private Long reqMonitorTaskId;
    private String macroName;
    private String tableName;
    private String parentTableName;
    /**
     * This flag is not stored anywhere; each new instance derives it from whether the task already
     * had macro rows, and populate uses it to choose between creating the rows and resetting them.
     */
    private boolean isDataPopulated = false;

    public WFAbstractMacro(Long requestId, Long reqMonitorTaskId, String macroName, String tableName, String parentTableName) {
        this.requestId = requestId;
        this.reqMonitorTaskId = reqMonitorTaskId;
        this.macroName = macroName;
        this.tableName = tableName;
        this.parentTableName = parentTableName;
        try {
            macroConfDataObj = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            isDataPopulated = !macroConfDataObj.isEmpty();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the macro rows of task " + reqMonitorTaskId, e);
        }
    }

    /**
     * Writes one macro row per distinct object of the task's results and returns the objects.
     */
    public ArrayList<String> copyObjectDetails() {
        ArrayList<String> objects = new ArrayList<String>();
        try {
            // A new empty DataObject replaces the loaded rows. populate calls this only when the
            // task had no rows, so earlier rows are not copied twice.
            macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObject = CommonUtil.getPersistence().get(parentTableName, new Criteria(Column.getColumn(parentTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            Iterator it = dataObject.getRows(parentTableName);
            while (it.hasNext()) {
                Row parentRow = (Row) it.next();
                Object object = parentRow.get(getObjectColumn());
                // Results without an object are skipped, and duplicates are compared by string
                // form. For example, results A, B, A give two rows, and A's row keeps the
                // UNIQUE_ID of its first result.
                if (object == null || objects.contains(object.toString())) {
                    continue;
                }
                Row row = new Row(tableName);
                row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                row.set("REQ_MONITOR_TASK_RESULT_ID", parentRow.get("UNIQUE_ID"));
                row.set("OBJECT_GUID", object.toString());
                macroConfDataObj.addRow(row);
                objects.add(object.toString());
            }
            // One update writes every added row. If it fails, the caller still gets the objects
            // collected so far.
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to copy the objects of task " + reqMonitorTaskId, e);
        }
        return objects;
    }

    /**
     * The objects of the parent table loginId may act on; null for the admin.
     */
    public abstract Criteria getCriteriaForTechnician(Long loginId);

    /**
     * Fills the macro rows the first time, resets their statuses afterwards, and returns the
     * logins still to validate, or the admin when none is left.
     */
    public ArrayList populate() {
        if (isDataPopulated()) {
            // A later round validates the same rows again, so their statuses go back to null.
            clearStatusColumn();
        } else {
            copyObjectDetails();
            setIsDataPopulated(true);
        }
        // copyObjectDetails sets no LOGIN_ID, so until a fill method assigns logins this list is
        // empty and the task falls to the admin.
        ArrayList technicians = getYetToValidateTechnicians();
        if (technicians.isEmpty()) {
            technicians.add(CommonUtil.ADMIN_LOGIN_ID);
        }
        return technicians;
    }

    /**
     * The column of the parent table that holds the object id the macro rows refer to.
     */
    public String getObjectColumn() {
        // Used both to read objects from the parent rows and to match them when rejected objects
        // are deleted.
        return "OBJECT_GUID";
    }

    /**
     * Login to the objects it rejected.
     */
    public Hashtable<Long, ArrayList> getRejectedObjects() {
        Hashtable<Long, ArrayList> loginVsObjects = new Hashtable<Long, ArrayList>();
        try {
            // Only rows marked false are read; rows still null (not yet judged) are left out.
            Iterator it = macroConfDataObj.getRows(tableName, new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), false, 0));
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A row with no LOGIN_ID is grouped under the admin. For example, rows (login 5,
                // X), (no login, Y) and (login 5, Z) give {5: [X, Z], admin: [Y]}.
                Long loginId = row.get("LOGIN_ID") == null ? CommonUtil.ADMIN_LOGIN_ID : (Long) row.get("LOGIN_ID");
                ArrayList objects = loginVsObjects.get(loginId);
                if (objects == null) {
                    objects = new ArrayList();
                    loginVsObjects.put(loginId, objects);
                }
                objects.add(row.get("OBJECT_GUID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the rejected objects of task " + reqMonitorTaskId, e);
        }
        return loginVsObjects;
    }

    /**
     * Deletes the rejected objects from the task's results.
     */
    public Boolean removeRejectedObjects() {
        try {
            ArrayList objects = new ArrayList();
            // An object rejected by two logins appears twice in this list; the delete still
            // matches it once.
            for (ArrayList rejected : getRejectedObjects().values()) {
                objects.addAll(rejected);
            }
            if (!objects.isEmpty()) {
                // The task-id condition keeps the delete away from the results of other tasks.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(parentTableName, getObjectColumn()), objects.toArray(), 8)
                        .and(new Criteria(Column.getColumn(parentTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to remove the rejected objects of task " + reqMonitorTaskId, e);
            // FALSE only on an exception. When nothing was rejected, no delete is run and the
            // answer is still TRUE.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Sets each macro row's LOGIN_ID to the login of the manager of its object, given as object
     * to manager DN.
     */
    public void fillManagerDetails(Hashtable objectVsManagerDN) {
        try {
            Iterator it = macroConfDataObj.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A row whose object has no DN, or whose DN has no login, keeps its current
                // LOGIN_ID.
                Object managerDN = objectVsManagerDN.get(row.get("OBJECT_GUID"));
                if (managerDN != null) {
                    Long loginId = getLoginIdForDN((String) managerDN);
                    if (loginId != null) {
                        row.set("LOGIN_ID", loginId);
                        macroConfDataObj.updateRow(row);
                    }
                }
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to assign the managers of task " + reqMonitorTaskId, e);
        }
    }

    /**
     * Gives each object one macro row per manager, from object to the managers' details (each
     * with DISTINGUISHED_NAME); keepUnmanaged keeps the rows of objects without a manager login.
     */
    public void fillMultiManagersDetails(Hashtable<Object, ArrayList<HashMap<String, String>>> objectVsManagers, boolean keepUnmanaged) {
        try {
            // The rows are copied into a list first because the loop below adds rows to
            // macroConfDataObj and deletes rows from it.
            ArrayList<Row> rows = new ArrayList<Row>();
            for (Iterator it = macroConfDataObj.getRows(tableName); it.hasNext();) {
                rows.add((Row) it.next());
            }
            for (Row row : rows) {
                ArrayList<HashMap<String, String>> managers = objectVsManagers.get(row.get("OBJECT_GUID"));
                boolean assigned = false;
                // Managers without a login are skipped. The first manager with a login reuses the
                // row, and each later one gets a copy. For example, managers M1 (login 5), M2 (no
                // login) and M3 (login 7) leave the row with login 5 and add one copy with login
                // 7.
                for (int i = 0; managers != null && i < managers.size(); i++) {
                    Long loginId = getLoginIdForDN(managers.get(i).get("DISTINGUISHED_NAME"));
                    if (loginId == null) {
                        continue;
                    }
                    if (!assigned) {
                        row.set("LOGIN_ID", loginId);
                        macroConfDataObj.updateRow(row);
                        assigned = true;
                    } else {
                        Row copy = new Row(tableName);
                        for (Object column : row.getColumns()) {
                            // The copy takes every non-null column except UNIQUE_ID, so it does
                            // not carry the original row's key.
                            if (!"UNIQUE_ID".equals(column) && row.get((String) column) != null) {
                                copy.set((String) column, row.get((String) column));
                            }
                        }
                        copy.set("LOGIN_ID", loginId);
                        macroConfDataObj.addRow(copy);
                    }
                }
                // Unless keepUnmanaged is set, a row left without a manager login is dropped. A
                // kept row has no LOGIN_ID, so it is not listed among the yet-to-validate
                // technicians, and getRejectedObjects files it under the admin.
                if (!assigned && !keepUnmanaged) {
                    macroConfDataObj.deleteRow(row);
                }
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to assign the managers of task " + reqMonitorTaskId, e);
        }
    }

    /**
     * The technician login of the directory user with this DN, or null.
     */
    protected Long getLoginIdForDN(String distinguishedName) {
        try {
            DataObject userDO = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), distinguishedName, 0, false));
            if (userDO.isEmpty()) {
                return null;
            }
            Row user = userDO.getFirstRow("ADSMUserGeneralDetails");
            // The login is looked up by the user's SAM account name together with the flat name of
            // the user's domain.
            String flatName = DomainUtil.getDomainDetails((String) user.get("DOMAIN_NAME")).getProperty("DOMAIN_FLAT_NAME");
            Long loginId = HelpdeskUtil.getHDTLoginId((String) user.get("SAM_ACCOUNT_NAME"), flatName);
            // Both -1 and null mean the directory user has no technician login, and callers get
            // null in either case. An exception also leads to null.
            return loginId == null || loginId == -1L ? null : loginId;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to find the login of " + distinguishedName, e);
        }
        return null;
    }

    /**
     * Starts a new round of validation: every macro row of the task loses its status.
     */
    public void clearStatusColumn() {
        try {
            Iterator it = macroConfDataObj.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A null status puts every row back into the set that getYetToValidate reads.
                row.set("VALIDATION_STATUS", null);
                macroConfDataObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to reset the macro rows of task " + reqMonitorTaskId, e);
        }
    }

    /**
     * Returns the distinct non-null values of column from the rows still without a status, in the
     * order they are first seen.
     */
    private ArrayList<Object> getYetToValidate(String column) {
        ArrayList<Object> values = new ArrayList<Object>();
        try {
            Iterator it = macroConfDataObj.getRows(tableName, new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), null, 0));
            while (it.hasNext()) {
                Object value = ((Row) it.next()).get(column);
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the macro rows of task " + reqMonitorTaskId, e);
        }
        return values;
    }

    public ArrayList getYetToValidateTechnicians() {
        return getYetToValidate("LOGIN_ID");
    }

    public ArrayList<Object> getYetToValidateObjects() {
        return getYetToValidate("OBJECT_GUID");
    }

    /**
     * The objects assigned to loginId, each with its number of validations; every object for the
     * admin.
     */
    public Hashtable getObjectsForTechnician(Long loginId) {
        Hashtable countHash = getValidatedCountHash();
        // The admin gets the count table for every object, not only the objects assigned to it.
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return countHash;
        }
        Hashtable objects = new Hashtable();
        try {
            Iterator it = macroConfDataObj.getRows(tableName, new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0));
            while (it.hasNext()) {
                Object object = ((Row) it.next()).get("OBJECT_GUID");
                // An object with no validations gets 0. An object given to the same login by
                // several rows appears only once.
                objects.put(object, countHash.get(object) == null ? 0 : countHash.get(object));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the objects of login " + loginId, e);
        }
        return objects;
    }

    /**
     * Whether the macro keeps a validation status per object.
     */
    public Boolean isObjectStatusAvailable() {
        // Subclasses may override this to report that they keep no per-object status.
        return Boolean.TRUE;
    }

    /**
     * Object to the number of logins that validated it.
     */
    public Hashtable getValidatedCountHash() {
        Hashtable countHash = new Hashtable();
        try {
            Iterator it = macroConfDataObj.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object object = row.get("OBJECT_GUID");
                Integer count = countHash.get(object) == null ? 0 : (Integer) countHash.get(object);
                // Any status that is not null counts, so approvals and rejections are both
                // included. For example, object X with statuses true, null and false counts 2.
                countHash.put(object, row.get("VALIDATION_STATUS") == null ? count : count + 1);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to count the validations of task " + reqMonitorTaskId, e);
        }
        return countHash;
    }

    public Integer getWfStatus() {
        // Read from the request's workflow details on every call; nothing is cached.
        return (Integer) WorkFlow.getRequestWorkflowDetails(requestId).get("WFStatus");
    }

    public BusinessWorkflowRule getBusinessWorkflowRule() {
        // The rule is looked up from the request's current workflow details on each call.
        return BusinessWorkflowRule.getBusinessWorkflowRule((Long) WorkFlow.getRequestWorkflowDetails(requestId).get("ruleId"));
    }

    public boolean isDataPopulated() {
        return isDataPopulated;
    }

    public void setIsDataPopulated(boolean isDataPopulated) {
        this.isDataPopulated = isDataPopulated;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Long getReqMonitorTaskId() {
        return reqMonitorTaskId;
    }

    public String getMacroName() {
        return macroName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getParentTableName() {
        return parentTableName;
    }
}
