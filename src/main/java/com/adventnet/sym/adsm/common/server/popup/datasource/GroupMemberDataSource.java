/*
 * Builds and runs the SQL behind a popup that lists directory objects (groups, computers, contacts
 * and users) for a domain, then fills a paged table model with the rows and a total count. Both
 * entry points first call init to load the popup's data model for the current popup and login.
 * They then derive the domain, search text, OU scope and filters from the request, and pass them
 * to a query builder that makes one SELECT per object table and unions them. sidListQuery returns
 * a single SQL string. sidListQueryList may split the OU restriction into batches and return
 * several strings, whose rows or counts the caller adds together.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectCountInfoCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Popup data source for the member-picker table; only the table model is filled, the tree,
 * add/remove and search models are left untouched.
 */
public class GroupMemberDataSource implements FillDataModel
{
	/**
	 * Starts at 1 but is replaced by the request's PDM id on every init call.
	 */
	private Long pdmId=(long)1; 
	/**
	 * Loaded by init; its module name selects the column view and its single/multiple flag is
	 * copied into the table model.
	 */
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/**
	 * Must run before anything reads pdmObject, because the PDM is looked up from the popup
	 * selection held for this popup id and login id; the three fields are overwritten on every
	 * request.
	 */
	public void init (PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject= PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	/**
	 * Counts matching objects by building one SQL string through sidListQuery and handing it to
	 * CommonUtil.getSidListCount; any exception is printed and 0 is returned.
	 */
	public int getCount(PopupReqParams popupReqParams) {
		int count = 0;
		try {
			init(popupReqParams);
			// The column view is resolved for the admin login id, so the columns used for search
			// here do not depend on who is logged in.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			JSONObject inputParamsMap=popupReqParams.getInputParamsMap();
    		// A missing groupScope becomes "", which matches none of the scope branches in the
    		// query builder, so no group-scope condition is added.
    		String groupScope = inputParamsMap.has("groupScope") ? inputParamsMap.getString("groupScope") : "";
			String selectedDomain=inputParamsMap.getString("selectedDomain");
			String domainName = popupReqParams.getDomainName();
			// When no naming context is known for the request's domain value, that value is taken
			// as the naming context itself and DomainUtil.getDomainName supplies the domain name
			// used from here on.
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			if(defaultNamingContext==null)
			{
				defaultNamingContext = domainName;
				domainName = DomainUtil.getDomainName(domainName);
			}
			boolean isCrossDomain=false;
			// Cross-domain mode (the requested domain differs from the selectedDomain input) makes
			// the builder apply the stricter group-scope conditions.
			if(!domainName.equals(selectedDomain)){
				isCrossDomain=true;
			}
			boolean isExcludeChildOu = false;
			boolean isWorkflowMode = false;
			boolean isExcludeChildFilters=false;
			boolean forRequestCreation=false;
			if(inputParamsMap.has("forRequestCreation"))
			{
				forRequestCreation=inputParamsMap.getBoolean("forRequestCreation");
			}
			if(inputParamsMap.has("isWorkflow"))
			{
				isWorkflowMode=inputParamsMap.getBoolean("isWorkflow");
			}
			String searchTxt = popupReqParams.getSearchTxt();
			// The regex matches one backslash and the replacement writes two, so a search for a\b
			// becomes a\\b before it goes into a pattern.
			searchTxt=searchTxt.replaceAll("\\\\","\\\\\\\\");
			Long loginId = popupReqParams.getLoginId();
			boolean isWFReqCreation=false;
			// Only a requester in workflow mode who is also creating a request switches to the
			// requester OU list; fillTableDataModel does not check forRequestCreation.
			if(isWorkflowMode && WorkFlowUserHandler.isRequester(loginId) && forRequestCreation)
			{
				isWFReqCreation=true;
			}
			
			// Non-empty text is wrapped in * on both sides, e.g. smith becomes *smith*; empty text
			// stays "", which the builder treats the same as "*".
			if(!searchTxt.equals("")){
				searchTxt="*"+searchTxt+"*";
			}
			ArrayList ouList=new ArrayList();
			HashMap ouAndExcludeMap = null;
			// The OU list comes from one of three places: the workflow requester's OUs, the OUs
			// delegated for the role action, or the helpdesk OU list for the login.
			if(isWFReqCreation)
			{
				isExcludeChildOu=WFRequesterUtil.isExcludeChildOu(domainName,loginId);
				ouList=WFRequesterUtil.getOUListDN(domainName, loginId);
			}
			else{
				// OU-based delegation applies only when the system parameter is true and a role
				// action id is set; if no delegated map comes back, ouList stays the empty list
				// created above.
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() !=0L){
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				   if(ouAndExcludeMap != null){
					   ouList = new ArrayList( ouAndExcludeMap.keySet());
					  
				   } 
				}
				else{
					ouList=HelpdeskUtil.getOUList(domainName, loginId);
				}
				// Read only outside requester mode; it decides in getFiltersList whether every
				// selected OU is matched on its own OU only.
				isExcludeChildFilters=popupReqParams.getIsExcludeChildOU();
			}
			
			// Get the selected OU list and the sub OU list information.
			JSONObject selectedList=popupReqParams.getFiltersList();
			
		  	// Get the excluded selected OUs
		  	JSONObject unSelectedList=popupReqParams.getExcludeFiltersList();
		  	
		  	// Turns the selected and excluded OU GUIDs into the two DN lists the builder reads
		  	// from this table.
		  	Hashtable filterDetails=getFiltersList(selectedList,unSelectedList,isExcludeChildFilters);
			// Boolean.valueOf yields false for a missing or non-"true" custom param, so the OU and
			// group restriction is kept by default.
			boolean skipOUandGrpRestriction= Boolean.valueOf(popupReqParams.getCustomParams("skipOUandGrpRestriction"));
			// Start index and range are both 0 here, so the union carries no paging for the count.
			String query = sidListQuery(loginId, domainName, groupScope, searchTxt,isWFReqCreation,0,0, filterDetails,isCrossDomain,ouList,isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(),ColumnConfiguration.getViewColumnList(cvId),ouAndExcludeMap,skipOUandGrpRestriction);
			count = CommonUtil.getSidListCount(query);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}																
		                      
		return count;
	}

