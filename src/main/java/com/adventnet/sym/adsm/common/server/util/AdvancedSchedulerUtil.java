package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The advanced report schedulers: one report (with its column view data) a scheduler, kept in
 * ADSMAdvancedScheduler under the schedule's id with an id of its own (ADMP_SCHEDULE_ID), by
 * which its mail addresses are kept (ADSMAdvSchedulerMailIds).
 */
public class AdvancedSchedulerUtil {

	private static Logger logger = Logger.getLogger("ReportLogger");

	/** The advanced scheduler's columns by name; empty when the schedule is no advanced scheduler. */
	public static Hashtable getAdvancedSchedulerDetails(Long scheduleId) {
		Hashtable details = new Hashtable();
		Row row = getScheduler(scheduleId);
		if (row != null) {
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					details.put(column, row.get(column));
				}
			}
		}
		return details;
	}

	/**
	 * The mail addresses the advanced scheduler sends its reports to, in the order given; id is its
	 * ADMP_SCHEDULE_ID, or its schedule's id when isScheduleId is set.
	 */
	public static ArrayList<String> getAdvancedSchedulerMailIds(Long id, boolean isScheduleId) {
		ArrayList<String> mailIds = new ArrayList<String>();
		try {
			Object admpScheduleId = id;
			if (isScheduleId) {
				Row scheduler = getScheduler(id);
				if (scheduler == null) {
					return mailIds;
				}
				admpScheduleId = scheduler.get("ADMP_SCHEDULE_ID");
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAdvSchedulerMailIds"));
			query.addSelectColumn(Column.getColumn("ADSMAdvSchedulerMailIds", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMAdvSchedulerMailIds", "ADMP_SCHEDULE_ID"), admpScheduleId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMAdvSchedulerMailIds", "MAIL_INDEX"), true));
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("ADSMAdvSchedulerMailIds");
			while (rows.hasNext()) {
				mailIds.add((String) ((Row) rows.next()).get("MAIL_ID"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the mail addresses of advanced scheduler " + id, e);
		}
		return mailIds;
	}

	public static boolean getDontCreateExtraFolder(Long scheduleId) {
		Row row = getScheduler(scheduleId);
		return row != null && Boolean.TRUE.equals(row.get("DONT_CREATE_EXTRA_FOLDER"));
	}

	/**
	 * Whether the advanced scheduler's runs are mailed: mail is not turned off, and it has mail
	 * addresses, or notification templates when it mails through them.
	 */
	public static boolean isMailIdAttached(Long scheduleId) {
		Row row = getScheduler(scheduleId);
		if (row == null || Boolean.TRUE.equals(row.get("DISABLE_MAIL_NOTIFICATION"))) {
			return false;
		}
		if ("notificationTemplate".equalsIgnoreCase((String) row.get("SELECTED_MAIL_OPTION"))) {
			return DBUtil.hasRow("ScheduleReportToNotifyTemplate", new Criteria(Column.getColumn("ScheduleReportToNotifyTemplate", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
		return !getAdvancedSchedulerMailIds((Long) row.get("ADMP_SCHEDULE_ID"), false).isEmpty();
	}

	private static Row getScheduler(Long scheduleId) {
		try {
			return CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))
					.getFirstRow("ADSMAdvancedScheduler");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read advanced scheduler " + scheduleId, e);
			return null;
		}
	}
}
