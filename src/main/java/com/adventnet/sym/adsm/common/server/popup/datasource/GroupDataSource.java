/*
 * Serves table requests for the group-selection popup. fillTableDataModel resolves the caller's
 * column view and reads domain, type, scope and workflow flags from the request's JSON input. It
 * then decides which OUs may be listed (workflow requester settings, OU-based delegation or the
 * helpdesk OU list) and combines search text, OU filters and group type/scope into one query
 * criteria. GroupHandler supplies a total count and one page of groups, which are loaded into the
 * PopupTableDataModel from ADSMGroupGeneralDetails. init must run before getCriteria, which reads
 * the popup data model and request parameters that init stores in fields.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the popup table data model with AD groups.
 */

public class GroupDataSource implements FillDataModel {

   /**
    * Holds 1 until init replaces it with the id carried by the request.
    */
   protected Long pdmId = (long) 1;
   protected PopupDataModel pdmObject = null;
   protected PopupReqParams popupReqParams = null;
   /**
    * Set only in the workflow request-creation branch of fillTableDataModel, where it is read from
    * requester settings; in every other branch its current value is passed on to GroupHandler.
    */
   protected Boolean isExcludeChildOu = false;

   public GroupDataSource() {
   }

   /**
    * Stores the request and finds the popup data model for this popup and login through
    * PopupSingleton; getCriteria and fillTableDataModel both read pdmObject, so this must run
    * first.
    */
   public void init(PopupReqParams popupReqParams) {
      this.popupReqParams = popupReqParams;
      pdmId = popupReqParams.getPDMId();
      pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
   }

