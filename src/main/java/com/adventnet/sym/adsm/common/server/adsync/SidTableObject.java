/*
 * Writes a batch of the SID queue into a domain's SID table (CommonUtil.getSIDTableName): one row
 * per object GUID with its SID, RID, DN, OU, class, icon, creation and change times, display name
 * and deleted flag, as SidQueue prepared them. Rows of known GUIDs are updated, new GUIDs added.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SidTableObject {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The columns of a SID table and the SidQueue property each comes from. */
	private static final String[] COLUMNS = { "OBJECT_GUID", "SID_STRING", "RID_STRING", "DN_STRING", "OU_NAME", "OU_DN_NAME", "TYPE_STRING", "IMAGE_ICON", "SID_IDENTIFIER", "CREATION_TIME", "MODIFIED_TIME", "DISPLAY_NAME", "IS_DELETED" };

	private static final int BATCH = 500;

	private final String sidTable;

	public SidTableObject(String sidTable) {
		this.sidTable = sidTable;
	}

	private void createTable() {
		DBUtil.executeQuery("CREATE TABLE IF NOT EXISTS " + sidTable + " (OBJECT_GUID VARCHAR(100) PRIMARY KEY, SID_STRING VARCHAR(255), RID_STRING VARCHAR(50), DN_STRING VARCHAR(1000), OU_NAME VARCHAR(1000), OU_DN_NAME VARCHAR(1000), TYPE_STRING VARCHAR(100), IMAGE_ICON VARCHAR(255), SID_IDENTIFIER INTEGER, CREATION_TIME BIGINT, MODIFIED_TIME BIGINT, DISPLAY_NAME VARCHAR(500), IS_DELETED BOOLEAN DEFAULT FALSE)");
	}

	/**
	 * Adds or updates the rows of the listed GUIDs from their properties (GUID to Properties).
	 * A full sync writes every column; otherwise only the properties present are changed.
	 */
	public void addOrUpdateRow(Hashtable resultTable, ArrayList updateList, boolean isFullSync) {
		if (updateList == null || updateList.isEmpty()) {
			return;
		}
		try {
			createTable();
			List<String> guids = new ArrayList<String>();
			for (Object g : updateList) {
				if (g != null && !guids.contains(g.toString())) {
					guids.add(g.toString());
				}
			}
			for (int from = 0; from < guids.size(); from += BATCH) {
				try {
				List<String> batch = guids.subList(from, Math.min(guids.size(), from + BATCH));
				DataObject dataObject = CommonUtil.getPersistence().get(sidTable, new Criteria(Column.getColumn(sidTable, "OBJECT_GUID"), batch.toArray(), 8));
				Map<String, Row> existing = new HashMap<String, Row>();
				Iterator it = dataObject.getRows(sidTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					existing.put((String) r.get("OBJECT_GUID"), r);
				}
				for (String guid : batch) {
					Properties p = (Properties) resultTable.get(guid);
					if (p == null) {
						continue;
					}
					Row row = existing.get(guid);
					boolean isNew = row == null;
					if (isNew) {
						row = new Row(sidTable);
						row.set("OBJECT_GUID", guid);
					}
					for (String column : COLUMNS) {
						Object value = p.get(column);
						if (column.equals("OBJECT_GUID")) {
							continue;
						}
						if (value != null || isFullSync || isNew) {
							row.set(column, value);
						}
					}
					if (isNew) {
						dataObject.addRow(row);
					} else {
						dataObject.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "SID table " + sidTable + " batch from " + from + " not updated", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SID table " + sidTable + " not updated", e);
		}
	}
}
