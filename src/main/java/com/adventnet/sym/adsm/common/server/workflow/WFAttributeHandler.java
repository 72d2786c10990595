/*
 * Column lists of the workflow views and commits. Each column is a HashMap with ATTRIB_ID
 * (Integer), TABLE_NAME, ATTRIB_COLUMN_NAME, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME and
 * RELATIONAL_TYPE, read from ADSMAttributeDetails; report columns come from the report's modified
 * columns. The commit list of a request starts with the OBJECT_GUID column of the synced table of
 * its object type, whose TABLE_NAME the listeners take as their base table.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFAttributeHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Built lazily by getInstance, which is synchronized, so threads calling it at the same time
     * still share one instance.
     */
    private static WFAttributeHandler handler = null;

    /**
     * Result message of an object in a workflow result view.
     */
    public static final Integer MESSAGE_ATTRIB_ID = 11002;
    /**
     * Certification action (approve or revoke) of an object in an access certification view.
     */
    public static final Integer ACTION_ATTRIB_ID = 11003;

    /* Default view columns (name, DN, domain) per object type: users, groups, computers, contacts */
    private static final String[][] DEFAULT_VIEW_ATTRIBS = {
        {"1006", "1004", "1143"},
        {"2047", "2003", "2021"},
        {"3001", "3020", "3016"},
        {"10008", "10004", "10048"}
    };
    /**
     * Indexed in parallel with the rows of DEFAULT_VIEW_ATTRIBS, by the index from
     * getObjectTypeIndex, so both arrays must keep the same type order.
     */
    private static final String[] DETAILS_TABLES = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"};

    public static synchronized WFAttributeHandler getInstance() {
        if (handler == null) {
            handler = new WFAttributeHandler();
        }
        return handler;
    }

    private static HashMap toColumn(Row row) {
        HashMap column = new HashMap();
        column.put("ATTRIB_ID", row.get("ATTRIB_ID"));
        column.put("TABLE_NAME", row.get("TABLE_NAME"));
        column.put("ATTRIB_COLUMN_NAME", row.get("ATTRIB_COLUMN_NAME"));
        // When the LDAP name or the display name is null, the column name is used, so both keys
        // always hold a value if the column name does.
        column.put("ATTRIB_LDAP_NAME", row.get("ATTRIB_LDAP_NAME") == null ? row.get("ATTRIB_COLUMN_NAME") : row.get("ATTRIB_LDAP_NAME"));
        column.put("ATTRIB_DISP_NAME", row.get("ATTRIB_DISP_NAME") == null ? row.get("ATTRIB_COLUMN_NAME") : row.get("ATTRIB_DISP_NAME"));
        // A missing RELATIONAL_TYPE becomes 0, which getMultipleValues treats as single-valued and
        // skips.
        column.put("RELATIONAL_TYPE", row.get("RELATIONAL_TYPE") == null ? 0 : row.get("RELATIONAL_TYPE"));
        return column;
    }

    /**
     * Builds a column that is not in ADSMAttributeDetails. It is always tied to
     * ReqMonitorTaskResultDetails and is single-valued.
     */
    private static HashMap workflowColumn(Integer attribId, String columnName, String ldapName, String displayName) {
        HashMap column = new HashMap();
        column.put("ATTRIB_ID", attribId);
        column.put("TABLE_NAME", "ReqMonitorTaskResultDetails");
        column.put("ATTRIB_COLUMN_NAME", columnName);
        column.put("ATTRIB_LDAP_NAME", ldapName);
        column.put("ATTRIB_DISP_NAME", displayName);
        column.put("RELATIONAL_TYPE", 0);
        return column;
    }

    /**
     * Reads every ADSMAttributeDetails row matching the criteria. On a failure it logs and returns
     * the columns read so far.
     */
    private static ArrayList<HashMap> getColumns(Criteria criteria) {
        ArrayList<HashMap> columns = new ArrayList<HashMap>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMAttributeDetails");
            while (it.hasNext()) {
                columns.add(toColumn((Row) it.next()));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the attribute details", e);
        }
        return columns;
    }

    /**
     * The columns of the given attribute ids, in the order of the ids; unknown ids are skipped.
     */
    public static ArrayList<HashMap> getDefaultViewRequestColumnList(ArrayList<String> attribIds, boolean includeMessageColumn) {
        ArrayList<HashMap> columns = new ArrayList<HashMap>();
        // A null or empty id list skips the lookup, but the message column is still appended when
        // it is requested.
        if (attribIds != null && !attribIds.isEmpty()) {
            Integer[] ids = new Integer[attribIds.size()];
            for (int i = 0; i < ids.length; i++) {
                // The ids are parsed outside any try block, so an id that is not a number throws
                // NumberFormatException to the caller.
                ids[i] = Integer.valueOf(attribIds.get(i));
            }
            // All ids are fetched in a single query; the loops that follow put the results back in
            // the caller's order.
            ArrayList<HashMap> found = getColumns(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), ids, 8));
            // For ids ["2003", "2047"], the 2003 column comes first whatever order the query
            // returned. An id given twice adds its column twice, and ids with no row add nothing.
            for (Integer id : ids) {
                for (HashMap column : found) {
                    if (id.equals(column.get("ATTRIB_ID"))) {
                        columns.add(column);
                    }
                }
            }
        }
        if (includeMessageColumn) {
            columns.add(workflowColumn(MESSAGE_ATTRIB_ID, "MESSAGE", "Message", "admp.mgmt.common.text.status"));
        }
        return columns;
    }

    private static int getObjectTypeIndex(Long requestId) {
        // Only the last digit of the sub category selects the object type. Sub category 23 gives 3
        // and so index 2, the computer row. Sub category 15 gives 5, which is out of range and
        // falls back to index 0, the user row.
        int subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId) % 10;
        return subCategory >= 1 && subCategory <= 4 ? subCategory - 1 : 0;
    }

    /**
     * Name, DN and domain of the request's objects followed by the result message.
     */
    public ArrayList<HashMap> getDefaultViewRequestColumnList(Long requestId) {
        // The fixed attribute ids for the request's object type are copied into a new list, and
        // the message column is included.
        return getDefaultViewRequestColumnList(new ArrayList<String>(Arrays.asList(DEFAULT_VIEW_ATTRIBS[getObjectTypeIndex(requestId)])), true);
    }

    /**
     * OBJECT_GUID of the request's details table first, then its default view columns.
     */
    public ArrayList<HashMap> getCommitColumnList(Long requestId) {
        int index = getObjectTypeIndex(requestId);
        // Looks up the OBJECT_GUID attribute of the general details table for the request's object
        // type. The listeners read its TABLE_NAME as the base table.
        ArrayList<HashMap> columns = getColumns(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), DETAILS_TABLES[index], 0)
                .and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "OBJECT_GUID", 0)));
        // Only the first GUID column is kept, so at most one GUID column leads the list. If none
        // is found, the list starts directly with the name column.
        if (columns.size() > 1) {
            columns.subList(1, columns.size()).clear();
        }
        // The message column is left out here, because commits carry object values only.
        columns.addAll(getDefaultViewRequestColumnList(new ArrayList<String>(Arrays.asList(DEFAULT_VIEW_ATTRIBS[index])), false));
        return columns;
    }

    /**
     * Gives the same list as the single-argument form, whatever action id is passed.
     */
    public ArrayList<HashMap> getCommitColumnList(Long requestId, Long reqActionId) {
        return getCommitColumnList(requestId);
    }

    /**
     * The report's modified columns, then the message column and, for access certification, the
     * action column.
     */
    public ArrayList<HashMap> getModifiedColumns(Integer reportId, boolean includeMessageColumn, boolean isActionNeeded) {
        ArrayList<HashMap> columns = new ArrayList<HashMap>();
        try {
            // Each report column is copied into a new HashMap, so putting keys into the returned
            // maps leaves the maps from ReportAttributeHandler unchanged. If reading fails, only
            // the columns copied so far are kept.
            ArrayList reportColumns = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
            for (Object reportColumn : reportColumns) {
                columns.add(new HashMap((Map) reportColumn));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the columns of report " + reportId, e);
        }
        // The action column always comes before the message column when both are requested.
        if (isActionNeeded) {
            columns.add(workflowColumn(ACTION_ATTRIB_ID, "CERTIFICATION_STATUS", "Action", "admp.workflow.acc.action"));
        }
        if (includeMessageColumn) {
            columns.add(workflowColumn(MESSAGE_ATTRIB_ID, "MESSAGE", "Message", "admp.mgmt.common.text.status"));
        }
        return columns;
    }

    private static ArrayList<Properties> toProperties(ArrayList<HashMap> columns) {
        ArrayList<Properties> propList = new ArrayList<Properties>();
        for (HashMap column : columns) {
            Properties prop = new Properties();
            for (Object key : column.keySet()) {
                // Null values are dropped because Properties, being a Hashtable, throws
                // NullPointerException on a null value.
                if (column.get(key) != null) {
                    prop.put(key, column.get(key));
                }
            }
            propList.add(prop);
        }
        return propList;
    }

    public ArrayList<Properties> getAttributeListForExport(int reportId, Long requestId, boolean isActionNeeded) {
        // Export always includes the message column.
        return toProperties(getModifiedColumns(reportId, true, isActionNeeded));
    }

    public ArrayList<Properties> getAttributeListForExport(Long requestId) {
        return toProperties(getDefaultViewRequestColumnList(requestId));
    }

    /**
     * Columns of the request list: id, subject, requester, action, status and creation time.
     */
    public ArrayList<HashMap> listRequestsAllColumns() {
        ArrayList<HashMap> columns = new ArrayList<HashMap>();
        // Each row holds the attribute id, table, column, LDAP-style name and display resource
        // key. Ids 11002 and 11003 are absent here because the message and action columns use
        // them.
        String[][] definitions = {
            {"11001", "ADSMRequests", "REQUEST_ID", "requestId", "admp.workflow.listrequest.request_id"},
            {"11004", "ADSMRequestDetails", "SUBJECT", "subject", "admp.workflow.listrequest.subject"},
            {"11005", "ADSMRequests", "REQUESTER", "requester", "admp.workflow.listrequest.requester"},
            {"11006", "ADSMRequests", "WORKFLOW_STATUS", "workflowStatus", "admp.workflow.listrequest.workflow_status"},
            {"11007", "ADSMRequests", "STATUS", "status", "admp.workflow.listrequest.status"},
            {"11008", "ADSMRequests", "CREATION_TIME", "creationTime", "admp.workflow.listrequest.created_time"},
            {"11009", "ADSMRequests", "REQUEST_MODE", "requestMode", "admp.workflow.listrequest.request_mode"}
        };
        for (String[] definition : definitions) {
            HashMap column = new HashMap();
            column.put("ATTRIB_ID", Integer.valueOf(definition[0]));
            column.put("TABLE_NAME", definition[1]);
            column.put("ATTRIB_COLUMN_NAME", definition[2]);
            column.put("ATTRIB_LDAP_NAME", definition[3]);
            column.put("ATTRIB_DISP_NAME", definition[4]);
            column.put("RELATIONAL_TYPE", 0);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Adds, for every object already in multipleValuesSids (keyed by its tableKey value), the
     * values of each multi-valued column (RELATIONAL_TYPE other than 0) under the column's
     * ATTRIB_ID, read from the column's table by OBJECT_GUID.
     */
    public static void getMultipleValues(ArrayList columnList, Hashtable multipleValuesSids, String tableKey, Criteria criteria) {
        // With no columns or no collected objects there is nothing to look up, so
        // multipleValuesSids is left unchanged.
        if (columnList == null || multipleValuesSids.isEmpty()) {
            return;
        }
        for (Object columnObj : columnList) {
            Map column = (Map) columnObj;
            Object relationalType = column.get("RELATIONAL_TYPE");
            // Columns whose RELATIONAL_TYPE is missing or 0 are single-valued and skipped. The
            // value is parsed from its text, so both Integer and String forms are accepted.
            if (relationalType == null || Integer.valueOf(relationalType.toString()) == 0) {
                continue;
            }
            String tableName = (String) column.get("TABLE_NAME");
            String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
            try {
                // One query per multi-valued column fetches the rows of all collected objects at
                // once. The key column defaults to OBJECT_GUID when tableKey is null.
                Criteria guidCriteria = new Criteria(Column.getColumn(tableName, tableKey == null ? "OBJECT_GUID" : tableKey), multipleValuesSids.keySet().toArray(), 8);
                // The caller's extra criteria narrow the rows further, and both conditions must
                // hold.
                if (criteria != null) {
                    guidCriteria = guidCriteria.and(criteria);
                }
                DataObject dataObject = CommonUtil.getPersistence().get(tableName, guidCriteria);
                Iterator it = dataObject.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Hashtable objectValues = (Hashtable) multipleValuesSids.get(row.get(tableKey == null ? "OBJECT_GUID" : tableKey));
                    // Rows whose key is not among the collected objects are skipped.
                    if (objectValues == null) {
                        continue;
                    }
                    // Values are grouped under the column's ATTRIB_ID, and the list is created on
                    // the first value. An object with three rows in a member table ends up with a
                    // three-element list. Calling this twice appends the same values again.
                    ArrayList values = (ArrayList) objectValues.get(column.get("ATTRIB_ID"));
                    if (values == null) {
                        values = new ArrayList();
                        objectValues.put(column.get("ATTRIB_ID"), values);
                    }
                    values.add(row.get(columnName));
                }
            } catch (Exception e) {
                // A failure on one column is logged and the remaining columns are still processed.
                out.log(Level.WARNING, "Unable to read the values of " + tableName + "." + columnName, e);
            }
        }
    }

    /**
     * Resolves linked (DN-valued) attributes already collected in multipleValuesSids into the
     * names of the objects they point to, as far as the synced user and group tables hold them.
     */
    public void getLinkedAttributeValues(ArrayList columnList, Hashtable multipleValuesSids, Long loginId) {
        // Walks every list value of every collected object and replaces, in place, each string
        // starting with CN= (in any letter case) by the text up to the first comma.
        for (Object objectValuesObj : multipleValuesSids.values()) {
            if (!(objectValuesObj instanceof Hashtable)) {
                continue;
            }
            Hashtable objectValues = (Hashtable) objectValuesObj;
            for (Object key : objectValues.keySet()) {
                Object valuesObj = objectValues.get(key);
                if (!(valuesObj instanceof ArrayList)) {
                    continue;
                }
                ArrayList values = (ArrayList) valuesObj;
                for (int i = 0; i < values.size(); i++) {
                    Object value = values.get(i);
                    if (value instanceof String && ((String) value).toUpperCase().startsWith("CN=")) {
                        String dn = (String) value;
                        // "CN=Sales,OU=Groups,DC=example,DC=com" becomes "Sales", and "cn=Admins"
                        // with no comma becomes "Admins". Values that are not strings, or that do
                        // not start with CN=, are left unchanged.
                        values.set(i, dn.substring(3, dn.indexOf(',') > 0 ? dn.indexOf(',') : dn.length()));
                    }
                }
            }
        }
    }
}
