/*
 * Resolves an Office 365 report for one account, runs it and waits for the result. The id
 * constructor looks up the report name in the O365Reports table through initReportName, while the
 * name constructor gets the id from ReportHandler. refreshO365Reports needs the name, id and
 * account id all non-null. For the logon report it first checks for a premium licence and may
 * return a JSON error string instead of running. Otherwise it starts one job and polls it until
 * the job completes, then returns the job's message. The two static helpers need no instance: one
 * builds a generation-id criteria for a report's base table, the other maps numeric ids to report
 * names.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.o365.server.admin.Office365Handler;
import com.manageengine.o365.server.authentication.account.RoleHandler;
import com.manageengine.o365.server.reports.ReportsActionHandler;
import com.manageengine.o365.server.reports.ReportsJob;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365ReportRefreshListener
{
    public Long reportId = null;
    public Long o365AccountId = null;
    public String reportName = null;
    AdventNetResourceBundle rb = null;
    protected static Logger logger = Logger.getLogger("ADMangLogger");


    public O365ReportRefreshListener(Long o365AccountId, Long reportId, AdventNetResourceBundle rb)
    {
        this.o365AccountId = o365AccountId;
        this.reportId = reportId;
        this.rb = rb;
        // Fills reportName from the database. If no row matches, or the query throws, reportName
        // stays null and refreshO365Reports will later return null without running anything.
        initReportName();
    }

    public O365ReportRefreshListener(Long o365AccountId, String reportName, AdventNetResourceBundle rb)
    {
        this.o365AccountId = o365AccountId;
        // Unlike the id constructor, this one does not read the O365Reports table; the id comes
        // from ReportHandler and the given name is kept as is.
        this.reportId = ReportHandler.getReportId(reportName);
        this.reportName = reportName;
        this.rb = rb;
    }

    public void initReportName()
    {
        try {
            String tableName = "O365Reports";
            // The criteria uses comparison code 0 on REPORT_ID against this.reportId, and only
            // REPORT_ID and REPORT_NAME are selected.
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), this.reportId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "REPORT_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "REPORT_NAME"));
            query.setCriteria(crit);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            // An empty result leaves reportName unchanged, which is null for a new instance.
            if(!dataObj.isEmpty()) {
                Row report = dataObj.getRow(tableName);
                this.reportName = (String) report.get("REPORT_NAME");
            }
        }
        catch (Exception e) {
            // Failures are printed and swallowed, so the constructor always completes.
            e.printStackTrace();
        }
    }

    /**
     * Returns a criteria on the GENERATION_ID column of the report's base table, using the
     * generation id that ReportsActionHandler reports for this report, account and default admin
     * user. It returns null when no generation id is present or when any step throws, so callers
     * must handle null.
     */
    public static Criteria O365ReportGenerationIdCriteria(Long o365AccountId,Long reportId)
    {
        Criteria criteria = null;
        try {
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            DataObject dataObject =  ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            // BASE_TABLE_NAME decides which table the criteria's column belongs to, so the
            // criteria only fits queries over that table.
            String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
            JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, adminUserId, o365AccountId, false, null, false);
            // The has check avoids a JSONException when the key is absent; in that case
            // reportGenId is null and no criteria is built.
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID")? Long.valueOf(repGenDetails.getLong("REPORT_GENERATION_ID")):null;
            if(reportGenId!=null){
                criteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenId, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Maps a numeric report id to an Office 365 report name through the switch. For example, 46
     * gives "ALL_USERS" and 78 gives "O365_USERS_LOGON_REPORT". Any id not listed, such as 47,
     * falls to default and returns null.
     */
    public static String O365ReportIdForADReport(int reportId)
    {
                        String reportName = null;
        try {
                        switch(reportId){
                            case 44: reportName = "LICENSED_USERS";
                                                          break;
                            case 45: reportName = "UNLICENSED_USERS";
                                                          break;
                            case 46:reportName = "ALL_USERS";
                                                          break;
                            case 48:reportName = "ALL_GROUPS";
                                                          break;
                            case 49:reportName = "SECURITY_GROUPS";
                                                          break;
                            case 50:reportName = "DISTRIBUTION_GROUPS";
                                                          break;
                            case 53: reportName = "INACTIVE_USERS";
                                                          break;
                            case 78: reportName = "O365_USERS_LOGON_REPORT";
                                                          break;
                            default:
                                                          break;
                        }
        }
         catch (Exception e) {
            e.printStackTrace();
        }
              return reportName;
    }


    /**
     * Returns the finished job's message, a JSON error string when the logon report lacks a
     * premium licence, or null when a field is missing, no job is started or an exception occurs.
     */
    public String refreshO365Reports() {
        try {
            logger.log(Level.INFO, "Started running omp report: " + this.reportName);
            // If any of the three fields is null, the method skips straight to the finish log and
            // returns null.
            if(this.reportName!=null&&this.reportId!=null && this.o365AccountId != null) {

                if (this.reportName.equals("O365_USERS_LOGON_REPORT")) {
                    JSONObject obj = Office365Handler.isLicenseAvailable(this.o365AccountId, new String[]{"AAD_PREMIUM","AAD_PREMIUM_P2"}, false);
                    // A null licence result counts as "licence available", so the report still
                    // runs. The error is returned only when neither AAD_PREMIUM nor AAD_PREMIUM_P2
                    // is true. For example, {"AAD_PREMIUM":false} with no P2 key makes both
                    // optBoolean calls false.
                    boolean premiumLicenseNotAvailable = obj != null && !obj.optBoolean("AAD_PREMIUM") && !obj.optBoolean("AAD_PREMIUM_P2");
                    if (premiumLicenseNotAvailable) {
                        JSONObject errorObject = new JSONObject();
                        // The error object carries resource keys rather than display text.
                        errorObject.put("REPORT_NAME", "o365.reports.name.users_last_logon");
                        errorObject.put("ERROR", "o365.reports.require_aad_premium_license");
                        return errorObject.toString();
                    }
                }

                Long adminUserId = RoleHandler.getDefaultAdminUserId();
                // Only one report name is passed, so only the first returned job is examined.
                ArrayList<ReportsJob> reportsJobs = OMPIntegrationHandler.runOMPReports(new String[]{this.reportName}, this.o365AccountId,adminUserId);
                if(reportsJobs!=null&&reportsJobs.size()>0){
                    ReportsJob reportsJob = reportsJobs.get(0);
                    logger.log(Level.INFO, "Report generation id: " + reportsJob.getGenId());
                    // Blocks the calling thread, checking every 200 ms. This loop has no timeout,
                    // so it returns only once the job reports completion.
                    while(!reportsJob.isCompleted()){
                        Thread.sleep(200L);
                    }
                    return reportsJob.getMessage();
                }
            }
            // Reached only when the null check fails or no job comes back. A successful run
            // returns at the job message without logging this line.
            logger.log(Level.INFO, "Finished running omp report: " + this.reportName);
            return null;
        }catch (Exception e) {
            // Any exception, including interruption of the sleep, is printed and the method
            // returns null.
            e.printStackTrace();
        }
        return null;
    }

}
