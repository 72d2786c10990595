package com.adventnet.sym.adsm.common.server.resultdata;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the row strings that ResultDataHandler writes into a result table, and clears what
 * abandoned report runs left behind.
 */
public class ResultDataUtil {

	private static Logger logger = Logger.getLogger(ResultDataUtil.class.getName());

	/**
	 * Registrations older than this are taken as abandoned by cleanUp.
	 */
	private static final long ABANDONED_AFTER_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * One row of the result table: the generation, the object's GUID and the values given for the
	 * other columns of the table.
	 */
	public static String getDBString(String tableName, Long generationId, String guid, Hashtable values) {
		Hashtable rowValues = new Hashtable(values);
		rowValues.put("REPORT_GENERATION_ID", generationId);
		rowValues.put("OBJECT_GUID", guid);
		return getDBString(tableName, rowValues);
	}

	/**
	 * One row of the table from the values given by column name; values for columns the table
	 * does not have are left out.
	 */
	public static String getDBString(String tableName, Hashtable values) {
		JSONObject row = new JSONObject();
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			List<ColumnDefinition> columns = tableDef.getColumnList();
			for (ColumnDefinition colDef : columns) {
				Object value = values.get(colDef.getColumnName());
				if (value != null) {
					row.put(colDef.getColumnName(), value.toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not build a row of " + tableName, e);
		}
		return row.toString();
	}

	public static void cleanUp() {
		long registeredBefore = System.currentTimeMillis() - ABANDONED_AFTER_MILLIS;
		ResultDataHandler.getInstance().getProcessor().cleanUp(registeredBefore);
		ResultDataHandler.getInstance().getMultiDCSyncProcessor().cleanUp(registeredBefore);
	}
}
