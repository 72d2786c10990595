/*
 * Serves a popup selection table listing Microsoft 365 groups for one account; tree, add/remove
 * and search models are left empty. init binds the request and looks up the popup definition,
 * which fillTableDataModel and getCriteria both read, so init must run first. fillTableDataModel
 * sets the column layout, then stacks criteria in order: column search text, object-class filters,
 * a group-type filter, delegation limits, and exclusions of dynamic distribution and unified
 * groups. The combined criterion drives a total count and one page of rows from O365GroupHandler.
 * Exceptions are printed, leaving the model as far as it was filled.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365GroupDataSource implements FillDataModel {
	/**
	 * Request-scoped state written by init and read by fillTableDataModel and getCriteria.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	/**
	 * The popup definition is found by popup id and login id, then by the request's PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),
				popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		String searchTxt = null;
		Criteria criteria = null;
		DataObject dataObj = null;
		boolean isWorkFlow = false;
		
		ResourceBundleMgr.getInstance().getBundle();
		// init runs before the try block, so a failure there propagates to the caller instead of
		// being printed.
		init(popupReqParams);
		
		try {			
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			String objectClass = null;
			JSONArray recipientType = null;
			Boolean requireUnifiedGroup = true;
			Boolean requireDDG = false;
			isWorkFlow = inputParamsMap.has("isWorkFlow") ? inputParamsMap.getBoolean("isWorkFlow"): (inputParamsMap.has("isWorkflow") ? inputParamsMap.getBoolean("isWorkflow"): false);
			if (inputParamsMap.has("objectClass")) {
				// Only the first entry of the objectClass array is used.
				objectClass = inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			
			boolean exchIdNotNullCrit = false;
			if (inputParamsMap.has("exchIdNotNullCrit")) {
				exchIdNotNullCrit = inputParamsMap.getBoolean("exchIdNotNullCrit");
			}
			
			String moduleName = pdmObject.getModuleName();
			
			// The three mailbox-permission object classes switch to a different column view.
			if (objectClass != null && (objectClass.equals("sendOnBehalfO365") || objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365"))) {
				moduleName = "O365GROUPSELUPN";
			}
			
			// The view is always read for the admin login id, so every login gets the same
			// columns.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId);
			popupTableModel.setColumnList(columnList);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// A map flagged as unique value or unique display column is handed to the model; when
			// several are flagged, the last one wins, and a map missing either flag throws when it
			// is unboxed.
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

			}
			ArrayList column = popupTableModel.getColumnList();

			String tableName = "O365Groups";
			searchTxt = popupReqParams.getSearchTxt();

			// Search text DB Escape Chars
			if ((searchTxt != null) && (!searchTxt.equals(""))) {
				searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
				searchTxt = DBUtil.escapeDBWildChars(searchTxt);
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}
			Long loginId = popupReqParams.getLoginId();
			// Starts from the column search criterion, or null when there is no search.
			criteria = getCriteria(column);
			
			Long waadDomainId = popupReqParams.getO365AccountId();
			
			if (inputParamsMap.has("objectClass")) {
				objectClass = inputParamsMap.getJSONArray("objectClass").getString(0);
			}
			if (inputParamsMap.has("recipientType")) {
				recipientType = inputParamsMap.getJSONArray("recipientType");
			}
			if (inputParamsMap.has("requireUnifiedGroup")) {
				requireUnifiedGroup = inputParamsMap.getBoolean("requireUnifiedGroup");
			}
			if (inputParamsMap.has("requireDDG")) {
				requireDDG = inputParamsMap.getBoolean("requireDDG");
			}
			
			String o365TenantId = null;
			// The object-class and identity filters below are added only when the request carries
			// no account id; a request with an id skips them.
			if (waadDomainId == null) {
				String m365AccountSelected = popupReqParams.getO365AccountName();
				if (m365AccountSelected != null && !m365AccountSelected.equals("")) {
					waadDomainId = O365MgmtHandler.getWaadDomainId(m365AccountSelected);
				} else {
					waadDomainId = O365MgmtHandler.getWaadDomainId(popupReqParams.getDomainName());
				}
				// Comparator 0 is used as equality and 1 as inequality throughout, so
				// "o365MailGroup" keeps only MailEnabledSecurity groups and "o365SendOnBehalf"
				// drops Security groups.
				if (objectClass != null && objectClass.equals("o365MailGroup")) {
					if (criteria == null) {
						criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "MailEnabledSecurity",
								0);
					} else {
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "MailEnabledSecurity",
								0));
					}
				} else if (objectClass != null && objectClass.equals("o365SendOnBehalf")) {
					if (criteria == null) {
						criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "Security", 1);
					} else {
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "Security",
								1));
					}
				}
				
				if (objectClass != null && (objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365"))) {
					if (criteria == null) {
						criteria = new Criteria(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"), "MailUniversalSecurityGroup", 0);
					} else {
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"), "MailUniversalSecurityGroup", 0));
					}
				} else if(objectClass != null && objectClass.equals("sendOnBehalfO365")) {
					Criteria receipTypeCrit = new Criteria(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"), "MailUniversalSecurityGroup", 0);	
					receipTypeCrit = receipTypeCrit.or(new Criteria(Column.getColumn("O365Groups","RECIPIENT_TYPE_DETAILS"), "MailUniversalDistributionGroup", 0));
					if(criteria == null) {
						criteria = receipTypeCrit;
					} else {
						criteria = criteria.and(receipTypeCrit);
					}
				}
				
				// When requested, rows must have a non-null IDENTITY.
				if(exchIdNotNullCrit) {
					if(criteria == null) {
						criteria = new Criteria(Column.getColumn("O365Groups","IDENTITY"), null, 1);
					} else {
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups","IDENTITY"), null, 1));
					}
				}

			}
			
			if (popupReqParams.getFilterValue() != null) {
				if (criteria == null) {
					// A GROUP_TYPE criterion is seeded when nothing exists yet, so the and() calls
					// below have something to attach to.
					criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "", 1);
				}

				HashMap<String, String> filterValues = new HashMap<String, String>();
				filterValues.put("security", "Security");
				filterValues.put("distribution", "DistributionList");
				filterValues.put("mailEnabledSecurity", "MailEnabledSecurity");
				filterValues.put("unifiedGroup","Microsoft 365 Group");

				String filterValue = popupReqParams.getFilterValue();
				// Unknown filter keys add nothing beyond the seed criterion.
				if (filterValues.containsKey(filterValue)) {
					// "unifiedGroup" matches either stored name for that type, "Microsoft 365
					// Group" or "UnifiedGroup".
					if (filterValue.equalsIgnoreCase("unifiedGroup")) {
						Criteria crit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "Microsoft 365 Group", 0);
						crit = crit.or(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"UnifiedGroup",0));
						criteria = criteria.and(crit);
					}else {
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), filterValues.get(filterValue), 0));
					}
				}
			}
			
			//Delegation
			ADMPAuthObject authObject = popupReqParams.getAuthObject();
			String waadTenantId = O365MgmtHandler.getWaadTenantId(waadDomainId);
			// Delegation limits apply only when the account resolves to a non-empty tenant id; a
			// null tenant id throws here and is printed.
			if(waadTenantId.length() > 0) {
				ArrayList delegatedO365Domains = authObject.getDelegatedIamAppDomains(waadTenantId, new int[] {3});
				// A null criterion from the delegation helper leaves the query unchanged.
				Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId,"group","O365Groups");
				if(authO365DomainCrit != null) {
					if(criteria == null) {
						criteria = authO365DomainCrit;
					} else {
						criteria = criteria.and(authO365DomainCrit);
					}
				}
				
				// The OU restriction is not added to the criterion; it is stored on
				// popupReqParams, which both handler calls below receive.
				if(authObject.getApplyOURestriction(waadDomainId,"group")) {
					ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, waadTenantId);
					popupReqParams.setApplyOURestriction(true);
					popupReqParams.setAuthOUList(authOUList);
				}
			}
			
			// requireDDG defaults to false, so dynamic distribution groups are left out unless the
			// request asks for them.
			if(requireDDG == false) {
				Criteria ddgCrit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "DynamicDistributionGroup", 1);
				criteria = (criteria == null) ? ddgCrit : criteria.and(ddgCrit);
			}
			
			// requireUnifiedGroup defaults to true, so this exclusion applies only when the
			// request sets it to false.
			if(requireUnifiedGroup == false) {
				// Exclude both unified group type names
				Criteria crit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), "Microsoft 365 Group", 1);
				crit = crit.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"UnifiedGroup",1));
				criteria = (criteria == null) ? crit : criteria.and(crit);
			}

			// The count and the page share the same criterion, so the total matches the pages
			// reached through the starting index and range.
			int count = O365GroupHandler.getGroupsCount(criteria, loginId, popupReqParams, waadDomainId, objectClass, recipientType);
			dataObj = O365GroupHandler.getGroups(criteria, popupReqParams.getStartingIndex(), popupReqParams.getRange(), loginId, waadDomainId, objectClass, recipientType, popupReqParams);

			popupTableModel.setTableDataWithDO(dataObj, tableName);
			popupTableModel.setTotalResultCount(count);
			// The selection mode always comes from the popup definition.
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Tree, add/remove and search models are not supported by this source and are left unchanged.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {}

	/**
	 * Builds a criterion matching the search text in any view column, or returns null when the
	 * popup has no SEARCH menu item or the text is empty.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		try {			
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				HashMap mapDetails;
				String searchText = popupReqParams.getSearchTxt();

				if ((searchText != null) && (!searchText.equals(""))) {

					// Each backslash is doubled before the wildcard escaping, so "a\b" becomes
					// "a\\b", and the result is wrapped as "*…*" for comparator 2 matching.
					searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
					searchText = DBUtil.escapeDBWildChars(searchText);
					searchText = "*" + searchText + "*";
					// One criterion per view column is OR-ed, so a row matches when any listed
					// column contains the text.
					for (int index = 0; index < column.size(); index++) {
						mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
						}
					}
					if (crit == null) {
						crit = columnSearchCriteria;
					} else {
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// On an exception the stack trace is printed and the criterion built so far, usually null,
		// is returned.
		return crit;
	}
}
