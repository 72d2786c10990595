package com.adventnet.sym.adsm.adviewer.server.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the objects the directory explorer fetched live in their tables.
 */
public class ADViewerUtil {

	private static Logger logger = Logger.getLogger(ADViewerUtil.class.getName());

	/**
	 * Adds the object (its values by column name; others are left out) as a row of the table, or
	 * updates the row that has the same values in the key columns.
	 */
	public static void addACLS(String tableName, String[] keyColumns, Properties values) {
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			Criteria criteria = null;
			for (String key : keyColumns) {
				Criteria match = new Criteria(Column.getColumn(tableName, key), values.get(key), QueryConstants.EQUAL);
				criteria = criteria == null ? match : criteria.and(match);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			boolean isNew = dataObject.isEmpty();
			Row row = isNew ? new Row(tableName) : dataObject.getFirstRow(tableName);
			for (Object column : values.keySet()) {
				if (tableDef.hasColumn((String) column)) {
					row.set((String) column, values.get(column));
				}
			}
			if (isNew) {
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not store a row of " + tableName, e);
		}
	}
}
