/*
 * Scheduled task that runs a fixed sequence of cleanup routines over database tables, history,
 * archive logs, temporary files, queues, result data and auth tokens. It then runs the extension
 * framework's daily cleanup with the same task context. Steps run one after another on the calling
 * thread with no exception handling here, so an exception from any step skips every later step,
 * including the extension cleanup.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.extensions.onprem.scheduler.ExtensionDailyCleanupTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpTask implements Task
{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	 public void executeTask (TaskContext taskcontext) throws TaskExecutionException
	 {
		
		 reportLogger.log(Level.INFO,"Scheduling the CleanUp Scheduler Task.....");
		 System.out.println(" TASK getScheduleID : " + taskcontext.getScheduleID() + ", for the Task ID :  " + taskcontext.getTaskID());
		 // Archives are unmounted before any table cleanup, the same first step AuditArchiveTask
		 // takes.
		 CleanUpUtil.unMountArchivesPPM();
		 // Some routines take the task context; the rest take no input.
		 CleanUpUtil.cleanDynamicTables(taskcontext);
		 CleanUpUtil.cleanUpOldDetails(taskcontext);
		 CleanUpUtil.cleanUpScheduleHistory();
		 CleanUpUtil.cleapUpAutomationHCMReport();
		 CleanUpUtil.cleanUpAdvScheduleHistory();
		 CleanUpUtil.cleanUpArchiveLogsData();
		 CleanUpUtil.cleanUpTemporaryFilesData();
		 CleanUpUtil.cleanUpMiscellaneousFilesData();
		 CleanUpUtil.cleanAuthtokenHistoryData();
		 CleanUpUtil.cleanUpObjectDetails(taskcontext);
		 CleanUpUtil.cleanSearchSIDTable(taskcontext);
		 CleanUpUtil.checkAndMoveAuditData();
		 	CleanUpUtil.cleanTableDetails();
			 CleanUpUtil.cleanPhotoMgmtData();
		 CleanUpUtil.cleanUpRiskReportTempTables();
		 CleanUpUtil.fsmDataCleanUp();
		 // Queue and result-data cleanup go through their own handlers, outside CleanUpUtil.
		 QueueHandler.getInstance().cleanUp();
		 ResultDataUtil.cleanUp();
		 CleanUpUtil.clearUpPwdResultData();
		 CleanUpUtil.clearUpMigrationGeneratedData();
		 CleanUpUtil.cleanNotificationFolderData();
		 CleanUpUtil.cleanExpiredAuthtokens();
		 CleanUpUtil.cleanOrphanedEntriesFromDB();
		 AutomationUtil.cleanUpAutomationHistory();
		 NotificationHistoryAuditUtil.cleanUpNotificationHistory();
		 CleanUpUtil.cleanUpWebhookHistory();//For Webhook History cleanup
		 CleanUpUtil.cleanUpCustomScriptAudit(); // Remove Custom Script Audit Logs
		 CleanUpUtil.cleanUpCopyGPOHistory(taskcontext);//For CopyGPO cleanup
		 ACCUtil.cleanUpACCHistory();
		 DelayedTaskUtil.weeklyCleanupForDelayedManagementRecords();
		 AutomationUtil.cleanUpPreviewHCMTables();
		 CleanUpUtil.cleanDynamicGroupPreviewTempTables();
		 CleanUpUtil.cleanUpBUMCSVTable();
		 CleanUpUtil.cleanUpImportCSVTable();
		 CleanUpUtil.cleanUpZiaChatHistory(); //No I18N
		 CleanUpUtil.cleanDumpFolder(); //No I18N
		 CleanUpUtil.removeDuplicateEntriesFromWFRuleAssignToData();
		 // Logged before the extension cleanup runs, so this line does not mean that work
		 // finished.
		 reportLogger.log(Level.INFO,"Finished CleanUp of Databases.....");
		 (new ExtensionDailyCleanupTask()).executeTask(taskcontext);
	 }
	 /**
	  * No-op: the sequence cannot be stopped through this method once it has started.
	  */
	 public void stopTask() throws TaskExecutionException
	 {
		
	 }
}
