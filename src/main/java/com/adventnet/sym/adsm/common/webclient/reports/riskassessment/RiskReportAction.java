/*
 * Serves the web client's risk assessment screens. Each public method reads the session login ID
 * and the request parameters, checks delegation or domain authorization, calls RiskReportHandler,
 * RiskReportUtil and related helpers, and writes a JSON or PDF reply straight to the response.
 * Progress of running assessments is read from RiskReportHandler's shared hashes. Their keys are
 * the domain name plus "_" plus the login ID, and scheduled runs use the key "Scheduler". Score
 * data comes from ADSMRiskScoreHistory and result status from ADSMRiskResults and
 * ADSMO365RiskResults. Most methods catch every exception and only print its stack trace, so a
 * failure before the reply is written leaves the client with an empty response.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskCategory;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.graphs.GraphGenerator;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.common.db.DBUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Struts DispatchAction, but every handler here takes only the request and the response,
 * returns void and writes its own reply. getInstance hands out one shared instance for callers
 * that invoke these handlers directly. Apart from the logger and that instance, the class holds no
 * fields, so no request data is kept between calls.
 */
public class RiskReportAction extends DispatchAction {

    /**
     * Log lines from this class go to the logger named "ReportLogger", at INFO level for refresh
     * and generate calls.
     */
    private static Logger riskreportLogger = Logger.getLogger("ReportLogger");
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object: a
     * thread that sees a non-null value also sees the finished constructor's writes.
     */
    private static volatile RiskReportAction instance = null;

