/*
 * Runs a report scheduler (task ScheduleSelectedReports): the reports of the scheduler
 * (ADSMScheduleReportsMapping, in their order) run over the scheduler's domains and containers,
 * each through the class of its ADSMReports.CLASS_NAME as a scheduled run (executeTask with the
 * containers, then exportReport into the run's folder in the scheduler's format). The run's folder
 * (or, without an extra folder, its files) is recorded for the history, a run asked for by hand is
 * marked completed for whoever asked, and the files are mailed to the scheduler's addresses.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledReportsTask implements Task {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Long scheduleId = taskContext.getScheduleID();
		// Only a Long user object counts as the person who asked for the run. Any other object, or
		// none, leaves askedBy null, and the finally block then skips the status update.
		Long askedBy = taskContext.getUserObject() instanceof Long ? (Long) taskContext.getUserObject() : null;
		// These start empty so the finally block can report them even when the run fails early. On
		// a failure directory stays empty, and message becomes the exception text.
		String directory = "";
		String message = "";
		String mailOption = "";
		try {
			ArrayList details = SchedulerUtil.getSchedulerDetails(scheduleId);
			// Returns without error, but the finally block still runs, so a run asked for by hand
			// is marked COMPLETED with an empty directory and message.
			if (details.isEmpty()) {
				reportLogger.log(Level.WARNING, "Schedule {0} is no report scheduler", scheduleId);
				return;
			}
			Hashtable scheduler = (Hashtable) details.get(0);
			Long loginId = (Long) scheduler.get("LOGIN_ID");
			mailOption = scheduler.get("SELECTED_MAIL_OPTION") == null ? "" : (String) scheduler.get("SELECTED_MAIL_OPTION");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String schedulerName = CommonUtil.replaceFolderSplChars((String) scheduler.get("SCHEDULER_NAME"));
			String base = (String) scheduler.get("FILE_SERVER_PATH");
			// A null or blank FILE_SERVER_PATH falls back to the default scheduler storage
			// location.
			if (base == null || base.trim().isEmpty()) {
				base = EnvUtil.getDefaultSchedulerStorageLocation();
			}
			boolean dontCreateExtraFolder = SchedulerUtil.getDontCreateExtraFolder(scheduleId);
			String storagePath = base;
			if (!dontCreateExtraFolder) {
				// If getFilesOverWrite is true, the run folder is the scheduler name alone, so
				// every run writes into the same folder. Otherwise the name gets a timestamp:
				// "Weekly" becomes "Weekly_yyyy-MM-dd HH.mm.ss". The time uses dots because colons
				// are not allowed in Windows file names.
				String runFolder = SchedulerUtil.getFilesOverWrite(scheduleId) ? schedulerName : schedulerName + "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date());
				// Builds base/<scheduler>/<run folder>, for example
				// base/Weekly/Weekly_<timestamp>. Without an extra folder, storagePath stays base
				// itself.
				storagePath = new File(new File(base, schedulerName), runFolder).getAbsolutePath();
			}
			// Creates the folder and any missing parents. This also happens when files go straight
			// into base.
			new File(storagePath).mkdirs();

			ArrayList containerList = new ArrayList();
			Hashtable dnDomainNameMap = new Hashtable();
			Hashtable excludedOUList = new Hashtable();
			Hashtable domainVsExcludeChildOU = new Hashtable();
			ArrayList included = SchedulerUtil.getSchedulerContainers(scheduleId);
			ArrayList excluded = SchedulerUtil.getSchedulerExcludedContainers(scheduleId);
			String domains = (String) scheduler.get("DOMAIN_NAME");
			// DOMAIN_NAME holds comma-separated domain names. A null value gives no domains, so
			// containerList stays empty and no report runs, though the history row and the mail
			// still follow.
			for (String domainName : domains == null ? new String[0] : domains.split(",")) {
				ArrayList ofDomain = new ArrayList();
				// The scheduler's chosen containers are matched to this domain by the domain name
				// taken from each DN, ignoring case.
				for (Object dn : included) {
					if (domainName.equalsIgnoreCase(DomainUtil.getDomainNamefromDN((String) dn))) {
						ofDomain.add(dn);
					}
				}
				// If no container was chosen for a domain, the run uses all of that domain's
				// containers from ReportHandler.getContainerList for the scheduler's login.
				if (ofDomain.isEmpty()) {
					ofDomain = ReportHandler.getContainerList(domainName, loginId, null);
				}
				ArrayList excludedOfDomain = new ArrayList();
				for (Object dn : excluded) {
					if (domainName.equalsIgnoreCase(DomainUtil.getDomainNamefromDN((String) dn))) {
						excludedOfDomain.add(dn);
					}
				}
				for (Object dn : ofDomain) {
					containerList.add(dn);
					dnDomainNameMap.put(dn, domainName);
				}
				excludedOUList.put(domainName, excludedOfDomain);
				// Every domain gets the same exclude-child list; this list is not filtered by
				// domain the way the excluded containers are.
				domainVsExcludeChildOU.put(domainName, SchedulerUtil.getSchedulerExcludeChildContainers(scheduleId));
			}

			// The files are zipped unless the scheduler hands them out one by one (FILES) or in the mail (inlinehtml).
			String attachmentType = (String) scheduler.get("ATTACHMENT_TYPE");
			// For example, ATTACHMENT_TYPE "FILES" or "InlineHTML" gives zip false, while null or
			// any other value gives true.
			boolean zip = !"FILES".equalsIgnoreCase(attachmentType) && !"inlinehtml".equalsIgnoreCase(attachmentType);
			ArrayList fileList = new ArrayList();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
			query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// Reports run in ascending SCHEDULE_PRIORITY.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_PRIORITY"), true));
			DataObject mappings = CommonUtil.getPersistence().get(query);
			Iterator it = mappings.getRows("ADSMScheduleReportsMapping");
			while (it.hasNext()) {
				Integer reportId = (Integer) ((Row) it.next()).get("REPORT_ID");
				// An empty container list ends the loop before any report runs, which leaves
				// fileList empty.
				if (containerList.isEmpty()) {
					break;
				}
				// runReport catches the failures of its own report, so the remaining reports still
				// run.
				runReport(reportId, scheduleId, loginId, rb, containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, storagePath, zip, fileList);
			}

			StringBuilder files = new StringBuilder();
			for (Object file : fileList) {
				// Joins the paths without a leading separator: files a and b give "a", then
				// FILE_LIST_SEPARATOR, then "b".
				files.append(files.length() == 0 ? "" : SchedulerUtil.FILE_LIST_SEPARATOR).append(file);
			}
			// With an extra folder, the history records the run folder. Without one, it records
			// the joined file list, because base is shared with other runs.
			directory = dontCreateExtraFolder ? files.toString() : storagePath;
			Row audit = new Row("ADSMSchedulerAuditMapping");
			// The audit row of the task context links this history entry to the current run.
			audit.set("AUDIT_ID", taskContext.getAuditRow().get("AUDIT_ID"));
			audit.set("SCHEDULE_ID", scheduleId);
			audit.set("DIRECTORY_NAME", directory);
			DataObject auditMapping = CommonUtil.getPersistence().constructDataObject();
			auditMapping.addRow(audit);
			CommonUtil.getPersistence().add(auditMapping);

			// Mail goes out only if addresses are attached and scheduleNotificationType returns
			// false.
			if (SchedulerUtil.isMailIdAttached(scheduleId) && !SchedulerUtil.scheduleNotificationType(scheduleId)) {
				ArrayList<String> mailIds = new ArrayList<String>();
				// Addresses may be separated by commas or semicolons, and blanks are dropped: "a;,
				// b" gives [a, b].
				for (String mailId : ((String) scheduler.get("MAIL_IDS")).split("[,;]")) {
					if (!mailId.trim().isEmpty()) {
						mailIds.add(mailId.trim());
					}
				}
				ArrayList<String> attachments = new ArrayList<String>();
				for (Object file : fileList) {
					if (new File((String) file).isFile()) {
						attachments.add(new File((String) file).getName());
					}
				}
				// With an extra folder, every file in the run folder is attached too, skipping
				// names already present. Without one, only fileList's files are attached, since
				// base also holds other runs' files.
				File[] inFolder = dontCreateExtraFolder ? null : new File(storagePath).listFiles();
				for (int i = 0; inFolder != null && i < inFolder.length; i++) {
					if (inFolder[i].isFile() && !attachments.contains(inFolder[i].getName())) {
						attachments.add(inFolder[i].getName());
					}
				}
				SendMailAPI.sendAttachedMail(mailIds, attachments, dontCreateExtraFolder ? base : storagePath, (String) scheduler.get("MAIL_SUBJECT"), rb, (String) scheduler.get("MAIL_CONTENT"), null, null, loginId);
			}
			// The success text is set only after the history row and any mail have gone through.
			message = rb.getString("admp.reports.sche_reports.common.text.success");
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "The reports of scheduler " + scheduleId + " were not generated", e);
			// String.valueOf turns a null exception message into the text "null".
			message = String.valueOf(e.getMessage());
			// The exception is rethrown so the task engine sees the failure. The finally block
			// still marks a hand-asked run with the error text.
			throw new TaskExecutionException(message, e);
		} finally {
			if (askedBy != null) {
				// The status is COMPLETED even after a failure; only the message tells success
				// from failure.
				SchedulerRunNowObject.getInstance().updateScheduleStatus(askedBy, scheduleId, "COMPLETED", directory, message, false, null, mailOption);
			}
		}
	}

	/**
	 * One report of the run: the class of the report runs over the containers (executeTask) and
	 * exports its rows into the run's folder (exportReport), adding its files to fileList. A report
	 * whose class has no scheduled run is left out.
	 */
	private static void runReport(Integer reportId, Long scheduleId, Long loginId, AdventNetResourceBundle rb, ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList,
			Hashtable domainVsExcludeChildOU, String storagePath, boolean zip, ArrayList fileList) {
		// Any failure is logged and swallowed here, so the next report of the schedule still runs.
		try {
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			if (reportRow == null || reportRow.get("CLASS_NAME") == null) {
				reportLogger.log(Level.WARNING, "Report {0} has no class to run", reportId);
				return;
			}
			ReportTask listener = (ReportTask) Class.forName(((String) reportRow.get("CLASS_NAME")).trim()).getDeclaredConstructor().newInstance();
			listener.init(reportRow);
			ReportFilterConfig rfConfig = new ReportFilterConfig();
			rfConfig.setRb(rb);
			rfConfig.init(reportId, scheduleId, loginId);
			listener.getClass().getMethod("executeTask", ArrayList.class, Hashtable.class, Hashtable.class, Hashtable.class, ReportFilterConfig.class)
					.invoke(listener, containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
			// The generation id is read after executeTask and passed on to exportReport.
			Long generationId = (Long) listener.getClass().getMethod("getGenerationId").invoke(listener);
			// If counting fails, the count stays 0 and the export still goes ahead.
			Integer count = 0;
			try {
				count = DBUtil.getCount(listener.getCountSQ(null, new ArrayList(), rfConfig));
			} catch (Exception e) {
				reportLogger.log(Level.WARNING, "The rows of report " + reportId + " could not be counted", e);
			}
			// The listener is passed both as the call's target and as its ReportTask argument.
			listener.getClass().getMethod("exportReport", int.class, Long.class, Long.class, ReportTask.class, boolean.class, Long.class, String.class, Integer.class, ReportFilterConfig.class,
					String.class, ArrayList.class).invoke(listener, reportId.intValue(), loginId, generationId, listener, zip, scheduleId, storagePath, count, rfConfig, null, fileList);
		} catch (NoSuchMethodException e) {
			reportLogger.log(Level.WARNING, "Report {0} has no scheduled run", reportId);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Report " + reportId + " of scheduler " + scheduleId + " failed", e);
		}
	}

	/**
	 * This does nothing, so a run that has started is not interrupted through this task.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		//do nothing
	}
}
