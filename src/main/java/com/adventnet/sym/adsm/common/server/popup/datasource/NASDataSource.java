/*
 * Fills a popup table with computers from ADSMComputerGeneralDetails for one domain, limited to
 * the OUs the login may see. fillTableDataModel calls init, marks the unique columns from the
 * admin custom view, and resolves the domain, falling back to the domain selected for the action.
 * It takes the OU list either from OU-based delegation or from the login's escaped OU list, and
 * builds the row criteria through getCriteria. The total count comes from ComputerMgmtHandler with
 * the search text and its own operating system filter, while the page of rows uses getCriteria's
 * result. The protected fields set by init are read later by getCriteria, so init must run first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * <p>
 * NASDataSource holds the <code>fillTableDataModel()</code> method which gets
 * the computers to show in combination of table and search field
 * <BR>
 */

public class NASDataSource implements FillDataModel{

    /**
     * The pdmId, pdmObject and popupReqParams fields are overwritten by init for each request and
     * read by getCriteria.
     */
    protected  Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;

    /**
     * This method takes the parameters from client requested with popupType and
    <BR>initializes the values. This contains pdmId and pdmObject
     * <BR>Otherwise data cannot be fetched for table and tree.
     * @param popupReqParams the popupType and objects.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams=popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }



    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        Connection connection = null;
        init(popupReqParams);
        try{
                // Columns always come from the admin login's custom view for the module, not from
                // the requesting login's view.
                Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
                
                popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
               for(int k = 0; k < totalColumn.size(); k++) {
                    HashMap map = (HashMap) totalColumn.get(k);

                    Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                    if (isUniqueColumn) {
                        popupTableModel.setUniqueColumnMap(map);
                    }
                    Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                    if (isUniqueDisplayColumn) {
                        popupTableModel.setUniqueDisplayColumnMap(map);
                    }
                }
                ArrayList column = popupTableModel.getColumnList();                
                String searchTxt = popupReqParams.getSearchTxt();
                // A non-empty naming context is turned into a domain name. If the naming context
                // is empty or resolves to null, the domain selected for the action is used, and
                // its naming context also replaces the one passed to the row query.
                String defaultNamingContext = popupReqParams.getDomainName();
                Long loginId = popupReqParams.getLoginId();
                String domainName=null;
                if (!defaultNamingContext.equals("")) {
                    domainName = DomainUtil.getDomainName(defaultNamingContext);
                }
                if(domainName == null) {
                    Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
                    domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
                    defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
                }
                HashMap ouAndExcludeMap = new HashMap();
                ArrayList list = null;
                // OU-based delegation applies only when the OU_BASED_DELEGATION parameter parses
                // to true and a role action id is set. In that case the OU list is the key set of
                // the delegated map, and the map's values tell whether child OUs are excluded.
                // Otherwise the map stays empty and the list is the login's escaped OU list.
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    if(ouAndExcludeMap != null){
                        list = new ArrayList(ouAndExcludeMap.keySet());
                    } else {
                        return;
                    }
                } else {
                    list = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
                }

                // getCriteria reads the raw search text from popupReqParams, so the wildcard
                // rewrite below affects only the count.
                Criteria criteria = getCriteria(column, domainName, loginId, list, ouAndExcludeMap);
                int count = 0;
                // Empty search text becomes * so the count matches every computer; any other text
                // is wrapped, so srv becomes *srv*.
                if (!searchTxt.equals("")) {
                    searchTxt = "*" + searchTxt + "*";
                }
                else {
                    searchTxt = "*";
                }

                // When the refresh flag is true in any letter case, the domain's computer data is
                // refreshed before both the count and the row query, so both see the same data.
                if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"Computer"});
                }
                // The count filter starts as a Windows pattern test plus a "-" test on
                // OPERATING_SYSTEM. Under the old file system configuration, a login allowed to
                // manage only NetApp or only Isilon gets a single filter on that system's OS
                // pattern instead. A login allowed both or neither keeps the default filter.
                Criteria computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"),"*Windows*", 3, false);
                computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "-", 1));
                if(FileSystemConstant.SHOW_OLD_CONFIGURATION_FSM){
                    boolean canManageNetApp = HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.MANAGE_NETAPP_SERVER_ACTION_ID);
                    boolean canManageIsilon = HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.MANAGE_ISILON_SERVER_ACTION_ID);
                    if(canManageNetApp || canManageIsilon) {
                        if(canManageNetApp && !canManageIsilon) {
                             computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"),"*netapp*", 2, false);
                        } else if(canManageIsilon && !canManageNetApp) {
                             computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"),"*OneFS*", 2, false);
                        }
                    }
                }
                // The count is built from the search text, OU list, delegation map and the filter
                // above, while the rows use getCriteria's criteria, so the two are assembled
                // separately.
                count = ComputerMgmtHandler.getComputerCount(domainName, searchTxt, list, false, ouAndExcludeMap, computerCriteria);
                DataObject dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
                popupTableModel.setTableDataWithDO(dataObj,"ADSMComputerGeneralDetails");
                popupTableModel.setTotalResultCount(count);                
                popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        }
        catch(Exception e){
            // A failure is only printed; the model keeps whatever was set before it, and the
            // caller gets no error.
            e.printStackTrace();
        }
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
    }


    /**
     * Builds the row criteria as the AND of three parts, each skipped while null. The first is
     * search text over every view column, joined by OR, added only when the PDM menu offers
     * SEARCH. The second is an OR over the OUs, and the third is an operating system filter that
     * is always added last. If an exception is caught, the criteria built up to that point is
     * returned.
     */
    protected Criteria getCriteria(ArrayList column, String domainName, Long loginId, ArrayList ouList, HashMap ouAndExcludeMap) { // No I18N
        Criteria crit = null;
        try{
            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if (searchText != null && !searchText.equals("")) {
                    // The raw request text is wrapped in wildcards, so pc becomes *pc*, and
                    // matched against each column named by the TABLE_NAME and COLUMN_NAME entries
                    // of the view column maps.
                    searchText = new StringBuilder("*").append(searchText).append("*").toString(); // No I18N
                    for (int index = 0; index < column.size(); index++) {
                        HashMap mapDetails = (HashMap) column.get(index);
                        if (columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2); // No I18N
                        } else {
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2)); // No I18N
                        }
                    }
                    if (crit == null) {
                        crit = columnSearchCriteria;
                    } else {
                        crit = crit.and(columnSearchCriteria);
                    }
                }

            }
            Criteria  ouCrit = null;
            // A non-empty delegation map replaces the passed OU list with its keys, so the map
            // decides the OUs whenever both are given.
            if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                ouList = new ArrayList(ouAndExcludeMap.keySet());
            }
            for (int i = 0; i < ouList.size(); i++) {
                String ouDN = (String) ouList.get(i);
                boolean isExcludeChildOu = false;
                // Only OUs present in the delegation map are escaped here and can be flagged to
                // exclude child OUs; entries from the plain list keep their value and the default
                // of false.
                if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN) != null) {
                    isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
                    ouDN = EscapeUtil.getEscapedOuDN(ouDN);
                }
                 Criteria crite;
                // When child OUs are excluded, the OU is compared with the computer's OU_DN_NAME;
                // otherwise it is compared with the computer's DISTINGUISHED_NAME.
                if(isExcludeChildOu) {
                    crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0); // No I18N
                } else {
                    crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                }
                if (ouCrit == null) {
                    ouCrit = crite;
                } else {
                    ouCrit = ouCrit.or(crite);
                }
            }
            if (crit == null ) {
                crit = ouCrit;
            } else {
                crit = crit.and(ouCrit);
            }
            // This filter also tests OPERATING_SYSTEM against null and, unlike the count filter,
            // has no NetApp or Isilon variant.
            Criteria computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"),"*Windows*", 3, false);
            computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "-", 1));
            computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), null, 1));
            if(crit == null){
                crit = computerCriteria;
            }else{
                crit = crit.and(computerCriteria);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
    }
}
