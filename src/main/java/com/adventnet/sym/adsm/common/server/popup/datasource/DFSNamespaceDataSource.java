/*
 * Fills a popup table with the DFS namespaces of one domain, read from ADSMDFSNamespaces.
 * fillTableDataModel calls init, resolves the domain, refreshes that domain's namespace list if
 * asked, and loads the DFSNamespaceSelection column configuration into the table model.
 * setTableData then builds criteria from the search text and the domain, and asks
 * ManageDFSNamespaceList for both the total count and the current page. setTableData and
 * getCriteria read the fields set by init, so init must run first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class DFSNamespaceDataSource implements FillDataModel {

    Long pdmId = 1L;
    PopupDataModel pdmObject = null;
    PopupReqParams popupReqParams = null;
    /**
     * Table used for the count, the page query and the domain criteria, and passed as the table
     * name to the model.
     */
    String resultTableName = "ADSMDFSNamespaces";

    /**
	 * @param popupReqParams
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);

	}
	
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

        PopupTableDataModel popupTableModel = (PopupTableDataModel) idataModel;

        init(popupReqParams);

        popupReqParams.getFolderPath();
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        String cvModule = "DFSNamespaceSelection";        
        String domainName = null;
		String domainDN = null;
		String isRefresh="false";
        try { 			
			isRefresh=popupReqParams.getRefreshFlag();
			Long loginId = popupReqParams.getLoginId();

			domainDN = popupReqParams.getDomainName();
            // The request carries a domain DN, and its name is resolved from it; if that fails the
            // DN itself is used, and if it is still null or empty, the domain selected for the
            // request's action id and auth object is used.
            domainName = DomainUtil.getDomainName(domainDN);

            if (domainName == null) {
			domainName = domainDN;
		}
            if(domainName == null || domainName.equals("")) {
                Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
                domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
            }
			
			// Only a refresh flag of "true" in any case reloads the namespace list for the domain
			// before it is read; a null flag skips the reload.
			if (isRefresh != null && isRefresh.equalsIgnoreCase("true")) {                   
				ManageDFSNamespaceList.getAllDFSNamespaces(domainName, loginId);	
			} 
           
            // Columns come from a fixed view module looked up under the admin login id, not the
            // requesting user.
            Long cvId = ColumnConfiguration.getCVId(cvModule, DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
           
           
            for(int k=0; k < totalColumnList.size(); k++) {
                HashMap map = (HashMap)totalColumnList.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                    }
            }
            
            // The view columns must be set before setTableData, which reads them back to build the
            // search criteria.
            popupTableModel.setColumnList(viewColumnList);
            popupTableModel.setIsSingleOrMultiple(selectionType);
            setTableData(popupTableModel,domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * @param popupTableModel
	 * @param domainName
	 */
	public void setTableData(PopupTableDataModel popupTableModel,String domainName) {
		int count = 0;
        ArrayList columns = popupTableModel.getColumnList();
		Criteria criteria = null;
		DataObject dataObj = null;
		criteria = getCriteria(columns,domainName);
		// The count and the page use the same criteria and table, so the total matches what paging
		// walks through; the page starts at the request's starting index and uses its range as the
		// page size.
		count = ManageDFSNamespaceList.getDFSNamespaceCount(criteria,resultTableName,null);
		dataObj = ManageDFSNamespaceList.getFileServerList(popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria,resultTableName);
		popupTableModel.setTotalResultCount(count);
		popupTableModel.setTableDataWithDO(dataObj,resultTableName);
	}
	
	/**
     * 
     * {@inheritDoc}
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

	/**
     * This method is not implemented.
     * 
     * {@inheritDoc}
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
        
    }

	/**
     * This method is not implemented.
     * 
     * {@inheritDoc}
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }
   

	/**
     * This method provide criteria object used to filter the data to be shown
     * in table
     */
	@SuppressWarnings("unchecked")
    private Criteria getCriteria(ArrayList column,String domainName) {

        Criteria columnSearchCriteria = null;
        // Search applies only when the menu offers SEARCH; the text is wrapped in * and matched
        // with LIKE against each visible column except MODIFIED_TIME, joined with OR, so "abc" on
        // NAME and PATH gives NAME LIKE *abc* OR PATH LIKE *abc*.
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if (searchText != null && !searchText.equals("")) {
                searchText = "*" + searchText + "*";
                for (int index = 0; index < column.size(); index++) {
                    HashMap mapDetails = (HashMap) column.get(index);
                    if (!(mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME"))) {
                        if (columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")),
                                    searchText, QueryConstants.LIKE);
                        } else {
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails
                                    .get("COLUMN_NAME")), searchText, QueryConstants.LIKE));
                        }
                    }
                }
            }
        }
        // The domain restriction is always applied: alone when there is no search, and ANDed with
        // the search otherwise, so rows from other domains never show.
        if(columnSearchCriteria == null){
        	columnSearchCriteria = new Criteria(Column.getColumn(resultTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        }else{
            columnSearchCriteria = columnSearchCriteria.and(new Criteria(Column.getColumn(resultTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        }
       
        return columnSearchCriteria;
    }    
        
}
