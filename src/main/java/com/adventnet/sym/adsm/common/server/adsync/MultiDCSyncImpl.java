/*
 * The worker of a multi-DC sync: the attributes that each domain controller keeps on its own
 * (last logon, logon count, ...) read from one controller, each object's values written as a row of
 * the run's MULTI_DC_ table (its unique id first), queued on the multi-DC queue when the run
 * registered the table (needTempTableUpdate in the additional properties).
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCSyncImpl extends BaseSyncImpl {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The run's MULTI_DC_ table. */
	private final String multiDCTableName;

	public MultiDCSyncImpl(String multiDCTableName) {
		this.multiDCTableName = multiDCTableName;
	}

	@Override
	public void addRow(Properties prop) {
		String received = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
		if (received.isEmpty() || queueRegID == null || !Boolean.TRUE.equals(additionalProp == null ? null : additionalProp.get("needTempTableUpdate"))) {
			return;
		}
		String guid = received.startsWith("{") ? received.toUpperCase() : "{" + received.toUpperCase() + "}";
		RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", guid);
		try {
			Integer classId = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId();
			String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid, classId, domainName);
			ArrayList attributes = new ArrayList();
			// the attributes of the run's table; those of each base table when the run kept none under it
			ArrayList lists = new ArrayList();
			if (tableColumns.get(multiDCTableName) != null) {
				lists.add(tableColumns.get(multiDCTableName));
			} else {
				lists.addAll(tableColumns.values());
			}
			for (Object list : lists) {
				for (Object a : (ArrayList) list) {
					Properties copy = (Properties) ((Properties) a).clone();
					if ("UNIQUE_ID".equalsIgnoreCase(copy.getProperty("ATTRIB_COLUMN_NAME"))) {
						continue;
					}
					copy.put("TABLE_NAME", multiDCTableName);
					attributes.add(copy);
				}
			}
			Hashtable rows = DBStringTransformerUtil.getReportRows(prop, attributes, domainName, new Properties(), new Hashtable(), ResourceBundleMgr.getInstance().getBundle());
			Hashtable keyed = (Hashtable) rows.get(multiDCTableName);
			String line = keyed == null || keyed.isEmpty() ? null : (String) keyed.values().iterator().next();
			Hashtable row = new Hashtable();
			row.put(uniqueId, EscapeUtil.getEscapedQuotedString(uniqueId) + (line == null ? "" : QueueUtil.COPY_FILE_TO_DB_DELIMITER + line));
			Hashtable tableRowMap = new Hashtable();
			tableRowMap.put(multiDCTableName, row);
			QueueHandler.getInstance().getQueue(QueueHandler.getInstance().getObjectIdFromQueueName("MultiDCQueue")).updateData(queueRegID, tableRowMap);
		} catch (Exception e) {
			syncSuccess = false;
			LOGGER.log(Level.SEVERE, "Exception in MultiDCSyncImpl - addRow() for :: " + prop, e);
		}
	}

	@Override
	public String getTableName() {
		return multiDCTableName;
	}
}
