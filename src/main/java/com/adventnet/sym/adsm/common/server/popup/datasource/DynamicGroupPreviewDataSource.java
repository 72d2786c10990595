/*
 * Builds the paged preview table for a dynamic group popup. On the popup's opening request,
 * setDataModel turns the request's LDAP query, filter and report inputs into a search string. It
 * then resolves the matching member GUIDs through DynamicGroupListener, maps them to UNIQUE_IDs
 * through ObjectUVHCache and stores them in a per-session table named from the session id; later page or
 * search requests only read that table. Reads join the table to the user, group, computer and
 * contact detail tables, and the count and the page share the same joins and search criteria. init
 * must run before setDataModel because it sets pdmObject and authObject, which the column lookup
 * and fillTable use.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.DynamicGroupListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class identifies the UNIQUE_IDs of members of a dynamic group and creates a temporary table to store it
 * The table name is DGPTT_<session id>
 * which keeps the temporary table maintained in session for browser bound dynamic groups will be kept unique
 * It returns a list of properties
 * Properties properties used in returing the result set are 'DISTINGUISHED_NAME', 'FULL_NAME', 'OBJECT_TYPE'
 */
public class DynamicGroupPreviewDataSource implements FillDataModel
{
    /**
     * Id of the popup data model; init replaces the constructor's value with the request's id.
     */
    private Long pdmId;
    /**
     * Popup data model looked up in init; it supplies the module name for the column view and the
     * single or multiple selection flag.
     */
    private PopupDataModel pdmObject;
    /**
     * Caller's auth object from the request; fillTable passes it, and its login id, to
     * DynamicGroupListener.
     */
    private ADMPAuthObject authObject;
    /**
     * Set in setDataModel when templateCategoryId equals 7 and handed to DynamicGroupListener in
     * fillTable; it holds the value from the latest request on this instance.
     */
    private boolean isFromCreation = false;
    /**
     * Copied from the isWorkflow input on every setDataModel call and applied to the listener
     * before it searches.
     */
    private boolean isWorkFlow = false;
    
    public DynamicGroupPreviewDataSource()
    {
        this.pdmId = 1l;
        this.pdmObject = null;
    }

    public void init(PopupReqParams popupReqParams)
    {
        this.pdmId = popupReqParams.getPDMId();
        this.authObject = popupReqParams.getAuthObject();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }
    
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
    {
        // init runs first so pdmObject and authObject are current before setDataModel uses them.
        this.init(popupReqParams);
        try
        {
        	setDataModel(popupReqParams,iDataModel);
        }
        catch(Exception e)
        {
            // setDataModel already catches its own failures, so this only prints anything else,
            // and the data model keeps whatever was set before the failure.
            e.printStackTrace();
        }
    }

    public void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
    {
        // The cast assumes the caller passes a PopupTableDataModel; any other model throws
        // ClassCastException, which the catch below only prints.
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        try
        {
            Long loginId = popupReqParams.getLoginId();
            AdventNetResourceBundle rb = popupReqParams.getRb();
            String searchTxt = popupReqParams.getSearchTxt();
            // range is the page size and startIndex its offset; a startIndex of -1 makes
            // getResultList return every row.
            int range = popupReqParams.getRange();
            int startIndex = popupReqParams.getStartingIndex();

            JSONObject inputParams = popupReqParams.getInputParamsMap();
            long templateCategoryId = inputParams.getLong("templateCategoryId");
            isFromCreation = (templateCategoryId == 7); 
            isWorkFlow = inputParams.getBoolean("isWorkflow");
            // The session id gives one table per browser session, which
            // DynamicGroupHandler.deletePreviewTempTable drops under the same name.
            String tempTableName = "DGPTT_"+popupReqParams.getSessionId();
            // Without a groupScope entry the scope defaults to "global", which fillTable turns
            // into a group type bit.
            String groupScope = inputParams.has("groupScope")? inputParams.getString("groupScope"):"global";
            //For each browser bound dynamic group, a different table should be used. 

            if(popupReqParams.getIsPopupOpeningAction())      //fillTable will be called only if the popup opens, not on page changes
            {
                // These inputs are read only when the popup opens, so paging and search requests
                // need not send them.
                String domainName = inputParams.getString("domainName");
                JSONObject includeDetails = inputParams.getJSONObject("includeDetails");
                JSONObject excludeDetails = inputParams.getJSONObject("excludeDetails");
                JSONArray filterDetails = inputParams.getJSONArray("ldapFilterDetails");
                JSONObject ldapQueries = inputParams.getJSONObject("ldapQueries");
                JSONArray reportDataList = inputParams.getJSONArray("reportDataList");
                // getSearchString takes a list of domains and a config object, so the single
                // domain and the report data list are wrapped here.
                ArrayList<String> domainList = new ArrayList<String>(); domainList.add(domainName);
                JSONObject rfConfig = new JSONObject();rfConfig.put("reportDataList",reportDataList);
                String searchString = CustomReportUtil.getSearchString(ldapQueries, filterDetails, rfConfig, domainList, loginId, rb, excludeDetails, includeDetails);
                
                // Must run before fillTable: an existing table is emptied so members from an
                // earlier preview in the same tab do not remain.
                createTempTable(tempTableName);   //Temporary table will either be created or truncated.  
                fillTable(tempTableName, domainName, searchString, groupScope);
            }

            //Column List
            Long cvId=ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            // The view id is resolved for the module under the admin login, while the column list
            // itself is fetched for the current login.
            ArrayList totalColumns = ColumnConfiguration.getViewColumnList(cvId, loginId);
            popupTableModel.setColumnList(totalColumns);

            for(int i = 0; i < totalColumns.size(); i++)
            {
                HashMap map = (HashMap)totalColumns.get(i);
                // The unique value and unique display columns are recorded separately; if several
                // columns carry the same flag, the last one set wins.
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn)
                    popupTableModel.setUniqueColumnMap(map);
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn)
                    popupTableModel.setUniqueDisplayColumnMap(map);
            }

