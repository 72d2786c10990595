package com.adventnet.sym.adsm.common.server.popup.datamodel;

/**
 * A table popup whose rows come from a search: PopupManager tests it before its parent and fills
 * it through the data source's fillSearchDataModel.
 */
public class PopupSearchDataModel extends PopupTableDataModel {
}
