package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the popup configuration tables: the data source class of an object type
 * (ADSMObjectType), the model class of a view model (ADSMObjectViewModel), and the data models of
 * a popup with their menu items (ADSMObjectPopup, ADSMPopupMenuMapping). What has been read once
 * is kept.
 */
public class PopupSingleton {

	private static Logger logger = Logger.getLogger(PopupSingleton.class.getName());
	private static PopupSingleton popupSingleton = null;

	private Hashtable<Integer, String> objectTypeInfo = new Hashtable<Integer, String>();
	private Hashtable<Integer, Hashtable> objectViewModelInfo = new Hashtable<Integer, Hashtable>();
	private Hashtable<Long, PopupSelection> popupSelections = new Hashtable<Long, PopupSelection>();

	public static synchronized PopupSingleton getInstance() {
		if (popupSingleton == null) {
			popupSingleton = new PopupSingleton();
		}
		return popupSingleton;
	}

	/**
	 * The data source class name of the object type, or null when the type is not configured.
	 */
	public String getObjectTypeInfo(Integer objectTypeId) {
		String className = objectTypeInfo.get(objectTypeId);
		if (className == null) {
			Row row = getRow(PopupSelectionConstants.ADSM_OBJECT_TYPE, "OBJECT_TYPE_ID", objectTypeId);
			if (row != null) {
				className = (String) row.get(PopupSelectionConstants.CLASS_NAME);
				objectTypeInfo.put(objectTypeId, className);
			}
		}
		return className;
	}

	/**
	 * The view model's row (VIEW_MODEL_ID, VIEW_NAME, CLASS_NAME) keyed by column name; empty when
	 * the view model is not configured.
	 */
	public Hashtable getObjectViewModelInfo(Integer viewModelId) {
		Hashtable info = objectViewModelInfo.get(viewModelId);
		if (info == null) {
			info = new Hashtable();
			Row row = getRow(PopupSelectionConstants.ADSM_OBJECT_VIEW_MODEL, PopupSelectionConstants.VIEW_MODEL_ID, viewModelId);
			if (row != null) {
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					if (value != null) {
						info.put(column, value);
					}
				}
				objectViewModelInfo.put(viewModelId, info);
			}
		}
		return info;
	}

	/**
	 * The data models configured for the popup. The configuration is the same for every login.
	 */
	public PopupSelection getPopupSelection(Long popupId, Long loginId) {
		PopupSelection selection = popupSelections.get(popupId);
		if (selection == null) {
			selection = new PopupSelection();
			try {
				String popupTable = PopupSelectionConstants.ADSMOBJECT_POPUP;
				String menuTable = PopupSelectionConstants.ADSMPOPUP_MENU_MAPPING;
				DataObject popupDO = CommonUtil.getPersistence().get(popupTable, new Criteria(Column.getColumn(popupTable, PopupSelectionConstants.POPUP_ID), popupId, QueryConstants.EQUAL));
				Iterator it = popupDO.getRows(popupTable);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long pdmId = (Long) row.get(PopupSelectionConstants.POPUP_DATA_MODEL_ID);
					DataObject menuDO = CommonUtil.getPersistence().get(menuTable, new Criteria(Column.getColumn(menuTable, PopupSelectionConstants.POPUP_DATA_MODEL_ID), pdmId, QueryConstants.EQUAL));
					ArrayList menuItemList = new ArrayList();
					Iterator menuRows = menuDO.getRows(menuTable);
					while (menuRows.hasNext()) {
						menuItemList.add(((Row) menuRows.next()).get(PopupSelectionConstants.POPUP_MENU_ID));
					}
					selection.pdms.put(pdmId, new PopupDataModel((String) row.get("MODULE_NAME"), (Integer) row.get(PopupSelectionConstants.IS_SINGLE_OR_MULTIPLE), menuItemList));
				}
				popupSelections.put(popupId, selection);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not read the configuration of popup " + popupId, e);
			}
		}
		return selection;
	}

	private Row getRow(String tableName, String columnName, Object value) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				return dataObject.getFirstRow(tableName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read " + tableName, e);
		}
		return null;
	}

	/**
	 * The data models of one popup, by popup data model id.
	 */
	public static class PopupSelection {

		private Hashtable<Long, PopupDataModel> pdms = new Hashtable<Long, PopupDataModel>();

		public PopupDataModel getPDM(Long pdmId) {
			return pdms.get(pdmId);
		}
	}
}
