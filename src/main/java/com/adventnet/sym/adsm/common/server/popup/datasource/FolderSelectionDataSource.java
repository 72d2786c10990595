/*
 * Fills a popup explorer table with file servers, shares, folders or DFS namespaces for the
 * folder-selection popup. fillTableDataModel drives it: init reads flags from the request, a
 * folder-type Properties chosen by path and server type names the result table, image column and
 * column view, and setTableData runs a paged count and list query before setComputersData or
 * setFoldersData write rows into the model. The mode flags set in init (workflow, self request,
 * API call, folders only) decide which delegation tables and path checks apply. Every public entry
 * point must call init first, because the other methods read the fields it sets. The criteria
 * helpers combine search text, delegation and domain or OU filters, and treat a null criterion as
 * no restriction.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class FolderSelectionDataSource implements FillDataModel {

	/**
	 * Defaults to 1 and is always replaced by the request's id in init, before any use in this
	 * class.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	protected boolean isWorkFlowMode = false;
	protected boolean isSelfRequest = false;
	protected boolean isAPICall = false;
	/**
	 * Read from the custom params JSON, not from the input params map; when true, folder listings
	 * get an extra FOLDER_TYPE criterion and a path check.
	 */
	protected Boolean showFolderOnly = false;
	
	/**
	 * Must run before any other method here, since they read pdmObject, popupReqParams and the
	 * mode flags it sets. Values carry over between requests only if init is skipped.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
		JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
		String customParam = popupReqParams.getCustomParams();
		// An empty object stands in when no custom params are sent, so optBoolean below returns
		// false for showFolderOnly instead of failing to parse.
		JSONObject customParams = new JSONObject("{}");
		if(customParam != null && !customParam.isEmpty()){
			customParams = new JSONObject(popupReqParams.getCustomParams());
		}
		isAPICall = inputParamsMap.optBoolean("isAPICall");
		// Either of the two input keys turns on workflow mode; most later checks also need
		// isAPICall to be false for workflow rules to apply.
		isWorkFlowMode = inputParamsMap.optBoolean("isWorkFlowMode") || inputParamsMap.optBoolean("isWorkFlow");
		isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
		showFolderOnly = customParams.optBoolean("showFolderOnly");
	}
	
	/**
	 * The tree, add/remove and search fillers in this class are deliberately empty; only the table
	 * model is filled.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel datamodel) {
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams,DataModel datamodel) {
		// The cast assumes the caller always passes an explorer model for this data source; any
		// other DataModel type fails here with a ClassCastException.
		PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel) datamodel;
		init(popupreqparams);
		Long loginId = popupReqParams.getLoginId();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String folderPath = popupReqParams.getFolderPath();
		int fileServerType = popupReqParams.getFileServerType();
		Boolean isRefresh = false;
		// Starts from the popup definition but is overridden to 3 when the listing is of servers.
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		String defaultNamingContext = popupReqParams.getDomainName();
		String domainName = null;
		if(defaultNamingContext != null && !defaultNamingContext.equals("")){
			domainName = DomainUtil.getDomainName(defaultNamingContext);
		}
		boolean isDFSPath = false;
		if(folderPath != null){
			// The regex matches one backslash, so a UNC path like \\corp.local\share splits into
			// "", "", "corp.local", "share", and path[2] is the server or domain part.
			String[] path = folderPath.split("\\\\");
			if(path.length >= 3){
				String serverName = path[2];
				if(domainName != null){
					isDFSPath = domainName.equalsIgnoreCase(serverName);
				}else{
					ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(popupReqParams.getLoginId());
					for(String domain : configuredDomainList){
						isDFSPath = domain.equalsIgnoreCase(serverName);
					}
				}
			}
		}
		Properties prop;
		// && binds tighter than ||, so the regular folder lookup is used when (the path is set and
		// is not just \\, or the server type is not DFS) and the path does not start with \\ plus
		// the domain. For DFS with path \\ or \\corp.local\ns under domain corp.local, the DFS
		// lookup is used; \\fs1\docs under corp.local takes the regular one.
		if((folderPath != null && !folderPath.equals("\\\\") || FileSystemConstant.DFS_FILE_SYSTEM.intValue() != fileServerType) && (folderPath == null || domainName == null || !folderPath.toLowerCase().startsWith("\\\\"+domainName.toLowerCase()))){
			prop = FileServerMgmtUtil.getFolderTypeProp(folderPath,popupReqParams);
		}else{
			prop = FileServerMgmtUtil.getDFSFolderTypeProp(folderPath,domainName,popupReqParams);
		}
		if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
			isRefresh = true;
		}
		// resultType decides the whole flow: "SERVER" lists file servers from the server table,
		// anything else lists subfolders of folderPath.
		String resultType = prop.getProperty("resultType");
		if(resultType.equals("SERVER")){
			selectionType = 3;
			popupTableModel.setFileObjectType(1);
			popupTableModel.setEmptyDataText(rb.getString("admp.popup.common.errormsg.file_servers_not_configured"));
			// Users allowed to manage file systems get the configure-link text appended to the
			// empty message; others see only the not-configured text.
			if(HelpdeskUtil.isAuthorizedAction(loginId, FileSystemConstant.MANAGE_FILE_SYSTEM_ACTION_ID)){
				popupTableModel.setEmptyDataText(rb.getString("admp.popup.common.errormsg.file_servers_not_configured")+rb.getString("admp.popup.common.errormsg.file_servers_configure_link"));
			}
		}
		
		String resultTableName = prop.getProperty("resultTableName");
		String imageColumn = prop.getProperty("imageColumn");
		String cvModule = prop.getProperty("cvModule");
		try {
			// The view is looked up under the admin login id, so every technician gets the same
			// column layout for a given module.
			Long cvId = ColumnConfiguration.getCVId(cvModule, DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId.longValue());
			// Column maps carry a TABLE_NAME; for these result tables it is rewritten to the
			// actual table name, so search criteria built from the list later point at the table
			// being queried.
			if(resultTableName.startsWith("FolderResult_") || resultTableName.startsWith("ShareResult_") || resultTableName.startsWith("DFSTargetResult_")){
				changeTableNames(viewColumnList,resultTableName);
				changeTableNames(totalColumnList,resultTableName);
			}
			ArrayList associatedColumns = new ArrayList();
			// Splits columns into roles: a column flagged unique, unique display or matching the
			// image column goes to the model under that role, and all others become associated
			// columns. If several columns carry the same flag, the last one set wins.
			for(int k=0;k<totalColumnList.size();k++){
				HashMap map = (HashMap) totalColumnList.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				String columnName = (String) map.get("COLUMN_NAME");
				Boolean isImageColumn = Boolean.FALSE;
				if(columnName.equalsIgnoreCase(imageColumn)){
					popupTableModel.setImageColumnMap(map);
					isImageColumn = Boolean.TRUE;
				}
				if(!isUniqueColumn && !isUniqueDisplayColumn && !isImageColumn){
					associatedColumns.add(map);
				}
			}
			// Browsable types match the image values written per row (computer for servers, and
			// SHARE or DIRECTORY from folder rows), so those rows can be opened further.
			setBrowsable(popupTableModel);
			popupTableModel.setAssociatedColumns(associatedColumns);
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			// Runs last because it reads back the column list and role maps stored on the model
			// just above. Any exception here is only printed, which leaves the model partly
			// filled.
			setTableData(popupTableModel,folderPath,prop,isRefresh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setBrowsable(PopupExplorerDataModel popupTableModel){
		ArrayList<String> browsableTypes = new ArrayList<String>();
		browsableTypes.add("computer");
		browsableTypes.add("SHARE");
		browsableTypes.add("DIRECTORY");
		popupTableModel.setBrowsableTypes(browsableTypes);
	}
	
	/**
	 * Both branches end by writing rows and a total count into the model. The folder branch may
	 * return early without touching table data when a workflow or folders-only path check fails.
	 */
	public void setTableData(PopupExplorerDataModel popupTableModel,String folderPath,Properties folderTypeProp,Boolean isRefresh){
		ArrayList columns = popupTableModel.getColumnList();
		Long loginId = popupReqParams.getLoginId(); 
		int fileServerType = popupReqParams.getFileServerType();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		String resultType = folderTypeProp.getProperty("resultType");
		int count = 0; 
		DataObject dataObj=null;
		if(resultType.equals("SERVER")){
			// Combines the search text with the technician's or requester's file-server
			// delegation, then adds an optional domain restriction and a mandatory storage-type
			// match on fileServerType.
			Criteria criteria = getFileServerCriteria(columns, resultTableName);
			if(folderTypeProp.containsKey("domainList")){
				ArrayList<String> domainList = (ArrayList) folderTypeProp.get("domainList");
				Criteria domainCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DOMAIN_NAME"),StrUtil.getStringArray(domainList),8);
				criteria = criteria != null ? criteria.and(domainCriteria) : domainCriteria;
			}
			Criteria c = new Criteria(Column.getColumn(resultTableName, FileSystemConstant.STORAGE_TYPE), Integer.valueOf(fileServerType), 0);
			criteria = (criteria != null) ? criteria.and(c) : c;
			// Count and page are run with the same criteria, so the total reflects the whole
			// filtered set while the list holds only startingIndex..range.
			count = ManageFileServerList.getFileServerCount(criteria,resultTableName); 
			dataObj = ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex().intValue(),popupReqParams.getRange().intValue(),criteria,resultTableName);
			setComputersData(popupTableModel, dataObj,folderTypeProp, count);
		}else{
			Criteria criteria = getCriteria(columns);
			// Workflow requests that are not API calls must pass the workflow path check, and then
			// get a FOLDER_TYPE criterion on the value FILE; folders-only mode does the same with
			// the general path check. Workflow takes precedence when both are set.
			if(isWorkFlowMode && !isAPICall){
				if(!FileServerMgmtUtil.isValidServerPathForWorkflow(folderPath, loginId,isSelfRequest,popupReqParams.getAuthObject())){
					return;
				}
				Criteria fileCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "FILE", 1);
				criteria = criteria != null ? criteria.and(fileCri) : fileCri;
			}else if(showFolderOnly){
				if(!FileServerMgmtUtil.isValidServerPath(folderPath, loginId,popupReqParams.getAuthObject(),true,false,null)){
					return;
				}
				Criteria fileCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "FILE", 1);
				criteria = criteria != null ? criteria.and(fileCri) : fileCri;
			}
			String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
			// Results are stored per generation, keyed by domain, login, path, result type and
			// session; isRefresh is passed so a refreshed generation can be fetched instead of a
			// cached one.
			Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName,loginId,folderPath,resultType,popupReqParams.getSessionId(),isRefresh);
			boolean isValidPath = true;
			boolean isWorkflowMode = isWorkFlowMode && !isAPICall;	
			// Non-admin users listing shares only see shares delegated to them; a null list from
			// the handler adds no restriction.
			if(resultTableName.startsWith("ShareResult_") && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				String[] shareList = FileServerMgmtHandler.getDelegatedSharesForTech(loginId, folderPath,isWorkflowMode,isSelfRequest);
				if(shareList != null){
					Criteria shareCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_PATH"), shareList, 8);
					criteria = criteria != null ? criteria.and(shareCri) : shareCri;
				}
			}else if(resultTableName.startsWith("FolderResult_") && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				// For non-admin folder listings the share path itself is checked; when invalid, no
				// query runs, dataObj stays null and count stays 0, so setFoldersData writes an
				// empty table.
				isValidPath = FileServerMgmtHandler.isValidSharePath(loginId, folderPath,isWorkflowMode,isSelfRequest);
			}
			if(isValidPath){
				count = FileServerMgmtHandler.getSubDirectoryCount(generationId,criteria,resultTableName);
				dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria,resultTableName);
			}
			setFoldersData(popupTableModel, dataObj,folderTypeProp, count);
		}
	}
	
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel datamodel) {
	}
	
	/**
	 * Returns null when the popup has no SEARCH menu item or the search text is empty, so callers
	 * must treat null as no filter. Otherwise it ORs one condition per view column, skipping
	 * MODIFIED_TIME.
	 */
	protected Criteria getCriteria(ArrayList column)
	{
		Criteria columnSearchCriteria = null;
		if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
		{
			String searchText = popupReqParams.getSearchTxt();
			if(searchText != null && !searchText.equals("")){
				// The text is wrapped in asterisks on both sides, so "docs" becomes "*docs*"
				// before it is applied to each column.
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				for (int index = 0; index < column.size(); index++) {
					HashMap mapDetails = (HashMap) column.get(index);
					if(!mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME")){
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")), searchText, 2);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),(String) mapDetails.get("COLUMN_NAME")), searchText, 2));
						}
					}
				}
			}
		}
		return columnSearchCriteria;
	}
	
	
	/**
	 * Builds a computer-list filter: the search conditions (skipping MODIFIED_TIME and
	 * DOMAIN_NAME) ANDed with either the user's file-server delegation or, when delegation
	 * checking is off, an OR of the given OUs. Exceptions are printed and the criteria built up to
	 * that point are returned.
	 */
	protected Criteria getCriteria(ArrayList column,ArrayList ouList,HashMap ouAndExcludeMap,boolean isDelegationCheckEnabled)
	{
		Criteria crit = null;
		try{
			Criteria columnSearchCriteria = null;
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				String searchText = popupReqParams.getSearchTxt();
				if(searchText != null && !searchText.equals("")){
					searchText = new StringBuilder("*").append(searchText).append("*").toString();
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if(!mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME") && !mapDetails.get("COLUMN_NAME").equals("DOMAIN_NAME")){						
							if (columnSearchCriteria == null) {
								columnSearchCriteria = new Criteria(
										Column.getColumn((String) mapDetails.get("TABLE_NAME"),
												(String) mapDetails.get("COLUMN_NAME")),
										searchText, 2);
							} else {
								columnSearchCriteria = columnSearchCriteria.or(new Criteria(
										Column.getColumn((String) mapDetails.get("TABLE_NAME"),
												(String) mapDetails.get("COLUMN_NAME")),
										searchText, 2));
							}
						}
					}
				if (crit == null) {
					crit = columnSearchCriteria;
				} else {
					crit = crit.and(columnSearchCriteria);
				   }
				}
			}
			// Delegation and OU filtering are exclusive: with delegation checking on, ouList and
			// ouAndExcludeMap are ignored.
			if(isDelegationCheckEnabled){
				Criteria delegationCriteria = getFileServerCriteria(FileSystemConstant.ADSM_FILE_SYSTEMS,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","LOGIN_ID");
				if (crit == null) {
					crit = delegationCriteria;
				} else {
					crit = crit.and(delegationCriteria);
				}
		    }else{
				Criteria ouCrit = null;		
				for (int i = 0; i < ouList.size(); i++) {
					String ouDN = (String) ouList.get(i);
					Criteria crite = null;
					boolean isExcludeChildOu = false;
					// An OU missing from the map, or a null or empty map, counts as including
					// child OUs.
					if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN)!=null){
						isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
					}
					// Excluding children matches computers whose OU_DN_NAME equals the OU exactly;
					// otherwise DISTINGUISHED_NAME is compared with the escaped OU DN so nested
					// OUs can match too.
					if(isExcludeChildOu){
						crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                    }else{
						crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN), 11);
                    }
					if (ouCrit == null) {
						ouCrit = crite;
					} else {
						ouCrit = ouCrit.or(crite);
					}
				}
				// With an empty ouList, ouCrit stays null and no OU restriction is added.
				if (crit == null) {
					crit = ouCrit;
				} else {
					crit = crit.and(ouCrit);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}	
	
	/**
	 * Changes the maps in place, so every holder of these column maps sees the new TABLE_NAME.
	 */
	public void changeTableNames(ArrayList columnList,String tableName){
		for (int k = 0; k < columnList.size(); k++) {
			HashMap map = (HashMap) columnList.get(k);
			map.put("TABLE_NAME", tableName);
		}
	}
	
	/**
	 * Builds one table row and one map per server record, both starting with path, display name
	 * and image, followed by the view columns in order. The total count comes from the caller's
	 * count query, not from the rows kept here.
	 */
	public void setComputersData(PopupExplorerDataModel popupTableModel,DataObject dataObj,Properties folderTypeProp,int count)
	{
		ArrayList columns = popupTableModel.getColumnList();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		try {
			Iterator it = dataObj.getRows(resultTableName);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				ArrayList tableRow = new ArrayList();
				HashMap tableRowMap = new HashMap();
				// The unique column's value is the server path; when it is null or "-", the
				// display value is used instead, and a row with neither is skipped entirely.
				String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
				String path = (String) r.get(columnName);
				columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
				String uniqueDisplayColumnValue = (String) r.get(columnName);
				tableRowMap.put(columnName, uniqueDisplayColumnValue);
				columnName = (String)imageColumnMap.get("COLUMN_NAME");
				// Every server row gets the fixed image value "computer", one of the browsable
				// types, so servers can be opened to show their shares.
				String imageColumn = "computer";
 				if(path == null || path.equals("-")){
					if(uniqueDisplayColumnValue != null && !uniqueDisplayColumnValue.equals("-")){
						path = uniqueDisplayColumnValue;
					}else{
						continue;
					}
				}
				// Prefixes two backslashes to make a UNC root, e.g. fs01 becomes \\fs01, which is
				// the form the folder lookup later splits on.
				path = "\\\\"+path;
				tableRow.add(path);
				tableRowMap.put((String)uniqueColumnMap.get("COLUMN_NAME"), path);
				tableRow.add(uniqueDisplayColumnValue);
				tableRow.add(imageColumn);
				tableRowMap.put(columnName, imageColumn);
				for (int index = 0; index < columns.size(); index++) {
					HashMap mapDetails = (HashMap) columns.get(index);
					columnName = (String) mapDetails.get("COLUMN_NAME");
					Object value = r.get(columnName);
					tableRow.add(value);
					tableRowMap.put(columnName, value);
				}
				tableData.add(tableRow);
				tableViewData.add(tableRowMap);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}		
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);
	}
	
	/**
	 * Mirrors setComputersData for folders and shares, but takes path, display name and image
	 * straight from the row without skipping any, and also appends associated columns. A null
	 * dataObj yields an empty table with the given count.
	 */
	public void setFoldersData(PopupExplorerDataModel popupTableModel,DataObject dataObj,Properties folderTypeProp,int count)
	{

		ArrayList columns = popupTableModel.getColumnList();
		Long loginId = popupReqParams.getLoginId();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		try {
			if (dataObj != null) {
				Iterator it = dataObj.getRows(resultTableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					ArrayList tableRow = new ArrayList();
					HashMap tableRowMap = new HashMap();
				    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
					String path = (String) r.get(columnName);
					tableRowMap.put(columnName, path);
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					String uniqueDisplayColumnValue = (String) r.get(columnName);
					tableRowMap.put(columnName, uniqueDisplayColumnValue);
					columnName = (String)imageColumnMap.get("COLUMN_NAME");
					String imageColumn = (String) r.get(columnName);
					tableRowMap.put(columnName, imageColumn);
					tableRow.add(path);
					tableRow.add(uniqueDisplayColumnValue);
					tableRow.add(imageColumn);
					// Copies the view columns before adding associated ones, so the model's own
					// column list is not extended on every row.
					ArrayList columnList = new ArrayList(columns);
					columnList.addAll(popupTableModel.getAssociatedColumns());
					for (int index = 0; index < columnList.size(); index++) {
						HashMap mapDetails = (HashMap) columnList.get(index);
						columnName = (String) mapDetails.get("COLUMN_NAME");
						Object value = r.get(columnName);
						// MODIFIED_TIME is stored as a Long file time and converted to a date for
						// the login's settings; null values are left as null.
						if(value != null && columnName.equalsIgnoreCase("MODIFIED_TIME")){
							value = DateTimeUtil.getDateFromFileTime((Long)value,loginId);
						}
						tableRow.add(value);
						tableRowMap.put(columnName, value);
					}
					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);
	}
	
	/**
	 * Returns null when the user has all file servers selected, meaning no restriction; otherwise
	 * it restricts OBJECT_GUID in resultTableName to the assigned servers' GUIDs.
	 */
	protected Criteria getFileServerCriteria(String resultTableName,String allFileServerTable,String fileServerTable,String columnName){
		Criteria c = null;
		// Workflow requests that are not API calls use "Requesterpolicy" for self requests and
		// "Requester" otherwise; all other calls use "User".
		String objectClass = (this.isWorkFlowMode && !isAPICall)?(this.isSelfRequest)?"Requesterpolicy":"Requester":"User";
		// Self requests in workflow mode look up assignments under the fixed id -2 instead of the
		// caller's login id.
		long loginId = (isWorkFlowMode && !isAPICall && isSelfRequest) ? -2L : popupReqParams.getLoginId();
		Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(loginId, allFileServerTable, fileServerTable, columnName,objectClass);
		Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
		if(!isAllSelected)
		{
			ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
			if(fileServerList.size() > 0){
				ArrayList<String> fsGUIDList =new ArrayList<String>();
				for(Properties fileServerProp : fileServerList){
					String objectGUID = (String) fileServerProp.get("OBJECT_GUID");
					fsGUIDList.add(objectGUID);                                 
				}
				c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList),8);
			}else{
				// With nothing assigned, a condition on OBJECT_GUID against null is still
				// returned, so an empty assignment gives a non-null restriction rather than none.
				c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), null,0);
            }
		} 
		return c;
	}
	
	/**
	 * Chooses the mapping tables by mode (request policy tables for workflow self requests,
	 * requester tables for other workflow requests, user tables otherwise) and ANDs the result
	 * with the search criteria.
	 */
	protected Criteria getFileServerCriteria(ArrayList column,String resultTableName)
	{
		Criteria criteria = getCriteria(column);
		try{
			Criteria c;
			if(isWorkFlowMode && !isAPICall){
				if(isSelfRequest){
					c = getFileServerCriteria(resultTableName, "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID");
				}else{
					c = getFileServerCriteria(resultTableName, "ADMPRequesterAllfileserverMap", "ADMPRequestersFileServerMap", "LOGIN_ID");
				}
			}else{
				c = getFileServerCriteria(resultTableName,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","LOGIN_ID");
			}
			// If there is no delegation criterion the search criteria are returned as is;
			// otherwise the delegation criterion is used alone or ANDed with the search.
			criteria = (c != null) ? (criteria != null) ? criteria.and(c) : c : criteria;
		}catch(Exception e){
			e.printStackTrace();
		}
		return criteria;
	}

	protected ArrayList getSharePermissions(DataObject dataObj,String[] keyProps,String tableName,String domainName)
	{
		return getSharePermissions(dataObj, keyProps, tableName, domainName, new ArrayList());
	}
	
	/**
	 * Copies each requested column that is non-null into a Properties per row, in row order. A row
	 * whose SECURITY_PRINCIPAL is in inputList gets rowClass "highlight".
	 */
	protected ArrayList getSharePermissions(DataObject dataObj,String[] keyProps,String tableName,String domainName,ArrayList inputList)
	{
		ArrayList list = new ArrayList();
		try {
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				Properties props = new Properties();
				for(int i=0;i<keyProps.length;i++){
					String s = keyProps[i];
					if(r.get(s) != null)  
					{
						props.put(s,r.get(s));
					}
					if(s.equalsIgnoreCase("SECURITY_PRINCIPAL")){
						if(inputList.contains((String)r.get(s))){
							props.put("rowClass","highlight");
						}
					}
				}
				// Each entry carries click parameters to open SID properties for its trustee in
				// the given domain; TRUSTEE_SID comes from props, so it is present only when
				// listed in keyProps and non-null.
				JSONObject onclickParams = new JSONObject();
				onclickParams.put("ACTION", "openSIDProperties");
				onclickParams.put("DOMAIN", domainName);
				onclickParams.put("SID", (String)props.get("TRUSTEE_SID"));
				props.put("ONCLICK_PARAMS", onclickParams);
				list.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/* Get ACL information from DB */
	public ArrayList getSharePermissions(String folderLocation , String generationId , String permType, AdventNetResourceBundle rb,String domainName){

		// Permission rows live in a table per generation, e.g. generation id 42 reads
		// ADSMSharePermissionDetails_42.
		String tableName = "ADSMSharePermissionDetails_"+generationId;
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "SHARE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSION_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"));
			sq.addSelectColumn(Column.getColumn(tableName, "ACE_TYPE"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSIONS"));
			sq.addSelectColumn(Column.getColumn(tableName, "APPLIES_TO"));
			sq.addSelectColumn(Column.getColumn(tableName, "TRUSTEE_SID"));
			sq.addSelectColumn(Column.getColumn(tableName, "INHERITED_ACE"));
			SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"),false);
			sq.addSortColumn(sortcolumn);
			// Links permissions to shares and shares to report results by SHARE_ID, so the
			// REPORT_GENERATION_ID filter below can apply to permission rows.
			Join join = new Join(Table.getTable(tableName), Table.getTable(baseTable),
                    new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"},1);
			sq.addJoin(join);
			Join join1 = new Join(Table.getTable(baseTable), Table.getTable(resultTable),
                    new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"},1);
			sq.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"),generationId, 0);
			c = c.and(new Criteria(Column.getColumn(tableName, "PERMISSION_TYPE"),permType,0));	
			// Rows are also filtered by comparing PERMISSIONS with a single-space string,
			// alongside the permission type, the share location and the generation.
			c = c.and(new Criteria(Column.getColumn(tableName, "PERMISSIONS")," ",1));	
			c = c.and(new Criteria(Column.getColumn(baseTable, "LOCATION"),folderLocation,0));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			// No matching rows, or any query error, both give an empty list.
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Properties prop = new Properties();
					setIfNotNull(prop,"ACE_TYPE",(String)row.get("ACE_TYPE"));
					setIfNotNull(prop,"SECURITY_PRINCIPAL",(String)row.get("SECURITY_PRINCIPAL"));
					setIfNotNull(prop,"TRUSTEE_SID",(String)row.get("TRUSTEE_SID"));
					// PERMISSIONS may be a list or a backslash-separated string; splitPermissions
					// turns either into localized text.
					prop.setProperty("PERMISSIONS",splitPermissions(row.get("PERMISSIONS"),rb));
					setIfNotNull(prop,"APPLIES_TO",(String)row.get("APPLIES_TO"));
					setIfNotNull(prop,"INHERITED_ACE",(String)row.get("INHERITED_ACE"));
					JSONObject onclickParams = new JSONObject();
					onclickParams.put("ACTION", "openSIDProperties");
					onclickParams.put("DOMAIN", domainName);
					onclickParams.put("SID", (String)row.get("TRUSTEE_SID"));
					prop.put("ONCLICK_PARAMS", onclickParams);
					resultList.add(prop);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}	
		return resultList;
	}
	
	/**
	 * Returns localized permission text: list items are translated and joined with ", ", string
	 * tokens are translated and rejoined with a backslash, and any other type gives an empty
	 * string.
	 */
	public String splitPermissions(Object object,AdventNetResourceBundle rb){
        String permissionStr = "";
        if(object instanceof List){
            ArrayList permList = (ArrayList) object;
            StringBuffer permissionsBuffer = new StringBuffer();
            for(int j = 0; j < permList.size(); j++){
                if(j>0){
                    permissionsBuffer.append(", ");
                }
                String temp = (String) permList.get(j);
                // Resource Bundle is used to display multi language description
                temp = rb.getString(temp);
                temp = temp.trim();
                if(temp.startsWith(" ")){
                    temp = temp.substring(1,temp.length());
                }
                permissionsBuffer.append(temp);
            }
            permissionStr =  permissionsBuffer.toString();
        }else if(object instanceof String) {
            String permString = (String)object;
            // StringTokenizer drops empty tokens, so A\\B and A\B both yield tokens A and B,
            // rejoined as A\B after translation.
            StringTokenizer permList = new StringTokenizer(permString,"\\");
            int count = permList.countTokens();
            StringBuffer permissions = new StringBuffer();
            for(int k = 0; k < count; k++){
                if(k>0){
                    permissions.append("\\");
                }
                String perm = permList.nextToken();
                // Resource Bundle is used to display multi language description
                perm = rb.getString(perm);
                permissions.append(perm);
            }
            permissionStr = permissions.toString();
        }else{
            System.out.println("Not matched with any java objects listed above");
        }
        return permissionStr;
    }

	private static void setIfNotNull(Properties prop, String key, String value){
		if(value != null){
			prop.setProperty(key, value);
		}
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel datamodel) {
	}
	
	/**
	 * Always matches the namespace domain, adds an ENTRY_PATH search when text is given (without
	 * the SEARCH menu check used by getCriteria), and adds the DFS delegation when checking is on.
	 * Exceptions are printed and the partial criteria returned.
	 */
	public Criteria getCriteriaForDFSNamespace(String domainName,boolean isDelegationCheckEnabled){
		Criteria criteria = null;
		String searchText = popupReqParams.getSearchTxt();
		try{
			criteria = new Criteria(Column.getColumn(FileSystemConstant.DFS_NAMESPACES, FileSystemConstant.DOMAIN_NAME),domainName,0);
			if(searchText != null && !searchText.equals("")){
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				criteria = criteria.and((new Criteria(Column.getColumn(FileSystemConstant.DFS_NAMESPACES, FileSystemConstant.ENTRY_PATH), searchText, 2)));				
			}
			if(isDelegationCheckEnabled){
				Criteria delegationCriteria = getFileServerCriteria(FileSystemConstant.ADSM_FILE_SYSTEMS,"ADMPUserAllfileserverMap","ADMPUsersDFSServerMap","LOGIN_ID");
				if (criteria == null) {
					criteria = delegationCriteria;
				} else {
					criteria = criteria.and(delegationCriteria);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Fills rows from namespace Properties rather than a DataObject: path from ENTRY_PATH, display
	 * from DISPLAY_NAME, and the fixed image DFS_SHARE. Extra view columns take the domain, the
	 * path or, for any other column, the display name.
	 */
	public void setDFSNamespacesData(PopupExplorerDataModel popupTableModel,ArrayList dfsNameSpaces,int dfsNamespacesCount)
	{

		ArrayList columns = popupTableModel.getColumnList();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		// Selection type is 2 unless the popup id is 89, in which case it is 1; this overrides the
		// value set by fillTableDataModel.
		int selectionType = 2;
		if(popupReqParams.getPopupId().longValue()==89){
			selectionType = 1;
		}
		for (int i=0;i<dfsNameSpaces.size();i++)
		{
			Properties prop = (Properties) dfsNameSpaces.get(i);
			ArrayList tableRow = new ArrayList();
			HashMap tableRowMap = new HashMap();
			String columnName = (String) uniqueColumnMap.get(FileSystemConstant.COLUMN_NAME);
			String path = (String) prop.get(FileSystemConstant.ENTRY_PATH);
			tableRowMap.put(columnName, path);
			columnName = (String) uniqueDisplayColumnMap.get(FileSystemConstant.COLUMN_NAME);
			String shareName = (String) prop.get(FileSystemConstant.DISPLAY_NAME);
			tableRowMap.put(columnName, shareName);
			columnName = (String)imageColumnMap.get(FileSystemConstant.COLUMN_NAME);
			String imageColumn = "DFS_SHARE";
			tableRowMap.put(columnName, imageColumn);
			tableRow.add(path);
			tableRow.add(shareName);
			tableRow.add(imageColumn);
			for (int index = 0; index < columns.size(); index++) {
				HashMap mapDetails = (HashMap) columns.get(index);
				columnName = (String) mapDetails.get(FileSystemConstant.COLUMN_NAME);
				Object value;
				if(columnName.equals(FileSystemConstant.DOMAIN_NAME)){
				   value = prop.get(FileSystemConstant.DOMAIN_NAME);
				}else if(columnName.equals(FileSystemConstant.ENTRY_PATH)){
				   value = path;
				}else{
				   value = shareName;
				}
				tableRow.add(value);
				tableRowMap.put(columnName, value);
			}
			tableData.add(tableRow);
			tableViewData.add(tableRowMap);
		}
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(dfsNamespacesCount);
		popupTableModel.setIsSingleOrMultiple(selectionType);
	
	}
	
	/**
	 * DFS views allow opening DFS_SHARE and DIRECTORY rows only, matching the image value written
	 * by setDFSNamespacesData.
	 */
	public void setBrowsableForDFS(PopupExplorerDataModel popupTableModel){
		ArrayList<String> browsableTypes = new ArrayList<String>();
		browsableTypes.add("DFS_SHARE");
		browsableTypes.add("DIRECTORY");
		popupTableModel.setBrowsableTypes(browsableTypes);
	}
}
