/*
 * Fills a popup table model with user rows for a selection popup. fillTableDataModel first calls
 * init to resolve the popup definition for the request, then loads the column configuration and
 * resolves the domain and its naming context. It then picks the OU scope, either from the workflow
 * requester settings or from delegated or helpdesk OUs, and builds a search-plus-OU criteria
 * through getCriteria. Finally it takes one of three query paths, chosen by the filters list and
 * popup id, to count and fetch rows. init must run before getCriteria, because getCriteria reads
 * the fields that init sets.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the generic DataSource for User
 * This will be used to get the user details based on different filter criterias
 */
public class UserDataSource implements FillDataModel
{

    /**
     * Popup data model id taken from the request; it stays 1 until init overwrites it.
     */
    protected Long pdmId = 1L;
    /**
     * Resolved in init from the PopupSingleton selection for the popup id and login. getCriteria
     * reads its menu item list, and fillTableDataModel reads its module name and selection mode,
     * so it is null until init has run.
     */
    protected PopupDataModel pdmObject = null;
    /**
     * Kept so that getCriteria can read the search text without it being passed in.
     */
    protected PopupReqParams popupReqParams = null;
    /**
     * Assigned only on the workflow requester path. When true, getCriteria matches OU DNs exactly
     * instead of by suffix, and the requester OU list is left unescaped.
     */
    protected Boolean isExcludeChildOu=false;

