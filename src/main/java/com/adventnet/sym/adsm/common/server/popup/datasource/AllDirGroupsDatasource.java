/*
 * Supplies the rows for a popup table that lists directory groups from Active Directory, Microsoft
 * 365, or both, chosen by the request's filter value. fillTableDataModel decides whether M365
 * groups may be shown, trims the visible columns to fit the filter, and then fills the model with
 * a total count and one page of rows. The count and the page are built from the same criteria
 * helpers, so the two always apply the same domain, deletion, search and delegation filters. The
 * M365 criteria helper also changes the query it is given, so each query needs its own call.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AllDirGroupsDatasource implements FillDataModel
{
	/**
	 * Set again from the request by init on every table fill.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	protected Boolean isExcludeChildOu = false;
	
	/**
	 * Must run before pdmObject is used, because it looks up the popup definition for this popup
	 * and login and stores it with the request in the fields.
	 */
	public void init(PopupReqParams popupReqParams) 
	{
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}

	/**
	 * Does nothing; this class fills only the table model.
	 */
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel) 
	{}

	/**
	 * Any exception is printed and swallowed, so the model is left with whatever was set before
	 * the failure.
	 */
	public void fillTableDataModel(PopupReqParams popupreqparams,DataModel idataModel) 
	{
		try
		{
			PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
		   	init(popupreqparams);
		   	
		   	Long loginId = popupreqparams.getLoginId();
		   	// The request's domain value is used as a key in the cache's
		   	// naming-context-to-domain-name map. The result is the domain name that the AD
		   	// criteria match on.
		   	String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(popupreqparams.getDomainName());
		   	// A null value here means M365 groups are left out of both the count and the row list.
		   	Long waadDomainId = O365MgmtHandler.getWaadDomainId(popupreqparams.getO365AccountName());
		   	// Non-admin users only see M365 groups if an M365 (IAM app id 3) account is delegated to them
		   	if(waadDomainId != null && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		   	{
		   		// Only accounts whose isWaadAccountSelected flag is true count as delegated.
		   		// Finding one is enough to stop the scan.
		   		Hashtable iamAccountVsDetails = popupreqparams.getAuthObject().getAuthorizedIamAppAccountDetails();		   		
		   		Enumeration e = iamAccountVsDetails.keys();
		   		boolean isO365AccountDelegated = false;
		   		while(e.hasMoreElements())
		   		{
		   			String iamAppAccount = (String)e.nextElement();
		   			Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
		   			int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
		   			if(iamAppId != 3)
		   			{
		   				continue;
		   			}
		   			boolean isWaadAccountSelected = (Boolean)iamAccountDetails.get("isWaadAccountSelected");
		   			if(isWaadAccountSelected)
		   			{
		   				isO365AccountDelegated = true;
		   				break;
		   			}
		   		}
		   		if(!isO365AccountDelegated)
		   		{
		   			waadDomainId = null;
		   		}
		   	}
		   	
		   	// The view is looked up under the admin login, but the columns are then read for the
		   	// current login.
		   	Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
		   	ArrayList viewColumn = ColumnConfiguration.getViewColumnList(cvId.longValue(),loginId);
		   	String filterValue = popupReqParams.getFilterValue();
		   	ArrayList newViewColumn = new ArrayList();
		   	// Hide the columns that do not apply to the selected directory filter
		   	for(int k = 0;k < viewColumn.size();k++)
		   	{
		   		HashMap map =(HashMap)viewColumn.get(k);
		   		String columnName =(String)map.get("COLUMN_NAME");
		   		// The key "IMG_CLASS" is the one getAllDirGroups puts the icon class under in each
		   		// row, which ties this column to its icon.
		   		if(columnName.equalsIgnoreCase("IAM_APPLICATION"))
		   		{
		   			map.put("imgClassName", "IMG_CLASS");
		   		}
		   		Integer columnId = (Integer)map.get("COLUMN_ID");
		   		// Each filter drops two column ids. For example, with filter "AD", columns 1087
		   		// and 1088 are dropped and 15 stays. An empty filter drops 15 and 1088. A filter
		   		// other than "", "AD" or "M365" keeps no columns at all.
		   		if(filterValue.isEmpty())
		   		{
		   			if(!(columnId.equals(15) || columnId.equals(1088)))
		   			{
		   				newViewColumn.add(map);
		   			}
		   		}
		   		else if(filterValue.equalsIgnoreCase("AD"))
		   		{
		   			if(!(columnId.equals(1087) || columnId.equals(1088)))
		   			{
		   				newViewColumn.add(map);
		   			}
		   		}
		   		else if(filterValue.equalsIgnoreCase("M365"))
		   		{
		   			if(!(columnId.equals(1087) || columnId.equals(15)))
		   			{
		   				newViewColumn.add(map);
		   			}
		   		}			   	
			   	
		   	}
		   	popupTableModel.setColumnList(newViewColumn);		   
		   	ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue(),loginId);
		   	popupTableModel.setTotalColumns(totalColumn);
		   	for(int k = 0;k < totalColumn.size();k++)
		   	{
		   		HashMap map =(HashMap)totalColumn.get(k);	
		   		Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");		   		
		   		// This is called for every flagged column, in list order.
		   		if (isUniqueColumn)
		   		{
		   			popupTableModel.setUniqueColumnMap(map);
		   		}		   		
		   		Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
		   		if(isUniqueDisplayColumn)
		   		{
		   			popupTableModel.setUniqueDisplayColumnMap(map);		   			
		   		}
		   	}		
		   	// The count and the page are computed separately from the same criteria, so the pager
		   	// total matches the filtered rows.
		   	popupTableModel.setTotalResultCount(getAllDirGroupsCount(domainName, waadDomainId, popupReqParams));
		   	popupTableModel.setTableData(getAllDirGroups(domainName, waadDomainId, popupReqParams));
		   	popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}		

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Integer getAllDirGroupsCount(String domainName, Long waadDomainId, PopupReqParams popupReqParams)
	{
		// Starts at zero, so if no branch runs, for example with filter "M365" and no WAAD domain,
		// the count is 0. If the second query fails, the AD count already added is returned.
		Integer count = 0;
		try
		{
			String filterValue = popupReqParams.getFilterValue();
			if(filterValue.isEmpty() || filterValue.equalsIgnoreCase("AD"))
			{
				SelectQuery adGrpsQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
				adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID").count());
				adGrpsQuery.setCriteria(getCriteriaForADGroups(domainName, popupReqParams));
				count = DBUtil.getCount(adGrpsQuery);				
			}	
			
			if(waadDomainId != null && (filterValue.isEmpty() || filterValue.equalsIgnoreCase("M365")))
			{
				SelectQuery m365GrpsQuery = new SelectQueryImpl(Table.getTable("O365Groups"));			
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","GROUP_ID").count());
				m365GrpsQuery.setCriteria(getCriteriaForM365Groups(m365GrpsQuery, waadDomainId, popupReqParams));
				// With no filter, the total is the sum of the two counts. For example, 40 AD
				// groups and 25 M365 groups give 65.
				count += DBUtil.getCount(m365GrpsQuery);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	public static List getAllDirGroups(String domainName, Long waadDomainId, PopupReqParams popupReqParams)
	{
		DataSet dataSet = null;
		Connection connection = null;
		List<HashMap> data = new ArrayList<>();
		AdventNetResourceBundle rb = popupReqParams.getRb();
		try
		{
			String filterValue = popupReqParams.getFilterValue();
			Query unionQuery = null;	
			// The AD query is always built, because the combined case needs it even when only M365
			// is shown.
			SelectQuery adGrpsQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_TYPE"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OU_NAME"));
			adGrpsQuery.setCriteria(getCriteriaForADGroups(domainName, popupReqParams));	
			
			if(filterValue.isEmpty() || filterValue.equalsIgnoreCase("AD"))
			{
				unionQuery = adGrpsQuery;
				// Sorts by group name, ascending.
				unionQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"), true));
			}
			
			if(waadDomainId != null && (filterValue.isEmpty() || filterValue.equalsIgnoreCase("M365")))
			{
				// M365 columns are aliased to the AD column names so both can be unioned
				SelectQuery m365GrpsQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","GROUP_ID","OBJECT_GUID"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","DISPLAY_NAME","GROUP_NAME"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","GROUP_TYPE","GROUP_TYPE"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","EMAIL_ADDRESS","EMAIL_ADDRESS"));
				m365GrpsQuery.setCriteria(getCriteriaForM365Groups(m365GrpsQuery, waadDomainId, popupReqParams));				
				
				// With no filter, the two selects are joined. The fourth column is OU_NAME in one
				// and EMAIL_ADDRESS in the other, so neither is read in that case.
				if(filterValue.isEmpty())
				{
					unionQuery = new UnionQueryImpl(adGrpsQuery, m365GrpsQuery, true);
					// The sort can name the AD column because the M365 columns carry the same
					// aliases.
					unionQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"), true));					
				}
				else if(filterValue.equalsIgnoreCase("M365"))
				{
					unionQuery = m365GrpsQuery;
					// On its own the M365 query is sorted by its real column name, not the alias.
					unionQuery.addSortColumn(new SortColumn(Column.getColumn("O365Groups","DISPLAY_NAME"), true));
				}
			}
			
			// Pages the result using the request's starting index and page size, so only one page
			// of rows is fetched.
			unionQuery.setRange(new Range(popupReqParams.getStartingIndex(),popupReqParams.getRange()));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(unionQuery, connection);
			while(dataSet.next())
			{
			   // Every row carries NAME, GROUP_TYPE and OBJECT_ID. The remaining keys depend on
			   // the filter: source and icon with no filter, OU_NAME for "AD", EMAIL for "M365".
			   HashMap<String, String> hash = new HashMap<>();
			   hash.put("NAME",(String)dataSet.getAsString("GROUP_NAME"));
			   hash.put("GROUP_TYPE",(String)dataSet.getAsString("GROUP_TYPE"));
			   if(filterValue.isEmpty())
			   {
				   // AD object GUIDs start with '{', M365 group ids do not
				   hash.put("IAM_APPLICATION", dataSet.getAsString("OBJECT_GUID").startsWith("{") ?
							   rb.getString("admp.mgmt.fc_layout.common.active_directory") : rb.getString("client.admin.AdminController.office_365"));
				   hash.put("IMG_CLASS", dataSet.getAsString("OBJECT_GUID").startsWith("{") ?
						   "icn-active-directory-blue" : "icn-microsoft365-blue");
			   }
			   else if(filterValue.equalsIgnoreCase("AD"))
			   {
				   hash.put("OU_NAME",(String)dataSet.getAsString("OU_NAME"));
			   }
			   else if(filterValue.equalsIgnoreCase("M365"))
			   {
				   hash.put("EMAIL",(String)dataSet.getAsString("EMAIL_ADDRESS")); 
			   }
			   hash.put("OBJECT_ID",(String)dataSet.getAsString("OBJECT_GUID"));
			   data.add(hash);
		   }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a failure, so the data set and connection are closed whether or not
			// the loop finished. Rows read before an error are still returned.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return data;
	}
	public static Criteria getCriteriaForADGroups(String domainName, PopupReqParams popupReqParams)
	{
		String searchText = popupReqParams.getSearchTxt();
		// Always restricts to the given domain and to the deletion flag value shown. The search
		// and delegation conditions are then ANDed on top.
		Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName,0);
		criteria=criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"),1,0));
				
		String[] searchColumns = new String[] {"GROUP_NAME","GROUP_TYPE","OU_NAME"};
		if((searchText==null) || (searchText.equals("")))
		{
			searchText = "";
		}
		else
		{
			// Each backslash is doubled before the wildcard escaping, so input a\b becomes a\\b.
			// It is then wrapped as *a\\b* to match anywhere in the value.
			searchText=searchText.replaceAll("\\\\", "\\\\\\\\");
			searchText = DBUtil.escapeDBWildChars(searchText);
			searchText = "*"+searchText+"*";
		}
		if(!searchText.isEmpty())
		{
			String[] escapeChars = new String[]{"\\"};
			Criteria searchCriteria = null;
			// One pattern is tried against name, type and OU, joined by OR, so a match in any of
			// them keeps the row.
			for(int i=0;i<searchColumns.length;i++)
			{
				if(i==0)
				{
					searchCriteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars),2));
				}
				else
				{
					searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars),2));
				}
			}
			criteria=criteria.and(searchCriteria);
		}
		// Admins skip this block entirely. Other logins are limited to OUs, either by the OU-based
		// delegation setting for the request's role action or by the OU criteria for their login.
		if(!popupReqParams.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			Criteria ouCrit = null;
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
			{
				HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName ,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				ouCrit = OUUtil.getOUCriteriaForExludedOus(("ADSMGroupGeneralDetails") ,ouAndExcludeMap );
			}
			else
			{
				ouCrit = HelpdeskUtil.getOUCriteria(popupReqParams.getLoginId(), domainName);
			}
			// A null criteria adds no OU limit.
			if(ouCrit != null)
			{
				criteria = criteria.and(ouCrit);
			}
		}
		return criteria;
	}
	public static Criteria getCriteriaForM365Groups(SelectQuery m365GrpsQuery, Long waadDomainId, PopupReqParams popupReqParams)
	{
		// Conditions are ANDed step by step. If any step throws, the criteria built so far is
		// returned without the later limits.
		Criteria criteria = new Criteria(Column.getColumn("O365Groups","IS_DELETED"),false,0);
		try
		{
			
			// Both the account id and the tenant id are derived from the WAAD domain id. The
			// tenant id keys the delegation lookups below.
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			String waadTenantId = O365MgmtHandler.getWaadTenantId(waadDomainId);		
			
			criteria = criteria.and(Column.getColumn("O365Groups", "GROUP_ID"), "", 1);
			
			Criteria domainCrit = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), o365AccountId, 0);
			criteria = criteria.and(domainCrit);	
			
			ArrayList delegatedO365Domains = 
					popupReqParams.getAuthObject().getDelegatedIamAppDomains(waadTenantId, new int[] {3});
			criteria = criteria.and(O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "group","O365Groups"));
			String[] searchColumns = new String[] {"DISPLAY_NAME","GROUP_TYPE","EMAIL_ADDRESS"};
			String searchText = popupReqParams.getSearchTxt();
			if((searchText==null) || (searchText.equals("")))
			{
				searchText = "";
			}
			else
			{
				// Same escaping and wrapping as the AD search, applied to display name, type and
				// email address.
				searchText=searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = DBUtil.escapeDBWildChars(searchText);
				searchText = "*"+searchText+"*";
			}
			if(!searchText.isEmpty())
			{
				String[] escapeChars = new String[]{"\\"};
				Criteria searchCriteria = null;
				for(int i=0;i<searchColumns.length;i++)
				{
					if(i==0)
					{
						searchCriteria = new Criteria(Column.getColumn("O365Groups",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars),2);
					}
					else
					{
						searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("O365Groups",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars),2));
					}
				}
				criteria=criteria.and(searchCriteria);
			}
			ADMPAuthObject authObject = popupReqParams.getAuthObject();
			// The OU restriction is added to the passed query itself rather than to the returned
			// criteria. Because of this, the count and the list each pass their own query.
			boolean applyOURestriction =  authObject.getApplyOURestriction(waadTenantId,"group");			
			if(applyOURestriction)
			{
				ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject,waadTenantId);
				O365DelegationUtil.addOURestrictionToQuery(authOUList, null ,null ,false, waadDomainId, m365GrpsQuery,"group","O365Groups");
			}
			
			// Ties the rows to the account's generation id for the ALL_GROUPS report, when one
			// exists. A null criteria adds nothing.
			Long reportId = ReportHandler.getReportId("ALL_GROUPS");
			Criteria reportGenIdCriteria = 
					O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);				
			if(reportGenIdCriteria!=null)
			{
				criteria = criteria.and(reportGenIdCriteria);
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return criteria;	
	}
	/**
	 * Does nothing for this data source.
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel) 
	{}
	
	/**
	 * Does nothing; searching is handled through the search text inside the table criteria.
	 */
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{}
}