            //Get results
            ArrayList<Properties> resultList = this.getResultList(tempTableName, searchTxt, startIndex, range, rb);
            // Counted with the same search text so the total matches what paging over
            // getResultList can reach, regardless of startIndex and range.
            int totalCount = this.getResultCount(tempTableName, searchTxt);

            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
            ArrayList tableData = new ArrayList();
            Properties prop;
            if(resultList.size() > 0)
            {
                for(int i = 0; i < resultList.size(); i++)
                {
                    prop = resultList.get(i);
                    HashMap tableRow = new HashMap();
                    // Each row first gets the unique and unique display columns, then every view
                    // column; a column other than DISTINGUISHED_NAME, FULL_NAME and OBJECT_TYPE
                    // gets null, since the result Properties hold only these keys.
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnName));

                    columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.put(columnName, prop.get(columnName));

                    for(int j = 0; j < totalColumns.size(); j++)
                    {
                        HashMap mapDetails = (HashMap)totalColumns.get(j);
                        columnName = (String)mapDetails.get("COLUMN_NAME");
                        tableRow.put(columnName, prop.get(columnName));
                    }

                    tableData.add(tableRow);
                }
            }

            // The same list is set as both view data and table data; with no results both are
            // empty and the count is 0.
            popupTableModel.setTableViewData(tableData);
            popupTableModel.setTotalResultCount(totalCount);
            popupTableModel.setTableData(tableData);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Selects the temp table's UNIQUE_ID plus the aliased ids and DNs of the four detail tables,
     * optionally filtered and paged. Each detail row becomes Properties with DISTINGUISHED_NAME, a
     * FULL_NAME taken from the DN, and a localized OBJECT_TYPE.
     */
    private ArrayList<Properties> getResultList(String tempTableName, String searchTxt, int startIndex, int range, AdventNetResourceBundle rb) throws Exception
    {
    	Table table = Table.getTable(tempTableName);
        SelectQuery query = new SelectQueryImpl(table);
        query.addSelectColumn(Column.getColumn(tempTableName, "UNIQUE_ID"));
        addBaseTableJoins(tempTableName, query);
        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID", "USER_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID", "GROUP_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID", "COMPUTER_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID", "CONTACT_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME", "USER_DISTINGUISHED_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", "GROUP_DISTINGUISHED_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME", "COMPUTER_DISTINGUISHED_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME", "CONTACT_DISTINGUISHED_NAME"));

        if(!searchTxt.isEmpty())
        {
            Criteria searchCriteria = getSearchCriteria(searchTxt);
            query.setCriteria(searchCriteria);
        }

        // Sorting by UNIQUE_ID before the range is applied keeps the page boundaries the same
        // between requests, e.g. a range of 25 asks for at most 25 ids from startIndex in that
        // order.
        query.addSortColumn(new SortColumn(tempTableName, "UNIQUE_ID", true));
        if(startIndex!=-1)
        {
            query.setRange(new Range(startIndex,range));
        }

        ArrayList<Properties> resultList = new ArrayList<Properties>();
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if(!dataObject.isEmpty())
        {
            // Rows are gathered table by table, so the list holds all users, then groups,
            // computers and contacts; the UNIQUE_ID order within a page is not kept across types.
            Iterator it = dataObject.getRows("ADSMUserGeneralDetails");
            while(it.hasNext())
            {
                Row row =(Row)it.next();
                Properties prop = new Properties();
                String dn = (String)row.get("DISTINGUISHED_NAME");
                String name = StrUtil.getNameFromDN(dn);
                prop.put("DISTINGUISHED_NAME", dn);
                prop.put("FULL_NAME", name);

                // Only the resource key differs between the four loops; each sets the object type
                // label shown for that table's rows.
                String objectType = rb.getString("admp.common.attrib_disp_name.user");
                prop.put("OBJECT_TYPE",objectType);
                resultList.add(prop);
            }

            it = dataObject.getRows("ADSMGroupGeneralDetails");
            while(it.hasNext())
            {
                Row row =(Row)it.next();
                Properties prop = new Properties();
                String dn = (String)row.get("DISTINGUISHED_NAME");
                String name = StrUtil.getNameFromDN(dn);
                prop.put("DISTINGUISHED_NAME", dn);
                prop.put("FULL_NAME", name);

                String objectType = rb.getString("admp.common.attrib_disp_name.group");
                prop.put("OBJECT_TYPE",objectType);
                resultList.add(prop);
            }

            it = dataObject.getRows("ADSMComputerGeneralDetails");
            while(it.hasNext())
            {
                Row row =(Row)it.next();
                Properties prop = new Properties();
                String dn = (String)row.get("DISTINGUISHED_NAME");
                String name = StrUtil.getNameFromDN(dn);
                prop.put("DISTINGUISHED_NAME", dn);
                prop.put("FULL_NAME", name);

                String objectType = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_computer");
                prop.put("OBJECT_TYPE",objectType);
                resultList.add(prop);
            }

            it = dataObject.getRows("ADSMContactGeneralDetails");
            while(it.hasNext())
            {
                Row row =(Row)it.next();
                Properties prop = new Properties();
                String dn = (String)row.get("DISTINGUISHED_NAME");
                String name = StrUtil.getNameFromDN(dn);
                prop.put("DISTINGUISHED_NAME", dn);
                prop.put("FULL_NAME", name);

                String objectType = rb.getString("admp.mgmt.fc_layout_title.text_contact");
                prop.put("OBJECT_TYPE",objectType);
                resultList.add(prop);
            }
        }
        return resultList;
    }
    
    /**
     * Counts rows of the temp table under the same joins and search criteria as getResultList,
     * without sorting or range; DBUtil.getCount runs the query.
     */
    private int getResultCount(String tempTableName, String searchTxt)
    {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
        query.addSelectColumn(Column.getColumn(null, "*").count());
        addBaseTableJoins(tempTableName, query);
        if(!searchTxt.isEmpty())
        {
            Criteria searchCriteria = getSearchCriteria(searchTxt);
            query.setCriteria(searchCriteria);
        }
        return DBUtil.getCount(query);
    }

    /**
     * Runs the dynamic group search for the given scope and domain, then stores one row for each
     * resulting GUID that ObjectUVHCache knows. GUIDs without a cached UNIQUE_ID are skipped, and
     * all rows are written in one update.
     */
    private void fillTable(String tempTableName,String domainName, String totalString,String groupScope) throws Exception 
    {
    	Persistence persistence = CommonUtil.getPersistence();
    	DataObject dataObject=persistence.constructDataObject();
    	ObjectUVHCache uvhCache= ObjectUVHCache.getInstance();
    	// The scope's type bit is cast to long for the listener constructor.
    	Long groupType = (long)GroupHandler.getGroupTypeBit(groupScope);
    	DynamicGroupListener dynamicGroupListener = new DynamicGroupListener(groupType, domainName, authObject, isFromCreation);
    	dynamicGroupListener.setIsWorkFlow(isWorkFlow);
    	dynamicGroupListener.getMembersFromSearchString(totalString, authObject.getLoginId());
    	// getMembersFromSearchString fills newMemberGuidSet, so this read must follow that call;
    	// because it is a set, it holds each GUID once.
    	HashSet<String> resultantGuids = dynamicGroupListener.newMemberGuidSet;

    	for(String guid : resultantGuids)
    	{
    		Row row=new Row(tempTableName);
    		Long uniqueId= uvhCache.getUniqueId(guid);
    		if(uniqueId != null) {
        		row.set("UNIQUE_ID",uniqueId);
        		dataObject.addRow(row);
    		}
    	}
    	// An empty GUID set gives an empty data object, so the table emptied by createTempTable
    	// stays without rows.
    	persistence.update(dataObject);
    }
    
    private void createTempTable(String tempTableName) throws Exception
    {
        // The metadata registry decides the path: with no definition the table is built; otherwise
        // all its rows are deleted.
        TableDefinition tempTableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
        Persistence persistence = CommonUtil.getPersistence();
        if(tempTableDef == null)
        {
            tempTableDef = getPreviewTableDefinition(tempTableName);
            // Created in the "adsm" module with the single-column definition from
            // getPreviewTableDefinition.
            persistence.createTable("adsm", tempTableDef);
        }
        else
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tempTableName);
            DataAccess.delete(deleteQuery);
        }
    
    }
    /**
     * The table has only a non-null BIGINT UNIQUE_ID column, which is also its primary key, named
     * after the table (e.g. DGPTT_3_PK), so each UNIQUE_ID can be stored once.
     */
    private TableDefinition getPreviewTableDefinition(String tempTableName)
    {
        TableDefinition tableDef =  new TableDefinition();
        tableDef.setTableName(tempTableName);

        ColumnDefinition tempColDef = new ColumnDefinition();
        tempColDef.setColumnName("UNIQUE_ID");
        tempColDef.setDescription("UNIQUE_ID");
        tempColDef.setDataType("BIGINT");
        tempColDef.setNullable(false);
        tableDef.addColumnDefinition(tempColDef);

        PrimaryKeyDefinition pkDef =  new PrimaryKeyDefinition();
        pkDef.setName(tempTableName + "_PK");
        pkDef.addColumnName("UNIQUE_ID");
        pkDef.setTableName(tempTableName);
        tableDef.setPrimaryKey(pkDef);

        return tableDef;
    }

    /**
     * Builds an OR over the four name columns, so a row matches if its user or contact FULL_NAME,
     * group GROUP_NAME or computer COMPUTER_NAME fits the pattern; each Criteria uses comparator
     * 2.
     */
    public static Criteria getSearchCriteria(String searchText)
    {
        // Each backslash is doubled before the text is wrapped in asterisks, e.g. a\b becomes
        // *a\\b*; an empty text stays empty, with no asterisks.
        searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
        if(!searchText.equals(""))
        {
            searchText = "*" + searchText + "*";
        }

        Column userSearchCol = new Column("ADSMUserGeneralDetails","FULL_NAME");
        Column groupSearchCol = new Column("ADSMGroupGeneralDetails", "GROUP_NAME");
        Column computerSearchCol = new Column("ADSMComputerGeneralDetails", "COMPUTER_NAME");
        Column contactSearchCol = new Column("ADSMContactGeneralDetails","FULL_NAME");

        Criteria userSearchCriteria = new Criteria(userSearchCol, searchText, 2);
        Criteria groupSearchCriteria = new Criteria(groupSearchCol, searchText, 2);
        Criteria computerSearchCriteria = new Criteria(computerSearchCol, searchText, 2);
        Criteria contactSearchCriteria = new Criteria(contactSearchCol, searchText, 2);

        return ((userSearchCriteria).or(groupSearchCriteria)).or(computerSearchCriteria).or(contactSearchCriteria);
    }

    /**
     * Joins the temp table's UNIQUE_ID to each of the four detail tables with join type 1;
     * getResultList and getResultCount both call it, so their row sets agree.
     */
    public static void addBaseTableJoins(String tempTableName, SelectQuery query)
    {
        query.addJoin(new Join(tempTableName, "ADSMUserGeneralDetails", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1));
        query.addJoin(new Join(tempTableName, "ADSMGroupGeneralDetails", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1));
        query.addJoin(new Join(tempTableName, "ADSMComputerGeneralDetails", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1));
        query.addJoin(new Join(tempTableName, "ADSMContactGeneralDetails", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1));
    }
    
    /**
     * Left empty: this source fills only table data models, and the tree, add/remove and search
     * variants do nothing.
     */
    public void fillTreeDataModel(PopupReqParams popupreqparams,
            DataModel idataModel) {
    }
    
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
            DataModel idataModel) {
    }
    
    public void fillSearchDataModel(PopupReqParams popupreqparams,
            DataModel idataModel) {
    }

}
