/*
 * Serves the scheduled-report screens as a Struts dispatch action. Most handlers take the login id
 * from the session attribute "ADMP_SESSION_LOGIN_ID" and check permission through
 * ClientAuthorizationUtil or SchedulerUtil. They then hand the storage and scheduling work to
 * SchedulerHandler, SchedulerUtil and SchedulerInputsUtil, and print one JSON object to the
 * response writer. Run-now is a two-call exchange: runNowScheduler marks a schedule PROCESSING in
 * the shared SchedulerRunNowObject and starts it, and runNowSchedulerStatus polls that object
 * until the state changes, then turns the stored output path into a download link or a file list.
 * Successful share, permission, create, update, enable, disable, delete and copy calls each write
 * an admin audit entry from before and after snapshots. Most handlers catch their exceptions and
 * print the stack trace, so a failure often yields a partial or empty JSON body rather than an
 * error status.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.SchedulerAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerExecution;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerOperationHandler;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.manageengine.ads.fw.mail.MailHandler;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the instances Struts dispatches to, getInstance keeps one lazily built shared instance;
 * no instance fields are declared, so handlers share state only through the static loggers and
 * report-id arrays.
 */
public class SchedulerAction extends DispatchAction {

    /**
     * Named logger used by runNowScheduler to record failures that stop a run before or while it
     * is being started.
     */
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    /**
     * volatile is needed for the double-checked locking in getInstance: without it, another thread
     * could see a non-null reference to an instance whose construction it cannot yet observe.
     */
    private static volatile SchedulerAction instance = null;

    /**
     * Returns the one shared instance, creating it on first use; repeated calls return the same
     * object.
     */
    public static SchedulerAction getInstance() {
        // The unsynchronized first check avoids taking the class lock on every call once the
        // instance exists.
        if (instance == null) {
            synchronized (SchedulerAction.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited; without this second check two instances could be
                // built.
                if (instance == null) {
                    instance = new SchedulerAction();
                }
            }
        }
        return instance;
    }

    /**
     * Class-named logger; changeSchedulerStatus uses it to note an enable request refused for
     * licensing.
     */
    private static Logger out = Logger.getLogger(SchedulerAction.class.getName());

    /**
     * Report ids that refreshGraph saves to the home page for the "USER_REPORTS" graph; the order
     * here is the order passed on.
     */
    private static int[] UserReports = { 1, 2, 3, 5, 15 };

    /**
     * Report ids used by refreshGraph for the "SYSTEM_REPORTS" graph.
     */
    private static int[] SystemReports = { 201, 202, 203, 204, 210 };

    /**
     * Report ids used by refreshGraph for the "OTHER_REPORTS" graph.
     */
    private static int[] OtherReports = { 101, 109, 701, 503 };

    /**
     * Picks one of the three id arrays by graphName, ignoring case, and saves it as the home-page
     * report set for the domain and login through DomainHandler.updatehomePage. An unmatched name
     * leaves the list empty, and an empty int array is still saved. A null graphName throws on
     * equalsIgnoreCase, and that exception is caught and only printed, like any other failure
     * here.
     */
    public static void refreshGraph(String domainName, Long loginId, String graphName) {
        try {
            // Raw list of boxed Integers built from the chosen array; for "SYSTEM_REPORTS" it
            // holds 201, 202, 203, 204 and 210.
            ArrayList reportIds = new ArrayList();
            if (graphName.equalsIgnoreCase("USER_REPORTS")) {
                for (int i = 0; i < UserReports.length; i++) {
                    reportIds.add(new Integer(UserReports[i]));
                }
            }
            else if (graphName.equalsIgnoreCase("SYSTEM_REPORTS")) {
                for (int i = 0; i < SystemReports.length; i++) {
                    reportIds.add(new Integer(SystemReports[i]));
                }
            }
            else if (graphName.equalsIgnoreCase("OTHER_REPORTS")) {
                for (int i = 0; i < OtherReports.length; i++) {
                    reportIds.add(new Integer(OtherReports[i]));
                }
            }
            // Unboxes the list back into an int array because updatehomePage takes int[]; five ids
            // give an array of length 5, and no match gives length 0.
            int[] selectedReportIds = new int[reportIds.size()];
            for (int i = 0; i < reportIds.size(); i++) {
                selectedReportIds[i] = ((Integer) reportIds.get(i)).intValue();
            }
            DomainHandler.updatehomePage(domainName, loginId, selectedReportIds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one schedule now and replies with messageType ("Success" or "Error") and a localized
     * statusMessage. It reads schedule_id and isadvrun and applies the checks in order: access,
     * whether this schedule is already running, whether another schedule is running for the login,
     * and whether a task instance exists. Only after all of them pass does it mark the run
     * PROCESSING and start execution, so a later runNowSchedulerStatus call has a state to poll.
     * It returns null, so Struts forwards nowhere and the JSON is the whole response.
     */
    public ActionForward runNowScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String messageType = "";
        String statusMessage = "";
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long schedule_id = 0L;
            Boolean isadvrun = false;
            String schedule_idStr = request.getParameter("schedule_id");
            // A missing or non-numeric schedule_id makes new Long throw NumberFormatException. The
            // catch below turns it into an Error reply whose message is the exception text.
            schedule_id = new Long(schedule_idStr);
            // parseBoolean yields false for a missing or unrecognized value, so a normal
            // (non-advanced) run is the default.
            isadvrun = Boolean.parseBoolean(request.getParameter("isadvrun"));
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            runNowObj.getProcessingScheduler(loginId);
            // Schedules shared with this login. Sharing is enough to pass the access check below
            // even when isActionsAllowedForScheduler refuses.
            ArrayList<Long> scheduleIdList = SchedulerUtil.getSharedScheduleList(loginId);
            // The task type chooses which task id execute receives; advanced runs use
            // "AdvancedScheduleReports".
            String tasktype = "ScheduleSelectedReports";
            if (isadvrun) {
                tasktype = "AdvancedScheduleReports";
            }
            Long taskId = SchedulerUtil.getTaskID(tasktype);
            // Refused only when both tests fail: the login may not act on the schedule, and the
            // schedule is not shared with it.
            if (!SchedulerUtil.isActionsAllowedForScheduler(schedule_id, loginId) && (!scheduleIdList.contains(schedule_id))) {
                messageType = "Error";
                statusMessage = rb.getString("admp.automation.run_now.error.scheduler_unauthorized");
            }
            else if (runNowObj.isSameSchedulerProcessing(loginId, schedule_id)) {
                messageType = "Error";
                statusMessage = rb
                        .getString("admp.reports.schedule_reports.scheduler_list.scheduler_already_in_progress");
            }
            else if (runNowObj.isSchedulerProcessing(loginId) && !CommonUtil.isAutomationTesting()) {
                messageType = "Error";
                statusMessage = rb
                        .getString("admp.reports.schedule_reports.scheduler_list.more_than_one_scheduler");
            }
            else {
                // With no task instance there is nothing to execute. The failure is logged and
                // reported, and the status is never set to PROCESSING.
                Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schedule_id);
                if (taskInstanceId != null) {
                    // The status is set before execute so that a status poll during the run, or a
                    // repeated run-now, sees PROCESSING.
                    runNowObj.updateScheduleStatus(loginId, schedule_id, "PROCESSING", "", "", isadvrun);
                    // execute answers with a status string. "LIMIT_REACHED" becomes an Error
                    // reply, and any other value is treated as started.
                    String stat = SchedulerOperationHandler.getInstance().execute(taskInstanceId, taskId, loginId, I18NUtil.getDefaultLocale(request), "ReportSchedulerThread");
                    if (stat.equals("LIMIT_REACHED")) {
                        messageType = "Error";
                        statusMessage = rb
                                .getString("admp.reports.schedule_reports.scheduler_list.run_now_option_limit_reached");
                    }
                    else {
                        messageType = "Success";
                        // The wording says mail will follow when mail ids are attached. The
                        // standard SchedulerUtil check applies to both run kinds; the
                        // AdvancedSchedulerUtil check adds to it only for advanced runs.
                        if ((isadvrun && AdvancedSchedulerUtil.isMailIdAttached(schedule_id)) || (SchedulerUtil.isMailIdAttached(schedule_id))) {
                            statusMessage = rb
                                    .getString("admp.reports.schedule_reports.scheduler_list.scheduler_started_run_mail_will_sent_shortly");
                        }
                        else {
                            statusMessage = rb
                                    .getString("admp.reports.schedule_reports.scheduler_list.scheduler_started");
                        }
                    }
                }
                else {
                    // Logged to the SIMF logger so a run that never started can be traced.
                    sIMFLogger
                            .log(Level.SEVERE,
                                    "Task Instance Id generated was null. Flow stops before creating instance for SchedulerOperationHandler.");
                    messageType = "Error";
                    statusMessage = "Task Instance Id generated was null.";
                }
            }
        }
        catch (Exception e) {
            // Any exception, including parse failures and a failed execute call, becomes an Error
            // reply carrying the exception message, which may be null.
            messageType = "Error";
            statusMessage = e.getMessage();
            sIMFLogger.log(Level.SEVERE,
                    "Exception occured before executing the schedule. Error message: " + statusMessage);
            e.printStackTrace();
        }
        // The reply is written on every path, after the catch. No content type is set here, unlike
        // most other handlers.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("messageType", messageType);
        jsonObj.put("statusMessage", statusMessage);
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;

    }

