package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.wengine.AuditArchiveTask;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CleanUpUtil
{
    private static Logger logger = Logger.getLogger(CleanUpUtil.class.getName());

    /**
     * These relative paths are resolved by java.io.File against the process working directory, so
     * they point at sibling folders of that directory; running from another directory changes what
     * gets cleaned.
     */
    public static final String  ARCHIVE_LOGS_PATH                  = "../logs/archive/";
    public static final String  TEMP_PATH                          = "../temp/";
    public static final String  BIN_HS_PATH                        = "../bin/";
    public static final String  PATCH_PATH                         = "../patch/";
    public static final String  AUTOMATION_IMPORTED_CSVS_PATH      = "../audit-data/audit/Robo_Requesters/";
    public static final String  DUMP_FOLDER                        = "../dumps/";
    /**
     * Retention counts for cleanDumpFolder: the newest MAX_HEAP_DUMPS_TO_KEEP heap dumps and
     * newest MAX_THREAD_DUMPS_TO_KEEP thread dumps survive, ordered by last-modified time.
     */
    public static final Integer MAX_HEAP_DUMPS_TO_KEEP    = 2;
    public static final Integer MAX_THREAD_DUMPS_TO_KEEP  = 10;
    public static final String  SMB_UTIL_PATH                      = "../audit-data/SmbJutil/";

    /**
     * Reads the "CleanUpPeriod" input of the running task instance from the task's default inputs
     * and returns it as a day count. Rows belonging to other instance ids or other variable names
     * are skipped. When several rows match, the last one iterated wins. When none match, the
     * result is 7. A non-numeric VARIABLE_VALUE makes Integer.parseInt throw
     * NumberFormatException, which is not caught here and reaches the caller's handler.
     */
    public static int getDefaultDays(TaskContext taskContext)
    {
        int days_count = 7;
        Iterator it = taskContext.getDefaultTaskInputs();
        Long instance_id = taskContext.getID();
        while (it.hasNext())
        {
            Row r = (Row)it.next();
            // Both the instance id and the variable name must match. The casts assume INSTANCE_ID
            // is a Long and VARIABLE_NAME a String in every input row.
            if (((Long)r.get("INSTANCE_ID")).equals(instance_id) && ((String)r.get("VARIABLE_NAME")).equals("CleanUpPeriod"))
            {
                String val = (String)r.get("VARIABLE_VALUE");
                days_count = Integer.parseInt(val);
            }
        }
        return days_count;
    }

    /**
     * Computes one cutoff from the task's clean-up period and applies it to report result rows,
     * search indices and user-creation rows. It also clears tables and ACL rows tied to sessions
     * that no longer exist, deletes closed account sessions, trims the generation details
     * themselves and finally trims older ADExplorer generations. Any exception inside the try ends
     * the remaining steps and is only printed.
     */
    public static void cleanUpObjectDetails(TaskContext taskContext)
    {
        int flag = 0;
        long currentTime = System.currentTimeMillis();
        try
        {
            String tableName = "ADSMObjectGenerationDetails";
            String idColumn = "REPORT_GENERATION_ID";

            int days_count = getDefaultDays(taskContext);

            // The product days_count * 24 * 60 * 60 is computed in int, and the trailing 1000l
            // widens it to long before the last multiply. With the default of 7: 7 * 86400 =
            // 604,800, times 1000 = 604,800,000 ms, so diffTime is the current time minus seven
            // days.
            long days = days_count * 24 * 60 * 60 * 1000l;
            long diffTime = currentTime - days;

            // Must run before queryGen.cleanUpObjectGenerationDetails below. It finds the
            // generation ids to purge by reading ADSMObjectGenerationDetails, so once those rows
            // are deleted their result rows and temp tables can no longer be located.
            cleanUpReportResultTable(tableName, idColumn, diffTime);
            
            // Elastic Search clean-up
            ESUtil.cleanUpESIndices(diffTime);

            
            cleanUpUserCreation(diffTime); //for clearing the old data in ADSMAUNamingAttirbutes and ADSMAUUserCreation
            // These two calls take no cutoff. They work from the set of live session ids and from
            // session status instead of age.
            cleanUpSessionIdBasedTables(); // For clearing DynamicTables Result table
            cleanUpMickeySessionTable();

            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            System.out.println("Data clean up with last " + days_count + " days data left");
            // Removes the generation-detail rows themselves, using the same table, id column and
            // cutoff passed to cleanUpReportResultTable earlier.
            queryGen.cleanUpObjectGenerationDetails(tableName, idColumn, diffTime, "CREATION_TIME");

            // code for ADExplorer deletion
            cleanUpADExplorer();
        }
        catch (Exception e)
        {
            System.out.println("Exception while deleting rows from the reportresult tables");
            e.printStackTrace();
        }
    }

    //For clearing the old data in O365ObjectReportResult

    public static void cleanUpO365ReportResultTable(String tableName, String idColumn, Long diffTime)
    {
        DataObject dataObj = null;
        System.out.println("Cleaning up o365 table details started");
        try
        {
            // Reads every row of the given table selected by a GENERATION_TIME criterion against
            // diffTime and collects their REPORT_GENERATION_IDs. It then issues a single delete on
            // O365ObjectReportResult for all those ids at once, with no chunking, unlike
            // cleanUpReportResultTable.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "GENERATION_TIME"), diffTime, 7);
            sq.setCriteria(crit);
            dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows(tableName);

            ArrayList reportGenerationIds = new ArrayList();
            while (it.hasNext())
            {
                Row r = (Row)it.next();
                Long reportGenerationId = (Long)r.get("REPORT_GENERATION_ID");
                reportGenerationIds.add(reportGenerationId);

            }

            // The delete is fixed to O365ObjectReportResult whatever tableName was passed; only
            // the id source table varies.
            Criteria deleteCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenerationIds.toArray(), 8);

            CommonUtil.getPersistenceNT().delete(deleteCrit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("Cleaning up o365 table details completed");
    }

    /**
     * Purges data for the generations whose CREATION_TIME matches the cutoff criterion. First it
     * gathers report ids, generation ids and the per-report temp table names recorded in
     * TABLENAME. Then it looks up each report's RESULT_TABLE_NAME in ADSMReports. Reports for
     * which ReportHandler.useTableName is false share a result table, and rows are deleted from it
     * by generation id. Reports for which it is true keep one table per generation, and those
     * tables are dropped.
     */
    public static void cleanUpReportResultTable(String tableName, String idColumn, Long diffTime)
    {
        DataObject dataObj = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "CREATION_TIME"), diffTime, 7);
            sq.setCriteria(crit);
            dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows(tableName);

            ArrayList reportIds = new ArrayList();
            ArrayList reportGenerationIds = new ArrayList();
            // Maps REPORT_ID to every TABLENAME seen for it, so several generations of one report
            // can contribute several temp tables to drop.
            Hashtable<Integer, ArrayList<String>> reportIdVstableNameList = new Hashtable<Integer, ArrayList<String>>();
            while (it.hasNext())
            {
                Row r = (Row)it.next();
                Integer reportId = (Integer)r.get("REPORT_ID");
                reportIds.add(reportId);
                Long reportGenerationId = (Long)r.get("REPORT_GENERATION_ID");
                reportGenerationIds.add(reportGenerationId);
                // Rows without a TABLENAME still add their ids to the lists but add nothing to the
                // map.
                if (r.get("TABLENAME") != null)
                {
                    ArrayList<String> tableNameList = reportIdVstableNameList.get(reportId);
                    if (tableNameList == null)
                    {
                        tableNameList = new ArrayList();
                        reportIdVstableNameList.put(reportId, tableNameList);
                    }
                    tableNameList.add((String)r.get("TABLENAME"));
                }
            }
            DataObject resultDataObj = null;
            SelectQuery resultQuery = new SelectQueryImpl(Table.getTable("ADSMReports"));
            resultQuery.addSelectColumn(Column.getColumn("ADSMReports", "REPORT_ID"));
            resultQuery.addSelectColumn(Column.getColumn("ADSMReports", "RESULT_TABLE_NAME"));
            // reportIds may hold the same id many times, once per generation; the set criterion on
            // REPORT_ID returns each ADSMReports row once regardless.
            Criteria resultCrit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportIds.toArray(), 8);
            resultQuery.setCriteria(resultCrit);

            resultDataObj = CommonUtil.getPersistence().get(resultQuery);
            Iterator resultItr = resultDataObj.getRows("ADSMReports");
            ArrayList tableList = new ArrayList();
            while (resultItr.hasNext())
            {
                Row r = (Row)resultItr.next();
                String result_table_name = (String)r.get("RESULT_TABLE_NAME");
                if (!ReportHandler.useTableName(result_table_name))
                {
                    // Several reports can share one result table. tableList makes the deletion run
                    // once per distinct table, since each pass already covers every collected
                    // generation id.
                    if (!tableList.contains(result_table_name))
                    {
                        System.out.println("result_table_name :: " + result_table_name);
                        tableList.add(result_table_name);

                        // Deletes go in slices of at most 1000 ids so no single IN criterion grows
                        // unbounded. With 2,500 ids the slices are [0,1000), [1000,2000) and
                        // [2000,2500), the last cut short by Math.min.
                        int chunk = 1000;
                        Long[] reportGenIdsList = (Long[])reportGenerationIds.toArray(new Long[reportGenerationIds.size()]);

                        Long[] chunkArray = null;
                        for (int i = 0; i < reportGenIdsList.length; i = i + chunk)
                        {
                            chunkArray = Arrays.copyOfRange(reportGenIdsList, i, Math.min(reportGenIdsList.length, i + chunk));
                            // The id slice comes from reportGenIdsList, which holds every
                            // collected generation id, not only those of the current report.
                            Criteria deleteCrit = new Criteria(Column.getColumn(result_table_name, "REPORT_GENERATION_ID"), chunkArray, 8);
                            CommonUtil.getPersistenceNT().delete(deleteCrit);
                        }

                        // Report "40" needs a second pass over the same slices against
                        // ADSMNestedMembersMapping. The comparison uses the string form of
                        // REPORT_ID.
                        if (r.get("REPORT_ID").toString().equals("40"))
                        {
                            for (int i = 0; i < reportGenIdsList.length; i = i + chunk)
                            {
                                chunkArray = Arrays.copyOfRange(reportGenIdsList, i, Math.min(reportGenIdsList.length, i + chunk));
                                Criteria deleteCrit = new Criteria(Column.getColumn("ADSMNestedMembersMapping", "REPORT_GENERATION_ID"), chunkArray, 8);
                                CommonUtil.getPersistenceNT().delete(deleteCrit);
                            }
                        }

                    }
                }
                else
                {
                    // Reports with per-generation tables have no shared rows to delete. Their
                    // recorded temp tables are dropped one by one instead.
                    ArrayList<String> tableNameList = reportIdVstableNameList.get((Integer)r.get("REPORT_ID"));
                    if (tableNameList != null)
                    {
                        for (int i = 0; i < tableNameList.size(); i++)
                        {
                            // Each drop has its own try, so one missing or locked table does not
                            // stop the remaining drops or the outer loop.
                            try
                            {
                                QueueUtil.dropTempTable(tableNameList.get(i));
                            }
                            catch (Exception e)
                            {
                                System.out.println("Exception occurs while dropping the temp table " + tableNameList.get(i));
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            System.out.println("Exception while delete the rows from result table");
            e.printStackTrace();
        }
    }

    /**
     * Reads the USER_CREATION_ID of every ReqMonitorTaskCSVImportResult row, then deletes
     * ADSMAUUserCreation rows matching the CREATION_TIME cutoff criterion. When that list is
     * non-empty, a criterion on those ids is added to the delete.
     */
    public static void cleanUpUserCreation(Long diffTime)
    {
        DataObject dataObj = null;
        try
        {
            ArrayList userCreationIdList = new ArrayList();
            Criteria selectCriteria = null;
            // Passing a null Criteria fetches the whole table.
            dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", selectCriteria);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ReqMonitorTaskCSVImportResult");
                while (it.hasNext())
                {
                    Row r = (Row)it.next();
                    Long USER_CREATION_ID = (Long)r.get("USER_CREATION_ID");
                    userCreationIdList.add(USER_CREATION_ID);
                }
            }

            Criteria deleteCrit = new Criteria(Column.getColumn("ADSMAUUserCreation", "CREATION_TIME"), diffTime, 7);
            // With no import-result rows, the id criterion is left out entirely and only the time
            // criterion decides the delete.
            if (!userCreationIdList.isEmpty())
            {
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMAUUserCreation", "USER_CREATION_ID"), userCreationIdList.toArray(), 9));
            }
            System.out.println("Delete the user creation table ADSMAUUserCreation");
            CommonUtil.getPersistenceNT().delete(deleteCrit);

        }
        catch (Exception e)
        {
            System.out.println("Exception while delete the rows from ADSMAUUserCreation & ADSMAUNamingAttirbutes table ");
            e.printStackTrace();
        }
    }

    /**
     * Derives the tables still in use from the live session ids reported by HDTApi. It drops every
     * other table in TableDetails whose name matches the listed prefixes, then deletes
     * ADSMADExplorerACLs rows by a SESSION_ID criterion built from the live ids. getAllSessionIDs
     * is called before the try, so an exception there reaches the caller.
     */
    public static void cleanUpSessionIdBasedTables()
    {
        ArrayList<String> sessionIDList = HDTApi.getInstance().getAllSessionIDs();
        ArrayList<String> currSessionList = new ArrayList<String>();
        ArrayList<String> currSessionIdList = new ArrayList<String>();
        for (int i = 0; i < sessionIDList.size(); i++)
        {
            String sessionID = sessionIDList.get(i);
            // For session id "abc", the names "FolderResult_abc", "ShareResult_abc",
            // "FolderGen_abc", "OUFilterCrit_abc" and "DFSTargetResult_abc" are protected from the
            // drop below. The name list must stay in step with the prefixes queried below.
            currSessionList.add("FolderResult_" + sessionID);
            currSessionList.add("ShareResult_" + sessionID);
            currSessionList.add("FolderGen_" + sessionID);
            currSessionList.add("OUFilterCrit_" + sessionID);
            currSessionList.add("DFSTargetResult_" + sessionID);
            currSessionIdList.add(sessionID);
        }
        DataObject dataObj = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
            sq.addSelectColumn(Column.getColumn("TableDetails", "*"));

            // The five name criteria are joined with or, so a table matching any one prefix is a
            // candidate.
            Criteria crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "FolderResult_", 10);
            crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "ShareResult_", 10));
            crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "DFSTargetResult_", 10));
            crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "FolderGen_", 10));
            crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "OUFilterCrit_", 10));

            sq.setCriteria(crit);
            dataObj = CommonUtil.getPersistence().get(sq);

            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("TableDetails");
                ArrayList dynamicTableList = new ArrayList();
                while (it.hasNext())
                {
                    Row r = (Row)it.next();
                    String tableNameStr = (String)r.get("TABLE_NAME");
                    dynamicTableList.add(tableNameStr);
                }
                // ArrayList.remove(Object) drops only the first equal entry. Each protected name
                // is matched exactly, with case preserved.
                for (int i = 0; i < currSessionList.size(); i++)
                {
                    dynamicTableList.remove(currSessionList.get(i));
                }

                for (int i = 0; i < dynamicTableList.size(); i++)
                {
                    // Whatever remains belongs to sessions no longer in the live list. A failing
                    // drop throws to the outer catch, which also skips the ADExplorer ACL delete
                    // below.
                    CommonUtil.getPersistence().dropTable((String)dynamicTableList.get(i));
                }

            }
            Criteria deleteADExplorerCrit = null;
            // When no sessions are live, the list cannot supply values for a set criterion, so a
            // separate criterion comparing SESSION_ID with null is used instead.
            if (currSessionIdList.size() == 0)
            {
                deleteADExplorerCrit = new Criteria(Column.getColumn("ADSMADExplorerACLs", "SESSION_ID"), null, 1);
            }
            else
            {
                deleteADExplorerCrit = new Criteria(Column.getColumn("ADSMADExplorerACLs", "SESSION_ID"), StrUtil.getStringArray(currSessionIdList), 9);
            }
            CommonUtil.getPersistenceNT().delete(deleteADExplorerCrit);
        }
        catch (Exception e)
        {
            System.out.println("Exception while delete & drop the rows & tabls creates dynamically using session id ");
            e.printStackTrace();
        }
    }

    /**
     * Deletes AaaAccSession rows selected by a STATUS criterion against the string "CLOSED", with
     * no age limit.
     */
    public static void cleanUpMickeySessionTable()
    {
        try
        {
            Criteria deleteCrit = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "CLOSED", 0);
            CommonUtil.getPersistenceNT().delete(deleteCrit);
        }
        catch (Exception e)
        {
            System.out.println("Exception while delete the entries from table AaaAccSession");
            e.printStackTrace();
        }
    }

    /**
     * Uses the same task-driven cutoff as cleanUpObjectDetails, but applies it only to
     * ADSMSearchSIDs through QueryGenerator, keyed by SEARCH_SID_ID and compared on CREATION_TIME.
     */
    public static void cleanSearchSIDTable(TaskContext taskContext)
    {
        int flag = 0;
        long currentTime = System.currentTimeMillis();
        try
        {
            int days_count = getDefaultDays(taskContext);

            long days = days_count * 24 * 60 * 60 * 1000l;
            long diffTime = currentTime - days;
            String tableName = "ADSMSearchSIDs";
            String idColumn = "SEARCH_SID_ID";

            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            System.out.println("Data clean up with last " + days_count + " days data left");
            queryGen.cleanUpObjectGenerationDetails(tableName, idColumn, diffTime, "CREATION_TIME");
        }
        catch (Exception e)
        {
            System.out.println("Exception while deleting rows from the reportresult tables");
            e.printStackTrace();
        }
    }

    /**
     * Looks up the retention cutoff for AUTOMATION_HCM_REPORTS and, when one is configured,
     * deletes ADMPExternalDataSourceHistory rows by an END_TIME criterion against the formatted
     * cutoff string. With no retention configured, nothing is deleted.
     */
    public static void cleapUpAutomationHCMReport()
    {
        try
        {
            String finishTime = cleanUpRetentionDetails("AUTOMATION_HCM_REPORTS");
            if (finishTime != null)
            {
                logger.log(Level.INFO, "Cleaning AutomationHCMReport before  :: " + finishTime);
                Criteria crit = new Criteria(Column.getColumn("ADMPExternalDataSourceHistory", "END_TIME"), finishTime, 7);
                CommonUtil.getPersistence().delete(crit);
                logger.log(Level.INFO, "Successfully Cleaned AutomationHCMReport");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For the two report-scheduler task names, collects each output path from
     * ADSMSchedulerAuditMapping joined to Schedule_Audit rows within the retention cutoff and
     * deletes those files. It then cleans the matching run-now history and removes the
     * Schedule_Audit rows with the same criterion.
     */
    public static void cleanUpScheduleHistory()
    {
        ArrayList<String> directory = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            String finishTime = cleanUpRetentionDetails("SCHEDULER_REPORTS");

            if (finishTime != null)
            {
                logger.log(Level.INFO, "Cleaning ScheduleHistory before  :: " + finishTime);
                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
                Join join = new Join("Schedule_Audit", "ADSMSchedulerAuditMapping", new String[]
                { "AUDIT_ID" }, new String[]
                { "AUDIT_ID" }, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
                query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
                // TASK_NAME may be either "ScheduleReports" or "ScheduleSelectedReports"; the
                // finish-time criterion is added last.
                Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "ScheduleReports", 0);
                crit = crit.or(new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "ScheduleSelectedReports", 0));
                crit = crit.and(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), finishTime, 7));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if (!dataObject.isEmpty())
                {
                    // Paths come from the joined mapping table, not from Schedule_Audit; a null
                    // DIRECTORY_NAME is kept in the list and skipped later by
                    // cleanUpSchedulerHistoryFiles.
                    Iterator it = dataObject.getRows("ADSMSchedulerAuditMapping");
                    while (it.hasNext())
                    {
                        Row row = (Row)it.next();
                        directory.add((String)row.get("DIRECTORY_NAME"));
                    }
                    // Files are removed before the rows because the rows are the only record of
                    // where the files live; deleting the rows first would leave the files
                    // unreachable.
                    cleanUpSchedulerHistoryFiles(directory, finishTime);
                }
                cleanUpRunNowScheduleHistroy("SCHEDULER_REPORTS", finishTime);
                // Reuses the selection criterion as a delete, so exactly the Schedule_Audit rows
                // whose files were just processed are removed.
                CommonUtil.getPersistence().delete(crit);
                logger.log(Level.INFO, "Successfully Cleaned ScheduleHistory");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as cleanUpScheduleHistory, restricted to the single task name
     * "AdvancedScheduleReports" and the ADVANCED_SCHEDULER_REPORTS retention module, which also
     * keys its run-now history.
     */
    public static void cleanUpAdvScheduleHistory()
    {
        ArrayList<String> directory = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            String finishTime = cleanUpRetentionDetails("ADVANCED_SCHEDULER_REPORTS");

            if (finishTime != null)
            {
                logger.log(Level.INFO, "Cleaning AdvScheduleHistory before  :: " + finishTime);
                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
                Join join = new Join("Schedule_Audit", "ADSMSchedulerAuditMapping", new String[]
                { "AUDIT_ID" }, new String[]
                { "AUDIT_ID" }, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
                query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
                Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "AdvancedScheduleReports", 0);
                crit = crit.and(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), finishTime, 7));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if (!dataObject.isEmpty())
                {
                    Iterator it = dataObject.getRows("ADSMSchedulerAuditMapping");
                    while (it.hasNext())
                    {
                        Row row = (Row)it.next();
                        directory.add((String)row.get("DIRECTORY_NAME"));
                    }
                    cleanUpSchedulerHistoryFiles(directory, finishTime);
                }
                cleanUpRunNowScheduleHistroy("ADVANCED_SCHEDULER_REPORTS", finishTime);
                CommonUtil.getPersistence().delete(crit);
                logger.log(Level.INFO, "Successfully Cleaned AdvScheduleHistory");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes entries directly under ARCHIVE_LOGS_PATH whose last-modified time, formatted like
     * the cutoff, sorts before it. There is no recursion; File.delete returns false for a
     * non-empty directory, so such directories stay.
     */
    public static void cleanUpArchiveLogsData()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            String finishTime = cleanUpRetentionDetails("ARCHIVE_LOGS");
            if (finishTime != null)
            {
                logger.log(Level.INFO, "Cleaning ArchiveLogsData before  :: " + finishTime);
                File folder = new File(ARCHIVE_LOGS_PATH);
                if (folder.exists())
                {
                    File[] listOfFiles = folder.listFiles();
                    for (File file : listOfFiles)
                    {
                        try
                        {
                            // The fixed-width "yyyy-MM-dd HH:mm:ss" layout puts the most
                            // significant field first with zero padding, so plain string order
                            // matches time order, and compareTo < 0 means modified before the
                            // cutoff.
                            if (sdf.format(file.lastModified()).compareTo(finishTime) < 0)
                            {
                                // A failed delete only returns false here; nothing is logged.
                                file.delete();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                logger.log(Level.INFO, "Successfully Cleaned ArchiveLogsData");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies the TEMPORARY_FILES retention cutoff to the patch folder, imported automation CSVs,
     * the SMB utility folder and the hs_err logs in the bin folder, in that order.
     */
    public static void cleanUpMiscellaneousFilesData()
    {
        try
        {
            String finishTime = cleanUpRetentionDetails("TEMPORARY_FILES");
            if (finishTime != null)
            {
                logger.log(Level.INFO, "Cleaning MiscellaneousFilesData before  :: " + finishTime);
                cleanUpTemporaryFiles(new File(PATCH_PATH), finishTime);
                cleanUpTemporaryFiles(new File(AUTOMATION_IMPORTED_CSVS_PATH), finishTime); 
                cleanUpTemporaryFiles(new File(SMB_UTIL_PATH), finishTime);
                cleanUpBinHssFiles(finishTime);
                logger.log(Level.INFO, "Successfully Cleaned MiscellaneousFilesData");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses a fixed cutoff of one day before now instead of a retention setting, and sweeps
     * TEMP_PATH recursively through cleanUpTemporaryFiles.
     */
    public static void cleanUpTemporaryFilesData(){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            // Calendar subtracts a calendar day in local time, and the result is then formatted
            // into the same string layout cleanUpTemporaryFiles compares against.
            cal.add(Calendar.DATE, -1);
            String modificationTime = sdf.format(cal.getTimeInMillis());
            logger.log(Level.INFO, "Cleaning TemporaryFilesData which is modified before  :: " + modificationTime);
            cleanUpTemporaryFiles(new File(TEMP_PATH), modificationTime);
            logger.log(Level.INFO, "Successfully Cleaned TemporaryFilesData");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Deletes files in BIN_HS_PATH named like "hs_err_<anything>.log" whose formatted modification
     * time sorts before finishTime.
     */
    public static void cleanUpBinHssFiles(String finishTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            File path = new File(BIN_HS_PATH);
            File[] hssFiles = path.listFiles(new FilenameFilter()
            {

                public boolean accept(File dir, String name)
                {
                    // Both prefix and suffix must match; for example, "hs_err_pid1234.log"
                    // qualifies and "hs_err_pid1234.txt" does not.
                    return name.startsWith("hs_err_") && name.endsWith(".log");
                }
            });
            for (File file : hssFiles)
            {
                try
                {    
                    if (sdf.format(file.lastModified()).compareTo(finishTime) < 0)
                    {                    
                        file.delete();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * AdmpAuthTokensAudit stores DATE_TIME_OF_ACTION as epoch milliseconds, so the formatted
     * retention string is parsed back to milliseconds before building the criterion.
     */
    public static void cleanAuthtokenHistoryData(){
        try {
            String finishTime = cleanUpRetentionDetails("AUTHTOKEN_HISTORY");
            if (finishTime != null)
            {                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsing uses the same pattern and default time zone as cleanUpRetentionDetails,
                // so the round trip returns the retention instant truncated to whole seconds.
                Long finishMilliSeconds = sdf.parse(finishTime).getTime();     
                Criteria cri = new Criteria(Column.getColumn("AdmpAuthTokensAudit", "DATE_TIME_OF_ACTION"), finishMilliSeconds, 7);
                CommonUtil.getPersistence().delete(cri);
            }      
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Cleans the automation result photo folders whose requests no longer exist.
    public static void cleanAutomationResultPhotos(){
        try {  
        	String serverHome = System.getProperty("server.home");
        	// Each subfolder here is named after an ADSMRequests REQUEST_ID. A subfolder whose
        	// request row no longer exists is emptied and removed. The path is built with
        	// backslash separators.
        	String automationResultFolder = serverHome+"\\webapps\\adsm\\temp\\userPhotos\\automationResultPhotos";
        	File file = new File(automationResultFolder);
        	if(file.exists())
        	{
        	  File fileList[] = file.listFiles();
        	  ArrayList<Long> fileNamesLongArrayList = new ArrayList<Long>();
        	  Hashtable<Long,File> fileNameVsFile = new Hashtable<Long,File>();
        	  for(int i = 0 ; i < fileList.length ; i++)
        	  {
        		  File f = fileList[i];
        		  String name = f.getName();
        		 
        		  // A folder literally named "null", compared ignoring case, has no request to
        		  // check against and is removed at once.
        		  if(name.equalsIgnoreCase("null"))
        		  {
        			  FileUtils.cleanDirectory(f);
        			  f.delete();
        		  }
        		  else
        		  {
        			  // Any other folder name must parse as a long. A non-numeric name throws
        			  // NumberFormatException, which the outer catch prints, ending the pass
        			  // before any deletion by request id.
        			  long fileNameLong = Long.parseLong(name);
        			  fileNamesLongArrayList.add(fileNameLong);
        			  fileNameVsFile.put(fileNameLong, f);
        		  }
        	  }
        	  
        	  SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        	  sq.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
        	  // One set criterion asks which of the collected ids still exist as requests.
        	  Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), fileNamesLongArrayList.toArray(new Long[fileNamesLongArrayList.size()]), 8);
			  sq.setCriteria(crit);
        	  DataObject dataObj = CommonUtil.getPersistence().get(sq);
        	  if (!dataObj.isEmpty())
        	  {
        		 Iterator it = dataObj.getRows("ADSMRequests");
        		 while(it.hasNext())
        		 {
        			 Row r = (Row)it.next();
        			 // Each surviving request id is removed from the map. The long is boxed to
        			 // Long, matching the map's key type, so the lookup succeeds.
        			 fileNameVsFile.remove(((Long)r.get("REQUEST_ID")).longValue());
        		 } 
             }
        	  
        	// Entries left in the map have no matching request row; their folders are emptied with
        	// cleanDirectory before delete, since File.delete cannot remove a non-empty directory.
        	Enumeration e = fileNameVsFile.keys();
        	  
        	while (e.hasMoreElements())
        	{
        		long key = (long) e.nextElement();
        		File f =  fileNameVsFile.get(key);
        		FileUtils.cleanDirectory(f);
	       		f.delete();
        	}
        	}
           
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Three sweeps of cached photo folders. Template folders are kept only when their name equals
     * some UNIQUE_OPERATION_ID in FcPhotoFileUploadVals. Execution folders go once last modified
     * more than 24 hours ago. Delayed-task folders are handled by cleanupDelayedTaskImages.
     */
    public static void cleanLayoutCachedPhotos(){
        try {
        	
        	//CLEAN UP - ForTemplate
			ArrayList<String> existingTemplateUniqueIds = new ArrayList<String>();
        	
        	// The first argument of getPhotoFolderPath selects the folder kind; 0, 1 and 3 are
        	// used for the three sweeps in this class.
        	String forTemplatePath = UserPhotoMgmtUtil.getPhotoFolderPath(0, "", true); 
        	SelectQuery sq = new SelectQueryImpl(Table.getTable("FcPhotoFileUploadVals"));
			sq.addSelectColumn(Column.getColumn("FcPhotoFileUploadVals", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("FcPhotoFileUploadVals", "UNIQUE_OPERATION_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows("FcPhotoFileUploadVals");
				while(it.hasNext()){
					Row r = (Row)it.next();
					String uniqueOperationId = (String) r.get("UNIQUE_OPERATION_ID");
					if(uniqueOperationId != null){
						existingTemplateUniqueIds.add(uniqueOperationId);
					}
				}
			}
        	File forTemplateFolder = new File(forTemplatePath);
			if(forTemplateFolder.exists()){
				File []fileList = forTemplateFolder.listFiles();
				for(File file : fileList ){
					// Entries are matched by exact name; rows with a null UNIQUE_OPERATION_ID
					// contribute nothing and so protect no folder.
					if(!existingTemplateUniqueIds.contains(file.getName()) ){
						if(file.isDirectory()){
							FileUtils.cleanDirectory(file);							
						}
						file.delete();
					}
				}
			}
			
			//CLEAN UP - ForExecution
			
			long yesterdayTime = (new Date().getTime()) - (24 * 60 * 60 * 1000);  //get yesterday time
			
			// 24 * 60 * 60 * 1000 = 86,400,000 fits in an int, so yesterdayTime is exactly one day
			// before now in milliseconds.
			String forExecutionPath = UserPhotoMgmtUtil.getPhotoFolderPath(1, "", true);
			File forExecutionFolder = new File(forExecutionPath);
			if(forExecutionFolder.exists()){
				File []fileList = forExecutionFolder.listFiles();
				for(File file : fileList ){
					// Age here is the entry's own modification time; a directory whose files
					// changed recently but whose own timestamp is old is still removed.
					if(file.lastModified() < yesterdayTime){
						if(file.isDirectory()){
							FileUtils.cleanDirectory(file);							
						}
						file.delete();						
					}
				}
			}
			
	    	//CLEAN UP - ForDelayedTask
	    	
	    	cleanupDelayedTaskImages();
	    	 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    /**
     * Keeps the delayed-task photo folders still referenced by queued background tasks and deletes
     * every other entry under that folder. The references come from "thumbnailPhoto" inputs of
     * ADSMBackgroundTaskQueue rows matched by the TASK_ID and STATUS criteria.
     */
    public static void cleanupDelayedTaskImages() {
    	try {
    		logger.log(Level.INFO,"Cleaning delayed task images starts");
    		ArrayList<String> foldersStillHasUsage = new ArrayList();
    		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("BackgroundTaskInputDetails"));
			sQuery.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails","*"));
    		// Joins input details to their queue row on TASK_QUEUE_ID so the queue's TASK_ID and
    		// STATUS can filter the inputs.
    		sQuery.addJoin(new Join("BackgroundTaskInputDetails","ADSMBackgroundTaskQueue",new String[] {"TASK_QUEUE_ID"},new String[] {"TASK_QUEUE_ID"},2));
    		Criteria criteria = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue","TASK_ID"),Integer.valueOf(7),0);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue","STATUS"),Integer.valueOf(0),1));
    		criteria = criteria.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails","ATTRIB_NAME"),"thumbnailPhoto",0));
    		sQuery.setCriteria(criteria);
    		DataObject dObj = CommonUtil.getPersistence().get(sQuery);
    		
    		if(!dObj.isEmpty())
    		{
    			Iterator<?> itr = dObj.getRows("BackgroundTaskInputDetails");
    			while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String path = row.getString("VALUE");
					
					File file = new File(path);
					// Only the name of the image's parent folder is kept. For a VALUE of
					// ".../delayed/abc/photo.jpg" the parent is ".../delayed/abc" and "abc" is
					// recorded, matching the entry names listed below.
					String parentPath = file.getParent();
					String folderName = new File(parentPath).getName();
					foldersStillHasUsage.add(folderName);
				}
    		}
    		
    		String forDelayedTaskPath = UserPhotoMgmtUtil.getPhotoFolderPath(3, "", true);
			File forDelayedTaskFolder = new File(forDelayedTaskPath);
			if(forDelayedTaskFolder.exists()){
				File []fileList = forDelayedTaskFolder.listFiles();
				for(File file : fileList ){
					// Matching is by name only, so one reference protects the whole folder with
					// all its files.
					if (!foldersStillHasUsage.contains(file.getName())) {
						if(file.isDirectory()){
							FileUtils.cleanDirectory(file);							
						}
						file.delete();
					}
				}
			}
			logger.log(Level.INFO,"Cleaning delayed task images ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Removes photo folders recorded in ADSMPhotoMgmtDetails rows matching an OPERATION_TIME
     * criterion against one day ago, deletes those rows, then runs the automation-result and
     * layout photo sweeps.
     */
    public static void cleanPhotoMgmtData()
    {
    	try
    	{    		
    		long yesterdayTime = (new Date().getTime()) - (24 * 60 * 60 * 1000);  //get yesterday time
    		
    		Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "OPERATION_TIME"), yesterdayTime, 7);
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtDetails"));
    		sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails", "PHOTO_FOLDER"));
    		sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails", "UNIQUE_ID"));
    		sq.setCriteria(crit);
    		DataObject dataObj = CommonUtil.getPersistence().get(sq);
        	if (!dataObj.isEmpty())
        	{
        		 Iterator it = dataObj.getRows("ADSMPhotoMgmtDetails");
        		 while(it.hasNext())
        		 {
        			 Row r = (Row)it.next();
        			 String photoFolder =  (String) r.get("PHOTO_FOLDER");
        			 // A null PHOTO_FOLDER or a missing folder is skipped, but the row is still
        			 // deleted below.
        			 if(photoFolder != null)
        			 {
	        			 File photoFolderObj = new File(photoFolder);
	        			 if(photoFolderObj.exists())
	        			 {
	        				 FileUtils.cleanDirectory(photoFolderObj);
	        				 photoFolderObj.delete();
	        			 }
        			 }
        		 }
        		 
             }
        	
        	// Rows go after their folders because PHOTO_FOLDER is the only link to the files; the
        	// same crit selects the same rows that were just processed.
        	CommonUtil.getPersistence().delete(crit);
        	
        	cleanAutomationResultPhotos();
        	cleanLayoutCachedPhotos();
        	
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Empties the static WorkFlowUtil.cvcMgmtDataObjectCache and deletes
     * ADSMPremissionPreviewResult rows by a UNIQUE_ID criterion against null.
     */
    public static void fsmDataCleanUp(){
    	try{
    		
    		// Clear WorkFlowUtil Cache
    		WorkFlowUtil.cvcMgmtDataObjectCache.clear();
    		
    		//Clear Preview Data
    		synchronized (FileServerMgmtHandler.getFsmPreviewSyncObj()) {
    			// The delete runs while holding the object returned by
    			// FileServerMgmtHandler.getFsmPreviewSyncObj, so it cannot interleave with other
    			// code that synchronizes on that same object.
    			Criteria c = new Criteria(Column.getColumn("ADSMPremissionPreviewResult", "UNIQUE_ID"), null, 1);
				CommonUtil.getPersistenceNT().delete(c);	
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		
    	}
    }
    
    /**
     * Walks server.home/audit-data/Notification three levels deep and removes entries at the third
     * level whose modification time is older than one day, then removes the separate
     * server.home/Notification folder.
     */
    public static void cleanNotificationFolderData() {
    	
    	try {
    		long yesterdayTime = (new Date().getTime()) - (24 * 60 * 60 * 1000);  //get yesterday time
    		
    		String notificationFolder = System.getProperty("server.home") + File.separator + "audit-data" +File.separator + "Notification";
    		
    		File notificationDir = new File(notificationFolder);
    		if (notificationDir.exists()) {
    			File notificationFolderArray[] = notificationDir.listFiles();
    			// The levels are taken as given: each first-level entry is listed for its
    			// children, and each child is listed again; only the third-level entries are
    			// age-checked and deleted.
    			for (File notificationFile : notificationFolderArray) {
    				File techFolderArray[] = notificationFile.listFiles();
    				for (File techFolder : techFolderArray) {
    					File userFolder[] = techFolder.listFiles();
    					for (File file : userFolder) {
    						if (file.lastModified() < yesterdayTime) {
    							System.out.println("Deleting file/folder : " + file.getPath());
    							if (file.isDirectory()) {
									FileUtils.cleanDirectory(file);
								}
    							file.delete();
    						}
    					}
    				}
    			}
    		}
    		// Runs after the sweep, and also when the audit-data folder does not exist.
    		removeNotificationFolder();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Empties and deletes server.home/Notification as a whole, with no age check; this is a
     * different path from the audit-data/Notification tree swept above.
     */
    public static void removeNotificationFolder() {
    	try {
			String notificationFolder = System.getProperty("server.home") + File.separator + "Notification";
			File notificationDir = new File(notificationFolder);
			if (notificationDir.exists()) {
				System.out.println("Removing Notificaiton Folder");
				FileUtils.cleanDirectory(notificationDir);
			    notificationDir.delete();
			    System.out.println("Removed Notification Folder Successfully.....");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * For two report ids, finds generations matching the CREATION_TIME cutoff and drops the
     * per-generation table named by prefix plus generation id. For report "957" it also drops the
     * matching ADSMNTSSharePermDetails_ table and, if it is defined, the ADSMNTFSReportsExport_
     * table. Generation-detail rows are left in place.
     */
    public static void cleanDynamicTables(TaskContext taskContext)
    {

        Connection con = null;
        Statement stmt = null;
        DataSet dataSet = null;
        long currentTime = System.currentTimeMillis();
        // reportIds and tableNames are parallel arrays: index i pairs a report id with the table
        // prefix used for its generations, so both must be edited together.
        String[] reportIds = new String[]
        { "951", "957" };
        String[] tableNames = new String[]
        { "ADSMSharePermissionDetails_", "ADSMFolderPermissionDetails_" };

        System.out.println("Going to drop the dynamically created tables.......");

        try
        {

            int days_count = getDefaultDays(taskContext);

            long days = days_count * 24 * 60 * 60 * 1000l;
            long diffTime = currentTime - days;
            for (int i = 0; i < reportIds.length; i++)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
                query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
                Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), diffTime, 7);
                crit = crit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportIds[i], 0));
                query.setCriteria(crit);
                try
                {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    // A new connection is opened per report id and closed in the finally below, so
                    // the loop never holds more than one.
                    con = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, con);
                    while (dataSet.next())
                    {
                        try
                        {
                            Long generationId = (Long)dataSet.getValue(1);
                            // For generation 42 of report "951" the table dropped is
                            // "ADSMSharePermissionDetails_42".
                            String tableName = tableNames[i] + generationId;
                            CommonUtil.getPersistence().dropTable(tableName);

                            if (reportIds[i].equalsIgnoreCase("957"))
                            {

                                /*    Delete ADSMNTSSharePermDetails_ table */

                                tableName = "ADSMNTSSharePermDetails_" + String.valueOf(generationId);
                                CommonUtil.getPersistence().dropTable(tableName);

                                /*    Delete ADSMNTFSReportsExport_ table */

                                tableName = "ADSMNTFSReportsExport_" + String.valueOf(generationId);
                                // Only the export table is checked for a definition first; the
                                // other drops rely on the per-row catch when a table is absent.
                                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);// checking whether table is exists

                                if (tableDef != null)
                                {
                                    CommonUtil.getPersistence().dropTable(tableName);
                                }

                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Closing here, per iteration, also covers the case where executeQuery or next
                    // throws.
                    DBUtil.closeDataSetAndConnection(dataSet, con);
                }
            } // To drop the dynamic tables finish here

            System.out.println("Dropped the dynamically created tables.......");
        }
        catch (Exception e)
        {
            System.out.println("Exception while dropping dynamic tables");
            e.printStackTrace();
        }

    }

    /**
     * Clean up the details of report 528 older than the clean-up period
     * 
     * @param taskContext
     */
    public static void cleanUpOldDetails(TaskContext taskContext)
    {// code for deletion of report id 528
        long currentTime = System.currentTimeMillis();
        Integer reportId = 528;
        // Report 528's base and result table names come from its report definition row, looked up
        // before the try, so a failure in that lookup reaches the caller.
        Row reportRow = ReportHandler.getReportDetailsRow(reportId);
        String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
        String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
        String inputTable = "ADSMReportGUIDInputDetails";
        String uniqcol = "ACLS_ID";

        System.out.println("Going to delete table Old details.......");

        try
        {
            long days = 0l;
            // With no task context the period is zero, so diffTime equals the current time and the
            // cutoff is now.
            if(taskContext != null) { 
                int days_count = getDefaultDays(taskContext);
                days = days_count * 24 * 60 * 60 * 1000l;
            }
            long diffTime = currentTime - days;
            // join in input table and objectgenerationdetails
            Join join = new Join(inputTable, "ADSMObjectGenerationDetails", new String[]
            { "REPORT_GENERATION_ID" }, new String[]
            { "REPORT_GENERATION_ID" }, 2);
            // join in result table and objectgenerationdetails
            Join join2 = new Join(resultTableName, "ADSMObjectGenerationDetails", new String[]
            { "REPORT_GENERATION_ID" }, new String[]
            { "REPORT_GENERATION_ID" }, 2);
            // join in base table and result table
            Join join3 = new Join(baseTableName, resultTableName, new String[]
            { uniqcol }, new String[]
            { uniqcol }, 2);
            // this criteria selects the old generations of the report
            Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), diffTime, 7);
            crit = crit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, 0));

            // Deletes run in this order because the first two deletes select their rows through
            // joins to ADSMObjectGenerationDetails. Removing those generation rows first would
            // leave nothing for the joins to match.
            DeleteQuery dq = new DeleteQueryImpl(inputTable);
            dq.addJoin(join);
            dq.setCriteria(crit);

            CommonUtil.getPersistence().delete(dq);

            // join3 links base rows to result rows by ACLS_ID, and join2 links result rows to
            // their generation, so base rows are deleted only when reachable from an old
            // generation of this report.
            dq = new DeleteQueryImpl(baseTableName);
            dq.addJoin(join3);
            dq.addJoin(join2);
            dq.setCriteria(crit); // This will delete old details from baseTableName

            CommonUtil.getPersistence().delete(dq);

            // Deleting by the bare criterion removes the matching ADSMObjectGenerationDetails rows
            // last, after both join-based deletes have used them.
            CommonUtil.getPersistence().delete(crit); // This will delete old details from ADSMObjectGenerationDetails

            System.out.println("Deleted old details successfully.......");
        }
        catch (Exception e)
        {
            System.out.println("Exception while deteling old data");
            e.printStackTrace();
        }
    }

    /*
     * Checks for audit data backup and unmounts all audit archives
     */

    public static void checkAndMoveAuditData()
    {
        try
        {
            // The backup check runs before archives are unmounted; an exception from it skips the
            // unmount.
            HDTAuditUtil.checkForBackUp();
            MetaTableHandler.unMountAllAuditArchive();
            System.out.println("Meta table cleaned.");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reconciles TABLEDETAILS with the actual database. It deletes TABLEDETAILS rows for tables
     * that are marked CREATETABLE but do not exist, or whose names match the report-result
     * patterns. It also drops every matching table that exists, except tables tied to an active
     * queue registration. It returns at once when QueueHandler has no instance, since active
     * registrations cannot be known then.
     */
    public static void cleanTableDetails()
    {
        Statement stmt = null;
        ResultSet rs = null;
        Connection connection = null;
        System.out.println("Cleaning up table details started");
        try
        {

            if (QueueHandler.instance == null)
            {
                return;
            }
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            stmt = connection.createStatement();
            ArrayList tableList = new ArrayList();
            List tobeRemoved = new ArrayList();
            ArrayList<String> dropTableList = new ArrayList();
            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            List tables = relAPI.getDBAdapter().getTables(connection);
            

            // Existing table names are lower-cased in place so the contains check below ignores
            // case differences between the catalogue and TABLEDETAILS.
            for(int i=0; i < tables.size() ; i++)
                    {
                        String tableName = (String) tables.get(i);
                        tables.set(i, tableName.toLowerCase());
                    }

            String sqlString = "SELECT TABLE_NAME,CREATETABLE FROM TABLEDETAILS";
            rs = stmt.executeQuery(sqlString);
            
            while (rs.next())
            {
                String tableName = rs.getString(1);
                boolean createTable = rs.getBoolean(2);
                // A row qualifies only when its table is absent from the database and CREATETABLE
                // is true.
                if (!tables.contains(tableName.toLowerCase()) && createTable)
                {
                    System.out.println("Table " + tableName + "added to cleanup with createTable value " + createTable);
                    tobeRemoved.add(tableName);
                }

            }
            
            // Names from TABLEDETAILS matching these patterns are queued both for metadata removal
            // and for dropping, whether or not the table exists.
            String tableCriteriaCheck = "SELECT TABLE_NAME FROM TABLEDETAILS WHERE TABLE_NAME LIKE 'ADSM%ReportResult_%' OR TABLE_NAME LIKE 'ADSMUser%Details_%' "
                    + "OR TABLE_NAME LIKE 'ADSMGroup%Details_%' OR TABLE_NAME LIKE 'ADSMComputer%Details_%' "
                    + "OR TABLE_NAME LIKE 'ADSMContact%Details_%'OR TABLE_NAME LIKE 'MDC_%' OR TABLE_NAME LIKE 'ADSMMultiUserReportResult_%'";

            rs = stmt.executeQuery(tableCriteriaCheck);
            while (rs.next())
            {
                String tableName = rs.getString(1);
              
                if (!tobeRemoved.contains(tableName))
                {
                    tobeRemoved.add(tableName);
                }
                dropTableList.add(tableName.toLowerCase());
              
            }
            
            // The same patterns are checked against INFORMATION_SCHEMA in both cases to catch
            // tables that exist but are not registered. dropTableList skips names already present
            // in lower case.
            String tableCriteriaChecknew = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'ADSM%ReportResult_%' OR TABLE_NAME LIKE 'ADSMUser%Details_%' "
            + "OR TABLE_NAME LIKE 'ADSMGroup%Details_%' OR TABLE_NAME LIKE 'ADSMComputer%Details_%' "
            + "OR TABLE_NAME LIKE 'ADSMContact%Details_%'OR TABLE_NAME LIKE 'MDC_%' OR TABLE_NAME LIKE 'adsm%reportresult_%' "
            + "OR TABLE_NAME LIKE 'adsmuser%details_%' "
            + "OR TABLE_NAME LIKE 'adsmgroup%details_%' OR TABLE_NAME LIKE 'adsmcomputer%details_%' "
            + "OR TABLE_NAME LIKE 'adsmcontact%details_%'OR TABLE_NAME LIKE 'mdc_%'  OR TABLE_NAME LIKE 'ADSMMultiUserReportResult_%'";



            rs = stmt.executeQuery(tableCriteriaChecknew);
            while (rs.next())
            {
                String tableName = rs.getString(1);
               
                if (!tobeRemoved.contains(tableName))
                {
                    tobeRemoved.add(tableName);
                }
                if (!dropTableList.contains(tableName.toLowerCase()) )
                {
                    dropTableList.add(tableName.toLowerCase());
                }
            }
            
            



            ArrayList activeRegId = QueueHandler.getInstance().getActiveRegID();
            String delString = "DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN ";

            // Builds an SQL IN list by hand. For tobeRemoved ["A","B"] where only "B" contains an
            // active registration id, the result is "( 'A')". If every name is active,
            // hasTempTable stays false and no delete is issued.
            StringBuilder tabs = new StringBuilder("( ");

            Boolean hasTempTable = false;
            for (int i = 0; i < tobeRemoved.size(); i++)
            {
                String tableName = (String)tobeRemoved.get(i);
                Boolean isActiveReg = false;

                for (int j = 0; j < activeRegId.size(); j++)
                {
                    Long regId = (Long)activeRegId.get(j);
                    // Matching is by substring of the decimal id, so an active id 12 also protects
                    // a table whose name contains "123".
                    if (tableName.contains(regId.toString()))
                    {
                        isActiveReg = true;
                    }
                }
                if (!isActiveReg)
                {
                    if (hasTempTable)
                    {
                        tabs.append(",");
                    }

                    tabs.append("'" + tobeRemoved.get(i) + "'");
                    hasTempTable = true;
                }
            }
            tabs.append(")");
            if (tobeRemoved.size() > 0 && hasTempTable)
            {

                System.out.println("removing the table details entry for :" + tobeRemoved + " as these tables are not present in DB");
                stmt.executeUpdate(delString + tabs.toString());
            }

            // Drops repeat the active-registration check, and each drop has its own try so one
            // failure does not stop the rest.
            if (dropTableList.size() > 0)
            {
                Iterator it = dropTableList.iterator();
                while (it.hasNext())
                {
                    String tableNameStr = (String)it.next();

                    try
                    {
                        Boolean isActiveReg = false;
                        for (int j = 0; j < activeRegId.size(); j++)
                        {
                            Long regId = (Long)activeRegId.get(j);
                            if (tableNameStr.contains(regId.toString()))
                            {
                                isActiveReg = true;
                            }
                        }
                        if (!isActiveReg)
                        {
                            String dropStatement = "drop table " + tableNameStr;
                            stmt.executeUpdate(dropStatement);
                        }
                    }
                    catch (Exception excep)
                    {
                        System.out.println("error while dropping table " + tableNameStr);
                        excep.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The statement and connection are closed before the last result set; only that last
            // result set is closed explicitly.
            DBUtil.closeStmtAndConnection(stmt, connection);

            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        System.out.println("Cleaning up table details finished");
    }

    /**
     * Deletes AdmpMobileAuthTokens rows whose ValidDate matches a criterion against a threshold 30
     * days before now.
     */
    public static void cleanExpiredAuthtokens()
    {
        int noOfDays = 30;// no of days after which authtokens should be cleaned

        try
        {

            // The L suffix makes the multiply long: 30 * 86,400,000 = 2,592,000,000, which is
            // above Integer.MAX_VALUE and would overflow in int arithmetic.
            Long thresholdDate = System.currentTimeMillis() - (noOfDays * 86400000L);

            String tableName = "AdmpMobileAuthTokens";
            DeleteQuery delquery = new DeleteQueryImpl(tableName);
            Criteria crit = new Criteria(Column.getColumn(tableName, "ValidDate"), thresholdDate, 7);

            delquery.setCriteria(crit);
            CommonUtil.getPersistence().delete(delquery);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public static void cleanOrphanedEntriesFromDB()
    {
        try
        {
            /*
             * Clean orphaned entries in below mentioned Tables
                    ADSMAuditObjProps
            */
            String[] parentTable = {"ADSMAuditObjs"};
            // The four arrays are parallel: entry i names a parent table and key and a child table
            // and key, and DBUtil.deleteOrphanedEntriesFromDB receives them together, so their
            // lengths must match.
            String[] parentTableUniqueID = {"OBJECT_ID"};
            String[] childTable = {"ADSMAuditObjProps"};
            String[] childTableUniqueID = {"OBJECT_ID"};
            logger.info("Going to execute cleanOrphanedEntriesFromDB starts");
            DBUtil.deleteOrphanedEntriesFromDB(parentTable,parentTableUniqueID,childTable,childTableUniqueID);
            logger.info("The cleanOrphanedEntriesFromDB Finished");
    }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When passwords are not to be saved, sets PASSWORD to null in three tables. The first two
     * select rows by a PASSWORD criterion against null; FcBulkUserSingleVals has no criteria, so
     * every row is updated. Each update has its own try, so one failure does not stop the others.
     */
    public static void clearUpPwdResultData(){
        System.out.println("clearUpPwdResultData starts");
        boolean savePassword = PasswordUtil.getSavePasswordValue();
        logger.info("Save Password: "+savePassword);

        if(!savePassword){
            try{
                UpdateQuery query = new UpdateQueryImpl( "ADSMUserGeneralDetails"  );
				Criteria updateCriteria = new Criteria( Column.getColumn( "ADSMUserGeneralDetails", "PASSWORD" ), null, 1 );
				query.setCriteria( updateCriteria );
				query.setUpdateColumn("PASSWORD",null);
				CommonUtil.getPersistence().update( query );
            }catch(Exception e){e.printStackTrace();}

            try{
                UpdateQuery query = new UpdateQueryImpl( "WAADCreateUserResult"  );
				Criteria updateCriteria = new Criteria( Column.getColumn( "WAADCreateUserResult", "PASSWORD" ), null, 1 );
				query.setCriteria( updateCriteria );
				query.setUpdateColumn("PASSWORD",null);
				CommonUtil.getPersistence().update( query );

            }catch(Exception e){e.printStackTrace();}

            try{
                UpdateQuery query = new UpdateQueryImpl( "FcBulkUserSingleVals"  );
				query.setUpdateColumn("PASSWORD",null);
				CommonUtil.getPersistence().update( query );
            }catch(Exception e){e.printStackTrace();
            }
        }        
        System.out.println("clearUpPwdResultData finished");
    }

    /**
     * Collects DIRECTORY_NAME paths from ADSMSchedulerRunNowAudit rows of the given module within
     * the FINISH_TIME cutoff, deletes those files, then deletes the same rows. The row delete runs
     * even when no rows were selected.
     */
    public static void cleanUpRunNowScheduleHistroy(String moduleName, String finishTime)
    {
        ArrayList<String> directory = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSchedulerRunNowAudit"));
            query.addSelectColumn(Column.getColumn("ADSMSchedulerRunNowAudit", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMSchedulerRunNowAudit", "DIRECTORY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMSchedulerRunNowAudit", "FINISH_TIME"));
            Criteria crit = new Criteria(Column.getColumn("ADSMSchedulerRunNowAudit", "MODULE_NAME"), moduleName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMSchedulerRunNowAudit", "FINISH_TIME"), finishTime, 7));
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty())
            {
                Iterator it = dataObject.getRows("ADSMSchedulerRunNowAudit");
                while (it.hasNext())
                {
                    Row row = (Row)it.next();
                    directory.add((String)row.get("DIRECTORY_NAME"));
                }
                cleanUpSchedulerHistoryFiles(directory, finishTime);
            }
            CommonUtil.getPersistence().delete(crit);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Recursively deletes entries under path whose formatted modification time sorts before
     * finishTime. An old directory is removed whole. A newer one is descended into and, if that
     * leaves it empty, removed when its own timestamp is also before the cutoff. Each entry has
     * its own try, so one failure does not stop its siblings.
     */
    public static void cleanUpTemporaryFiles(File path, String finishTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            if (path.exists())
                {
                    for(File file : path.listFiles()){
                        try
                        {
                            if(file.isDirectory()){
                                // A directory older than the cutoff is removed with all its
                                // contents without checking the children's own dates.
                                if (sdf.format(file.lastModified()).compareTo(finishTime) < 0)
                                {
                                    FileUtils.deleteDirectory(file);
                                }else{
                                    // Deleting children can update the directory's own timestamp
                                    // on many file systems, so the emptied directory is checked
                                    // against the cutoff again before it is removed.
                                    cleanUpTemporaryFiles(file, finishTime);
                                    if(file.list().length == 0 ){
                                        if (sdf.format(file.lastModified()).compareTo(finishTime) < 0)
                                        {
                                            FileUtils.deleteDirectory(file);
                                        }
                                    }
                                }
                            }else{
                                if (sdf.format(file.lastModified()).compareTo(finishTime) < 0)
                                {
                                    file.delete();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts the retention instant from HistoryRetentionUtil into the "yyyy-MM-dd HH:mm:ss"
     * string, in the default time zone, that callers compare with. It returns null when no
     * retention is configured, and every caller here treats null as "skip cleanup".
     */
    public static String cleanUpRetentionDetails(String moduleName)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String finishTime = null;
        Long target_time = HistoryRetentionUtil.getRetentionTimestamp(moduleName);
        if (target_time != null)
        {
            finishTime = sdf.format(target_time);
        }
        return finishTime;
    }

    /**
     * Each entry is either a single output directory, or a list of report files joined by
     * SchedulerUtil.FILE_LIST_SEPARATOR. Paths accepted by SmbjUtil.isValidUNCPath are deleted
     * over SMB; other paths through java.io. After the listed files go, older files named
     * "admp-reports..." beside them are also removed. Each entry has its own try, so one bad path
     * does not stop the rest.
     */
    public static void cleanUpSchedulerHistoryFiles(ArrayList<String> directory, String finishTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String file : directory)
        {
            try
            {
                if (file != null)
                {
                    ArrayList<String> types = new ArrayList<String>(Arrays.asList(new String[]
                    { "PDF", "HTML", "XLSX", "CSV", "CSVDE", "ZIP" }));
                    // The text after the last dot decides the form. "...\report.pdf" gives "PDF",
                    // a known type, so it takes the file-list branch. "...\outdir" has no dot, so
                    // lastIndexOf returns -1, the whole path is compared and fails, and the
                    // directory branch runs.
                    boolean fileCheck = types.contains(file.substring(file.lastIndexOf(".") + 1).toUpperCase());
                    if (!fileCheck)
                    {
                        if(SmbjUtil.isValidUNCPath(file, true)) {
                            if(SmbjUtil.isDirectory(file, null)) {
                                // The SMB directory is removed recursively. The parent is then
                                // removed non-recursively, which, like the local branch, removes
                                // it only when it is empty.
                                SmbjUtil.deleteSMBDirectory(file, true);
                                // On SMB, the parent of the removed directory is then removed
                                // non-recursively, so it goes only when it is empty, as in the
                                // local branch below.
                                String parent = file.substring(0, file.lastIndexOf("\\"));
                                if(SmbjUtil.isDirectory(parent, null))
                                    SmbjUtil.deleteSMBDirectory(parent, false);                            
                            }
                        }
                        else {
                            File dir = new File(file);
                            if (dir.exists())
                            {
                                FileUtils.deleteDirectory(dir);
                                File parentFolder = new File(dir.toURI()).getParentFile();
                                if(parentFolder != null) {
                                    if(parentFolder.list().length == 0)
                                        FileUtils.deleteDirectory(parentFolder);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Prefixing a backslash makes String.split treat the separator character
                        // literally rather than as a regex metacharacter.
                        String[] filelst = file.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                        if (filelst.length > 0)
                        {
                            String filePath = filelst[0];
                            String parentPath = null;
                            if(SmbjUtil.isValidUNCPath(filePath, true)) {
                                // parentPath ends as the parent of the last listed file; the later
                                // sweep assumes all listed files share one folder.
                                for (int i = 0; i < filelst.length; i++)
                                {
                                    if(!SmbjUtil.isDirectory(filelst[i], null)) {
                                        com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(filelst[i], "", false, false);
                                        if(smbFile != null) {
                                            // deleteOnClose marks the SMB file handle for deletion
                                            // and close performs it.
                                            smbFile.deleteOnClose();
                                            smbFile.close();
                                        }
                                    }
                                    String path = filelst[i];
                                    parentPath = path.substring(0, path.lastIndexOf("\\"));
                                }
                                if(parentPath != null && !parentPath.isEmpty()) {
                                    JSONArray fileDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
                                    for (int i = 0; i < fileDetails.length(); i++) {
                                        JSONObject details = fileDetails.getJSONObject(i);
                                        String fileName = details.getString("Link");
                                        // A sibling goes only when its name starts with
                                        // "admp-reports" and its formatted Modified time sorts
                                        // before finishTime, using the same string comparison as
                                        // the local branch.
                                        if(fileName.startsWith("admp-reports") && sdf.format(details.get("Modified")).compareTo(finishTime) < 0) {
                                            com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(parentPath, fileName, false, false);
                                            if(smbFile != null) {
                                                smbFile.deleteOnClose();
                                                smbFile.close();
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                File parentFilePath = null;
                                for (int i = 0; i < filelst.length; i++)
                                {
                                    File file1 = new File(filelst[i]);
                                    // parentFilePath likewise ends as the parent of the last
                                    // listed file.
                                    parentFilePath = new File(file1.getParent());
                                    if (file1.isFile())
                                        file1.delete();
                                }
                                if (parentFilePath != null && parentFilePath.isDirectory())
                                {
                                    File[] parentFolderFiles = parentFilePath.listFiles();
                                    for (int i = 0; i < parentFolderFiles.length; i++)
                                    {
                                        // Only plain files with the "admp-reports" prefix are
                                        // considered; subdirectories in the same folder are left
                                        // alone.
                                        if (parentFolderFiles[i].isFile() && parentFolderFiles[i].getName().startsWith("admp-reports"))
                                        {
        
                                            if (sdf.format(parentFolderFiles[i].lastModified()).compareTo(finishTime) < 0)
                                                parentFolderFiles[i].delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the string-based retention checks, this passes the raw millisecond timestamp to a
     * START_TIME criterion on ADSMWebhookAudit.
     */
    public static void cleanUpWebhookHistory() {
        try {
            Long timestamp =   HistoryRetentionUtil.getRetentionTimestamp("WEBHOOK_HISTORY");

            if (timestamp != null) {
                logger.info("Going to delete webhook history which is older than: "+timestamp);
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMWebhookAudit", "START_TIME"), timestamp, 6));
                logger.info("Successfully deleted older webhook history");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops each table registered in TableDetails whose name matches the "DGPTT_" prefix
     * criterion, with no age check. Each drop has its own try, so one failure does not stop the
     * rest.
     */
    public static void cleanDynamicGroupPreviewTempTables() {
        try {
            logger.log(Level.INFO, "CleanUp starts for DynamicGroupPreviewTempTables");
            SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
            query.addSelectColumn(Column.getColumn("TableDetails","TABLE_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "DGPTT_", 10);
            query.setCriteria(criteria);
            DataObject dataObject  = DataAccess.get(query);
            if(dataObject != null) {
                Iterator<?> iterator = dataObject.getRows("TableDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String tableName = (String) row.get("TABLE_NAME");
                    try {
                        DataAccess.dropTable(tableName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            logger.log(Level.INFO, "Successfully Cleaned DynamicGroupPreviewTempTables");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void clearUpMigrationGeneratedData(){
        logger.log(Level.INFO,"clearUpMigrationGeneratedData starts");
        try{      
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADONPremiseMigration", "MIGRATION_TYPE"), null, 0);
            CommonUtil.getPersistenceNT().delete(deleteCriteria);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO,"clearUpMigrationGeneratedData finished");
    }
    
    /**
     * Finds temp tables registered in TableDetails under four risk-report name prefixes and drops
     * each one in its own try. The candidates are narrowed by comparing TABLE_NAME with the names
     * stored as INPUT_VALUE in AdsmRiskReportInputs under four property names.
     */
    public static void cleanUpRiskReportTempTables() 
    {
        try 
        {
          logger.log(Level.INFO, "CleanUp starts for RiskReportTempTables");
          
          SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
          query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
          query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
          
          Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "ADSMHighPrivilegeMembers_", 10);
          criteria = criteria.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "ADSMRiskGroupMembersTempTable_", 10));
          criteria = criteria.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "InheritanceEnabledObjectsTempTable_", 10));
          criteria = criteria.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "ShadowAdminObjectsTempTable_", 10));
          
          SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AdsmRiskReportInputs"));
          subQuery.addSelectColumn(Column.getColumn("AdsmRiskReportInputs", "INPUT_VALUE"));
          subQuery.setCriteria(new Criteria(Column.getColumn("AdsmRiskReportInputs", "INPUT_PROPERTIES"), new String[] {"PRIVILEGE_MEMBER_TEMP_TABLE_NAME", "GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME", "InheritanceEnabledObjectsTempTable", "ShadowAdminObjectsTempTable"}, 8));
          
          DerivedColumn derivedCol = new DerivedColumn("TABLE_NAME", subQuery);
          // The sub-query becomes a derived column so the database evaluates the name comparison
          // in the same statement, without loading the input rows first.
          criteria = criteria.and(Column.getColumn("TableDetails", "TABLE_NAME"), derivedCol, 9);
          
          query.setCriteria(criteria);
          DataObject dataObject = DataAccess.get(query);
          if (dataObject != null) 
          {
            Iterator<?> iterator = dataObject.getRows("TableDetails");
            while (iterator.hasNext()) 
            {
              Row row = (Row) iterator.next();
              String tableName = (String) row.get("TABLE_NAME");
              try 
              {
                  DataAccess.dropTable(tableName);
              } 
              catch (Exception e) 
              {
                e.printStackTrace();
              }
            }
          }
          logger.log(Level.INFO, "Successfully Cleaned RiskReportTempTables");
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
        }
    }
    
    
    /**
     * Builds the cutoff from the task's clean-up period as the other task-driven cleanups do, then
     * deletes ADSMGPOCopyDetails rows by a UNIQUE_ID criterion against that cutoff.
     */
    public static void cleanUpCopyGPOHistory(TaskContext taskContext) {
       
        long currentTime = System.currentTimeMillis();
        try { 
            int days_count = getDefaultDays(taskContext);

            long days = days_count * 24 * 60 * 60 * 1000l;
            long diffTime = currentTime - days;
            System.out.println("Data clean up with last " + days_count + " days data from ADSMGPOCopyDetails table");
            Criteria deleteCrit = new Criteria(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"), diffTime, 7);
            CommonUtil.getPersistenceNT().delete(deleteCrit);           
        }
        catch (Exception e)
        {
         
            System.out.println("Exception while delete the rows from ADSMGPOCopyDetails");
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes ADSMCustomScriptExecutionAudit rows by an EXECUTION_END_TIME criterion against the
     * formatted retention string; nothing is deleted when no retention is set.
     */
    public static void cleanUpCustomScriptAudit () {
        
        try 
        {
            String timestamp = cleanUpRetentionDetails("CUSTOM_SCRIPT_AUDIT_HISTORY");
            if (timestamp != null) 
            {
                Criteria crit = new Criteria(Column.getColumn("ADSMCustomScriptExecutionAudit", "EXECUTION_END_TIME"), timestamp, 7);
                CommonUtil.getPersistenceNT().delete(crit);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }               
     
    }
    
    /**
     * For each ADMPCSVImportDetails row imported more than 24 hours ago, drops its CSV table and
     * marks the row deleted in the in-memory DataObject. The single update call then writes all
     * those row deletions together.
     */
    public static void cleanUpBUMCSVTable()
    {
        String IMPORT_DETAILS_TABLE = "ADMPCSVImportDetails";
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(IMPORT_DETAILS_TABLE, (Criteria) null);
            Iterator it = dataObject.getRows(IMPORT_DETAILS_TABLE);
            Long lastDayCurrentMilleSecValue = System.currentTimeMillis() - (24 * 60 * 60 * 1000L);
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long importTime = (Long) row.get("IMPORT_TIME");
                if (importTime < lastDayCurrentMilleSecValue)
                {
                    String tableName = (String) row.get("CSV_TABLE_NAME");
                    DataAccess.dropTable(tableName);
                    // If a drop throws, the outer catch skips the update, so rows marked earlier
                    // in this pass stay in the database even though their tables are gone.
                    dataObject.deleteRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps, for each DOMAIN_NAME, the highest REPORT_GENERATION_ID recorded for report 999, and
     * deletes that report's other ADSMObjectGenerationDetails rows through one delete whose
     * criterion refers to the grouped query.
     */
    public static void cleanUpADExplorer() {
        try {
            logger.log(Level.INFO, "CleanUp starts for ADExplorer generation ids");
            //Latest ADSMObjectGenerationDetails.REPORT_GENERATION_ID of report 999 for each ADSMReportDomainDetails.DOMAIN_NAME
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReportDomainDetails"));
            Join join = new Join("ADSMReportDomainDetails", "ADSMObjectGenerationDetails", new String[] {"REPORT_GENERATION_ID"}, new String[] {"REPORT_GENERATION_ID"}, 1);
            query.addJoin(join);
            // The maximum is aliased back to REPORT_GENERATION_ID and grouped by domain. If domain
            // a has generations 5 and 9 and domain b has 7, the sub-query yields 9 and 7.
            Column column = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID").maximum();
            column.setColumnAlias("REPORT_GENERATION_ID");
            query.addSelectColumn(column);
            Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), 999, 0);
            query.setCriteria(crit);
            List groupList = new ArrayList();
            groupList.add(Column.getColumn("ADSMReportDomainDetails", "DOMAIN_NAME"));
            GroupByClause gr = new GroupByClause(groupList);
            query.setGroupByClause(gr);
            //deleting generation ids except the latest one in ADSMObjectGenerationDetails
            Column subQueryRes = new DerivedColumn("ADSMReportDomainDetails", query);

            DeleteQuery delquery = new DeleteQueryImpl("ADSMObjectGenerationDetails");
            // The REPORT_ID criterion is repeated on the outer delete so rows of other reports are
            // never matched by the generation-id comparison.
            Criteria delCrit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), subQueryRes, 9);
            delCrit = delCrit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), 999, 0));
            delquery.setCriteria(delCrit);
            CommonUtil.getPersistence().delete(delquery);

            logger.log(Level.INFO, "Successfully Cleaned ADExplorer generation ids from ADSMObjectGenerationDetails table");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logic as cleanUpBUMCSVTable: tables of imports older than 24 hours are dropped and
     * their rows removed in one update.
     */
    public static void cleanUpImportCSVTable() {
        String IMPORT_DETAILS_TABLE = "ADMPCSVImportDetails";
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(IMPORT_DETAILS_TABLE,(Criteria) null);
            Iterator it = dataObject.getRows(IMPORT_DETAILS_TABLE);
            Long lastDayCurrentMilleSecValue = System.currentTimeMillis() - (24 * 60 * 60 * 1000L);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long importTime = (Long) row.get("IMPORT_TIME");
                if (importTime < lastDayCurrentMilleSecValue) {
                    String tableName = (String) row.get("CSV_TABLE_NAME");
                    DataAccess.dropTable(tableName);
                    dataObject.deleteRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cleanUpZiaChatHistory() {
        try {
            int days_count = 60;
            // 60 * 86,400 = 5,184,000 fits in int, and the 1000l widens to long, giving
            // 5,184,000,000 ms, so the criterion on CREATED_AT uses 60 days before now.
            long days = days_count * 24 * 60 * 60 * 1000l;
            long diffTime = System.currentTimeMillis() - days;

            Criteria criteria = new Criteria(Column.getColumn("ADSAISession", "CREATED_AT"), diffTime, 6);
            DataAccess.delete(criteria);
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.log(Level.INFO, "Exception while deleting the entries from table ADSAISession", exception.getMessage());
        }
    }


    /**
     * Unmounts all the loaded audit archives.
     *  
     */

	@Deprecated
	public synchronized static void unMountArchivesPPM()
    {
        try
        {

            // The stored ARCHIVE_TEMP_TABLE_TIME acts as the flag: when empty, nothing is
            // unmounted, and it is reset to empty at the end so a repeated call does nothing. The
            // method is synchronized, so two calls cannot unmount at once.
            String commonTempTableTimeStr = ADSMPersUtil.getSyMParameter("ARCHIVE_TEMP_TABLE_TIME");
            if (commonTempTableTimeStr != null && !commonTempTableTimeStr.isEmpty())
            {
                logger.log(Level.INFO, "unMounting All Loaded Archives started");
                Long commonTempTableTime = Long.valueOf(commonTempTableTimeStr);
                MetaTableHandler.unMountAuditArchive(Collections.singletonList(commonTempTableTime));
                // Unmounts the archive at the stored time, then drops the restored temp tables of
                // every archive still listed as mounted and marks those archives IS_MOUNTED false.
                Map<Long, Map<String, Object>> mountedArchiveDetails = MetaTableHandler.getMountedArchiveDetails();
                Collection<Long> archiveTimeCollection = mountedArchiveDetails.keySet();
                MetaTableHandler.dropRestoredArchivedTempTables(Arrays.asList(AuditArchiveTask.ALL_TABLES), archiveTimeCollection);
                MetaTableHandler.updateArchiveMountStatus(archiveTimeCollection, "IS_MOUNTED", false);
                ADSMPersUtil.updateSyMParameter("ARCHIVE_TEMP_TABLE_TIME", "");
                logger.log(Level.INFO, "unMounting All Loaded Archives completed");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error while unMounting All Loaded Archives", e);
            e.printStackTrace();
        }
    }
    /**
     * Trims the dump folder to the newest heap and thread dumps, chosen by filename prefix and
     * sorted by last-modified time. A missing folder only logs and returns.
     */
    public static void cleanDumpFolder() {
        try {
            File folder = new File(DUMP_FOLDER);
            if (!folder.exists() || !folder.isDirectory()) {
                logger.info("Dump folder not found: " + DUMP_FOLDER);
                return;
            }

            // Clean Heap Dumps
            File[] heapDumps = folder.listFiles((dir, name) -> name.startsWith("heapdump") || name.startsWith("HeapDump"));
            if (heapDumps != null && heapDumps.length > MAX_HEAP_DUMPS_TO_KEEP) {
                heapDumps = folder.listFiles((dir, name) -> name.startsWith("heapdump") || name.startsWith("HeapDump"));
                // Sorting ascending puts the oldest first. With 5 heap dumps and 2 to keep,
                // toDelete is 3 and indices 0 to 2 are removed, leaving the two newest.
                Arrays.sort(heapDumps, Comparator.comparingLong(File::lastModified));
                int toDelete = heapDumps.length - MAX_HEAP_DUMPS_TO_KEEP;
                for (int i = 0; i < toDelete; i++) {
                    if (heapDumps[i].delete())
                        logger.info("Deleted excess heap dump: " + heapDumps[i].getName());
                    else
                        logger.info("Failed to delete excess heap dump: " + heapDumps[i].getName());
                }
            }

            // Clean Thread Dumps
            File[] threadDumps = folder.listFiles((dir, name) -> name.startsWith("threadDump") || name.startsWith("ThreadDump") || name.startsWith("threaddump"));
            if (threadDumps != null && threadDumps.length > MAX_THREAD_DUMPS_TO_KEEP) {
                // With 12 thread dumps and 10 to keep, the two oldest are removed; a failed delete
                // is logged and the loop continues.
                threadDumps = folder.listFiles((dir, name) -> name.startsWith("threadDump") || name.startsWith("ThreadDump") || name.startsWith("threaddump"));
                Arrays.sort(threadDumps, Comparator.comparingLong(File::lastModified));
                int toDelete = threadDumps.length - MAX_THREAD_DUMPS_TO_KEEP;
                for (int i = 0; i < toDelete; i++) {
                    if (threadDumps[i].delete())
                        logger.info("Deleted excess thread dump: " + threadDumps[i].getName());
                    else
                        logger.info("Failed to delete excess thread dump: " + threadDumps[i].getName());
                }
            }

        } catch (Exception ex) {
            logger.info("Error during dump cleanup");
            ex.printStackTrace();
        }
    }

    /**
     * Runs once per installation, guarded by the REMOVED_DUPLICATES_FROM_WFRULEASSIGNTODATA temp
     * parameter. Keeps only the row with the smallest unique_id for each (rule_trigger_detail_id,
     * login_id) pair by copying those rows to a temp table, truncating the original, copying back
     * and dropping the temp table. For example, ids 3 and 5 sharing a pair and id 4 on its own
     * pair leave ids 3 and 4.
     */
    public static void removeDuplicateEntriesFromWFRuleAssignToData() {
        String cleanUpDoneForWFRuleAssignToData = ADSMPersUtil.getTempParameter("REMOVED_DUPLICATES_FROM_WFRULEASSIGNTODATA");
        if(cleanUpDoneForWFRuleAssignToData != null && cleanUpDoneForWFRuleAssignToData.equalsIgnoreCase("true")) {
            logger.info("Cleanup for WFRuleAssignToData already done. Skipping...");
            return;
        }

        Connection conn = null;
        Statement stmt = null;

        try
        {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            // Auto-commit is turned off so the steps commit together at the end and can be rolled
            // back on an SQLException.
            conn.setAutoCommit(false);

            stmt = conn.createStatement();
            logger.info("WFRuleAssignToData Cleanup Started successfully!");
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            String createTableQuery;

            // Only the "mssql" value picks the SELECT ... INTO form; every other database name
            // uses CREATE TABLE ... AS.
            if (dbType.equalsIgnoreCase("mssql")) {
                // MSSQL syntax
                createTableQuery = "SELECT a.* INTO WFRuleAssignToData_Clean FROM WFRuleAssignToData a JOIN ( "
                        + "  SELECT rule_trigger_detail_id, login_id, MIN(unique_id) AS keep_id "
                        + "  FROM WFRuleAssignToData "
                        + "  GROUP BY rule_trigger_detail_id, login_id "
                        + ") b ON a.unique_id = b.keep_id;";
            } else {
                // Other databases
                createTableQuery = "CREATE TABLE WFRuleAssignToData_Clean AS SELECT a.* FROM WFRuleAssignToData a JOIN ( "
                            + "  SELECT rule_trigger_detail_id, login_id, MIN(unique_id) AS keep_id "
                            + "  FROM WFRuleAssignToData "
                            + "  GROUP BY rule_trigger_detail_id, login_id "
                            + ") b ON a.unique_id = b.keep_id;";
            }

            logger.info("Creating clean table...");
            // The order matters: the original table is truncated only after the clean copy exists,
            // and the copy is dropped only after its rows are reinserted.
            stmt.executeUpdate(createTableQuery);

            logger.info("Truncating original table...");
            stmt.executeUpdate("TRUNCATE TABLE WFRuleAssignToData;");

            logger.info("Reinserting cleaned data...");
            stmt.executeUpdate("INSERT INTO WFRuleAssignToData SELECT * FROM WFRuleAssignToData_Clean;");

            logger.info("Dropping temporary table...");
            stmt.executeUpdate("DROP TABLE WFRuleAssignToData_Clean;");

            logger.info("Commiting changes...");
            conn.commit();
            // The flag is written only after commit, so a failed run leaves the cleanup eligible
            // to run again.
            ADSMPersUtil.updateTempParameter("REMOVED_DUPLICATES_FROM_WFRULEASSIGNTODATA", "true");
            logger.info("WFRuleAssignToData Cleanup completed successfully!");
        } 
        catch (SQLException e) 
        {
            e.printStackTrace();
            // Only SQLException is handled here; other exceptions propagate after the finally
            // closes the statement and connection.
            ADSMPersUtil.updateTempParameter("REMOVED_DUPLICATES_FROM_WFRULEASSIGNTODATA", "false");
            try {
                if (conn != null) conn.rollback();
                logger.info("Transaction rolled back due to error.");
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        finally
        {
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
    }

    
}
