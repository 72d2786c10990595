package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The search indexes the reports write to: each run gets a new index named after the report's
 * index pattern and the time it was made ("securityacls-1718000000000"); the indexes are listed in
 * ADSMESIndices (INDEX_NAME, INDEX_PATTERN, CREATED_TIME), and the daily clean-up forgets those
 * older than the retention.
 */
public class ESUtil {

	private static Logger logger = Logger.getLogger(ESUtil.class.getName());
	private static final String TABLE = "ADSMESIndices";

	/** Makes a new index of the pattern and returns its name. */
	public static synchronized String createIndex(String indexPattern) throws Exception {
		long now = System.currentTimeMillis();
		String indexName = indexPattern + "-" + now;
		while (!CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "INDEX_NAME"), indexName, 0)).isEmpty()) {
			indexName = indexPattern + "-" + (++now);
		}
		Row row = new Row(TABLE);
		row.set("INDEX_NAME", indexName);
		row.set("INDEX_PATTERN", indexPattern);
		row.set("CREATED_TIME", now);
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return indexName;
	}

	/** The names of the indexes of the pattern. */
	public static HashSet<String> getExistingIndices(String indexPattern) {
		HashSet<String> indices = new HashSet<String>();
		try {
			Iterator it = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "INDEX_PATTERN"), indexPattern, 0)).getRows(TABLE);
			while (it.hasNext()) {
				indices.add((String) ((Row) it.next()).get("INDEX_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot list the indexes of " + indexPattern, e);
		}
		return indices;
	}

	/** Forgets the indexes made before the time (epoch milliseconds). */
	public static void cleanUpESIndices(long diffTime) {
		try {
			int deleted = CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "CREATED_TIME"), diffTime, 7));
			logger.log(Level.INFO, "Removed " + deleted + " search indexes made before " + diffTime);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot clean up the search indexes", e);
		}
	}
}