    /**
     * Polled by the client after runNowScheduler. While the run is PROCESSING it replies with
     * empty fields. Once it is not, messageType becomes "COMPLETED" and the stored output path is
     * turned into an escaped href, plus an optional list of produced files. Paths that pass
     * SmbjUtil.isValidUNCPath are handled through SMB calls, other paths through java.io. An empty
     * path returns the run's acknowledge text in "message" instead of a link.
     */
    public ActionForward runNowSchedulerStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String messageType = "";
        String statusMessage = "";
        String reportDir = "";
        String message = "";
        JSONObject jsonObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
            String schedule_idStr = request.getParameter("schedule_id");
            // attachementType (spelled this way in the request) chooses whether individual files
            // are listed as well as the zip link.
            String attachementType = request.getParameter("attachementType");
            Long schedule_id = new Long(schedule_idStr);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String scheduleStatus = runNowObj.getSchedulerStatus(loginId, schedule_id);
            // Absolute path of the server's "audit-data" folder. The local branch uses it to
            // decide whether a link can be made relative to the server.
            String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
            File file = new File(defaultPath);
            String serverAbsolutePath = file.getAbsolutePath();
            if (!scheduleStatus.equals("PROCESSING")) {
                JSONArray FilesInFolderJArr = new JSONArray();
                messageType = "COMPLETED";
                // The stored path is either a folder or, when the extra-folder option is off,
                // possibly several file paths joined by SchedulerUtil.FILE_LIST_SEPARATOR.
                reportDir = runNowObj.getSchedulerStoragePath(loginId, schedule_id);
				if (!reportDir.equals("") && reportDir != null && SmbjUtil.isValidUNCPath(reportDir,true)) {
					// Files are listed only for a "FILES" attachment whose path is not already a
					// zip, or for "inlinehtml".
					if ((attachementType != null)
							&& (((attachementType.equalsIgnoreCase("FILES")) && (!reportDir.endsWith("zip")))
									|| (attachementType.equalsIgnoreCase("inlinehtml")))) {
						// Only files with these extensions are returned in the list.
						ArrayList<String> types = new ArrayList<>(
								Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
						// Either scheduler kind may have the option that stores a file list
						// instead of a run folder, so both are checked.
						if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)
								|| AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
							// The backslash prefix makes a one-character separator literal in the
							// split regex. The first entry is then used to find the folder.
							String[] fileList = reportDir.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
							// When the first entry is a file rather than a folder, its UNC path is
							// cut after the last backslash to get the containing folder;
							// "\\srv\share\run\a.pdf" gives "\\srv\share\run", which is then
							// listed.
							if (!SmbjUtil.isDirectory(fileList[0], null)) {
								com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(fileList[0], "", true, false);
								String pathString = smbFile.getUncPath();
								// The SMB file handle is closed as soon as its path has been read,
								// so it is not held during the folder listing.
								smbFile.close();
								pathString = pathString.substring(0, pathString.lastIndexOf("\\"));
								FilesInFolderJArr= SmbjUtil.getSmbFilesInFolder(pathString, types);
							} else {
								FilesInFolderJArr = SmbjUtil.getSmbFilesInFolder(reportDir, types);
							}
							if (!FilesInFolderJArr.isEmpty()) {
								reportDir = reportDir.substring(0, reportDir.lastIndexOf("\\"));
							}

						} else {
							FilesInFolderJArr = SmbjUtil.getSmbFilesInFolder(reportDir, types);
						}
						// Loc always ends with one slash, and its backslashes become forward
						// slashes so the client can join it with the listed file names.
						if (FilesInFolderJArr.length() > 0) {
							String location = reportDir + ((reportDir.endsWith("\\")) ? "" : "\\");
							location=location.replace("\\", "/");
							jsonObj.put("Loc", location);
							jsonObj.put("FILES", FilesInFolderJArr);
							// Default paging values for the details list the client opens from
							// this reply.
							jsonObj.put("DetailsPageNavigateData", getPageNavigationData(loginId, "ScheduleReportsDetails", false));
						}
					}
					// With a run folder, the download target is the "admp-reports.zip" inside it;
					// a separator is added only when the path lacks a trailing one.
					if (!SchedulerUtil.getDontCreateExtraFolder(schedule_id)
							&& !AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
						reportDir = reportDir + ((reportDir.endsWith("\\")) ? "" : "\\") + "admp-reports.zip";
					}
					reportDir=reportDir.replace("\\", "/");
					// With null scheme and authority, the URI constructor percent-encodes
					// characters not allowed in a path (a space becomes %20) but leaves ';', so
					// that is encoded by hand next. "run dir/a;b.zip" ends as
					// "run%20dir/a%3Bb.zip" before script escaping.
					URI uri = new URI(null, null, reportDir, null, null);
					reportDir = uri.toString();
					reportDir = reportDir.replace(";", "%3B");
					// Escaped for embedding in script on the client after URL encoding, so the two
					// steps must stay in this order.
					reportDir = ClientUtil.scriptEscape(reportDir);
					statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
					// Tag that lets the client match this link to the run that produced it.
					jsonObj.put("ID", "uniqueId_" + runNowObj.getUniqueId(loginId, schedule_id));
                }
                else if (!reportDir.equals("") && reportDir != null) {
                    if ((attachementType != null) && (((attachementType.equalsIgnoreCase("FILES")) && (!reportDir.endsWith("zip"))) || (attachementType.equalsIgnoreCase("inlinehtml")))) {
                        ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX","CSV","CSVDE"));
                        if (SchedulerUtil.getDontCreateExtraFolder(schedule_id) || AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                            // Reads the separator-joined list. When any file matches, reportDir is
                            // replaced by the parent folder of the first entry so Loc names a
                            // folder.
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesFromFileList(reportDir, types);
							if (!FilesInFolderJArr.isEmpty()) {
								String[] fileList = reportDir.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
								reportDir = new File(fileList[0]).getParent();
							}

                        }
                        else {
                            // Run folder case: lists the matching files inside it.
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesInFolder(reportDir, types);
                        }
                        if (FilesInFolderJArr.length() > 0) {
                            // Loc ends with the platform separator here, whereas the SMB branch
                            // always uses '/'.
                            jsonObj.put("Loc", reportDir + File.separator);
                            jsonObj.put("FILES", FilesInFolderJArr);
                            jsonObj.put("DetailsPageNavigateData", getPageNavigationData(loginId,
                                    "ScheduleReportsDetails", false));
                        }
                    }
                    else if ((runNowObj.getSchedulerMailOption(loginId, schedule_id) != null)
                            && (runNowObj.getSchedulerMailOption(loginId, schedule_id).equalsIgnoreCase("notificationTemplate"))) {
                        ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX","CSV","CSVDE"));
                        if (SchedulerUtil.getDontCreateExtraFolder(schedule_id) || AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesFromFileList(reportDir, types);
							if (!FilesInFolderJArr.isEmpty()) {
								String[] fileList = reportDir.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
								reportDir = new File(fileList[0]).getParent();
							}

                        }
                        else {
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesInFolder(reportDir, types);
                        }
                        if (!FilesInFolderJArr.isEmpty()) {
                            jsonObj.put("Loc", reportDir + File.separator);
                            jsonObj.put("FILES", FilesInFolderJArr);
                            jsonObj.put("DetailsPageNavigateData", getPageNavigationData(loginId,
                                    "ScheduleReportsDetails", false));
                        }
                    }
                    // Run-folder case: the link targets admp-reports.zip in that folder.
                    if (!SchedulerUtil.getDontCreateExtraFolder(schedule_id) && !AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                        // Splitting on "audit-data" keeps only the text after the last occurrence.
                        // "/app/audit-data/Sch1/run5" gives
                        // "audit-data/Sch1/run5/admp-reports.zip", a server-relative link.
                        String[] pathArray = reportDir.split("audit-data");
                        String schedulerZipFileName = "admp-reports.zip";
                        // The relative form is used only when the path starts with the server's
                        // own audit-data folder and contains no double space; otherwise the full
                        // path is kept.
                        if ((pathArray.length > 1) && (!reportDir.contains("  ")) && (reportDir.startsWith(serverAbsolutePath))) {
                            reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator + schedulerZipFileName;
                            reportDir = reportDir.replace("\\", "/");
                        }
						else {
							reportDir = reportDir + File.separator + schedulerZipFileName;
							// For a full path each backslash is doubled before URI encoding.
							reportDir = reportDir.replace("\\", "\\\\");
						}
                    }
					else {
						// File-list case with nothing listed: each listed path that is an existing
						// .zip file becomes the link target, and a later zip replaces an earlier
						// one.
						if(FilesInFolderJArr.isEmpty()) {
							String[] fileList = reportDir.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);

							File[] listFiles = new File[fileList.length];
							for (int i = 0; i < fileList.length; i++) {
								JSONObject fileObj = new JSONObject();
								listFiles[i] = new File(fileList[i]);
								if (listFiles[i].isFile()) {
									String ext = FileManager.getFileExtension(listFiles[i]);
									if (ext.equalsIgnoreCase("zip")) {
										reportDir = String.valueOf(listFiles[i]) ;
									}
								}
							}
						}
						   // Backslashes are doubled in this case too, whether or not a zip was
						   // found.
						   reportDir = reportDir.replace("\\", "\\\\");
					}
                    URI uri = new URI(null, null, reportDir, null, null);
                    reportDir = uri.toString();
                    reportDir = reportDir.replace(";", "%3B");
                    reportDir = ClientUtil.scriptEscape(reportDir);
                    statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
                    jsonObj.put("ID", "uniqueId_" + runNowObj.getUniqueId(loginId, schedule_id));
                }
                else {
                    // No storage path recorded: the reply carries the run's acknowledge text in
                    // "message", and href stays empty.
                    message = runNowObj.getSchedulerAcknowledge(loginId, schedule_id);
                }
            }
        }
        catch (Exception e) {
            // Errors are only printed; the reply below still goes out with whatever fields were
            // filled before the failure.
            e.printStackTrace();
        }

        // All four keys are written on every path; while the run is PROCESSING they are all empty
        // strings.
        jsonObj.put("messageType", messageType);
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("href", reportDir);
        jsonObj.put("message", message);
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Tells the client whether a one-time run moment is still in the future. It parses "date
     * hour:minute" with pattern "yyyy-MM-dd HH:mm" in the US locale and replies {"result": true}
     * when that moment is not before now. SimpleDateFormat is lenient by default, so minute 75
     * rolls into the next hour instead of failing. A missing parameter or an unparsable value
     * throws; the catch prints it and nothing is written.
     */
    public ActionForward validCustomOnceSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String date = request.getParameter("date");
            String hour = request.getParameter("hour");
            String minute = request.getParameter("minute");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date selected = format.parse(date + " " + hour + ":" + minute);
            Date current = new Date();
            // isValid is true when the chosen moment has already passed, and the reply inverts it.
            // At 10:05, a choice of 10:00 gives false and 10:30 gives true.
            boolean isValid = current.after(selected);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", !isValid);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shares a schedule with technicians and delegated groups taken from the "params" JSON. It
     * skips ids that already have access, names them in a warning, and shares only the new ones.
     * It audits the change by comparing snapshots of the shared list taken before and after. The
     * reply is statusMessage plus level ("success", "warning" or "error").
     */
    public ActionForward shareScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String statusMessage = "";
        String level = "success";
        String params = request.getParameter("params");
        // Parsed outside the try, so malformed params or a missing scheduleId propagate out of the
        // method instead of becoming an error reply.
        JSONObject json = new JSONObject(params);
        Long scheduleId = new Long(json.getInt("scheduleId"));
        try {
            ArrayList newTechId = new ArrayList();
            // The "share" action must be allowed for this login on this schedule.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "share")) {
                // Snapshot of current sharing, used both to find ids that already have access and
                // as the "before" side of the audit.
                JSONObject oldData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
                JSONArray userTechniciansJson = json.getJSONArray("userTechnicianList");
                JSONArray groupTechnicainsJson = json.getJSONArray("groupTechnicianList");
                String permission = json.getString("permission");
                Boolean shareWithAll = json.getBoolean("shareWithAll");
                HashMap<Long, String> existingHDTs = new HashMap<Long, String>();
                HashMap<Long, String> existingDelegatedGroups = new HashMap<Long, String>();
                ArrayList<String> existingHDTNames = new ArrayList<String>();
                // Each entry is typed "User" or "Group" and keyed by its numeric value; entries of
                // any other type are ignored.
                JSONArray hdtArray = oldData.getJSONArray("shareWithDetails");
                for (int i = 0; i < hdtArray.length(); i++) {
                    JSONObject hdtObj = hdtArray.getJSONObject(i);
                    if (hdtObj.getString("type").equalsIgnoreCase("User")) {
                        existingHDTs.put(hdtObj.getLong("value"), hdtObj.getString("fullName"));
                    }
                    else if (hdtObj.getString("type").equalsIgnoreCase("Group")) {
                        existingDelegatedGroups.put(hdtObj.getLong("value"), hdtObj.getString("fullName"));
                    }
                }
                ArrayList<Long> userTechnicianList = new ArrayList<Long>();
                ArrayList<Long> groupTechnicianList = new ArrayList<Long>();
                // No explicit ids and shareWithAll set: the single id -1 stands for sharing with
                // all technicians. With neither, nothing is shared and the message stays empty at
                // level success.
                if (userTechniciansJson.isEmpty() && groupTechnicainsJson.isEmpty()) {
                    if (shareWithAll) {
                        userTechnicianList.add(-1L);
                    }
                }
                else {
                    // New ids are queued for sharing. Ids that already have access contribute
                    // their stored fullName, looked up as a resource key, to the warning list.
                    for (int i = 0; i < userTechniciansJson.length(); i++) {
                        Long techId = userTechniciansJson.getLong(i);
                        if (existingHDTs.get(techId) == null) {
                            userTechnicianList.add(techId);
                        }
                        else {
                            existingHDTNames.add(rb.getString(existingHDTs.get(techId)));
                        }
                    }
                    for (int i = 0; i < groupTechnicainsJson.length(); i++) {
                        Long techId = groupTechnicainsJson.getLong(i);
                        if (existingDelegatedGroups.get(techId) == null) {
                            groupTechnicianList.add(groupTechnicainsJson.getLong(i));
                        }
                        else {
                            existingHDTNames.add(rb.getString(existingDelegatedGroups.get(techId)));
                        }
                    }
                }
                // SchedulerHandler is called only when there is at least one new user or group.
                if (!(userTechnicianList.isEmpty()) || !(groupTechnicianList.isEmpty())) {
                    SchedulerHandler.shareScheduler(scheduleId, userTechnicianList, groupTechnicianList, permission, loginId);
                }

                // The shared-with-all message takes precedence over the per-count message.
                if (shareWithAll) {
                    statusMessage = rb
                            .getString("admp.reports.sche_report.share_scheduler.successfully_shared_with_all_technicians");
                }
                else {
                    // The count is users plus groups; 2 new users and 1 new group give 3.
                    if (userTechnicianList.size() > 0 || groupTechnicianList.size() > 0) {
                        statusMessage = MessageFormat
                                .format(rb
                                        .getString("admp.reports.sche_report.share_scheduler.statmsg.successfully_shared_with_technicians"),
                                        (userTechnicianList.size() + groupTechnicianList.size()));
                    }
                }
                // Names that already have access are appended to the message: one name, two names,
                // or the first two followed by how many more. Five names give "A, B" and 3. Any
                // such name lowers the level to warning.
                if (!existingHDTNames.isEmpty()) {
                    if (existingHDTNames.size() == 1) {
                        statusMessage = statusMessage
                                + MessageFormat
                                        .format(rb
                                                .getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_single"),
                                                existingHDTNames.get(0));
                    }
                    else if (existingHDTNames.size() <= 2) {
                        statusMessage = statusMessage
                                + MessageFormat.format(rb
                                        .getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg"),
                                        existingHDTNames.get(0), existingHDTNames.get(1));
                    }
                    else {
                        statusMessage = statusMessage
                                + MessageFormat
                                        .format(rb
                                                .getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_more"),
                                                (existingHDTNames.get(0) + ", " + existingHDTNames.get(1)),
                                                (existingHDTNames.size() - 2));
                    }
                    level = "warning";
                }
                // The "after" snapshot. Schedules tied to an automation are audited by the
                // automation handler; all others by the scheduler handler, marked advanced or not
                // from the request.
                JSONObject newData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
                if (AutomationUtil.getAutomationId(scheduleId) != null) {
                    AutomationAdminAuditHandler.fillShareAutomationDetails(loginId, newData, oldData, scheduleId, rb);
                }
                else {
                    newData.put("isAdvanced", json.optBoolean("isAdvanced", false));
                    SchedulerAdminAuditHandler.fillShareScheduleDetails(loginId, newData, oldData, scheduleId, rb);
                }

            }
            else {
                // Sharing not permitted: error level, and no change or audit is made.
                level = "error";
                statusMessage = rb.getString("admp.reports.sche_report.share_schedule.alert.not_allowed.text");
            }
        }
        catch (Exception e) {
            // Any failure after parsing, including in the share call or the audit, becomes the
            // generic sharing error.
            statusMessage = rb
                    .getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
            level = "error";
            e.printStackTrace();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("level", level);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Changes or removes one user or group permission on a schedule and audits the change like
     * shareScheduler. The parameters are scheduleId, action, techId, techType, permission and
     * isAdvanced. The writer is fetched only after the update succeeds, so the reply code at the
     * end must obtain it itself when an earlier step failed.
     */
    public void updateSchedulerPermission(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String statusMessage = "";
        String level = "success";
        PrintWriter writer = null;
        try {
            String sch_id = request.getParameter("scheduleId");
            // A missing or non-numeric id throws into the catch, which replies with the generic
            // sharing error.
            Long scheduleId = Long.parseLong(sch_id);
            // The before-change snapshot is taken before any update, for the audit comparison.
            JSONObject oldData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
            String action = request.getParameter("action");
            Long techId = Long.parseLong(request.getParameter("techId"));
            Long techType = Long.parseLong(request.getParameter("techType"));
            String permission = request.getParameter("permission");
            Boolean isAdvanced = Boolean.parseBoolean(request.getParameter("isAdvanced"));
            // Schedule id "-1" skips the per-schedule authorization check.
            if (!sch_id.equals("-1")) {
                if (!SchedulerUtil.isSchedulerAuthorized(scheduleId, loginId, false, false, null)) {
                    response.setContentType("application/json");
                    // An unauthorized caller gets only {"isAuthorized": false}; no update or audit
                    // happens.
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                    return;
                }
            }
            SchedulerHandler.updateSchedulerPermission(loginId, scheduleId, techId, permission, action, techType);
            writer = response.getWriter();
            if (action.equalsIgnoreCase("remove")) {
                statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated");
                // A removal for techId -1 uses the "for all" wording, matching the -1 id that
                // shareScheduler uses for sharing with everyone.
                if (techId.equals(-1L)) {
                    statusMessage = rb
                            .getString("admp.reports.sche_report.share_scheduler.remove_permission_updated_for_all");
                }
            }
            else {
                statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.permission_updated");
            }
            // The after-change snapshot; automation schedules go to the automation audit handler,
            // others to the scheduler audit handler with the isAdvanced flag.
            JSONObject newData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
            if (AutomationUtil.getAutomationId(scheduleId) != null) {
                AutomationAdminAuditHandler.fillShareAutomationDetails(loginId, newData, oldData, scheduleId, rb);
            }
            else {
                newData.put("isAdvanced", isAdvanced);
                SchedulerAdminAuditHandler.fillShareScheduleDetails(loginId, newData, oldData, scheduleId, rb);
            }
        }
        catch (Exception e) {
            statusMessage = rb
                    .getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
            level = "error";
            e.printStackTrace();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("level", level);
        response.setContentType("application/json");
        // The writer is not yet obtained when the failure happened before the update
        if (writer == null) {
            try {
                writer = response.getWriter();
            }
            catch (Exception e) {
                e.printStackTrace();
                // If the writer cannot be obtained either, nothing is sent.
                return;
            }
        }
        writer.print(jsonObj.toString());
    }

    /**
     * Loads an existing schedule for editing. It requires action 31512 and then the "edit"
     * permission on the schedule. It fills the report input components and turns the stored
     * custom-duration value into readable text.
     */
    public void getScheduledReportDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
            JSONObject retJson = new JSONObject();
            // Failing the action check writes through ClientUtil and returns at once.
            if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))) {
                retJson.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, retJson);
                return;
            }
            // Failing the schedule check writes {"isAuthorized": false} through the same writer as
            // a successful reply.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "edit")) {
                retJson = SchedulerUtil.getScheduledReportDetails(scheduleId, rb, loginId, authObject);
                // Fills the input component data inside retJson in place; the caller relies on
                // retJson itself being changed.
                ReportInputUtil.fillInputComponentsData(retJson);
                JSONObject scheduleDurationObj = retJson.getJSONObject("scheduleDuration");
                // Replaces cusDetailsTxt with display text. A reply without scheduleDuration
                // throws here, is caught, and nothing is written.
                scheduleDurationObj.put("cusDetailsTxt", SchedulerInputsUtil.getTimeStringFromJson(scheduleDurationObj.getString("cusDetailsTxt"), rb));
            }
            else {
                retJson.put("isAuthorized", false);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(retJson);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the defaults for creating a schedule, plus the default storage location as
     * FILE_SERVER_PATH. The authorization check runs before the session is read.
     */
    public void getNewScheduledReportDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject retJson = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))) {
                retJson.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, retJson);
                return;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            String basepath = EnvUtil.getDefaultSchedulerStorageLocation();
            retJson = SchedulerUtil.getNewScheduledReportDetails(rb, loginId, authObject);
            retJson.put("FILE_SERVER_PATH", basepath);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(retJson.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the input configuration for one report when it is added to a schedule.
     * ReportFilterConfig is initialised with a null schedule id so no saved values apply. Reports
     * whose base table is in GENERAL_DETAILS_TABLES also get view options. The input components
     * and their defaults are filled in, and the file name is set to the "%REPORTNAME%"
     * placeholder.
     */
    public void getReportObj(HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            // Content type and writer are set before the work, so an exception leaves a JSON-typed
            // response with an empty body.
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject report = new JSONObject();
            ReportFilterConfig rfConfig = new ReportFilterConfig();
            rfConfig.setRb(rb);
            Long scheduleId = null;
            rfConfig.init(reportId, scheduleId, loginId);
            report = rfConfig.serializeToJsonObject();
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            // The base table name from the report's details row decides whether view-type options
            // apply.
            if (Arrays.asList(SchedulerUtil.GENERAL_DETAILS_TABLES).contains((String) reportRow.get("BASE_TABLE_NAME"))) {
                boolean viewTypeAvailable = false;
                JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportId);
                // A view chooser is offered only when there is more than one option: one option
                // gives false, two give true.
                if (viewOptions.length() > 1) {
                    viewTypeAvailable = true;
                }
                report.put("viewTypeAvailable", viewTypeAvailable);
                report.put("selectedValueType", "admp.reports.group_reports.drop_down.view_type.default_view");
                report.put("groupViewType", "default");
                report.put("viewOptions", viewOptions);
            }
            // The report id is read back from the serialized object rather than the request, so
            // both steps work on the same report.
            ReportInputUtil.fillReportInputs(Integer.valueOf(report.getInt("reportId")), report, rb);
            JSONArray inputComponents = report.getJSONArray("inputComponents");
            // Fills defaults into the inputComponents array in place; it is the same array held
            // inside report.
            ReportInputUtil.fillDefaultConfig(inputComponents, report.getInt("reportId"), rb);
            report.put("reportFileName", "%REPORTNAME%");
            writer.print(report.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes through SchedulerUtil.getCFDetails for the report. A missing isMultipleDomain parses
     * as false.
     */
    public void getCFDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            Boolean isMultipleDomain = Boolean.parseBoolean(request.getParameter("isMultipleDomain"));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(SchedulerUtil.getCFDetails(reportId, isMultipleDomain, rb));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a readable description of a custom recurrence for preview. Only "custom" schedules
     * get a reply; any other repSchedule writes nothing. Optional fields fall back to fixed
     * defaults: repeat type "repdays", interval 1, "date" mode, day 1, week 1 and weekday 1.
     */
    public void getCustomTimeDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String durationJsonStr = request.getParameter("durationJson");
            JSONObject durationJson = new JSONObject(durationJsonStr);
            JSONObject time = new JSONObject();
            JSONArray timeArray = new JSONArray();
            int day = 0;
            int date = 0;
            // dailysel1 and dailysel2 are required; toString then parseInt accepts either a JSON
            // number or a numeric string.
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
            int repInterval = 1;
            Hashtable customProp = new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            String strTime = "";
            if (scheduleType.equalsIgnoreCase("custom")) {
                String startingDate = durationJson.get("startDate").toString();
                String freqType = durationJson.get("frequency").toString();
                String repType = "repdays";
                if (durationJson.has("repeatType")) {
                    repType = durationJson.getString("repeatType");
                }
                // Frequency "repnone" forces the repeat type to "repnone", whatever repeatType
                // says.
                if (freqType.equals("repnone")) {
                    repType = freqType;
                }
                if (durationJson.has("repeatInterval")) {
                    repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
                }
                String monthdaydate = "date";
                if (durationJson.has("monthdaydate")) {
                    monthdaydate = durationJson.get("monthdaydate").toString();
                }
                int monthsel2 = 1;
                if (durationJson.has("monthsel2")) {
                    monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                }
                int weekofmonth = 1;
                if (durationJson.has("weekofmonth")) {
                    weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                }
                int weeklysel2 = 1;
                if (durationJson.has("weeklysel2")) {
                    weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                }
                // "date" keeps a day of the month, "day" keeps a week number and a weekday; any
                // other mode stores neither.
                if (monthdaydate.equalsIgnoreCase("date")) {
                    customProp.put("dayofmonth", monthsel2);
                }
                else if (monthdaydate.equalsIgnoreCase("day")) {
                    customProp.put("weekofmonth", weekofmonth);
                    customProp.put("dayofweek", weeklysel2);
                }
                String selectedDayValues = "";
                String selectedMonthValues = "";
                if (durationJson.has("selectedDayValues")) {
                    selectedDayValues = durationJson.get("selectedDayValues").toString();
                }
                if (durationJson.has("selectedMonthValues")) {
                    selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                }
                customProp.put("monthdaydate", monthdaydate);
                customProp.put("repType", repType);
                customProp.put("skipFrequency", repInterval);
                customProp.put("selectedDays", selectedDayValues);
                customProp.put("selectedMonths", selectedMonthValues);
                customProp.put("startingDate", startingDate);
                // getTimeString builds a structured time object, and getTimeStringFromJson renders
                // it into the localized text sent back.
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes,
                        selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
                strTime = SchedulerInputsUtil.getTimeStringFromJson(time.toString(), rb);
                JSONObject responseObj = new JSONObject().put("timeDetails", strTime);
                ClientUtil.writeJSONResponse(response, responseObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates a standard schedule from the "params" JSON. It requires action 31512,
     * then per-schedule authorization when updating (schedule_id other than "-1"). It drops
     * selected domains the login may not use, then reads mail, storage and duration options and
     * builds a time description for the schedule type. Before saving it validates the storage
     * path, the name's uniqueness and, on create, the license. A successful save is audited, and
     * the reply is messageType plus message.
     */
    public void saveReport(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))) {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            String message = "";
            String messageType = "success";
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // License flag read up front but consulted only when creating.
            String isLicensed = LicenseMgr.getInstance().getLicenseProperty("Scheduler", "Scheduler");
            String params = request.getParameter("params");
            System.out.println(params);
            System.out.println(request.getParameter("selected_reports_detail"));
            JSONObject paramsObj = new JSONObject(params);
            // toString accepts schedule_id as a JSON number or string; "-1" means create.
            String sch_id = (paramsObj.get("schedule_id")).toString();
            if (!sch_id.equals("-1")) {
                if (!SchedulerUtil.isSchedulerAuthorized(Long.parseLong(sch_id), loginId, true, true, null)) {
                    response.setContentType("application/json");
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                    return;
                }
            }
            String operation = "Update";
            if (sch_id.equals("-1")) {
                operation = "Create";
            }
            JSONObject domainDetails = paramsObj.getJSONObject("domainParams");
            JSONArray domains = domainDetails.getJSONArray("selectedDomains");
            if (domains != null) {
                // Removes each domain the login lacks action 31512 on. The i-- re-examines the
                // slot the next element shifts into: with [A, B, C] and B refused, C moves to
                // index 1 and is checked next.
                for (int i = 0; i < domains.length(); i++) {
                    if (!ClientAuthorizationUtil.isAuthorized(request, domains.getString(i), new Long(31512))) {
                        domains.remove(i--);
                    }
                }
            }
            // If no permitted domain is left, the reply is an error with isAuthorized false and
            // nothing is saved.
            if (domains.isEmpty()) {
                response.setContentType("application/json");
                JSONObject errorObject = new JSONObject();
                errorObject.put("isAuthorized", false);
                errorObject.put("messageType", "error");
                errorObject.put("message", rb.getString("admp.workflow.error_unauthorized"));
                ClientUtil.writeJSONResponse(response, errorObject);
                return;
            }
            JSONObject domainOUList = domainDetails.getJSONObject("domainVsOUList");
            JSONObject excludedOUList = domainDetails.getJSONObject("domainVsExcludeOUList");
            JSONObject domainVsExcludeChildOU = domainDetails.getJSONObject("domainVsExcludeChildOU");
            String schedulerName = paramsObj.getString("SCHEDULER_NAME");
            String schedulerDesc = paramsObj.getString("description");
            String selectedMailOption = paramsObj.getString("selectedMailOption");
            String mailContent = "";
            String mailSubject = "";
            String mail_ids = "";
            String attachment_type = "";
            String fileServerPath = paramsObj.getString("FILE_SERVER_PATH");
            String formats = paramsObj.optString("formats");
            Boolean DISABLE_MAIL_NOTIFICATION = false;
            Long selectedTemplateId = 0L;
            ArrayList<String> inputList = new ArrayList<String>();
            // With a custom email, the body is sanitized HTML and mailType, when present,
            // overrides enableAttach. Otherwise only the chosen notification template id is kept,
            // defaulting to 0.
            if (selectedMailOption.equalsIgnoreCase("customEmail")) {
                mailContent = CommonUtil.checkAndSanitizeHTML(paramsObj.getString("MAIL_CONTENT"));
                mailSubject = paramsObj.getString("MAIL_SUBJECT");
                mail_ids = paramsObj.getString("NOTIFICATION_MAIL_ID");
                attachment_type = paramsObj.getString("enableAttach");
                if (paramsObj.has("mailType")) {
                    attachment_type = paramsObj.getString("mailType");
                }
                if (paramsObj.has("DISABLE_MAIL_NOTIFICATION")) {
                    DISABLE_MAIL_NOTIFICATION = true;
                }
            }
            else {
                selectedTemplateId = paramsObj.optLong("selectedNotificationTemplateId");
            }
            boolean OVERWRITE_FILES = false;
            // These flags turn on when the key is present at all; its value is not read.
            if (paramsObj.has("OVERWRITE_FILES")) {
                OVERWRITE_FILES = true;
            }
            boolean dontCreateExtraFolder=false;
            if (paramsObj.has("DONT_CREATE_EXTRA_FOLDER")) {
                dontCreateExtraFolder = true;
            }
            // Checked again outside the custom-email branch, so template-based mail can also set
            // this flag.
            if (paramsObj.has("DISABLE_MAIL_NOTIFICATION")) {
                DISABLE_MAIL_NOTIFICATION = true;
            }
            JSONObject durationJson = paramsObj.getJSONObject("durationJson");
            JSONObject time = new JSONObject();
            JSONArray timeArray = new JSONArray();
            int day = 0;
            int date = 0;
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
            int repInterval = 1;
            Hashtable customProp = new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            // The time object maps a resource key to its arguments. Daily gives [hours, minutes],
            // weekly [day key, hours, minutes], monthly [date, hours, minutes] and hourly [hours].
            // An unknown type leaves it empty.
            if (scheduleType.equalsIgnoreCase("daily")) {
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.daily", timeArray);
            }
            else if (scheduleType.equalsIgnoreCase("weekly")) {
                // Index 0 is blank so weeklysel1 values 1 to 7 map to Sunday through Saturday; 2
                // gives the Monday key. A value outside 0 to 7 throws, the outer catch prints it,
                // and no reply is written.
                String[] weekDays = { "", "admp.common.days.sunday", "admp.common.days.monday",
                        "admp.common.days.tuesday", "admp.common.days.wednesday", "admp.common.days.thursday",
                        "admp.common.days.friday", "admp.common.days.saturday" };
                day = Integer.parseInt(durationJson.get("weeklysel1").toString());
                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            }
            else if (scheduleType.equalsIgnoreCase("monthly")) {
                date = Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
            }
            else if (scheduleType.equalsIgnoreCase("hourly")) {
                // Hourly uses only dailysel1.
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each", timeArray);
            }
            else if (scheduleType.equalsIgnoreCase("custom")) {
                String startingDate = durationJson.get("startDate").toString();
                String freqType = durationJson.get("frequency").toString();
                String repType = "repdays";
                if (durationJson.has("repeatType")) {
                    repType = durationJson.getString("repeatType");
                }
                if (freqType.equals("repnone")) {
                    repType = freqType;
                }
                if (durationJson.has("repeatInterval")) {
                    repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
                }
                String monthdaydate = "date";
                if (durationJson.has("monthdaydate")) {
                    monthdaydate = durationJson.get("monthdaydate").toString();
                }
                int monthsel2 = 1;
                if (durationJson.has("monthsel2")) {
                    monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                }
                int weekofmonth = 1;
                if (durationJson.has("weekofmonth")) {
                    weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                }
                int weeklysel2 = 1;
                if (durationJson.has("weeklysel2")) {
                    weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                }
                if (monthdaydate.equalsIgnoreCase("date")) {
                    customProp.put("dayofmonth", monthsel2);
                }
                else if (monthdaydate.equalsIgnoreCase("day")) {
                    customProp.put("weekofmonth", weekofmonth);
                    customProp.put("dayofweek", weeklysel2);
                }
                String selectedDayValues = "";
                String selectedMonthValues = "";
                if (durationJson.has("selectedDayValues")) {
                    selectedDayValues = durationJson.get("selectedDayValues").toString();
                }
                if (durationJson.has("selectedMonthValues")) {
                    selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                }
                customProp.put("monthdaydate", monthdaydate);
                customProp.put("repType", repType);
                customProp.put("skipFrequency", repInterval);
                customProp.put("selectedDays", selectedDayValues);
                customProp.put("selectedMonths", selectedMonthValues);
                customProp.put("startingDate", startingDate);
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes,
                        selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues,
                        rb);
            }
            JSONObject existingSchedulerDetails = new JSONObject();
            // The audit action starts as created and becomes modified on update.
            Integer action = AdminAuditConstants.ACTION_CREATED;
            // The storage path and scheduler name must pass validation before any duplicate,
            // license or save step; failure gives the special-character message.
            if (CommonUtil.isValidStoragePath(fileServerPath, schedulerName)) {
                if (operation.equals("Update")) {
                    action = AdminAuditConstants.ACTION_MODIFIED;
                    // Update duplicate check against this schedule's id; a clash gives the
                    // "already exists" error.
                    if (!(SchedulerInputsUtil.checkForDuplicateSchedulerOnUpdate(Long.valueOf(sch_id), schedulerName))) {
                        // Details are read before updating so the audit can compare the old state
                        // with the submitted one.
                        existingSchedulerDetails = SchedulerUtil.getScheduledReportDetails(Long.valueOf(sch_id), rb,
                                loginId, authObject);
                        // When updateScheduler returns false, no details are saved, the message
                        // stays empty, and messageType stays success.
                        boolean Status = SchedulerHandler.updateScheduler(Long.valueOf(sch_id), schedulerName,
                                scheduleType, hours, minutes, day, date, customProp);
                        if (Status) {
                            SchedulerInputsUtil.addSchedulerDetails(sch_id, schedulerName, schedulerDesc, time,
                                    formats, fileServerPath, attachment_type, mailSubject, mail_ids, mailContent,
                                    OVERWRITE_FILES, DISABLE_MAIL_NOTIFICATION, domains, domainOUList,excludedOUList, domainVsExcludeChildOU, scheduleType, request,
                                    loginId, true, dontCreateExtraFolder, selectedMailOption, selectedTemplateId);
                            message = rb
                                    .getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
                        }
                    }
                    else {
                        messageType = "error";
                        message = rb
                                .getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
                    }
                }
                else {
                    action = AdminAuditConstants.ACTION_CREATED;
                    // Create requires the license property to equal "true", ignoring case.
                    if ("true".equalsIgnoreCase(isLicensed)) {
                        if (!(SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName))) {
                            try {
                                // A schedule restriction is signalled by an exception, whose
                                // message becomes the reply message with type error.
                                SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);
                                // The success text is set before creation; if a later step throws,
                                // the catch replaces it.
                                message = rb
                                        .getString("client.reports.SchedulerAction.successfully_created_the_scheduler");
                                Long schedule_id = SchedulerHandler.createScheduler(schedulerName, scheduleType,
                                        hours, minutes, day, date, "ScheduleSelectedReports", customProp);
                                SchedulerInputsUtil.addSchedulerDetails(schedule_id.toString(), schedulerName,
                                        schedulerDesc, time, formats, fileServerPath, attachment_type, mailSubject,
                                        mail_ids, mailContent, OVERWRITE_FILES, DISABLE_MAIL_NOTIFICATION, domains,
                                        domainOUList,excludedOUList, domainVsExcludeChildOU, scheduleType, request, loginId,
                                        false, dontCreateExtraFolder, selectedMailOption, selectedTemplateId);
                                // sch_id now holds the new id so the audit below refers to the
                                // created schedule.
                                sch_id = schedule_id.toString();
                                // runType "2" starts the new schedule at once on its own
                                // SchedulerExecution thread and marks it PROCESSING. The
                                // "execution started" message is used even when no task instance
                                // id was found.
                                if ((paramsObj.get("runType").toString()).equals("2")) {
                                    Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schedule_id);
                                    Long taskId = SchedulerUtil.getTaskID("ScheduleSelectedReports");
                                    if (taskInstanceId != null) {
                                        SchedulerExecution task = new SchedulerExecution(taskInstanceId, taskId, loginId,
                                                I18NUtil.getDefaultLocale(request), "ScheduleReportThread");
                                        task.start();
                                        SchedulerRunNowObject runNowObject = SchedulerRunNowObject.getInstance();
                                        runNowObject.updateScheduleStatus(loginId, schedule_id, "PROCESSING", "", "");
                                    }
                                    message = rb
                                            .getString("admp.reports.sche_reports.statmsg.new_scheduler_created_successfully_execution_started");
                                }
                            }
                            catch (Exception e) {
                                messageType = "error";
                                message = e.getMessage();
                                e.printStackTrace();
                            }
                        }
                        else {
                            messageType = "error";
                            message = rb
                                    .getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
                        }

                    }
                    else {
                        messageType = "error";
                        message = rb.getString("admp.reports.sche_reports.common.license_error");
                    }
                }
            }
            else {
                messageType = "error";
                message = rb.getString("admp.reports.special_char_validation");
            }
            // Only successful saves are audited. The raw selected_reports_detail parameter is
            // copied into paramsObj first so the audit has it.
            if (messageType.equalsIgnoreCase("success")) {
                paramsObj.put("selected_reports_detail", request.getParameter("selected_reports_detail"));
                SchedulerAdminAuditHandler.fillSchedulerDetails(Long.valueOf(sch_id), loginId, existingSchedulerDetails,
                        paramsObj, action, rb);
            }
            JSONObject responseObj = new JSONObject();
            responseObj.put("messageType", messageType);
            responseObj.put("message", message);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default paging block for a list module: start at row 1, end at the login's default range for
     * that module, and record no rows yet. A default range of 25 gives startIndex 1, toIndex 25
     * and range 25, with totalCount 0 and isNavigate false.
     */
    public JSONObject getPageNavigationData(Long loginId, String moduleName, boolean isMiniNav) throws Exception {
        JSONObject jsonObj = new JSONObject();
        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
        Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
        jsonObj.put("startIndex", 1);
        jsonObj.put("toIndex", range);
        jsonObj.put("rangeList", new JSONArray(rangeList));
        jsonObj.put("range", range);
        jsonObj.put("isMiniNav", isMiniNav);
        jsonObj.put("totalCount", 0);
        jsonObj.put("isNavigate", false);
        return jsonObj;
    }

    /**
     * Builds the column layout and paging defaults for the scheduler list page, with one tab per
     * scheduler kind the login may use. Actual rows come later from listSchedulesRows. The
     * standard tab writes cols, pageNavigateData, sortCol and sortingOrder; the advanced tab
     * writes Advrep, pageNavigateDatas, sortCols and sortingOrders, so both fit in one reply.
     */
    public void listSchedules(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The page opens if the login has action 31512 or action 31513.
            if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))
                    && !ClientAuthorizationUtil.isAuthorized(request, new Long(31513))) {
                responseObj.put("isAuthorized", false);
            }
            else {
                responseObj.put("isAuthorized", true);
                // tabIds, tabNames and actionIds are matched by index, so all three arrays must
                // keep the same order.
                String[] tabIds = { "Schedule", "Advschedule" };
                String[] tabNames = {
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduler"),
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduler") };
                Long[] actionIds = { new Long(31512), DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID };
                JSONArray tablist = new JSONArray();
                for (int j = 0; j < tabIds.length; j++) {
                    JSONObject tab = new JSONObject();
                    String tabId = tabIds[j];
                    tab.put("tabId", tabId);
                    tab.put("tabName", tabNames[j]);
                    if (tabId.equalsIgnoreCase("Schedule")) {
                        // continue skips the tablist.put at the end of the loop, so a tab the
                        // login may not use is left out of tablist entirely.
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        JSONArray cols = new JSONArray();
                        JSONObject col = new JSONObject();
                        responseObj.put("isScheduleAuthorized", true);
                        responseObj.put("resultList", new JSONArray());
                        // The login's own saved view is used when there is one, otherwise the
                        // module default.
                        Long cvId = ColumnConfiguration.getCVId("VIEWSCHEDULER", loginId);
                        if (cvId == null) {
                            cvId = ColumnConfiguration.getDefaultCvId("VIEWSCHEDULER");
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
                        // Column order is fixed: actions, SCHEDULER_NAME, the view's configured
                        // columns, then runNow.
                        col.put("columnName", "actions");
                        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
                        col.put("colWidth", "120px");
                        cols.put(col);
                        String remColWidth = "180px";
                        col = new JSONObject();
                        col.put("columnName", "SCHEDULER_NAME");
                        col.put("columnDispName",
                                rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
                        col.put("colWidth", remColWidth);
                        col.put("IS_SORT", true);
                        col.put("SHOW_SEARCH", true);
                        cols.put(col);
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", remColWidth);
                            // Free-text search is enabled only for these configured columns,
                            // besides SCHEDULER_NAME.
                            if (columnName.equals("DESCRIPTION") || columnName.equals("EMAIL_Address")) {
                                col.put("SHOW_SEARCH", true);
                            }
                            if (columnName.equals("DOMAIN_NAME")) {
                                // The domain column gets a drop-down filter: a blank "select
                                // domain" entry first, then each domain. The admin login also gets
                                // an "all domains" entry appended, so two domains give three
                                // entries for others and four for the admin.
                                ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
                                if (loginId.longValue() == CommonUtil.ADMIN_LOGIN_ID) {
                                    domainList
                                            .add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                                }
                                col.put("linkResultView", "listView");
                                col.put("isMoreLink", true);
                                col.put("SHOW_SEARCH", true);
                                JSONArray searchArr = new JSONArray();
                                for (int index = 0; index < domainList.size() + 1; index++) {
                                    JSONObject searchObj = new JSONObject();
                                    if (index == 0) {
                                        searchObj.put("value", "");
                                        searchObj.put(
                                                "label",
                                                rb
                                                        .getString("admp.reports.common.reportinput.select_domain"));
                                    }
                                    else {
                                        searchObj.put("value", ((String) domainList.get(index - 1)));
                                        searchObj.put("label", ((String) domainList.get(index - 1)));
                                    }
                                    searchArr.put(searchObj);
                                }
                                col.put("SEARCH_VALUES", searchArr);
                            }
                            // Login column search opens popup "17" through the "Popup_1" handlers.
                            if (columnName.equals("LOGIN_ID")) {
                                col.put("SHOW_SEARCH", true);
                                col.put("POPUP_ID", "17");
                                col.put("POPUP_SL", "Popup_1");
                                col.put("POPUP_USL", "Popup_1");
                            }
                            cols.put(col);
                        }
                        col = new JSONObject();
                        col.put("columnName", "runNow");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        col.put("colWidth", remColWidth);
                        col.put("isRunNow", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        cols.put(col);
                        responseObj.put("cols", cols);
                        responseObj.put("pageNavigateData", getPageNavigationData(loginId, "ScheduleReports", false));
                        responseObj.put("DetailsPageNavigateData", getPageNavigationData(loginId,
                                "ScheduleReportsDetails", false));
                        responseObj.put("sortCol", "SCHEDULE_ID");
                        responseObj.put("sortingOrder", true);
                        Properties prop = MailServerUtil.getMailProps();
                        String mailserver = (String) prop.get("MAIL_SERVER");
                        // "mailserver" in the reply is the boolean from
                        // MailHandler.isMailConfigured, not the server name.
                        boolean isMailConfigured = MailHandler.isMailConfigured();
                        responseObj.put("mailserver", isMailConfigured);
                    }
                    else if (tabId.equalsIgnoreCase("Advschedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        // The advanced tab uses "VIEWADVSCHEDULER" views and keys with a trailing
                        // "s" or "Advrep" so it does not overwrite the standard tab's fields.
                        JSONArray Advrep = new JSONArray();
                        JSONObject col = new JSONObject();
                        responseObj.put("isAdvScheduleAuthorized", true);
                        responseObj.put("resultLists", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER", loginId);
                        if (cvId == null) {
                            cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
                        col.put("columnName", "actions");
                        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
                        col.put("colWidth", "100px");
                        Advrep.put(col);
                        String remColWidth = "180px";
                        col = new JSONObject();
                        col.put("columnName", "SCHEDULER_NAME");
                        col.put("columnDispName", rb
                                .getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
                        col.put("colWidth", remColWidth);
                        col.put("IS_SORT", true);
                        col.put("SHOW_SEARCH", true);
                        Advrep.put(col);
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", remColWidth);
                            if (columnName.equals("DESCRIPTION") || columnName.equals("EMAIL_Address")) {
                                col.put("SHOW_SEARCH", true);
                            }
                            if (columnName.equals("DOMAIN_NAME")) {
                                ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
                                if (loginId.longValue() == CommonUtil.ADMIN_LOGIN_ID) {
                                    domainList
                                            .add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                                }
                                col.put("linkResultView", "listView");
                                col.put("isMoreLink", true);
                                col.put("SHOW_SEARCH", true);
                                JSONArray searchArr = new JSONArray();
                                for (int index = 0; index < domainList.size() + 1; index++) {
                                    JSONObject searchObj = new JSONObject();
                                    if (index == 0) {
                                        searchObj.put("value", "");
                                        searchObj.put(
                                                "label",
                                                rb
                                                        .getString("admp.reports.common.reportinput.select_domain"));
                                    }
                                    else {
                                        searchObj.put("value", ((String) domainList.get(index - 1)));
                                        searchObj.put("label", ((String) domainList.get(index - 1)));
                                    }
                                    searchArr.put(searchObj);
                                }
                                col.put("SEARCH_VALUES", searchArr);
                            }
                            if (columnName.equals("LOGIN_ID")) {
                                col.put("SHOW_SEARCH", true);
                                col.put("POPUP_ID", "17");
                                col.put("POPUP_SL", "Popup_1");
                                col.put("POPUP_USL", "Popup_1");
                            }
                            Advrep.put(col);
                        }
                        col = new JSONObject();
                        col.put("columnName", "runNow");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        col.put("colWidth", remColWidth);
                        col.put("isRunNow", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        Advrep.put(col);
                        responseObj.put("Advrep", Advrep);
                        JSONObject jsonObj = new JSONObject();
                        // The range choices come from the "ScheduleReports" module while the
                        // default range is the login's "AdvScheduleReports" setting.
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("AdvScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        responseObj.put("pageNavigateDatas", jsonObj);
                        // Standard schedules sort on SCHEDULE_ID with sortingOrder true; advanced
                        // ones on CREATED_TIME with false.
                        responseObj.put("sortCols", "CREATED_TIME");
                        responseObj.put("sortingOrders", false);
                        Properties prop = MailServerUtil.getMailProps();
                        String mailserver = (String) prop.get("MAIL_SERVER");
                        boolean isMailConfigured = MailHandler.isMailConfigured();
                        responseObj.put("mailserver", isMailConfigured);
                    }
                    tablist.put(tab);
                }
                responseObj.put("tablist", tablist);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of standard scheduler rows for the layout sent by listSchedules. The same
     * per-login or default view supplies the columns, and the "params" JSON is passed to
     * SchedulerInputsUtil.getSchedulerList. Without action 31512 the reply is an empty JSON
     * object.
     */
    public void listSchedulesRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            if (ClientAuthorizationUtil.isAuthorized(request, new Long(31512))) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Long cvId = ColumnConfiguration.getCVId("VIEWSCHEDULER", loginId);
                if (cvId == null) {
                    cvId = ColumnConfiguration.getDefaultCvId("VIEWSCHEDULER");
                }
                ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
                JSONObject reqParams = new JSONObject(request.getParameter("params"));
                responseObj = SchedulerInputsUtil.getSchedulerList(reqParams, viewColumnList, loginId, rb);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the history page layout in the same two-tab shape as listSchedules. It uses header
     * columns from the "SCHEDULERHISTORY" or "ADVSCHEDULERHISTORY" views, falling back to view ids
     * 22 and 32 when the login has none. Both tabs sort on SCHEDULE_START_TIME with false.
     */
    public void listSchHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))
                    && !ClientAuthorizationUtil.isAuthorized(request, new Long(31513))) {
                responseObj.put("isAuthorized", false);
            }
            else {
                responseObj.put("isAuthorized", true);
                String[] tabIds = { "Schedule", "Advschedule" };
                String[] tabNames = {
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduler"),
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduler") };
                Long[] actionIds = { new Long(31512), DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID };

                JSONArray tablist = new JSONArray();
                for (int j = 0; j < tabIds.length; j++) {
                    JSONObject tab = new JSONObject();
                    String tabId = tabIds[j];
                    tab.put("tabId", tabId);
                    tab.put("tabName", tabNames[j]);
                    if (tabId.equalsIgnoreCase("Schedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        responseObj.put("isScheduleAuthorized", true);
                        responseObj.put("resultList", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("SCHEDULERHISTORY", loginId);
                        if (cvId == null) {
                            cvId = 22L;
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
                        // colWidth is the number of columns, an integer, not a CSS width: six
                        // columns give 6 on each column.
                        int colWidth = (viewColumnList.size());
                        JSONArray cols = new JSONArray();
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            JSONObject col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", colWidth);
                            // Report details cells carry file markup, so they are flagged for file
                            // rendering and excluded from escaping.
                            if (columnName.equals("REPORT_DETAILS")) {
                                col.put("EXCLUDE_ESCAPE_HANDLE", true);
                                col.put("FILE_DETAILS", true);
                            }
                            cols.put(col);
                        }
                        responseObj.put("cols", cols);
                        JSONObject jsonObj = new JSONObject();
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        responseObj.put("pageNavigateData", jsonObj);
                        responseObj.put("DetailsPageNavigateData", getPageNavigationData(loginId,
                                "ScheduleReportsDetails", false));
                        responseObj.put("sortCol", "SCHEDULE_START_TIME");
                        responseObj.put("sortingOrder", false);
                    }
                    else if (tabId.equalsIgnoreCase("Advschedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        responseObj.put("isAdvScheduleAuthorized", true);
                        responseObj.put("resultLists", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY", loginId);
                        if (cvId == null) {
                            cvId = 32L;
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
                        int colWidth = (viewColumnList.size());
                        JSONArray cols = new JSONArray();
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            JSONObject col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", colWidth);
                            if (columnName.equals("REPORT_DETAILS")) {
                                col.put("EXCLUDE_ESCAPE_HANDLE", true);
                                col.put("FILE_DETAILS", true);
                            }
                            cols.put(col);
                        }
                        responseObj.put("Advrep", cols);
                        JSONObject jsonObj = new JSONObject();
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("AdvScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        responseObj.put("pageNavigateDatas", jsonObj);
                        responseObj.put("sortCols", "SCHEDULE_START_TIME");
                        responseObj.put("sortingOrders", false);
                    }
                    tablist.put(tab);
                }
                responseObj.put("tablist", tablist);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of standard history rows, using the login's "SCHEDULERHISTORY" view or view
     * 22. It passes both the header columns and the full column list to
     * SchedulerInputsUtil.getSchedulerHistoryList along with the "params" JSON.
     */
    public void listSchHistoryRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long cvId = ColumnConfiguration.getCVId("SCHEDULERHISTORY", loginId);
            if (cvId == null) {
                cvId = 22L;
            }
            ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            JSONObject responseObj = SchedulerInputsUtil.getSchedulerHistoryList(reqParams, viewColumnList,
                    totalColumnList, loginId, rb);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips a run's report files at the requested location and replies {"Status": 1, "File": name}
     * when the zip exists afterwards, or Status 0 otherwise. The location must lie inside, or be
     * the folder holding, one of the files recorded for run "id" of this login. UNC locations go
     * through SMB calls and others through java.io and ZipUtility.
     */
    public void detailsArchiveDownload(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = (String) session.getAttribute("DOMAIN_NAME");
            String location = request.getParameter("location");
			// A location starting with "//" is tried as a UNC path with backslashes and turned
			// back to forward slashes if that form is not valid.
			if (location.startsWith("//")) {
				location=location.replace("/", "\\");
				if(!SmbjUtil.isValidUNCPath(location,true)) {
				    location=location.replace("\\", "/");
				}

			}
            // The name carries a timestamp to the second with dots instead of colons, following
            // "admp-reports_yyyy-MM-dd HH.mm.ss.zip", so each request in a new second gets a new
            // name.
            String schedulerZipFileName = "admp-reports_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Long(Calendar.getInstance().getTimeInMillis())) + ".zip";
            JSONObject statusObj = new JSONObject();
            statusObj.put("Status", 0);
            // The name is joined to location with no separator added, so location must already end
            // with one; '/' is then mapped to the platform separator.
            String path = (location + schedulerZipFileName).replace("/", File.separator);
            HashSet<String> types = new HashSet<String>(Arrays.asList("PDF", "HTML", "XLSX","CSV","CSVDE"));
            // isInRunFolder checks the location against the run's recorded files before anything
            // is read or written.
            if (!path.equals("") && path != null && isInRunFolder(location, SchedulerUtil.getFileList(request.getParameter("id"), loginId))) {
                if(SmbjUtil.isValidUNCPath(location,true)) {
                    // A null handle here means no zip with this name exists yet at the location.
                    com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(location, schedulerZipFileName,false,false);
                    if (smbFile == null) {
                        JSONArray fileList = SmbjUtil.getSmbFilesInFolder(location, new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV",  "CSVDE")));
                        ArrayList<String> files = new ArrayList<>();
                        String id = request.getParameter("id");
                        files = SchedulerUtil.getFileList(id, loginId);
                        // If the run recorded files and the location is a directory, the recorded
                        // list is replaced by every file of an allowed type in that folder.
                        if (files != null && SmbjUtil.isDirectory(location,null)) {
                            files = new ArrayList<>();
                            for (int i = 0; i < fileList.length(); i++) {
                                String fileName = fileList.getJSONObject(i).getString("Link");
                                String ext = SmbjUtil.getFileExtension(fileName);
                                if (types.contains(ext.toUpperCase())) {
                                    files.add(location + (location.endsWith("\\") ? "" : "\\") + fileName);
                                }
                            }
                        }
                        if (files !=null && files.size() > 0) {
                            // After zipping, the file is looked up again, and success is reported
                            // only if it is now present.
                            SmbjUtil.makeZipwithSmb(location, "", files, null, schedulerZipFileName);
                            smbFile = SmbjUtil.getSmbJFile(location, schedulerZipFileName, false, false);
                            if (smbFile != null) {
                                statusObj.put("Status", 1);
                                statusObj.put("File", schedulerZipFileName);
                            }
                        }
                    }
                    else {
                        statusObj.put("Status", 1);
                        statusObj.put("File", schedulerZipFileName);
                    }
                    // Whichever lookup produced the handle, it is closed before replying.
                    if (smbFile != null) {
                        smbFile.close();
                    }
                }
				else {
					File file = new File(path);
					if (!file.exists()) {
						// The last character of location, assumed to be its trailing separator, is
						// dropped to get the folder: "C:/out/run/" becomes "C:\out\run" on
						// Windows.
						String pathname = location.replace("/", File.separator).substring(0, location.length() - 1);
						File Parent = new File(pathname);
						File[] listFiles = Parent.listFiles();
						if (listFiles != null) {
							ArrayList<String> files = new ArrayList<>();
							String id = request.getParameter("id");
							files = SchedulerUtil.getFileList(id,loginId);
							// When the first recorded entry is a directory, the allowed-type files
							// found in the folder are zipped; otherwise the recorded file paths
							// are zipped as stored.
							if (files != null && !files.isEmpty() && new File(files.get(0)).isDirectory()) {
								files=new ArrayList<>();
								for (int i = 0; i < listFiles.length; i++) {
									String ext = FileManager.getFileExtension(listFiles[i]);
									if (types.contains(ext.toUpperCase())) {
										files.add(pathname + File.separator + listFiles[i].getName());
									}
								}
							}
							if (files != null && files.size() > 0) {
								// Builds the zip in the folder, then checks that it exists as a
								// regular file before reporting success.
								ZipUtility.makeZip(pathname, "", files, null, schedulerZipFileName);
								file = new File(pathname + File.separator + schedulerZipFileName);
								if (file.exists() && file.isFile()) {
									statusObj.put("Status", 1);
									statusObj.put("File", schedulerZipFileName);
								}
							}
						}

					}
					else {
						statusObj.put("Status", 1);
						statusObj.put("File", schedulerZipFileName);
					}
				}
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the location is the run's folder or lies in it, or is the folder that holds the run's files. */
    private static boolean isInRunFolder(String location, ArrayList<String> runFiles) {
        // normalize resolves "." and ".." first, so "run/../other" cannot pass as lying inside
        // "run". Backslashes become '/' so Windows-style paths split into the same name elements
        // on any platform.
        Path place = Paths.get(location.replace("\\", "/")).normalize();
        // A null list is treated as no recorded files, so the result is false.
        for (int i = 0; runFiles != null && i < runFiles.size(); i++) {
            Path run = Paths.get(runFiles.get(i).replace("\\", "/")).normalize();
            // Path.startsWith compares whole name elements: with run file "/d/run/a.pdf", location
            // "/d/run" matches as its parent, while "/d/run2" matches neither test.
            if (place.startsWith(run) || place.equals(run.getParent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables a schedule according to its current state and audits the action.
     * isEnabled "true" means it is on now, so the action is Disable. Disable passes code 4 to
     * enableDisableScheduler. Enable passes code 3, but only when the schedule is not an Office
     * 365 advanced schedule and is either a default schedule or allowed by
     * isSchedulerModuleLicensed. The reply is statusCode (0 or 1) plus statusMessage.
     */
    public void changeSchedulerStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String scheduleId = request.getParameter("scheduleId");
            // The task id is looked up from the schedule id before the permission check; a
            // non-numeric id throws into the catch and nothing is written.
            Long taskId = SchedulerUtil.getTaskIDFromSchedulerID(Long.valueOf(scheduleId));
            String isEnabled = request.getParameter("isEnabled");
            String action = isEnabled.equals("true") ? "Disable" : "Enable";
            String isAdvanced = request.getParameter("isAdvanced");
            JSONObject statusObj = new JSONObject();
            // The action name itself ("Disable" or "Enable") is the permission checked.
            if (SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(scheduleId), loginId, action)) {
                Integer actionId = AdminAuditConstants.ACTION_DISABLED;
                if (action.equalsIgnoreCase("Disable")) {
                    actionId = AdminAuditConstants.ACTION_DISABLED;
                    SchedulerHandler.enableDisableScheduler(Long.valueOf(scheduleId), taskId, 4);
                    statusObj.put("statusCode", 0);
                    statusObj.put("statusMessage", rb
                            .getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
                    // The modified time is stored for the standard or advanced table according to
                    // isAdvanced.
                    SchedulerUtil.updateScheduleModifiedTime(Long.valueOf(scheduleId),
                            Boolean.parseBoolean(isAdvanced));
                }
                else if (action.equalsIgnoreCase("Enable")) {
                    actionId = AdminAuditConstants.ACTION_ENABLED;
                    Long schId = Long.valueOf(scheduleId);
                    Boolean isO365Schedule = Boolean.FALSE;
                    // Marks the schedule as Office 365 when its advanced-scheduler row has a
                    // report id in SchedulerInputsUtil.O365_SCH_REPORT_ID; any matching row is
                    // enough.
                    Criteria advO365Crit = new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"),
                            scheduleId, QueryConstants.EQUAL);
                    advO365Crit = advO365Crit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler", "REPORT_ID"),
                            SchedulerInputsUtil.O365_SCH_REPORT_ID, QueryConstants.IN));
                    DataObject dob = CommonUtil.getPersistence()
                            .get("ADSMAdvancedScheduler", advO365Crit);
                    if(!dob.isEmpty()) {
                        isO365Schedule = Boolean.TRUE;
                    }
                    // Despite its name, a true value here allows enabling.
                    boolean isLicensedExceeded = SchedulerLicenseUtil.isSchedulerModuleLicensed(rb);
                    boolean isDefaultSchedule = SchedulerUtil.isDefaultScheduler(schId);
                    System.out.println("Defaut " + isDefaultSchedule + " islicens " + isLicensedExceeded);
                    // Office 365 schedules are never enabled here. A default schedule is enabled
                    // even when the license check fails.
                    if ((isDefaultSchedule || isLicensedExceeded) && !isO365Schedule) {
                        SchedulerHandler.enableDisableScheduler(schId, taskId, 3);
                        statusObj.put("statusCode", 0);
                        statusObj.put("statusMessage", rb
                                .getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
                        SchedulerUtil.updateScheduleModifiedTime(schId, Boolean.parseBoolean(isAdvanced));
                    }
                    else {
                        String error = "admp.reports.sche_reports.statmsg.error_in_enabling_scheduler_pls_purchase_additional_tech_pack";
                        // For Office 365 schedules the error text depends on whether the login
                        // holds the OMP report action.
                        if(isO365Schedule) {
                                if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.OMP_REPORT_ACTION_ID))
                                {
                                    error="admp.reports.sche_reports.statmsg.error_migrated";
                                }
                                else
                                {
                                    error="admp.reports.sche_reports.statmsg.error_o365_migrated";
                                }
                        }
                        out.log(Level.INFO, "As License Rescrition cant able to enable the scheduler reports. " + isLicensedExceeded);
                        statusObj.put("statusCode", 1);
                        statusObj.put("statusMessage", rb.getString(error));
                    }
                }
                // The audit category is advanced only when isAdvanced is exactly "true". The entry
                // is saved for refused enables too, with the enabled action id.
                Long categoryId = isAdvanced.equals("true") ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID
                        : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, SchedulerUtil
                        .getSchedulerName(Long.valueOf(scheduleId)), actionId, loginId,
                        Long.valueOf(scheduleId), new HashMap());
            }
            else {
                statusObj.put("statusCode", 1);
                statusObj.put("statusMessage", rb
                        .getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion"));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a schedule when the "Delete" action is allowed for this login, audits it under the
     * standard or advanced category, and marks the run state completed in the automation instance
     * of SchedulerRunNowObject. Refusal replies with statusCode 1 and changes nothing.
     */
    public void deleteScheduler(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject statusObj = new JSONObject();
            String isAdvanced = request.getParameter("isAdvanced");
            if (SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(request.getParameter("scheduleId")), loginId,
                    "Delete")) {
                Long scheduleId = Long.valueOf(request.getParameter("scheduleId"));
                // The name is read before deleting, while the schedule still exists, because the
                // audit entry needs it.
                String scheduleName = SchedulerUtil.getSchedulerName(scheduleId);
                SchedulerHandler.deleteScheduler(scheduleId, null);
                Long categoryId = isAdvanced.equals("true") ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID
                        : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, scheduleName,
                        AdminAuditConstants.ACTION_DELETED, loginId, scheduleId, new HashMap());
                // getInstanceForAutomation, not getInstance, is the run-state holder used here.
                SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
                runNowObj.setCompletedStatusForDeletedSchedule(Long.valueOf(request.getParameter("scheduleId")));
                statusObj.put("statusCode", 0);
                statusObj.put("statusMessage", rb
                        .getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted"));
            }
            else {
                statusObj.put("statusCode", 1);
                statusObj.put("statusMessage", rb
                        .getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion"));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a schedule under a new name and audits the copy with the new schedule's details. The
     * reply starts as success (statusCode 0) and is switched to 1 with a message on each failure.
     * The order is: schedule restriction check, authorization on the source, duplicate-name check,
     * then copy.
     */
    public void copyScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        String statusMessage = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            statusObj.put("statusCode", 0);
            statusMessage = rb.getString("admp.domain_settings.common.statmsg.success");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // Runs before authorization. A restriction throws, and its message becomes the reply
            // text with statusCode 1.
            SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);
            if (!SchedulerUtil.isSchedulerAuthorized(Long.valueOf(request.getParameter("schedule_id")), loginId, false, false, null)) {
                statusObj.put("statusCode", 1);
                statusMessage = rb.getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion");
            }
            else if (!(SchedulerInputsUtil.checkForDuplicateScheduler(request.getParameter("scheduleName")))) {
                // "AD Reports" is passed unchanged to the copy call together with the new name and
                // the acting login.
                Long newScheduleId = SchedulerHandler.copyScheduler(Long.valueOf(request
                        .getParameter("schedule_id")), request.getParameter("scheduleName"), loginId,
                        "AD Reports");
                JSONObject existingSchedulerDetails = SchedulerUtil.getScheduledReportDetails(newScheduleId, rb,
                        loginId, authObject);
                SchedulerAdminAuditHandler.fillCopySchedulerDetails(loginId, AdminAuditConstants.ACTION_COPIED,
                        existingSchedulerDetails, rb);
            }
            else {
                statusObj.put("statusCode", 1);
                statusMessage = rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            statusObj.put("statusCode", 1);
            statusMessage = e.getMessage();
        }
        statusObj.put("statusMessage", statusMessage);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(statusObj.toString());
        writer.close();

    }

    /**
     * Finds logins and delegated groups matching a search text, for the sharing dialog. Logins
     * must have an authorized role equal to the "Administrator" role id, and the built-in admin
     * and the schedule's owner are excluded. Results are label/value pairs under resultantUsers
     * and resultantGroups. On an exception the reply may lack these keys.
     */
    public void showSearchResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        try {
            String params = request.getParameter("params");
            JSONObject json = new JSONObject(params);
            String searchPattern = json.getString("searchPattern");
            Long schedulerOwner = Long.parseLong(json.get("schedulerOwner").toString());
            Long administratorRoleId = TechnicianHandler.getRoleId("Administrator");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaUserTable = Table.getTable("AaaUser");
            SelectQuery query = new SelectQueryImpl(aaaLoginTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // AaaLogin is joined to its account and user rows with inner joins, and the account to
            // its role through a left join. The role criterion below still requires a matching
            // role row.
            Join join = new Join(aaaLoginTable, aaaAccountTable, new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(aaaLoginTable, aaaUserTable, new String[] { "USER_ID" }, new String[] { "USER_ID" },
                    Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaAuthorizedRoleTable, new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),
                    administratorRoleId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
                    new Long[] { CommonUtil.ADMIN_LOGIN_ID, schedulerOwner }, QueryConstants.NOT_IN));
            // A non-empty text is wrapped as "*text*" and matched with LIKE against login name,
            // full, first, last and display name, and email. Empty text adds no filter.
            if (!searchPattern.equals("")) {
                searchPattern = "*" + searchPattern + "*";
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchPattern,
                        QueryConstants.LIKE, false);
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"),
                        searchPattern, QueryConstants.LIKE, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),
                        searchPattern, QueryConstants.LIKE, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "LAST_NAME"),
                        searchPattern, QueryConstants.LIKE, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "DISPLAY_NAME"),
                        searchPattern, QueryConstants.LIKE, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "EMAIL_ADDRESS"),
                        searchPattern, QueryConstants.LIKE, false));
                criteria = criteria.and(searchCrit);
            }
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            JSONArray usersArr = new JSONArray();
            JSONArray groupsArr = new JSONArray();
            if (!dataObj.isEmpty()) {
                Iterator iter = dataObj.getRows("AaaLogin");
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    JSONObject curJson = new JSONObject();
                    // Labels read "DOMAIN\NAME". Values carry a "User_" or "Group_" prefix so the
                    // client can tell the two kinds apart in one list.
                    curJson.put("label", r.get("DOMAINNAME") + "\\" + r.get("NAME"));
                    curJson.put("value", "User_" + r.get("LOGIN_ID"));
                    usersArr.put(curJson);
                }
            }
            // The group lookup gets the same pattern, already wrapped in asterisks when non-empty,
            // or an empty string.
            ArrayList<Properties> groupHDTDetails = ADMPGroupDelegationUtil.getDelegatedGroupDetails(null, searchPattern);
            for(int i = 0; i < groupHDTDetails.size(); i++)
            {
                Properties props = groupHDTDetails.get(i);
                JSONObject curJson = new JSONObject();
                Long groupId = (Long)props.get("GROUP_ID");
                String groupName = (String)props.get("GROUP_NAME");
                String domainName = (String)props.get("DOMAIN_NAME");
                curJson.put("label", domainName + "\\" + groupName);
                curJson.put("value", "Group_" + String.valueOf(groupId));
                groupsArr.put(curJson);
            }

            statusObj.put("resultantUsers", usersArr);
            statusObj.put("resultantGroups", groupsArr);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(statusObj.toString());
        writer.close();
    }

    /**
     * Returns who a schedule or custom report is shared with. An empty scheduleId means a custom
     * report identified by reportId. Viewing a report's sharing needs the custom report management
     * action and either creator rights or full permission; viewing a schedule's sharing needs any
     * one of three scheduler or automation actions. Refusal sets isAuthorized to boolean false in
     * the report case and to the string "false" in the schedule case.
     */
    public void getSharedTo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (request.getParameter("scheduleId").equalsIgnoreCase("")) {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
                if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)
                        || (!loginId.equals(createdBy) && !CustomReportUtil.hasFullPermission(reportId, loginId))) {
                    json.put("isAuthorized", false);
                    json
                            .put(
                                    "statusMessage",
                                    rb
                                            .getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
                    json.put("status", "error");
                }
                else {
                    JSONObject searchParams = new JSONObject(request.getParameter("searchParams"));
                    json = CustomReportHandler.getSharedCRTechnicians(reportId, searchParams, loginId);
                }
            }
            else {
                Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
                // Any one of the standard scheduler, advanced scheduler or automation management
                // actions is enough.
                if (!ClientAuthorizationUtil.isAuthorized(request, new Long(31512))
                        && !ClientAuthorizationUtil.isAuthorized(request,
                                DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)
                        && !ClientAuthorizationUtil.isAuthorized(request,
                                AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
                    json.put("isAuthorized", "false");
                }
                else {
                    JSONObject searchParams = new JSONObject(request.getParameter("searchParams"));
                    json = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, searchParams);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(json.toString());
        writer.close();
    }

    /**
     * Sends a test mail with no attachments to the comma-separated "mailids" and audits it in the
     * notification history under "ALL DOMAINS". The reply's message is a resource key, not
     * translated text; messageType is "success" only for the successfully-sent key.
     */
    public void sendTestMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject jsonObj = new JSONObject();
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String acKnowledge;
            String mailIds = request.getParameter("mailids");
            ArrayList<String> mailIdList = new ArrayList<String>();
            // StringTokenizer splits on commas only and skips empty tokens, so "a,,b" gives two
            // ids and "a, b" keeps the leading space in " b".
            StringTokenizer token = new StringTokenizer(mailIds, ",");
            while (token.hasMoreElements()) {
                String s = (String) token.nextElement();
                mailIdList.add(s);
            }
            Map<String, String> mailStatusMap = SendMailAPI.sendAttachedMail(mailIdList, null, null, null, rb, null, null, null, loginId);
            // A missing or empty STATUS falls back to the sending-failed key, which yields an
            // error reply.
            acKnowledge = StringUtils.defaultIfEmpty(mailStatusMap.get("STATUS"),
                    "admp.reports.schedule_report.statmsg.sending_failed");
            if (acKnowledge.equals("admp.reports.schedule_report.statmsg.successfully_sent")) {
                jsonObj.put("messageType", "success");
            }
            else {
                jsonObj.put("messageType", "error");
            }
            jsonObj.put("message", acKnowledge);
            String source = "admp.admin.server_setting.test_mail";
            String templateName = "admp.reports.sched_reports.sch_create.test_mail";
            NotificationHistoryAuditUtil.auditNotificationHistory(templateName,
                    NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId.longValue(),
                    "ALL DOMAINS", source, mailStatusMap, mailIdList);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