   /**
    * Runs init itself, so callers need only pass the request and a PopupTableDataModel; any other
    * DataModel type fails the cast below.
    */
   public void fillTableDataModel(PopupReqParams popupReqParams, com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel iDataModel) {

      PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
      Long loginId = popupReqParams.getLoginId();
      int count = 0;
      Connection connection = null;
      DataSet dataSet = null;
      init(popupReqParams);
      try {

         // A login without its own custom view for the module falls back to the admin login's
         // view.
         Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName() ,loginId);
         if (cvId == null) {
            cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
         }
         popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId, loginId));
         ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId, loginId);
         popupTableModel.setTotalColumns(totalColumn);
         ArrayList<String> totalColumnList = new ArrayList<>();
         // If several columns carry a unique flag, each later match replaces the earlier one, so
         // the last flagged column wins; every column name is also collected so GroupHandler
         // fetches all of them.
         for (int k = 0; k < totalColumn.size(); k++) {
            HashMap map = (HashMap) totalColumn.get(k);
            Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
            if (isUniqueColumn) {
               popupTableModel.setUniqueColumnMap(map);
            }
            Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
            if (isUniqueDisplayColumn) {
               popupTableModel.setUniqueDisplayColumnMap(map);
            }
            String columnName = (String) map.get("COLUMN_NAME");
            totalColumnList.add(columnName);            
         }
         // UNIQUE_ID is always fetched, even when the view does not list it.
         if (!totalColumnList.contains("UNIQUE_ID")) {
            totalColumnList.add("UNIQUE_ID");
         }
         
         //Additional Information
         boolean appendAdditionInfo = false;
         ArrayList additionalInfo = null;
         ArrayList<String> additionalColumnList = new ArrayList<>();
         String additionInfoIds = popupReqParams.getAdditionalInfo();
         // The ids arrive as a bracketed comma list; "[3,7]" becomes "3,7" and then ["3","7"]. An
         // empty list "[]" or empty string leaves no additional columns.
         if (additionInfoIds != null && !additionInfoIds.equals("[]") && !additionInfoIds.isEmpty()) {
            additionInfoIds = additionInfoIds.substring(1, additionInfoIds.length() - 1);
            additionalInfo = new ArrayList<>(Arrays.asList(additionInfoIds.split(",")));
            additionalColumnList = ColumnConfiguration.getColumnNames(additionalInfo);
            appendAdditionInfo = true;
         }

         ArrayList column = popupTableModel.getColumnList();

         String defaultNamingContext = popupReqParams.getDomainName();
         String groupType = null;
         String groupScope = null;
         boolean isExcludeBuiltInLocalGroups = false;
         String field = null;
         String filterValue = popupReqParams.getFilterValue();
         if (filterValue != null && !filterValue.equals("")) {
            groupType = filterValue;
         }
         JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
         String userDomain = null;
         boolean isDistribution = false;
         boolean forRequestCreation = false;
         boolean isSelfRequest = false;

         // A JSON error here is printed and the remaining settings are still read in the next
         // block.
         try {
            if (inputParamsMap.has("copyObjectSelectedDomainName")) {
               String domainName = inputParamsMap.getString("copyObjectSelectedDomainName");
               defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
			// Either isWorkFlowMode here or isWorkflow below sets workflow mode; when both are
			// present, isWorkflow wins because it is read later.
			if(inputParamsMap.has("isWorkFlowMode")) {
				isDistribution = inputParamsMap.getBoolean("isWorkFlowMode");
			}
         } catch (JSONException ex) {
            ex.printStackTrace();
         }

         Criteria groupTypeCriteria = null;
         try {
            if (inputParamsMap.has("groupType")) {
               // A groupType in the JSON input replaces one taken from the filter value.
               groupType = inputParamsMap.getString("groupType");
            }
            if (inputParamsMap.has("groupScope")) {
               groupScope = inputParamsMap.getString("groupScope");
            }
            if (inputParamsMap.has("field")) {
               field = inputParamsMap.get("field").toString();
            }
            if (inputParamsMap.has("isWorkflow")) {
               isDistribution = inputParamsMap.getBoolean("isWorkflow");
            }
            forRequestCreation = inputParamsMap.optBoolean("forRequestCreation");
            isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
            if (inputParamsMap.has("userDomain")) {
               userDomain = inputParamsMap.getString("userDomain");
            }
            if (inputParamsMap.has("excludeBuiltInLocalGroups")) {
               isExcludeBuiltInLocalGroups = inputParamsMap.getBoolean("excludeBuiltInLocalGroups");
            }
            String selectedDomainName = popupReqParams.getDomainName();
            Criteria tempCriteria = null;
            String tempDomainName = selectedDomainName;
            // When getDefaultNamingContext finds nothing for the selected value, getDomainName is
            // applied to it instead, so the comparison with userDomain uses that result.
            if(DomainUtil.getDefaultNamingContext(selectedDomainName) == null) {
                tempDomainName = DomainUtil.getDomainName(selectedDomainName);
            }
            Boolean isDomainLocalGrp = Boolean.FALSE;
            if(groupScope != null && (groupScope.equalsIgnoreCase("Domain Local")|| groupScope.equalsIgnoreCase("DomainLocal"))) {
                isDomainLocalGrp = Boolean.TRUE;
            }
            // For a user of another domain, unless domain local groups were asked for, the list
            // narrows to domain local groups. When both domains share a forest, universal security
            // and distribution groups are also allowed.
            if (userDomain != null && !tempDomainName.equalsIgnoreCase(userDomain) && !isDomainLocalGrp) {
               Long forestId = ForestHandler.getForestId(userDomain);
               Long selectedForestId = ForestHandler.getForestId(tempDomainName);
               if (forestId.equals(selectedForestId)) {
                  tempCriteria = GroupHandler.getCriteria("security", "universal", isExcludeBuiltInLocalGroups);
                  tempCriteria = tempCriteria.or(GroupHandler.getCriteria("distribution", "universal", isExcludeBuiltInLocalGroups));
               }
               // for LocalGroups
               Criteria domainLocCrit = GroupHandler.getCriteria(null, "Domain Local", isExcludeBuiltInLocalGroups);
               if (tempCriteria == null) {
                  tempCriteria = domainLocCrit;
               } else {
                  tempCriteria = tempCriteria.or(domainLocCrit);
               }
            }

            // The cross-domain limit is ANDed onto the type/scope criteria; if GroupHandler
            // returns no type/scope criteria, the limit stands alone.
            groupTypeCriteria = GroupHandler.getCriteria(groupType, groupScope, isExcludeBuiltInLocalGroups);
            if (tempCriteria != null) {
               if (groupTypeCriteria != null) {
                  groupTypeCriteria = groupTypeCriteria.and(tempCriteria);
               } else {
                  groupTypeCriteria = tempCriteria;
               }
            }
         } catch (JSONException ex) {
         }

         // An empty domain falls back to the DEFAULT_NAMING_CONTEXT of the login's selected
         // helpdesk domain.
         if (defaultNamingContext.equals("")) {
            Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(loginId);
            defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
         }
         ArrayList ouList = new ArrayList();
         // The value may be either a domain name or a naming context; if getDomainName finds
         // nothing for it, it is converted with getDefaultNamingContext.
         String isDefNamCxt = DomainUtil.getDomainName(defaultNamingContext);
         if ((isDefNamCxt == null) || (isDefNamCxt.isEmpty())) {
            defaultNamingContext = DomainUtil.getDefaultNamingContext(defaultNamingContext);
         }
         // The cache is keyed by naming context, so the conversion above must happen before this
         // lookup.
         String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(defaultNamingContext);
         HashMap ouAndExcludeMap = new HashMap();
         boolean isWFReqCreation = false;
         // A missing custom parameter gives Boolean.valueOf(null), which is false.
         boolean skipOUandGrpRestriction = Boolean.valueOf(popupReqParams.getCustomParams("skipOUandGrpRestriction"));
         // In workflow mode, a request being edited by its requester is handled like request
         // creation.
         if(isDistribution && !forRequestCreation && inputParamsMap.has("requestId")) {
           forRequestCreation = WorkFlow.isRequesterEdit(inputParamsMap.getLong("requestId"),loginId);
         }
         // Workflow requesters are limited to the OUs set for self requests or for the requester
         // login; skipOUandGrpRestriction leaves ouList empty but still reads the exclude-child-OU
         // setting.
         if (isDistribution && forRequestCreation) {
            if (isSelfRequest) {
               if (!skipOUandGrpRestriction) {
                  ouList = SelfRequesterUtil.getOuDnListWithExcludeChildOu(domainName);
               }
               isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
            } else {
               isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
               if (!skipOUandGrpRestriction) {
                  ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
               }
            }
            isWFReqCreation = true;
         } else {
            // Under OU-based delegation, a role action id of 0 ends the fill before any rows are
            // loaded, so the model keeps only the column settings made above.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
               if(popupReqParams.getRoleActionId().equals(0L)) {
                  return;
               } 
               if (!skipOUandGrpRestriction) {
                  ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
               }
               // When the restriction is skipped, ouAndExcludeMap stays an empty map, so ouList is
               // empty.
               if (ouAndExcludeMap != null) {
                  ouList = new ArrayList(ouAndExcludeMap.keySet());
               }
            } else {
               if (skipOUandGrpRestriction) {
                  // Skipping the restriction substitutes the admin login, and that substituted id
                  // is also passed to the count and fetch calls below.
                  loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
               }
               ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
         }

         // Search-text and OU-filter criteria are ANDed with the group type criteria; either part
         // alone is used when the other is null.
         Criteria criteria = getCriteria(column, ouList);
         if (groupTypeCriteria != null) {
            if (criteria != null) {
               criteria = criteria.and(groupTypeCriteria);
            } else {
               criteria = groupTypeCriteria;
            }
         }

         // The count covers all matching groups, while getGroups returns only the page set by the
         // starting index and range, sorted as requested.
         count = GroupHandler.getGroupsCount(defaultNamingContext, null, groupType, groupScope, loginId, ouList, popupReqParams.getRefreshFlag(), field, criteria,isWFReqCreation, ouAndExcludeMap, isExcludeChildOu, isExcludeBuiltInLocalGroups, popupReqParams.getRoleActionId());
         DataObject dataObj = GroupHandler.getGroups(defaultNamingContext, null, groupType, groupScope, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, loginId, ouList, isWFReqCreation, totalColumnList.toArray(new String[0]), additionalColumnList.toArray(new String[0]), ouAndExcludeMap, isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), isExcludeBuiltInLocalGroups, popupReqParams.getRoleActionId());
         
         if (appendAdditionInfo) {
            popupTableModel.setAdditionalInfoColName(additionalColumnList);
         }
         // The flag is compared as text, so both JSON true and the string "true" turn it on.
         if (inputParamsMap.has("returnDomainFlatName") && inputParamsMap.get("returnDomainFlatName").toString().equalsIgnoreCase("true")) {
            popupTableModel.setDomainFlatName(domainName);
         }
         // Rows are read from ADSMGroupGeneralDetails in the returned DataObject.
         popupTableModel.setTableDataWithDO(dataObj, "ADSMGroupGeneralDetails");
         popupTableModel.setTotalResultCount(count);
         popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         DBUtil.closeDataSetAndConnection(dataSet, connection);
      }
   }

   /**
    * Does nothing; this source fills only the table model.
    */
   public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
      
   }

   /**
    * Does nothing for add/remove models.
    */
   public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
   }

   /**
    * Returns null when the menu has no search item or the search text is empty, and no OU filters
    * are given. Otherwise it returns the search criteria, the OU criteria, or both ANDed.
    */
   protected Criteria getCriteria(ArrayList column, ArrayList ouList) {
      Criteria crit = null;
      try {
         if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH) || pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD)) {
            Criteria columnSearchCriteria = null;
            String searchText = popupReqParams.getSearchTxt();
            if (searchText != null && !searchText.equals("")) {
               // Backslashes are doubled before DB wildcards are escaped, then the text is wrapped
               // in stars; "a\b" becomes "a\\b" and then, before wildcard escaping, "*a\\b*".
               searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
               searchText=DBUtil.escapeDBWildChars(searchText);
               searchText = "*" + searchText + "*";
               // Each visible column gets its own like match and the matches are ORed, so a row
               // matches when any column contains the text.
               for (int index = 0; index < column.size(); index++) {
                  HashMap mapDetails = (HashMap) column.get(index);
                  // 2: like comparison
                  if (columnSearchCriteria == null) {
                     columnSearchCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
                  } else {
                     columnSearchCriteria = columnSearchCriteria.or(new Criteria(com.adventnet.ds.query.Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
                  }
               }
               if(crit == null) {
                   crit = columnSearchCriteria;
               }
               else {
                   crit = crit.and(columnSearchCriteria);
               }
            }
         }

         JSONObject filtersList = popupReqParams.getFiltersList();
         // Read from the request parameters; this differs from the isExcludeChildOu field, which
         // is derived from workflow settings.
         boolean isExcludeChildOU = popupReqParams.getIsExcludeChildOU();
         
         if (filtersList.length() != 0) {
            Criteria ouCrit = null;
            Iterator it = filtersList.keys();
            // Each filter key is an OU GUID that is turned into its DN; the matches for all keys
            // are ORed so groups in any chosen OU qualify.
            while (it.hasNext()) {
               String key = (String)it.next();
               String dn = OUUtil.getOUDNFromGUID(key);
               // Escaping is applied only for the DN match that includes child OUs; the exact
               // OU_DN_NAME match uses the raw DN.
               if(!isExcludeChildOU){
                  dn = EscapeUtil.getEscapedOuDN(dn);
               }
               Criteria criteria = null;
               // 11: DN match including child OUs, 0: exact OU match
               if(!isExcludeChildOU){
                  criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), dn, 11);
               }
               else {
                  criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"), dn, 0);
               }
               if (ouCrit == null) {
                  ouCrit = criteria;
               } else {
                  ouCrit = ouCrit.or(criteria);
               }
            }
            
            // OU filters are ANDed with any search criteria built above.
            if (crit == null){
                crit = ouCrit;
            } else {
                crit = crit.and(ouCrit);
            }            
            
         }

      } catch (Exception e) {
         // A failure is printed and the criteria built up to that point are still returned.
         e.printStackTrace();
      }
      return crit;
   }

   /**
    * Does nothing for search data models.
    */
   public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
      
   }
   
}
