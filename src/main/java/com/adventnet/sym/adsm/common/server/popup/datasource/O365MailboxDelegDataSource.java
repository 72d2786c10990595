/*
 * Serves the table view of a popup that lists O365 users for mailbox delegation pickers, reading
 * rows from the O365Users table. fillTableDataModel resolves the column view and checks that the
 * tenant is configured. It then normalises the search text, optionally refreshes report data, and
 * builds two SQL strings through getQueryString: one without sort or range for the total count,
 * and one sorted and paged for the rows. Each result row is copied into both a positional list row
 * and a map keyed by column name. getQueryString reads the startIndex and range fields and the OU
 * restriction stored on popupReqParams, so it must run only after fillTableDataModel has set them.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the table fill does any work. Per-request state lives in instance fields, and
 * macroArraylist is never cleared, so rows added to it persist for the life of the instance.
 */
public class O365MailboxDelegDataSource implements FillDataModel {
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	/**
	 * Passed as the only entry of the app id array when getQueryString fetches the delegated
	 * domains.
	 */
	private static final Integer O365_IAMAPP_ID =3;
	/**
	 * Handed to InheritMailBoxDataSrc.getMacros and, on the first page, placed ahead of the
	 * queried rows. Its size also changes the page range and the total count.
	 */
	public ArrayList macros = new ArrayList();
	/**
	 * Holds one keyed row map per macro, built only when the search text is empty. These maps go
	 * ahead of the queried row maps on the first page.
	 */
	public ArrayList macroArraylist = new ArrayList();
	/**
	 * Paging window copied from the request and adjusted for macros. getQueryString reads both
	 * fields to build the Range, so they must be set before the row query is built.
	 */
	private int range, startIndex;