	@Override
	public int getCount(PopupReqParams popupReqParams,DataModel iDataModel) {
		return getCount(popupReqParams);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;

		init(popupReqParams);
		
		try {
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			JSONObject inputParamsMap=popupReqParams.getInputParamsMap();
    		String groupScope = inputParamsMap.has("groupScope") ? inputParamsMap.getString("groupScope") : "";
			String selectedDomain=inputParamsMap.getString("selectedDomain");
			// Unlike getCount, the view columns here are fetched for the current login.
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId,popupReqParams.getLoginId()));
			ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId);
			// Every column flagged as the unique value column or unique display column is passed
			// to the matching setter; the row building below reads both maps, so the view is
			// expected to flag one of each.
			for(int k=0;k<totalColumn.size();k++){
				HashMap map=(HashMap)totalColumn.get(k);
				Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			String domainName = popupReqParams.getDomainName();
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			if(defaultNamingContext==null)
			{
				defaultNamingContext = domainName;
				domainName = DomainUtil.getDomainName(domainName);
			}
			boolean isCrossDomain=false;
			if(!domainName.equals(selectedDomain)){
				isCrossDomain=true;
			}
			boolean isExcludeChildOu = false;
			boolean isWorkflowMode = false;
			boolean isExcludeChildFilters=false;
			if(inputParamsMap.has("isWorkflow"))
			{
				isWorkflowMode=inputParamsMap.getBoolean("isWorkflow");
			}
			String searchTxt = popupReqParams.getSearchTxt();
			searchTxt=searchTxt.replaceAll("\\\\","\\\\\\\\");
			Long loginId = popupReqParams.getLoginId();
			boolean isWFReqCreation=false;
			// Any workflow requester gets the requester OU list here, whether or not a request is
			// being created.
			if(isWorkflowMode && WorkFlowUserHandler.isRequester(loginId))
			{
				isWFReqCreation=true;
			}
			
			if(!searchTxt.equals("")){
				searchTxt="*"+searchTxt+"*";
			}
			else{
				// Empty search text becomes "*" so the builder includes all four object tables
				// without a search condition.
				searchTxt="*";
			}
			ArrayList ouList=new ArrayList();
			HashMap ouAndExcludeMap = null;
			if(isWFReqCreation)
			{
				isExcludeChildOu=WFRequesterUtil.isExcludeChildOu(domainName,loginId);
				ouList=WFRequesterUtil.getOUListDN(domainName, loginId);
			}
			else{
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() !=0L){
					ouAndExcludeMap=HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				   if(ouAndExcludeMap != null){
					   ouList = new ArrayList( ouAndExcludeMap.keySet());
				   }
				   else{
					   // When OU-based delegation yields no map, the OU list falls back to the one
					   // already authorised on the request.
					   ouList=popupReqParams.getAuthOUList();
				   }
				}
				else{
					ouList=HelpdeskUtil.getOUList(domainName, loginId);
				}
				isExcludeChildFilters=popupReqParams.getIsExcludeChildOU();
			}

			// A refresh re-reads the user, group, computer and contact data for the domain before
			// the queries are built, so the rows that follow reflect it.
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"User", "Group", "Computer", "CONTACT"});
			}
			
			// Get the selected OU list and the sub OU list information.
			JSONObject selectedList=popupReqParams.getFiltersList();
			
		  	// Get the excluded selected OUs
		  	JSONObject unSelectedList=popupReqParams.getExcludeFiltersList();
		  	
		  	Hashtable filterDetails=getFiltersList(selectedList,unSelectedList,isExcludeChildFilters);
			ArrayList columns = popupTableModel.getColumnList();
			ArrayList<String> additionalColumn = new ArrayList<String>();
			// View columns outside these fixed names are gathered as additional columns and passed
			// to CommonUtil.getMembers with each query.
			String[] columnStringArray = new String[] { "SID_STRING", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME", "SID_IDENTIFIER" };
	    	ArrayList<String> columnsArrayList = new ArrayList<String>();
	    	
	    	for(String val : columnStringArray){
	    		columnsArrayList.add(val);
	    	}
			for(int index=0;index<columns.size();index++)
			{
				HashMap mapDetails = (HashMap) columns.get(index);
				String columnName = (String) mapDetails.get("COLUMN_NAME");
				if (!columnsArrayList.contains(columnName)) {
					additionalColumn.add(columnName);
				}
			}
			boolean skipOUandGrpRestriction= Boolean.valueOf(popupReqParams.getCustomParams("skipOUandGrpRestriction"));
			ArrayList objectList=new ArrayList();
			// The query list may hold several strings when the OU restriction is split into
			// batches; each string carries the same start index and range.
			ArrayList<String> queryList = sidListQueryList(loginId, domainName, groupScope, searchTxt,isWFReqCreation,
					popupReqParams.getStartingIndex(), popupReqParams.getRange(), filterDetails,isCrossDomain,ouList,isExcludeChildOu,popupReqParams.getsortColumn(),popupReqParams.getisAscDesc(),popupTableModel.getColumnList(),ouAndExcludeMap,skipOUandGrpRestriction);
			// Rows from all query strings are appended in order into one list.
			for (String query : queryList)
			{
				objectList.addAll(CommonUtil.getMembers(query, additionalColumn));
				
			}
			HashMap uniqueColumnMap=popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap=popupTableModel.getUniqueDisplayColumnMap();
			// Each tableData row is a list: unique value, unique display value, then one value per
			// view column in view order; e.g. with view columns A and B a row is [unique, display,
			// A, B].
			ArrayList tableData = new ArrayList();
			if(objectList!=null){
				for(int i=0 ; i<objectList.size() ; i++){
					Properties prop=(Properties)objectList.get(i);
				ArrayList tableRow = new ArrayList();
				String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
				tableRow.add(prop.getProperty(columnName));
				columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
				tableRow.add(prop.getProperty(columnName));
				for(int index=0;index<columns.size();index++)
				{
					HashMap mapDetails = (HashMap) columns.get(index);
					columnName = (String) mapDetails.get("COLUMN_NAME");
					tableRow.add(prop.getProperty(columnName));
				}
				tableData.add(tableRow);
				}
			}
			// tableViewData holds the same values as tableData, but each row is a map keyed by
			// column name instead of a positional list.
			ArrayList tableViewData=new ArrayList();
			if(objectList!=null){
				for(int i=0 ; i<objectList.size() ; i++){
					Properties prop=(Properties)objectList.get(i);
					HashMap tableRow=new HashMap();
					String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName,prop.getProperty(columnName));
					columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName,prop.getProperty(columnName));
					for(int index=0;index<columns.size();index++)
					{
						HashMap mapDetails = (HashMap) columns.get(index);
						columnName = (String) mapDetails.get("COLUMN_NAME");
						tableRow.put(columnName,prop.getProperty(columnName));
					}
					tableViewData.add(tableRow);
				}
			}
			popupTableModel.setTableData(tableData);
			popupTableModel.setTableViewData(tableViewData);
			ADMPAuthObject authObject = popupReqParams.getAuthObject();
			ArrayList<String> domainArray=new ArrayList<String> ();
			domainArray.add(domainName);
			// Whether the real total is shown is decided per login for the MemberOf object type in
			// this domain.
			boolean hideTotalCount= ObjectCountInfoCache.getInstance().isTotalCountHidden(authObject.getLoginId(),"MemberOf", domainArray, authObject);
			int count;
			if(!hideTotalCount){
				count=0;
				// With the count shown, the same queries are rebuilt with start and range 0 and
				// the counts of every string are added together.
				ArrayList < String > CountQuery = sidListQueryList(loginId, domainName, groupScope,searchTxt,isWFReqCreation, 0, 0, filterDetails,isCrossDomain,ouList,isExcludeChildOu,popupReqParams.getsortColumn(),popupReqParams.getisAscDesc(),popupTableModel.getColumnList(),ouAndExcludeMap,skipOUandGrpRestriction);
				for (String query : CountQuery)
				{
					count +=CommonUtil.getSidListCount(query);
				}	
			}
			else if(objectList.size() >= popupReqParams.getRange()){
				count=popupReqParams.getStartingIndex()+objectList.size()+1;
			}
			else {
				count=popupReqParams.getStartingIndex()+objectList.size()-1;
			}
			
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setHideTotalCount(hideTotalCount);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch(Exception e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the fill succeeded; both values are handed to DBUtil as they
			// stand.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {}

	/**
	 * Shorter form that calls the full builder with no delegated OU map and with the OU and group
	 * restriction kept.
	 */
	private static String sidListQuery(Long loginId, String domainName, String groupScope,String searchText, boolean isWorkflowMode, int startIndex, int range,Hashtable filterDetails, boolean isCrossDomain, ArrayList ouList, boolean isExcludeChildOu, String sortColumnName,boolean isAscDesc,ArrayList columnList){
		return sidListQuery(loginId, domainName, groupScope, searchText,isWorkflowMode, startIndex, range, filterDetails, isCrossDomain, ouList, isExcludeChildOu, sortColumnName, isAscDesc, null, null, Boolean.FALSE);
	}
	
	/**
	 * Builds one SELECT per object table, adds domain, deletion, group scope, search, OU and
	 * filter conditions, then unions the chosen SELECTs with sort and paging; exceptions are
	 * printed and whatever string was built so far (initially "") is returned.
	 */
	private static String sidListQuery(Long loginId, String domainName, String groupScope,String searchText, boolean isWorkflowMode, int startIndex, int range, Hashtable filterDetails,boolean isCrossDomain, ArrayList ouList, boolean isExcludeChildOu, String sortColumnName,boolean isAscDesc,ArrayList columnList,HashMap ouAndExcludeMap,boolean skipOUandGrpRestriction)
	{
		String queryString = "";
		CommonUtil.getSIDTableName(domainName);
		HashMap seacrhCriteria = new HashMap();
		boolean isobjClassSearchDisabled = false;
		try
		{
		// The four SELECTs expose the same column aliases in the same order (OBJECT_GUID, name,
		// ouname, DISTINGUISHED_NAME, objectClass), which lets their rows be combined in one union
		// and sorted by alias.
		SelectQuery firstQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
		SelectQuery thirdQuery = new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
		SelectQuery secondQuery = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
		SelectQuery fourthQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));

		firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
				"OBJECT_GUID"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "GROUP_NAME", "name"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "OU_NAME", "ouname"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		// Every table starts from the same base: rows of this domain plus a condition on
		// IS_DELETED against 1.
		Criteria firstQueryCriteria = new Criteria(
				Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMGroupGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		// The computer table has no OBJECT_CLASS column selected, so a constant "computer" is
		// selected under the objectClass alias to keep the union's column list aligned.
		Column classColumn = Column.createFunction("DUMMY_COL", new Object[] {"computer"});
		classColumn.setDataType("CHAR");
		classColumn.setColumnAlias("objectClass");
		
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "OBJECT_GUID"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "COMPUTER_NAME", "name"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "OU_NAME", "ouname"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"));
		secondQuery.addSelectColumn(classColumn);
		
		Criteria secondQueryCriteria = new Criteria(
				Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		secondQueryCriteria = secondQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMComputerGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));

		
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OBJECT_GUID"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "FULL_NAME", "name"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OU_NAME", "ouname"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "DISTINGUISHED_NAME"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		Criteria thirdQueryCriteria = new Criteria(
				Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		thirdQueryCriteria = thirdQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMContactGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OBJECT_GUID"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "FULL_NAME", "name"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OU_NAME", "ouname"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		Criteria fourthQueryCriteria = new Criteria(
				Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		fourthQueryCriteria = fourthQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMUserGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		
		// View columns named here are already covered by the base aliases and get no extra select
		// column.
		String[] columnArray = new String[] { "SID_IDENTIFIER", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME"};
    	ArrayList<String> columns = new ArrayList<String>();
    	for(String val : columnArray){
    		columns.add(val);
    	}
		
    	TableDefinition tableDef1 = MetaDataUtil.getTableDefinitionByName("ADSMGroupGeneralDetails");
		TableDefinition tableDef2 = MetaDataUtil.getTableDefinitionByName("ADSMComputerGeneralDetails");
		TableDefinition tableDef3 = MetaDataUtil.getTableDefinitionByName("ADSMContactGeneralDetails");
		TableDefinition tableDef4 = MetaDataUtil.getTableDefinitionByName("ADSMUserGeneralDetails");
		
		// For each other view column, every table adds either its own column under the alias
		// name+"alias" or a constant "NA" placeholder, so all four SELECTs keep the same number of
		// columns.
		for (int index = 0; index < columnList.size(); index++) {
			HashMap mapDetails = (HashMap) columnList.get(index);
			String columnName = (String) mapDetails.get("COLUMN_NAME");
			if (!(columns.contains(columnName))) {
				try {
					// E.g. SAM_ACCOUNT_NAME is selected as SAM_ACCOUNT_NAMEalias, the alias the
					// sort mapping below refers to.
					String temp = columnName + "alias";
					ColumnDefinition colDef1 = tableDef1.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef2 = tableDef2.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef3 = tableDef3.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef4 =tableDef4.getColumnDefinitionByName(columnName);
					if(colDef1 != null)
	                {
						firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", columnName, temp));
	                }
					else {
						// Placeholder for tables lacking the column; all placeholders share the
						// alias TYPE_STRING, while the real columns use their own alias.
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
	                	typeStringCol.setColumnAlias("TYPE_STRING");
	                	firstQuery.addSelectColumn(typeStringCol);
	           		}
					if(colDef2 != null)
					{
						secondQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						secondQuery.addSelectColumn(typeStringCol);
					}
					if(colDef3 != null)
					{
						thirdQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						thirdQuery.addSelectColumn(typeStringCol);
					}
					if(colDef4 != null)
					{
						fourthQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						fourthQuery.addSelectColumn(typeStringCol);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Domain-local scope adds conditions on GROUPTYPE against the builtin domain-local
		// security value, and in cross-domain mode against the domain-local security and
		// distribution values too.
		if (groupScope.equalsIgnoreCase("domainlocal")) {
			firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.GroupPropsConstants.BUILTIN_DOMAIN_LOCAL_SECURITY_LONG_VALUE,1));
			if(isCrossDomain){
				firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.GroupPropsConstants.DOMAIN_LOCAL_SECURITY_LONG_VALUE,1));
				firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.GroupPropsConstants.DOMAIN_LOCAL_DISTRIBUTION_LONG_VALUE,1));
			}
		} else if (groupScope.equals("universal") || (isCrossDomain && !groupScope.equals("global"))) {
			Criteria grpScopeCrit =  new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Domain Local",1);
			grpScopeCrit = grpScopeCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.domain_local", 1));
			grpScopeCrit = grpScopeCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.builtin_local", 1));
			firstQueryCriteria = firstQueryCriteria.and(grpScopeCrit);
			}
		else if(groupScope.equals("global"))
		{
			Criteria grpScopeCrit =  null;
			grpScopeCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Global",0);
			grpScopeCrit = grpScopeCrit.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.global", 0));
			firstQueryCriteria = firstQueryCriteria.and(grpScopeCrit);
		}
		
		// Search conditions are added only for real text; "" and "*" both mean no search
		// condition.
		if (searchText != null && !searchText.equalsIgnoreCase("") && !searchText.equalsIgnoreCase("*")) {
			seacrhCriteria = getSearchCret(columnList,searchText);
			
			if(seacrhCriteria.get("GroupCriteria")!=null)
			{
				firstQueryCriteria = firstQueryCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));					
			}
			if(seacrhCriteria.get("ComputerCriteria")!=null)
			{
				secondQueryCriteria = secondQueryCriteria.and((Criteria)seacrhCriteria.get("ComputerCriteria"));
			}
			if(seacrhCriteria.get("ContactCriteria")!=null)
			{
				thirdQueryCriteria = thirdQueryCriteria.and((Criteria)seacrhCriteria.get("ContactCriteria"));
			}
			if(seacrhCriteria.get("UserCriteria")!=null)
			{
				fourthQueryCriteria = fourthQueryCriteria.and((Criteria)seacrhCriteria.get("UserCriteria"));
			}
			// When the only view column is SID_IDENTIFIER, getSearchCret yields no conditions at
			// all, so this flag keeps all four SELECTs in the result unfiltered by the text.
			if(columnList.size()==1){
				HashMap mapDetails = (HashMap) columnList.get(0);
				String columnName = (String) mapDetails.get("COLUMN_NAME");
				if(columnName.equalsIgnoreCase("SID_IDENTIFIER")){
					isobjClassSearchDisabled = true;
				}
					
			}
			
		}
		// OU scope: with child OUs excluded every table must equal a listed OU; otherwise, unless
		// skipped, the group table gets the workflow, delegated or helpdesk condition and the
		// other tables get a condition built from ouList or from the excluded OUs.
		if (ouList != null) {
			Criteria firstQueryOUCriteria = null;
			Criteria secondQueryOUCriteria = null;
			Criteria thirdQueryOUCriteria = null;
			Criteria fourthQueryOUCriteria = null;
			if (isExcludeChildOu) {
				firstQueryOUCriteria = OUUtil.getOUCriteriaWithEquals(
						"ADSMGroupGeneralDetails", ouList);
				secondQueryOUCriteria = OUUtil.getOUCriteriaWithEquals(
						"ADSMComputerGeneralDetails", ouList);
				thirdQueryOUCriteria = OUUtil.getOUCriteriaWithEquals(
						"ADSMContactGeneralDetails", ouList);
				fourthQueryOUCriteria = OUUtil.getOUCriteriaWithEquals(
						"ADSMUserGeneralDetails", ouList);
				
			} else if (!skipOUandGrpRestriction){
				if (isWorkflowMode) {
					firstQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH(
							"ADSMGroupGeneralDetails", ouList);
				} else {
					if(ouAndExcludeMap!=null){
						String grouptableName = "ADSMGroupGeneralDetails";
						String columnName = "DISTINGUISHED_NAME";
						firstQueryOUCriteria = HelpdeskUtil.getOUCriteria(loginId,
								domainName, grouptableName,columnName, ouList,ouAndExcludeMap);
						secondQueryOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap);
						thirdQueryOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap);
						fourthQueryOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
					}else{
						firstQueryOUCriteria = HelpdeskUtil.getOUCriteria(
							loginId, domainName);}
				}
				// A computer condition set from the delegated map marks the contact and user
				// conditions as set too, so suffix conditions from ouList are built only when no
				// map was used.
				if (secondQueryOUCriteria == null){
				secondQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH(
						"ADSMComputerGeneralDetails", ouList);
				thirdQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH(
						"ADSMContactGeneralDetails", ouList);
				fourthQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH(
						"ADSMUserGeneralDetails", ouList);
				}
			}
			
			// The OU conditions are ANDed into each table's base criteria, whichever branch built
			// them.
			firstQueryCriteria = firstQueryCriteria
					.and(firstQueryOUCriteria);
			secondQueryCriteria = secondQueryCriteria
					.and(secondQueryOUCriteria);
			thirdQueryCriteria = thirdQueryCriteria
					.and(thirdQueryOUCriteria);
			fourthQueryCriteria = fourthQueryCriteria
					.and(fourthQueryOUCriteria);
			
		}
		

		// Filters are the OUs picked in the popup; each is matched either on OU_DN_NAME or on the
		// end of DISTINGUISHED_NAME, depending on whether it sits in the exclude list.
		ArrayList filtersList=(ArrayList)filterDetails.get("filtersList");
		ArrayList excludeFiltersList=(ArrayList)filterDetails.get("excludeFiltersList");

		if(filtersList.size()!=0){
			Criteria firstQueryOUCriteria = null;
			Criteria secondQueryOUCriteria = null;
			Criteria thirdQueryOUCriteria = null;
			Criteria fourthQueryOUCriteria = null;
			for (int i = 0; i < filtersList.size(); i++) {
				String ouDN = (String) filtersList.get(i);
				// The backslash doubling happens before the exclude-list lookup, so the lookup
				// compares the doubled form.
				ouDN=ouDN.replaceAll("\\\\","\\\\\\\\");
				
				// OUs in the exclude list are matched on OU_DN_NAME with comparator 0 instead of
				// on DISTINGUISHED_NAME with comparator 11.
				if(excludeFiltersList.contains(ouDN)){
					if (firstQueryOUCriteria == null) {
						firstQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMGroupGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
						secondQueryOUCriteria = new Criteria(Column.getColumn(
								"ADSMComputerGeneralDetails", "OU_DN_NAME"),
								ouDN, 0);
						thirdQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMContactGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
						fourthQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMUserGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
					
					} else {
						firstQueryOUCriteria = firstQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMGroupGeneralDetails", "OU_DN_NAME"),
										ouDN, 0));
						secondQueryOUCriteria = secondQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMComputerGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
						thirdQueryOUCriteria = thirdQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMContactGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
						fourthQueryOUCriteria = fourthQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMUserGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
					}
				} else {
					// Each filter OU adds one condition per table, and the conditions of all
					// filter OUs are joined with OR, so an object matching any picked OU passes.
					if (firstQueryOUCriteria == null) {
						firstQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMGroupGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
						secondQueryOUCriteria = new Criteria(Column.getColumn(
								"ADSMComputerGeneralDetails",
								"DISTINGUISHED_NAME"), ouDN,
								11);
						thirdQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMContactGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
						fourthQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMUserGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
					} else {
						firstQueryOUCriteria = firstQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMGroupGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
										11));
						secondQueryOUCriteria = secondQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMComputerGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
						thirdQueryOUCriteria = thirdQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMContactGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
						fourthQueryOUCriteria = fourthQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMUserGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
					}
				}
			}

			// The combined filter is ANDed once per table, after all filter OUs are collected.
			firstQueryCriteria = firstQueryCriteria
					.and(firstQueryOUCriteria);
			secondQueryCriteria = secondQueryCriteria
					.and(secondQueryOUCriteria);
			thirdQueryCriteria = thirdQueryCriteria
					.and(thirdQueryOUCriteria);
			fourthQueryCriteria = fourthQueryCriteria
					.and(fourthQueryOUCriteria);
		}

		// First query	
		firstQuery.setCriteria(firstQueryCriteria);

		// second query
		secondQuery.setCriteria(secondQueryCriteria);

		// third query

		thirdQuery.setCriteria(thirdQueryCriteria);

		//fourth query
		fourthQuery
				.setCriteria(fourthQueryCriteria);
		
		// Sorting property
		String sortColumn = "name";
		// Sort aliases: OU_NAME sorts by ouname, SID_IDENTIFIER by objectClass, DISPLAY_NAME by
		// name, SAM_ACCOUNT_NAME by the extra alias; anything else leaves the sort on name.
		if (sortColumnName != null && !sortColumnName.isEmpty()) {
			if (sortColumnName.equalsIgnoreCase("OU_NAME")) {
				sortColumn = "ouname";
			} else if (sortColumnName.equalsIgnoreCase("SID_IDENTIFIER")) {
				sortColumn = "objectClass";
			} else if (sortColumnName.equalsIgnoreCase("DISPLAY_NAME")) {
				sortColumn = "name";
			}
			else if (sortColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME")) {
				sortColumn = "SAM_ACCOUNT_NAMEalias";
			}
			else if (!Arrays.asList(columnArray).contains(sortColumn)) {
	 			sortColumn = "name";
	 		}
	 	}
		// A table's SELECT is kept only when it has a search condition, or the text is "" or "*",
		// or only SID_IDENTIFIER is shown; e.g. a LOGON_NAME-only search keeps just the user
		// SELECT.
		ArrayList queryList = new ArrayList();
		if(seacrhCriteria.get("GroupCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )){
			queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
		}
		if(seacrhCriteria.get("ComputerCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )){
			queryList.add(RelationalAPI.getInstance().getSelectSQL(secondQuery));
		}
		if(seacrhCriteria.get("ContactCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )){
			queryList.add(RelationalAPI.getInstance().getSelectSQL(thirdQuery));
		}
		if(seacrhCriteria.get("UserCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )){
			queryList.add(RelationalAPI.getInstance().getSelectSQL(fourthQuery));
		}
		// Two or more SELECTs are unioned with sort and paging applied once over the union; a
		// single SELECT is returned as plain SQL with no union, so no sort or paging is added to
		// it.
		if(queryList.size() > 1){
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			queryString = queryGen.getUnionQuery(startIndex, range, sortColumn,isAscDesc,queryList, true);
		}else{
			queryString = (String) queryList.get(0);
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return queryString;
		
		}
	
	/**
	 * This method is used to arrange all included filter list and excluded filter list
	 * @param selectedList		Array of Selected OU
	 * @param unSelectedList	Array of Excluded OU(Identified only if sub-OU is turned on for Selected OU)
	 * @param isExcludeChildFilters		Boolean depicting the status of Exclude child OU check box
	 */
	private static Hashtable getFiltersList(JSONObject selectedList,JSONObject unSelectedList,boolean isExcludeChildFilters){
		Hashtable filterDetails=new Hashtable();
		try{
			ArrayList filtersList=new ArrayList();
			ArrayList excludeFiltersList=new ArrayList();
			if(selectedList.length()!=0){
				Iterator it=selectedList.keys();
				while(it.hasNext()){
					String key=(String)it.next();
					key=OUUtil.getOUDNFromGUID(key);
					if(key!=null)
						filtersList.add(key);
				}
				// When child OUs are not excluded, a selected OU joins the exclude list only if
				// some unselected OU lies under it; e.g. selected OU=Sales,DC=x with unselected
				// OU=East,OU=Sales,DC=x puts OU=Sales,DC=x in the exclude list.
				if(!isExcludeChildFilters){
	     			it=unSelectedList.keys();
	  				while(it.hasNext()){
	  					String key=(String)it.next();   
	  					String excludedOUDN = OUUtil.getOUDNFromGUID(key); 
	  					boolean isParentSelected=false;
	  					for(int i=0;i<filtersList.size();i++){
	  						String ouDN = (String)filtersList.get(i);
	  						// The suffix check on the DN decides parenthood, and the contains
	  						// check keeps each selected OU in the exclude list at most once.
	  						if(excludedOUDN!=null && excludedOUDN.endsWith(ouDN) && !excludeFiltersList.contains(ouDN)){
	  							excludeFiltersList.add(ouDN);
	  						}
	  					}	
	  				}
				}
				else{
					// With child OUs excluded, every selected OU is matched on its own OU only.
					excludeFiltersList.addAll(filtersList);
				}
			}
				
			filterDetails.put("filtersList",filtersList);
			filterDetails.put("excludeFiltersList",excludeFiltersList);
		}
		catch(Exception e){
			e.printStackTrace();
			
		}
		
		return filterDetails;
	}
	/**
	 * Builds one OR-joined search condition per object table from the view columns and returns
	 * them under GroupCriteria, ComputerCriteria, ContactCriteria and UserCriteria; a table with
	 * no usable column gets null, which the builders read as "leave this table out".
	 */
	public static HashMap getSearchCret(ArrayList searchColumns, String searchText)
	{
		Criteria groupSearchCrit =null;
		Criteria computerSearchCrit =null;
		Criteria contactSearchCrit =null;
		Criteria userSearchCrit =null;
		for (int i = 0; i < searchColumns.size(); i++) {
			HashMap mapDetails = (HashMap) searchColumns.get(i);
			String columnName = (String) mapDetails.get("COLUMN_NAME");
			// The object class column adds no search criterion
			if(columnName.equalsIgnoreCase("SID_IDENTIFIER")){
				// Renaming to OBJECT_CLASS only takes effect inside this branch, so the column
				// adds nothing to any table.
				columnName = "OBJECT_CLASS";
			}
			else
			{
			// For groups, LOGON_NAME adds nothing and DISPLAY_NAME searches GROUP_NAME; any other
			// column is searched under its own name.
			if(columnName.equalsIgnoreCase("LOGON_NAME") || columnName.equalsIgnoreCase("DISPLAY_NAME"))
			{
				if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
				Criteria grpCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchText, 2);
				groupSearchCrit = (groupSearchCrit == null ? grpCriteria :  groupSearchCrit.or(grpCriteria));
				}
			}
			else
			{
			Criteria grpCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", columnName), searchText, 2);
			groupSearchCrit = (groupSearchCrit == null ? grpCrit : groupSearchCrit.or(grpCrit));
			}
			if(!columnName.equalsIgnoreCase("LOGON_NAME"))
			{
				// Contacts search every column except LOGON_NAME, with SAM_ACCOUNT_NAME searched
				// as FULL_NAME.
				Criteria contactCrit = new Criteria(Column.getColumn("ADSMContactGeneralDetails", columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") ? "FULL_NAME" :columnName), searchText, 2);
				contactSearchCrit = (contactSearchCrit == null ? contactCrit :  contactSearchCrit.or(contactCrit));
			}
			// Computers skip EMAIL_ADDRESS, OBJECT_CLASS and LOGON_NAME, search COMPUTER_NAME for
			// DISPLAY_NAME and FULL_NAME, and use the column's own name otherwise.
			if(columnName.equalsIgnoreCase("EMAIL_ADDRESS") || columnName.equalsIgnoreCase("OBJECT_CLASS") || columnName.equalsIgnoreCase("LOGON_NAME") || columnName.equalsIgnoreCase("DISPLAY_NAME"))
			{
				if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
				Criteria computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"), searchText, 2);
				computerSearchCrit = (computerSearchCrit == null ? computerCriteria :  computerSearchCrit.or(computerCriteria));
				}
			}
			else
			{
				Criteria computerCrit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", columnName.equalsIgnoreCase("FULL_NAME") ? "COMPUTER_NAME" :columnName), searchText, 2);
				computerSearchCrit = (computerSearchCrit == null ? computerCrit : computerSearchCrit.or(computerCrit));
			}
			// Users search every column under its own name; e.g. columns DISPLAY_NAME and
			// LOGON_NAME give users DISPLAY_NAME OR LOGON_NAME, groups GROUP_NAME, computers
			// COMPUTER_NAME and contacts DISPLAY_NAME.
			Criteria userCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", columnName), searchText, 2);
			userSearchCrit = (userSearchCrit == null ? userCrit : userSearchCrit.or(userCrit));
			}
			
		}
		HashMap SearchCrit = new HashMap();
		SearchCrit.put("GroupCriteria",groupSearchCrit);
		SearchCrit.put("ComputerCriteria",computerSearchCrit);
		SearchCrit.put("ContactCriteria",contactSearchCrit);
		SearchCrit.put("UserCriteria",userSearchCrit);
		return SearchCrit;
		
	}
	/**
	 * Same query assembly as sidListQuery, but when the OU condition holds a value array it is
	 * split into batches of 500 and each batch becomes its own unioned query string; callers must
	 * run every returned string and add the results.
	 */
	public static ArrayList < String > sidListQueryList(Long loginId, String domainName, String groupScope,String searchText, boolean isWorkflowMode, int startIndex, int range, Hashtable filterDetails,boolean isCrossDomain, ArrayList ouList, boolean isExcludeChildOu, String sortColumnName,boolean isAscDesc,ArrayList columnList,HashMap ouAndExcludeMap,boolean skipOUandGrpRestriction)
	{
		ArrayList <String> queryStrings = new ArrayList<String>();
		CommonUtil.getSIDTableName(domainName);
		HashMap seacrhCriteria = new HashMap();
		boolean isobjClassSearchDisabled = false;
		try
		{
		SelectQuery firstQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
		SelectQuery thirdQuery = new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
		SelectQuery secondQuery = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
		SelectQuery fourthQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));

		firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
				"OBJECT_GUID"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "GROUP_NAME", "name"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "OU_NAME", "ouname"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
		firstQuery.addSelectColumn(Column.getColumn(
				"ADSMGroupGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		Criteria firstQueryCriteria = new Criteria(
				Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMGroupGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		Column classColumn = Column.createFunction("DUMMY_COL", new Object[] {"computer"});
		classColumn.setDataType("CHAR");
		classColumn.setColumnAlias("objectClass");
		
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "OBJECT_GUID"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "COMPUTER_NAME", "name"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "OU_NAME", "ouname"));
		secondQuery.addSelectColumn(Column.getColumn(
				"ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"));
		secondQuery.addSelectColumn(classColumn);
		
		Criteria secondQueryCriteria = new Criteria(
				Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		secondQueryCriteria = secondQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMComputerGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));

		
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OBJECT_GUID"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "FULL_NAME", "name"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OU_NAME", "ouname"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "DISTINGUISHED_NAME"));
		thirdQuery.addSelectColumn(Column.getColumn(
				"ADSMContactGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		Criteria thirdQueryCriteria = new Criteria(
				Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		thirdQueryCriteria = thirdQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMContactGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OBJECT_GUID"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "FULL_NAME", "name"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OU_NAME", "ouname"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
		fourthQuery.addSelectColumn(Column.getColumn(
				"ADSMUserGeneralDetails", "OBJECT_CLASS", "objectClass"));
		
		Criteria fourthQueryCriteria = new Criteria(
				Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),
				domainName, 0);
		fourthQueryCriteria = fourthQueryCriteria.and(new Criteria(Column.getColumn(
				"ADSMUserGeneralDetails", "IS_DELETED"),
				Integer.valueOf(1), 0));
		
		String[] columnArray = new String[] { "SID_IDENTIFIER", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME"};
    	ArrayList<String> columns = new ArrayList<String>();
    	for(String val : columnArray){
    		columns.add(val);
    	}
		
    	TableDefinition tableDef1 = MetaDataUtil.getTableDefinitionByName("ADSMGroupGeneralDetails");
		TableDefinition tableDef2 = MetaDataUtil.getTableDefinitionByName("ADSMComputerGeneralDetails");
		TableDefinition tableDef3 = MetaDataUtil.getTableDefinitionByName("ADSMContactGeneralDetails");
		TableDefinition tableDef4 = MetaDataUtil.getTableDefinitionByName("ADSMUserGeneralDetails");
		
		for (int index = 0; index < columnList.size(); index++) {
			HashMap mapDetails = (HashMap) columnList.get(index);
			String columnName = (String) mapDetails.get("COLUMN_NAME");
			if (!(columns.contains(columnName))) {
				try {
					String temp = columnName + "alias";
					ColumnDefinition colDef1 = tableDef1.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef2 = tableDef2.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef3 = tableDef3.getColumnDefinitionByName(columnName);
					ColumnDefinition colDef4 =tableDef4.getColumnDefinitionByName(columnName);
					if(colDef1 != null)
	                {
						firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", columnName, temp));
	                }
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
	                	typeStringCol.setColumnAlias("TYPE_STRING");
	                	firstQuery.addSelectColumn(typeStringCol);
	           		}
					if(colDef2 != null)
					{
						secondQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						secondQuery.addSelectColumn(typeStringCol);
					}
					if(colDef3 != null)
					{
						thirdQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						thirdQuery.addSelectColumn(typeStringCol);
					}
					if(colDef4 != null)
					{
						fourthQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", columnName, temp));
					}
					else {
						Column typeStringCol = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
						typeStringCol.setDataType("CHAR");
						typeStringCol.setColumnAlias("TYPE_STRING");
						fourthQuery.addSelectColumn(typeStringCol);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (groupScope.equalsIgnoreCase("domainlocal")) {
			firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.builtInDomainLocalSecurity,1));
			if(isCrossDomain){
				firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.domainLocalSecurity,1));
				firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUPTYPE"), GroupHandler.domainLocalDsitribution,1));
			}
		} else if (groupScope.equals("universal") || (isCrossDomain && !groupScope.equals("global"))) {
			Criteria grpScopeCrit =  new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Domain Local",1);
			grpScopeCrit = grpScopeCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.domain_local", 1));
			grpScopeCrit = grpScopeCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.builtin_local", 1));
			firstQueryCriteria = firstQueryCriteria.and(grpScopeCrit);
			}
		else if(groupScope.equals("global"))
		{
			Criteria grpScopeCrit =  null;
			grpScopeCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Global",0);
			grpScopeCrit = grpScopeCrit.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","GROUP_SCOPE"),"admp.reports.group_reports.group_scopes.global", 0));
			firstQueryCriteria = firstQueryCriteria.and(grpScopeCrit);
		}
		
		if (searchText != null && !searchText.equalsIgnoreCase("") && !searchText.equalsIgnoreCase("*")) {
			seacrhCriteria = getSearchCret(columnList,searchText);
			
			if(seacrhCriteria.get("GroupCriteria")!=null)
			{
				firstQueryCriteria = firstQueryCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));					
			}
			if(seacrhCriteria.get("ComputerCriteria")!=null)
			{
				secondQueryCriteria = secondQueryCriteria.and((Criteria)seacrhCriteria.get("ComputerCriteria"));
			}
			if(seacrhCriteria.get("ContactCriteria")!=null)
			{
				thirdQueryCriteria = thirdQueryCriteria.and((Criteria)seacrhCriteria.get("ContactCriteria"));
			}
			if(seacrhCriteria.get("UserCriteria")!=null)
			{
				fourthQueryCriteria = fourthQueryCriteria.and((Criteria)seacrhCriteria.get("UserCriteria"));
			}
			if(columnList.size()==1){
				HashMap mapDetails = (HashMap) columnList.get(0);
				String columnName = (String) mapDetails.get("COLUMN_NAME");
				if(columnName.equalsIgnoreCase("SID_IDENTIFIER")){
					isobjClassSearchDisabled = true;
				}
					
			}
			
		}
		
		// chunks holds batches of group OU ids and chunks2 batches of the ids used for the
		// computer, contact and user tables; both are filled only in the batched path below.
		List < Object[] > chunks = new ArrayList< >();
		List < Object[] > chunks2 = new ArrayList< >();
		Criteria includeGroupCriteria=null;
		Criteria excludeGroupCriteria=null;
		// Only the group and computer OU conditions are built here; the contact and user tables
		// are scoped later through the computer batches.
		if (ouList != null) {
			Criteria firstQueryOUCriteria = null;
			Criteria secondQueryOUCriteria = null;
			if (isExcludeChildOu) {
				 firstQueryOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails", ouList);
				 secondQueryOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", ouList);
				
			} else if(!skipOUandGrpRestriction){
				if (isWorkflowMode) {
					firstQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails", ouList);
				} else {
					if(ouAndExcludeMap!=null){
						String grouptableName = "ADSMGroupGeneralDetails";
						String columnName = "DISTINGUISHED_NAME";
						firstQueryOUCriteria = HelpdeskUtil.getOUCriteria(loginId,
								domainName, grouptableName,columnName, ouList,ouAndExcludeMap);
						secondQueryOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap);
					}else{
						firstQueryOUCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName);}
				}
				if (secondQueryOUCriteria == null){
				secondQueryOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
				}
			}
			// The batched path is taken only when ouList is non-empty and the group condition's
			// value is not a single String; in every other case the group condition is ANDed
			// directly.
			if(ouList.size()!=0 && firstQueryOUCriteria != null && !(firstQueryOUCriteria.getValue() instanceof String)){
				if(firstQueryOUCriteria != null)
				{
					Object[] value =  (Object[])firstQueryOUCriteria.getValue();
					// A null value means the group condition is a compound one, which is unpacked
					// below to find the array of OU values.
					if(value==null)
					{
						// Without appended groups the compound condition is ANDed whole and value
						// stays null, so no group batches are made.
						boolean appendGroups = HelpdeskUtil.appendGroups(loginId);
						if(!appendGroups)
						{
							firstQueryCriteria = firstQueryCriteria.and(firstQueryOUCriteria);
						}   
						else
						{
							// If the right side carries the array, the left side is kept as the
							// included-groups condition to be ORed back in later.
							Criteria rightCriteria=firstQueryOUCriteria.getRightCriteria();
							if(rightCriteria.getValue()!=null)
							{
								value =  (Object[]) (rightCriteria.getValue());
								includeGroupCriteria=firstQueryOUCriteria.getLeftCriteria();
							}
							else
							{
								// Otherwise the right side is kept as an excluded-groups
								// condition, and the left side is searched for the array the same
								// way, one level deeper.
								excludeGroupCriteria=rightCriteria;
								Criteria includeAndOuCriteria=firstQueryOUCriteria.getLeftCriteria();
								if(includeAndOuCriteria.getValue()!=null)
								{
									 value =  (Object[]) (includeAndOuCriteria.getValue());
								}
								else
								{
									 rightCriteria=includeAndOuCriteria.getRightCriteria();
									 if(rightCriteria.getValue()!=null && !(rightCriteria.getValue() instanceof String))
									 {
										 value =  (Object[]) (rightCriteria.getValue());
										 includeGroupCriteria=includeAndOuCriteria.getLeftCriteria();
									 }
								}
							}
						}
					}
					if(value!=null){
						int length = value.length;
						// Splits the values into slices of 500; e.g. 1,234 values give slices of
						// 500, 500 and 234, three entries in chunks.
						for (int i = 0; i < length; i = i + 500) {
		        		    int end = Math.min(length, i+500); // avoid IndexOutOfBoundsException
		        		    Object[] chunk = Arrays.copyOfRange(value, i, end);
		        		    chunks.add(chunk);
		        		}
					}
					
				}
				if(secondQueryOUCriteria != null)
				{
					// The computer condition's value is cast straight to an array and split the
					// same way into chunks2.
					Object[] value =  ((Object[])secondQueryOUCriteria.getValue());
					int length = value.length;
					for (int i = 0; i < length; i = i + 500) {
	        		    int end = Math.min(length, i+500); // avoid IndexOutOfBoundsException
	        		    Object[] chunk = Arrays.copyOfRange(value, i, end);
	        		    chunks2.add(chunk);
	        		}
					
				}
			}
			else{
				// The condition is ANDed even when it is null, as it arrives from the branches
				// above.
				firstQueryCriteria = firstQueryCriteria.and(firstQueryOUCriteria);
			}
		}
		

		// Filter handling is the same as in sidListQuery and affects all four tables before any
		// batching.
		ArrayList filtersList=(ArrayList)filterDetails.get("filtersList");
		ArrayList excludeFiltersList=(ArrayList)filterDetails.get("excludeFiltersList");

		if(filtersList.size()!=0){
			Criteria firstQueryOUCriteria = null;
			Criteria secondQueryOUCriteria = null;
			Criteria thirdQueryOUCriteria = null;
			Criteria fourthQueryOUCriteria = null;
			for (int i = 0; i < filtersList.size(); i++) {
				String ouDN = (String) filtersList.get(i);
				ouDN=ouDN.replaceAll("\\\\","\\\\\\\\");
				
				if(excludeFiltersList.contains(ouDN)){
					if (firstQueryOUCriteria == null) {
						firstQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMGroupGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
						secondQueryOUCriteria = new Criteria(Column.getColumn(
								"ADSMComputerGeneralDetails", "OU_DN_NAME"),
								ouDN, 0);
						thirdQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMContactGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
						fourthQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMUserGeneralDetails",
										"OU_DN_NAME"), ouDN, 0);
					
					} else {
						firstQueryOUCriteria = firstQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMGroupGeneralDetails", "OU_DN_NAME"),
										ouDN, 0));
						secondQueryOUCriteria = secondQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMComputerGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
						thirdQueryOUCriteria = thirdQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMContactGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
						fourthQueryOUCriteria = fourthQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMUserGeneralDetails",
										"OU_DN_NAME"), ouDN, 0));
					}
				} else {
					if (firstQueryOUCriteria == null) {
						firstQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMGroupGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
						secondQueryOUCriteria = new Criteria(Column.getColumn(
								"ADSMComputerGeneralDetails",
								"DISTINGUISHED_NAME"), ouDN,
								11);
						thirdQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMContactGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
						fourthQueryOUCriteria = new Criteria(
								Column.getColumn("ADSMUserGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
								11);
					} else {
						firstQueryOUCriteria = firstQueryOUCriteria
								.or(new Criteria(Column.getColumn(
										"ADSMGroupGeneralDetails",
										"DISTINGUISHED_NAME"), ouDN,
										11));
						secondQueryOUCriteria = secondQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMComputerGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
						thirdQueryOUCriteria = thirdQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMContactGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
						fourthQueryOUCriteria = fourthQueryOUCriteria
								.or(new Criteria(
										Column.getColumn(
												"ADSMUserGeneralDetails",
												"DISTINGUISHED_NAME"), ouDN,
										11));
					}
				}
			}

			firstQueryCriteria = firstQueryCriteria
					.and(firstQueryOUCriteria);
			secondQueryCriteria = secondQueryCriteria
					.and(secondQueryOUCriteria);
			thirdQueryCriteria = thirdQueryCriteria
					.and(thirdQueryOUCriteria);
			fourthQueryCriteria = fourthQueryCriteria
					.and(fourthQueryOUCriteria);
		}	
		// Same sort alias mapping as in sidListQuery.
		String sortColumn = "name";
		if (sortColumnName != null && !sortColumnName.isEmpty()) {
			if (sortColumnName.equalsIgnoreCase("OU_NAME")) {
				sortColumn = "ouname";
			} else if (sortColumnName.equalsIgnoreCase("SID_IDENTIFIER")) {
				sortColumn = "objectClass";
			} else if (sortColumnName.equalsIgnoreCase("DISPLAY_NAME")) {
				sortColumn = "name";
			}
			else if (sortColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME")) {
				sortColumn = "SAM_ACCOUNT_NAMEalias";
			}
			else if (!Arrays.asList(columnArray).contains(sortColumn)) {
	 			sortColumn = "name";
	 		}
	 	}
		// Batched path: one query string per batch index, built from the group batch and the
		// other-tables batch with the same index.
		if(((chunks!= null && !chunks.isEmpty()) || (chunks2 != null && !chunks2.isEmpty()))){
			// With no group batches, the included and excluded group conditions (narrowed by the
			// search condition when there is text) are fixed on the group SELECT once, before the
			// loop.
			if((chunks.size()==0) && (seacrhCriteria.get("GroupCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )) ){
				if(includeGroupCriteria!=null)
				{
					if(!searchText.equalsIgnoreCase("*") && !searchText.equalsIgnoreCase(""))
					{
						includeGroupCriteria=includeGroupCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));
					}
					firstQueryCriteria=firstQueryCriteria.and(includeGroupCriteria); 
				}
				if(excludeGroupCriteria!=null)
				{
					if(!searchText.equalsIgnoreCase("*") && !searchText.equalsIgnoreCase(""))
					{
						excludeGroupCriteria=excludeGroupCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));
					}
					firstQueryCriteria=firstQueryCriteria.and(excludeGroupCriteria); 
				}
				firstQuery.setCriteria(firstQueryCriteria);
		}
			
			
			// Runs as many times as the longer batch list; e.g. 3 group batches and 2 other
			// batches give 3 strings, the last one holding only the group SELECT.
			for(int i=0;i<Math.max(chunks.size(),chunks2.size());i++){
				ArrayList queryList = new ArrayList();
				Criteria finalCriteria=null;
				Object[] chunk=null;
				if(i<chunks.size()){
				if(seacrhCriteria.get("GroupCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )){
				// The group SELECT is restricted to this batch of OU_UNIQUE_ID values with
				// comparator 8.
				finalCriteria =	firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OU_UNIQUE_ID"), chunks.get(i),8));
				// Only the first batch ORs in the included groups and ANDs the excluded groups, so
				// those groups are added to the results once rather than in every batch.
				if(i==0)
				{
					if(includeGroupCriteria!=null)
					{
						if(!searchText.equalsIgnoreCase("*") && !searchText.equalsIgnoreCase(""))
						{
							includeGroupCriteria=includeGroupCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));
						}
						finalCriteria=finalCriteria.or(includeGroupCriteria);
					}
					if(excludeGroupCriteria!=null)
					{
						if(!searchText.equalsIgnoreCase("*") && !searchText.equalsIgnoreCase(""))
						{
							excludeGroupCriteria=excludeGroupCriteria.and((Criteria)seacrhCriteria.get("GroupCriteria"));
						}
						finalCriteria=finalCriteria.and(excludeGroupCriteria);
					}
				}
				
				// The same SelectQuery object is reused for every batch, so its SQL must be taken
				// right after setting the criteria, before the next batch overwrites them.
				firstQuery
				.setCriteria(finalCriteria);
				queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
				}
			}
				// With no group batches, the group SELECT prepared before the loop is added only
				// to the first string.
				if((chunks.size()==0) && i==0 && (seacrhCriteria.get("GroupCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled )))
				{
					queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
				}
				// Computer, contact and user SELECTs all share the batch taken from chunks2 for
				// this index.
				if(i<chunks2.size()){
					chunk=chunks2.get(i);
					Criteria secondQueryFinalCrit = null;
				
				if(seacrhCriteria.get("ComputerCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled))
				{
				secondQueryFinalCrit =	secondQueryCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails","OU_UNIQUE_ID"), chunk,8));
				secondQuery
				.setCriteria(secondQueryFinalCrit);	
				queryList.add(RelationalAPI.getInstance().getSelectSQL(secondQuery));
				}
				
				if(seacrhCriteria.get("ContactCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled))
				{ 
					Criteria thirdQueryFinalCrit =	thirdQueryCriteria.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails","OU_UNIQUE_ID"), chunk,8));
					thirdQuery.setCriteria(thirdQueryFinalCrit);	
					queryList.add(RelationalAPI.getInstance().getSelectSQL(thirdQuery));
				}
				if(seacrhCriteria.get("UserCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled))
				{
					Criteria fourthQueryFinalCrit =	fourthQueryCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","OU_UNIQUE_ID"), chunk,8));
					fourthQuery.setCriteria(fourthQueryFinalCrit);	
					queryList.add(RelationalAPI.getInstance().getSelectSQL(fourthQuery));
				}
			}
				
				// Each string is a paged union when it has two or more SELECTs, a plain SELECT
				// when it has one, and is skipped when it has none.
				if(queryList.size() > 1){
					QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					queryStrings.add(queryGen.getUnionQuery(startIndex, range, sortColumn,isAscDesc,queryList, true));
				}
				else if(!queryList.isEmpty()){
					queryStrings.add((String)queryList.get(0));
				}	
			}
		}
		else{
		// Unbatched path: one string, built the same way as in sidListQuery.
		ArrayList queryList = new ArrayList();
		if(seacrhCriteria.get("GroupCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled ) ){
			firstQuery.setCriteria(firstQueryCriteria);
			queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
		}
		if(seacrhCriteria.get("ComputerCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled ))
		{
		secondQuery
				.setCriteria(secondQueryCriteria);	
		queryList.add(RelationalAPI.getInstance().getSelectSQL(secondQuery));
		}
		if(seacrhCriteria.get("ContactCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled ))
		{ 
			thirdQuery.setCriteria(thirdQueryCriteria);	
			queryList.add(RelationalAPI.getInstance().getSelectSQL(thirdQuery));
		}
		if(seacrhCriteria.get("UserCriteria")!=null || (searchText.equalsIgnoreCase("*") || searchText.equalsIgnoreCase("") || isobjClassSearchDisabled ))
		{
			fourthQuery.setCriteria(fourthQueryCriteria);	
			queryList.add(RelationalAPI.getInstance().getSelectSQL(fourthQuery));
		}
		if(queryList.size() > 1){
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			queryStrings.add(queryGen.getUnionQuery(startIndex, range, sortColumn,isAscDesc,queryList, true));
		}else{
			// A single SELECT is added as plain SQL without union, sort or paging.
			queryStrings.add((String) queryList.get(0));
		}	
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// An exception is printed and returns whatever strings were added before it, which may be
		// an empty list.
		return queryStrings;
	}
	
	
}
