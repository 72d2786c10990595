/*
 * Fills a popup table with preview rows of a report configuration that are fetched through a
 * webclient helper class. fillTableDataModel reads the automation and configuration details from
 * the request's JSON custom parameters. It calls the helper by reflection for the column
 * definitions and the result rows, then pages the rows in memory. The first column serves as both
 * the unique value column and the unique display column. Every failure is printed and leaves the
 * model as far as it was filled.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPreviewExternalDataSource implements FillDataModel {

    private Long pdmId = 1L;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * Stores the request and resolves the popup data model; fillTableDataModel calls it first
     * because pdmObject is read at the end.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        try {
            this.init(popupReqParams);
            PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
            // The custom parameters must hold automationId, configId, configType and
            // configDetails; a missing key throws, and the catch ends the fill.
            JSONObject configObj = new JSONObject(popupReqParams.getCustomParams());
            Long automationId = configObj.getLong("automationId");
            Integer configId = (Integer) configObj.getInt("configId");
            String configType = configObj.getString("configType");
            JSONArray criteriaArray = configObj.getJSONArray("configDetails");
            String searchTxt = popupReqParams.getSearchTxt();
            int startIndex = popupReqParams.getStartingIndex();
            int range = popupReqParams.getRange();

            // Unlike a contains search, only empty text is changed, to "*"; other text is passed
            // to the helper as typed.
            if (searchTxt.equals("")) {
                searchTxt = "*";
            }

            // Loaded by name so the server module does not depend on the webclient classes at compile time
            Class PreviewInputDataSourceUtil = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil");

            // getMethod needs the exact parameter types, and invoke with a null target only works
            // because the helper methods are static.
            Method getColumnArrayWithUniqueAttrMethod = PreviewInputDataSourceUtil.getMethod("getColumnArrayWithUniqueAttr", int.class, String.class, Boolean.class);
            JSONArray columnArray = (JSONArray) getColumnArrayWithUniqueAttrMethod.invoke(null, configId, configType, true);

            Method getPreviewHCMReportResultRows = PreviewInputDataSourceUtil.getMethod("getPreviewHCMReportResultRows", Long.class, int.class, String.class, String.class, JSONArray.class, int.class ,int .class);

            ArrayList resultRows = (ArrayList) getPreviewHCMReportResultRows.invoke(null, automationId, configId, configType, searchTxt, criteriaArray, startIndex, range);

            // startIndex is 1-based: with start 26, range 25 and 30 rows, fromIndex is 25 and
            // endIndex is 30, giving the last 5 rows.
            int fromIndex = Math.max(startIndex - 1, 0);
            int endIndex = Math.min(fromIndex + range, resultRows.size());

            // A negative start or one past the row count clears the list, so the total becomes 0
            // and the page is empty.
            if (startIndex < 0 || startIndex > resultRows.size()) {
                resultRows = new ArrayList();
            }

            // The total is the full row count before slicing, so paging controls see every match.
            popupTableModel.setTotalResultCount((Integer) resultRows.size());

            // Both bounds are clamped to the list size, and the slice is copied into a new list so
            // the model does not hold a view of the full list.
            resultRows = new ArrayList(resultRows.subList(Math.min(fromIndex, resultRows.size()), Math.min(endIndex, resultRows.size())));

            ArrayList totalColumn = new ArrayList();

            for (int i = 0; i < columnArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) columnArray.get(i);
                String displayName = jsonObj.getString("DISPLAY_FORMAT");
                String dbColName = jsonObj.getString("DB_COLUMN");

                // Each descriptor carries the same keys as a stored column map, with neither
                // unique flag set and placeholder values for the keys this source does not use.
                HashMap details = new HashMap<>();
                details.put("COLUMN_ID", -1);
                details.put("COLUMN_NAME", dbColName);
                details.put("DISPLAY_NAME", displayName);
                details.put("TABLE_NAME", "");
                details.put("IS_SORT", false);
                details.put("TRANSFORMER_CLASS", "TRANSFORMER_CLASS");
                details.put("COLUMN_VISIBLE_SIZE", -1);
                details.put("RELATIONAL_TYPE", "RELATIONAL_TYPE");
                details.put("IS_UNIQUE_VALUE_COLUMN", false);
                details.put("IS_UNIQUE_DISPLAY_COLUMN", false);
                totalColumn.add(details);
            }

            popupTableModel.setColumnList(totalColumn);
            // An empty column array makes get(0) throw, and the fill stops in the catch.
            HashMap map = (HashMap) totalColumn.get(0);
            popupTableModel.setUniqueColumnMap(map);
            popupTableModel.setUniqueDisplayColumnMap(map);

            popupTableModel.setTableData(resultRows);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tree, add/remove and search fills do nothing for this source.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
      
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

}