    /**
     * Creates the single instance lazily. The unlocked first check keeps the common path free of
     * locking. The second check, inside the class lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static RiskReportAction getInstance(){
        if (instance == null){ //first check
            synchronized (RiskReportAction.class){
                if (instance == null){ //second check
                    instance = new RiskReportAction();
                }
            }
        }
        return instance;
    }
    /**
     * Polled while an assessment runs. It answers whether the run for this domain and login has
     * finished and which sub-category is being processed. Steps: detect a scheduler run,
     * authorize, read the per-domain status, fall back to the scheduler's status, then fill in a
     * default message.
     */
    public void getRiskAssessmentStatus(HttpServletRequest request,HttpServletResponse response)throws Exception{

        String domainName=request.getParameter("domainName");
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String selectedTab = request.getParameter("selectedTab");
            Boolean isSchedulerRunning=false;
            // Thread status keys look like "<domain>_<loginId>". Splitting on "_" plus the login
            // ID and taking part 0 leaves the domain, so for login 7 the key "Scheduler_7" gives
            // "Scheduler". Only the first distinct prefix in the key set is tested. When it is
            // "Scheduler", domainName is blanked and isSchedulerRunning becomes true, so the
            // domain check below is skipped and the status key built later becomes "_7".
            if(!RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().isEmpty()){
                domainName = RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().stream().map(p -> p.split("_"+loginId)[0]).distinct().collect(Collectors.toList()).get(0).equalsIgnoreCase("Scheduler")?"":domainName;
                isSchedulerRunning=domainName.isEmpty();
            }
            // The authorization call runs only for a non-null domain outside a scheduler run. A
            // request without domainName also skips it, and its status key is then built as
            // "null_<loginId>".
            if(domainName!=null && !isSchedulerRunning){
                boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
                if (!isAuthorized) {
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                    return;
                }
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            String runningRiskThreadKey = domainName + "_" + loginId;
            // Completion is inferred from absence. While the assessment hash still holds
            // "<domain>_<loginId>", the run counts as in progress, so a key that was never added
            // reads as completed.
            boolean isCompleted= RiskReportHandler.getRiskAssessmentHash().containsKey(runningRiskThreadKey) ? false : true;
            HashMap riskReportGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus(runningRiskThreadKey,rb);
            String subCategoryGenerationStatus = (String) riskReportGenerationStatus.get("subCategoryGenerationStatus");
            JSONArray processingSubCategoryList = (JSONArray) riskReportGenerationStatus.get("processingSubCategoryList");
            // Scheduled runs are tracked under the bare key "Scheduler" rather than a per-login
            // key, so every user reads the same scheduled-run status.
            boolean isSchedulerCompleted = RiskReportHandler.getRiskAssessmentHash().containsKey("Scheduler") ? false : true;
            HashMap riskReportSchedulerGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus("Scheduler",rb);
            // An empty per-domain status means nothing is being processed for this domain, so the
            // scheduler's sub-category text and list are used instead. Both are swapped together
            // so that the text and the list describe the same run.
            if (subCategoryGenerationStatus.equalsIgnoreCase("")) {
                subCategoryGenerationStatus = (String) riskReportSchedulerGenerationStatus.get("subCategoryGenerationStatus");
                processingSubCategoryList = (JSONArray) riskReportSchedulerGenerationStatus.get("processingSubCategoryList");
            }
            // When neither source names a sub-category, a generic text is built. It reads "syncing
            // with <domain>" while this domain's run is still in the hash, otherwise the AD sync
            // message while a scheduled run is active, and otherwise it stays empty.
            if(subCategoryGenerationStatus.equalsIgnoreCase("")  && !isCompleted){
                subCategoryGenerationStatus = MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName);
            }
            else if(subCategoryGenerationStatus.equalsIgnoreCase("") && !isSchedulerCompleted){
                subCategoryGenerationStatus = rb.getString("admp.risk.reports.ad_sync_message");
            }
            response.setContentType("application/json");
            response.getWriter();
            responseObj.put("IS_COMPLETED",isCompleted);
            // Prefers the per-domain flag and falls back to the scheduler's value when the
            // per-domain map holds none.
            responseObj.put("isM365RiskReportGeneration", riskReportGenerationStatus.get("isM365RiskReportGeneration") == null ? riskReportSchedulerGenerationStatus.get("isM365RiskReportGeneration") : riskReportGenerationStatus.get("isM365RiskReportGeneration"));
            responseObj.put("subCategoryGenerationStatus",subCategoryGenerationStatus);
            responseObj.put("loadingDomainName",domainName);
            // Inverted, so the reply carries true while the "Scheduler" key is still present in
            // the assessment hash.
            responseObj.put("isSchedulerRunning",!isSchedulerCompleted);
            responseObj.put("processingSubCategoryList",processingSubCategoryList);
            ClientUtil.writeJSONResponse(response,responseObj);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the risk score trend chart. It authorizes the request, takes a window of 12 or 36
     * months ending now, loads one point per month, converts the points to [time, score] pairs and
     * passes a line chart description to GraphGenerator. GraphGenerator's JSON is written back as
     * the reply.
     */
    public void getGraphOfRiskScore(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // All inputs arrive as one JSON string in the "params" parameter. A missing key makes
            // getString or getBoolean throw, and the catch leaves the reply empty.
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("domainName");
            String selectedTab = params.getString("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            boolean isQuarterlyReport = params.getBoolean("isQuarterlyReport");
            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            long toTime = cal.getTimeInMillis();
            // toTime is captured before the calendar is moved back, so the window runs from now
            // minus 36 months (quarterly) or 12 months up to now.
            if (isQuarterlyReport) {
                cal.add(Calendar.MONTH, -(12 * 3));
            } else {
                cal.add(Calendar.MONTH, -12);
            }
            long fromTime = cal.getTimeInMillis();
            JSONArray report = RiskReportAction.getRiskScoreTrend(fromTime, toTime, loginId, domainName, isQuarterlyReport);
            JSONObject graphData = new JSONObject();
            graphData.put("data", RiskReportAction.formatAsHighchartsColumns(report, rb));
            graphData.put("gtype", "line");
            graphData.put("isDateTime", true);
            graphData.put("axis_title", rb.getString("admp.risk.reports.graph.score"));
            graphData.put("graphChartForRisk",true);
            graphData.put("graph_title",rb.getString("admp.risk.reports.risk_score"));
            // The series data are the [epoch milliseconds, score] pairs from
            // formatAsHighchartsColumns, which is why isDateTime is set to true alongside the line
            // chart type.
            responseObj = (new GraphGenerator()).generateGraph(graphData);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads score history rows inside the window for one login and domain, oldest first, and keeps
     * one point per month of the year. Each row replaces the point stored for its month, so the
     * newest row in each month wins. A replaced point is moved to the end of the LinkedHashMap,
     * so points come out in the order of their newest rows. In a 36-month
     * quarterly window, key 2 ends up holding the latest row from that month across all three
     * years.
     */
    public static JSONArray getRiskScoreTrend(long fromTime,long toTime,long loginId, String domainName,boolean isQuarterly){
        JSONArray riskScoreTrend = new JSONArray();
        try{
            /*
            * For quarterly reports, we are taking March, June, September and December months data. So, we use linked hash maps for picking the latest data when multiple years are available for the given month.
            * */
            HashMap<Integer, JSONObject> quarterlyPointsMap = new LinkedHashMap<>();
            HashMap<Integer, JSONObject> monthlyPointsMap = new LinkedHashMap<>();
            Table table = Table.getTable("ADSMRiskScoreHistory");
            SelectQuery query = new SelectQueryImpl(table);
            // Both window bounds are inclusive, and rows are restricted to this login and domain,
            // so each user's history is kept apart.
            Criteria crit = new Criteria(Column.getColumn("ADSMRiskScoreHistory", "UPDATED_TIME"), fromTime, QueryConstants.GREATER_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMRiskScoreHistory", "UPDATED_TIME"), toTime, QueryConstants.LESS_EQUAL));
            crit = crit.and(new Criteria(new Column("ADSMRiskScoreHistory", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(new Column("ADSMRiskScoreHistory", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // true means ascending by UPDATED_TIME. The overwrite in the loop relies on this order
            // so that later rows replace earlier ones.
            query.addSortColumn(new SortColumn("ADSMRiskScoreHistory", "UPDATED_TIME", true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dataObj.getRows("ADSMRiskScoreHistory");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                JSONObject rData = new JSONObject();
                Date riskDate = new Date((Long) r.get("UPDATED_TIME"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(riskDate);
                // Calendar.MONTH is zero-based and the key ignores the year. A 12-month window
                // therefore yields at most 12 points, and rows from the same month of different
                // years share one slot.
                Integer actualMonth = cal.get(Calendar.MONTH);
                if(isQuarterly){
                    if(actualMonth == 2 || actualMonth == 5 || actualMonth == 8 || actualMonth == 11){
                        // DATE is the stored UPDATED_TIME in milliseconds; the Date round trip
                        // returns the same value.
                        rData.put("DATE", new Date((Long) r.get("UPDATED_TIME")).getTime());
                        rData.put("RISK_SCORE", r.get("RISK_SCORE"));
                        quarterlyPointsMap.remove(actualMonth);
                        quarterlyPointsMap.put(actualMonth, rData);
                    }
                }
                else{
                    rData.put("DATE", new Date((Long) r.get("UPDATED_TIME")).getTime());
                    rData.put("RISK_SCORE", r.get("RISK_SCORE"));
                    monthlyPointsMap.remove(actualMonth);
                    monthlyPointsMap.put(actualMonth, rData);
                }
            }
            if(isQuarterly) {
                /* If last year data was not updated for quarterly months(march, june, september, December), we will be taking latest entry to generate trend */
                if(quarterlyPointsMap.values().isEmpty() && !dataObj.isEmpty()){
                    Row firstEntry = dataObj.getLastRow("ADSMRiskScoreHistory");
                    JSONObject rData = new JSONObject();
                    rData.put("DATE", new Date((Long) firstEntry.get("UPDATED_TIME")).getTime());
                    rData.put("RISK_SCORE", firstEntry.get("RISK_SCORE"));
                    riskScoreTrend.put(rData);
                }
                else{
                    for(JSONObject rData : quarterlyPointsMap.values()) {
                        riskScoreTrend.put(rData);
                    }
                }
            }
            else{
                // The monthly trend has no fallback, so an empty window returns an empty array.
                for(JSONObject rData : monthlyPointsMap.values()) {
                    riskScoreTrend.put(rData);
                }
            }
        }
        catch (Exception e){
            // Points are copied into the result only after the loop, so any failure inside the
            // loop, such as a null UPDATED_TIME, returns an empty array.
            e.printStackTrace();
        }
        return riskScoreTrend;
    }
    /**
     * Turns trend objects into the [x, y] pairs a Highcharts series takes: {"DATE": t,
     * "RISK_SCORE": 42} becomes [t, 42]. RISK_SCORE is read with getLong, so a fractional score
     * loses its fractional part. A malformed entry stops the loop, and the pairs built before it
     * are still returned.
     */
    public static JSONArray formatAsHighchartsColumns(JSONArray report, AdventNetResourceBundle rb) {
        JSONArray cols = new JSONArray();
        try {
            if (report.length() > 0) {
                for (int i = 0; i < report.length(); i++) {
                    JSONArray data = new JSONArray();
                    JSONObject rowData = report.getJSONObject(i);
                    data.put(rowData.getLong("DATE"));
                    data.put(rowData.getLong("RISK_SCORE"));
                    cols.put(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cols;
    }
    /**
     * Saves the risk report schedule. The caller needs both the risk assessment and the risk data
     * sync permissions; otherwise an exception carrying the localized access-denied text
     * propagates. When enabled, the duration JSON is turned into scheduler arguments plus a
     * display TIME object, the scheduler is updated, its input details are stored and the task is
     * enabled. When disabled, only the task is disabled and the schedule fields are not touched.
     */
    public void setRiskReportSchedule(HttpServletRequest request,HttpServletResponse response)throws Exception{
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.RISK_DATA_SYNC))) {
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
        HttpSession session=request.getSession();
        String scheduleName = "RiskReportsScheduler";
        Long scheduleId=SchedulerUtil.getSchedulerId(scheduleName);
        JSONObject responseObj=new JSONObject();
        String message=rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
        String messageType="success";
        // Boolean.valueOf ignores case and maps a missing parameter to false, so omitting
        // isEnabled disables the schedule.
        Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        if(isEnabled){
            JSONObject durationJson = new JSONObject(request.getParameter("duration"));
            JSONObject time = new JSONObject();
            JSONArray timeArray = new JSONArray();
            boolean isCustom = false;
            int day = 0;
            int date = 0;
            // Hours and minutes are read for every schedule type. For "hourly", hours is the
            // interval shown under the for_each label; minutes is not shown but is still passed to
            // updateScheduler.
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
            int repInterval = 1;
            Hashtable customProp = new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            if (scheduleType.equalsIgnoreCase("daily")) {
                timeArray.put(hours);
                timeArray.put(minutes);
                // TIME maps a resource key for the display phrase to the values that fill it.
                // Daily at 9:30 gives {"client.reports.SchedulerAction.daily": [9, 30]}.
                time.put("client.reports.SchedulerAction.daily", timeArray);
            } else if (scheduleType.equalsIgnoreCase("weekly")) {
                // Index 0 is blank, so weeklysel1 is 1-based: 1 picks the Sunday key and 7 the
                // Saturday key. A value outside 1..7 throws ArrayIndexOutOfBoundsException before
                // the scheduler is touched.
                String[] weekDays = {"", "admp.common.days.sunday",
                        "admp.common.days.monday", "admp.common.days.tuesday",
                        "admp.common.days.wednesday", "admp.common.days.thursday",
                        "admp.common.days.friday", "admp.common.days.saturday"
                };
                day = Integer.parseInt(durationJson.get("weeklysel1").toString());
                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            } else if (scheduleType.equalsIgnoreCase("monthly")) {
                // The day of month goes to updateScheduler as date and is shown first in TIME. Day
                // 15 at 8:00 gives [15, 8, 0].
                date = Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
            } else if (scheduleType.equalsIgnoreCase("hourly")) {
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each", timeArray);
            } else if (scheduleType.equalsIgnoreCase("custom")) {
                isCustom = true;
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
                // Only the fields for the chosen month mode are stored. "date" records a day of
                // month, and "day" records a week of month plus a weekday. Any other mode stores
                // neither, though monthdaydate itself is still saved.
                if (monthdaydate.equalsIgnoreCase("date")) {
                    customProp.put("dayofmonth", monthsel2);
                } else if (monthdaydate.equalsIgnoreCase("day")) {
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
                // For custom schedules, the display object comes from getTimeString, built from
                // the same values saved in customProp. It replaces the empty TIME created at the
                // start.
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues,rb);
            }
            // The update and the stored input details happen only when no duplicate is reported
            // for this scheduler ID and name. Otherwise the reply carries an error, yet the task
            // is still enabled by the call that follows this check.
            if(!SchedulerInputsUtil.checkForDuplicateSchedulerOnUpdate(scheduleId,scheduleName)){
                boolean Status = SchedulerHandler.updateScheduler(scheduleId, scheduleName, scheduleType, hours, minutes, day, date, customProp);
                if (Status) {
                    Hashtable schedulerValues = new Hashtable();
                    schedulerValues.put("SCHEDULER_NAME", scheduleName);
                    schedulerValues.put("DESCRIPTION", "Risk Report Schedule");
                    schedulerValues.put("TIME", time);
                    schedulerValues.put("CUSTOM_SCHEDULER", isCustom);
                    schedulerValues.put("LOGIN_ID", loginId);
                    // The display details are stored under the scheduler ID as a string, together
                    // with the login that saved the schedule and whether it is custom.
                    SchedulerInputsHandler.addSchedulerInputDetails(String.valueOf(scheduleId), schedulerValues, true);
                    message=rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
                } else {
                    messageType="error";
                    message=rb.getString("community.common.error_message");
                }
            }
            else{
                messageType="error";
                message=rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
            }
            // The task is toggled under the name "RiskReportSchedule", while the scheduler row
            // above was looked up by "RiskReportsScheduler"; the two strings differ.
            SchedulerUtil.enableDisableTaskByName("RiskReportSchedule", isEnabled);
        }
        else {
            SchedulerUtil.enableDisableTaskByName("RiskReportSchedule", isEnabled);
        }
        // messageType and message start as success, so only the duplicate and failed update paths
        // report an error.
        responseObj.put("messageType",messageType);
        responseObj.put("message",message);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(responseObj.toString());
        out.close();
    }
    /**
     * Returns the stored schedule for the settings form: the duration description plus whether the
     * scheduler is enabled. A missing permission throws before anything is written. Other failures
     * turn into a generic error message in the reply.
     */
    public void getRiskReportSchedulerData(HttpServletRequest request,HttpServletResponse response)throws Exception{
        JSONObject responseObj=new JSONObject();
        String messageType="success";
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)) {
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
        try{
            responseObj.put("scheduleDuration",getScheduleDurationObject(rb));
            // getStatus returns a resource key, so the enabled state is found by comparing against
            // "server.util.SchedulerUtil.Enabled" rather than a localized word.
            boolean isEnabled = SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled");
            responseObj.put("isEnabled",isEnabled);
        }
        catch (Exception e){
            messageType="error";
            responseObj.put("message",rb.getString("community.common.error_message"));
            e.printStackTrace();
        }
        responseObj.put("messageType",messageType);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(responseObj.toString());
        out.close();
    }
    /**
     * Describes the schedule options for the form. Display labels and internal values travel as
     * parallel arrays, so index i of schTypesDisp labels index i of schTypes, and the custom
     * repeat arrays pair up the same way. Whether the stored schedule is custom is read from the
     * ADSMScheduler table by scheduler ID. That flag and the object go to getScheduleDuration,
     * whose result is returned.
     */
    private JSONObject getScheduleDurationObject(AdventNetResourceBundle rb) {
        Long scheduleId = SchedulerUtil.getSchedulerId("RiskReportsScheduler");
        JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
                rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
                rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
                rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")
        ));
        JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("daily", "weekly", "monthly"));
        JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
                rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.years")
        ));
        JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays", "repweeks", "repmonths", "repyears"));
        JSONObject scheduleDurationObj = new JSONObject();
        scheduleDurationObj.put("schTypesDisp", schTypesDisp);
        scheduleDurationObj.put("schTypes", schTypes);
        scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
        scheduleDurationObj.put("cusSchTypes", cusSchTypes);
        Boolean custom = SchedulerUtil.isCustomScheduler(scheduleId, "ADSMScheduler");
        return SchedulerUtil.getScheduleDuration(custom, scheduleId, scheduleDurationObj);
    }
    /**
     * Starts a fresh assessment for the tab's application. It authorizes the request, loads the
     * risk category list for Active Directory or Microsoft 365, and passes it together with the
     * request to RiskReportHandler.startRiskAssessment. The reply is the plain text "Risk Started
     * Successfully"; getRiskAssessmentStatus reports the progress afterwards.
     */
    public void refreshRiskAssessment(HttpServletRequest request, HttpServletResponse response) {
        ArrayList<RiskCategory> categoryDetails;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            String selectedTab = request.getParameter("selectedTab");
            riskreportLogger.log(Level.INFO, "Refresh Risk Assessment call triggered in SelectedTab : " + selectedTab + " for domain: "+ domainName + " and loginId: " + loginId);
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                riskreportLogger.log(Level.INFO, "Refresh Risk Assessment call is not authorized for loginId: "+ loginId);
                return;
            }
            int IAM_APP_ID = FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            // Any tab other than "microsoft_365" is handled as Active Directory.
            if (selectedTab.equals("microsoft_365")) {
                IAM_APP_ID = FcLayoutConstants.OFFICE_365_APPID;
            }
            categoryDetails = (ArrayList<RiskCategory>) RiskReportUtil.getRiskCategoryList(IAM_APP_ID);
            RiskReportHandler.getInstance().startRiskAssessment(categoryDetails, request);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println("Risk Started Successfully");
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Regenerates the result of one risk on demand. For Active Directory it first refreshes the
     * data the risk draws on, then runs the report for its sub-category, saves the result for this
     * login and returns the generation ID that getReportRunStatus takes as input. For Microsoft
     * 365 it hands the single risk to executeO365RiskReports and returns no generation ID. When
     * the risk's status is off, nothing runs and the reply carries only the authorization flag and
     * isReportRunning.
     */
    public void generateReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject generationDetails = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // A missing or non-numeric riskId throws here, before authorization, and the catch
            // leaves the response empty.
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String domainName = request.getParameter("domainName");
            String tabId = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, tabId, loginId);
            generationDetails.put("isAuthorized", isAuthorized);
            // The same reply is sent when only the license check fails. In that case isAuthorized
            // is true and no other fields are present.
            if (!isAuthorized || !RiskReportUtil.isRALicensed()) {
                ClientUtil.writeJSONResponse(response, generationDetails);
                return;
            }
            // No path here sets this to true, so the reply always carries false.
            boolean isReportRunning = false;
            RiskReport riskReport = RiskReportUtil.getRiskReport(riskId, domainName, loginId, tabId);
            if (riskReport.getRiskStatus()) {
                riskreportLogger.log(Level.INFO, "Generate Report call triggered for risk: "+ riskReport.getRiskName()+" and domain: "+ domainName + " and loginId: " + loginId + "tabId : " + tabId);
                if (tabId.equalsIgnoreCase("active_directory")) {
                    // Step one refreshes source data by risk type. Privileged membership is
                    // refreshed for the security, administrative-user and non-administrative-user
                    // sub-categories and for the two administrative group risks. Member counts are
                    // refreshed for empty and single-member groups. A category sync runs for GPO,
                    // service account and inconsistent domain controller risks. The branches are
                    // exclusive, so at most one of these refreshes runs.
                    if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID) || riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID)) {
                        RiskReportHandler.generatePrivilegedMembers(null, domainName, riskReport);
                    } else if (riskId.equals(RiskAssessmentConstants.EMPTY_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.GROUPS_WITH_SINGLE_MEMBER_RISK_ID)) {
                        RiskReportHandler.generateGroupCategoryMembersCountReports(new ArrayList<String>(Arrays.asList(domainName)));
                    } else if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.GPO_RISK_SUB_CATAGORY_ID)) {
                        RiskReportHandler.triggerSync(domainName, RiskAssessmentConstants.GPO_RISK_CATAGORY_ID);
                    } else if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.SERVICE_ACCOUNT_RISK_SUB_CATEGORY_ID)) {
                        RiskReportHandler.triggerSync(domainName, RiskAssessmentConstants.SERVICE_ACCOUNT_RISK_CATEGORY_ID);
                    } else if (riskId.equals(RiskAssessmentConstants.INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID)) {
                        RiskReportHandler.triggerSync(domainName, RiskAssessmentConstants.COMPUTER_RISK_CATAGORY_ID);
                    }
                    // Weak-password risks also refresh the domain's "SyncBasedData" under the
                    // admin login ID, independently of the branch above.
                    if (riskId.equals(RiskAssessmentConstants.PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID) || riskId.equals(RiskAssessmentConstants.NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID)) {
                        DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"SyncBasedData"});
                    }
                    // For risks listed in MEMBER_OF_PRIVILEGED_RISK_REPORTS, the administrative
                    // groups risk is regenerated in full first: its members are refreshed, its
                    // report is generated and processed, and its result is saved for this login.
                    // All of this completes before the requested risk's own report runs below.
                    if(Arrays.asList(RiskAssessmentConstants.MEMBER_OF_PRIVILEGED_RISK_REPORTS).contains(riskId)){
                        RiskReport adminGrpMemRiskReport = RiskReportUtil.getRiskReport(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID, domainName, loginId, tabId);
                        RiskReportHandler.generatePrivilegedMembers(null, domainName, adminGrpMemRiskReport);
                        RiskReportHandler.getInstance().generateCustomReport(RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_REPORT_ID, loginId, adminGrpMemRiskReport);
                        // processReportResult reads the generation ID from the report's listener
                        // after generateCustomReport has run, so the generate-then-process order
                        // must be kept.
                        adminGrpMemRiskReport.processReportResult(adminGrpMemRiskReport, adminGrpMemRiskReport.getListener().getGenerationId(), RiskReportHandler.getRiskObjectsCount(loginId, adminGrpMemRiskReport), loginId, authObject);
                        RiskReportUtil.updateRiskResults(adminGrpMemRiskReport, new HashSet(Arrays.asList(loginId)));
                    }
                    // Step two runs the report. Misconfiguration risks go through
                    // executeMisconfigRiskReports and security indicators through their own
                    // generator. Anything else runs as a custom report whose result is processed
                    // with this login's risky object count.
                    if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.MISCONFIGURATION_RISK_SUB_CATAGORY_ID)) {
                        RiskReportHandler.executeMisconfigRiskReports(domainName, loginId, authObject, new ArrayList<>(Arrays.asList(riskReport)), rb);
                    } else if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)) {
                        RiskReportHandler.generateSecurityRiskIndicatorsReports(null, domainName, loginId, authObject, rb, riskReport);
                    } else {
                        RiskReportHandler.getInstance().generateCustomReport(riskReport.getReportId(), loginId, riskReport);
                        riskReport.processReportResult(riskReport, riskReport.getListener().getGenerationId(), RiskReportHandler.getRiskObjectsCount(loginId, riskReport), loginId, authObject);
                    }
                    // The result is saved only for the requesting login ID. The generation ID sent
                    // back is read from the same listener.
                    RiskReportUtil.updateRiskResults(riskReport, new HashSet(Arrays.asList(loginId)));
                    generationDetails.put("generationId", riskReport.getListener().getGenerationId());
                    // Security risk report IDs are flagged for the grouped view.
                    // getReportRunStatus uses the same ID list to read their result from
                    // ADSMRiskResults instead of from a report table.
                    if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(riskReport.getReportId())) {
                        generationDetails.put("isGroupViewReport", true);
                    }
                    // A "multiDC" request attribute, when present, is passed through to the reply.
                    if (request.getAttribute("multiDC") != null) {
                        generationDetails.put("multiDC", request.getAttribute("multiDC"));
                    }
                }
                else if (tabId.equalsIgnoreCase("microsoft_365")) {
                    ArrayList<RiskReport> riskReports = new ArrayList<>();
                    riskReports.add(riskReport);
                    new RiskReportHandler().executeO365RiskReports(domainName, riskReports, loginId, authObject, Boolean.TRUE, rb);
                }
            }
            generationDetails.put("isReportRunning", isReportRunning);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(generationDetails.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a generated risk result has data. For Active Directory, availability is
     * decided by report kind, a stored status message can override it, and the generation time and
     * description are added before the generation's report listener is removed. For Microsoft 365,
     * the tenant is authorized and availability follows the mapped OMP report runs and the stored
     * risky object count. The reply's isResultAvailable starts as true, and an errorMessage is
     * added whenever it becomes false.
     */
    public void getReportRunStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)) {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // reportId, generationId and riskId must be numeric. A missing one throws, and the
            // catch prints it without writing a reply.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String selectedTab =  request.getParameter("selectedTab");
            jsonObject.put("isResultAvailable", Boolean.TRUE);
            if(selectedTab.equalsIgnoreCase("active_directory")) {
                Boolean isResultAvailable = false;
                // For security risk reports, availability comes straight from ADSMRiskResults for
                // this risk and generation. Any non-empty status message makes the result
                // unavailable; otherwise at least one risky object is needed, and a null
                // RISKY_OBJECTS counts as none.
                if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                    String statusErrorMessage = null;
                    Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults", "RISK_ID"), riskId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults", "GENERATION_ID"), generationId, QueryConstants.EQUAL));
                    String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMRiskResults", "STATUS_MESSAGE", crit);
                    if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                        statusErrorMessage = riskErrorMessage;
                    }
                    if (statusErrorMessage == null) {
                        Long riskyObjectsCount = (Long) DBUtil.getColumnValue("ADSMRiskResults", "RISKY_OBJECTS", crit);
                        isResultAvailable = riskyObjectsCount != null && riskyObjectsCount>0;
                    }
                } else {
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginId);
                    // Misconfiguration reports, except those in
                    // AFFECTED_SEARCH_OBJ_DIFF_REPORT_IDS, override the generic answer. They count
                    // the rows in the report's result table that match the misconfiguration
                    // criteria.
                    if (Arrays.asList(RiskAssessmentConstants.MISCONFIGURATIONS_REPORT_IDS).contains(reportId) && !Arrays.asList(RiskAssessmentConstants.AFFECTED_SEARCH_OBJ_DIFF_REPORT_IDS).contains(reportId)) {
                        DataObject reportDO = ReportHandler.getReportDetails(reportId);
                        Row reportRow = reportDO.getFirstRow("ADSMReports");
                        String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
                        // A report with no result table name is unavailable. The count step below
                        // is then skipped, but the status message check still runs.
                        if (resultTableName == null) {
                            isResultAvailable = false;
                        }
                        // When useTableName returns true, a table name recorded for this
                        // generation, if there is one, replaces the configured one.
                        if (ReportHandler.useTableName(resultTableName)) {
                            String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                            if (tempTableName != null) {
                                resultTableName = tempTableName;
                            }
                        }
                        Criteria misconfigCrit = RiskReportResultUtil.getRiskMisconfigIndicatorResultCriteria(reportId, resultTableName, generationId, null);
                        if (resultTableName != null) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
                            Column countColumn = Column.getColumn(resultTableName, "OBJECT_ID");
                            // Without criteria, the count covers the whole table. The count alone
                            // then decides: one or more OBJECT_ID rows means available, and zero
                            // or a null count means not.
                            if (misconfigCrit != null) {
                                query.setCriteria(misconfigCrit);
                            }
                            query.addSelectColumn(countColumn.count());
                            Integer count = com.adventnet.sym.adsm.common.server.util.DBUtil.getCount(query);
                            if (count != null && count > 0) {
                                isResultAvailable = true;
                            } else {
                                isResultAvailable = false;
                            }
                        }

                        // A stored status message for this risk and generation overrides the count
                        // and becomes the reply's errorMessage.
                        Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults", "RISK_ID"), riskId, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults", "GENERATION_ID"), generationId, QueryConstants.EQUAL));
                        String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMRiskResults", "STATUS_MESSAGE", crit);
                        if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                            jsonObject.put("errorMessage",riskErrorMessage);
                            isResultAvailable = false;
                        }
                    }
                }
                // Every unavailable Active Directory result gets an errorMessage: the stored
                // status message when there is one, else the generic no-matching-data text. For
                // misconfiguration reports this writes again the same stored text that was set
                // above.
                if (!isResultAvailable) {
                    jsonObject.put("isResultAvailable", Boolean.FALSE);
                    String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
                    Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults", "RISK_ID"), riskId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults", "GENERATION_ID"), generationId, QueryConstants.EQUAL));
                    String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMRiskResults", "STATUS_MESSAGE", crit);
                    if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                        statusErrorMessage = riskErrorMessage;
                    }
                    jsonObject.put("errorMessage",statusErrorMessage);
                }
                // Generation details are looked up by generation ID and login. When found, the
                // creation time is formatted with the login's date format and the description is
                // sent for export.
                Row r = ReportHandler.getGeneratedReportDetails(generationId,loginId);
                if (r!=null) {
                    Long time = (Long) r.get("CREATION_TIME");
                    String genTime = DateTimeUtil.getDateFormat(loginId).format(new java.util.Date(time));
                    jsonObject.put("genTime",genTime);
                    jsonObject.put("exportDescription",(String) r.get("DESCRIPTION"));
                }
                // The listener for this generation is removed on every Active Directory call,
                // whether or not a result was found.
                ReportController.getInstance().removeReportListener(generationId);
            }
            else if(selectedTab.equalsIgnoreCase("microsoft_365")){
                String o365TenantId =  request.getParameter("o365TenantId");
                // The tenant from o365TenantId is checked against this login. A failed check
                // replies with isAuthorized false and stops.
                boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(o365TenantId, loginId);
                if (!isAuthorized) {
                    ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",Boolean.FALSE));
                    return;
                }
                // A risk report maps to zero or more OMP report IDs. With none mapped,
                // isResultAvailable stays true and no error is added.
                ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
                if(!ompReportIds.isEmpty()){
                    Boolean riskResultAvailable = Boolean.TRUE;
                    Long o365DomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
                    Hashtable<Long,JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds,o365DomainId,loginId,rb);
                    // No generation details at all means no result. Otherwise, the first mapped
                    // report whose details say unavailable ends the scan and marks the risk
                    // unavailable; isReportRunning is also set when those details carry that key.
                    // genTime is copied from every report checked, so the last one checked wins.
                    if(reportGenDetails.isEmpty()){
                        riskResultAvailable=Boolean.FALSE;
                    }
                    else {
                        for(Long riskReportId : ompReportIds){
                            JSONObject object = reportGenDetails.get(riskReportId);
                            if(object!=null && !object.isEmpty()) {
                                jsonObject.put("genTime", object.get("genTime"));
                                boolean resultAvailable = object.getBoolean("isResultAvailable");
                                if (!resultAvailable) {
                                    if (object.has("isReportRunning")) {
                                        jsonObject.put("isReportRunning", Boolean.TRUE);
                                    }
                                    riskResultAvailable = Boolean.FALSE;
                                    break;
                                }
                            }
                        }
                    }
                    if(!riskResultAvailable){
                        StringBuilder errorMsg = new StringBuilder();
                        errorMsg.append(rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                        Criteria criteria = new Criteria(Column.getColumn("ADSMO365RiskResults", "RISK_ID"), riskId, QueryConstants.EQUAL);
                        criteria=criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "WAAD_DOMAIN_ID"), o365DomainId, QueryConstants.EQUAL));
                        criteria=criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                        // STATUS_MESSAGE is parsed as a JSON array of objects whose ERROR values
                        // are resource keys. Each distinct key is localized once and appended
                        // after the generic text, followed by a period. For
                        // [{"ERROR":"k1"},{"ERROR":"k1"},{"ERROR":"k2"}], the text of k1 and the
                        // text of k2 are each added once. A message that does not parse this way
                        // is printed, and only the generic text is sent.
                        String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMO365RiskResults", "STATUS_MESSAGE", criteria);
                        if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                            try {
                                ArrayList<String> errorList = new ArrayList<>();
                                JSONArray errorArray= new JSONArray(riskErrorMessage);
                                for(int index = 0 ; index <errorArray.length();index++){
                                    JSONObject errorObj = errorArray.getJSONObject(index);
                                    if(errorObj.has("ERROR")){
                                        String errorMessage = errorObj.getString("ERROR");
                                        if(!errorList.contains(errorMessage)){
                                            errorList.add(errorMessage);
                                        }
                                    }
                                }
                                for(String errorMessage : errorList){
                                    errorMsg.append(rb.getString(errorMessage)).append(".");
                                }
                                jsonObject.put("error",errorMsg.toString());
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // When the status message parsed, the built text goes out under both
                        // "error" and "errorMessage"; otherwise only "errorMessage" is set.
                        jsonObject.put("isResultAvailable", Boolean.FALSE);
                        jsonObject.put("errorMessage", errorMsg.toString());
                    }
                    else{
                        // Even when every mapped run reports data, the risk is shown as empty
                        // unless two counts are both non-zero. The first is the RISKY_OBJECTS
                        // value in ADSMO365RiskResults for this risk, tenant domain and login. The
                        // second is a fresh object count for the report.
                        Criteria criteria = new Criteria(Column.getColumn("ADSMO365RiskResults", "RISK_ID"), riskId, QueryConstants.EQUAL);
                        criteria=criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "WAAD_DOMAIN_ID"), o365DomainId, QueryConstants.EQUAL));
                        criteria=criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                        Long risky_objects = (Long)DBUtil.getColumnValue("ADSMO365RiskResults", "RISKY_OBJECTS", criteria);
                        if(risky_objects!=null && risky_objects!=0){
                            Integer count = O365RiskReportUtil.getO365ObjectsCount(reportId, o365DomainId, Boolean.TRUE, null, null, loginId, authObject);
                            if(count==0){
                                jsonObject.put("isResultAvailable", Boolean.FALSE);
                                jsonObject.put("errorMessage", rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                            }
                        }
                        else{
                            jsonObject.put("isResultAvailable", Boolean.FALSE);
                            jsonObject.put("errorMessage", rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                        }
                    }
                }
            }
            else {
                // Tabs other than the two known ones get a reply with isAuthorized false.
                ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",Boolean.FALSE));
                return;
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Assembles the details pane for one risk: a license note, input definitions and saved values,
     * the latest result and its time, the security framework mapping, the risk details with
     * misconfiguration rows where they apply, and database filter inputs per object. The
     * RiskReportInputUtil calls write into riskyDetails, so the generationId read further down is
     * whatever getRiskResultsBasedOnRiskId or the earlier fill calls stored there.
     */
    public void getRiskIndicatorDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject riskyDetails = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String domainName = request.getParameter("domainName");
            String selectedTab =request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",Boolean.FALSE));
                return;
            }
            // The license note is added only under a limited, non-complimentary license and only
            // for risk IDs in LIMITED_RISK_IDS. The rest of the details are still sent.
            if(RiskReportUtil.isLimitedRisk() && !RiskReportUtil.isRAComplimentary() && Arrays.asList(RiskAssessmentConstants.LIMITED_RISK_IDS).contains(riskId)){
                riskyDetails.put("licenseMessage",rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
            }
            RiskReportInputUtil.fillReportInputs(riskId,riskyDetails,rb);
            ArrayList<AdmpInput> reportInputs = RiskReportInputUtil.getReportInputsList(riskId,domainName,reportId,loginId,selectedTab);
            riskyDetails.put("fieldValues",RiskReportInputUtil.getAdmpInputJSONArray(reportInputs));
            RiskReportInputUtil.fillSelectedValues(riskId,riskyDetails,rb);
            RiskReportInputUtil.getRiskResultsBasedOnRiskId(riskId,domainName,riskyDetails,loginId,selectedTab);
            if(!selectedTab.equalsIgnoreCase("microsoft_365")) {
                // opt returns null when no generationId was stored, so the time lookup runs only
                // after a result was recorded.
                if (riskyDetails.opt("generationId") != null) {
                    Row r = ReportHandler.getGeneratedReportDetails((Long) riskyDetails.get("generationId"), loginId);
                    if (r != null) {
                        Long time = (Long) r.get("CREATION_TIME");
                        riskyDetails.put("genTime", DateTimeUtil.getDateFormat(loginId).format(new java.util.Date(time)));
                    }
                }
            }
            else{
                // domainName is passed here in the same place where getReportRunStatus passes
                // o365TenantId.
                Long o365DomainId = O365MgmtHandler.getWaadDomainId(domainName);
                ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
                if(!ompReportIds.isEmpty()){
                    // Results count as present only when every mapped OMP report has generation
                    // details. If any report is missing, or any present one reports no result,
                    // isResultAvailable is set to false. This loop does not stop early, so genTime
                    // ends up as the last report's.
                    Hashtable<Long,JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds,o365DomainId,loginId,rb);
                    //No generation Details , no results got for given report
                    if(reportGenDetails.size() == ompReportIds.size()) {
                        for (Long riskReportId : ompReportIds) {
                            JSONObject object = reportGenDetails.get(riskReportId);
                            if(object!=null && !object.isEmpty()) {
                                riskyDetails.put("genTime", object.get("genTime"));
                                boolean resultAvailable = object.getBoolean("isResultAvailable");
                                if (!resultAvailable) {
                                    riskyDetails.put("isResultAvailable", Boolean.FALSE);
                                }
                            }
                        }
                    } else{
                        riskyDetails.put("isResultAvailable", Boolean.FALSE);
                    }
                }
            }
            if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                riskyDetails.put("isGroupViewReport", true);
            }
            JSONArray securityFW = RiskReportUtil.getRiskSecurityFrameworkDetails(riskId,rb);
            Hashtable riskDetails = RiskReportUtil.getRiskDetails(riskId);
            String affectedObjType = (String)riskDetails.get("affectedObjType");
            // Misconfiguration rows are attached only when a result exists and the risk's affected
            // object type is "status", ignoring case.
            if (riskyDetails.opt("generationId") != null && affectedObjType.equalsIgnoreCase("status")) {
                JSONArray misconfigurations = RiskReportUtil.getRiskMisconfigurationResultDetails(riskId, (Long) riskyDetails.get("generationId"));
                riskDetails.put("misconfigurations", misconfigurations);
            }
            riskyDetails.put("SecurityFramework",securityFW);
            riskyDetails.put("riskDetails",riskDetails);
            // Each object ID the report uses gets its column filter inputs under the ID as a
            // string key, plus an entry with an empty filter list, so the reply starts with no
            // filters applied.
            ArrayList objectList = CustomReportUtil.getObjectIds(reportId);
            JSONObject dbFilterInputs = new JSONObject();
            JSONArray dbFilterDetails = new JSONArray();
            for (int i = 0; i < objectList.size(); i++) {
                Integer objectId= (Integer) objectList.get(i);
                dbFilterInputs.put(Integer.toString(objectId), CustomReportHandler.getDBColumnFilterInputs(objectId, reportId, loginId,rb));
                JSONObject dbFilterProp = new JSONObject();
                dbFilterProp.put("objectId",objectId);
                dbFilterProp.put("filters", new JSONArray());
                dbFilterDetails.put(dbFilterProp);
            }
            riskyDetails.put("dbFilterInputs", dbFilterInputs);
            riskyDetails.put("dbFilterDetails", dbFilterDetails);
            riskyDetails.put("actionId", ClientUtil.getActionId(reportId));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(riskyDetails.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Saves edited input values for one risk. All inputs arrive in one JSON "params" string whose
     * keys are "riskID" and "reportId". Authorization uses the domain and tab taken from that
     * JSON; the field values then go to saveReportInputConfig, and a localized success text is
     * returned.
     */
    public void saveRiskInputs(HttpServletRequest request, HttpServletResponse response) {
        JSONObject success = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String params = request.getParameter("params");
            JSONObject json = new JSONObject(params);
            Integer riskId = json.getInt("riskID");
            String domainName = json.getString("domainName");
            Integer reportID = json.getInt("reportId");
            String selectedTab =json.getString("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if(!isAuthorized){
                ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",Boolean.FALSE));
                return;
            }
            JSONArray fieldValues = json.getJSONArray("fieldValues");
            RiskReportInputUtil.saveReportInputConfig(fieldValues, riskId, domainName, reportID, loginId,selectedTab);
            success.put("success", rb.getString("admp.risk.input.save.success"));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(success.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the dashboard for a tab. It sets the tab and permission flags, resolves and authorizes
     * the domain for the tab, adds schedule data for users with the data sync permission, and
     * stops with a license message when risk assessment is unlicensed. Otherwise it adds the risk
     * results, level counts, running status and the score chart configuration. Several early
     * returns send the partly filled responseObj, so the order of the puts decides which fields
     * each exit carries.
     */
    public void loadDashboard(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MANAGE_PRIVILEGED_ENTITIES)){
                responseObj.put("isPrivilegedEntitiesAuthorized", true);
            }
            else{
                responseObj.put("isPrivilegedEntitiesAuthorized", false);
            }
            String selectedTab = request.getParameter("selectedTab");
            String domainName = request.getParameter("domainName");
            Integer riskLevelIDfilter = null;
            // When given, filter is passed as the risk level ID filter to getRiskReportResults. A
            // non-numeric value throws, and the catch sends nothing.
            if(request.getParameter("filter")!=null){
                riskLevelIDfilter = Integer.valueOf(request.getParameter("filter"));
            }
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            JSONArray tabsList = new JSONArray();
            JSONObject tabObject = new JSONObject();
            tabObject.put("tabId", "active_directory");
            tabObject.put("tabName", "admp.workflow.business_workflow.wf_elements_activedirectory");
            tabsList.put(tabObject);

            // The Microsoft 365 tab is offered only when the limited feature flag is off; the
            // Active Directory tab is always listed.
            boolean isLimited = CommonUtil.isADMPLimitedFeatureupdated();
            if(!isLimited) {
                tabObject = new JSONObject();
                tabObject.put("tabId", "microsoft_365");
                tabObject.put("tabName", "o365.mgmt.report_input.tabs.o365");
                tabsList.put(tabObject);
            }
            responseObj.put("isLimited", isLimited);
            // domainList starts as the login's authorized Microsoft 365 domains, which also set
            // isM365NotConfigured. The Active Directory branch replaces the list with the
            // delegated AD domains, but isM365NotConfigured keeps the Microsoft 365 answer.
            JSONArray domainList=HelpdeskUtil.getAuthorizedM365Domains(loginId);
            boolean isM365NotConfigured=domainList.isEmpty();
            String isRAADDOnLicensed = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance",LicenseUtil.RISK_ASSESSEMENT);
            Integer iamAppId=FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            if (selectedTab != null && selectedTab.equals("active_directory")) {
                ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, authObject);
                domainList = DomainUtil.getDomainJsonArray(delegatedDomainList);
                // With no domain given, getAuthorizedDomain supplies one, and the check below
                // still confirms it.
                if (domainName == null || domainName.equals("")) {
                    domainName = ClientAuthorizationUtil.getAuthorizedDomain(authObject, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
                }
                if(!ClientAuthorizationUtil.isAuthorized(request,domainName,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
                    responseObj.put("isAuthorized",false);
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                }
            }
            else if (selectedTab!=null &&  selectedTab.equals("microsoft_365")) {
                Boolean isM365Delegated=ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.O365_ACTION_ID);
                iamAppId=FcLayoutConstants.OFFICE_365_APPID;
                responseObj.put("isO365ConfigRoleAvailable",authObject.getIsO365ConfigRoleAvailable());
                // Microsoft 365 needs either the complimentary license or the add-on property set
                // to "true". Boolean.parseBoolean makes any other value, or a missing one, count
                // as unlicensed.
                if(!RiskReportUtil.isRAComplimentary() && (isRAADDOnLicensed==null || !Boolean.parseBoolean(isRAADDOnLicensed))){
                    responseObj.put("licenseMessage",rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                    responseObj.put("isSuccess",false);
                    responseObj.put("isM365NotConfigured", isM365NotConfigured);
                    responseObj.put("isM365Delegated", isM365Delegated);
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                }
                if(isM365NotConfigured) {
                    responseObj.put("isM365NotConfigured", isM365NotConfigured);
                    responseObj.put("isM365Delegated", isM365Delegated);
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                }
                // Reaching this point means domainList is not empty. A blank domain therefore
                // falls back to the first tenant in the list without a tenant check, while a given
                // domain is always checked against the login.
                if((domainName == null || domainName.equals("")) && !domainList.isEmpty()) {
                    domainName = (String) domainList.getJSONObject(0).get("DOMAIN_NAME");
                }
                else {
                    boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(domainName, loginId);
                    if (!isAuthorized) {
                        ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                        return;
                    }
                }
            }
            else {
                responseObj.put("isAuthorized", Boolean.FALSE);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // The last calculation time, the schedule settings and the enabled state are sent only
            // to users with the risk data sync permission.
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.RISK_DATA_SYNC)){
                responseObj.put("lastCalculatedTime",getLastCalculatedTime(loginId,domainName));
                responseObj.put("scheduleDuration",getScheduleDurationObject(rb));
                boolean isEnabled = SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled");
                responseObj.put("isEnabled",isEnabled);
                responseObj.put("isDataSyncDelecated",Boolean.TRUE);
            }
            else{
                responseObj.put("isDataSyncDelecated",Boolean.FALSE);
            }

            responseObj.put("isAuthorized",true);
            responseObj.put("isSuccess", true);
            responseObj.put("domainList", domainList);
            responseObj.put("domainName",domainName);
            responseObj.put("tabList", tabsList);
            // This license check comes after the domain and tab fields are set, so an unlicensed
            // reply still lists the tabs and domains alongside the license message.
            if(!RiskReportUtil.isRALicensed()){
                responseObj.put("licenseMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                responseObj.put("isSuccess", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // Any key in the assessment hash that ends with "_" plus this login ID marks a run in
            // progress for this login, whatever its domain.
            boolean isRARunning = RiskReportHandler.getRiskAssessmentHash().keySet().stream().anyMatch(p -> p.endsWith("_"+loginId));
            responseObj.put("isRARunning", isRARunning);
            String runningRAdomainName = "";
            // The running domain is the prefix of the first thread status key, found as in
            // getRiskAssessmentStatus. It only decides whether the syncing message applies to the
            // selected domain.
            if(isRARunning && !RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().isEmpty()){
                runningRAdomainName = RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().stream().map(p -> p.split("_"+loginId)[0]).distinct().collect(Collectors.toList()).get(0);
            }
            // isSuccess is always true at this point, since the unlicensed path has already
            // returned.
            if (responseObj.getBoolean("isSuccess")) {
                String runningRiskThreadKey = domainName + "_" + loginId;
                JSONObject riskLevelsCounts = new JSONObject();
                HashMap riskResultDetails = RiskReportUtil.getRiskReportResults(loginId, domainName, riskLevelsCounts, riskLevelIDfilter, iamAppId, rb);
                HashMap riskReportGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus(runningRiskThreadKey,rb);
                Boolean isDashboardRunning = (Boolean) riskReportGenerationStatus.get("isDashboardRunning");
                String subCategoryGenerationStatus = (String) riskReportGenerationStatus.get("subCategoryGenerationStatus");
                JSONArray processingSubCategoryList = (JSONArray) riskReportGenerationStatus.get("processingSubCategoryList");
                boolean isSchedulerCompleted  = RiskReportHandler.getRiskAssessmentHash().containsKey("Scheduler") ? false : true;
                HashMap riskReportSchedulerGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus("Scheduler",rb);
                if (subCategoryGenerationStatus.equalsIgnoreCase("")) {
                    subCategoryGenerationStatus = (String) riskReportSchedulerGenerationStatus.get("subCategoryGenerationStatus");
                    processingSubCategoryList = (JSONArray) riskReportSchedulerGenerationStatus.get("processingSubCategoryList");
                }
                // Same fallback as in getRiskAssessmentStatus, except that the syncing message
                // requires the running domain to equal the selected one, ignoring case. A run on
                // another domain shows no syncing text.
                if(isRARunning && runningRAdomainName.equalsIgnoreCase(domainName) && subCategoryGenerationStatus.equalsIgnoreCase("")) {
                    subCategoryGenerationStatus = MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName);
                }
                else if(subCategoryGenerationStatus.equalsIgnoreCase("") && !isSchedulerCompleted){
                    subCategoryGenerationStatus = rb.getString("admp.risk.reports.ad_sync_message");
                }
                responseObj.put("subCategoryGenerationStatus",subCategoryGenerationStatus);
                // Unlike getRiskAssessmentStatus, isM365RiskReportGeneration is taken only from
                // the scheduler's status here.
                responseObj.put("isM365RiskReportGeneration",riskReportSchedulerGenerationStatus.get("isM365RiskReportGeneration"));
                responseObj.put("riskLevelsCounts", riskLevelsCounts);
                responseObj.put("riskListViewResults", riskResultDetails.get("ListViewResult"));
                responseObj.put("riskTileViewResults", riskResultDetails.get("TileViewResult"));
                responseObj.put("tileViewRiskLevelImgMapping",riskResultDetails.get("TileViewLevelImgMapping"));
                responseObj.put("riskLevelIDvsLevelName", riskResultDetails.get("RiskLevelIDvsLevelName"));
                responseObj.put("isDashboardRunning",isDashboardRunning);
                responseObj.put("processingSubCategoryList",processingSubCategoryList);
                responseObj.put("isSchedulerRunning",!isSchedulerCompleted);
                JSONObject riskReportScoreChartConfig = RiskReportUtil.getRiskReportScoreChartConfig(loginId, domainName, iamAppId, rb);
                responseObj.put("riskReportScoreChartConfig", riskReportScoreChartConfig);
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the PDF export. The client sends its rendered chart as a data URL, which is decoded
     * and written to a temporary file under the product home. The file is passed with the other
     * inputs to RiskReportExportHandler and removed afterwards. The PDF headers are set before the
     * handler runs, since the handler receives the response.
     */
    public void exportRiskReport(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            String selectedTab = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            // product.home is preferred and server.home is the fallback. If both are missing, the
            // path starts with "null".
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String tempChartFileLoc = productHome + File.separator +"temp" + File.separator + "RiskReports" + File.separator + UUID.randomUUID().toString() + File.separator;
            File file = new File(tempChartFileLoc);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Every export uses the same fixed file name inside its own directory under RiskReports.
            tempChartFileLoc = tempChartFileLoc + "charts.jpeg";
            int IAM_APP_ID=FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            if (selectedTab.equals("microsoft_365")) {
                IAM_APP_ID = FcLayoutConstants.OFFICE_365_APPID;
            }
            String imageDataUrl = request.getParameter("imageDataURl");
            String riskScoreSeverity = request.getParameter("riskScoreSeverity");
            // Everything after the first comma is base64 image data, so
            // "data:image/png;base64,<data>" decodes only <data>. With no comma, indexOf returns
            // -1 and the whole string is decoded. A missing parameter throws here.
            byte[] imagedata = DatatypeConverter.parseBase64Binary(imageDataUrl.substring(imageDataUrl.indexOf(",")+1));
            // ImageIO.read returns null for bytes it cannot decode, ImageIO.write then throws, and
            // the catch leaves the client without a PDF.
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imagedata));
            ImageIO.write(bufferedImage, "png", new File(tempChartFileLoc));
            String exportFilename = "RiskAssessmentReport.pdf";
            response.setContentType("application/pdf");
            response.setHeader("content-disposition", "attachment; filename=" + exportFilename);
            response.setHeader("Cache-Control", "public");
            RiskReportExportHandler.exportRiskReport(loginId, domainName, tempChartFileLoc, rb, riskScoreSeverity, request, response,IAM_APP_ID);
            // Removes this export's temp directory, chart included. This is reached only
            // after a successful export, so a failed export leaves the chart file in place.
            FileUtils.deleteDirectory(file);
            FileManager.deleteFile(tempChartFileLoc);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Finds the newest score history row for this domain and login and formats its time as
     * "yyyy-MM-dd HH:mm" in the server's default time zone. With no rows it returns an empty
     * string. The descending sort makes getFirstRow the latest entry.
     */
    private String getLastCalculatedTime(Long loginId, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRiskScoreHistory"));
        query.addSelectColumn(Column.getColumn("ADSMRiskScoreHistory", "UPDATED_TIME"));
        query.addSelectColumn(Column.getColumn("ADSMRiskScoreHistory", "UNIQUE_ID"));
        SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRiskScoreHistory", "UPDATED_TIME"),false);
        query.addSortColumn(sortcolumn);
        Criteria criteria = new Criteria(Column.getColumn("ADSMRiskScoreHistory", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("ADSMRiskScoreHistory", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        String lastCalculatedTime = "";
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSMRiskScoreHistory");
            Long val =new Date((Long) row.get("UPDATED_TIME")).getTime();
            if (null != val) {
                Timestamp timestamp = new Timestamp(val);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                lastCalculatedTime += dateFormat.format(timestamp)+" ";
                lastCalculatedTime += timeFormat.format(timestamp);
            }
        }
        return lastCalculatedTime;
    }
}
