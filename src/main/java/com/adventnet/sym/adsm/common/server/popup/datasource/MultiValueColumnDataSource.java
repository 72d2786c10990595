/*
 * Lists the separate values of one multi-valued attribute of a directory object as paged rows for
 * a popup table. fillTableDataModel reads the request parameters and stops unless
 * ADSMAttributeDetails registers the table and column pair with RELATIONAL_TYPE 1. It then takes
 * one of two paths. Plain columns get a count and a sorted single-table select through getCount
 * and getMultipleValues. Membership, manager and Microsoft 365 columns go to getMulitpleValues,
 * which builds one query per object type, counts each query, runs them as one paged union and
 * turns the rows into maps. init must run first, because both getCriteria overloads read the
 * pdmObject and popupReqParams fields that it sets.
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
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Only the table fill does any work; the tree, add-remove and search fills are empty. The three
 * instance fields hold request state and are overwritten on every init call.
 */
public class MultiValueColumnDataSource implements FillDataModel {
	
	private static Logger logger = Logger.getLogger(MultiValueColumnDataSource.class.getName());
	/**
	 * Defaults to 1 until init replaces it with the PDM id carried by the request.
	 */
	private Long pdmId          = 1L;
	/**
	 * Its menu item list decides whether search criteria are added, and its single-or-multiple
	 * flag is copied onto the table model.
	 */
	private PopupDataModel pdmObject = null;
	/**
	 * Kept as a field so the getCriteria overloads can read the search text without taking it as a
	 * parameter.
	 */
	private PopupReqParams popupReqParams = null;

	/**
	 * Resolves the popup data model from the singleton's popup selection, keyed by popup id and
	 * login id. Both getCriteria methods dereference the fields set here, so this must run before
	 * either is called.
	 */
	public void init(PopupReqParams popupReqParams) {
	    this.popupReqParams = popupReqParams;
	    pdmId       = popupReqParams.getPDMId();
		pdmObject   = (PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId())).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel (PopupReqParams popupReqParams, DataModel dataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) dataModel;
		init(popupReqParams);
		try {
			// The view configuration is looked up under the admin login id rather than the
			// requesting login, so every user gets the same column list for a module.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId);
			HashMap columnDetails = (HashMap)columnList.get(0);
			String displayName = (String)columnDetails.get("COLUMN_NAME");
			Long loginId = popupReqParams.getLoginId();
			String defaultNamingContext = popupReqParams.getDomainName();
			String m365Account = popupReqParams.getO365AccountName();
			// Converts the naming context to a domain name through the cache's map and is null
			// when the request has none. Only the MEMBEROF_PRIVILEGED risk-report lookup uses it.
			String domainName = defaultNamingContext != null ? DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(defaultNamingContext) : null;
			String searchTxt = popupReqParams.getSearchTxt();
			if(!searchTxt.equals(""))
			{
				searchTxt = "*"+searchTxt+"*";
			}
			else
			{
				searchTxt = "*";
			}
			// Supplies tableName, columnName, idColName and objectGuid, plus an optional reportId.
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			
			String tableName = (String) inputParamsMap.get("tableName");
			String columnName = (String) inputParamsMap.get("columnName");
			String idColName = (String) inputParamsMap.get("idColName");
             
			String attributeTable = "ADSMAttributeDetails";
			// The registration check uses the table and column names exactly as sent, before the
			// substitutions below. A renamed pair such as RECOVERY_PASSWORDS is therefore
			// validated under its incoming name.
			Criteria popupCriteria = new Criteria(Column.getColumn(attributeTable, "TABLE_NAME"),tableName,0);
			popupCriteria = popupCriteria.and(new Criteria(Column.getColumn(attributeTable, "ATTRIB_COLUMN_NAME"),columnName,0));
			popupCriteria = popupCriteria.and(new Criteria(Column.getColumn(attributeTable, "RELATIONAL_TYPE"),1,0));
			final DataObject dataObject = CommonUtil.getPersistence().get(attributeTable, popupCriteria);

			// When the pair is not registered, only a log line is written and the model is left
			// without columns, rows or count.
			if(dataObject.isEmpty()) {
				logger.log(Level.INFO, "Given tableName: "+ tableName + " columnName: " + columnName );
				return;
			}

			// O365AdminRoles rows are always matched on MEMBER_OBJECT_ID, whatever idColName the
			// request sent.
			if(tableName.equalsIgnoreCase("O365AdminRoles")){
				idColName="MEMBER_OBJECT_ID";
			}
			// Redirects to the RECOVERY_PASSWORD column of the Bitlocker table, keyed by computer
			// id. That name is not in the linked-column list, so the request takes the
			// single-table path, and its header is replaced further down.
			if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")){
				tableName="ADSMBitlockerGeneralDetails";
				columnName="RECOVERY_PASSWORD";
				idColName="COMPUTER_UNIQUE_ID";
			}
			// An absent reportId stays null, which is why each comparison below checks for null
			// before unboxing.
			Integer reportId = inputParamsMap.has("reportId") ? (Integer)inputParamsMap.getInt("reportId") : null;
			String objectGuid = "";
			Long objectId = 0L;
			// For SERVICE_NAME the objectGuid parameter carries an integer id, which is cast to
			// int and widened to long. Every other column reads it as a string.
			if(!columnName.equalsIgnoreCase("SERVICE_NAME"))
			{
				objectGuid = (String) inputParamsMap.get("objectGuid");
			}
			else
			{
				objectId = (long) ((int)inputParamsMap.get("objectGuid"));
			}
			