	/**
	 * Must run before anything reads pdmObject. It looks up the popup selection by popup id and
	 * login id, then the PDM by id.
	 */
	public void init(PopupReqParams popupReqParams) {								
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();						
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}


	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel){		
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		try{
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// The key "isWorkFlow" takes precedence over "isWorkflow", and the value is false when
			// neither key is present. A true value skips the OU restriction further down.
			boolean isWorkFlow = (inputParamsMap.has("isWorkFlow")) ? inputParamsMap.getBoolean("isWorkFlow") : (inputParamsMap.has("isWorkflow")) ? inputParamsMap.getBoolean("isWorkflow") : false;
			String objectClass =null;
			String moduleName = pdmObject.getModuleName();
			if (inputParamsMap.has("objectClass")) {
				objectClass = inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			// These three mailbox permission classes, compared ignoring case, switch the column
			// view to the UPN module. Only the first entry of objectClass is considered.
			if (objectClass != null &&( objectClass.equalsIgnoreCase("sendAsO365") || objectClass.equalsIgnoreCase("fullAccessO365") || objectClass.equalsIgnoreCase("sendOnBehalfO365"))) {
				moduleName = "O365MailboxDelegUPN";
			}
			
			// The view configuration is always read for the admin login id, not for the requesting
			// user.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			int objectIdColumnIndex = -1;

			// Walks every configured column. When several columns carry a unique flag, the last
			// one wins, and the position of OBJECT_ID is recorded for the popup-specific override
			// below.
			for (int k=0; k<totalColumn.size(); k++){   
				HashMap map = (HashMap)totalColumn.get(k);

				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				if(((String) map.get("COLUMN_NAME")).equals("OBJECT_ID")){
					objectIdColumnIndex = k;
				}
			}			
			// For this popup id the unique value column is forced to the OBJECT_ID column,
			// whatever the view configuration marks as unique.
			if(popupReqParams.getPopupId().equals(359L)){
				popupTableModel.setUniqueColumnMap((HashMap)totalColumn.get(objectIdColumnIndex));
			}
			String domainDN = popupReqParams.getDomainName();
			// Resolves a name from the request's domain value and falls back to the raw value when
			// the lookup returns null.
			String domainName = ObjectUtils.defaultIfNull(DomainUtil.getDomainName(domainDN), domainDN);
			// An unconfigured tenant gets a localized empty text, and the method returns before
			// any query runs, so no table data or count is set.
			if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID,domainName)) {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
				return;
			}

			String searchTxt = popupReqParams.getSearchTxt();
			popupReqParams.getLoginId();

			// An empty search becomes "*", which matches every row. Macro rows are built only in
			// this branch, so macros appear only when the user is not searching.
			if ((searchTxt == null) || (searchTxt.equals(""))) {
				searchTxt="*";
				Long popupId = popupReqParams.getPopupId();
				ArrayList macroList = new ArrayList();
				AdventNetResourceBundle rb = popupReqParams.getRb();				
				InheritMailBoxDataSrc.getMacros(popupId, this.macros, macroList);
				for (int i = 0; i < macroList.size(); i++) {
					HashMap tableRowMap = new HashMap();
					tableRowMap.put("OBJECT_ID", macroList.get(i));
					tableRowMap.put("DISPLAY_NAME", macroList.get(i));
					// Both OBJECT_ID and DISPLAY_NAME hold the macro itself. The UPN column shows
					// the localized macro label in brackets followed by the macro, for example
					// "[label] M".
					tableRowMap.put("USER_PRINCIPAL_NAME", "[" + rb.getString("admp.workflow.create_request.m365_mail_forward.internal_forwarding_address_popup_macro") + "] " + macroList.get(i));
					this.macroArraylist.add(tableRowMap);
				}
			}else
			{
				// Each backslash is doubled before the wildcard escaping, and the result is
				// wrapped in "*" for a contains match. For example "ann" becomes "*ann*".
				searchTxt = searchTxt.replaceAll("\\\\","\\\\\\\\");
				searchTxt	=	DBUtil.escapeDBWildChars(searchTxt);
				searchTxt	=	"*"+searchTxt+"*";
			}

			// Property names read from each result row. They must match the columns selected in
			// getQueryString.
			String columnArray[] ={"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX","IDENTITY"};
			JSONArray recipientType = null;
			JSONArray excludeRecipientTypeDetails = null;
			JSONArray recipientTypeDetails = null;
			if(inputParamsMap.has("objectClass")) {
				objectClass = inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			if(inputParamsMap.has("recipientType")) {
				recipientType = inputParamsMap.getJSONArray("recipientType");
			}
			if(inputParamsMap.has("excludeRecipientTypeDetails")) {
				excludeRecipientTypeDetails = inputParamsMap.getJSONArray("excludeRecipientTypeDetails");
			}
			if(inputParamsMap.has("recipientTypeDetails")) {
				recipientTypeDetails = inputParamsMap.getJSONArray("recipientTypeDetails");
			}
			// The chosen M365 account name takes precedence. Otherwise the raw domain value from
			// the request is used, not the name resolved earlier.
			String o365TenantId="";
			String m365AccountSelected = popupReqParams.getO365AccountName();
			domainName = popupReqParams.getDomainName();
			if(m365AccountSelected!=null && !m365AccountSelected.equals("")){
				o365TenantId=m365AccountSelected;
			} else {
				o365TenantId = domainName;
			}
			if(objectClass!=null && objectClass.equalsIgnoreCase("WaadTenantId")){
				String columnArrWithPwdNeverExpires[] ={"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX","IDENTITY"};
				columnArray=columnArrWithPwdNeverExpires;
			}
			
			ADMPAuthObject authObject = popupReqParams.getAuthObject();
			// The restriction is checked for the "user" scope. The authorized OU list is stored on
			// popupReqParams so that getQueryString can add it to the query.
			boolean applyOURestriction =authObject.getApplyOURestriction(o365TenantId, "user");	
			if(applyOURestriction && !isWorkFlow){
				ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, o365TenantId);
				popupReqParams.setApplyOURestriction(true);
				popupReqParams	.setAuthOUList(authOUList);
			}
			if(objectClass!=null && objectClass.equalsIgnoreCase("ADDomain")){
				String columnArrWithPwdNeverExpires[] ={"OBJECT_ID","DISPLAY_NAME","USER_PRINCIPAL_NAME","UPN_PREFIX","IDENTITY"};
				columnArray=columnArrWithPwdNeverExpires;
			}			
			// ALL_USERS is the default report. The refresh branch switches to EXCHANGE_USERS for
			// these three classes, so the generation id filter in getQueryString uses
			// EXCHANGE_USERS only when a refresh was requested.
			Long reportId = ReportHandler.getReportId("ALL_USERS");	
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
				Long wdomainId=O365MgmtHandler.getWaadDomainId(o365TenantId);
				Long o365AccountId =	O365MgmtHandler.getOMPAccountIDFromWaadValue(wdomainId);
				if(objectClass!=null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain") || objectClass.equalsIgnoreCase("DomainName") )){
					reportId  = ReportHandler.getReportId("EXCHANGE_USERS"); 
				}           
				// The refresh runs before either query, so the count and the rows both read the
				// refreshed data.
				O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId, reportId,this.popupReqParams.getRb());
				refreshListener.refreshO365Reports();
			}	
			int count=0;
			ArrayList objectList = new ArrayList();
			ArrayList columns = popupTableModel.getColumnList();
			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
			ArrayList tableData = new ArrayList();
			ArrayList tableViewData = new ArrayList();
			if(o365TenantId!=null){
				// The count query carries no sort and no range, so it counts every matching user.
				String queryString = getQueryString(o365TenantId, searchTxt, true, objectClass, recipientType, excludeRecipientTypeDetails, recipientTypeDetails, reportId);
				count = CommonUtil.getSidListCount(queryString);
				int macrosLength = this.macros.size();
				startIndex = popupReqParams.getStartingIndex();
				range = popupReqParams.getRange();
				// On the first page the macros take up part of the page. For example, with a range
				// of 50 and 2 macros, 48 rows are queried, the 2 macros lead the lists, and the
				// count grows by 2.
				if (macrosLength > 0) {
					if (startIndex == 1) {
						range -= macrosLength;
						tableData.addAll(this.macros);
						tableViewData.addAll(this.macroArraylist);
					}
					else {
						startIndex = startIndex - macrosLength;
					}
					count +=  macrosLength;
				}
				// The row query is built after startIndex and range have been adjusted, because
				// getQueryString reads those fields for its Range.
				queryString = getQueryString(o365TenantId, searchTxt,false, objectClass, recipientType, excludeRecipientTypeDetails, recipientTypeDetails, reportId);
				objectList = CommonUtil.getList(queryString, columnArray);			
			}

			if(objectList != null){

				// Each row holds the unique column value first, then the unique display value if
				// one is configured, then every view column in order. tableRowMap holds the same
				// values by column name.
				for (int i=0; i<objectList.size(); i++) {
					Properties prop  = (Properties)objectList.get(i);
					ArrayList tableRow = new ArrayList();
					HashMap tableRowMap = new HashMap();	
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");								
					tableRow.add(prop.getProperty(columnName));	
					tableRowMap.put(columnName,prop.getProperty(columnName));
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					if((columnName != null) && !columnName.equals("")) {
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName,prop.getProperty(columnName));
					}

					for(int index=0; index<columns.size(); index++) {
						HashMap mapDetails = (HashMap)columns.get(index);
						columnName = (String)mapDetails.get("COLUMN_NAME");
						tableRow.add(prop.getProperty(columnName));
						tableRowMap.put(columnName,prop.getProperty(columnName));
					}
					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
				}
			}
			// Macro rows, when present, already sit at the head of tableData and tableViewData.
			popupTableModel.setTableData(tableData);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
			popupTableModel.setTableViewData(tableViewData);
		}
		catch(Exception e){
			e.printStackTrace();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			popupTableModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}		
	}

	/**
	 * Delegates with no recipient type details and no report id.
	 */
	private String getQueryString(String o365TenantId, String searchText, boolean isCountQuery, String objectClass, JSONArray recipientType, JSONArray excludeRecipientTypeDetails) {
		return getQueryString(o365TenantId, searchText, isCountQuery, objectClass, recipientType, excludeRecipientTypeDetails, null, null);
	}
	
	/**
	 * Builds a select over O365Users and returns its SQL, or throws when building fails.
	 * isCountQuery leaves out the sort and the range.
	 */
	private String getQueryString(String o365TenantId, String searchText, boolean isCountQuery, String objectClass, JSONArray recipientType, JSONArray excludeRecipientTypeDetails, JSONArray recipientTypeDetails, Long reportId)
	{
		String queryString = "";
		String objectClassSecondParam = "";
		
		try
		{
			ADMPAuthObject authObject= popupReqParams.getAuthObject(); 
			boolean isJoinAdded = false;
			boolean exchIdNotNullCrit = false;	
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// Optional flag read from the input map. When true, the query requires a non-null
			// IDENTITY.
			if(inputParamsMap.has("exchIdNotNullCrit")) { 
				exchIdNotNullCrit = inputParamsMap.getBoolean("exchIdNotNullCrit");
			}
			// A second objectClass entry of "forwardEmailO365" drops the UserMailbox restriction
			// below.
			if (inputParamsMap.has("objectClass") && inputParamsMap.getJSONArray("objectClass").length() > 1) { 
				objectClassSecondParam = inputParamsMap.getJSONArray("objectClass").getString(1);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));

			query.addSelectColumn(Column.getColumn("O365Users","OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("O365Users","DISPLAY_NAME"));			
			query.addSelectColumn(Column.getColumn("O365Users","USER_PRINCIPAL_NAME"));
			query.addSelectColumn(Column.getColumn("O365Users","UPN_PREFIX"));

			// comparators: 0 equal, 1 not equal, 2 like, 8 in, 9 not in
			Criteria queryCriteria = new Criteria(Column.getColumn("O365Users","IS_DELETED"),true,1);
			// The base filter keeps rows whose IS_DELETED is not true and whose OBJECT_ID is not
			// an empty string.
			queryCriteria =	queryCriteria.and(Column.getColumn("O365Users","OBJECT_ID"),"",1);

			// Recipient filters apply only to these two classes. Each present, non-empty array is
			// ANDed in: type in the list, details not in the exclude list, and details in the
			// include list.
			if(objectClass!=null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain"))){ 
				if(recipientType!= null && recipientType.length() > 0){
					String recipientTypeArr[]=StrUtil.getStringArray(recipientType);
					Criteria  filterCrit  = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE"),recipientTypeArr,8);
					queryCriteria=queryCriteria.and(filterCrit);
					isJoinAdded=true;
				}
				if(excludeRecipientTypeDetails!= null && excludeRecipientTypeDetails.length() > 0){
					String excludeRecipientTypeDetailsArr[]=StrUtil.getStringArray(excludeRecipientTypeDetails);
					Criteria  filterCrit  = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS"),excludeRecipientTypeDetailsArr,9);
					queryCriteria=queryCriteria.and(filterCrit);
				}
				if(recipientTypeDetails!= null && recipientTypeDetails.length() > 0){
					String recipientTypeDetailsArr[]=StrUtil.getStringArray(recipientTypeDetails);
					Criteria  filterCrit  = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS"),recipientTypeDetailsArr,8);
					queryCriteria=queryCriteria.and(filterCrit);
				}				
			}
			query.addSelectColumn(Column.getColumn("O365Users","IDENTITY"));
			if(!isCountQuery){
				// The row query is sorted by DISPLAY_NAME ascending, so pages stay in a consistent
				// order.
				query.addSortColumn(new SortColumn("O365Users","DISPLAY_NAME",true));
			}

			// Rows are limited to the O365 account resolved from the tenant through its WAAD
			// domain id.
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			Long o365AccountId =	O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			Criteria domainCrit = new Criteria(Column.getColumn("O365Users","O365_ACCOUNT_ID"),o365AccountId,0);

			queryCriteria=queryCriteria.and(domainCrit);
			String escapeChars[] = {"\\"};

			// The search text is matched with LIKE against the display name or the UPN, and this
			// pair is ANDed with the rest of the filter.
			if(searchText != null){
				Criteria querySearchCriteria = new Criteria(Column.getColumn("O365Users","DISPLAY_NAME"),searchText,2);
				querySearchCriteria = querySearchCriteria.or(new Criteria(Column.getColumn("O365Users","USER_PRINCIPAL_NAME"),searchText,2));
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(querySearchCriteria);
				}
				else{
					queryCriteria = querySearchCriteria;
				}	
			}
			// sendOnBehalfO365 is compared case-sensitively, while the other two classes ignore
			// case.
			if(objectClass != null && (objectClass.equals("sendOnBehalfO365") || objectClass.equalsIgnoreCase("sendAsO365") || objectClass.equalsIgnoreCase("fullAccessO365"))){
				Criteria userCrit = null;
				if(!objectClassSecondParam.equals("forwardEmailO365")) {
					userCrit = new Criteria(Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS"),"UserMailbox",0);
				}
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(userCrit);
				}
				else{
					queryCriteria = userCrit;
				}	
			}

			// Keeps only users whose PROXY_ADDRESSES is neither null nor "-".
			if(objectClass != null && objectClass.equals("o365SendOnBehalf")){
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users","PROXY_ADDRESSES"),null,1));
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users","PROXY_ADDRESSES"),"-",1));
				}
				else{
					queryCriteria = new Criteria(Column.getColumn("O365Users","PROXY_ADDRESSES"),null,1);
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users","PROXY_ADDRESSES"),"-",1));
				}		
			}

			if(exchIdNotNullCrit){
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("O365Users","IDENTITY"),null,1));
			}
			//quering by OU path if applyOURestriction flag is true
			if(popupReqParams.getApplyOURestriction()){
				DomainInfoCache.getInstance().getWAADDomainProperties(o365TenantId);
				O365DelegationUtil.addOURestrictionToQuery(popupReqParams.getAuthOUList(),null,null,false,waadDomainId,query,"user","O365Users");
			}
			//Adding crit for the delegated domains
			ArrayList delegatedO365Domains =  authObject.getDelegatedIamAppDomains(o365TenantId,new int[]{O365_IAMAPP_ID});
			Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains,waadDomainId,"user", "O365Users");
			if(authO365DomainCrit != null){				
				queryCriteria	=	queryCriteria.and(authO365DomainCrit);				
			}
			// Limits the results to the report generation for this account and report id. A null
			// criterion adds no limit.
			Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId,reportId);
			if(reportGenIdCriteria!=null){
				queryCriteria	=	queryCriteria.and(reportGenIdCriteria);
			}

			query.setCriteria(queryCriteria);

			if(!isCountQuery) {
			
					// Uses the instance fields, so the page window is whatever fillTableDataModel
					// last set.
					Range rangeObj = new Range(startIndex,range);
					query.setRange(rangeObj);
			

			}
			// The SQL text is what CommonUtil runs for both the count and the rows.
			queryString = RelationalAPI.getInstance().getSelectSQL(query);

		}catch(Exception ex)

		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		return queryString;
	}


	/**
	 * Tree, add-remove and search fills are intentionally left empty for this data source.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {		
	}	

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,DataModel iDataModel){
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {		
	}

}
