/*
 * Fills the table model of a report-preview popup with one page of report rows, the total row
 * count and the column metadata. fillTableDataModel first calls init, which caches the popup's PDM
 * object, and then picks one of three paths by report id. O365 user or group reports go through a
 * result-view DataSource built by reflection. Custom reports go through a ReportListener with
 * database-level filters, and all other reports through a ReportTask. Each path writes the rows
 * twice, as positional lists and as column-name maps, and any exception is printed and swallowed,
 * so the model is left unset from the failing step on.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportListener;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only table models are filled: the tree, add-remove and search fill methods below have empty
 * bodies.
 */
public class ReportPreviewDatasource implements FillDataModel {

    static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Starts at 1 and is replaced by the request's PDM id whenever init runs.
     */
    private Long pdmId = 1l;
    /**
     * Set only by init; every set*DataModel method reads its single-or-multiple flag as its last
     * step, so init must run before any of them, which fillTableDataModel ensures.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * Caches the request and looks up this popup's PDM through the PopupSingleton selection for
     * the popup id and login id.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    /**
     * Path for ordinary reports: loads the preview columns, builds criteria from the filter
     * config, the report task's scheduled filter and the search text, then fetches one page of
     * rows through a ReportTask and counts all matching rows.
     */
    public void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        try {
            Long loginId = popupReqParams.getLoginId();
            String searchTxt = popupReqParams.getSearchTxt();
            Integer reportId = popupReqParams.getReportId();
            Integer genId = popupReqParams.getGenrationId();
            String rfConfigTxt = popupReqParams.getRfConfig();
            AdventNetResourceBundle rb = popupReqParams.getRb();
            Integer count = 0;
            // The preview column list is the ordered set of columns each output row follows after
            // its two leading key values.
            ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId);
            popupTableModel.setColumnList(totalColumn);

            // The first entry of the preview columns serves as both the unique column and the
            // display column here; setAdvancedDataModel uses the entry at index 1 instead.
            HashMap map = (HashMap) totalColumn.get(0);
            popupTableModel.setUniqueColumnMap(map);
            popupTableModel.setUniqueDisplayColumnMap(map);

            // The filter config is parsed from the request's rfConfig text, and init must run
            // before getColumnFilterCriteria reads it.
            ReportFilterConfig reportFilterConfig = new ReportFilterConfig(rfConfigTxt);
            reportFilterConfig.init();

            ReportTask listener = null;
            DataObject obj = ReportHandler.getReportDetails(reportId);
            // The ADSMReports row names the ReportTask class in CLASS_NAME; it is trimmed, loaded
            // by reflection and created with its no-argument constructor, then given the row
            // itself through init.
            Row r = obj.getFirstRow("ADSMReports");

            String className = (String) r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            listener = (ReportTask) classToInvoke.newInstance();
            listener.init(r);
            // The Integer generation id is widened to long; a null id throws here and the outer
            // catch leaves the model unfilled.
            listener.setGenerationId((long) genId.intValue());
            listener.setOnClickText("");

            // cri1 stays null on this path and goes to getRows as its first criteria argument; all
            // filtering travels in reportColumnCrit.
            Criteria cri1 = null, reportColumnCrit = null;
            // Collects the table names that the criteria refer to; getColumnFilterCriteria and
            // getSearchCriteria add to it, and the same list goes to getRows and getCountSQ with
            // the criteria.
            ArrayList reportFilterTableNames = new ArrayList();
            Boolean automationAdvancedCriteria = AutomationUtil.getAutomationAdvancedCriteriaFlag();
            // The Boolean argument passed is the negation of the automation advanced-criteria
            // flag.
            reportColumnCrit = reportFilterConfig.getColumnFilterCriteria(reportFilterTableNames, popupReqParams.getDomainName(), loginId, reportId, r, Long.valueOf(genId.intValue()), Boolean.valueOf(!automationAdvancedCriteria.booleanValue()), rb);
            // The report task may widen or replace the column filter criteria with its
            // scheduled-report filter, and the result is what later steps use.
            reportColumnCrit = listener.getScheduledReportFilterCriteria(reportColumnCrit, reportFilterConfig, reportFilterTableNames);

