/*
 * Manages groups whose membership comes from a stored custom report: each ADSMDynamicGroupDetails
 * row ties a group GUID to a report id, its creator's login id and its domain, and the report's
 * ADSMReports row and custom report inputs hold the LDAP queries and filters. Listing and counting
 * combine domain, OU, deletion-flag and search criteria. Saving or creating a rule writes the
 * report inputs first, then starts a DynamicGroupListener that syncs members, with audit entries
 * written on save and delete. Report ids for new groups are counted upward from
 * STARTING_REPORT_ID, and the display helpers render a stored rule as HTML or plain text.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and two static fields and keeps no per-instance state; every database
 * access goes through the persistence layer or RelationalAPI on each call.
 */
public class DynamicGroupHandler {

    /**
     * Table that maps each dynamic group's OBJECT_GUID to REPORT_ID, LOGIN_ID, DOMAIN_NAME and
     * SCHEDULE_ID. Every lookup from group to report, or from report to group, in this class goes
     * through this name.
     */
    public static String DYNAMIC_GROUP_DETAILS = "ADSMDynamicGroupDetails";
    /**
     * Lowest report id given to dynamic group reports. getNextReportId returns it when nothing
     * larger exists, and deleteReportIds removes only ADSMReports rows at or above it, so ids
     * below it survive group deletion.
     */
    public static int STARTING_REPORT_ID = 40000;

    // Last id returned by getNextReportId in this process, guarded by the class lock.
    private static int lastIssuedReportId = 0;

    /**
     * Returns one Properties per dynamic group, holding the columns the login chose for the
     * dynamic group report plus OBJECT_GUID, DOMAIN_NAME and REPORT_ID. startIndex -1 turns paging
     * off. Any exception is printed and whatever rows were gathered so far are returned, which may
     * be an empty list.
     */
    public static ArrayList getDynamicGroupsList(final ArrayList selectedDomainList, final String searchPattern, int startIndex, final int range, final Long loginId, final ArrayList ouList, String sortColumn, final String sortOrder, final HashMap ouAndExcludeMap, final AdventNetResourceBundle rb, Boolean skipDomainCriteria) {

        ArrayList groupList = new ArrayList();
        String sortTable = null;

        try {

            final ArrayList<String> tableNames = new ArrayList<>();
            final ArrayList<Column> selectColumnList = new ArrayList<>();
            final String baseTableName = "ADSMGroupGeneralDetails";

            // Each view column gives both a select column and a table that must be joined, so the
            // user's column choice decides which tables the query touches.
            final ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, loginId);
            Criteria finalCriteria = null;
            for (int i = 0; i < attributeList.size(); i++) {

                final Properties attributeProperties = (Properties) attributeList.get(i);
                final String table = attributeProperties.getProperty("TABLE_NAME");
                final String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                final Column column = Column.getColumn(table, columnName);
                selectColumnList.add(column);
                // A requested sort column matches a view column case-insensitively, and its stored
                // spelling and table then replace the input. For example, "full_name" matching
                // FULL_NAME becomes FULL_NAME. When no sort column is given, the first view column
                // is taken, after which only exact matches can change it. A name that matches
                // nothing leaves sortTable null.
                if (sortColumn != null && sortColumn.equalsIgnoreCase(columnName))
                {
                    sortTable = table;
                    sortColumn = columnName;
                }
                if(sortColumn == null){
                    sortTable = table;
                    sortColumn = columnName;
                }

                // The base table is the FROM table, so only the other tables are collected for the
                // LEFT JOINs below; each table is added once, however many columns it supplies.
                if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                    tableNames.add(table);
                }
            }

