/*
 * Builds the tab list for a role-permissions popup. fillTableDataModel records the workflow flag
 * and popup data model id on the model, then setTabRoles reads that model's tab mappings in
 * priority order. For each tab row it collects the tab's required action ids and asks
 * HelpDeskRoleUtil for the role list. The call used depends on the tab's action id and on whether
 * the model is the one mapped to tab id 5. Action details come from ADMPActionDetailsHandler, with
 * workflow details loaded only when the flag is set.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ADMPRolePermissionsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ADMPRolePermissionsDataSource implements FillDataModel
{
	private void setTabRoles(final ADMPRolePermissionsDataModel rpdm) {
		try {
			boolean includeWorkFlowActions = rpdm.getIncludeWorkFlowActions();
			rpdm.getPopupDataModelId();
			final ArrayList tabs = new ArrayList();
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPopupActionSelMapping"));
			// Only mappings for the model id set in fillTableDataModel are read, so that id must
			// be stored before this runs.
			final Criteria crit = new Criteria(Column.getColumn("ADSMPopupActionSelMapping", "POPUP_DATA_MODEL_ID"), rpdm.getPopupDataModelId(), 0);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMPopupActionSelMapping", "*"));
			// Ascending PRIORITY sort makes the tabs list come out in priority order.
			query.addSortColumn(new SortColumn("ADSMPopupActionSelMapping", "PRIORITY", true));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				// Action details are loaded once and shared by every tab; the workflow details
				// stay null unless the flag is set.
				DataObject dataObject = ADMPActionDetailsHandler.getActionDetailsObj();
				DataObject wfDataObject = null;
				if(includeWorkFlowActions) {
					wfDataObject = ADMPActionDetailsHandler.getWfActionDetailsObj();
				}
				final Iterator rows = dataObj.getRows("ADSMPopupActionSelMapping");
				while (rows.hasNext()) {
					final Row row = (Row)rows.next();
					final Hashtable tab = new Hashtable();
					tab.put("actionTabId", (Long)row.get("POPUP_ACTION_TAB_ID"));
					tab.put("actionTabName", (String)row.get("POPUP_ACTION_TAB_NAME"));
					tab.put("priority", (Integer)row.get("PRIORITY"));
					tab.put("isDefaultSelected", (Boolean)row.get("IS_DEFAULT_SELECTED"));
					tab.put("actionTabDesc", (String)row.get("POPUP_ACTION_TAB_DESC"));
					tab.put("isCheckboxNeeded", (Boolean)row.get("IS_CHECKBOX_NEEDED"));
					tab.put("ActionId", (Long)row.get("ACTION_ID"));
					// Each tab builds its own role list, and that build runs two further queries:
					// the tab's required ids and the notification model id.
					tab.put("tabRolesList", setRoleListForTab(dataObject,wfDataObject,(Long)row.get("ACTION_ID"), (Long)row.get("POPUP_ACTION_TAB_ID"),rpdm,includeWorkFlowActions));
					tabs.add(tab);
				}
			}
			// Reached only when nothing threw. Any failure, including the RuntimeException from
			// setRoleListForTab, is just printed, and the model's tabs are not replaced. When no
			// mapping rows match, an empty list is set.
			rpdm.setTabs(tabs);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private ArrayList setRoleListForTab(final DataObject dataObj, DataObject wfDataObject,final Long tabActionId, final Long tabId,final ADMPRolePermissionsDataModel rpdm, boolean includeWorkFlowActions) {
		ArrayList roleList = new ArrayList();
		// Looked up again for every tab; it is 0 when no row for tab id 5 exists or the lookup
		// fails.
		final Long NOTIFICATION_POPUP_DATA_MODEL_ID = getNotificationDataModelId();
		try {
			final ArrayList<Long> reqRoleIdList = getReqRoleIdList(tabId);
			// A tab whose action id is ORCHESTRATION_TAB_ACTION_ID takes the inner branch and
			// lists roles under MANAGEMENT_TAB_ACTION_ID, not its own id. Management and Office
			// 365 tabs fall to the branches below, which are chosen by whether this popup's model
			// id equals the notification model id.
			if (!tabActionId.equals(DelegationUtil.MANAGEMENT_TAB_ACTION_ID) && !tabActionId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID)) {
				if (tabActionId.equals(DelegationUtil.ORCHESTRATION_TAB_ACTION_ID)) {
					roleList = HelpDeskRoleUtil.gettingRoleListForActionIds(dataObj, DelegationUtil.MANAGEMENT_TAB_ACTION_ID, 0, 5, 1, reqRoleIdList, wfDataObject,includeWorkFlowActions);
				}
				else {
					roleList = HelpDeskRoleUtil.gettingRoleList(dataObj, tabActionId, 0, 3, -1, reqRoleIdList, false, wfDataObject,includeWorkFlowActions);
				}
			}
			else if (rpdm.getPopupDataModelId().equals(NOTIFICATION_POPUP_DATA_MODEL_ID)) {
				roleList = HelpDeskRoleUtil.gettingRoleList(dataObj, tabActionId, 0, 5, 1, reqRoleIdList, false, wfDataObject,includeWorkFlowActions);
			}
			else {
				roleList = HelpDeskRoleUtil.gettingRoleList(dataObj, tabActionId, 0, 4, 1, reqRoleIdList, false, wfDataObject,includeWorkFlowActions);
			}
		}
		catch (Exception ex) {
			// Wrapping the failure as an unchecked exception lets it reach the catch in
			// setTabRoles.
			throw new RuntimeException(ex);
		}
		// Any failure propagates, so no tab is added with an empty role list.
		return roleList;
	}
	
	private Long getNotificationDataModelId() {
		Long dataModelId = Long.valueOf(0L);
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPopupActionSelMapping"));
			// The model id read here comes from mappings for tab id 5; setRoleListForTab compares
			// the current popup's id against it.
			final Criteria crit = new Criteria(Column.getColumn("ADSMPopupActionSelMapping", "POPUP_ACTION_TAB_ID"), Long.valueOf(5L), 0);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMPopupActionSelMapping", "*"));
			query.addSortColumn(new SortColumn("ADSMPopupActionSelMapping", "PRIORITY", true));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				// the last matching row in priority order wins
				final Iterator rows = dataObj.getRows("ADSMPopupActionSelMapping");
				while (rows.hasNext()) {
					final Row row = (Row)rows.next();
					dataModelId = (Long)row.get("POPUP_DATA_MODEL_ID");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataModelId;
	}
	
	@Override
	public void fillTableDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
		final ADMPRolePermissionsDataModel rpdm = (ADMPRolePermissionsDataModel)idataModel;
		// The flag changes only when the request carries the key, otherwise the model keeps its
		// current value. A non-Boolean value would make the cast throw ClassCastException.
		if(popupreqparams.getInputParamsMap().has("includeWorkFlowActions")) {
			rpdm.setIncludeWorkFlowActions((Boolean) popupreqparams.getInputParamsMap().get("includeWorkFlowActions"));
		}
		rpdm.setPopupDataModelId(popupreqparams.getPDMId());
		// Runs last because setTabRoles reads both values stored just above.
		setTabRoles(rpdm);		
	}
	
	/**
	 * The tree, add-remove and search fills do nothing for this source.
	 */
	@Override
	public void fillTreeDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
	}
	
	@Override
	public void fillSearchDataModel(final PopupReqParams popupreqparams, final DataModel idataModel) {
	}
	
	/**
	 * Returns the ACTION_ID values mapped to the tab in the order persistence yields them, keeping
	 * duplicates. The list is empty when nothing matches or when the query fails, since the
	 * exception is only printed.
	 */
	public static ArrayList<Long> getReqRoleIdList(final Long tabId) {
		final ArrayList<Long> roleIdList = new ArrayList<Long>();
		try {
			final Criteria crit = new Criteria(Column.getColumn("RolePermissionPopupToActionId", "POPUP_ACTION_TAB_ID"), tabId, 0);
			final DataObject dataObj = CommonUtil.getPersistence().get("RolePermissionPopupToActionId", crit);
			if (!dataObj.isEmpty()) {
				final Iterator rows = dataObj.getRows("RolePermissionPopupToActionId");
				while (rows.hasNext()) {
					final Row row = (Row)rows.next();
					roleIdList.add((Long)row.get("ACTION_ID"));
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return roleIdList;
	}
}
