package com.adventnet.sym.adsm.common.server.popup.datamodel;

/**
 * The CSV import popup: PopupManager tests it before ImportCSVDataModel and fills both the same
 * way, through the data source's fillTableDataModel.
 */
public class CSVImportDataModel extends ImportCSVDataModel {
}
