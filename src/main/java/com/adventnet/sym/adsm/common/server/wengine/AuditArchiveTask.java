/*
 * Scheduled task that archives audit, workflow and orchestration tables once a configured number
 * of days has passed since the last archive, then prunes archives older than a retention period.
 * The table-name groups are joined into ALL_TABLES, which is used when resuming an archive that a
 * cleanup interrupted. TRUNCATED_TABLE_NAMES pairs two long table names with shorter forms.
 * executeTask runs in order: unmount archives, check the interval, finish any cleanup-interrupted
 * archive, resolve and create the archive folder, and resume an interrupted archive there. It then
 * archives audit rows and additional tables and deletes old archives. Every exception ends in one
 * catch that prints it, so a failed step skips all later steps.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditArchiveTask implements Task
{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * The four audit tables, copied first into ALL_TABLES.
     */
    public static String[] AUDIT_TABLES = new String[]
            { "ADSMAuditDetails", "ADSMAuditObjs", "ADSMAuditObjProps", "ADSMAuditAttribs" };
    public static String[] WF_TABLES = new String[]
            {
                    "ADSMRequests",
                    "WFRequestScheduleMapping",
                    "ADSMRequestNotes",
                    "ADSMRequestActionDetails",
                    "ADSMRequestActionInputs",
                    "ADSMWorkFlowResult",
                    "ADSMWorkFlowUserCreation",
                    "ADSMScheduleRequestMap",
                    "WFRequestVsTechnicianMapping",
                    "WFRequestSLAAudit",
                    "WFRequestAssigneeAudit",
                    "WFRequestPriorityAudit",
                    "ADSMRequestDetails",
                    "ADSMRequestWorkflowDetails",
                    "ADSMReqMonitor",
                    "ADSMRequestsToReqMonitorMap",
                    "ADSMReqMonitorTaskSet",
                    "ADSMReqMonitorTask",
                    "ReqMonitorTaskInputToADSMBoard",
                    "ReqMonitorTaskInputDetails",
                    "ReqMonitorTaskMultiInput",
                    "ReqMonitorTaskMultiInputManagerMapping",
                    "ReqMonitorTaskResultDetails",
                    "ReqMonitorTaskResultManagerMapping",
                    "ADSMReqMonitorRemovedTask",
                    "ReqMonitorTaskRemovedGUIDMap",
                    "ReqMonitorTaskRemovedGUID",
                    "ReqMonitorTaskModifiedObjIndex",
                    "ReqMonitorTaskRemovedObjDetail",
                    "ReqMonitorTaskModifidObjDetail",
                    "ReqMonintorTaskTemplateDetails",
                    "ReqMonitorTaskFieldHistory",
                    "ADSMManualRequests",
                    "ManualRaisedToReqMonitorMap",
                    "ManualRaisedToRequestMap",
                    "ADSMAutoRequests",
                    "ADSMAutoRequestStatus",
                    "ADSMAutoRequestStatusErrorDetails",
                    "AutoRaisedToReqMonitorMap",
                    "AutoRaisedToRequestMap",
                    "ReqMonitorTaskCSVImportResult",
                    "ReqExeAdditionalActionDetails",
                    "RequestCVCResultGenerationMap",
                    "ADSMWorkFlowComment",
					"ADSMACCRequestHistory",
                    "ADSMACCRequestStatus",
                    "ADSMACCRequestToObjectDetails",
                    "ReqMonitorTaskACCObjectIDMap",
                    "ReqMonitorTaskACCObjectIDDetails",
                    "ReqMonitorTaskACCObjectIDInputs",
                    "ReqMonitorTaskACCResults",
                 };
    public static String[] WF_LAYOUT_TABLES = new String[]
            {
                    "FcBulkObjectCreationDetails",
                    "FcBulkObjectIndexDetails",
                    "ReqMonitorTaskCSVResultManagerMapping",
                    "FcBulkO365TeamsVals",
                    "FcBulkUserSingleVals",
                    "FcBulkUserMemberOfVals",
                    "FcBulkUserProxyAddressesVals",
                    "FcBulkUserAuthVals",
                    "FcBulkUserUnAuthVals",
                    "FcBulkUserPublicDelegatesVals",
                    "FcBulkUserProtocolSettingsVals",
                    "FcBulkUserCustomScriptVals",
                    "FcBulkUserExchUMPolicyVals",
                    "FcBulkUserSelectedIamAppVals",
                    "FcBulkUserSendAsVals",
                    "FcBulkUserMemberVals",
                    "FcBulkUserCustomAttrVals",
                    "FcBulkUserLyncPinVals",
                    "FcBulkUserAutoReplyVals",
                    "FcRemoteMBProxyAddressesVals",
                    "FcBulkExchOnlineSingleVals",
                    "FcBulkUserManagerVals",
                    "FcBulkUserSelectContainerVals",
                    "FcBulkO365MemberOfVals",
                    "CVConfigurationData",
                    "WFCVCDataSummary",
                    "CVCPermissionData",
                    "CVCFolderSelectionData",
                    "CVCCheckBoxData",
                    "CVCAccessMaskData",
                    "ADSMFolderModificationResult",
                    "ADSMPremissionPreviewResult",
                    "CVCReqModifiedObjIndex",
                    "CVCReqEditActionModifiedDetail",
                    "CVCReqRemovedObjDetails",
                    "ReqAddExeActionModDetails",
                    "FcBulkO365ProxyAddressesVals",
                    "FcBulkUserO365RolesVals",
                    "CVCFolderLevelData",
                    "FcBulkUserO365CustomAttributeVals"

            };
    public static String[] ORCHESTRATION_AUDIT_TABLES = new String[]
            {
                    "ADSMOrchestrationExecutionAudit",
                    "ADSIMExecution",
                    "ADSIMExecutionAudit",
                    "ADSIMExecutionAuditProps"
            };
    /**
     * Sized as the sum of the four group lengths. Static initializers run in source order, so all
     * four arrays are already set here.
     */
    public static String ALL_TABLES[] = new String[AUDIT_TABLES.length + WF_TABLES.length + WF_LAYOUT_TABLES.length + ORCHESTRATION_AUDIT_TABLES.length];
    static
    {
        System.arraycopy(AUDIT_TABLES, 0, ALL_TABLES, 0, AUDIT_TABLES.length);
        System.arraycopy(WF_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length, WF_TABLES.length);
        System.arraycopy(WF_LAYOUT_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length + WF_TABLES.length, WF_LAYOUT_TABLES.length);
        // Each destination offset is the total length of the groups before it, so the groups sit
        // back to back in the order audit, workflow, layout, orchestration, with no gap or
        // overlap.
        System.arraycopy(ORCHESTRATION_AUDIT_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length + WF_TABLES.length + WF_LAYOUT_TABLES.length, ORCHESTRATION_AUDIT_TABLES.length);
    }

    /**
     * Full table name to shortened name for two tables, wrapped unmodifiable so any put throws
     * UnsupportedOperationException.
     */
    public static final Map<String,String> TRUNCATED_TABLE_NAMES;

    static
    {
        Map<String,String> truncatedNames = new HashMap<String,String>();

        truncatedNames.put("ReqMonitorTaskCSVResultManagerMapping", "ReqMonitorTaskCSVResultManagerMap");
        truncatedNames.put("ReqMonitorTaskMultiInputManagerMapping", "ReqMonitorTaskMultiInputManagerMap");
        TRUNCATED_TABLE_NAMES = Collections.unmodifiableMap(truncatedNames);
    }

    public void executeTask (TaskContext taskcontext) throws TaskExecutionException
    {
        reportLogger.log(Level.INFO,"Scheduling the Archive Audit Report Task............");
        Long scheduleId = taskcontext.getScheduleID();
        System.out.println("Schedule ID : "+scheduleId+" Task id : "+taskcontext.getTaskID());
        try
        {
            CleanUpUtil.unMountArchivesPPM();
            String archiveInterval = ADSMPersUtil.getSyMParameter("AUDIT_ARCHIVE_INTERVAL");
            // Days to ms. For example "7" gives 7 * 86400 (int) * 1000L = 604,800,000. A missing
            // or non-numeric value throws NumberFormatException, which the outer catch prints, so
            // nothing runs.
            long archiveIntervalInMillis = (Integer.parseInt(archiveInterval)) * 24 * 60 * 60 * 1000L;

            long lastArchiveTime = MetaTableHandler.getLastArchiveTime("ADSMAuditArchive", "ARCHIVE_TIME");
            long nextArchiveStartTime = lastArchiveTime + archiveIntervalInMillis;
            long currentTime = System.currentTimeMillis();
            // A last archive time of 0 means none is recorded, so the run proceeds at once.
            // Otherwise it proceeds only when now is strictly past last + interval, e.g. last T
            // with 7 days waits until after T + 604,800,000.
            if(lastArchiveTime != 0 && currentTime <= nextArchiveStartTime){
                System.out.println("Audit Archive does not run as the time interval is higher than scheduled time !");
            }else {
                // The false flag goes with the cleanup resume below, which passes no location. The
                // true flag goes with the later resume, which is given the archive folder.
                boolean isCleanupPartialArchiveExists = MetaTableHandler.isPartialArchiveExists(false);
                if (isCleanupPartialArchiveExists) {
                    try {
                        System.out.println("Previous archive interrupted during CleanUP..Resuming archiving audit data..");
                        // The create-table syntax for every group is loaded before the resume.
                        MetaTableHandler.loadCreateTableSyntax(ALL_TABLES);
                        MetaTableHandler.resumePreviousArchive(true, null);
                    } catch (Exception ex) {
                        // Rethrown so the outer catch ends the run before a new archive starts, as
                        // the message warns.
                        throw new Exception("Failed to Complete CleanUP Archive.Loss of data may occur if new archive is initiated", ex);
                    }
                    System.out.println("Successfully Resumed and Completed CleanUp Partial Archive");
                }
                String auditTable = "ADSMAuditDetails";
                // Only printed here; the count is read again after any location-based resume, and
                // that second value decides whether audit data is archived.
                Integer count = MetaTableHandler.getRowsCount(auditTable, null);
                System.out.println("Count of audit table rows : " + count);
                MetaTableHandler.unMountAllAuditArchive();
                String archiveLocation = ADSMPersUtil.getSyMParameter("ARCHIVE_LOCATION");
                if (archiveLocation == null || archiveLocation.equals("")) {
                    String fileDir = new File(System.getProperty("server.home")).getAbsolutePath();
                    // An unset or empty location falls back to an archive folder under the
                    // server.home system property.
                    archiveLocation = fileDir + File.separator + "archive";
                }
                File backupPath = new File(archiveLocation);
                if (!backupPath.exists()) {
                    // The mkdirs result is not checked; the isDirectory and canWrite test that
                    // follows also catches a failed creation.
                    backupPath.mkdirs();
                }
                if (backupPath.isDirectory() && backupPath.canWrite()) {
                    boolean isPartialArchiveExists = MetaTableHandler.isPartialArchiveExists(true);
                    if (isPartialArchiveExists) {
                        System.out.println("Previous archive interrupted..Resuming archiving audit tables..");
                        MetaTableHandler.resumePreviousArchive(false, archiveLocation);
                    }
                    count = MetaTableHandler.getRowsCount(auditTable, null);
                    // Audit data is archived only when rows remain; the additional tables are
                    // archived either way.
                    if (count != 0) {
                        MetaTableHandler.archiveAuditData(archiveLocation);
                    }
                    MetaTableHandler.archiveAdditionalAuditTables(archiveLocation);
                } else {
                    // Archiving is skipped for an unusable folder, but pruning of old archives
                    // below still runs.
                    System.out.println("Error in accessing archive location (" + archiveLocation + ") - Either folder does not exist or access denied ! ");
                }

                //Delete the old archive other than this
                long keepArchiveInMillis = 2 * 365L * 24 * 60 * 60 * 1000L;// Audit 2 years default
                String keepArchivePeriod = ADSMPersUtil.getSyMParameter("ARCHIVE_RETENTION_PERIOD");
                Boolean keepAllArchive = false;
                if (keepArchivePeriod != null) {
                    // The value is in years of 365 days; a non-numeric value throws, and the outer
                    // catch prints it, so pruning is skipped.
                    Long retentionValue = Long.parseLong(keepArchivePeriod);
                    if (retentionValue.equals(0L)) {
                        // 0 means keep every archive; the multiplication below still runs but its
                        // result is unused.
                        keepAllArchive = true;
                    }
                    // For example 3 gives 3 * 365 * 24 * 60 * 60 * 1000L = 94,608,000,000 ms.
                    keepArchiveInMillis = retentionValue * 365 * 24 * 60 * 60 * 1000L;
                }
                if (!keepAllArchive) {
                    // The cutoff is measured from currentTime, taken before archiving began, not
                    // from when archiving finished.
                    long diffTime = currentTime - keepArchiveInMillis;
                    MetaTableHandler.deleteOldArchives(diffTime);
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are printed and the method returns normally, so TaskExecutionException is
            // never thrown from here.
            ex.printStackTrace();
        }
    }
    /**
     * No-op: a running archive cannot be interrupted through this method.
     */
    public void stopTask() throws TaskExecutionException
    {

    }
}
