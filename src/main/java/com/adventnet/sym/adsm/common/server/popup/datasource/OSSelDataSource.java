/*
 * Fills a selection popup's table with operating-system entries from the OS configuration table.
 * fillTableDataModel loads the popup's data model via init, takes columns from the module's view,
 * turns the search text into a wildcard pattern, then fetches one page with osDetails and the
 * total with getCount, both built on the same name and type filters. It produces two row lists for
 * the model: raw rows holding only the unique value, and view rows holding that value under a
 * "Val" key plus a readable display name. The unique column's name gets the same suffix so the
 * model finds the value in the view rows.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class OSSelDataSource implements FillDataModel{
    private Long pdmId = 1L;
    /**
     * Popup data model for the current request; set only by init and read for the module name and
     * the selection mode.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * Must run before pdmObject is used; looks up the data model by the request's popup id, login
     * id and data-model id.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
        init(popupReqParams);
        try {
            Long cvId=ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
            ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId);
            HashMap map = null;
            // Passes each column flagged as unique value or unique display to the model, whose
            // maps the row building below reads back.
            for(int k = 0; k < totalColumn.size(); k++) {
                map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            String searchText = popupReqParams.getSearchTxt();
            // A star counts as a wildcard unless a backslash sits right before it. Without one,
            // spaces become stars, hyphens become colons and the text is wrapped in stars:
            // "Windows 10-Pro" gives "*Windows*10:Pro*"; "Win*" stays as typed; "a\*b" has no
            // wildcard and becomes "*a\*b*".
            if(!searchText.equals("")){
                boolean hasWildCard = false;
                int index=-1;
                index=searchText.indexOf("*");
                while(index!=-1){
                    if(index==0||searchText.charAt(index-1)!='\\'){
                        hasWildCard = true;
                        break;
                    }
                    index=searchText.indexOf("*",index+1);
                }
                if(!hasWildCard){
                    searchText = searchText.replace(" ", "*");
                    searchText = searchText.replace("-",":");
                    searchText = "*"+searchText+"*";
                }
            } else {
                // An empty search matches every name.
                searchText = "*";
            }
            String filterValue = popupReqParams.getFilterValue();
            ArrayList<Properties> columnList = osDetails(searchText, filterValue, popupReqParams.getStartingIndex(), popupReqParams.getRange());
            ArrayList tableData = new ArrayList();
            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
            String osInfo = "";
            int count = 0;
            // Each raw row holds only the unique column's value; the total is counted only when a
            // page was returned.
            if(columnList!=null) {
                for(int i = 0; i < columnList.size(); i++) {
                    Properties prop = columnList.get(i);
                    ArrayList tableRow = new ArrayList();
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.add(prop.getProperty(columnName));
                    for(int index=0;index<columns.size();index++) {
                        HashMap mapDetails = (HashMap)columns.get(index);
                        columnName = (String)mapDetails.get("COLUMN_NAME");
                        String osName = prop.getProperty(columnName);
                        osInfo = osName;
                    }
                    tableData.add(tableRow);
                }
                count = getCount(searchText, filterValue);
            }

            ArrayList tableViewData = new ArrayList();
            if(columnList!=null) {
                for(int i = 0; i < columnList.size(); i++) {
                    Properties prop = columnList.get(i);
                    HashMap tableRow = new HashMap();
                    // The value is stored under the unique column name plus "Val", matching the
                    // renamed unique column set at the end of this method.
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName + "Val", prop.getProperty(columnName));
                    String displaycolumnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                    for(int index=0;index<columns.size();index++) {
                        // The display name is derived from the unique column's value, not from the
                        // display column's own value.
                        String osName = prop.getProperty(columnName);
                        String displayName =  osName;
                        // Turns the first colon into " - " and then drops the first star, so
                        // "Windows:Server*" becomes "Windows - Server".
                        if(osName.contains(":")){
                            displayName = osName.substring(0,osName.indexOf(":"))+" - "+osName.substring(osName.indexOf(":")+1);
                        }
                        if(osName.contains("*")){
                            displayName = displayName.substring(0,displayName.indexOf("*"))+displayName.substring(displayName.indexOf("*")+1);
                        }
                        tableRow.put(displaycolumnName, displayName);
                    }
                    tableViewData.add(tableRow);
                }
            }
            // Appends "Val" to the unique column name so it matches the keys written into the view
            // rows; this must follow both loops, which read the original name.
            uniqueColumnMap.put("COLUMN_NAME",((String)uniqueColumnMap.get("COLUMN_NAME"))+"Val");
            popupTableModel.setUniqueColumnMap(uniqueColumnMap);
            popupTableModel.setTableData(tableData);
            popupTableModel.setTableViewData(tableViewData);
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts names matching the pattern with the same filters as osDetails, so the total fits the
     * paged rows. A filter value of "server" (case ignored) compares OS_TYPE to that value, any
     * other non-empty filter compares OS_TYPE to null, and an empty filter adds no type condition.
     */
    private int getCount(String searchText, String filterValue) {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMOSConfiguration"));
        if(searchText != null) {
            Criteria criteria = new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_NAME"),searchText,2);
            if(!filterValue.equals("")) {
                if(filterValue.equalsIgnoreCase("server")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"), filterValue, 0));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"), null, 0));
                }
            }
            selectQuery.setCriteria(criteria);
        }
        Column col = Column.getColumn("ADSMOSConfiguration", "OS_NAME");
        selectQuery.addSelectColumn(col.count());
        return DBUtil.getCount(selectQuery);
    }

    /**
     * Returns one Properties per matching row with all columns. Paging and the OS_ID sort apply
     * only when startIndex is not -1; with -1 every match is returned.
     */
    private ArrayList<Properties> osDetails(String searchText, String filterValue, int startIndex, int numOfObjects) throws Exception {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMOSConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        if(searchText != null) {
            Criteria criteria = new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_NAME"),searchText,2);
            if(!filterValue.equals("")) {
                if(filterValue.equalsIgnoreCase("server")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"), filterValue, 0));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"), null, 0));
                }
            }
            selectQuery.setCriteria(criteria);
        }
        if(startIndex != -1) {
            selectQuery.setRange(new Range(startIndex, numOfObjects));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMOSConfiguration", "OS_ID"), true));
        }
        DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
        return CommonUtil.getList(dataObj, "ADSMOSConfiguration");
    }
}
