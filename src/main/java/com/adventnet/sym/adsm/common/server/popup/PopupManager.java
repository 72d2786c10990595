/*
 * Builds popup data models by reflection: the request's object type id selects a FillDataModel
 * implementation and its view model id selects a DataModel class, both looked up through
 * PopupSingleton. getDataModel instantiates both and passes them to setDataModel, which picks a
 * fill method from the model's runtime type. getcount does the same lookups but asks the filler
 * for a count instead. Both methods catch any failure, print the stack trace and return null or 0.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.popup.datamodel.ADMPRolePermissionsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.CSVImportDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ConditionalAccessPolicyDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.GPOSettingsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ImportCSVDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ReportsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.RestApiConfigurationDataModel;

import java.util.Hashtable;

public class PopupManager {

	/**
	 * Method getDataModel This method is called to get the datamodel of the required popup.
	 * 
	 * @param popupReqParams
	 */
	public static DataModel getDataModel(PopupReqParams popupReqParams) {
		// Null is returned if the instantiation or the filling fails.
		DataModel iDataModel = null;
		try {
			Integer objectTypeId = popupReqParams.getObjectTypeId();
			String objectSelectionClassName = PopupSingleton.getInstance().getObjectTypeInfo(objectTypeId);
			// The looked-up class name is trimmed before loading, so surrounding spaces in the
			// stored name are tolerated. A null name makes trim throw, which the catch turns into
			// a null result. newInstance needs an accessible no-argument constructor.
			FillDataModel iObjSelection = (FillDataModel) Class.forName(objectSelectionClassName.trim()).newInstance();
			Integer objViewModelId = popupReqParams.getViewModelId();
			Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
			// The view model info is a Hashtable, and only its CLASS_NAME entry is read here. A
			// missing entry leads to Class.forName(null) throwing a NullPointerException, which
			// ends in a null result.
			String clsName = (String) hash.get("CLASS_NAME");
			iDataModel = (DataModel) Class.forName(clsName).newInstance();
			setDataModel(popupReqParams, iDataModel, iObjSelection);
		} catch (Exception e) {
			e.printStackTrace();
			iDataModel = null;
		}
		return iDataModel;
	}

	/**
	 * The first matching instanceof branch wins, so a model class that extends an earlier-listed
	 * type is filled by that branch, and a model matching no branch is left unfilled without
	 * error. Search, tree and add-remove models each have their own fill method, and every other
	 * listed type goes through fillTableDataModel.
	 */
	public static void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel, FillDataModel iObjSelection) {
		if (iDataModel instanceof PopupSearchDataModel) {
			iObjSelection.fillSearchDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof PopupTableDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof CSVImportDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof PopupTreeDataModel) {
			iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof PopupAddRemoveDataModel) {
			iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof MultiSelectionListDataModel) {
			iObjSelection.fillAddRemoveDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof ADMPRolePermissionsDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof CSVImportDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof GPOSettingsDataModel) {
			iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof ReportsDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof ConditionalAccessPolicyDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof RestApiConfigurationDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		} else if (iDataModel instanceof ImportCSVDataModel) {
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		}

	}

	/**
	 * Unlike getDataModel, the model is created but never filled before being handed to getCount.
	 * A failure anywhere returns 0, which callers cannot tell apart from an empty result.
	 */
	public static int getcount(PopupReqParams popupReqParams) {
		DataModel iDataModel = null;
		int count = 0;
		try {
			Integer objectTypeId = popupReqParams.getObjectTypeId();
			String objectSelectionClassName = PopupSingleton.getInstance().getObjectTypeInfo(objectTypeId);
			FillDataModel iObjSelection = (FillDataModel) Class.forName(objectSelectionClassName.trim()).newInstance();
			Integer objViewModelId = popupReqParams.getViewModelId();
			Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
			String clsName = (String) hash.get("CLASS_NAME");
			iDataModel = (DataModel) Class.forName(clsName).newInstance();
			count = iObjSelection.getCount(popupReqParams, iDataModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

}
