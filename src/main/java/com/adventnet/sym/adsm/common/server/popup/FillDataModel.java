package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;

/**
 * A popup data source: PopupManager creates it by the class name in ADSMObjectType and fills the
 * popup's DataModel through the method that matches the model's kind.
 */
public interface FillDataModel {

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel);

	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel iDataModel);

	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel);

	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel);

	/**
	 * Counts the rows the popup would list. A data source without a count of its own fills the
	 * table model and gives its total result count; any other model counts 0.
	 */
	public default int getCount(PopupReqParams popupReqParams, DataModel iDataModel) {
		if (!(iDataModel instanceof SelectionTableModel)) {
			return 0;
		}
		fillTableDataModel(popupReqParams, iDataModel);
		return ((SelectionTableModel) iDataModel).getTotalResultCount();
	}
}
