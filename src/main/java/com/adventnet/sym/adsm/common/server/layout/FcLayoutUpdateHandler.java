package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes to the bulk staging tables while a run goes: each object's outcome and the values the
 * run settles for it.
 */
public class FcLayoutUpdateHandler {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private static final String INDEX_TABLE = "FcBulkObjectIndexDetails";

	private static Row getIndexRow(DataObject dataObject) throws Exception {
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(INDEX_TABLE);
	}

	private static DataObject getIndexDO(Long objectIndexId) throws Exception {
		return CommonUtil.getPersistence().get(INDEX_TABLE, new Criteria(Column.getColumn(INDEX_TABLE, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL));
	}

	/**
	 * The object's result: STATUS (SUCCESS, WARNING, SEVERE), STATUS_MESSAGE, and the result-grid
	 * values ([{"columnId", "value"}, ...]) as RESULT_DETAILS.
	 */
	public static void updateBulkMgmtStatus(Long objectIndexId, String status, String message, JSONArray columnValues) {
		try {
			DataObject dataObject = getIndexDO(objectIndexId);
			Row row = getIndexRow(dataObject);
			if (row == null) {
				LOGGER.log(Level.INFO, "No staged object {0}", objectIndexId);
				return;
			}
			row.set("STATUS", status);
			row.set("STATUS_MESSAGE", message);
			JSONObject details = new JSONObject();
			if (columnValues != null) {
				for (int i = 0; i < columnValues.length(); i++) {
					JSONObject column = columnValues.getJSONObject(i);
					details.put(String.valueOf(column.get("columnId")), column.opt("value"));
				}
			}
			row.set("RESULT_DETAILS", details.toString());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Status of object " + objectIndexId + " not written", e);
		}
	}

	public static void updateValidationStatusMsg(Long objectIndexId, String message) {
		try {
			DataObject dataObject = getIndexDO(objectIndexId);
			Row row = getIndexRow(dataObject);
			if (row != null) {
				row.set("VALIDATION_STATUS_MSG", message);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Validation message of object " + objectIndexId + " not written", e);
		}
	}

	/**
	 * Sets a column of the object's staged values (the user-data row of the category's staging
	 * table).
	 */
	public static void updateBulkMgmtFieldEntry(Long objectIndexId, Long templateCategoryId, String columnName, String value) {
		String tableName = getBulkLayoutTableName(templateCategoryId);
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.userDataId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
			if (row == null) {
				row = new Row(tableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.userDataId);
				row.set(columnName, value);
				dataObject.addRow(row);
			} else {
				row.set(columnName, value);
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, tableName + "." + columnName + " of object " + objectIndexId + " not written", e);
		}
	}

	/**
	 * As updateBulkMgmtFieldEntry, for each of the objects.
	 */
	public static void updateBulkMgmtFieldEntries(ArrayList<Long> objectIndexIds, Long templateCategoryId, String columnName, String value) {
		for (Long objectIndexId : objectIndexIds) {
			updateBulkMgmtFieldEntry(objectIndexId, templateCategoryId, columnName, value);
		}
	}

	/**
	 * Sets the domain, the common container and the layout of an import run.
	 */
	public static void updateObjectCreationIdDetails(Long objectCreationId, String domainName, String containerName, Long layoutId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow("FcBulkObjectCreationDetails");
			row.set("DOMAIN_NAME", domainName);
			row.set("CONTAINER_NAME", containerName);
			row.set("LAYOUT_ID", layoutId);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Import run " + objectCreationId + " not updated", e);
		}
	}

	/**
	 * The staging table of the category's single values (FcTemplateCategory.BULK_LAYOUT_TABLE_NAME).
	 */
	public static String getBulkLayoutTableName(Long templateCategoryId) {
		Row row = FcLayoutViewHandler.getTemplateCategoryRow(templateCategoryId);
		String tableName = row == null ? null : (String) row.get("BULK_LAYOUT_TABLE_NAME");
		return tableName == null || tableName.equals("") ? "FcBulkUserSingleVals" : tableName;
	}

	/**
	 * Replaces the staged passwords of the objects by the given value (null clears them), so no
	 * password stays on disk when the product is set not to keep them.
	 */
	public static void updatePwdInUserMgmtAction(ArrayList<Long> objectIndexIds, String password) {
		if (objectIndexIds == null || objectIndexIds.isEmpty()) {
			return;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexIds.toArray(new Long[objectIndexIds.size()]), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", criteria);
			Iterator it = dataObject.getRows("FcBulkUserSingleVals");
			ArrayList<Row> rows = new ArrayList<Row>();
			while (it.hasNext()) {
				rows.add((Row) it.next());
			}
			for (Row row : rows) {
				row.set("PASSWORD", password);
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged passwords not cleared", e);
		}
	}

	/**
	 * A table shaped as FcBulkUserSingleVals for the run's values (its name is answered), so they
	 * can be kept after the staged passwords are cleared; null when it cannot be created.
	 */
	public static String createBulkUserLayoutTempTable(Long objectCreationId) {
		String tableName = "FcBulkUserSingleVals_" + objectCreationId;
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS " + tableName + " (LIKE FcBulkUserSingleVals INCLUDING DEFAULTS)");
			return tableName;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, tableName + " not created", e);
			return null;
		}
	}

	/**
	 * Copies the run's staged values, without passwords, into the table createBulkUserLayoutTempTable
	 * gave.
	 */
	public static void copyIntoBulkUserLayoutTempTable(Long objectCreationId, String tableName) {
		String sql = "INSERT INTO " + tableName + " SELECT v.* FROM FcBulkUserSingleVals v JOIN FcBulkObjectIndexDetails i ON v.OBJECT_INDEX_ID = i.OBJECT_INDEX_ID WHERE i.OBJECT_CREATION_ID = ?";
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setLong(1, objectCreationId);
			statement.executeUpdate();
			try (Statement clear = connection.createStatement()) {
				clear.execute("UPDATE " + tableName + " SET PASSWORD = NULL");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Values of run " + objectCreationId + " not copied to " + tableName, e);
		}
	}
}