			// Report 40 sends an object GUID that is turned into the cached unique id and matched
			// against UNIQUE_ID instead of the requested id column.
			if((reportId != null && reportId==40))
			{
				objectGuid = (String) inputParamsMap.get("objectGuid");
				objectGuid = ObjectUVHCache.getInstance().getUniqueId(objectGuid).toString();
				idColName = "UNIQUE_ID";
			}

			// Only the single-table path uses this criteria; the linked path takes objectGuid
			// directly and builds its own filters.
			Criteria criteria = getCriteria(columnName, tableName, idColName, objectGuid, objectId);
			int count = 0;
			ArrayList tableData = new ArrayList();
			// Report 431 forces the single-table path even for a linked column name; otherwise the
			// listed names go to the linked path. Example: MEMBER_OF with reportId 12 runs
			// getMulitpleValues, while MEMBER_OF with reportId 431 runs getCount and
			// getMultipleValues on tableName.
			if((reportId != null && reportId==431) || (!Arrays.asList(new String[]{"MEMBERS", "MEMBER_OF", "GROUP_MEMBER_OBJECTGUID","GROUP_MEMBEROF_OBJECTGUID","GROUP_OBJECT_GUID","COMPUTERS_GROUP_GUID","CONTACTS_GROUP_GUID", "MEMBEROF_LOCATION", "DISPLAY_MEMBERS","DIRECT_REPORTS","SAM_ACCOUNT_NAME_OF_MEMBERS","M365_MEMBER_OF", "MEMBEROF_DN","NESTED_MEMBERS","NESTED_MEMBER_OF","MEMBEROF_PRIVILEGED","M365_CHANNEL_MEMBER_OF"}).contains(columnName))){
				count = getCount(tableName, criteria);
				tableData = getMultipleValues(tableName, columnName, criteria, popupReqParams.getStartingIndex(), popupReqParams.getRange(), displayName);
			}
			else{
				// Returns the total count and appends the rows to tableData in place.
				count = getMulitpleValues(tableName, columnName, objectGuid, popupReqParams.getStartingIndex(), popupReqParams.getRange(), displayName, tableData, loginId, domainName, m365Account);
			}
			// These three columns show a fixed resource key as the header instead of the
			// configured display name.
			String colDispName = (String)columnDetails.get("DISPLAY_NAME");
			if(columnName != null && columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID"))
			{
				colDispName = "admp.common.attrib_disp_name.grps_member_guid";
			}
			else if(columnName != null && columnName.equalsIgnoreCase("RECOVERY_PASSWORD"))
			{
				colDispName = "admp.common.attrib_disp_name.recov_pass";
			}
			else if(columnName != null && columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS"))
			{
				colDispName = "admp.reports.group_reports.customized_column_values.sam_account_name_of_members";
			}
			// Writes into the first map held by columnList, so the header change travels with the
			// list handed to the model.
			columnDetails.put("DISPLAY_NAME",colDispName);

			// The model is set only when every step above succeeds.
			popupTableModel.setColumnList(columnList);
			popupTableModel.setTableViewData(tableData);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void fillTreeDataModel (PopupReqParams popupReqParams, DataModel dataModel){}
	
	@Override
	public void fillAddRemoveDataModel (PopupReqParams popupReqParams, DataModel dataModel){}

	
	/**
	 * Builds the id match used by the single-table path. SERVICE_NAME compares the column with the
	 * numeric objectId, and every other column compares it with the string id. When search is on,
	 * a pattern filter on the value column is ANDed in.
	 */
	private Criteria getCriteria(String column, String tableName, String idColName, String id, Long objectId)
	{
		Criteria crit = null;
		try
		{
			if(!column.equalsIgnoreCase("SERVICE_NAME"))
			{
				crit = new Criteria(Column.getColumn(tableName,idColName),id,0);
			}
			else
			{
				crit = new Criteria(Column.getColumn(tableName,idColName),objectId,0);
			}
			if(this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria = null;
				String searchText = this.popupReqParams.getSearchTxt();
				if(searchText!=null && !(searchText.equals("")))
				{
					// Backslashes are doubled before wildcard escaping, so only those typed by the
					// user are doubled and none added by the escaping. Example: a search for jo
					// becomes *jo*.
					searchText = searchText.replaceAll("\\\\","\\\\\\\\");
					searchText = DBUtil.escapeDBWildChars(searchText);
					searchText = "*"+searchText+"*";
					crit = crit.and(new Criteria(Column.getColumn(tableName,column),searchText,2));
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Null only if an exception struck before the id criteria was built; getCount then counts
		// the whole table.
		return crit;
	}
	

	/**
	 * Runs a COUNT(*) over the table with the optional criteria and returns 0 when the query
	 * fails.
	 */
	private Integer getCount(String tableName, Criteria criteria) {
		
		int rowCount = 0;
		try
		{
			Table table = Table.getTable(tableName);
			SelectQueryImpl sq = new SelectQueryImpl(table);
			
			Column col = Column.getColumn(null,"*").count();
			sq.addSelectColumn(col);
			
			if(criteria != null)
			{
				sq.setCriteria(criteria);
			} 
			
			rowCount = DBUtil.getCount(sq);

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return	rowCount;
	}
	
	/**
	 * Turns the given query into a COUNT(*) query while keeping its joins and criteria. The column
	 * count is read first because every removal at index 0 shrinks the list. The query is changed
	 * in place, so callers pass a clone and keep the original for adding value columns later.
	 */
	private Integer getCount(SelectQuery sq)
	{
		int count=0;
		try
		{
			int size = sq.getSelectColumns().size();
			for(int i=0;i<size;i++)
			{
				sq.removeSelectColumn(0);
			}
			Column col = Column.getColumn(null,"*").count();
			sq.addSelectColumn(col);
			count = DBUtil.getCount(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Same as the count above, but counts distinct values of one column. In the nested queries an
	 * object reached through more than one row is counted only once.
	 */
	private Integer getDistinctCount(SelectQuery sq, String tableName, String columnName)
	{
		int count=0;
		try
		{
			int size = sq.getSelectColumns().size();
			for(int i=0;i<size;i++)
			{
				sq.removeSelectColumn(0);
			}
			Column col = Column.getColumn(tableName,columnName).distinct().count();
			sq.addSelectColumn(col);
			count = DBUtil.getCount(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Returns null when the popup has no SEARCH menu item or the search text is empty, and callers
	 * AND in only a non-null result. For DN columns the text is first DN-escaped and the pattern
	 * gets a CN= prefix. Example: a search for sales becomes CN=*sales* on a DN column and *sales*
	 * on any other column.
	 */
	public Criteria getCriteria(String tableName, String column, boolean isDNCol)
	{
		Criteria crit = null;
		if(this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
		{
			String searchText = this.popupReqParams.getSearchTxt();
			if(searchText!=null && !(searchText.equals("")))
			{
				if(isDNCol){
					searchText=EscapeUtil.getEscapedOuDNStr(searchText); 
				    searchText = searchText.replaceAll("\\\\","\\\\\\\\");
		            searchText = DBUtil.escapeDBWildChars(searchText);					
					searchText = "CN=*"+searchText+"*";
				}
				else{
				    searchText = searchText.replaceAll("\\\\","\\\\\\\\");
		            searchText = DBUtil.escapeDBWildChars(searchText);					
					searchText = "*"+searchText+"*";
				}
				crit = new Criteria(Column.getColumn(tableName,column),searchText,2);
			}
		}
		return crit;
	}
	
	/**
	 * Handles the linked-attribute columns in five groups: member-of backlinks, nested member-of,
	 * direct members, nested members and direct reports. Each query is counted through a clone
	 * before its value column, aliased VALUE, is added, and is then run paged. Rows are appended
	 * to tableData and the summed count is returned. A column name matching no group leaves the
	 * data set null and returns 0.
	 */
	public int getMulitpleValues(String tableName, String columnName, String uniqueId, int startIndex, int range, String displayName, ArrayList tableData, Long loginId, String domainName, String m365Account){
		
		int count = 0;
		int otherObjCount =0;
		// One connection serves every query in the method and is closed in finally along with the
		// data set.
		Connection conn = null;
		DataSet ds=null;
		// DN is reused as the name of the column to select and search for each object type, so it
		// is reassigned between the per-type queries below.
		String DN = "DISTINGUISHED_NAME";
		String VALUE = "VALUE";
		String VALUE_COL = "VALUE_COL";
		try{
			
			conn = RelationalAPI.getInstance().getConnection();
			// Decides both how search text is escaped and how values are rendered in the row loop.
			boolean isDNCol = Boolean.FALSE;
			// A brace-wrapped GUID is looked up in the user, group, contact and computer caches in
			// that order, and the first hit wins. With no hit the method returns 0 and adds no
			// rows. Otherwise the numeric id replaces the GUID so that Long.valueOf below can
			// parse it.
			if(uniqueId.startsWith("{") && uniqueId.endsWith("}")){
				Long uniq = ObjectUVHCache.getInstance().getUserUVH(uniqueId);
				if(uniq==null){
					uniq = ObjectUVHCache.getInstance().getGroupUVH(uniqueId);
				}
				if(uniq==null){
					uniq = ObjectUVHCache.getInstance().getContactUVH(uniqueId);
				}
				if(uniq==null){
					uniq = ObjectUVHCache.getInstance().getComputerUVH(uniqueId);
				}
				if(uniq==null){
					return count;
				}
				uniqueId = uniq.toString();
			}
			if(columnName.equalsIgnoreCase("MEMBER_OF") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("MEMBEROF_LOCATION") || columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID") || columnName.equalsIgnoreCase("M365_MEMBER_OF") || columnName.equalsIgnoreCase("MEMBEROF_DN") || columnName.equalsIgnoreCase("MEMBEROF_PRIVILEGED") || columnName.equalsIgnoreCase("M365_CHANNEL_MEMBER_OF")){
				//this is backlink processing
				SelectQuery sq = null;
				// The Microsoft 365 group membership query is joined to O365Groups so the group
				// DISPLAY_NAME can be listed and searched.
				if(columnName.equalsIgnoreCase("M365_MEMBER_OF")){
					ArrayList<String> uniqueIdList = new ArrayList<String>();
					uniqueIdList.add(uniqueId);
					sq = (WFAccessCertificationHandler.getM365GroupMemberObjectIdValues(uniqueIdList, "O365GroupMembers", null));
					sq.addJoin(new Join("O365GroupMembers","O365Groups",new String[] {"GROUP_ID"},new String[] {"GROUP_ID"},2));
					//also add join with the Groups table in this inner query
					String dbColName = "DISPLAY_NAME";
					Criteria crit = getCriteria("O365Groups", dbColName, isDNCol);
					Criteria sqCrit = sq.getCriteria();
					if(crit != null)
					{
						sqCrit = sqCrit.and(crit);
					}
					sq.setCriteria(sqCrit);
					// Counting a clone leaves this query free to take the value column and sort
					// that the count query must not carry.
					count = getCount((SelectQuery)sq.clone());

					sq.addSelectColumn(Column.getColumn("O365Groups", dbColName, VALUE));
					sq.addSortColumn(new SortColumn("O365Groups",dbColName,true));
				}
				else if(columnName.equalsIgnoreCase("M365_CHANNEL_MEMBER_OF")){
					ArrayList<String> uniqueIdList = new ArrayList<String>();
					uniqueIdList.add(uniqueId);
					sq = (WFAccessCertificationHandler.getM365ChannelMemberObjectIdValues(uniqueIdList,loginId, "O365TeamChannelMembers", null, m365Account));
					sq.addJoin(new Join("O365TeamChannelMembers","O365TeamChannels",new String[] {"TEAM_CHANNEL_ID"},new String[] {"OBJECT_ID"},2));
					//also add join with the Channels table in this inner query
					String dbColName = "DISPLAY_NAME";
					Criteria crit = getCriteria("O365TeamChannels", dbColName, isDNCol);
					Criteria sqCrit = sq.getCriteria();
					if(crit != null)
					{
						sqCrit = sqCrit.and(crit);
					}
					sq.setCriteria(sqCrit);
					count = getCount((SelectQuery)sq.clone());

					sq.addSelectColumn(Column.getColumn("O365TeamChannels", dbColName, VALUE));
					sq.addSortColumn(new SortColumn("O365TeamChannels",dbColName,true));
				}
				else{
					// Directory member-of: backlink rows of every object type are joined to group
					// details on FRONTLINK_OBJECT_ID.
					sq = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", LinkedAttributesUtil.ALL_TYPES);
					sq.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMGroupGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
					// The default is the group name. MEMBEROF_LOCATION and MEMBEROF_DN use
					// DISTINGUISHED_NAME and switch on DN handling, and the four GUID columns use
					// OBJECT_GUID. Example: MEMBEROF_LOCATION selects the DN, which is later shown
					// in canonical form.
					String dbColName = "GROUP_NAME";
					if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION") || columnName.equalsIgnoreCase("MEMBEROF_DN")){
						dbColName = DN;
						isDNCol = Boolean.TRUE;
					}
					else if(columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID"))
					{
						dbColName = "OBJECT_GUID";				
					}

					Criteria crit = getCriteria("ADSMGroupGeneralDetails", dbColName, isDNCol);
					Criteria sqCrit = sq.getCriteria();
					if(crit != null)
					{
						sqCrit = sqCrit.and(crit);
					}

					// Adds a join to the result table of the most recent administrative-group risk
					// report for this login and domain. When no result table exists, the query
					// stays the same as for MEMBER_OF.
					if(columnName.equalsIgnoreCase("MEMBEROF_PRIVILEGED")){

						Long generationId = ReportHandler.getRecentlyGeneratedId(RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_REPORT_ID, loginId, domainName, ReportHandler.RISK_ASSESSMENT_GENERATION, 1L);
						String resultTableName = ReportHandler.getResultAvailableForGenerationId(generationId);
						if(resultTableName != null)
						{
							sq.addJoin(new Join("ADSMLinkedAttrMemberDetails",resultTableName,new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
						}

					}
					// The criteria is set after the optional join, so the count and the data query
					// see the same joins and filters.
					sq.setCriteria(sqCrit);
					count = getCount((SelectQuery)sq.clone());

					sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", dbColName, VALUE));
					sq.addSortColumn(new SortColumn("ADSMGroupGeneralDetails",dbColName,true));
				}
				// A start index of -1 means no paging: every row is fetched.
				if(startIndex != -1)
				{
					sq.setRange(new Range(startIndex,range));
				}
				ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			}
			
			// Nested member-of switches VALUE_COL to NESTED_VAL_COL; the row loop reads that
			// column to skip groups already listed. The count takes distinct FRONTLINK_OBJECT_ID
			// values for the same reason.
			if(columnName.equalsIgnoreCase("NESTED_MEMBER_OF")){

				String dbColName = "GROUP_NAME";
				VALUE_COL = "NESTED_VAL_COL";
				SelectQuery sq = LinkedAttributesUtil.getNestedMemberOfSelectQuery(Long.valueOf(uniqueId));
				sq.addJoin(new Join("ADSMNestedLinkedAttrMemberDetails","ADSMGroupGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				String query1 = RelationalAPI.getInstance().getSelectSQL(sq);
			
				Criteria crit = getCriteria("ADSMGroupGeneralDetails", dbColName, isDNCol);
				Criteria sqCrit = sq.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}

				sq.setCriteria(sqCrit);
				count = getDistinctCount((SelectQuery)sq.clone(), "ADSMNestedLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID");
				sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", dbColName, VALUE));
				sq.addSortColumn(new SortColumn("ADSMGroupGeneralDetails",dbColName,true));
				if(startIndex != -1)
				{
					sq.setRange(new Range(startIndex,range));
				}
				ds = RelationalAPI.getInstance().executeQuery(sq, conn);
				
			}
			// Direct members are queried once each for users, groups, computers, contacts and,
			// except for SAM names, other objects. GROUP_MEMBER_OBJECTGUID uses OBJECT_GUID for
			// every type and SAM_ACCOUNT_NAME_OF_MEMBERS uses SAM_ACCOUNT_NAME. DISPLAY_MEMBERS
			// keeps DISTINGUISHED_NAME with DN handling. MEMBERS moves through a name column for
			// each type.
			if(columnName.equalsIgnoreCase("MEMBERS") || columnName.equalsIgnoreCase("DISPLAY_MEMBERS") || columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS")){
				boolean isNameCol = Boolean.FALSE;
				boolean isSamAccName = Boolean.FALSE;
				if (columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") ) {
					DN = "OBJECT_GUID";
				} else if (columnName.equalsIgnoreCase("MEMBERS") ) {
					isNameCol = Boolean.TRUE;
					DN = "FULL_NAME";
				}else if(columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS")){
					isSamAccName = Boolean.TRUE;
					DN = "SAM_ACCOUNT_NAME";
				}else {
					isDNCol = Boolean.TRUE;
				}

				//forward linkedattributes processing
				SelectQuery userSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[]{LinkedAttributesUtil.USER_TYPE_ID});
				userSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMUserGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				Criteria crit = getCriteria("ADSMUserGeneralDetails", DN, isDNCol);
				Criteria sqCrit = userSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}

				userSQ.setCriteria(sqCrit);
				// Counts add up across the per-type queries, and each is taken from a clone before
				// the value column is added.
				count += getCount((SelectQuery)userSQ.clone());
				userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", DN, VALUE));
				// DOMAIN_NAME is selected next to the value so the row loop can prefix SAM names
				// with the domain's flat name.
				userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));

				if(isNameCol){
					DN = "GROUP_NAME";
				}
				SelectQuery groupSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[]{LinkedAttributesUtil.GROUP_TYPE_ID});
				groupSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMGroupGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				crit = getCriteria("ADSMGroupGeneralDetails", DN, isDNCol);
				sqCrit = groupSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				groupSQ.setCriteria(sqCrit);
				count += getCount((SelectQuery)groupSQ.clone());
				groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", DN, VALUE));
				groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));

				if(isNameCol){
					DN = "COMPUTER_NAME";
				}
				SelectQuery computerSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[]{LinkedAttributesUtil.COMPUTER_TYPE_ID});
				computerSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMComputerGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				crit = getCriteria("ADSMComputerGeneralDetails", DN, isDNCol);
				sqCrit = computerSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				computerSQ.setCriteria(sqCrit);
				count += getCount((SelectQuery)computerSQ.clone());
				computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", DN, VALUE));
				computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"));
				if(isNameCol){
					DN = "FULL_NAME";
				}
				SelectQuery contactSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[]{LinkedAttributesUtil.CONTACT_TYPE_ID});
				contactSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMContactGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				crit = getCriteria("ADSMContactGeneralDetails", DN, isDNCol);
				sqCrit = contactSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				contactSQ.setCriteria(sqCrit);
				count += getCount((SelectQuery)contactSQ.clone());
				// Contacts are selected by FULL_NAME under the VALUE alias for SAM names, so every
				// part of the union still has matching columns.
				if(isSamAccName){
					contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "FULL_NAME", VALUE));
				}else{
				  contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", DN, VALUE));
				}  
				contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"));

				SelectQuery otherObjectSQ = null;
				// Other objects are skipped for SAM names. For MEMBERS their value column is
				// DISTINGUISHED_NAME.
				if(DN != "SAM_ACCOUNT_NAME"){
					if(isNameCol){
						DN = "DISTINGUISHED_NAME";
					}
					otherObjectSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[]{LinkedAttributesUtil.FOREIGN_SECURITY_PRINCIPALS_TYPE_ID});
					otherObjectSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMOtherObjectGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
					// Passes true, so search text is DN-escaped and prefixed with CN= whichever
					// column DN names here.
					crit = getCriteria("ADSMOtherObjectGeneralDetails", DN, true);
					sqCrit = otherObjectSQ.getCriteria();
					if(crit != null)
					{
						sqCrit = sqCrit.and(crit);
					}
					otherObjectSQ.setCriteria(sqCrit);
					// Kept apart from the total, because a positive value switches the row loop to
					// DN-aware formatting.
					otherObjCount = getCount((SelectQuery)otherObjectSQ.clone());
					count += otherObjCount;
					otherObjectSQ.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", DN, VALUE));
					otherObjectSQ.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", "DOMAIN_NAME"));
				}
				
				// The SQL text of each per-type query is merged by the query generator into one
				// union, given VALUE and the paging values, so a single page can span several
				// object types.
				ArrayList queryList = new ArrayList();
				queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(groupSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(computerSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
				if(otherObjectSQ != null){
					queryList.add(RelationalAPI.getInstance().getSelectSQL(otherObjectSQ));
				}

				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String queryString = queryGen.getUnionQuery(startIndex, range, VALUE, true, queryList);
				ds = RelationalAPI.getInstance().executeQuery(queryString, conn);

			}
			// Nested members use FULL_NAME for users and groups, COMPUTER_NAME for computers,
			// FULL_NAME for contacts and DISTINGUISHED_NAME for foreign security principals.
			// VALUE_COL keeps its default name here, and the row loop reads it to drop repeated
			// objects.
			if(columnName.equalsIgnoreCase("NESTED_MEMBERS")){
                boolean isNameCol = Boolean.FALSE;
				if (columnName.equalsIgnoreCase("NESTED_MEMBERS") ) {
					isNameCol = Boolean.TRUE;
					DN = "FULL_NAME";
				}
				ArrayList queryList = new ArrayList();
				SelectQuery userSQ = LinkedAttributesUtil.getNestedMemberSelectQuery(Long.valueOf(uniqueId), new Integer[]{LinkedAttributesUtil.USER_TYPE_ID});
				userSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMUserGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
			    String s = RelationalAPI.getInstance().getSelectSQL(userSQ);
				Criteria crit = getCriteria("ADSMUserGeneralDetails", DN, isDNCol);
				Criteria sqCrit = userSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}

				userSQ.setCriteria(sqCrit);
				// Distinct BACKLINK_OBJECT_ID values are counted so that a member reached through
				// several nested paths counts once.
				count += getDistinctCount((SelectQuery)userSQ.clone(),"ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID");
				userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", DN, VALUE));

				SelectQuery groupSQ = LinkedAttributesUtil.getNestedMemberSelectQuery(Long.valueOf(uniqueId), new Integer[]{LinkedAttributesUtil.GROUP_TYPE_ID});
				groupSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMGroupGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				s = RelationalAPI.getInstance().getSelectSQL(groupSQ);
				crit = getCriteria("ADSMGroupGeneralDetails", DN, isDNCol);
				sqCrit = groupSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				groupSQ.setCriteria(sqCrit);
				count += getDistinctCount((SelectQuery)groupSQ.clone(),"ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID");
				groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", DN, VALUE));

				if(isNameCol){
					DN = "COMPUTER_NAME";
				}
				SelectQuery computerSQ = LinkedAttributesUtil.getNestedMemberSelectQuery(Long.valueOf(uniqueId), new Integer[]{LinkedAttributesUtil.COMPUTER_TYPE_ID});
				computerSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMComputerGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				s = RelationalAPI.getInstance().getSelectSQL(computerSQ);
				crit = getCriteria("ADSMComputerGeneralDetails", DN, isDNCol);
				sqCrit = computerSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				computerSQ.setCriteria(sqCrit);
				count += getDistinctCount((SelectQuery)computerSQ.clone(),"ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID");
				computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", DN, VALUE));

				if(isNameCol){
					DN = "FULL_NAME";
				}
				SelectQuery contactSQ = LinkedAttributesUtil.getNestedMemberSelectQuery(Long.valueOf(uniqueId), new Integer[]{LinkedAttributesUtil.CONTACT_TYPE_ID});
				contactSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMContactGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				s = RelationalAPI.getInstance().getSelectSQL(contactSQ);
				crit = getCriteria("ADSMContactGeneralDetails", DN, isDNCol);
				sqCrit = contactSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				contactSQ.setCriteria(sqCrit);
				count += getDistinctCount((SelectQuery)contactSQ.clone(),"ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID");
				contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", DN, VALUE));

				if(isNameCol){
					DN = "DISTINGUISHED_NAME";
				}
				SelectQuery foreignSecurityPrincipalSQ = LinkedAttributesUtil.getNestedMemberSelectQuery(Long.valueOf(uniqueId), new Integer[]{LinkedAttributesUtil.FOREIGN_SECURITY_PRINCIPALS_TYPE_ID});
				foreignSecurityPrincipalSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMOtherObjectGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				s = RelationalAPI.getInstance().getSelectSQL(foreignSecurityPrincipalSQ);
	            crit = getCriteria("ADSMOtherObjectGeneralDetails", DN, isDNCol);
				sqCrit = foreignSecurityPrincipalSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				foreignSecurityPrincipalSQ.setCriteria(sqCrit);
				count += getDistinctCount((SelectQuery)foreignSecurityPrincipalSQ.clone(),"ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID");
				foreignSecurityPrincipalSQ.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", DN, VALUE));
				
				queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(groupSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(computerSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(foreignSecurityPrincipalSQ));

				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String queryString = queryGen.getUnionQuery(startIndex, range, VALUE, true, queryList);
				ds = RelationalAPI.getInstance().executeQuery(queryString, conn);


			}
			// Direct reports are the users and contacts whose manager link points at this object.
			// Their distinguished names are matched with DN escaping and displayed as the name
			// taken from the DN.
			if(columnName.equalsIgnoreCase("DIRECT_REPORTS"))
			{
                isDNCol = Boolean.TRUE;
				SelectQuery userSQ = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrManagerDetails", new Integer[]{LinkedAttributesUtil.USER_TYPE_ID});
				userSQ.addJoin(new Join("ADSMLinkedAttrManagerDetails","ADSMUserGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				Criteria crit = getCriteria("ADSMUserGeneralDetails", DN, isDNCol);
				Criteria sqCrit = userSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}

				userSQ.setCriteria(sqCrit);
				count += getCount((SelectQuery)userSQ.clone());
				userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", DN, VALUE));
			
				SelectQuery contactSQ = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrManagerDetails", new Integer[]{LinkedAttributesUtil.CONTACT_TYPE_ID});
				contactSQ.addJoin(new Join("ADSMLinkedAttrManagerDetails","ADSMContactGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
				crit = getCriteria("ADSMContactGeneralDetails", DN, isDNCol);
				sqCrit = contactSQ.getCriteria();
				if(crit != null)
				{
					sqCrit = sqCrit.and(crit);
				}
				contactSQ.setCriteria(sqCrit);
				count += getCount((SelectQuery)contactSQ.clone());
				contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", DN, VALUE));

				ArrayList queryList = new ArrayList();
				queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
				queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));

				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String queryString = queryGen.getUnionQuery(startIndex, range, VALUE, true, queryList);
				ds = RelationalAPI.getInstance().executeQuery(queryString, conn);
			}

			//retrieve value and add into tableData
			if(ds != null){
				// Holds the VALUE_COL values already seen; only the two nested columns read that
				// column, so no other column is deduplicated.
				HashSet valueSet = new HashSet();
				while(ds.next())
				{
					HashMap tableRow = new HashMap();
					Object value = ds.getValue(VALUE);
					Object valueCol = null;
					if(columnName.equalsIgnoreCase("NESTED_MEMBERS") || columnName.equalsIgnoreCase("NESTED_MEMBER_OF")){
					     valueCol = ds.getValue(VALUE_COL);
					}
					// DIRECT_REPORTS and MEMBERS show the name taken from the DN, MEMBEROF_DN
					// shows the raw value, and the other DN columns show canonical form. A null
					// value is shown as "-".
					if(isDNCol)
					{
						if(value!=null){
							if(columnName.equalsIgnoreCase("DIRECT_REPORTS")){
								tableRow.put(displayName , StrUtil.getNameFromDN(String.valueOf(value)));
							} else if(columnName.equalsIgnoreCase("MEMBERS")){
								tableRow.put(displayName , StrUtil.getNameFromDN(String.valueOf(value)));
							}else if(columnName.equalsIgnoreCase("MEMBEROF_DN")){
								tableRow.put(displayName , value);
							} else {
								tableRow.put(displayName , StrUtil.getCanonicalFormDN(String.valueOf(value)));
							}
						}
						else
						{
							tableRow.put(displayName , "-");
						}
					}
					else{
						if(valueCol != null){
							if(valueSet.contains(valueCol)){
								continue;
							}
							else{
								valueSet.add(valueCol);
							}
						}
						if(value!=null)
						{
							// SAM names are prefixed with the flat name of the row's domain.
							// Example: a flat name of CORP and a value of jdoe give CORP/jdoe.
							if(DN.equalsIgnoreCase("SAM_ACCOUNT_NAME")){
								Properties domainObj = DomainUtil.getDomainProperties((String)ds.getValue("DOMAIN_NAME"));
								String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
								value = cachedDomainName+"/"+ value;
								tableRow.put(displayName , value);
							}
							else if(otherObjCount>0){
								//value could be SID or DN or CN
								if(StrUtil.isValidDN(value.toString())){
									tableRow.put(displayName , StrUtil.getNameFromDN(String.valueOf(value)));
								}
								else {
								  tableRow.put(displayName , String.valueOf(value));
								}  
							}else {
								tableRow.put(displayName , String.valueOf(value));
							}
						}
						else
						{
							tableRow.put(displayName , "-");
						}
					}
					tableData.add(tableRow);
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			// Runs on every path, including the early return when a GUID matches no cache.
			DBUtil.closeDataSetAndConnection(ds,conn);
		}
		return count;
	}
	
	/**
	 * Selects one column sorted on itself, with optional criteria and paging. Each row maps
	 * displayName to the value cast to String, or to "-" when the value is null.
	 */
	public ArrayList getMultipleValues(String tableName, String columnName, Criteria crit, int startIndex, int range, String displayName)
	{
		Connection connection = null;
		ArrayList tableData = new ArrayList();
		ArrayList headerList = new ArrayList();
		DataSet dataSet = null;
		try
		{
			Table baseTable = Table.getTable(tableName);
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			
			Column column = Column.getColumn(tableName, columnName);
			SortColumn sortColumn = new SortColumn(tableName, columnName, true);
			sq.addSelectColumn(column);
			sq.addSortColumn(sortColumn);
			
			if(crit != null)
			{
				sq.setCriteria(crit);
			}
			if(startIndex != -1)
			{
				sq.setRange(new Range(startIndex,range));
			}
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet 		= relAPI.executeQuery(sq, connection);
			
			while(dataSet.next())
			{
				HashMap	tableRow = new HashMap();
				if(dataSet.getValue(1)!=null)
				{
					tableRow.put(displayName , (String) dataSet.getValue(1));
				}
				else
				{
					tableRow.put(displayName , "-");
				}
				tableData.add(tableRow);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Unlike the helpers above, this rethrows, so fillTableDataModel stops before setting
			// any part of the model.
			throw new RuntimeException(e);
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		
		return tableData;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
		
	}


}