            // Each selected domain gives a domain-plus-OU criterion, and these are ORed, so a
            // group in any one permitted domain qualifies. With skipDomainCriteria set, no domain
            // or OU restriction is added at all.
            if (!skipDomainCriteria) {
                for (int k = 0; k < selectedDomainList.size(); k++) {

                    final String domainName = (String) selectedDomainList.get(k);
                    final Criteria domainAndOuCriteria = getDomainAndOuCriteria(loginId, domainName, ouList, ouAndExcludeMap);

                    finalCriteria = ((finalCriteria == null) ? domainAndOuCriteria : finalCriteria.or(domainAndOuCriteria));

                }
            }
            // The IS_DELETED condition is ANDed onto the domain criteria, or stands alone when
            // there are none, so it applies to every listed row.
            final Criteria isDeletedCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL);
            finalCriteria = ((finalCriteria == null) ? isDeletedCriteria : finalCriteria.and(isDeletedCriteria));

            // The search is layered onto the criteria built so far; an empty or null pattern
            // leaves them as they are.
            if ((searchPattern != null) && !searchPattern.equals("")) {
                finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, Integer.parseInt("4002"), loginId);
            }

            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));

            // The INNER JOIN keeps only groups that have a mapping row, so ordinary groups never
            // appear in this list.
            final Join join = new Join("ADSMGroupGeneralDetails", DYNAMIC_GROUP_DETAILS, new String[] {
                    "OBJECT_GUID"
            }, new String[] {
                    "OBJECT_GUID"
            }, Join.INNER_JOIN);

            query.addJoin(join);

            query.setCriteria(finalCriteria);

            for (String tableItr : tableNames) {
                // LEFT JOINs on UNIQUE_ID keep a group in the result even when it has no row in an
                // attribute table, in which case those columns come back null.
                final Join joinItr = new Join("ADSMGroupGeneralDetails", tableItr, new String[]{
                        "UNIQUE_ID"
                }, new String[]{
                        "UNIQUE_ID"
                }, Join.LEFT_JOIN);
                query.addJoin(joinItr);

            }

            // REPORT_ID, OBJECT_GUID and DOMAIN_NAME are appended after the view columns, and the
            // guid and domain only when not already chosen, so their positions are looked up with
            // indexOf when reading rows instead of being fixed.
            final Column reportIdColumn = Column.getColumn(DYNAMIC_GROUP_DETAILS,"REPORT_ID");
            selectColumnList.add(reportIdColumn);

            //To add Group GUID column - required to send in response
            final Column keyColumn = Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID");
            if (!selectColumnList.contains(keyColumn)) {
                selectColumnList.add(keyColumn);
            }

            final Column domainNameColumn = Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME");
            if (!selectColumnList.contains(domainNameColumn)) {
                selectColumnList.add(domainNameColumn);
            }

            query.addSelectColumns(selectColumnList);

            // Only the exact string "ascending" or a null order sorts ascending; any other value,
            // including "ASCENDING", sorts descending.
            boolean isAscending = sortOrder == null || sortOrder.equals("ascending");
            query.addSortColumn(new SortColumn(sortTable, sortColumn, isAscending));

            // Range takes a start index and a row count; -1 is the caller's signal to fetch every
            // matching row.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();

            try (final Connection connection = relationalAPI.getConnection()) {

                try (final DataSet dataSet = relationalAPI.executeQuery(query, connection)) {
                    while (dataSet.next()) {
                        final Properties resultTable = new Properties();
                        // SingleObjectModificationUtil.fillResult builds the per-row properties
                        // from attributeList; the three extra keys below are then read by position
                        // and added only when non-null.
                        SingleObjectModificationUtil.fillResult(dataSet, resultTable, attributeList, rb, loginId);

                        // The dataset position is the list index plus one, matching the order of
                        // the select columns. For example, with four view columns plus REPORT_ID
                        // and OBJECT_GUID, the guid sits at index 5 and is read from position 6.
                        final Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
                        if (guid != null) {
                            resultTable.put("OBJECT_GUID", guid);
                        }

                        final Object domainName = dataSet.getValue(selectColumnList.indexOf(domainNameColumn) + 1);
                        if (domainName != null) {
                            resultTable.put("DOMAIN_NAME", domainName);
                        }

                        final Object reportId = dataSet.getValue(selectColumnList.indexOf(reportIdColumn) + 1);
                        if (reportId != null) {
                            resultTable.put("REPORT_ID", reportId);
                        }

                        groupList.add(resultTable);

                    }
                }
            }

        } catch (final Exception e) {
            // The connection and dataset are closed by try-with-resources even on failure, and the
            // caller cannot tell an error from an empty result.
            e.printStackTrace();
        }
        return groupList;
    }

    /**
     * Counts dynamic groups under the same domain, OU, deletion and search rules as
     * getDynamicGroupsList. On any exception it prints the trace and returns 0.
     */
    public static Integer getDynamicGroupsCount(final ArrayList selectedDomainList, final String searchPattern, final ArrayList ouList, final Long loginId, final boolean isWorkFlowMode, final HashMap ouAndExcludeMap, final boolean isUnAuthButReadOnly, Boolean skipDomainCriteria) {

        int count = 0;

        try {
            final ArrayList<String> tableNames = new ArrayList<>();

            final ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, loginId);
            Criteria finalCriteria = null;
            for (int i = 0; i < attributeList.size(); i++) {

                final Properties attributeProperties = (Properties) attributeList.get(i);
                final String table = attributeProperties.getProperty("TABLE_NAME");
                // Unlike the list method, the base group table is not skipped here, because the
                // FROM table is the mapping table and ADSMGroupGeneralDetails has to be joined
                // like the others.
                if (!tableNames.contains(table)) {
                    tableNames.add(table);
                }
            }


            // Domains are ORed and then ANDed with the IS_DELETED condition, as in the list query,
            // so both methods agree on which groups count.
            if (!skipDomainCriteria) {
                for (int k = 0; k < selectedDomainList.size(); k++) {
                    final String domainName = (String) selectedDomainList.get(k);
                    final Criteria domainAndOuCriteria = getDomainAndOuCriteria(loginId, domainName, ouList, ouAndExcludeMap);

                    finalCriteria = ((finalCriteria == null) ? domainAndOuCriteria : finalCriteria.or(domainAndOuCriteria));

                }
            }

            final Criteria isDeletedCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL);
            finalCriteria = ((finalCriteria == null) ? isDeletedCriteria : finalCriteria.and(isDeletedCriteria));

            // Here the search uses ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, while the
            // list query passes a literal parsed with Integer.parseInt.
            if ((searchPattern != null) && !searchPattern.equals("")) {
                finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, loginId);
            }

            // The count is driven from the mapping table, so only groups with a dynamic rule are
            // counted. The filters on ADSMGroupGeneralDetails columns reach the query only when
            // that table is among the view-column tables joined below.
            final Table baseTable = Table.getTable(DYNAMIC_GROUP_DETAILS);

            final SelectQuery query = new SelectQueryImpl(baseTable);

            query.setCriteria(finalCriteria);

            for (int i = 0; i < tableNames.size(); i++) {
                final String table = tableNames.get(i);
                // Each attribute table is LEFT JOINed on OBJECT_GUID, so a group missing from one
                // table is still counted once for its mapping row.
                final Join join = new Join(baseTable, Table.getTable(table), new String[] {
                        "OBJECT_GUID"
                }, new String[] {
                        "OBJECT_GUID"
                }, Join.LEFT_JOIN);

                query.addJoin(join);
            }

            // COUNT(*) with no table; DBUtil.getCount runs the query and returns the single value.
            final Column countColumn = Column.getColumn(null, "*").count();
            query.addSelectColumn(countColumn);
            count = DBUtil.getCount(query);


        } catch (final Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Applies an edited rule to an existing dynamic group. It stores the new report inputs, starts
     * a background member sync, and always writes an audit entry whether or not the store
     * succeeded. The returned JSON carries a localized status_message and status "success" or
     * "error". reportId must already be mapped to a group, or the group name, domain and GUID read
     * below are null.
     */
    public static JSONObject save(final Long loginId, final JSONObject dynamicGroupDetails,
                final AdventNetResourceBundle rb, final String hostId, final ADMPAuthObject authObject) throws Exception{

        final DataObject dataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
        // The filter configuration is wrapped under the same "reportDataList" key that
        // CustomReportHandler.addCustomReportInputs receives as its rfConfigData argument.
        final JSONArray reportDataList = dynamicGroupDetails.getJSONArray("reportDataList");

        final JSONObject rfConfigData = new JSONObject();
        rfConfigData.put("reportDataList", reportDataList);

        final Integer reportId = dynamicGroupDetails.getInt("reportId");

        // Group name, domain and GUID come from the mapping and group tables by report id, not
        // from the request.
        HashMap<String, String> groupDetails = getGroupDetailsFromReportId(reportId);

        final String groupName = groupDetails.get("groupName");
        final String domainName = groupDetails.get("domainName");
        final String groupGuid = groupDetails.get("groupGuid");

        String status = "success";

        // isUpdate is true because the report row for this group already exists; only the inputs
        // are written into dataObj.
        String status_message = CustomReportHandler.addCustomReportInputs(loginId, dataObj, dynamicGroupDetails, reportId, true, rb, rfConfigData);
        if (status_message.equalsIgnoreCase("Success")) {
            // Rows are persisted before the sync starts, so the listener reads the new rule.
            // waitForCompletion is false, so the method returns while members are still being
            // updated.
            CommonUtil.getPersistence().add(dataObj);
            runDynamicGroup(groupGuid, authObject, false, false, false);
            status_message = rb.getString("admp.mgmt.group_mgmt.modify_dynamic_group.members_sync_started");

        } else {
            status_message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred");
            status = "error";
        }

        //Audit addition
        final String objectType = "group";

        // The audit value is rebuilt from the stored report after the save attempt, so on failure
        // it shows whatever rule the report now holds.
        final JSONObject auditDetails = getGroupDetailsToDisplay(domainName, reportId, loginId, rb);

        final Hashtable<String, Object> dynamicRuleMap = new Hashtable<String, Object>();
        dynamicRuleMap.put("ATTRIB_LDAP_NAME", "admp.mgmt.group_mgmt.modify_dynamic_group.dynamic_rule");
        dynamicRuleMap.put("ATTRIB_VALUE", auditDetails.toString());

        final ArrayList<Hashtable<String, Object>> propList = new ArrayList<Hashtable<String, Object>>();
        propList.add(dynamicRuleMap);

        final DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        // Audit rows go into their own DataObject: fillAuditDetails produces the audit id, and
        // fillAuditObjDetails links this group to it and returns the object id used for the
        // modification record and the status.
        final Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, auditDataObj, rb);

        final Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, groupName, groupGuid, domainName, auditDataObj, objectType);

        TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.mgmtname.mod_sing_group"), groupName, domainName, propList, null, null, status_message, object_id, auditDataObj, rb);
        // The audit status follows the local status flag, which is "success" only when
        // addCustomReportInputs returned "Success".
        final long statusCode = (status.equalsIgnoreCase("success")) ? HDTAuditUtil.SUCCESS : HDTAuditUtil.FAILURE;
        final Hashtable audit_info = new Hashtable();
        audit_info.put("object_id", object_id);
        audit_info.put("error_msg", status_message);
        audit_info.put("status_code", statusCode);
        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

        final JSONObject result = new JSONObject();
        result.put("status_message", status_message);
        result.put("status", status);
        return result;
    }
    /**
     * Builds the audit value for a group's rule: one entry per object type with its LDAP filter,
     * quick filter and LDAP query, plus include and exclude lists as DNs joined by " | ", or "-"
     * when empty. Errors are printed and a partly filled object is returned.
     */
    public static JSONObject getGroupDetailsToDisplay(final String domainName, final Integer reportId, final Long loginId, AdventNetResourceBundle rb){

        final JSONObject auditDetails = new JSONObject();
        try{
            final ArrayList<String> domainList = new ArrayList<String>(Collections.singletonList(domainName));
            final ArrayList objectList = CustomReportUtil.getObjectIds(reportId);

            // The tab list comes from a webclient class loaded by reflection and invoked as a
            // static method with the report id, the report's object ids and the bundle. If that
            // class is absent at runtime, the catch returns an empty object.
            Class<?> customReportResultUtilClass = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil");
            Method getAuthorizedOUListMethod = customReportResultUtilClass.getMethod("getTabList", new Class<?>[] { Integer.class, ArrayList.class, AdventNetResourceBundle.class });
            final JSONArray tabList = FcJSONUtility.listToJSONArray((ArrayList) getAuthorizedOUListMethod.invoke(null, reportId, objectList, rb));

            final JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(null, reportId, loginId, tabList, domainList, rb);
            final JSONArray updatedTabList = reportTabFilterDetails.getJSONArray("updatedTabList");

            final JSONArray objDetailsList = new JSONArray();
            // Only four fields per tab are copied; getString throws if any is missing, which ends
            // the loop and leaves objDetailsList out of the result.
            for(int objIndex=0; objIndex<updatedTabList.length(); objIndex++){
                final JSONObject objDetails = updatedTabList.getJSONObject(objIndex);
                final String objType = objDetails.getString("TAB_NAME");
                final String ldapFilter = objDetails.getString("ldapFilter");
                final String quickFilter = objDetails.getString("quickFilter");
                final String ldapQuery = objDetails.getString("ldapQuery");
                final JSONObject objDetailsNew = new JSONObject();
                objDetailsNew.put("objType", objType);
                objDetailsNew.put("ldapFilter", ldapFilter);
                objDetailsNew.put("quickFilter", quickFilter);
                objDetailsNew.put("ldapQuery", ldapQuery);
                objDetailsList.put(objDetailsNew);
            }
            auditDetails.put("objDetailsList", objDetailsList);

            final JSONObject excludeDetails = reportTabFilterDetails.getJSONObject("excludeDetails");
            final JSONObject includeDetails = reportTabFilterDetails.getJSONObject("includeDetails");

            // Keys of the include and exclude objects are GUIDs, turned into DNs through
            // ObjectUVHCache before joining; for example two keys give "dnA | dnB".
            String excludeString = "-";
            if (!excludeDetails.isEmpty()) {
                List<String> keysList = excludeDetails.keySet().stream().map(key -> ObjectUVHCache.getInstance().getDnFromGuid(key)).collect(Collectors.toList());
                excludeString = String.join(" | ", keysList);
            }
            auditDetails.put("excludeDetails", excludeString);

            String includeString = "-";
            if (!includeDetails.isEmpty()) {
                List<String> keysList = includeDetails.keySet().stream().map(key -> ObjectUVHCache.getInstance().getDnFromGuid(key)).collect(Collectors.toList());
                includeString = String.join(" | ", keysList);
            }
            auditDetails.put("includeDetails", includeString);
        }catch(final Exception ex){
            ex.printStackTrace();
        }

        return auditDetails;
    }

    /**
     * Returns the report id mapped to a group GUID, or 0 when there is no mapping or the query
     * fails. addReportDetails treats 0 as "no report yet".
     */
    public static Integer getDynamicGroupReportId(final String guid) {

        Integer reportId = 0;
        try {
            final String tableName = DYNAMIC_GROUP_DETAILS;
            final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            final Column reportIdCol = Column.getColumn(tableName, "REPORT_ID");
            final Column guidCol = Column.getColumn(tableName, "OBJECT_GUID");

            query.addSelectColumn(reportIdCol);
            query.addSelectColumn(guidCol);
            query.setCriteria(new Criteria(guidCol, guid, QueryConstants.EQUAL));
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            // OBJECT_GUID is matched with EQUAL, so the first row is taken as the only mapping for
            // the group.
            if(!dataObject.isEmpty()){
                final Row row = dataObject.getFirstRow(DYNAMIC_GROUP_DETAILS);
                reportId = (Integer) row.get("REPORT_ID");

            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return reportId;
    }

    /**
     * Creates or updates the stored rule for a group. With no report mapped yet, it allocates a
     * new id, adds an ADSMReports row, the report inputs and the mapping row in one persistence
     * add. With an existing report, only the inputs are written. Returns true only when that add
     * ran.
     */
    public static boolean addReportDetails(final JSONObject dynamicMembershipData, final String guid, final String domainName, final Long loginId){

        boolean success = false;
        try{

            final DataObject dataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
            boolean isUpdate = true;

            Integer reportId = DynamicGroupHandler.getDynamicGroupReportId(guid);
            // A 0 from getDynamicGroupReportId means no mapping, so this is a creation. The new
            // report row is marked for execution, not as a template.
            if(reportId == 0){
                final boolean isExecution = true;
                isUpdate = false;
                // getNextReportId never returns an id it already handed out in this process,
                // even before the add below commits.
                reportId = getNextReportId();
                DynamicGroupHandler.addNewReportRow(dataObj, reportId, isExecution);
            }

            final JSONArray reportDataList = dynamicMembershipData.getJSONArray("reportDataList");

            final JSONObject rfConfigData = new JSONObject();
            rfConfigData.put("reportDataList", reportDataList);

            // The default bundle is used here because no bundle is passed in;
            // addCustomReportInputs needs one.
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            final String status = CustomReportHandler.addCustomReportInputs(loginId, dataObj, dynamicMembershipData, reportId, isUpdate, rb, rfConfigData);
            if (status.equalsIgnoreCase("Success")) {

                // The mapping row is added only on creation, after the inputs succeed. SCHEDULE_ID
                // -1 is the value every new mapping gets here.
                if (!isUpdate) {
                    final Row row = new Row(DYNAMIC_GROUP_DETAILS);
                    row.set("OBJECT_GUID", guid);
                    row.set("LOGIN_ID", loginId);
                    row.set("REPORT_ID", reportId);
                    row.set("DOMAIN_NAME", domainName);
                    row.set("SCHEDULE_ID", -1);
                    dataObj.addRow(row);
                }

                // On a non-"Success" status nothing is persisted, not even the ADSMReports row
                // already placed in dataObj.
                CommonUtil.getPersistence().add(dataObj);
                success = true;

            }

        }catch(final Exception e){
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Adds, without saving, the ADSMReports row that lets a dynamic group's rule run as a custom
     * report. The caller persists dataObject together with the inputs and mapping.
     */
    public static void addNewReportRow(final DataObject dataObject, final Integer reportId, final boolean isExecution) throws Exception {

        final Long subCategoryId = 1043L;
        // The report id appears in the URL fragment, and also as URL_REPORT_ID and PRIORITY, so
        // each dynamic group report has its own link and ordering value.
        final String url = "/Report.do?selectedTab=reports&methodToCall=report&init=true#/reports/customreport?reportId=" + reportId;

        final Row r = new Row("ADSMReports");

        //These are mainly for Report Creation
        r.set("REPORT_ID", reportId);
        r.set("URL_REPORT_ID", reportId);
        r.set("SUB_CATEGORY_ID", subCategoryId);
        r.set("REPORT_NAME", "DynamicGroupsReport");

        // DESCRIPTION tells an execution report bound to a group ("MappedToGroup") from a template
        // report ("MappedToTemplate"); addReportDetails always passes true.
        if (isExecution) {
            //Set this description when we are using the report for execution - not for creation
            r.set("DESCRIPTION", "MappedToGroup");
        } else {
            //Set this description when this report will be used as a template
            r.set("DESCRIPTION", "MappedToTemplate");
        }

        r.set("PRIORITY", reportId);
        r.set("ACTION_ID", 0L);
        r.set("URL", url);

        //These are mainly for report execution
        r.set("REPORT_FILE_NAME", "showAllUsersReport.xml");
        r.set("CLASS_NAME", "com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener");
        r.set("TILE_NAME", "");
        r.set("BASE_TABLE_NAME", "");
        r.set("RESULT_TABLE_NAME", "ADSMCustomReportResult");

        dataObject.addRow(r);

    }

    /**
     * Returns one more than the largest REPORT_ID selected by the criterion built on
     * STARTING_REPORT_ID, or STARTING_REPORT_ID itself when no value comes back or the query
     * fails. For example, a maximum of 40007 gives 40008. A value not above the last id returned
     * here is raised past it, so ids not yet committed are not handed out twice. synchronized
     * serializes callers within this class only.
     */
    public synchronized static Integer getNextReportId(){

        int maxReportId = STARTING_REPORT_ID;

        try {

            final String tableName = "ADSMReports";
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

            final Column col = Column.getColumn(tableName, "REPORT_ID").maximum();
            col.setColumnAlias("MAX_REPORT_ID");
            query.addSelectColumn(col);
            // The criterion compares REPORT_ID with STARTING_REPORT_ID using the numeric operator
            // code 4, so report ids outside that range never affect the maximum.
            query.setCriteria(new Criteria(Column.getColumn(tableName, "REPORT_ID"), maxReportId, 4));

            try (final Connection connection = relationalAPI.getConnection()) {

                try (final DataSet dataSet = relationalAPI.executeQuery(query, connection)) {
                    // An aggregate query yields one row; a null MAX_REPORT_ID on that row keeps
                    // the starting value.
                    while ((dataSet != null) && dataSet.next()) {

                        if (dataSet.getValue("MAX_REPORT_ID")!=null) {
                            maxReportId = (int)dataSet.getValue("MAX_REPORT_ID") + 1;
                        }
                    }
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (maxReportId <= lastIssuedReportId) {
            maxReportId = lastIssuedReportId + 1;
        }
        lastIssuedReportId = maxReportId;
        return maxReportId;

    }

    /**
     * Deletes the ADSMReports rows of the given groups. It must run before the mapping rows are
     * deleted, because the report ids are found through ADSMDynamicGroupDetails. Exceptions
     * propagate to the caller.
     */
    public static void deleteReportIds(String[] guids) throws Exception {

        final ArrayList<Integer> reportIds = new ArrayList<Integer>();

        final Column guidCol = Column.getColumn(DYNAMIC_GROUP_DETAILS, "OBJECT_GUID");

        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DYNAMIC_GROUP_DETAILS));
        selectQuery.addSelectColumn(Column.getColumn(DYNAMIC_GROUP_DETAILS, "REPORT_ID"));
        selectQuery.addSelectColumn(guidCol);
        final Criteria criteria = new Criteria(guidCol, guids, QueryConstants.IN);
        selectQuery.setCriteria(criteria);

        final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        if(dataObject != null && !dataObject.isEmpty()){
            for(Iterator<?> iterator = dataObject.getRows(DYNAMIC_GROUP_DETAILS) ; iterator.hasNext();){
                final Row row = (Row) iterator.next();

                final Integer reportId = (Integer) row.get("REPORT_ID");
                
                // Only ids at or above STARTING_REPORT_ID are collected, so a group mapped to a
                // lower report id keeps that report.
                if (reportId >= STARTING_REPORT_ID) {
                    reportIds.add(reportId);
                }
                
            }
        }

        // When no qualifying ids are found, no delete query is issued.
        if (!reportIds.isEmpty()) {
            final String tableName = "ADSMReports";

            final DeleteQuery deletequery = new DeleteQueryImpl(tableName);
            final Column reportIdCol = Column.getColumn(tableName, "REPORT_ID");
            final Criteria delCriteria = new Criteria(reportIdCol,reportIds.toArray(), QueryConstants.IN);
            deletequery.setCriteria(delCriteria);
            CommonUtil.getPersistence().delete(deletequery);

        }
    }

    /**
     * Removes the dynamic rule from the given groups: their report rows first, then their mapping
     * rows, then optionally one audit entry per group. An empty array, or any failure, is printed
     * and swallowed, and no error reaches the caller.
     */
    public static void deleteGroup(final String[] guids, final boolean toAuditAction, final AdventNetResourceBundle rb, final Long loginId,final String host){

        try{

            if(guids.length == 0){
                throw new Exception("Empty");
            }

            // Order matters: deleteReportIds looks up report ids in the mapping table, which the
            // next delete empties for these GUIDs.
            deleteReportIds(guids);

            final String tableName = DYNAMIC_GROUP_DETAILS;

            final DeleteQuery deletequery = new DeleteQueryImpl(tableName);
            final Column guidCol = Column.getColumn(tableName, "OBJECT_GUID");
            final Criteria delCriteria = new Criteria(guidCol,guids, QueryConstants.IN);
            deletequery.setCriteria(delCriteria);
            CommonUtil.getPersistence().delete(deletequery);

            //Audit addition
            if(toAuditAction) {
                final Hashtable<String, Object> dynamicRuleMap = new Hashtable<String, Object>();
                dynamicRuleMap.put("ATTRIB_LDAP_NAME", "admp.mgmt.group_mgmt.modify_dynamic_group.dynamic_rule");
                dynamicRuleMap.put("ATTRIB_VALUE","");

                final ArrayList<Hashtable<String, Object>> propList = new ArrayList<Hashtable<String, Object>>();
                propList.add(dynamicRuleMap);

                final String objectType = "group";
                final ObjectUVHCache objectUVHCache = ObjectUVHCache.getInstance();
                for (final String groupGuid : guids) {

                    // The group name and domain are derived from the DN held in ObjectUVHCache,
                    // looked up by GUID through its unique id; the group table is not queried.
                    final Long uniqueId = objectUVHCache.getGroupUVH(groupGuid);
                    final String dn = objectUVHCache.getDN(uniqueId);
                    final String groupName = StrUtil.getNameFromDN(dn);
                    final String domainName = DomainUtil.getDomainNamefromDN(dn);

                    final String status_message = "admp.mgmt.group_mgmt.modify_dynamic_group.clear_dynamic_msg";

                    final DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
                    final Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, host, ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, auditDataObj, rb);
                    final Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, groupName, groupGuid, domainName, auditDataObj, objectType);

                    TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.mgmtname.mod_sing_group"), groupName, domainName, propList, null, null, status_message, object_id, auditDataObj, rb);
                    final Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);
                    audit_info.put("error_msg", status_message);
                    audit_info.put("status_code", HDTAuditUtil.SUCCESS);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

                }
            }
        }catch(final Exception ex){
            ex.printStackTrace();
        }


    }

    /**
     * Returns false as soon as one group's domain lacks the modify-dynamic-membership permission
     * for authObject. GUIDs not found in ADSMGroupGeneralDetails are never checked, and an empty
     * array returns true.
     */
    public static boolean isAllGroupsAuthorized(final ADMPAuthObject authObject, final JSONArray groupList){

        final ArrayList<String> guidList = new ArrayList<String>();
        // Each element's toString() is used as the GUID, so non-string JSON values are accepted as
        // text.
        groupList.forEach(guid -> guidList.add(guid.toString()));

        final ArrayList<HashMap<String,String>> groupDetailsList = DynamicGroupHandler.getGroupDetailsFromGuids(guidList);

        for(HashMap<String,String> groupDetails : groupDetailsList){
            final String domainName = groupDetails.get("domainName");
            if(! HelpdeskUtil.isAuthorized(authObject, domainName, DelegationUtil.MODIFY_GROUP_DYNAMIC_MEMBERSHIP_ACTION_ID) ){
                return false;
            }
        }

        return true;
    }

    /**
     * Reads what a member sync needs for each dynamic group: report id, creator login, DN, domain,
     * GUID, name and group type. With retrieveAll set, groupGuids is ignored and may be null. With
     * retrieveAll false, one GUID uses EQUAL, several use IN, and an empty list adds no criteria,
     * so all dynamic groups are returned. Exceptions are printed and give the rows read so far.
     */
    public static ArrayList<Properties> getGroupPropsForSync(final ArrayList<String> groupGuids, final boolean retrieveAll){

        final ArrayList<Properties> groupProps = new ArrayList<Properties>();

        final SelectQueryImpl query = new SelectQueryImpl(Table.getTable(DYNAMIC_GROUP_DETAILS));

        query.addSelectColumn(Column.getColumn(DYNAMIC_GROUP_DETAILS, "REPORT_ID"));
        query.addSelectColumn(Column.getColumn(DYNAMIC_GROUP_DETAILS, "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "FULL_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"));
        if (!retrieveAll) {
            if (groupGuids.size() == 1) {
                final Criteria criteria = new Criteria(Column.getColumn(DYNAMIC_GROUP_DETAILS, "OBJECT_GUID"), groupGuids.get(0), QueryConstants.EQUAL);
                query.setCriteria(criteria);
            } else if (groupGuids.size() > 1) {
                final Criteria criteria = new Criteria(Column.getColumn(DYNAMIC_GROUP_DETAILS, "OBJECT_GUID"), groupGuids.toArray(), QueryConstants.IN);
                query.setCriteria(criteria);
            }
        }
        
        // The INNER JOIN drops mapping rows whose group is missing from ADSMGroupGeneralDetails,
        // so the result can be shorter than the GUID list.
        query.addJoin(new Join(DYNAMIC_GROUP_DETAILS, "ADSMGroupGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (final Connection connection = relationalAPI.getConnection()) {
            try (DataSet dataSet = relationalAPI.executeQuery(query, connection)) {
                while (dataSet.next()) {
                    final Properties prop = new Properties();
                    // LOGIN_ID and GROUPTYPE are read as Long, and callers cast LOGIN_ID to Long.
                    // GROUPTYPE is stored under the key GROUP_TYPE.
                    prop.put("LOGIN_ID", dataSet.getAsLong("LOGIN_ID"));
                    prop.put("DOMAIN_NAME", dataSet.getValue("DOMAIN_NAME"));
                    prop.put("REPORT_ID", dataSet.getValue("REPORT_ID"));
                    prop.put("DISTINGUISHED_NAME", dataSet.getValue("DISTINGUISHED_NAME"));
                    prop.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                    prop.put("FULL_NAME", dataSet.getValue("FULL_NAME"));
                    prop.put("GROUP_TYPE", dataSet.getAsLong("GROUPTYPE"));
                    groupProps.add(prop);
                }
            }
        } 
        catch (final Exception ex) {
            ex.printStackTrace();
        }

        return groupProps;
    }

    /**
     * Starts one DynamicGroupListener thread per dynamic group, all at once with no pool, and
     * returns without waiting. Each sync runs as the group's creator.
     */
    public static void runAllDynamicGroups() {
        final ArrayList<Properties> groupPropsForSyncList = getGroupPropsForSync(null, true);
        final HashMap<Long, ADMPAuthObject> authObjectCache = new HashMap<Long, ADMPAuthObject>();
        for (Properties groupProperties : groupPropsForSyncList) {
            Long createdByLoginId = (Long) groupProperties.get("LOGIN_ID");
            // The ADMPAuthObject for a creator is built once and shared by all of that creator's
            // groups; for example, five groups by two creators build two auth objects.
            ADMPAuthObject authObject = authObjectCache.computeIfAbsent(createdByLoginId, k -> new ADMPAuthObject(createdByLoginId));
            DynamicGroupListener listener = new DynamicGroupListener(groupProperties, authObject, false);
            listener.setModuleUsed("admp.mgmt.group_mgmt.modify_dynamic_group.dynamic_membership");
            listener.start();
        }
    }

    /**
     * Syncs one group's members under its creator's identity, optionally blocking until the sync
     * thread ends. If the GUID has no mapping row, get(0) throws before the try block and the
     * exception reaches the caller.
     */
    public static void runDynamicGroup(final String groupGuid, ADMPAuthObject authObject, final boolean isCreation, final boolean isWorkflow, final boolean waitForCompletion) {
        
        final ArrayList<String> dynamicGroupGuidList = new ArrayList<String>();
        dynamicGroupGuidList.add(groupGuid);

        final ArrayList<Properties> groupPropsForSyncList = getGroupPropsForSync(dynamicGroupGuidList, false);
        final Properties groupProperties = groupPropsForSyncList.get(0);
        Long createdByLoginId = (Long) groupProperties.get("LOGIN_ID");
        // When the caller is not the group's creator, a new auth object for the creator replaces
        // the caller's, so permissions are those of whoever defined the rule.
        if (!Objects.equals(authObject.getLoginId(), createdByLoginId)) {
            authObject = new ADMPAuthObject(createdByLoginId);
        }

        try {
            DynamicGroupListener listener = new DynamicGroupListener(groupProperties, authObject, isCreation);
            listener.setIsWorkFlow(isWorkflow);
            listener.start();
            // join() blocks only when waitForCompletion is set, and an interrupt there is caught
            // and printed.
            if (waitForCompletion) {
                listener.join();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs syncs for several groups on a pool of ten threads, using the passed auth object for all
     * of them instead of each creator's. The method returns at once.
     */
    public static void runDynamicGroups(final ArrayList<String> dynamicGroupGuidList, final ADMPAuthObject authObject, final boolean isCreation){

        final ArrayList<Properties> groupPropsForSyncList = getGroupPropsForSync(dynamicGroupGuidList, false);

        if(groupPropsForSyncList.size() > 0){
            // The pool is created only when there is work. shutdown() lets queued listeners finish
            // but accepts no new tasks, so each call gets its own pool.
            final ExecutorService executor = Executors.newFixedThreadPool(10);
            for (Properties groupPropsForSync : groupPropsForSyncList) {
                final DynamicGroupListener listener = new DynamicGroupListener(groupPropsForSync, authObject, isCreation);
                executor.submit(listener);
            }
            executor.shutdown();
        }
    }

    /**
     * Returns current members absent from the new set. DNs in the "<TTL=" form are first reduced
     * to a plain DN, so they compare equal to the plain DNs in newMembers.
     */
    public static HashSet<String> getRemovedMembers(final HashSet<String> newMembers, final HashSet<String> currentMembers){

        final HashSet<String> removedMembers = new HashSet<String>();

        for(String memberDN : currentMembers){

            if(memberDN.contains("<TTL=")){
                memberDN = StrUtil.getDNFromTTLDNString(memberDN);
            }

            if(!newMembers.contains(memberDN)){
                removedMembers.add(memberDN);
            }
        }
        
        return removedMembers;
        
    }

    /**
     * Returns new members absent from the current set, by exact string equality. Duplicates cannot
     * occur because both inputs are sets.
     */
    public static HashSet<String> getAddedMembers(final HashSet<String> newMembers, final HashSet<String> currentMembers){

        final HashSet<String> addedMembers = new HashSet<String>();

        for(final String memberDN : newMembers){

            if(!currentMembers.contains(memberDN)){
                addedMembers.add(memberDN);
            }
        }

        return addedMembers;
        
    }

    /**
     * Builds the property set for a change to the group's member attribute with the given control
     * code. One DN is stored as a plain string, while zero or several are stored as a list;
     * ATTRIB_VALUE_COUNT always holds the set size.
     */
    public static Properties getMemberProps(final Set<String> memberDNList, final Integer dwControlCode){

        final Properties memberProp = new Properties();

        memberProp.put("DW_CONTROL_CODE", dwControlCode);
        memberProp.put("RELATIONAL_TYPE", 1);
        memberProp.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.members");
        memberProp.put("ATTRIB_DATA_TYPE", 1);
        memberProp.put("ATTRIB_ID", 2011);
        memberProp.put("ATTRIB_COLUMN_NAME", "MEMBERS");
        memberProp.put("BULK_LAYOUT_TABLE_NAME", "FcBulkUserMemberVals");
        memberProp.put("SHOW_SEARCH", false);
        memberProp.put("DATA_HANDLER_TYPE", 1);
        memberProp.put("HELP_TEXT", "");
        memberProp.put("ATTRIB_LDAP_NAME", "member");
        if(memberDNList.size() == 1){
            memberProp.put("ATTRIB_VALUE_COUNT", memberDNList.size());
            memberProp.put("ATTRIB_VALUE", memberDNList.iterator().next());
        }else{
            memberProp.put("ATTRIB_VALUE_COUNT", memberDNList.size());
            memberProp.put("ATTRIB_VALUE", new ArrayList<>(memberDNList));
        }
    
        return memberProp;
    }

    /**
     * Runs the LDAP search from the domain's default naming context and returns the DNs it finds.
     * Results carrying groupType are kept only if GroupHandler.isValidGroupMember accepts them for
     * this group's type, and all other objects are always kept. A non-numeric groupType makes
     * parseLong throw to the caller.
     */
    public static HashSet<String> getMembersFromSearchString(final String domainName, final String searchString, Long groupType, final Long loginId) throws Exception{

        final Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        final String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");

        final ArrayList<String> attributeList = new ArrayList<>();
        attributeList.add("distinguishedName");
        attributeList.add("groupType");
        attributeList.add("groupScope");

        final ArrayList objectsResult = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);

        final HashSet<String> newMemberSet = new HashSet<>();

        for(int memberIndex=0; memberIndex < objectsResult.size(); memberIndex++){

            final Properties prop = (Properties)objectsResult.get(memberIndex);
            final String memberDN = StrUtil.getString(prop, "distinguishedName");
            if(prop.containsKey("groupType")){
                final Long memberType =Long.parseLong(StrUtil.getString(prop, "groupType"));
                final boolean isValidMember = GroupHandler.isValidGroupMember(groupType, memberType, false);
                if(isValidMember){
                    newMemberSet.add(memberDN);
                }
            } else {
                newMemberSet.add(memberDN);
            }
        
        }
        return newMemberSet;
    }

    /**
     * Reads the group's member attribute and returns it as a set; a group with no members, where
     * the value is null, gives an empty set.
     */
    public static HashSet<String> getCurrentMembers( final String domainName, final String groupDN, final Long loginId) throws Exception{

        final ArrayList<String> ldapNameArray = new ArrayList<String>();
        ldapNameArray.add("member");

        final Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, groupDN, ldapNameArray, true);

        final ArrayList<String> oldMembers = (ArrayList<String>) valuesProp.get("member");

        return oldMembers == null ? new HashSet<String>() : new HashSet<String>(oldMembers);

    }

    /**
     * Maps a report id back to its group's domain, GUID, name, scope and DN. Only the first row is
     * read. An exception, including the case where no row matches, is printed and the map is
     * returned as filled so far, possibly empty.
     */
    public static HashMap<String, String> getGroupDetailsFromReportId(final Integer reportId) {

        final HashMap<String, String> groupDetails = new HashMap<String, String>();
        try {

            final SelectQueryImpl query = new SelectQueryImpl(Table.getTable(DYNAMIC_GROUP_DETAILS));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "FULL_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));

            final Join join = new Join(DYNAMIC_GROUP_DETAILS, "ADSMGroupGeneralDetails", new String[] {
                    "OBJECT_GUID"
            }, new String[] {
                    "OBJECT_GUID"
            }, Join.INNER_JOIN);

            query.addJoin(join);

            query.setCriteria(new Criteria(Column.getColumn(DYNAMIC_GROUP_DETAILS, "REPORT_ID"), reportId, QueryConstants.EQUAL));

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();

            try (final Connection connection = relationalAPI.getConnection()) {

                try (final DataSet dataSet = relationalAPI.executeQuery(query, connection)) {
                    dataSet.next();

                    final String domainName = (String) dataSet.getAsString("DOMAIN_NAME");
                    final String groupGuid = (String) dataSet.getAsString("OBJECT_GUID");
                    final String groupName = (String) dataSet.getAsString("FULL_NAME");
                    final String groupScope = (String) dataSet.getAsString("GROUP_SCOPE");
                    final String groupDn = (String) dataSet.getAsString("DISTINGUISHED_NAME");

                    groupDetails.put("domainName", domainName);
                    groupDetails.put("groupGuid", groupGuid);
                    groupDetails.put("groupName", groupName);
                    groupDetails.put("groupScope", groupScope);
                    groupDetails.put("distinguishedName", groupDn);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return groupDetails;
    }

    /**
     * Looks up domain, name, GUID and DN for each GUID with one IN query, returning one map per
     * group found; unknown GUIDs are simply absent. Exceptions are printed and give the maps read
     * so far.
     */
    public static ArrayList<HashMap<String, String>> getGroupDetailsFromGuids(final ArrayList<String> guids) {

        final ArrayList<HashMap<String, String>> groupDetailsList = new ArrayList<>();
        try {

            final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "FULL_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));

            query.setCriteria(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), guids.toArray(), QueryConstants.IN));

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();

            try (final Connection connection = relationalAPI.getConnection()) {

                try (final DataSet dataSet = relationalAPI.executeQuery(query, connection)) {
                    while (dataSet.next()) {
                        final HashMap<String, String> groupDetails = new HashMap<String, String>();
                        final String domainName = (String) dataSet.getAsString("DOMAIN_NAME");
                        final String groupName = (String) dataSet.getAsString("FULL_NAME");
                        final String groupGuid = (String) dataSet.getAsString("OBJECT_GUID");
                        final String groupDn = (String) dataSet.getAsString("DISTINGUISHED_NAME");

                        groupDetails.put("domainName", domainName);
                        groupDetails.put("groupName", groupName);
                        groupDetails.put("groupGuid", groupGuid);
                        groupDetails.put("distinguishedName", groupDn);
                        groupDetailsList.add(groupDetails);
                    }
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return groupDetailsList;
    }

    /**
     * Returns the group's details only when exactly one row matched, and otherwise an empty map,
     * so callers get null from get() for a missing group.
     */
    public static HashMap<String, String> getGroupDetailsFromGuid(final String guid) {

        final ArrayList<String> guidList = new ArrayList<String>();
        guidList.add(guid);
        final ArrayList<HashMap<String, String>> groupDetailsList = getGroupDetailsFromGuids(guidList);

        HashMap<String, String> groupDetails = new HashMap<String, String>();
        if (groupDetailsList.size() == 1) {
            groupDetails = groupDetailsList.get(0);
        }

        return groupDetails;
    }

    /**
     * Drops the session's preview table, named "DGPTT_" plus the session id, if TableDetails lists
     * it. A missing table does nothing, and a failed drop is printed without stopping.
     */
    public static void deletePreviewTempTable(final String sessionId){
        final String tempTableName = "DGPTT_"+sessionId;

        try{

            final SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
            query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
            final Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tempTableName, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            final DataObject dataObject = DataAccess.get(query);

            if(dataObject != null){

                for(Iterator<?> iterator = dataObject.getRows("TableDetails") ; iterator.hasNext();){

                    final Row row = (Row) iterator.next();
                    final String tableName = (String) row.get("TABLE_NAME");

                    // Each drop has its own try so one failure does not skip the rest, though the
                    // EQUAL criterion selects at most this one name.
                    try{
                        DataAccess.dropTable(tableName);
                    }catch (final Exception e){
                        e.printStackTrace();
                    }
                }
            }

        }catch (final Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Maps match-criteria ids to their stored names, which are resource keys, not localized text;
     * getFilterQuery resolves them through the bundle. A null name becomes "", and exceptions give
     * whatever was read.
     */
    public static HashMap<Integer, String> getCriteriaIdVsNameMap(final AdventNetResourceBundle rb,final ArrayList<Integer> matchCriteriaList) {
        final HashMap<Integer, String> matchCriteriaIdVsName = new HashMap<>();

        try {
            final Criteria criteria = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"),
                    matchCriteriaList.toArray(), QueryConstants.IN);

            final DataObject dataObj = (DataObject) CommonUtil.getPersistence()
                    .get("ADMPMgmtRulesMatchCriterias", criteria);

            for (final Iterator it = dataObj.getRows("ADMPMgmtRulesMatchCriterias"); it.hasNext();) {

                final Row r = (Row) it.next();
                final Integer matchCriteriaId = (Integer) r.get("MATCH_CRITERIA_ID");
                final String matchCriteriaName = (r.get("MATCH_CRITERIA_NAME") == null ? ""
                        : (String) r.get("MATCH_CRITERIA_NAME"));

                matchCriteriaIdVsName.put(matchCriteriaId, matchCriteriaName);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return matchCriteriaIdVsName;
    }

    /**
     * Maps attribute ids to ATTRIB_DISP_NAME keys, unlocalized, with null becoming "".
     * getFilterQuery and getModifiedQueryString compare these keys against fixed key strings
     * before localizing them.
     */
    public static HashMap<Integer, String> getAttrIdVsNameMap(final AdventNetResourceBundle rb,final ArrayList<Integer> attrIdList) {

        final HashMap<Integer, String> attrIdVsName = new HashMap<>();

        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            final Column attrIdCol = Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID");
            final Column attrNameCol = Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME");

            final Criteria criteria = new Criteria(attrIdCol, attrIdList.toArray(), QueryConstants.IN);

            query.addSelectColumn(attrIdCol);
            query.addSelectColumn(attrNameCol);
            query.setCriteria(criteria);

            final DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);

            for (final Iterator it = dataObj.getRows("ADSMAttributeDetails"); it.hasNext();) {

                final Row r = (Row) it.next();
                final Integer attrId = (Integer) r.get("ATTRIB_ID");
                final String attrName = (r.get("ATTRIB_DISP_NAME") == null ? ""
                        : (String) r.get("ATTRIB_DISP_NAME"));

                attrIdVsName.put(attrId, attrName);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return attrIdVsName;
    }

    /**
     * Maps object ids to display names that, unlike the two maps above, are already localized
     * through rb. A null name becomes "".
     */
    public static HashMap<Integer, String> getObjIdVsNameMap(final AdventNetResourceBundle rb,final List<Object> objIdList) {

        final HashMap<Integer, String> objIdVsName = new HashMap<>();

        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPObjects"));
            final Column objIdCol = Column.getColumn("ADMPObjects", "OBJECT_ID");
            final Column objNameCol = Column.getColumn("ADMPObjects", "OBJECT_DISP_NAME");

            final Criteria criteria = new Criteria(objIdCol, objIdList.toArray(), QueryConstants.IN);

            query.addSelectColumn(objIdCol);
            query.addSelectColumn(objNameCol);
            query.setCriteria(criteria);

            final DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);

            for (final Iterator it = dataObj.getRows("ADMPObjects"); it.hasNext();) {

                final Row r = (Row) it.next();
                final Integer objId = (Integer) r.get("OBJECT_ID");
                final String objName = (r.get("OBJECT_DISP_NAME") == null ? ""
                        : rb.getString((String) r.get("OBJECT_DISP_NAME")));

                objIdVsName.put(objId, objName);

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return objIdVsName;
    }

    /**
     * Renders a stored dynamic membership rule for display or export: "-" for empty data,
     * otherwise one block per selected object type plus include and exclude lists, formatted by
     * getDisplayValueForDynamicRule. Any exception is printed and returns "-".
     */
    public static String getDisplayValueForDynamicMembership(final JSONObject membershipData, final AdventNetResourceBundle rb, final boolean isExport) {

        String displayValue = "-";

        try {

            if (membershipData.isEmpty()) {
                return displayValue;
            }

            final ArrayList<Integer> matchCriteriaIds = new ArrayList<>();
            final ArrayList<Integer> attrIds = new ArrayList<>();

            final JSONArray ldapFilterDetails = membershipData.getJSONArray("ldapFilterDetails");
            // Ids from every filter are collected first, so the three name maps are filled with
            // one query each. Filters with attribId 0 are skipped and never reach the maps.
            for (int k = 0; k < ldapFilterDetails.length(); k++) {
                final JSONObject filterProp = ldapFilterDetails.getJSONObject(k);
                final JSONArray filters = filterProp.getJSONArray("filters");
                for (int j = 0; j < filters.length(); j++) {
                    final JSONObject filter = filters.getJSONObject(j);

                    final Integer attribId = filter.getInt("attribId");
                    if (!attribId.equals(0))
                    {
                        attrIds.add(attribId);
                        matchCriteriaIds.add(filter.getInt("matchCriteriaId"));
                    }
                }
            }

            final JSONObject ldapQueries = membershipData.getJSONObject("ldapQueries");
            final JSONArray selectObejctTypes = membershipData.getJSONArray("selectObjectTypes");

            final HashMap<Integer, String> criteriaIdVsNameMap = getCriteriaIdVsNameMap(rb, matchCriteriaIds);
            final HashMap<Integer, String> attrIdVsNameMap = getAttrIdVsNameMap(rb, attrIds);
            final HashMap<Integer, String> objIdVsNameMap = getObjIdVsNameMap(rb, selectObejctTypes.toList());

            final JSONObject dynamicRuleData = new JSONObject();
            final JSONArray objDetailsList = new JSONArray();

            for (int i = 0; i < selectObejctTypes.length(); i++) {
                final Integer objectId = selectObejctTypes.getInt(i);
                String quickFilter = "-";
                String ldapFilter = "-";
                // Each selected object type must have an entry in ldapQueries keyed by its id as a
                // string; a missing one throws and the whole result becomes "-".
                final String ldapQuery = ldapQueries.getString(objectId.toString());

                // Only the first ldapFilterDetails entry for this object type is used. Without
                // one, the LDAP filter stays "-".
                for (int k = 0; k < ldapFilterDetails.length(); k++) {

                    final JSONObject filterProp = ldapFilterDetails.getJSONObject(k);
                    final Integer filterObjId = filterProp.getInt("objectId");
                    if (objectId.equals(filterObjId)) {
                        final JSONArray filters = filterProp.getJSONArray("filters");
                        ldapFilter = getFilterQuery(filters, criteriaIdVsNameMap, attrIdVsNameMap, rb);
                        break;
                    }
                }

                final JSONArray reportDataList = membershipData.getJSONArray("reportDataList");
                for (int j = 0; j < reportDataList.length(); j++) {
                    final JSONObject rfConfigProp = reportDataList.getJSONObject(j);
                    final JSONObject rfConfig = rfConfigProp.getJSONObject("rfConfig");
                    final Integer rfObjectId = rfConfigProp.getInt("objectId");

                    // The quick filter comes from the first report entry for this type with a
                    // non-empty rfConfig. An empty summary from CustomReportUtil keeps "-".
                    if (objectId.equals(rfObjectId) && !rfConfig.isEmpty()) {
                        final String quickFilterTemp = CustomReportUtil.getDetailedReportInfo(rfConfig, rb);
                        if (!quickFilterTemp.equalsIgnoreCase("")) {
                            quickFilter = quickFilterTemp;
                        }
                        break;
                    }
                }

                final JSONObject objDetails = new JSONObject();
                objDetails.put("objType", objIdVsNameMap.get(objectId));
                objDetails.put("ldapQuery", ldapQuery);
                objDetails.put("ldapFilter", ldapFilter);
                objDetails.put("quickFilter", quickFilter);
                objDetailsList.put(objDetails);
            }

            dynamicRuleData.put("objDetailsList", objDetailsList);
            String excludeString = "-";
            // Unlike getGroupDetailsToDisplay, the include and exclude keys are joined as stored,
            // with no DN lookup. A missing or empty object gives "-".
            final JSONObject excludeDetails = membershipData.optJSONObject("excludeDetails");
            if (excludeDetails != null && !excludeDetails.isEmpty()) {
                List<String> keysList = new ArrayList<>(excludeDetails.keySet());
                excludeString = String.join(" | ", keysList);
            }
            dynamicRuleData.put("excludeDetails", excludeString);

            String includeString = "-";
            final JSONObject includeDetails = membershipData.optJSONObject("includeDetails");
            if (includeDetails != null && !includeDetails.isEmpty()) {
                List<String> keysList = new ArrayList<>(includeDetails.keySet());
                includeString = String.join(" | ", keysList);
            }
            dynamicRuleData.put("includeDetails", includeString);

            displayValue = getDisplayValueForDynamicRule(dynamicRuleData, rb, isExport);

        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return displayValue;
    }

    /**
     * Formats a rule as HTML: per object type, its name in italics and three bold labelled lines,
     * then the exclude and include lines. Values are HTML-escaped only when not exporting. For
     * export, the tags are removed and <br> becomes the platform line separator.
     */
    public static String getDisplayValueForDynamicRule(final JSONObject dynamicRuleData, final AdventNetResourceBundle rb, final boolean isExport) {
        final JSONArray objDetailsList = dynamicRuleData.getJSONArray("objDetailsList");
        final StringBuilder newValue= new StringBuilder();
        for (Iterator<?> iterator = objDetailsList.iterator(); iterator.hasNext();) {

            final JSONObject objDetails = (JSONObject) iterator.next();
            final String objType = objDetails.getString("objType");
            final String ldapFilter = isExport ? objDetails.getString("ldapFilter") : EscapeUtil.htmlEscapeForAuditReport(objDetails.getString("ldapFilter"));
            final String quickFilter = isExport ? objDetails.getString("quickFilter") : EscapeUtil.htmlEscapeForAuditReport(objDetails.getString("quickFilter"));
            final String ldapQuery = isExport ? objDetails.getString("ldapQuery") : EscapeUtil.htmlEscapeForAuditReport(objDetails.getString("ldapQuery"));

            newValue.append("<i>").append(objType).append("</i><br>");

            String fieldName = rb.getString("admp.reports.custom_reports.custom_report_mgmt.ldap_query_and_column_filters");
            newValue.append("<b>").append(fieldName).append(" : ").append("</b>").append(ldapFilter);
            newValue.append("<br>");

            fieldName = rb.getString("admp.reports.custom_reports_quick_filter");
            newValue.append("<b>").append(fieldName).append(" : ").append("</b>").append(quickFilter);
            newValue.append("<br>");

            fieldName = rb.getString("admp.reports.custom_reports.custom_report_mgmt.edit_ldap_query_for_object");
            newValue.append("<b>").append(fieldName).append(" : ").append("</b>").append(ldapQuery);
            newValue.append("<br>");

            // An extra <br> separates blocks only between object types; the single <br> after the
            // loop sets off the include and exclude lines from the last block.
            if (iterator.hasNext()) {
                newValue.append("<br>");
            }

        }

        newValue.append("<br>");

        final String excludeString = isExport ? dynamicRuleData.getString("excludeDetails") : EscapeUtil.htmlEscapeForAuditReport(dynamicRuleData.getString("excludeDetails"));
        final String includeString = isExport ? dynamicRuleData.getString("includeDetails") : EscapeUtil.htmlEscapeForAuditReport(dynamicRuleData.getString("includeDetails"));

        String fieldName = rb.getString("admp.mgmt.group_mgmt.modify_dynamic_group.exclude_objects");
        newValue.append("<b>").append(fieldName).append(" : ").append("</b>").append(excludeString);
        newValue.append("<br>");

        fieldName = rb.getString("admp.mgmt.group_mgmt.modify_dynamic_group.include_objects");
        newValue.append("<b>").append(fieldName).append(" : ").append("</b>").append(includeString);
        newValue.append("<br>");

        String newValueStr = newValue.toString();
        // The tags are stripped after assembly, and export values were not escaped, so exported
        // text keeps characters like < and & as entered.
        if (isExport) {
            newValueStr = newValueStr.replaceAll("<b>", "");
            newValueStr = newValueStr.replaceAll("</b>", "");
            newValueStr = newValueStr.replaceAll("<i>", "");
            newValueStr = newValueStr.replaceAll("</i>", "");
            newValueStr = newValueStr.replaceAll("<br>", System.lineSeparator());
        }

        return newValueStr;
    }

    /**
     * Turns a JSON filter list into readable text: each filter becomes "(attribute criteria
     * 'value')", and CriteriaBuilderUtil combines them using each filter's processingLevel and
     * processMatchCriteria. The two maps must hold keys for every attribId and matchCriteriaId,
     * since their values are passed to rb.getString.
     */
    public static String getFilterQuery(final JSONArray filters, final HashMap<Integer, String> matchCriteriaMap, final HashMap<Integer, String> attribIdToNameMap,
            final AdventNetResourceBundle rb) throws Exception {

        String searchString = "";
        final ArrayList<String> criteriaString = new ArrayList<String>();
        final ArrayList<Integer> processingLevels = new ArrayList<Integer>();
        final ArrayList<String> processMatchingCriteria = new ArrayList<String>();

        for (int i = 0; i < filters.length(); i++) {

            final JSONObject filter = filters.getJSONObject(i);
            // tempName and tempCriteriaName stay as bundle keys because getModifiedQueryString
            // compares the keys themselves before localizing.
            String tempName = attribIdToNameMap.get(filter.getInt("attribId"));
            final String attributeName = rb.getString(tempName);
            String tempCriteriaName = matchCriteriaMap.get(filter.getInt("matchCriteriaId"));
            final String matchCriteriaName = rb.getString(tempCriteriaName);
            final Integer processingLevel = filter.getInt("processingLevel");
            final Integer attribId = filter.getInt("attribId");
            final String processMatchCriteria = filter.getString("processMatchCriteria");

            processingLevels.add(processingLevel);
            processMatchingCriteria.add(processMatchCriteria);

            final ArrayList<AdmpInput> inputList = CustomReportUtil.getFilterInputList(filter);
            final AdmpInput fieldValue = inputList.get(0);
            String value = "";

            // Multi-valued inputs are joined with " - ", for example "A - B - C". For single
            // values, one fixed set of attribute ids shows the input's name instead of its value,
            // and another set passes the value through the bundle.
            if (fieldValue.getIsMultiple()) {
                final ArrayList<FcOption> multipleInput = fieldValue.getMultipleInput();
                String tempVal = "";
                for (int j = 0; j < multipleInput.size(); j++) {
                    final String optionValue = multipleInput.get(j).getValue();
                    if (j == 0) {
                        tempVal = optionValue;
                    } else {
                        tempVal = tempVal + " - " + optionValue;
                    }
                }
                value = tempVal;
            } else if (attribId != 1004 && attribId != 1021 && attribId != 2012 && attribId != 3014 && attribId != 10011
                    && attribId != 2011 && attribId != 1055) {
                if (attribId != 1034 && attribId != 3021 && attribId != 2005 && attribId != 2006) {
                    value = fieldValue.getValue();
                } else {
                    value = rb.getString(fieldValue.getValue());
                }
            } else {
                value = fieldValue.getName();
            }

            String queryString = "";
            // With no value, the criterion name alone describes the test, so no quoted value is
            // added.
            if (value.equalsIgnoreCase("")) {
                queryString = "(" + attributeName +" " + matchCriteriaName + ")";
            } else {
                queryString = getModifiedQueryString(tempName, tempCriteriaName, value, rb);
            }
            criteriaString.add(queryString);
        }

        // A lone criterion loses its outer parentheses, so "(Name is 'x')" becomes "Name is 'x'";
        // several criteria keep theirs for the combined expression.
        if (criteriaString.size() == 1) {
            String queryString = criteriaString.remove(0);
            queryString = queryString.substring(1, queryString.length() - 1);
            criteriaString.add(queryString);
        }

        // The operator layout is built from levels and operators alone, then the criterion strings
        // are substituted into it in list order, so criteriaString must stay aligned with the two
        // lists.
        final String ldapTypeCiteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels,
                processMatchingCriteria);
        final String processmatchCriteriaString = CriteriaBuilderUtil.replaceOperatorSymbols(ldapTypeCiteriaString,
                true);
        searchString = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(processmatchCriteriaString, criteriaString);

        return searchString;
    }

    /**
     * Builds "(attribute criteria 'value')" from bundle keys, first replacing special values for
     * two attributes and dropping the value for criteria that already name their period.
     */
    public static String getModifiedQueryString(final String attributeNameKey, final String matchCriteriaNameKey, String value,
            final AdventNetResourceBundle rb) throws Exception {

        String criteriaString = "";
        String matchCriteriaName = rb.getString(matchCriteriaNameKey);
        // For the password-last-set attribute with "is" or "is not", the value "0" becomes
        // localized text for "must change password at next logon"; other values pass through.
        if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.pwd_last_set"))
        {
            if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is")
                    || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
                if (value.equalsIgnoreCase("0")) {
                    value = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon");

                }
            }
        }
        else if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.account_expiry_time"))
        {
            // For the account-expiry attribute with "is" or "is not", "0" becomes the
            // never-expires text and every other value becomes the expired text.
            if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is")
                    || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
                if (value.equalsIgnoreCase("0")) {
                    value = rb.getString("report.user.password_status.never_expires");
                }
                else {
                    value = rb.getString("report.user.password_status.expired");
                }
            }
        }

        // N-day criteria put the number into the phrase: the localized name up to its first "#" is
        // kept, then the value and the localized word for days. For example, "in the last # days"
        // with 5 gives "in the last 5 days". The name must contain "#", and the value is then
        // cleared.
        if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.text.next")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
            final String period = matchCriteriaName.substring(0, matchCriteriaName.indexOf("#"));
            matchCriteriaName = period + value + " " + rb.getString("admp.reports.user_reports.logonhour_report.reportinput.days");
            value = "";
        }
        // These criteria carry their own period, so any value is discarded and the text has no
        // quoted part.
        if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.today")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.yesterday")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_week")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_month")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.next_month")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_no_of_days")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_7_days")
                || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_30_days")) {
            value = "";
        }

        if (value.equalsIgnoreCase("")) {
            criteriaString = "(" + rb.getString(attributeNameKey) + " " +
                    matchCriteriaName + ")";

        } else {
            criteriaString = "(" + rb.getString(attributeNameKey) + " " + matchCriteriaName + " '" + value + "')";
        }

        return criteriaString;
    }

    /**
     * Returns DOMAIN_NAME equal to the domain, ANDed with the login's OU restriction when
     * HelpdeskUtil gives one; with none, the domain condition stands alone.
     */
    public static Criteria getDomainAndOuCriteria(final Long loginId, final String domainName, final ArrayList ouList, final HashMap ouAndExcludeMap) {

        Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        Criteria hdtCrit = null;

        // When the OU_BASED_DELEGATION parameter is "true", the OU restriction is matched against
        // group DNs using ouList and the exclude map; otherwise only login and domain are passed.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            final String columnName = "DISTINGUISHED_NAME";
            hdtCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, "ADSMGroupGeneralDetails", columnName, ouList, ouAndExcludeMap);
        } else {
            hdtCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
        }

        if (hdtCrit != null) {
            criteria = criteria.and(hdtCrit);
        }

        return criteria;
    }

}
