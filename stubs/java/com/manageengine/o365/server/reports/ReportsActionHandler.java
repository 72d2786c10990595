/*
 * Stand-in for the vendor's Microsoft 365 client library: running its reports and finding their
 * generations (O365ReportGenerationDetails: a report's run for an account, and for a user when the
 * report keeps one generation per user).
 */
package com.manageengine.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsActionHandler {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");
	static final String GENERATIONS = "O365ReportGenerationDetails";

	private ReportsActionHandler() {
	}

	/**
	 * Starts a run of each named report for the account as the user; the jobs of the reports that
	 * exist, each on its own thread.
	 */
	public static ArrayList<ReportsJob> runReports(String[] reportNames, Long o365AccountId, Long userId) throws Exception {
		ArrayList<ReportsJob> jobs = new ArrayList<ReportsJob>();
		for (String name : reportNames) {
			Long reportId = ReportHandler.getReportId(name);
			if (reportId == null) {
				continue;
			}
			Row report = ReportHandler.getReportDetails(reportId).getFirstRow("O365Reports");
			DataObject d = DataAccess.constructDataObject();
			Row gen = new Row(GENERATIONS);
			gen.set("REPORT_ID", reportId);
			gen.set("O365_ACCOUNT_ID", o365AccountId);
			gen.set("USER_ID", userId);
			gen.set("STATUS", Integer.valueOf(ReportsJob.STATUS_RUNNING));
			gen.set("START_TIME", Long.valueOf(System.currentTimeMillis()));
			d.addRow(gen);
			DataAccess.update(d);
			ReportsJob job = new ReportsJob(reportId, (String) report.get("BASE_TABLE_NAME"), o365AccountId, (Long) gen.get("REPORT_GENERATION_ID"));
			Thread t = new Thread(job, "O365Report-" + name);
			t.setDaemon(true);
			t.start();
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * The latest completed generation of the report for the account (for the user too, when the
	 * report keeps one per user): REPORT_GENERATION_ID, START_TIME, END_TIME, STATUS, MESSAGE;
	 * empty when it never ran. With includeRunning a running generation counts too.
	 */
	public static JSONObject getReportGenDetails(Long reportId, Long userId, Long o365AccountId, boolean includeRunning, Object filters, boolean userOnly) {
		JSONObject details = new JSONObject();
		try {
			Row report = ReportHandler.getReportDetails(reportId).getFirstRow("O365Reports");
			boolean perUser = userOnly || ReportHandler.GenerationType.getGenerationType((Integer) report.get("GENERATION_TYPE")) == ReportHandler.GenerationType.USER;
			Criteria c = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			if (perUser) {
				c = c.and(new Criteria(Column.getColumn(GENERATIONS, "USER_ID"), userId, QueryConstants.EQUAL));
			}
			DataObject d = DataAccess.get(GENERATIONS, c);
			Row latest = null;
			Iterator it = d.getRows(GENERATIONS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				boolean done = Integer.valueOf(ReportsJob.STATUS_COMPLETED).equals(r.get("STATUS"));
				if ((done || includeRunning) && (latest == null || (Long) r.get("REPORT_GENERATION_ID") > (Long) latest.get("REPORT_GENERATION_ID"))) {
					latest = r;
				}
			}
			if (latest != null) {
				for (String col : latest.getColumns()) {
					if (latest.get(col) != null) {
						details.put(col, latest.get(col));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Generations of report " + reportId + " could not be read", e);
		}
		return details;
	}
}