            // Wraps the search text in asterisks, so "smith" becomes "*smith*". Empty text becomes
            // a lone "*", which the check below treats as no search.
            if (!searchTxt.equals("")) {
                searchTxt = "*" + searchTxt + "*";
            } else {
                searchTxt = "*";
            }

            //for Search in Preview  starts
            ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
            // Only a real search adds criteria, and getSearchCriteria ANDs its OR of column
            // matches onto the report's criteria.
            if (!searchTxt.equals("*")) {
                reportColumnCrit = getSearchCriteria(reportColumnCrit, attributeList, searchTxt, reportFilterTableNames);
            }
            //for Search in Preview  ends

            Integer attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
            // The attribute chosen as the report's default sort is looked up among the view
            // columns and passed to getRows as its properties.
            Properties attributeProp = ReportAttributesUtil.getAttributeProp(attributeId, attributeList);
            Hashtable multipleValuesSids = new Hashtable();
            // The starting index and range from the request page the rows, and an empty Hashtable
            // is passed for multiple-value SIDs.
            ArrayList resultList = listener.getRows(attributeList, attributeProp, true, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), multipleValuesSids, cri1, reportColumnCrit, reportFilterTableNames, reportFilterConfig);

            if (resultList != null) {
                // Runs only when rows came back, letting the task adjust single values in the
                // fetched rows.
                listener.getCustomizedSingleValues(attributeList, resultList, loginId, rb);
            }

            // The count query gets the same criteria, tables and filter config but no paging, so
            // the total covers every page, not only the rows fetched.
            SelectQuery countQuery = listener.getCountSQ(reportColumnCrit, reportFilterTableNames, reportFilterConfig);
            count = DBUtil.getCount(countQuery);
            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

            // Each positional row holds the unique column value, then the display column value,
            // then one value per preview column. With three preview columns a row has five
            // entries, and because both maps are the same entry here, the first two values are
            // equal.
            ArrayList tableData = new ArrayList();
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    Hashtable prop = (Hashtable) resultList.get(i);
                    ArrayList tableRow = new ArrayList();
                    Integer columnName = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnName));

                    columnName = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnName));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = (Integer) mapDetails.get("COLUMN_ID");
                        tableRow.add(prop.get(columnName));

                    }
                    tableData.add(tableRow);
                }
            }

            // Each view row maps COLUMN_NAME to value. The unique map is also the first entry of
            // the column list, so the inner loop writes that key again with the same value.
            ArrayList tableViewData = new ArrayList();
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    Hashtable prop = (Hashtable) resultList.get(i);
                    HashMap tableRow = new HashMap();
                    Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));

                    columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnID = (Integer) mapDetails.get("COLUMN_ID");
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        tableRow.put(columnName, prop.get(columnID));
                    }
                    tableViewData.add(tableRow);
                }
            }
            popupTableModel.setTableViewData(tableViewData);
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setTableData(tableData);
            // The selection mode comes from the PDM that init cached.
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns a one-element object-id list, 7 for O365 group reports and 6 for O365 user reports,
     * or an empty list for any other report. Group reports are checked first, so an id listed in
     * both gets 7.
     */
    private ArrayList getObjectList(Integer reportId) {
        ArrayList objectList = new ArrayList();
        if (Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
            objectList.add(Integer.valueOf(7));

        } else if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
            objectList.add(Integer.valueOf(6));
        }
        return objectList;
    }

    /**
     * Builds the result-view form of the search: one JSON entry per searchable column with the
     * search text, plus a parallel entry with criteria type "2". It uses the same attribute tests
     * as getSearchCriteria but skips the table and CHAR checks, does not add asterisks, and still
     * writes an entry per column when the text is empty.
     */
    private void getSearchJSON(RVReqParams reqParams, ArrayList attributeList, String searchTxt) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonType = new JSONObject();
        for (Object obj : attributeList) {
            Properties attrProps = (Properties) obj;
            String colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
            // logonCount is never searched, whatever its other settings.
            if (colLdapName.equalsIgnoreCase("logonCount")) {
                continue;
            }
            String colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");

            Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
            Long dataType = (Long) attrProps.get("DATA_HANDLER_TYPE");
            // Boolean.valueOf gives true only for "true" in any case; a missing SHOW_SEARCH yields
            // false and the column is skipped.
            Boolean showSearch = Boolean.valueOf((String) attrProps.get("SHOW_SEARCH"));
            if (relType.intValue() != 1 && showSearch) {
                if (dataType.longValue() == 3L || dataType.longValue() == 1L) {
                    jsonObject.put(colName, searchTxt);
                    jsonType.put(colName, "2");
                }
            }
        }
        reqParams.setSearchStringJson(jsonObject);
        reqParams.setSearchCriteriaTypeJson(jsonType);

    }

    /**
     * Copies the popup request into the result-view parameters. The one view id is used as the rv,
     * rvc, tab and filter id, the view model is always 1, the match criteria is OR, and preview
     * mode is on. Exceptions are swallowed, so partly filled parameters still reach the data
     * source.
     */
    private void initrvReqParams(RVReqParams reqParams, PopupReqParams popupReqParams, ReportFilterConfig reportFilterConfig, Integer rvId) {
        try {
            reqParams.setReportId(popupReqParams.getReportId());
            reqParams.setGenerationId(popupReqParams.getGenrationId().intValue());
            reqParams.setLoginId(popupReqParams.getLoginId());
            reqParams.setRvId(rvId);
            reqParams.setRvcId(rvId);
            reqParams.setTabId(rvId);
            reqParams.setFilterId(rvId);
            reqParams.setViewModelId(1);
            // The object ids come from getObjectList, the same list used to load the RVC data
            // object.
            reqParams.setObjectIdList(new JSONArray(getObjectList(popupReqParams.getReportId())));
            reqParams.setFromIndex(popupReqParams.getStartingIndex());
            reqParams.setToIndex(popupReqParams.getToIndex());
            reqParams.setRange(popupReqParams.getRange());
            reqParams.setMatchCriteria("OR");
            reqParams.setIsPreview(true);
            reqParams.setRFConfig(reportFilterConfig);
            reqParams.setCustomParams(popupReqParams.getCustomParams());
            reqParams.setM365AccountName(popupReqParams.getO365AccountName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Path for O365 user and group reports: checks delegation, fills RVReqParams with
     * authorization, paging and search JSON, then builds the report's DataSource by reflection and
     * reads one page and the total count from it as a TableDataSource.
     */
    public void setAdvancedDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        try {

            Long loginId = popupReqParams.getLoginId();
            Integer reportId = popupReqParams.getReportId();
            String rfConfigTxt = popupReqParams.getRfConfig();
            AdventNetResourceBundle rb = popupReqParams.getRb();
            Long count = 0l;

            //getting report related filters
            ReportFilterConfig reportFilterConfig = new ReportFilterConfig(rfConfigTxt);
            reportFilterConfig.init();

            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, getObjectList(reportId));
            Integer viewId = RVUtil.getRvIdForReportId(reportId);
            RVReqParams reqParams = new RVReqParams();
            // Stays true unless the delegation check fails; when false, every row is dropped and a
            // no-permission message is shown instead.
            boolean linkedO365AccountDelegated = true;

            // fillTableDataModel sends only O365 reports here, so on that route this check always
            // runs.
            if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId) || Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
                linkedO365AccountDelegated = setO365DelegationProperties(reqParams, popupReqParams.getO365AccountName(), loginId);
            }
            reqParams.setAuthOUList(popupReqParams.getAuthOUList());
            reqParams.setAdmpAuthObject(popupReqParams.getAuthObject());
            // The authorized-OU map is keyed by login, role action and the domain name derived
            // from the request's DN.
            HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, popupReqParams.getRoleActionId(), DomainUtil.getDomainNamefromDN(popupReqParams.getDomainName()), popupReqParams.getAuthObject());
            reqParams.setAuthOUMap(ouAndExcludeMap);
            //fill ResultViewRequest params
            initrvReqParams(reqParams, popupReqParams, reportFilterConfig, viewId);

            ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
            getSearchJSON(reqParams, attributeList, popupReqParams.getSearchTxt());
            //get datasource object of report based on reportid,viewid
            String className = RVUtil.getClassNameForRVId(rvcDataObject, viewId);
            DataSource rvDS = (DataSource) Class.forName(className.trim()).getConstructor(String.class).newInstance(popupReqParams.getDomainName());
            //initialize datasource
            rvDS.initDataSource(rb, reqParams, rvcDataObject, false, false);
            TableDataSource tableDataSource = (TableDataSource) rvDS;

            ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId);
            popupTableModel.setColumnList(totalColumn);
            // This path takes the preview column at index 1 as both unique and display column,
            // unlike index 0 on the other two paths.
            HashMap map = (HashMap) totalColumn.get(1);
            popupTableModel.setUniqueColumnMap(map);
            popupTableModel.setUniqueDisplayColumnMap(map);

            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

            // Rows here are HashMaps keyed by column id, where the other paths get Hashtables from
            // a listener.
            ArrayList resultList = tableDataSource.getTableData();
            count = tableDataSource.getTotalResultCount();

            ArrayList tableData = new ArrayList();
            if (resultList != null && linkedO365AccountDelegated) {
                for (int i = 0; i < resultList.size(); i++) {
                    HashMap prop = (HashMap) resultList.get(i);
                    ArrayList tableRow = new ArrayList();
                    Integer columnAttrId = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnAttrId));

                    columnAttrId = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnAttrId));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnAttrId = (Integer) mapDetails.get("COLUMN_ID");
                        // Values are read as Strings for the positional rows, while the other
                        // paths add the raw objects.
                        String value = (String) prop.get(columnAttrId);
                        tableRow.add(value);

                    }
                    tableData.add(tableRow);
                }
            }

            ArrayList tableViewData = new ArrayList();
            if (resultList != null && linkedO365AccountDelegated) {
                for (int i = 0; i < resultList.size(); i++) {
                    HashMap prop = (HashMap) resultList.get(i);
                    HashMap tableRow = new HashMap();
                    Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));

                    columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnID = (Integer) mapDetails.get("COLUMN_ID");
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        String value = (String) prop.get(columnID);

                        // columns 17039 and 17040 hold file times that are shown as dates
                        if ((columnID.equals(17039) || columnID.equals(17040)) && !value.equals("0") && !value.equals("-")) {
                            try {
                                Long fileTime = Long.parseLong(value);
                                value = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
                            } catch (NumberFormatException ex) {
                                value = value.toString();
                            }
                            tableRow.put(columnName, value);
                        } else {
                            tableRow.put(columnName, prop.get(columnID));
                        }

                    }
                    tableViewData.add(tableRow);
                }
            }

            // When delegation failed the loops added nothing, so the no-permission text is shown
            // and the count is forced to 0 even if the data source reported rows.
            if (!linkedO365AccountDelegated && tableViewData.isEmpty()) {
                popupTableModel.setEmptyDataText(rb.getString("admp.delegation.no_permission"));
                count = 0l;
            }

            // An empty page also forces the count to 0, so a start index past the last row shows a
            // total of 0 rather than the data source's count.
            if (resultList == null || resultList.isEmpty()) {
                count = 0l;
            }
            popupTableModel.setTableViewData(tableViewData);
            // The Long count is narrowed to int for the model.
            popupTableModel.setTotalResultCount(count.intValue());
            popupTableModel.setTableData(tableData);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Path for custom reports: builds a ReportListener from the report row and combines the
     * escaped search, the multi-DC filter and the report's database-level filters for this object
     * type into one criteria. It then fetches a page and counts with the report's result table and
     * the object's base table.
     */
    public void setCustomDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        try {

            Long loginId = popupReqParams.getLoginId();
            String searchTxt = popupReqParams.getSearchTxt();
            Integer reportId = popupReqParams.getReportId();
            Integer objectId = popupReqParams.getObjectId();
            Integer genId = popupReqParams.getGenrationId();
            AdventNetResourceBundle rb = popupReqParams.getRb();
            Integer count = 0;

            ReportListener listener = null;
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");

            String className = (String) r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            listener = (ReportListener) classToInvoke.newInstance();
            // Unlike the ReportTask path, the listener is initialized from the report id and
            // login, not from the report row.
            listener.init(reportId, loginId);
            listener.setGenerationId((long) genId.intValue());

            Criteria cri1 = null;
            ArrayList reportFilterTableNames = new ArrayList();
            if (!searchTxt.isEmpty()) {
                String searchText = searchTxt;
                // Backslashes are doubled before wildcard characters are escaped, so "a\b" becomes
                // "a\\b" and then "*a\\b*". setDataModel wraps its text without either step.
                searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
                searchText = DBUtil.escapeDBWildChars(searchText);
                searchTxt = "*" + searchText + "*";
            } else {
                searchTxt = "*";
            }

            // The object class's base table is the fallback table name and is also passed to the
            // count query.
            String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
            ArrayList attributeList = CustomReportUtil.getViewColumns(CustomReportUtil.getViewColumnIds(loginId, reportId, objectId), rb);

            // The preview columns are fetched per object id here, and entry 0 serves as both
            // unique and display column.
            ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId, objectId);
            popupTableModel.setColumnList(totalColumn);

            HashMap map = (HashMap) totalColumn.get(0);
            popupTableModel.setUniqueColumnMap(map);
            popupTableModel.setUniqueDisplayColumnMap(map);

            // cri1 is still null at this point, so the search criteria become cri1 as they are.
            if (!searchTxt.equals("*")) {
                cri1 = getSearchCriteria(cri1, attributeList, searchTxt, reportFilterTableNames);
            }

            // When no search column added a table, the base table keeps the table list from being
            // empty.
            if (reportFilterTableNames.size() == 0) {
                reportFilterTableNames.add(baseTableName);
            }

            Integer attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
            Properties attributeProp = ReportAttributesUtil.getAttributeProp(attributeId, attributeList);
            Hashtable multipleValuesSids = new Hashtable();

            //adding multi DC report filter criteria
            cri1 = CustomReportUtil.getMultiDCReportFilterCriteria(cri1, (long) genId.intValue(), reportId, objectId, rb);

            //applying the report's DB level filters
            String isMemberOfOrMembers = "";
            // These defaults reach getRows and getCountSQ only for non-custom reports;
            // fillTableDataModel routes only custom reports here, so on that route the block below
            // always sets them.
            HashMap memberBasedCriteriaMap = new HashMap();
            ArrayList memberbasedCritList = new ArrayList();
            Boolean isMembersBasedListPresent = false;

            if (CustomReportUtil.isCustomReport(reportId)) {
                ArrayList domainList = new ArrayList();
                domainList.add(DomainUtil.getDomainNamefromDN(popupReqParams.getDomainName()));
                // Tab filter details are requested for the single domain taken from the request's
                // DN.
                JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginId, new JSONArray(), domainList, rb);
                JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
                JSONObject dbFilterDetails = new JSONObject();

                Boolean isReportDBFiltersAvail = false;
                // Takes the first filter entry whose objectId matches this object; if none
                // matches, dbFilterDetails stays an empty JSONObject.
                for (int j = 0; j < dbUpdatedFilters.length(); j++) {
                    JSONObject filterDetails = dbUpdatedFilters.getJSONObject(j);
                    if (objectId.intValue() == filterDetails.getInt("objectId")) {
                        dbFilterDetails = dbUpdatedFilters.getJSONObject(j);
                        break;
                    }
                }

                JSONArray dbFilters = dbFilterDetails.has("filters") ? dbFilterDetails.getJSONArray("filters") : new JSONArray();
                JSONArray reportDBFilters = new JSONArray(), tempdbFilters = new JSONArray();
                // Splits filters by filterLevel: level 1 goes to reportDBFilters and every other
                // level to tempdbFilters. For levels [1, 2, 2] that gives one report filter and
                // two others.
                for (int j = 0; j < dbFilters.length(); j++) {

                    if (dbFilters.getJSONObject(j).getInt("filterLevel") == 1) {
                        reportDBFilters.put(dbFilters.getJSONObject(j));
                    } else {
                        tempdbFilters.put(dbFilters.getJSONObject(j));
                    }
                }

                // dbFilters is narrowed to the non-level-1 filters only when level-1 filters
                // exist; otherwise it keeps the full list, which then holds no level-1 filter
                // anyway.
                if (reportDBFilters.isEmpty() == false) {
                    isReportDBFiltersAvail = true;
                    dbFilters = tempdbFilters;
                }

                // The criteria from the non-level-1 filters are ANDed onto the search and multi-DC
                // criteria, or used alone when cri1 is null.
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, reportFilterTableNames, rb);
                Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
                if (cri1 != null) {
                    cri1 = cri1.and(dbFilterCriteria);
                } else {
                    cri1 = dbFilterCriteria;
                }
                memberbasedCritList = (ArrayList) dbCriteriaMap.get("memberbasedCritList");
                isMembersBasedListPresent = (Boolean) dbCriteriaMap.get("isMembersBasedListPresent");

                // The level-1 criteria are joined with AND or OR according to the
                // processMatchCriteria of the first level-1 filter only. isMemberOfOrMembers from
                // this second map is used only when the first one was empty, the member lists are
                // merged, and the presence flag becomes true if either map sets it.
                if (isReportDBFiltersAvail) {
                    HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, reportFilterTableNames, rb);
                    Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                    if (isMemberOfOrMembers.equalsIgnoreCase("")) {
                        isMemberOfOrMembers = (String) dbCriteriaMap1.get("isMemberOfOrMembers");
                    }
                    if (cri1 != null) {
                        if (reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                            cri1 = cri1.and(reportDBFilterCriteria);
                        } else {
                            cri1 = cri1.or(reportDBFilterCriteria);
                        }
                    } else {
                        cri1 = reportDBFilterCriteria;
                    }
                    memberbasedCritList.addAll((ArrayList) dbCriteriaMap1.get("memberbasedCritList"));
                    if (isMembersBasedListPresent == false) {
                        isMembersBasedListPresent = (Boolean) dbCriteriaMap1.get("isMembersBasedListPresent");
                    }
                }
                // The merged member-based settings go to both getRows and getCountSQ, so the page
                // and the count use the same membership filter.
                memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
                memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
            }

            // Null is passed as the first criteria and the combined cri1 as the second, mirroring
            // how setDataModel passes cri1 and reportColumnCrit.
            ArrayList resultList = listener.getRows(objectId, attributeList, attributeProp, true, popupReqParams.getStartingIndex(), popupReqParams.getRange(), multipleValuesSids, (Criteria) null, cri1, reportFilterTableNames, isMemberOfOrMembers, memberBasedCriteriaMap);
            listener.getCustomizedSingleValues(attributeList, resultList, loginId, rb);

            // The count query takes the report's RESULT_TABLE_NAME with the base table and the
            // same criteria, tables and membership settings.
            SelectQuery countQuery = listener.getCountSQ(cri1, (String) r.get("RESULT_TABLE_NAME"), baseTableName, reportFilterTableNames, isMemberOfOrMembers, memberBasedCriteriaMap);
            count = DBUtil.getCount(countQuery);

            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

            // The rows are built in the same two shapes as in setDataModel: positional lists led
            // by the unique and display values, and column-name maps.
            ArrayList tableData = new ArrayList();
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    Hashtable prop = (Hashtable) resultList.get(i);
                    ArrayList tableRow = new ArrayList();
                    Integer columnName = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnName));

                    columnName = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    tableRow.add(prop.get(columnName));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = (Integer) mapDetails.get("COLUMN_ID");
                        tableRow.add(prop.get(columnName));

                    }
                    tableData.add(tableRow);
                }
            }

            ArrayList tableViewData = new ArrayList();
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    Hashtable prop = (Hashtable) resultList.get(i);
                    HashMap tableRow = new HashMap();
                    Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));

                    columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnID));
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnID = (Integer) mapDetails.get("COLUMN_ID");
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        tableRow.put(columnName, prop.get(columnID));
                    }
                    tableViewData.add(tableRow);
                }
            }
            popupTableModel.setTableViewData(tableViewData);
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setTableData(tableData);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        init(popupReqParams);
        try {
            Integer reportId = popupReqParams.getReportId();
            if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId) || Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
                setAdvancedDataModel(popupReqParams, iDataModel);

            } else if (CustomReportUtil.isCustomReport(reportId)) {
                setCustomDataModel(popupReqParams, iDataModel);
            } else {
                setDataModel(popupReqParams, iDataModel);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//for Search in Preview  starts
    private Criteria getSearchCriteria(Criteria reportColumnCrit, ArrayList attributeList, String searchTxt, ArrayList<String> reportFilterTableNames) {

        // Builds an OR of per-column match criteria from the search text and ANDs it onto the
        // incoming criteria. A column counts only if its table has a definition, the column's type
        // is CHAR, it is not logonCount, its relational type is not 1, SHOW_SEARCH is "true" and
        // its data handler type is 1 or 3. The new criteria are assigned only after the loop, so
        // an exception returns the incoming criteria unchanged, though tables added before the
        // failure stay in the list.
        try {
            Criteria crit = null;
            for (Object obj : attributeList) {
                Properties attrProps = (Properties) obj;
                String colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
                if (colLdapName.equalsIgnoreCase("logonCount")) {
                    continue;
                }

                String colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");
                String tableName = (String) attrProps.get("TABLE_NAME");
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDef == null) {
                    continue;
                }
                ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
                if (!(colDef.getDataType().equals("CHAR"))) {
                    continue;
                }
                Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
                Long dataType = (Long) attrProps.get("DATA_HANDLER_TYPE");
                Boolean showSearch = Boolean.valueOf((String) attrProps.get("SHOW_SEARCH"));
                if (relType.intValue() != 1 && showSearch) {
                    if (dataType.longValue() == 3L || dataType.longValue() == 1L) {
                        // Each matched table is added once, so callers pass the list on without
                        // duplicates from this method.
                        if (!reportFilterTableNames.contains(tableName)) {
                            reportFilterTableNames.add(tableName);
                        }
                        // The search text arrives already wrapped in asterisks by the caller, and
                        // that text is used for the match value.
                        Criteria colCrit = new Criteria(Column.getColumn(tableName, colName), searchTxt, 2, false);

                        if (crit == null) {
                            crit = colCrit;
                        } else {
                            crit = crit.or(colCrit);
                        }
                    }
                }
            }

            // With no incoming criteria the search OR is returned alone; this is the case for
            // setCustomDataModel, which passes null.
            if (reportColumnCrit == null) {
                reportColumnCrit = crit;
            } else {
                reportColumnCrit = reportColumnCrit.and(crit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportColumnCrit;
    }

//for Search in Preview  ends
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * The tree, add-remove and search fills do nothing in this source.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * Returns false when the account is unknown to DomainInfoCache, when the login has no
     * result-data mapping row for this tenant or for "All Accounts", or on any exception.
     * Otherwise it sets the delegated O365 domains and the OU-restriction flag on the parameters
     * and returns true.
     */
    private boolean setO365DelegationProperties(RVReqParams reqParams, String m365Account, Long loginId) {
        try {
            Long waadDomainId;
            String waadTenantId;

            Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(m365Account);
            if (waadAccountProps == null) {
                return false;
            }
            waadDomainId = (Long) waadAccountProps.get("WAAD_DOMAIN_ID");
            waadTenantId = (String) waadAccountProps.get("O365_TENANT");
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            // A mapping row matches when its tenant id is the literal "All Accounts" or the
            // account's own tenant.
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_TENANT_ID"), "All Accounts", 0).or(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_TENANT_ID"), waadTenantId, 0)));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersWAADAccountMapping", crit);
            if (dataObj.isEmpty()) {
                return false;
            }
            ArrayList<String> allDomainsList = (ArrayList) waadAccountProps.get("WAAD_DOMAINS");
            // The authorized domain list is computed with the fixed argument 3.
            ArrayList authorizedDomains = HelpdeskUtil.getAuthorizedWaadDomainList(waadDomainId, loginId, 3);
            // Only the sizes are compared. When the login is authorized for as many domains as the
            // account has, say 4 of 4, an empty list is set instead of the full one.
            if ((allDomainsList != null) && (authorizedDomains.size() == allDomainsList.size())) {
                authorizedDomains = new ArrayList();
            }

            reqParams.setDelegatedO365Domains(authorizedDomains);
            // The OU-restriction flag is looked up for the login and tenant with the object type
            // "User", for group reports as well.
            reqParams.setApplyOURestriction(O365DelegationUtil.getApplyOURestriction(loginId, waadTenantId, "User"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}
