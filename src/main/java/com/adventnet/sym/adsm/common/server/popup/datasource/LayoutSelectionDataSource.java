/*
 * Fills a popup table with layout rows from the FcLayout table for one domain and template
 * category, one page at a time and sorted by layout name. fillTableDataModel first loads the
 * popup's PDM through init. It then reads the admin custom view's columns to mark the unique value
 * and display columns and to find where the group category value sits in each row. Next it builds
 * one criteria that serves both the page query and the distinct count in getLayoutsCount. The
 * allowed layout ids come from getAuthorizedLayoutsWithRules, which keeps only authorized layouts
 * that also have a row in FcRulesToLayoutsMapping. After loading, the group category id in every
 * row is replaced by its name.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LayoutSelectionDataSource implements FillDataModel {

    /**
     * The pdmId, pdmObject and popupReqParams fields are overwritten by init on every
     * fillTableDataModel call; pdmObject must be set by init before any method reads it.
     */
    private Long pdmId = 1L;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * Looks up the popup selection for this popup and login in the shared PopupSingleton and takes
     * the PDM for the request's PDM id.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        Connection connection = null;
        DataSet dataSet = null;
        init(popupReqParams);
        try {
                // Columns always come from the admin login's custom view for the module, so the
                // columns are the same for every login.
                Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);

                popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
                // Slot of the group category value inside each table row; it is set in the loop
                // and used when rows are rewritten after the query.
                int index=-1;

                for(int k = 0; k < totalColumn.size(); k++) {
                    HashMap map = (HashMap) totalColumn.get(k);

                    Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                    if (isUniqueColumn) {
                        popupTableModel.setUniqueColumnMap(map);
                    }
                    Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                    if (isUniqueDisplayColumn) {
                        popupTableModel.setUniqueDisplayColumnMap(map);
                    }
                    // The row slot is the column's position plus 2; for example, a group category
                    // column at position 3 of the total list is read from slot 5 of each row.
                    if(map.get("COLUMN_ID").equals(FcExecuteActionConstants.TEMPLATE_GROUP_CATEGORY_COLUMN_ID)) {
                        index = k + 2;
                    }
                }
                popupTableModel.getColumnList();
                String searchTxt = popupReqParams.getSearchTxt();                
                Long loginId = popupReqParams.getLoginId();
                JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
                String domainName = inputParamsMap.getString("domainName");
                // The category from the input JSON is the default, and a non-zero category on the
                // request params overrides it; for example, JSON 4 with request 7 gives 7, while
                // request 0 keeps 4.
                Long templateCategoryId = Long.valueOf(inputParamsMap.get("templateCategoryId").toString());
                if(popupReqParams.getTemplateCategoryId().compareTo(0L)!=0){
                    templateCategoryId=popupReqParams.getTemplateCategoryId();
                }
                String layoutId = inputParamsMap.get("layoutId").toString();
                int startIndex = popupReqParams.getStartingIndex();
                int range = popupReqParams.getRange();
                Criteria crit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), domainName, 0);
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"),templateCategoryId, 0));
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 1));
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
                // An extra LAYOUT_ID criterion is added only when the input carries a non-empty
                // layoutId; a value that is not numeric makes Long.valueOf throw, which ends in
                // the catch below.
                if(layoutId != null && !layoutId.equalsIgnoreCase("")){
                    crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), Long.valueOf(layoutId), 1));
                }
                // The result is always an array, possibly empty, and the id criterion below limits
                // rows to these ids.
                Long[] layoutIds = getAuthorizedLayoutsWithRules(templateCategoryId, loginId);

                crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
                Join join = null;
                // Only when there is search text does the query join FcTemplateGroupCategory, so
                // the text can match either the group category name or the layout name.
                if (searchTxt != null && !searchTxt.equals("")) {
                    searchTxt = EscapeUtil.getEscapedOuDNStr(searchTxt);
                    join = new Join("FcLayout", "FcTemplateGroupCategory", new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, 2);

                    // The escaped text is wrapped in * wildcards; for example, HR becomes *HR*.
                    searchTxt = "*" + searchTxt + "*";
                    Criteria searchCriteria = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"), searchTxt, 2, false);
                    searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchTxt, 2, false));
                    crit = crit.and(searchCriteria);
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
                query.setCriteria(crit);
                if(join != null) {
                    query.addJoin(join);
                }
                query.addSortColumn(new SortColumn("FcLayout","LAYOUT_NAME",true));
                query.addSelectColumn(Column.getColumn("FcLayout", "*"));
                // Rows are paged from startIndex for range rows. The count below uses the same
                // criteria and join but no range, so the total covers every match and not just
                // this page.
                query.setRange(new Range(startIndex, range));       
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                int count = 0;

                count = getLayoutsCount(crit, join);

                popupTableModel.setTableDataWithDO(dataObj,"FcLayout");                
                popupTableModel.setTotalResultCount(count);
                popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
                List<ArrayList> tableData = popupTableModel.getTableData();
                // Each row keeps its length and column order: the id at the computed slot is
                // removed and its group category name is put back at the same slot.
                for(ArrayList list : tableData) {
                    list.add(index, FcLayoutUtil.getGroupCategoryName((Long)list.remove(index)));
                }

                // The view maps are keyed by column name, so the same id-to-name replacement is
                // applied under the TEMPLATE_GROUP_CATEGORY_ID key.
                List<HashMap> tableviewData = popupTableModel.getTableViewData();
                for(HashMap tableDataMap : tableviewData) {
                    tableDataMap.put("TEMPLATE_GROUP_CATEGORY_ID", FcLayoutUtil.getGroupCategoryName((Long) tableDataMap.get("TEMPLATE_GROUP_CATEGORY_ID")));
                }
        }
        catch(Exception e) {
            // A failure is only printed; the model keeps whatever was set before it, and the
            // caller gets no error.
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {}

    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel) {}

    private Criteria getCriteria(ArrayList column) {
        return null;
    }

    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel) {}

    /**
     * Counts distinct LAYOUT_ID values that match the given criteria and optional join, so a
     * layout matched through several joined rows counts once; returns 0 if the query fails.
     */
    public static int getLayoutsCount(Criteria crit, Join join) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
            query.setCriteria(crit);
            if (join != null) {
                query.addJoin(join);
            }
            Column countColumn = Column.getColumn("FcLayout", "LAYOUT_ID");
            countColumn = countColumn.distinct();
            query.addSelectColumn(countColumn.count());
            count = DBUtil.getCount(query);
        } catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the ids of layouts the login may use in the category that also have at least one row
     * in FcRulesToLayoutsMapping. When the authorization lookup gives null, no id criterion is set
     * and every layout id that has rules is returned.
     */
    public Long[] getAuthorizedLayoutsWithRules(Long templateCategoryId,Long loginId) {
        Long[] layoutIds = null;
        Long[] authLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(templateCategoryId, loginId, "FcHDTtoAllLayoutMapping",
                                "FcHDTtoLayoutMapping", "LOGIN_ID");        
        Connection connection = null;
        DataSet dataSet = null;

        ArrayList<Long> authLayoutsWithRules=new ArrayList();

        try {            
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
            Column column = Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID");
            query.addSelectColumn(column.distinct());
            if(authLayoutIds != null) {
            query.setCriteria(new Criteria(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"), authLayoutIds, 8));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()) {
                // Column 1 is the only selected column, the distinct LAYOUT_ID.
                authLayoutsWithRules.add((Long) dataSet.getValue(1));
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }finally{
            // The dataset and connection are closed even if the query fails, and the ids collected
            // until then are still returned as an array.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        layoutIds=authLayoutsWithRules.toArray(new Long[authLayoutsWithRules.size()]);
        return layoutIds;
    }
}
