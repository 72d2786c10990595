/*
 * Fills a popup table model with either a page of NTFS file servers or DFS namespaces, or a page
 * of sub-folders under a chosen server or DFS path. setTableData first settles which domain to use
 * and drops the request if the login has no such configured domain. It then picks up any OU-based
 * delegation limits and branches on the result type and file server type. Each branch builds a
 * query criterion, takes a total count and one page with the same criterion, and hands both to the
 * inherited set…Data helpers. Every failure is caught and printed, so a failed request leaves the
 * model partly or wholly unfilled rather than throwing to the caller.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class NTFSFolderSelectionDataSource extends FolderSelectionDataSource {

	/**
	 * Starts with pdmId 1 and with no popup definition or request parameters; both must be set
	 * before setTableData runs, because it reads popupReqParams and pdmObject without null checks.
	 */
	public NTFSFolderSelectionDataSource() {
		pdmId = 1L;
		pdmObject = null;
		popupReqParams = null;
	}

	@Override
	public void setTableData(PopupExplorerDataModel popupTableModel, String folderPath, Properties folderTypeProp, Boolean isRefresh) {
		try 
		{
			ArrayList columns = popupTableModel.getColumnList();
			Criteria criteria = null;
			
			Long loginId = popupReqParams.getLoginId();
			String defaultNamingContext = popupReqParams.getDomainName();
			String fileServerType = folderTypeProp.getProperty("fileServerType");
			// A missing storageType property fails on the cast and unboxing here, and the outer
			// catch then leaves the model empty.
			Integer storageType = ((Integer) folderTypeProp.get("storageType")).intValue();
		
			
			String domainName = null;
			// An empty naming context leaves domainName null, so the login's first configured
			// domain is used and its naming context is derived from it; an empty configured list
			// throws at get(0) and is caught below.
			if(!defaultNamingContext.equals("")) {
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			} 
			
			ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			if(domainName == null) {
				domainName = configuredDomainList.get(0);
				defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			} 
			// A domain that is not configured for this login ends the call with the model
			// untouched.
			if(!configuredDomainList.contains(domainName)){
				return;
			}		
			
			String resultTableName = folderTypeProp.getProperty("resultTableName");
			String resultType = folderTypeProp.getProperty("resultType");
			
			int count = 0;
			DataObject dataObj = null;
			
			String reportId = null;
			try {
				// reportId is optional and only tunes the selection mode further down; a failure
				// while reading it is printed and otherwise ignored.
				if(popupReqParams.getInputParamsMap().has("reportId")) {
					reportId = popupReqParams.getInputParamsMap().get("reportId").toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			HashMap ouAndExcludeMap = null;
			// Per-report delegation checks apply only to non-admin logins and only when the
			// product setting is on; when they apply, the OU map below is skipped.
			Boolean isDelegationCheckEnabled = !loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && Boolean.parseBoolean(ADSMPersUtil.getProductConfiguration("ENABLE_DELEGATION_CHECK_IN_NTFS_REPORTS"));
			// The delegated OU and exclude map is loaded only for OU-based delegation with a
			// nonzero role action; when it stays null, later calls get no OU limits from it.
			if(!isDelegationCheckEnabled && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
				ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
			}
			if(resultType.equals("SERVER")) {
				if("dfsNamespace".equalsIgnoreCase(fileServerType)) {
					// Refreshing before counting makes the count and the page both read the
					// refreshed namespace list.
					if(isRefresh) {
						ManageDFSNamespaceList.getAllDFSNamespaces(domainName, loginId);
					}
					criteria = getCriteriaForDFSNamespace(domainName, isDelegationCheckEnabled);
					// The count and the page use the same criterion, so the total shown matches
					// what paging can reach.
					count = ManageDFSNamespaceList.getDFSNamespaceCount(criteria, FileSystemConstant.DFS_NAMESPACES, FileSystemConstant.ADSM_FILE_SYSTEMS);
					ArrayList dfsNameSpaces = ManageDFSNamespaceList.getDFSNamespaces(criteria, popupReqParams.getStartingIndex(), popupReqParams.getRange(), true);
					setDFSNamespacesData(popupTableModel, dfsNameSpaces, count);
					setBrowsableForDFS(popupTableModel);
					return;
				} else {
					ArrayList authOUList = (ArrayList) folderTypeProp.get("authOUList");
					if(ouAndExcludeMap!=null) {
						// The delegated OU map keys replace the OU list supplied in
						// folderTypeProp.
						authOUList = new ArrayList(ouAndExcludeMap.keySet());
					}
					criteria = getCriteria(columns, authOUList, ouAndExcludeMap, isDelegationCheckEnabled);
					// The refresh flag is a string, compared case-insensitively with "true"; only
					// Computer objects are reloaded.
					if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
						DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "Computer" });
					}
					count = FileServerMgmtHandler.getFileSystemComputerObjsCount(domainName, criteria, storageType);
					dataObj = FileServerMgmtHandler.getFileSystemComputerListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, storageType);
					setComputersData(popupTableModel, dataObj, folderTypeProp, count);
					// Mode 2 is copied to the model and ends the call; mode 1 is copied only for
					// report "803", so for other reports the model keeps its own mode.
					if(pdmObject.getIsSingleOrMultiple() == 2) {
						popupTableModel.setIsSingleOrMultiple(2);
						return;
					} else if (pdmObject.getIsSingleOrMultiple() == 1 && reportId != null && reportId.equals("803")) {
						popupTableModel.setIsSingleOrMultiple(1);
					}
				}
			}
			else {	
				if(!"dfsNamespace".equalsIgnoreCase(fileServerType)) {
					// An invalid server path for this login, auth object or OU map leaves the
					// model unfilled.
					if(FileServerMgmtUtil.isValidServerPath(folderPath, loginId, popupReqParams.getAuthObject(), false, false, ouAndExcludeMap)) {
						criteria = getCriteria(columns);
						// Only FolderResult_ tables are narrowed to DIRECTORY rows; the DFS branch
						// below always adds that filter.
						if(resultTableName.startsWith("FolderResult_")) {
							if(criteria == null) {
								criteria = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0);
							} else {
								criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0));
							}
						}
						// The generation id picks the folder listing for this path and session,
						// and both the count and the page read that same generation.
						Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName, loginId, folderPath, resultType, popupReqParams.getSessionId(), isRefresh);
						count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
						dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria,  resultTableName);
						setFoldersData(popupTableModel, dataObj, folderTypeProp, count);
					}
				}
				else {
					if(FileServerMgmtUtil.isValidDFSNamespacePath(folderPath, loginId)) {
						criteria = getCriteria(columns);
						if(criteria == null) {
							criteria = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0);
						} else {
							criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0));
						}
						Long generationId = FileServerMgmtHandler.getDFSFolderGenerationId(domainName, loginId, folderPath, resultType, popupReqParams.getSessionId(), isRefresh);
						count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
						dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);
						setFoldersData(popupTableModel, dataObj, folderTypeProp, count);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