    /**
     * Sets the three shared fields from the request. It must run before getCriteria, or pdmObject
     * and popupReqParams are still null there.
     */
    public void init(PopupReqParams popupReqParams)
    {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();

        pdmObject = PopupSingleton.getInstance()
                .getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    /**
     * This will get the user popup details based on the given filters
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
    {
        // The cast sits outside the try block, so passing any other DataModel type throws to the
        // caller instead of being logged.
        final PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

        Connection connection = null;
        DataSet dataSet = null;

        final Long loginId = popupReqParams.getLoginId();

        // init must precede the column lookup below, which reads pdmObject.
        init(popupReqParams);

        try
        {
            ResourceBundleMgr.getInstance().getBundle();

            // The custom view id is looked up under the admin login id for the module, while the
            // view and total column lists are then read for the current loginId.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);

            ArrayList viewColumn = ColumnConfiguration.getViewColumnList(cvId, loginId);

            popupTableModel.setColumnList(viewColumn);

            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId, loginId);

            popupTableModel.setTotalColumns(totalColumn);

            // Scans every configured column and hands each map flagged as the unique value column,
            // or as the unique display column, to the model.
            for ( int k = 0; k < totalColumn.size(); k++)
            {
                HashMap map = (HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn)
                {
                    popupTableModel.setUniqueColumnMap(map);
                }
                
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn)
                {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            ArrayList viewData = new ArrayList();
            ArrayList temp = popupTableModel.getColumnList();
            ArrayList<String> totalColList = new ArrayList<String>();

            // Column names gathered here are used only by the group-filter path, as its select
            // columns and its search columns.
            for (HashMap columnMap : (ArrayList<HashMap>)totalColumn)
            {
                totalColList.add((String) columnMap.get("COLUMN_NAME"));
            }

            boolean appendAdditionInfo = false;	

            ArrayList additionalInfo = new ArrayList();
            ArrayList additionalColumnList = new ArrayList();
            String additionInfoIds = popupReqParams.getAdditionalInfo();
            // Drops the first and last characters, expecting a bracketed list: "[3,7]" becomes
            // "3,7", which splits into ids "3" and "7". An input of "[]" becomes "" and is skipped
            // by the isEmpty check.
            additionInfoIds = additionInfoIds.substring(1, additionInfoIds.length()-1);
            if (additionInfoIds != null && !additionInfoIds.isEmpty() && !additionInfoIds.equalsIgnoreCase("[]"))
            {
                // The ids are resolved to column names, which the model records and which are
                // appended to totalColList so the group-filter path selects them too.
                additionalInfo = new ArrayList(Arrays.asList(additionInfoIds.split(",")));
                additionalColumnList = ColumnConfiguration.getColumnNames(additionalInfo);
                popupTableModel.setAdditionalInfoColName(additionalColumnList);

                totalColList.addAll(additionalColumnList);

                appendAdditionInfo = true;
            }

            final String searchTxt = popupReqParams.getSearchTxt();
            // Domain resolution runs in order. A copyObjectSelectedDomainName input overrides the
            // request value. Any non-empty naming context is then turned into a domain name. Popup
            // 317 uses the request value as the domain name. As a last resort, the first
            // configured domain for the login is used.
            String defaultNamingContext = popupReqParams.getDomainName();
            String domainName = null;
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            // A JSON failure here is only logged, and the request value is kept as the naming
            // context.
            try{
            	if(inputParamsMap.has("copyObjectSelectedDomainName")){
                    domainName = inputParamsMap.getString("copyObjectSelectedDomainName");
                    defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                }
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            if(!defaultNamingContext.equals("")){
            	domainName = DomainUtil.getDomainName(defaultNamingContext);
            }

            // For popup id 317 the request value is treated as a domain name, and the naming
            // context is derived from it, overriding the earlier steps.
            if ( popupReqParams.getPopupId().longValue() == 317l )
            {
                domainName = popupReqParams.getDomainName();
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }

            // If the configured domain list is empty, get(0) throws; the outer catch logs it and
            // the model is left without rows.
            if ( domainName == null )
            {
                ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
                domainName = configuredDomainList.get(0);
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }

            ArrayList list = new ArrayList();
            HashMap ouAndExcludeMap	= null;

            // Either spelling of the workflow key switches on workflow mode.
            boolean isWorkflow = inputParamsMap.optBoolean("isWorkFlow", false) || inputParamsMap.optBoolean("isWorkflow", false);
            boolean forRequestCreation = false;
            if ( inputParamsMap.has("forRequestCreation") )
            {
                forRequestCreation = inputParamsMap.getBoolean("forRequestCreation");
            }

            // When editing an existing workflow request, requester scoping depends on
            // WorkFlow.isRequesterEdit for that request id and login.
            if ( isWorkflow && !forRequestCreation && inputParamsMap.has("requestId") )
            {
                Long reqID = inputParamsMap.getLong("requestId");
                forRequestCreation = WorkFlow.isRequesterEdit(reqID, loginId);
            }

            // Requester path: the OU scope comes from the requester configuration for the domain.
            // DNs are escaped only when child OUs are included, which is the case where
            // getCriteria uses suffix matching.
            if( isWorkflow && WorkFlowUserHandler.isRequester(loginId) && forRequestCreation )
            {
                list = WFRequesterUtil.getOUListDN(domainName,loginId);
                isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
                if (!isExcludeChildOu)
                {
                    for (int i = 0, j = list.size(); i < j; i++)
                    {
                        list.set(i, EscapeUtil.getEscapedOuDN((String)list.get(i)));
                    }
                }
            }
            else
            {
                // A role action id of 0 returns before any query, so the model keeps only the
                // column settings made above.
                if (popupReqParams.getRoleActionId().equals(0L))
                {
                    return;
                }
                // With OU-based delegation on, the keys of the delegated OU map become the OU
                // list, and the map is passed on so excluded OUs are applied. If the map is null,
                // the list stays empty.
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) 
                {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    if(ouAndExcludeMap != null)
                    {
                        list = new ArrayList(ouAndExcludeMap.keySet());
                    }
                }
                else
                {
                    list = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
                }
            }

            // OU conditon added to the criteria
            Criteria criteria = getCriteria(temp, domainName, loginId, list, ouAndExcludeMap);

            // count stays 0 if none of the paths below sets it.
            int count = 0;
            String searchText = searchTxt;
            // Wraps the search in wildcards: "smith" becomes "*smith*" and an empty search becomes
            // "*". The next step doubles backslashes, so "a\b" becomes "a\\b". getCriteria applies
            // the same wrapping on its own.
            if(!searchText.equals("")){
                searchText = "*"+searchText+"*";
            }
            else{
                searchText = "*";
            }

            searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
            // A refresh flag of "true", in any case, resynchronises the domain's User objects
            // before the count and fetch, so both see the refreshed data.
            if ( popupReqParams.getRefreshFlag().equalsIgnoreCase("true") )
            {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"});
            }

            // The domain name is copied to the model only when returnDomainFlatName reads "true",
            // ignoring case.
            if(inputParamsMap.has("returnDomainFlatName"))
            {
                if(inputParamsMap.get("returnDomainFlatName").toString().equalsIgnoreCase("true"))
                {
                    popupTableModel.setDomainFlatName(domainName);
                }
            }


            DataObject dataObj = null;
            
            JSONObject filtersList = popupReqParams.getFiltersList();
            // Three paths follow. Popup 88 with filters restricts rows to selected OUs. Any other
            // popup with filters restricts rows to group members. With no filters, the plain user
            // listing is used.
            if( filtersList.length() != 0 && popupReqParams.getPopupId().equals(88L)){
            	Criteria ouCrit = null;
            
            	// Each filter key is either the domain's default naming context itself or an OU
            	// GUID. An unknown GUID triggers an OU sync, waits for it to finish, and then
            	// retries the lookup once.
            	Iterator it = filtersList.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    
                    String dn = null;
                    if(key.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(domainName))){
                    	dn =  DomainUtil.getDefaultNamingContext(domainName);
                    }
                    else{
                    	dn =  OUUtil.getOUDNFromGUID(key);
                        if ( dn == null )
                        {
                            ADSyncUtil.runSyncAndWaitForCompletion(domainName,"OU_REPORTS", StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR));
                            dn =  OUUtil.getOUDNFromGUID(key);
                        }
                    }
                    dn = EscapeUtil.getEscapedOuDN(dn);
                    
                    // One DN condition per selected OU, ORed together, so a user in any selected
                    // OU qualifies.
                    Criteria crite = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),dn,11);
                    if(ouCrit == null){
                        ouCrit = crite;
                    }
                    else{
                        ouCrit = ouCrit.or(crite);
                    }
                    
                }
            	
            	// The OU filter is ANDed with the search and scope criteria from getCriteria, or
            	// stands alone when that is null.
            	if(criteria == null){
                    criteria = ouCrit;
                }
                else{
                    criteria = criteria.and(ouCrit);
                }
            	
            	// The view column names serve as the search columns for the count.
            	String[] searchColumns = new String[viewColumn.size()];
            	
            	for(int i=0;i<searchColumns.length;i++)
            	{
            		searchColumns[i] = (String)((HashMap)(viewColumn.get(i))).get("COLUMN_NAME");
            	}
            	
                count = UserHandler.getUserCount(domainName, searchText, list, criteria, searchColumns, ouAndExcludeMap);
                // On this path the request's sort column is passed through unchanged, and no view
                // column list is given.
                dataObj = UserHandler.getUserListDO(defaultNamingContext, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc());
                popupTableModel.setTableDataWithDO(dataObj, "ADSMUserGeneralDetails");

            }
            
            
            else if(filtersList.length() != 0){
                // Each filter key is mapped to a group unique id through the ObjectUVHCache group
                // lookup.
                Iterator it = filtersList.keys();
                ArrayList<Long> uniqIdList = new ArrayList<Long>();
                while(it.hasNext()){
                    String key = (String) it.next();
                    Long uniqueId = ObjectUVHCache.getInstance().getGroupUVH(key);
                    uniqIdList.add(uniqueId);
                }
                
                // Starts from the forward link values of those groups and joins user details on
                // BACKLINK_OBJECT_ID = UNIQUE_ID, so the rows returned are users linked to the
                // selected groups.
                SelectQuery sq = LinkedAttributesUtil.getForwardLinkValues(uniqIdList, "ADSMLinkedAttrMemberDetails", new Integer[]{1});
                sq.addJoin(new Join("ADSMLinkedAttrMemberDetails","ADSMUserGeneralDetails",new String[]{"BACKLINK_OBJECT_ID"},new String[]{"UNIQUE_ID"},2));
                
                
                Criteria sqCrit = sq.getCriteria();
                Criteria ouCrit = null;
                // The two conditions are mutually exclusive: the delegation exclude map, when
                // present, takes precedence over suffix matching on the OU list.
                if (ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", list);
                }
                if (ouAndExcludeMap != null && !(ouAndExcludeMap.isEmpty())) {
                    ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails",ouAndExcludeMap);
                }
                if(ouCrit != null){
                    if(sqCrit != null)
                        sqCrit = sqCrit.and(ouCrit);
                    else 
                        sqCrit = ouCrit;
                }
                
                
                Criteria searchCrit = null;
                // Every configured and additional column is selected. When the search is not the
                // bare "*", each column also adds a search condition, and those conditions are
                // ORed together.
                for(String col : totalColList){
                    Column selectColumn = Column.getColumn("ADSMUserGeneralDetails",col);
                    sq.addSelectColumn(selectColumn);
                    if(!searchText.equals("*"))
                    {
                        if(searchCrit != null){
                        	searchCrit = searchCrit.or(new Criteria(selectColumn, searchText, 2,false));
                    	}
                        	else{
                            searchCrit = new Criteria(selectColumn, searchText, 2,false);
                        }
                    }
                }
                
                if(searchCrit != null){
                    if(sqCrit != null)
                        sqCrit = sqCrit.and(searchCrit);
                    else
                        sqCrit = searchCrit;
                }
                // The IS_DELETED condition is always ANDed last, so the criteria set on the query
                // is never null.
                Criteria notDeletedCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0);
                if(sqCrit != null){
                    sqCrit = sqCrit.and(notDeletedCriteria);
                }
                else{
                    sqCrit = notDeletedCriteria;
                }
                
                sq.setCriteria(sqCrit);
                
                // The count query is cloned before the sort, UNIQUE_ID column and range are added.
                // Its select columns are replaced by count(*), so the total ignores paging.
                SelectQuery countSQ = (SelectQuery)sq.clone();
                List<Column> colList = countSQ.getSelectColumns();
                for ( int i =0; i< colList.size(); i++)
                {
                    countSQ.removeSelectColumn(0);
                }
                countSQ.addSelectColumn(Column.getColumn(null, "*").count());
                count = DBUtil.getCount(countSQ);
                
                // This path always sorts by FULL_NAME ascending and ignores the request's sort
                // column.
                sq.addSortColumn(new SortColumn("ADSMUserGeneralDetails", "FULL_NAME", true));
                
                sq.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));                
                
                // Paging uses the request's starting index and page size.
                sq.setRange(new Range(popupReqParams.getStartingIndex(),popupReqParams.getRange()));
                
                dataObj = CommonUtil.getPersistence().get(sq);

                popupTableModel.setTableDataWithDO(dataObj, "ADSMUserGeneralDetails");
                
                
            }
            
            else {    
                // The requested sort column is kept only if it matches a view column name,
                // ignoring case. Otherwise the first view column is used: a request to sort by
                // EMAIL with view columns FULL_NAME and LOGON_NAME sorts by FULL_NAME.
                String sortColumn = popupReqParams.getsortColumn();
                boolean viewColHasSortCol = false;
                
                String[] searchColumns = new String[viewColumn.size()];
                
                String columnName = null;
                
                for(int i=0;i<searchColumns.length;i++)
                {
                	columnName = (String)((HashMap)(viewColumn.get(i))).get("COLUMN_NAME");
                	
                	searchColumns[i] = columnName;
                	
                	if(!viewColHasSortCol)
                	{
                		viewColHasSortCol = columnName.equalsIgnoreCase(sortColumn);
                	}
                	
                }
                
                
                count = UserHandler.getUserCount(domainName, searchText, list, criteria, searchColumns,ouAndExcludeMap);

                if ( !viewColHasSortCol )
                {
                	sortColumn = (String) ((HashMap)(viewColumn.get(0))).get("COLUMN_NAME");
                }


                dataObj = UserHandler.getUserListDO(defaultNamingContext, popupReqParams.getStartingIndex().intValue()
                            , popupReqParams.getRange().intValue(), criteria, sortColumn,
                            popupReqParams.getisAscDesc(),viewColumn);

                // For popup 88 the built-in entries are put into the model before the query rows
                // are set, and their number is added to the count.
                if( popupReqParams.getPopupId().longValue() == 88 )
                {
                    HashMap inBuiltTableEntries = getInbuiltNTFSTableEntries(searchText);
                    popupTableModel.setTableData((List)inBuiltTableEntries.get("tableData"));
                    popupTableModel.setTableViewData((List)inBuiltTableEntries.get("tableViewData"));
                    count +=((List)inBuiltTableEntries.get("tableData")).size();
                }


                popupTableModel.setTableDataWithDO(dataObj, "ADSMUserGeneralDetails");
            }

            // The total is set after whichever path ran, and drives paging in the model.
            popupTableModel.setTotalResultCount(count);
            
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());


        }
        catch (Exception e)
        {
        	// Any failure is only logged, and the method returns with the model partly filled; the
        	// finally block still runs.
        	e.printStackTrace();
            return;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

    }


    /**
     * Tree data is not filled for users.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
    {
        return;
    }


    /**
     * Add/remove data is not filled for users.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel)
    {
        return;
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams,DataModel iDataModel)
    {
        return;
    }

    /**
     * This will build the criteria for the given filter conditions
     * @param column
     * @param domainName
     * @param loginId
     * @param ouList
     * @param ouAndExcludeMap
     * @return
     */
    protected Criteria getCriteria(ArrayList column, String domainName, Long loginId, ArrayList ouList, HashMap ouAndExcludeMap)
    {
        // Combines two optional parts: a search condition over the given columns, used only when
        // the popup menu offers SEARCH or SEARCH_OR_CUSTOM_ADD, and an OU scope condition. It
        // returns null when neither applies. On an exception it logs it and returns whatever was
        // built so far.
        Criteria crit = null;
        try
        {
            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH) || pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD))
            {
                //Search text is available. Searching it in each of the given columns.
                final String searchText = popupReqParams.getSearchTxt();
                // An empty or null search adds nothing. Otherwise, as in fillTableDataModel,
                // backslashes are doubled and wildcards added: "jo\e" becomes "*jo\\e*", matched
                // against each column and ORed.
                if(searchText != null && !searchText.equals("")){
                    String temp = searchText.replaceAll("\\\\", "\\\\\\\\");
                    String nText = "*"+temp+"*";
                    Criteria columnSearchCriteria = null;
                    for(int index=0;index< column.size();index++)
                    {
                        HashMap mapDetails = (HashMap)column.get(index);
                        if(columnSearchCriteria == null){
                            columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), nText, 2);
                        }
                        else{
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), nText, 2));
                        }
                    }
                    // crit is always null at this point, so the search condition becomes the base
                    // of the result.
                    if(crit == null){
                        crit = columnSearchCriteria;
                    }
                    else{
                        crit = crit.and(columnSearchCriteria);
                    }
                }
                
            }

            //Adding OU cond.
            Criteria ouCrit = null;
            // A non-empty exclude map takes precedence. Otherwise the OU list is matched exactly
            // when child OUs are excluded, and by DN suffix when they are not.
            if (ouAndExcludeMap != null && !(ouAndExcludeMap.isEmpty())) {
                ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap, null, true);
            } else if (ouList != null && !ouList.isEmpty()) {
                if(isExcludeChildOu)
                    ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", ouList);
                else
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", ouList);
            }
            // With no search condition the result is just the OU condition, which may itself be
            // null.
            if(crit == null){
                crit = ouCrit;
            }
            else if(ouCrit != null){
                crit = crit.and(ouCrit);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * This is used to get the In-built NTFS users details
     * 
     */
    protected HashMap getInbuiltNTFSTableEntries(String searchTxt)
    {
        // Builds rows for three fixed principals, each with its SID string. It expects searchTxt
        // already wrapped as fillTableDataModel produces it: "*" returns all three, while "*sys*"
        // is stripped to "sys", upper-cased to "SYS", and matches only "SYSTEM".
        HashMap inbuiltEntriesMap   = new HashMap();
        ArrayList tableData         = new ArrayList();
        ArrayList tableViewData     = new ArrayList();
        
        // Parallel arrays: the name at index i pairs with the SID at the same index.
        String[] inbuiltNames   = {"AUTHENTICATED USERS", "CREATOR OWNER", "SYSTEM"};
        String[] inbuiltSIDs    = {"S-1-5-11", "S-1-3-0", "S-1-5-18"};
        
        ArrayList inBuiltNameList   =   new ArrayList();
        ArrayList inBuiltSIDsList   =   new ArrayList();
        
                        
        if ( searchTxt.equalsIgnoreCase("*") )
        {
            inBuiltNameList = new ArrayList( Arrays.asList(inbuiltNames) );
            inBuiltSIDsList = new ArrayList( Arrays.asList(inbuiltSIDs) );
        }
        else
        {
            // Removes the leading and trailing wildcard added by the caller; the match is a
            // substring match on the upper-cased name.
            searchTxt       =   searchTxt.substring(1, searchTxt.length()-1);
            
            for (int i = 0; i < inbuiltNames.length; i++)
            {
                String  currentName =   inbuiltNames[i];
                
                if ( currentName.contains(searchTxt.toUpperCase()) )
                {
                    inBuiltNameList.add( inbuiltNames[i] );
                    inBuiltSIDsList.add( inbuiltSIDs[i] );
                }
            }
        }
        
        // Each entry is produced in two shapes: a view map keyed by column name, and a positional
        // list whose first element is the SID used as the unique id.
        for (int i = 0; i < inBuiltNameList.size(); i++)
        {
            HashMap tableViewMap = new HashMap();
            tableViewMap.put( "LOGON_NAME",         ""  );
            tableViewMap.put( "OU_NAME",            ""  );
            tableViewMap.put( "FULL_NAME",          inBuiltNameList.get(i)  );
            tableViewMap.put( "SID_STRING",         inBuiltSIDsList.get(i)  );
            tableViewMap.put( "SAM_ACCOUNT_NAME",   inBuiltNameList.get(i)  );
            tableViewData.add(tableViewMap);
            
            ArrayList tableList  = new ArrayList();
            //Always the UNIQUE ID of the resource will be the first element of the List
            tableList.add( inBuiltSIDsList.get(i));
            tableList.add( inBuiltNameList.get(i));
            tableList.add( inBuiltNameList.get(i));
            tableList.add( "");
            tableList.add( inBuiltNameList.get(i));
            tableList.add( "");
            tableData.add(tableList);
        }
        
        // These keys are the ones fillTableDataModel reads back when filling popup 88.
        inbuiltEntriesMap.put("tableData", tableData);
        inbuiltEntriesMap.put("tableViewData", tableViewData);

        return inbuiltEntriesMap;
    }
}
