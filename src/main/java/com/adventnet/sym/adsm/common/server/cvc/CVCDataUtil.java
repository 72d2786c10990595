package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inputs chosen on a report's or request's input form (its CVC data): stored as the form's
 * JSON in CVConfigurationData.CVC_DATA, and as rows of one table per component of the form, which
 * the reports read. Each element of a component's array (or the component object itself) is one
 * row; its keys name the table's columns.
 */
public class CVCDataUtil {

	private static Logger logger = Logger.getLogger(CVCDataUtil.class.getName());

	private static final String CONFIGURATION = "CVConfigurationData";

	/**
	 * The table of each component of the input forms.
	 */
	private static final HashMap<String, String> COMPONENT_TABLES = new HashMap<String, String>();
	static {
		COMPONENT_TABLES.put("DOMAIN_SELECTION_COMPONENT", "CVCDomainSelectData");
		COMPONENT_TABLES.put("INPUT_SELECTION_COMPONENT", "CVCInputSelectionData");
		COMPONENT_TABLES.put("OBJECT_TYPES_COMPONENT", "CVCObjectSelectData");
		COMPONENT_TABLES.put("COLUMN_CUSTOMIZATION_COMPONENT", "CVCAttributeSelectData");
		COMPONENT_TABLES.put("FILTER_SELECTION_COMPONENT", "CVCFilterConfigData");
		COMPONENT_TABLES.put("CRITERIA_SELECTION_COMPONENT", "CVCCriteriaSelectData");
		COMPONENT_TABLES.put("CHECKBOX_COMPONENT", "CVCCheckBoxData");
		COMPONENT_TABLES.put("FOLDER_SELECTION_COMPONENT", "CVCFolderSelectionData");
		COMPONENT_TABLES.put("FOLDER_LEVEL_COMPONENT", "CVCFolderLevelData");
		COMPONENT_TABLES.put("PERMISSION_COMPONENT", "CVCPermissionData");
		COMPONENT_TABLES.put("GAPPS_ACCOUNT_COMPONENT", "CVCGAPPSAccountSelectData");
	}

	/**
	 * A new data object holding the CVC data of the form's JSON (component label to component);
	 * the access masks of a permission (its ACCESS_MASKS) become CVCAccessMaskData rows tied to
	 * the permission's INPUT_ID. The caller adds it; its ids are generated here.
	 */
	public static DataObject constructCVCDataDo(JSONObject cvcDataJSON) throws Exception {
		DataObject cvcDO = new WritableDataObject();
		Row configuration = new Row(CONFIGURATION);
		configuration.set("CVC_DATA", cvcDataJSON.toString());
		configuration.set("CREATED_TIME", System.currentTimeMillis());
		cvcDO.addRow(configuration);
		com.adventnet.persistence.DataAccess.generateValues(configuration);
		Long cvcDataId = (Long) configuration.get("CVC_DATA_ID");
		for (String label : cvcDataJSON.keySet()) {
			String table = COMPONENT_TABLES.get(label);
			if (table == null) {
				continue;
			}
			Object component = cvcDataJSON.get(label);
			JSONArray elements = component instanceof JSONArray ? (JSONArray) component : new JSONArray().put(component);
			for (int i = 0; i < elements.length(); i++) {
				JSONObject element = elements.getJSONObject(i);
				Row row = toRow(table, element, cvcDataId);
				cvcDO.addRow(row);
				com.adventnet.persistence.DataAccess.generateValues(row);
				if (element.has("ACCESS_MASKS")) {
					JSONArray masks = element.getJSONArray("ACCESS_MASKS");
					for (int j = 0; j < masks.length(); j++) {
						Row maskRow = toRow("CVCAccessMaskData", masks.getJSONObject(j), cvcDataId);
						maskRow.set("PERM_DATA_ID", row.get("INPUT_ID"));
						cvcDO.addRow(maskRow);
					}
				}
			}
		}
		return cvcDO;
	}

