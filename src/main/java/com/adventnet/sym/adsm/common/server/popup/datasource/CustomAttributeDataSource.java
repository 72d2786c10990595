/*
 * Fills a popup table with the custom attribute schema entries stored in
 * ADSMAttributeSchemaDetails. fillTableDataModel first calls init to load the request and its
 * popup data model, then reads the column configuration and, if asked, refreshes each domain's
 * attribute schema. It then builds a filter through getCriteria. That filter goes to both
 * getCustomAttributesCount, for the total, and getCustomAttributesList, for the current page, so
 * the count and the rows apply the same exclusions. The tree, add-remove and search fill methods
 * have no body here.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CustomAttributeDataSource implements FillDataModel {

    /**
     * Per-request state set by init; getCriteria reads popupReqParams and pdmObject from these
     * fields rather than from parameters, so init must run before it.
     */
    private Long pdmId = 1L;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;  

    @SuppressWarnings("unchecked")
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        Connection connection = null;
        DataSet dataSet = null;
        // Must come first: pdmObject, used just below for the module name, and the fields that
        // getCriteria reads are set here.
        init(popupReqParams);
        try {
            // The view is looked up under the admin login id, so every user gets the same
            // configured columns whatever login the request carries.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);            
            ArrayList column = null;
            Long loginId = popupReqParams.getLoginId();            
            column = ColumnConfiguration.getViewColumnList(cvId);
            popupTableModel.setColumnList(column);
            ArrayList totalColumn = null;
            totalColumn = ColumnConfiguration.getTotalColumnList(cvId);    
            
            // Scans all configured columns, not only the visible ones, so the unique-value and
            // unique-display column maps are set even when those columns are hidden.
            for(int k=0; k < totalColumn.size(); k++) {
                HashMap map = null;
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
            
            column = new ArrayList();       
            column = popupTableModel.getColumnList();            
            
            ArrayList<String> columnNames = new ArrayList<String>();
            for(HashMap columnMap:(ArrayList<HashMap>)totalColumn){
            columnNames.add((String)columnMap.get("COLUMN_NAME")); 
            }       
            
            
            // When the refresh flag is "true" in any case, the attribute schema of every
            // configured domain is reloaded before the query runs; a missing DOMAIN_NAME falls
            // back to the domain's default naming context.
            ArrayList domainList = DomainUtil.getDomainList();            
            for (int i = 0; i < domainList.size(); i++) {
                Properties domainProp = (Properties) domainList.get(i);
                String domainName = (String) domainProp.get("DOMAIN_NAME");
                Properties domainProperties = DomainUtil.getDomainProperties(domainName);                
                String domainDN = (String) domainProperties.get("DEFAULT_NAMING_CONTEXT");
                if (domainName == null) {
                    domainName = domainDN;
                }                
                if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"AttributeSchema"}, true);                    
                }
            } 
            
            // Get table data by getting the filter criteria
            Criteria criteria = getCriteria(column);
            // The count and the page query get the same criteria, so the total reflects the same
            // search and type filter as the rows.
            int count = getCustomAttributesCount(criteria);
            // The full column list is passed so every configured column is selected; the page
            // starts at the request's starting index and uses its range as the page size.
            DataObject dataObj = getCustomAttributesList(popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), totalColumn);
            if (dataObj != null) {
                popupTableModel.setTableDataWithDO(dataObj, "ADSMAttributeSchemaDetails");
            }
            // If the page came back empty or could not be read, the total is reported as zero so
            // the table does not show a count with no rows; for example, a count of 12 with an
            // empty page becomes 0.
            if(dataObj == null || dataObj.isEmpty()){
                if(count!=0){
                    count= 0;
                }
            }
            popupTableModel.setTotalResultCount(count);            
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {

    }

    @SuppressWarnings("unchecked")
    protected Criteria getCriteria(ArrayList column) {
        Criteria crit = null;
        try {
            
            // The type filter applies only when a filter value is given; recognized labels such as
            // "Integer" are mapped to the key stored in DATA_TYPE and matched with LIKE.
            if (!popupReqParams.getFilterValue().equals("")) {                
                Criteria filterCriteria = null;
                String filterText = popupReqParams.getFilterValue();
                String filtervalue = "";
                    if (filterText.equalsIgnoreCase("Unicode String")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string";                        
                    } else if (filterText.equalsIgnoreCase("Integer")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer";                        
                    } else if (filterText.equalsIgnoreCase("Large Integer")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer";                        
                    } else if (filterText.equalsIgnoreCase("Boolean")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean";                       
                    } else if (filterText.equalsIgnoreCase("Multivalue")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string";                       
                    } else if (filterText.equalsIgnoreCase("UTC Coded Time")) {
                        filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time";                        
                    }                   
                    filterCriteria = new Criteria(Column.getColumn("ADSMAttributeSchemaDetails", "DATA_TYPE"), filtervalue, QueryConstants.LIKE);                    
                    crit = filterCriteria;
            }
            
            // Search is applied only if the popup's menu offers SEARCH or SEARCH_OR_CUSTOM_ADD,
            // and only against ATTRIBUTE_NAME.
            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)
                    || pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD)) {
                String tableName = "ADSMAttributeSchemaDetails";
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();                
                if (searchText != null && !searchText.equals("")) {
                    // escape backslashes before building the pattern
                    searchText = (searchText).replaceAll("\\\\", "\\\\\\\\");
                    searchText = "*" + searchText + "*";
                    columnSearchCriteria = new Criteria(Column.getColumn(tableName, "ATTRIBUTE_NAME"), searchText, QueryConstants.LIKE, false); // case insensitive search
                                           
                    // When a type filter exists, the name search is ANDed to it, so a row must
                    // match both.
                    if (crit == null) {
                        crit = columnSearchCriteria;
                    } else {
                        crit = crit.and(columnSearchCriteria);                    
                    }
                }
            }
            
        } catch (Exception e) {
            // On any exception the criteria built so far is returned, possibly null, and both
            // query methods treat null as no extra filter.
            e.printStackTrace();
        }
        return crit;
    }
    
    @SuppressWarnings("unchecked")
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();        
        // The data model is fetched from the popup selection registered for this popup id and
        // login, using the PDM id from the request.
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
        
    }
    
    /**
     * This method is used to retrieve the Custom Attribute Count
     * 
     * @param inputCrit
     *            The input criteria.
     * 
     * @return An Integer value denoting the no of records
     * 
     */
    @SuppressWarnings("unchecked")
    public static Integer getCustomAttributesCount(Criteria inputCrit) {
        // Returns 0 if the query fails, because the exception is caught and this starting value is
        // kept.
        Integer count = 0;
        try {
           
            String tableName = "ADSMAttributeSchemaDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // Counting distinct ATTRIBUTE_NAME values matches getCustomAttributesList, which
            // returns one row per name, so a name with three schema rows counts once.
            Column distColumn = (Column.getColumn(tableName, "ATTRIBUTE_NAME")).distinct();
            // These base exclusions are shared with the list query: default and defunct
            // attributes, and rows whose SYSTEM_FLAGS equals 29, are left out; the caller's
            // criteria is added on top with AND.
            Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT"), false, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName,
                    "IS_DEFUNCT"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "SYSTEM_FLAGS"), 29, QueryConstants.NOT_EQUAL));
            if (inputCrit != null) {
                crit = crit.and(inputCrit);
            }
            query.setCriteria(crit);
            query.addSelectColumn(distColumn.count());
            count = DBUtil.getCount(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Retrieves the latest schema entry of each custom attribute.
     * 
     * @param startIndex
     * @param numOfObjects
     * @param criteria
     * @param colName
     * @param isAscDesc
     * @param totalColumns
     * @return the matching rows, or null on failure
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static DataObject getCustomAttributesList(int startIndex, int numOfObjects, Criteria criteria, String colName, boolean isAscDesc, ArrayList totalColumns)  throws Exception {
        // Sorting falls back to ATTRIBUTE_NAME when no sort column is requested or the requested
        // one is empty.
        String sortColumn = "ATTRIBUTE_NAME";
        if (colName != null && !colName.isEmpty()) {
            sortColumn = colName;
        }
        DataObject dataObj = null;
        try {
           
            String tableName = "ADSMAttributeSchemaDetails";
            // The subquery takes the highest UNIQUE_ID for each ATTRIBUTE_NAME, and the outer IN
            // criteria then keeps only that row per name; for example, rows with ids 4 and 9 for
            // the same name leave just id 9.
            SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
            Column maxCount = Column.getColumn(tableName, "UNIQUE_ID").maximum();
            subquery.addSelectColumn(maxCount);
            ArrayList list = new ArrayList();
            list.add(Column.getColumn(tableName, "ATTRIBUTE_NAME"));
            GroupByClause gpc = new GroupByClause(list);
            subquery.setGroupByClause(gpc);
            Column derivedColumn = new DerivedColumn("DerivedColAlias", subquery);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSortColumn(new SortColumn(tableName, sortColumn, isAscDesc));
            // The select columns come from the COLUMN_NAME of each configuration map, all read
            // from ADSMAttributeSchemaDetails.
            for(int i = 0; i<totalColumns.size(); i++) {
                HashMap map = (HashMap) totalColumns.get(i);
                query.addSelectColumn(Column.getColumn(tableName, (String) map.get("COLUMN_NAME")));
            }
            Criteria crit = new Criteria(new Column(tableName,"UNIQUE_ID"), derivedColumn,QueryConstants.IN);
            crit = crit.and(new Criteria(new Column(tableName,"IS_DEFAULT"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_DEFUNCT"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "SYSTEM_FLAGS"),29, QueryConstants.NOT_EQUAL));
           // The caller's criteria is ANDed with the base exclusions; without one, only the
           // exclusions apply.
           if (criteria != null) {
                criteria = criteria.and(crit);
                query.setCriteria(criteria);
            } else {
                query.setCriteria(crit);
            }

            // A start index of -1 turns paging off and fetches every matching row.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            // Failures are printed and null is returned instead of being thrown to the caller.
            e.printStackTrace();
        }
        return dataObj;
    }
}
