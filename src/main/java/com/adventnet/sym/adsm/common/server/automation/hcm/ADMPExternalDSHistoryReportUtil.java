package com.adventnet.sym.adsm.common.server.automation.hcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The history of the syncs from external data sources: per sync (ADMPExternalDataSourceHistory,
 * with the automation run it fed) and per object read (ADMPExternalDataSourceObjectHistory: its
 * status and the logon name it got).
 */
public class ADMPExternalDSHistoryReportUtil {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	private static final String HISTORY = "ADMPExternalDataSourceHistory";
	private static final String OBJECT_HISTORY = "ADMPExternalDataSourceObjectHistory";

	/** Sets a column (such as AUTO_RAISED_ID) of the history row of a sync that fed the automation. */
	public static void updateExtDSTableColumn(String column, Long historyId, Long value, ScheduledRequest robo) {
		update(HISTORY, "HISTORY_ID", historyId, column, value);
	}

	/** The status of an object of a sync (for example 3: not found in the directory). */
	public static void updateIndividualUserStatus(Long uniqueId, int status) {
		update(OBJECT_HISTORY, "UNIQUE_ID", uniqueId, "STATUS", Integer.valueOf(status));
	}

	public static void updateLogonName(Long uniqueId, String logonName) {
		update(OBJECT_HISTORY, "UNIQUE_ID", uniqueId, "LOGON_NAME", logonName);
	}

	private static void update(String table, String keyColumn, Long key, String column, Object value) {
		if (key == null || key.longValue() == 0L) {
			return;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow(table);
			row.set(column, value);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The " + column + " of " + table + " " + key + " could not be updated", e);
		}
	}
}
