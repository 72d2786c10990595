/*
 * Runs a scheduled help desk technician audit report. It loads the scheduler settings for the
 * task's schedule id and turns the configured period into a from/to millisecond range. It then
 * passes that range, with the recipients, technicians, output folder and format options, to
 * ReportHandler.runAuditReports. In demo mode, or when no admp technician is available, it calls
 * SchedulerHandler.enableDisableScheduler with 4 instead. Any failure, including a missing or
 * unparsable setting, is logged and reported to the task engine as a TaskExecutionException.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.AuditSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HDTAuditReportTask implements Task {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		reportLogger.log(Level.INFO, "Scheduling the HDT Audit Report Task............");
		Long scheduleId = taskContext.getScheduleID();
		System.out.println("Schedule ID : " + scheduleId + " Task id : " + taskContext.getTaskID());
		try {
			Hashtable schedulerDetails = AuditSchedulerUtil.getAuditSchedulerDetails(scheduleId);
			String schedulerName = (String) schedulerDetails.get("SCHEDULER_NAME");
			schedulerName = com.adventnet.sym.adsm.common.server.util.CommonUtil.replaceFolderSplChars(schedulerName);
			Long loginId = (Long) schedulerDetails.get("LOGIN_ID");
			String timePeriod = (String) schedulerDetails.get("TIME_PERIOD");

			long fromTime = 0;
			long toTime = 0;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			long currentTime = System.currentTimeMillis();
			// customPeriod uses the stored start and end dates, falling back to now for either
			// one. One day (86400000 ms) is then added to the end, so an end date stored as
			// midnight of a given day becomes midnight of the next day.
			if (timePeriod.equalsIgnoreCase("customPeriod")) {
				Long startDate = (Long) schedulerDetails.get("START_DATE");
				Long toDate = (Long) schedulerDetails.get("END_DATE");
				if (startDate!=null) {
					fromTime = startDate;
				}else{
					fromTime = cal.getTime().getTime();
				}
				if (toDate!=null) {
					toTime = toDate;
				}else{
					toTime = cal.getTime().getTime();
				}
				// include the whole end day
				toTime = toTime + 86400000L;
			} else {
				// Otherwise TIME_PERIOD holds a length in milliseconds counted back from now, so
				// "604800000" covers the last seven days. A non-numeric value throws here and is
				// caught below.
				Long periodMillsec = Long.valueOf(timePeriod);
				fromTime = currentTime - periodMillsec;
				toTime = currentTime;
			}
			String attachmentType = (String) schedulerDetails.get("ATTACHMENT_TYPE");
			String mailFormat = (String) schedulerDetails.get("MAILING_FORMAT");
			ArrayList techList = (ArrayList) schedulerDetails.get("TECHNICIANS");
			ArrayList mailIds = (ArrayList) schedulerDetails.get("EMAIL_ADDRESS");
			String fileDir = (String) schedulerDetails.get("FILE_SERVER_PATH");
			Boolean showArchivedData = (Boolean)schedulerDetails.get("INCLUDE_ARCHIVED_AUDITS");
			
			Boolean isDemo = CommonUtil.isDemo();
			boolean isAdmpTechAvailable =  com.adventnet.sym.adsm.common.server.util.CommonUtil.isAdmpTechAvailable();

			// Both conditions must hold to run the report; otherwise nothing is generated for this
			// run.
			if ((isDemo==false) && (isAdmpTechAvailable)) {
				ReportHandler.runAuditReports(schedulerName, scheduleId, loginId, fromTime, toTime, techList, mailIds,
						fileDir, attachmentType, mailFormat, showArchivedData);
			} else {
				SchedulerHandler.enableDisableScheduler(scheduleId, taskContext.getTaskID(),
						4);
			}
		} catch (final Exception ex) {
			reportLogger.log(Level.SEVERE, "HDT Audit Report Task failed for schedule id " + scheduleId, ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		//do nothing
	}

}
