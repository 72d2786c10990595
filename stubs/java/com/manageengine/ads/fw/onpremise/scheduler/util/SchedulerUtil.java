/*
 * Stand-in for the vendor framework's scheduler utility: the admin status (3 enabled, 4 disabled)
 * of the task engine's scheduled task of the named schedule (tables Schedule and Scheduled_Task of
 * the task engine), -1 when there is none.
 */
package com.manageengine.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class SchedulerUtil {

	public static int getTaskInputAdminStatus(String scheduleName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
		query.addJoin(new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject.isEmpty()) {
			return -1;
		}
		return ((Number) dataObject.getFirstRow("Scheduled_Task").get("ADMIN_STATUS")).intValue();
	}
}