	private static Row toRow(String table, JSONObject element, Long cvcDataId) throws Exception {
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
		Row row = new Row(table);
		row.set("CVC_DATA_ID", cvcDataId);
		for (String key : element.keySet()) {
			String column = key.toUpperCase();
			Object value = element.get(key);
			if (tableDef.getColumnDefinitionByName(column) != null && !(value instanceof JSONArray) && !(value instanceof JSONObject) && value != JSONObject.NULL) {
				row.set(column, MetaDataUtil.convert(value.toString(), tableDef.getColumnDefinitionByName(column).getDataType()));
			}
		}
		return row;
	}

	/**
	 * Adds to the data object the request's summary of each folder and permission it applies:
	 * one WFCVCDataSummary row per folder and permission, whose CVC_DATA_SUMMARY names the folder
	 * input, the permission input and the permission's access masks.
	 */
	public static void fillCVCDataSummary(DataObject dataObject, Long reqMonitorTaskId) throws Exception {
		if (!dataObject.containsTable("CVCPermissionData")) {
			return;
		}
		ArrayList<Row> folders = new ArrayList<Row>();
		if (dataObject.containsTable("CVCFolderSelectionData")) {
			Iterator it = dataObject.getRows("CVCFolderSelectionData");
			while (it.hasNext()) {
				folders.add((Row) it.next());
			}
		}
		Iterator permissions = dataObject.getRows("CVCPermissionData");
		ArrayList<Row> permissionRows = new ArrayList<Row>();
		while (permissions.hasNext()) {
			permissionRows.add((Row) permissions.next());
		}
		for (Row permission : permissionRows) {
			JSONArray maskIds = new JSONArray();
			if (dataObject.containsTable("CVCAccessMaskData")) {
				Iterator masks = dataObject.getRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), permission.get("INPUT_ID"), QueryConstants.EQUAL));
				while (masks.hasNext()) {
					maskIds.put(((Row) masks.next()).get("UNIQUE_ID"));
				}
			}
			for (Row folder : folders) {
				JSONObject summary = new JSONObject();
				summary.put("CVC_FOLDER_INPUT_ID", folder.get("INPUT_ID"));
				summary.put("CVC_PERMISSION_INPUT_ID", permission.get("INPUT_ID"));
				summary.put("CVC_ACCESS_MASK_INPUT_ID", maskIds);
				Row summaryRow = new Row("WFCVCDataSummary");
				summaryRow.set("CVC_DATA_ID", permission.get("CVC_DATA_ID"));
				summaryRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
				summaryRow.set("ACTION_ID", permission.get("ACTION_ID"));
				summaryRow.set("CVC_DATA_SUMMARY", summary.toString());
				summaryRow.set("IS_EXECUTED", Boolean.FALSE);
				dataObject.addRow(summaryRow);
			}
		}
	}

	/**
	 * The stored form JSON of the CVC data; empty when there is none.
	 */
	public static JSONObject getCVCData(Long cvcDataId, Integer reportId, Long cvcId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(CONFIGURATION, new Criteria(Column.getColumn(CONFIGURATION, "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				String cvcData = (String) dataObject.getFirstRow(CONFIGURATION).get("CVC_DATA");
				if (cvcData != null) {
					return new JSONObject(cvcData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the CVC data " + cvcDataId, e);
		}
		return new JSONObject();
	}

	/**
	 * The object class ids of the object types chosen (CVCObjectSelectData), each once.
	 */
	public static ArrayList getObjectIds(DataObject cvcDO) {
		ArrayList objectIds = new ArrayList();
		try {
			if (cvcDO.containsTable("CVCObjectSelectData")) {
				Iterator it = cvcDO.getRows("CVCObjectSelectData");
				while (it.hasNext()) {
					Object objectId = ((Row) it.next()).get("OBJECT_ID");
					if (!objectIds.contains(objectId)) {
						objectIds.add(objectId);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the object types", e);
		}
		return objectIds;
	}
}
