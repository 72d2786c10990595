package com.adventnet.sym.adsm.common.server.popup;

import java.util.ArrayList;

/**
 * One data model of a popup (a row of ADSMObjectPopup): the module whose column configuration the
 * data source reads, whether one or several rows may be picked, and the menu items the popup
 * shows (ids from PopupSelectionConstants, such as SEARCH).
 */
public class PopupDataModel {

	private String moduleName;
	private Integer isSingleOrMultiple;
	private ArrayList menuItemList;

	public PopupDataModel(String moduleName, Integer isSingleOrMultiple, ArrayList menuItemList) {
		this.moduleName = moduleName;
		this.isSingleOrMultiple = isSingleOrMultiple;
		this.menuItemList = menuItemList;
	}

	public String getModuleName() {
		return moduleName;
	}

	public Integer getIsSingleOrMultiple() {
		return isSingleOrMultiple;
	}

	public ArrayList getMenuItemList() {
		return menuItemList;
	}
}
