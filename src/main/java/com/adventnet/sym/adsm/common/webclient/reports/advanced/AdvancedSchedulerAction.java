/*
 * Serves the JSON endpoints behind the advanced scheduled-reports screens. It lists schedulers and
 * their run history, returns the form data for a new or existing scheduler, saves create and
 * update requests, and returns report inputs and saved CVC data. Nearly every endpoint first
 * checks the session's delegation rights and otherwise answers with isAuthorized false. Listing is
 * done in two calls: listSchedules and listSchHistory send columns, paging and sort defaults with
 * an empty resultList, and the matching *Rows methods fill in the rows. Edit details rebuild the
 * same scheduleDuration fields that save reads from TimeFrequencyData, so both methods must agree
 * on those key names.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Struts DispatchAction, so each public method with the request/response signature is an
 * endpoint that writes JSON to the response. The class holds no per-request state: besides the
 * logger, the only static field is the shared instance returned by getInstance.
 */
public class AdvancedSchedulerAction extends DispatchAction {
	/**
	 * Volatile so a thread that sees a non-null reference in getInstance also sees a fully built
	 * object.
	 */
	private static volatile AdvancedSchedulerAction instance = null;

	/**
	 * Double-checked lazy creation: the unsynchronised null test keeps later calls lock-free, and
	 * the second test inside the lock stops two racing threads from each building an instance.
	 */
	public static AdvancedSchedulerAction getInstance() {
		if (instance == null) {
			synchronized (AdvancedSchedulerAction.class) {
				if (instance == null) {
					instance = new AdvancedSchedulerAction();
				}
			}
		}
		return instance;
	}

	/**
	 * An instance field, so each AdvancedSchedulerAction object has its own reference, all to the
	 * same named JUL logger.
	 */
	private Logger logger = Logger.getLogger(AdvancedSchedulerAction.class.getName());

	/**
	 * Returns the input components of one report for the scheduler form. The response is the
	 * object built by ReportInputUtil, with the filled inputs added under reportInputs.
	 */
	public void getReportInputs(HttpServletRequest request, HttpServletResponse response)  {
		try {
			JSONObject reportInputs = new JSONObject();
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// A missing or non-numeric reportId throws NumberFormatException, which the catch
			// below turns into a 500 status.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			// fillSchAdvancedReportInputs fills reportInputs in place and returns the separate
			// response object. The loop below relies on reportInputs then holding an
			// inputComponents array.
			JSONObject responseObj = ReportInputUtil.fillSchAdvancedReportInputs(reportId, reportInputs, authObject);
			JSONArray compArray = reportInputs.getJSONArray("inputComponents");
			// Every component gets the advanced-schedule action id in its data, so the client ties
			// each input to that delegation action.
			for (int i = 0; i < compArray.length(); i++) {
				JSONObject compbj = compArray.getJSONObject(i);
				String component = compbj.getString("name");
				// The match ignores case, so "CSV-Report-Input" is retitled too. The value put is
				// a resource key, not display text.
				if(component.equalsIgnoreCase("csv-report-input")){
					compbj.getJSONObject("data").put("TITLE","admp.workflow.robo_requester.add_robo_requester.location_csv");
				}
				compbj.getJSONObject("data").put("actionId",DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID);
			}

			responseObj.put("reportInputs", reportInputs);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns a saved CVC data model, but only after isCVCDataOfLogin confirms that the session
	 * login may see that data id.
	 */
	public void getCVCDataModel(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			// The login id comes from the session, never from a request parameter, so a client
			// cannot claim another login's data.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long cvcId = Long.parseLong(request.getParameter("cvcId"));
			Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
			// Failing the ownership test writes isAuthorized false and returns before any data is
			// read.
			if (!isCVCDataOfLogin(cvcDataId, loginId)) {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			JSONObject jsonObject = CVCDataUtil.getCVCData(cvcDataId, reportId, cvcId);
			// Echoes the requested data id back so the client can send it with later calls.
			jsonObject.put("cvcDataModelId",cvcDataId);
			response.setContentType("application/json");
			response.getWriter().write(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Whether the CVC data is the login's own, or that of an advanced scheduler he may see. */
	private static boolean isCVCDataOfLogin(Long cvcDataId, Long loginId) throws Exception {
		// Grants access in two ways: the CVConfigurationData row with this id belongs to the
		// login, or an advanced scheduler using this data id is one the login may act on. Example:
		// data id 7 saved by login 3 passes the first test for login 3 at once. For login 5 it
		// passes only if a scheduler with CVC_DATA_ID 7 is allowed for login 5.
		Criteria own = new Criteria(Column.getColumn("CVConfigurationData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CVConfigurationData", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		// The null test runs first, so a session without a login id skips the ownership query and
		// goes straight to the scheduler check.
		if (loginId != null && !CommonUtil.getPersistence().get("CVConfigurationData", own).isEmpty()) {
			return true;
		}
		// Several schedulers may share one data id. Each one found is tested until the first that
		// allows this login.
		Iterator it = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL)).getRows("ADSMAdvancedScheduler");
		while (it.hasNext()) {
			if (SchedulerUtil.isActionsAllowedForScheduler((Long) ((Row) it.next()).get("SCHEDULE_ID"), loginId)) {
				return true;
			}
		}
		// No owned row and no allowed scheduler, including when no scheduler refers to the data at
		// all.
		return false;
	}

	/**
	 * Builds the Schedules page frame: the tab list and, when the advanced tab is allowed, its
	 * column layout, paging defaults, sort defaults and mail server. Rows are left empty here.
	 */
	public void listSchedules(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Without the advanced-schedule right, the whole response is just isAuthorized false,
			// with no tablist.
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,responseObj);
			} else {
				// tabIds, tabNames and actionIds are parallel arrays, so index j describes the
				// same tab in all three, and they must be edited together.
				String[] tabIds= {"Schedule","Advschedule"};
				String[] tabNames = {rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduled_reports"),
									rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduled_reports")};
				Long[] actionIds= {31512L,DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID};
				JSONArray tablist = new JSONArray();
				// Only the Advschedule tab checks its own action id in this loop. The Schedule tab
				// is added whenever the outer check has passed.
				for (int j=0;j<tabIds.length;j++) {
					JSONObject tab = new JSONObject();
					String tabId = tabIds[j];
					tab.put("tabId", tabId);
					tab.put("tabName", tabNames[j]);
					if(tabId.equalsIgnoreCase("Advschedule")){
						// Skipping with continue leaves this tab out of tablist and also leaves
						// out all of its column and paging data.
						if(!ClientAuthorizationUtil.isAuthorized(request,actionIds[j])){
							continue;
						}
						responseObj.put("isAdvScheduleAuthorized",true);
						responseObj.put("resultList", new JSONArray());
						// Uses the login's own saved column view if there is one, else the module
						// default. listSchedulesRows resolves the view the same way, so headers
						// and rows line up.
						Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER",loginId);
						if (cvId == null) {
							cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
						}
						ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
						JSONArray cols = new JSONArray();
						JSONObject col = new JSONObject();
						col.put("columnName","actions");
						col.put("columnDispName",rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
						col.put("colWidth","11%");
						cols.put(col);
						// Columns get the 89% left over after the 11% actions column, split among
						// the name column, the view columns and the run-now column. With 3 view
						// columns: 89/(2+3) = 17 by integer division, so each gets "17%". The
						// total is then 11 + 17×5 = 96%; the remainder is lost to rounding down.
						int remainingColWidth = 89/(2+viewColumnList.size());
						String  remColWidth= ""+remainingColWidth+"%";
						col = new JSONObject();
						col.put("columnName","SCHEDULER_NAME");
						col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
						col.put("colWidth",remColWidth);
						col.put("IS_SORT",true);
						cols.put(col);
						for (int i = 0; i < viewColumnList.size(); i++) {
							HashMap columnProp = (HashMap)viewColumnList.get(i);
							col = new JSONObject();
							String columnName = (String)columnProp.get("COLUMN_NAME");
							col.put("columnName",columnName);
							col.put("columnDispName",rb.getString((String)columnProp.get("DISPLAY_NAME")));
							col.put("IS_SORT",(Boolean) columnProp.get("IS_SORT"));
							col.put("colWidth",remColWidth);
							// Only the domain column is rendered as a link that opens a list view
							// with a "more" link.
							if(columnName.equals("DOMAIN_NAME")){
								col.put("linkResultView","listView");
								col.put("isMoreLink",true);
							}
							cols.put(col);
						}
						col = new JSONObject();
						col.put("columnName","runNow");
						col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
						col.put("colWidth",remColWidth);
						col.put("isRunNow",rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
						cols.put(col);
						responseObj.put("cols", cols);
						// Paging starts at record 1 with the login's default page size, and
						// totalCount is 0 because no rows are sent in this response.
						JSONObject jsonObj = new JSONObject();
						ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
						Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
						jsonObj.put("startIndex", 1);
						jsonObj.put("toIndex", range);
						jsonObj.put("rangeList", new JSONArray(rangeList));
						jsonObj.put("range", range);
						jsonObj.put("isMiniNav", false);
						jsonObj.put("totalCount", 0);
						jsonObj.put("isNavigate",false);
						responseObj.put("pageNavigateData",jsonObj);
						// Default order is by creation time, with sortingOrder false.
						responseObj.put("sortCol", "CREATED_TIME");
						responseObj.put("sortingOrder", false);
						// Sends the configured mail server so the client can tell whether mail
						// delivery is set up. A props object without MAIL_SERVER gives null here.
						Properties prop = MailServerUtil.getMailProps();
						String mailserver = (String)prop.get("MAIL_SERVER");
						responseObj.put("mailserver", mailserver);
					}
					// Reached for the standard tab every time, and for the advanced tab only once
					// its authorization passed.
					tablist.put(tab);
				}
				responseObj.put("tablist", tablist);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of advanced scheduler rows. Paging, sort and search values come as a JSON
	 * string in the params parameter.
	 */
	public void listSchedulesRows(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Rechecked here because the rows endpoint can be called without first going through
			// listSchedules.
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Must resolve the same view as listSchedules did, or the rows' columns would not
			// match the headers already sent.
			Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER", loginId);
			if (cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
			// A missing params parameter or one that is not valid JSON throws, and the catch only
			// prints the error.
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			// The request itself is passed along too, so the list builder can make its own per-row
			// checks.
			JSONObject responseObj = SchedulerInputsUtil.getAdvSchedulerList(request, reqParams, viewColumnList, loginId, rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the run-history page frame: headers from the login's history view, paging defaults
	 * and sort by start time. Rows come from listSchHistoryRows.
	 */
	public void listSchHistory(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,responseObj);
				
			} else {
				responseObj.put("resultList", new JSONArray());
				// When the login has no saved history view, view 32 is used. listSchHistoryRows
				// uses the same fallback, so both must change together.
				Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY",loginId);
				if (cvId == null) {
					cvId = 32L;
				}
				// Unlike the scheduler list, history headers come from getHeaderColumnList, not
				// getViewColumnList.
				ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
				// The colWidth sent for each history column is the column count as a plain number,
				// e.g. 6 for six columns, not a percentage string as in listSchedules.
				int colWidth = viewColumnList.size();
				JSONArray cols = new JSONArray();
				for (int i = 0; i < viewColumnList.size(); i++) {
					HashMap columnProp = (HashMap)viewColumnList.get(i);
					JSONObject col = new JSONObject();
					String columnName = (String)columnProp.get("COLUMN_NAME");
					col.put("columnName",columnName);
					col.put("columnDispName",rb.getString((String)columnProp.get("DISPLAY_NAME")));
					col.put("IS_SORT",(Boolean) columnProp.get("IS_SORT"));
					col.put("colWidth",colWidth);
					// The report-details cell carries file details and is excluded from escape
					// handling.
					if(columnName.equals("REPORT_DETAILS")){
						col.put("EXCLUDE_ESCAPE_HANDLE",true);
						col.put("FILE_DETAILS",true);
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
				jsonObj.put("isNavigate",false);
				responseObj.put("pageNavigateData",jsonObj);
				// History defaults to ordering by schedule start time, with sortingOrder false.
				responseObj.put("sortCol", "SCHEDULE_START_TIME");
				responseObj.put("sortingOrder", false);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of run-history rows for the login, using the same view fallback as
	 * listSchHistory.
	 */
	public void listSchHistoryRows(HttpServletRequest request, HttpServletResponse response) {
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)){
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY",loginId);
			if(cvId==null){
				cvId = 32L;
			}
			ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			// The total column list is passed along with the header list, so the row builder can
			// use columns that are not shown as headers.
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject responseObj = SchedulerInputsUtil.getAdvSchedulerHistoryList(reqParams, viewColumnList, totalColumnList, loginId,rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates (action "1") or updates (action "2") an advanced scheduler from schedulerData and
	 * TimeFrequencyData. It ends by writing one JSON reply with messageType and message, except
	 * when an update of an unauthorized scheduler returns early.
	 */
	public void save(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject  jsonObj = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The reply starts as success with the creation message. Later branches overwrite status
		// and message as conditions fail.
		String statusMessage = rb.getString("client.reports.SchedulerAction.successfully_created_the_scheduler");
		String status="success";
		try {
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)) {
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// Stays 0 unless a scheduler is created or a valid update id is read, and it is
				// the id handed to addSchedulerDetails.
				Long scheduleId = 0L;
				boolean duplicate = false;
				boolean isUpdate = false;
				JSONObject schedulerDataJsonObject = new JSONObject(request.getParameter("schedulerData"));
				String action = request.getParameter("action");
				String schedulerName = schedulerDataJsonObject.getString("schedulerName");
				Long reportId = Long.valueOf(schedulerDataJsonObject.get("reportId").toString());
				// Normalises the license property to "true" or "false": a missing or unrecognised
				// value parses as false, so it becomes "false".
				String isLicensed=String.valueOf(Boolean.parseBoolean(LicenseMgr.getInstance().getLicenseProperty("Scheduler","Scheduler")));
				JSONObject durationJson = new JSONObject(request.getParameter("TimeFrequencyData"));
				JSONObject time = new JSONObject();
				JSONArray timeArray = new JSONArray();
				int day = 0;
				int date = 0;
				// dailysel1 and dailysel2 are read for every schedule type, so a request without
				// them throws, and the outer catch sends that exception message as the reply.
				int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
				int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
				// Default interval of 1 for custom schedules that send no repeatInterval.
				int repInterval = 1;
				// Filled only for custom schedules. For other types it is passed to the handler
				// empty.
				Hashtable customProp = new Hashtable<String ,Object>();
				String scheduleType = durationJson.getString("repSchedule");
				// For the four standard types, the time description is a single resource key
				// mapped to an array of the chosen values. The scheduler itself is built from the
				// separate hours, minutes, day and date arguments.
				if (scheduleType.equalsIgnoreCase("daily")) {
					timeArray.put(hours);
					timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.daily", timeArray);
				} else if (scheduleType.equalsIgnoreCase("weekly")) {
					// Index 0 is empty so that weeklysel1 values 1 to 7 index the keys directly.
					// For example, 3 selects the Tuesday key. A value of 0 would store an empty
					// key, and 8 or more throws.
					String[] weekDays = {"","admp.common.days.sunday","admp.common.days.monday","admp.common.days.tuesday","admp.common.days.wednesday","admp.common.days.thursday","admp.common.days.friday","admp.common.days.saturday"};
					day = Integer.parseInt(durationJson.get("weeklysel1").toString());
					// The stored weekday is the resource key, not the number. The number goes to
					// the scheduler through day.
					timeArray.put(weekDays[day]);
					timeArray.put(hours);
					timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.weekly_on", timeArray);
				} else if (scheduleType.equalsIgnoreCase("monthly")) {
					date = Integer.parseInt(durationJson.get("monthsel1").toString());
					timeArray.put(date);
					timeArray.put(hours);
					timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.monthly_on", timeArray);
				} else if (scheduleType.equalsIgnoreCase("hourly")) {
					timeArray.put(hours);
					time.put("client.reports.SchedulerAction.for_each", timeArray);
				}else if(scheduleType.equalsIgnoreCase("custom")){
					String startingDate = durationJson.get("startDate").toString();
					String freqType = durationJson.get("frequency").toString();
					String repType = "repdays";
					if(durationJson.has("repeatType")){
						repType = durationJson.getString("repeatType");
					}
					// A "repnone" frequency overrides any sent repeatType, making a one-off run at
					// the start date.
					if(freqType.equals("repnone")){
						repType = freqType;
					}
					if(durationJson.has("repeatInterval")){
						repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
					}
					String monthdaydate="date";
					if(durationJson.has("monthdaydate")){
						monthdaydate = durationJson.get("monthdaydate").toString();
					}
					int monthsel2 = 1;
					if(durationJson.has("monthsel2")){
						monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
					}
					int weekofmonth=1;
					if(durationJson.has("weekofmonth")){
						weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
					}
					int weeklysel2 = 1;
					if(durationJson.has("weeklysel2")){
						weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
					}
					// In "date" mode only the day of month is kept. In "day" mode the week of
					// month and weekday are kept instead. Any other value stores neither.
					if(monthdaydate.equalsIgnoreCase("date")){
						customProp.put("dayofmonth", monthsel2);
					}else if(monthdaydate.equalsIgnoreCase("day")){
						customProp.put("weekofmonth",weekofmonth);
						customProp.put("dayofweek",weeklysel2);
					}
					String selectedDayValues="";
					String selectedMonthValues="";
					if(durationJson.has("selectedDayValues")){
						selectedDayValues = durationJson.get("selectedDayValues").toString();
					}
					if(durationJson.has("selectedMonthValues")){
						selectedMonthValues = durationJson.get("selectedMonthValues").toString();
					}
					customProp.put("monthdaydate",monthdaydate);
					customProp.put("repType",repType);
					customProp.put("skipFrequency",repInterval);
					customProp.put("selectedDays",selectedDayValues);
					customProp.put("selectedMonths",selectedMonthValues);
					customProp.put("startingDate",startingDate);
					// For custom schedules the whole time description is replaced by the one built
					// from these same values.
					time = SchedulerInputsHandler.getTimeString(repType,repInterval,startingDate,hours,minutes,selectedDayValues,monthdaydate,monthsel2,weekofmonth,weeklysel2,selectedMonthValues,rb);
				}
				// Reports listed in O365_SCH_REPORT_ID are no longer scheduled here. Both branches
				// below skip them, and the error status also keeps addSchedulerDetails from
				// running.
				Boolean isO365Schedule = Arrays.asList(SchedulerInputsUtil.O365_SCH_REPORT_ID).contains(reportId);
				if(isO365Schedule){
					status = "error";
					// The message differs by whether the login holds the OMP report right, so it
					// can name the place the report now lives.
					if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.OMP_REPORT_ACTION_ID)) {
						statusMessage = rb.getString("admp.reports.sche_reports.statmsg.error_migrated");
					} else {
						statusMessage = rb.getString("admp.reports.sche_reports.statmsg.error_o365_migrated");
					}
				}
				// Creation also requires the scheduler license. When it is missing, nothing is
				// created here and the license message is set further down.
				if (action.equalsIgnoreCase("1") && (isLicensed.equalsIgnoreCase("true")) && (!isO365Schedule)) {
					try{
						// Can throw when the licensed scheduler count is reached. The exception
						// message is then used as a resource key in the catch.
						SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);
						// Names must be unique, so a clash reports an error instead of creating a
						// second scheduler.
						duplicate = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
						logger.log(Level.FINE, "Duplicate check for schedulename "+schedulerName+" bnool "+duplicate);
						if (!duplicate) {
							// The handler returns the new id, which the audit entry and
							// addSchedulerDetails both need.
							scheduleId = SchedulerHandler.createScheduler(schedulerName, scheduleType, hours, minutes, day,date,"AdvancedScheduleReports",customProp);
							logger.log(Level.FINE," New scheduler id "+scheduleId);
							AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID, SchedulerUtil.getSchedulerName(scheduleId),AdminAuditConstants.ACTION_CREATED, loginId, scheduleId, new HashMap<String, Object>());
						} else {
							statusMessage = rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name");
							status = "error";
						}
					} catch(Exception e) {
						// Any failure in creation, including the restriction check, turns into an
						// error whose message is looked up as a resource key from the exception
						// text.
						logger.log(Level.INFO, "Exception occurs while adding new Advanced scheduler" + e.getMessage());
						e.printStackTrace();
						status = "error";
						statusMessage = rb.getString(e.getMessage());
					}
				} else if (action.equalsIgnoreCase("2") && !isO365Schedule) {
					// For updates the id comes from the submitted scheduler data. The scheduler
					// must exist, because its current name is read next.
					scheduleId = (Long)schedulerDataJsonObject.getLong("schedulerId");
					// When this check fails, the method writes isAuthorized false and returns
					// without the usual messageType reply.
					if (!scheduleId.equals(-1) && !SchedulerUtil.isSchedulerAuthorized(scheduleId, loginId, true, true, null)) {
						response.setContentType("application/json");
						ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",false));
						return;
					}
					String currentScheduleName = SchedulerUtil.getSchedulerName(scheduleId);
					// Keeping the same name, compared without case, skips the duplicate check,
					// which would otherwise match the scheduler itself and reject every unrenamed
					// save.
					if (currentScheduleName.equalsIgnoreCase(schedulerName)) {
						duplicate = false;
					} else {
						duplicate = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
					}
					logger.log(Level.FINE,"Going to update the existing scheduler "+scheduleId+" :L "+duplicate);
					if (duplicate==false) {
						boolean Status = SchedulerHandler.updateScheduler(scheduleId, schedulerName, scheduleType, hours, minutes, day,date,customProp);
						// Set whether or not the update reports success, so the details below are
						// saved as an update to the existing id.
						isUpdate = true;
						// The message changes to "updated" and an audit entry is written only when
						// the handler reports success. Otherwise the creation message remains.
						if (Status) {
							statusMessage =  rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
							AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID, SchedulerUtil.getSchedulerName(scheduleId),AdminAuditConstants.ACTION_MODIFIED, loginId, scheduleId, new HashMap<String, Object>());
						}
					} else {
						statusMessage = rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name");
						status = "error";
					}
				}
				System.out.println("Status "+status+" statusmessagvb "+statusMessage);
				// The report, mail and export details are saved only after the scheduler row
				// exists and nothing failed. time is stored as its JSON text.
				if (!(status.equals("error")) && isLicensed.equalsIgnoreCase("true")) {
					SchedulerInputsUtil.addSchedulerDetails(scheduleId, loginId, request, isUpdate,time.toString());
				} else {
					logger.log(Level.INFO,"Status is false "+status);
				}
				// Checked last so that an unlicensed install always gets the license error, even
				// if an earlier step set another message.
				if (isLicensed.equalsIgnoreCase("false")) {
					status = "error";
					statusMessage = rb.getString("admp.reports.sche_reports.common.license_error");
				}
			} else {
				status = "error";
				statusMessage = rb.getString("client.DomainAction.access_is_denied");
			}
		} catch (Exception e) {
			// Unexpected failures still produce the normal reply, with the raw exception message
			// as its text.
			e.printStackTrace();
			status = "error";
			statusMessage=e.getMessage();
		}
		// The single exit for every path except the unauthorized update return.
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		jsonObj.put("messageType",status);
		jsonObj.put("message",statusMessage);
		writer.print(jsonObj.toString());
	}
	/**
	 * Lists the schedulable reports for a new scheduler. 0 and 0L are passed so that no report
	 * matches a current scheduler.
	 */
	private JSONArray getAvailableReports(HttpServletRequest request) throws Exception
	{
		return getAvailableReports(request,0,0L);
	}
	/**
	 * Builds a three-level tree: IAM application, then sub-category, then report. Only reports
	 * that support scheduling and that the request may see are included, and custom reports are
	 * appended when allowed.
	 */
	private JSONArray getAvailableReports(HttpServletRequest request,Integer currentSchedulerReportId,Long currentCvcDataId) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// First pass: schedulable reports joined to their report rows, read from the cached store
		// and ordered by IAM_APP_ID, so applications are grouped as they appear.
		SelectQuery selQ = new SelectQueryImpl(Table.getTable("ADMPReportsCVC"));
		selQ.addJoin(new Join("ADMPReportsCVC","ADSMReports",new String[] {"REPORT_ID"},new String[] {"REPORT_ID"},Join.INNER_JOIN));
		selQ.addSelectColumn(Column.getColumn(null, "*"));
		selQ.addSortColumn(new SortColumn("ADMPReportsCVC", "IAM_APP_ID", true));
		// The flag is compared with the string "true".
		Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVC", "IS_SCHEDULE_SUPPORT"), "true", QueryConstants.EQUAL);
		selQ.setCriteria(crit);
		DataObject dataObj = CommonUtil.getCachedPersistence().get(selQ);
		Hashtable<Integer,ArrayList<Long>> iamAppIdVsSubCategoryIds = new Hashtable();
		ArrayList<Integer> supportedReportIds = new ArrayList();
		ArrayList<Integer> iamAppIds = new ArrayList();
		// Gathers, per application, the distinct sub-categories of the allowed reports, plus a
		// flat list of allowed report ids for the second query.
		Iterator itr = dataObj.getRows("ADMPReportsCVC");
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			Integer reportId = (Integer)row.get("REPORT_ID");
			// Reports the request is not authorized for are left out of every later step.
			if(!ClientAuthorizationUtil.isAuthorized(request, reportId)){
				continue;
			}
			Integer iamAppId = (Integer)row.get("IAM_APP_ID");
			// iamAppIds keeps first-seen order, because the Hashtable itself keeps no order and
			// the output must follow the sort above.
			if(iamAppIdVsSubCategoryIds.get(iamAppId) == null)
			{
				iamAppIdVsSubCategoryIds.put(iamAppId, new ArrayList());
				iamAppIds.add(iamAppId);
			}
			ArrayList subCategoryIds = iamAppIdVsSubCategoryIds.get(iamAppId);
			// The joined report row is found again by id in the same DataObject to get its
			// sub-category.
			Row reportRow = dataObj.getRow("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Long subCategoryId = (Long)reportRow.get("SUB_CATEGORY_ID");
			if(!subCategoryIds.contains(subCategoryId))
				subCategoryIds.add(subCategoryId);
			// Each allowed report is added once, because the query above returns one
			// ADMPReportsCVC row per report.
			supportedReportIds.add(reportId);
		}
		// Second pass: sub-categories and their reports, limited to the allowed ids and ordered by
		// sub-category priority, then report priority.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
		query.addJoin(new Join("ADSMSubCategory","ADSMReports",new String[] {"SUB_CATEGORY_ID"},new String[] {"SUB_CATEGORY_ID"},Join.INNER_JOIN));
		query.addSortColumn(new SortColumn("ADSMSubCategory", "PRIORITY", true));
		query.addSortColumn(new SortColumn("ADSMReports", "PRIORITY", true));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Integer[] supportedReports = new Integer[supportedReportIds.size()];
		supportedReportIds.toArray(supportedReports);
		query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),supportedReports, QueryConstants.IN));
		DataObject reportObj = CommonUtil.getPersistence().get(query);
		JSONArray reportCategoryList = new JSONArray();
		// One category entry per application, labelled by a resource key built from the
		// application id, e.g. "admp.common.text.iamapp_report_" followed by that id.
		for(int i=0; i < iamAppIds.size(); i++)
		{
			Integer iamAppId = iamAppIds.get(i);
			JSONObject repCategory = new JSONObject();
			repCategory.put("label", rb.getString("admp.common.text.iamapp_report_" + iamAppId));
			repCategory.put("value", iamAppId);
			JSONArray subCategoryList = new JSONArray();
			ArrayList<Long> subCategoryIds = iamAppIdVsSubCategoryIds.get(iamAppId);
			Long[] subCategories = new Long[subCategoryIds.size()];
			subCategoryIds.toArray(subCategories);
			// Picks the sub-category rows of this application from the second query.
			Iterator it = reportObj.getRows("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategories, QueryConstants.IN));
			while(it.hasNext()){
				Row catRow = (Row)it.next();
				Long subCategoryId = (Long)catRow.get("SUB_CATEGORY_ID");
				JSONObject subCategory = new JSONObject();
				subCategory.put("subCategoryId", subCategoryId);
				subCategory.put("subCategoryName", rb.getString((String)catRow.get("SUB_CATEGORY_NAME")));
				JSONArray repList = new JSONArray();
				// reportObj holds only allowed reports, so this per-sub-category filter returns
				// only those reports.
				Iterator it1 = reportObj.getRows("ADSMReports",new Criteria(Column.getColumn("ADSMReports", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL) );
				while(it1.hasNext())
				{
					Row reportRow = (Row)it1.next();
					Integer reportId = (Integer)reportRow.get("REPORT_ID");
					// Looks up the report's CVC row from the first query to get its CVC id.
					Row row = dataObj.getRow("ADMPReportsCVC", new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), reportId, QueryConstants.EQUAL));
					JSONObject details = new JSONObject();
					Long cvcId = (Long)row.get("CVC_ID");
					// The data id depends on login and session, so each user and session can hold
					// its own working copy of the report's view settings.
					Long cvcDataId = AdvancedReportsUtil.getCVCDataId(reportId, loginId,session.getId());
					details.put("reportName",rb.getString((String) reportRow.get("REPORT_NAME")));
					details.put("reportId",reportId);
					details.put("cvcId",cvcId);
					details.put("actionId",(Long) reportRow.get("ACTION_ID"));
					// The scheduler being edited keeps its saved data id for its own report. Every
					// other report gets the session's id. The key stays cvcDataUd, as the client
					// reads it.
					if(reportId.equals(currentSchedulerReportId)){
						details.put("cvcDataUd",currentCvcDataId);
					}else{
						details.put("cvcDataUd", cvcDataId);
					}
					repList.put(details);
				}
				subCategory.put("repList", repList);
				subCategoryList.put(subCategory);
			}
			repCategory.put("subCategoryList", subCategoryList);
			reportCategoryList.put(repCategory);
		}
		// Custom reports are added as one more top-level entry, only for logins with the
		// custom-report right.
		if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
			reportCategoryList.put(CustomReportHandler.getSupportedReportsForSchedule(loginId,rb));
		}
		return reportCategoryList;
	}

	/**
	 * Returns the defaults for a new scheduler form: the report tree, export formats, schedule
	 * type options, the next time slot and export settings.
	 */
	public void getNewAdvScheduledReportDetails(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject jsonObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)){
				jsonObj.put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response,jsonObj);
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			request.getSession();
			jsonObj.put("reportCategoryList", getAvailableReports(request));
			// formatList holds the codes and formatListDisp the matching labels at the same index.
			// XLS is appended to both or neither, to keep them aligned.
			JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"PDF", "HTML", "XLSX", "CSV"}));
			JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.common.export_type.pdf"), rb.getString("admp.common.export_type.html"), rb.getString("admp.common.export_type.xlsx"), rb.getString("admp.common.export_type.csv")}));
			if (CommonUtil.isIncludeXLSExportOption()) {
				formatList.put("XLS");
				formatListDisp.put(rb.getString("admp.common.export_type.xls"));
			}
			jsonObj.put("formatList",formatList);
			jsonObj.put("formatListDisp",formatListDisp);
			jsonObj.put("FILE_SERVER_PATH", EnvUtil.getDefaultSchedulerStorageLocation());
			JSONObject scheduleDurationObj = new JSONObject();
			jsonObj.put("scheduleDuration", scheduleDurationObj);
			JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")}));
			// schTypes and schTypesDisp, and cusSchTypes and cusSchTypesDisp, are index-aligned
			// lists of codes and labels.
			JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"hourly", "daily","weekly","monthly"}));
			JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.reports.sched_reports.sch_create.input_text.days"), rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")}));
			JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"repdays", "repweeks","repmonths","repyears","repminutes"}));
			scheduleDurationObj.put("schTypesDisp",schTypesDisp);
			scheduleDurationObj.put("schTypes",schTypes);
			scheduleDurationObj.put("cusSchTypesDisp",cusSchTypesDisp);
			scheduleDurationObj.put("cusSchTypes",cusSchTypes);
			// A new form starts as a non-custom hourly schedule, with "repnone" frequency and
			// "repdays" repeat type ready in case the user switches to custom.
			scheduleDurationObj.put("repSchedule","hourly");
			scheduleDurationObj.put("frequency","repnone");
			scheduleDurationObj.put("repeatType","repdays");
			scheduleDurationObj.put("selectedMonthValues","");
			scheduleDurationObj.put("selectedDayValues","");
			scheduleDurationObj.put("startDate","");
			scheduleDurationObj.put("isCustomSch",false);
			// Suggests the next five-minute slot after now, in server time.
			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			// From minute 55 onward the next slot is the top of the next hour. Example: 23:57
			// becomes 0:00, since the hour wraps with % 24 and no date is changed.
			if(currentMinute >= 55){
				currentMinute = 0;
				currentHour=(currentHour+1)%24;
			}else{
				// Otherwise rounds down to a multiple of five and adds five. Example: 14:37 gives
				// 37 - 2 + 5 = 40, and 14:40 gives 45, so an exact slot still moves forward.
				currentMinute=currentMinute-(currentMinute%5)+5;
			}
			scheduleDurationObj.put("dailysel1",currentHour);
			scheduleDurationObj.put("dailysel2",currentMinute);
			JSONObject advancedSettings = new JSONObject();
			advancedSettings.put("showLogo",true);
			advancedSettings.put("showSerialNumber",true);
			advancedSettings.put("showHyphen",true);
			advancedSettings.put("fixedExportWidth",false);
			advancedSettings.put("exportEnableDescription",true);
			advancedSettings.put("exportShowSummary",true);
			advancedSettings.put("reportName","%REPORTNAME%");
			advancedSettings.put("exportViewType","admp.reports.advanced_members.export_to_separate_files");
			jsonObj.put("advancedSettings", advancedSettings);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads one existing advanced scheduler for editing. It turns the stored schedule back into
	 * the same scheduleDuration fields that save reads, and returns the report tree with this
	 * scheduler's report and data id.
	 */
	public void getAdvScheduledReportDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject  jsonObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)){
				jsonObj.put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response,jsonObj);
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// The edit right is checked for this scheduler and login, not only the general
			// advanced-schedule right. A non-numeric scheduleId throws and ends in a 500.
			if (SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(request.getParameter("scheduleId")), loginId,"edit")) {
				Long schedulerId = Long.valueOf(request.getParameter("scheduleId"));
				// Only the advanced scheduler join is inner. Periodic, Calendar and the
				// notification template tables are left joins, so their absence is tested later
				// instead of dropping the row.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
				sq.addJoin(new Join("Schedule","ADSMAdvancedScheduler",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.INNER_JOIN));
				sq.addJoin(new Join("Schedule","Periodic",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
				sq.addJoin(new Join("Schedule","Calendar",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
				sq.addJoin(new Join("Schedule","ScheduleReportToNotifyTemplate",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
				sq.addJoin(new Join("ScheduleReportToNotifyTemplate","MgmtNotifyTemplates",new String[] {"MGMT_NOTIFICATION_TEMPLATE_ID"},new String[] {"MGMT_NOTIFY_TEMPLATE_ID"},Join.LEFT_JOIN));
				sq.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "*"));
				sq.addSelectColumn(Column.getColumn("Periodic", "*"));
				sq.addSelectColumn(Column.getColumn("Calendar", "*"));
				sq.addSelectColumn(Column.getColumn("ScheduleReportToNotifyTemplate", "*"));
				sq.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "*"));
				Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),schedulerId,QueryConstants.EQUAL);
				sq.setCriteria(crit);
				DataObject dataObject = CommonUtil.getPersistence().get(sq);
				Row currentSchedulerRow = dataObject.getRow("ADSMAdvancedScheduler");
		
				// Unboxed straight to boolean, so a null CUSTOM_SCHEDULER would throw.
				boolean custom = (Boolean)currentSchedulerRow.get("CUSTOM_SCHEDULER");
				String timeStr = (String)currentSchedulerRow.get("TIME");
				String selectedMailOption = (String)currentSchedulerRow.get("SELECTED_MAIL_OPTION");
				jsonObj.put("selectedMailOption", selectedMailOption);
				// Converts the stored time JSON into display text, later sent as cusDetailsTxt.
				timeStr = SchedulerInputsUtil.getTimeStringFromJson(timeStr,rb);
				Integer currentSchedulerReportId = (Integer)currentSchedulerRow.get("REPORT_ID");
				// Stays null when the scheduler has no saved CVC data. It is then sent as null and
				// no report in the tree gets a data id from it.
				Long currentCvcDataId = null;
				if(currentSchedulerRow.get("CVC_DATA_ID") != null){
					currentCvcDataId = (Long)currentSchedulerRow.get("CVC_DATA_ID");
				}
				jsonObj.put("curSelectedReportId",currentSchedulerReportId.intValue());
				jsonObj.put("schName",(Object)currentSchedulerRow.get("SCHEDULER_NAME"));
				jsonObj.put("schDesc",(Object)currentSchedulerRow.get("DESCRIPTION"));
				jsonObj.put("schId",schedulerId);
				jsonObj.put("schName",(Object)currentSchedulerRow.get("SCHEDULER_NAME"));
				jsonObj.put("MAIL_SUBJECT",(Object)currentSchedulerRow.get("MAIL_SUBJECT"));
				jsonObj.put("MAIL_CONTENT",(Object)currentSchedulerRow.get("MAIL_CONTENT"));
				jsonObj.put("selectedFormat",(Object)currentSchedulerRow.get("MAILING_FORMAT"));
				if(currentSchedulerRow.get("FILE_SERVER_PATH") != null){
					jsonObj.put("FILE_SERVER_PATH",(Object)currentSchedulerRow.get("FILE_SERVER_PATH"));
				}else{
					jsonObj.put("FILE_SERVER_PATH","");
				}
				jsonObj.put("attachmentType",(Object)currentSchedulerRow.get("ATTACHMENT_TYPE"));
				jsonObj.put("isEnableAttachment",(Object)currentSchedulerRow.get("IS_ATTACHMENT"));
				jsonObj.put("isSendLink",(Object)currentSchedulerRow.get("IS_SEND_LINK"));
				jsonObj.put("OVERWRITE_FILES",(Boolean)currentSchedulerRow.get("OVERWRITE_FILES"));
				jsonObj.put("DONT_CREATE_EXTRA_FOLDER",(Boolean)currentSchedulerRow.get("DONT_CREATE_EXTRA_FOLDER"));
				jsonObj.put("isCustomSch",(Boolean)currentSchedulerRow.get("CUSTOM_SCHEDULER"));
				// Reads the stored mail ids for this scheduler and joins them into one string for
				// the form field.
				jsonObj.put("mailId", StrUtil.getString(AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long) currentSchedulerRow.get("ADMP_SCHEDULE_ID"), false)));
				jsonObj.put("DISABLE_MAIL_NOTIFICATION",(Boolean)currentSchedulerRow.get("DISABLE_MAIL_NOTIFICATION"));
				JSONObject scheduleDurationObj = new JSONObject();
				jsonObj.put("scheduleDuration", scheduleDurationObj);
				JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")}));
				JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"hourly", "daily","weekly","monthly"}));
				JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.reports.sched_reports.sch_create.input_text.days"), rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")}));
				JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"repdays", "repweeks","repmonths","repyears","repminutes"}));
				scheduleDurationObj.put("schTypesDisp",schTypesDisp);
				scheduleDurationObj.put("schTypes",schTypes);
				scheduleDurationObj.put("cusSchTypesDisp",cusSchTypesDisp);
				scheduleDurationObj.put("cusSchTypes",cusSchTypes);
				// These defaults match a new form. The stored schedule type is applied further
				// down and replaces the fields that apply.
				scheduleDurationObj.put("repSchedule","hourly");
				scheduleDurationObj.put("frequency","repnone");
				scheduleDurationObj.put("repeatType","repdays");
				scheduleDurationObj.put("selectedMonthValues","");
				scheduleDurationObj.put("selectedDayValues","");
				scheduleDurationObj.put("startDate","");
				scheduleDurationObj.put("isCustomSch",custom);
				scheduleDurationObj.put("cusDetailsTxt",timeStr);
				
				// Export settings are stored per scheduler and report, so the lookup uses both
				// ids.
				Criteria criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"),schedulerId,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"),currentSchedulerRow.get("REPORT_ID"),QueryConstants.EQUAL));
				DataObject schdataObj = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping",criteria);
				JSONObject advancedSettings  = new JSONObject();
				if (!schdataObj.isEmpty()) {
					Row schExpRow = schdataObj.getRow("ADSMScheduleReportsMapping");
					String exportSettingStr = (String)schExpRow.get("ADVANCED_SETTINGS");
					// A null settings string is treated as "{}", so every flag below falls back to
					// its default.
					if (exportSettingStr == null) {
						exportSettingStr = "{}";
					}
					JSONObject advancedExportSetting = new JSONObject(exportSettingStr);
					// Each flag defaults to true when its key is missing, and otherwise takes the
					// stored value parsed as a boolean. Example: {"SHOW_LOGO":"false"} gives
					// false, and {} gives true.
					advancedSettings.put("showLogo", (!advancedExportSetting.has("SHOW_LOGO")) || Boolean.parseBoolean(advancedExportSetting.get("SHOW_LOGO").toString()));
					advancedSettings.put("showSerialNumber", (!advancedExportSetting.has("SHOW_SERIAL_NUMBER")) || Boolean.parseBoolean(advancedExportSetting.get("SHOW_SERIAL_NUMBER").toString()));
					// fixedExportWidth is the only flag that defaults to false when its key is
					// missing.
					advancedSettings.put("fixedExportWidth", advancedExportSetting.has("FIXED_EXPORT_WIDTH") &&  Boolean.parseBoolean(advancedExportSetting.get("FIXED_EXPORT_WIDTH").toString()));
					advancedSettings.put("exportEnableDescription", (!advancedExportSetting.has("EXPORT_ENABLE_DESCRIPTION")) || Boolean.parseBoolean(advancedExportSetting.get("EXPORT_ENABLE_DESCRIPTION").toString()));
					advancedSettings.put("exportShowSummary", (!advancedExportSetting.has("EXPORT_SHOW_SUMMARY")) || Boolean.parseBoolean(advancedExportSetting.get("EXPORT_SHOW_SUMMARY").toString()));
					advancedSettings.put("showHyphen", (!advancedExportSetting.has("SHOW_HYPHEN")) || Boolean.parseBoolean(advancedExportSetting.get("SHOW_HYPHEN").toString()));
					// Without a saved mapping row, the defaults below match
					// getNewAdvScheduledReportDetails. Only report id 40 also gets a data-view
					// default.
					advancedSettings.put("reportName",(Object)schExpRow.get("REPORT_FILE_NAME"));
					if(schExpRow.get("EXPORT_DATA_VIEW") != null){
						advancedSettings.put("exportViewType",ReportsUtil.getExportDataViewDescription((String)schExpRow.get("EXPORT_DATA_VIEW")));
					}
				} else {
					advancedSettings.put("showLogo",true);
					advancedSettings.put("showSerialNumber",true);
					advancedSettings.put("showHyphen",true);
					advancedSettings.put("fixedExportWidth",false);
					advancedSettings.put("exportEnableDescription",true);
					advancedSettings.put("exportShowSummary",true);
					advancedSettings.put("reportName","%REPORTNAME%");
					if(currentSchedulerReportId == 40){
						advancedSettings.put("exportViewType",ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
					}
				}
				jsonObj.put("advancedSettings", advancedSettings);
				// The suggested next slot is set first, as in the new form. Every schedule type
				// then overwrites dailysel1, and all but a non-custom hourly schedule overwrite
				// dailysel2.
				Calendar cal = Calendar.getInstance();
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				if(currentMinute >= 55){
					currentMinute = 0;
					currentHour=(currentHour+1)%24;
				}else{
					currentMinute=currentMinute-(currentMinute%5)+5;
				}
				scheduleDurationObj.put("dailysel1",currentHour);
				scheduleDurationObj.put("dailysel2",currentMinute);
				// A matched Periodic row means an interval schedule, treated as hourly. Otherwise
				// the type is taken from the Calendar row's repeat frequency.
				String scheduleType = "hourly";
				if(!dataObject.containsTable("Periodic")){
					Row r2 = dataObject.getFirstRow("Calendar");
					scheduleType =  (String)r2.get("REPEAT_FREQUENCY");
				}


				// The stored timing comes back as a map in the first list entry. Its keys depend
				// on whether the schedule is periodic or calendar based.
				ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType,schedulerId);
				Hashtable hash = (Hashtable)timeDetails.get(0);
				if(scheduleType.equalsIgnoreCase("hourly")){
					String UNIT_OF_TIME = (String)hash.get("UNIT_OF_TIME");
					Long TIME_PERIOD = (Long)hash.get("TIME_PERIOD");
					// A custom periodic schedule is shown as repeating every TIME_PERIOD minutes
					// from its start date and time.
					if(custom){
						scheduleDurationObj.put("repeatInterval",TIME_PERIOD.intValue());
						scheduleDurationObj.put("startDate", (String)hash.get("startDate"));
						scheduleDurationObj.put("dailysel1", (Integer)hash.get("hours"));
						scheduleDurationObj.put("dailysel2", (Integer)hash.get("minutes"));
						scheduleDurationObj.put("repeatType","repminutes");
						scheduleDurationObj.put("frequency","repeat");
						scheduleDurationObj.put("repSchedule","custom");
					}else{
						// A standard hourly schedule puts its interval in dailysel1, the same
						// field save reads as hours.
						scheduleDurationObj.put("dailysel1",TIME_PERIOD.intValue());
						scheduleDurationObj.put("repSchedule","hourly");
					}
				}else{
					Integer startDate=(Integer)hash.get("DATE_OF_MONTH");
					Integer startMonth=(Integer)hash.get("MONTH_OF_YEAR");
					Integer startYear=(Integer)hash.get("YEAR_OF_DECADE");
					Integer skipFrequency=(Integer)hash.get("SKIP_FREQUENCY");
					// EXECUTION_TIME is split on its first and last colon. "09:30:00" gives hours
					// 9 and minutes 30. A value with a single colon gives an empty minute string,
					// which throws.
					String executionTime=(String)hash.get("EXECUTION_TIME");
					String hrs = executionTime.substring(0,(executionTime.indexOf(':')));
					String mns = executionTime.substring((executionTime.indexOf(':')+1),executionTime.lastIndexOf(':'));
					Integer hours = Integer.parseInt(hrs);
					Integer minutes = Integer.parseInt(mns);
					scheduleDurationObj.put("dailysel1",hours);
					scheduleDurationObj.put("dailysel2",minutes);
					// Type names here are compared without case, since they come from the stored
					// repeat frequency.
					if(scheduleType.equalsIgnoreCase("Daily")){
						if(custom){
							scheduleDurationObj.put("repeatType","repdays");
							scheduleDurationObj.put("frequency","repeat");
						}else{
							scheduleDurationObj.put("repSchedule","daily");
						}
					}else if(scheduleType.equalsIgnoreCase("Weekly")){
						// Custom weekly schedules send every selected weekday as
						// selectedDayValues. Standard weekly ones send one weekday in weeklysel1.
						if (custom) {
							int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
							Integer[] seldayval = new Integer[daysOfWeek.length];
							for(int i = 0;i< daysOfWeek.length;i++){
								seldayval[i]=daysOfWeek[i];
							}
							JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
							scheduleDurationObj.put("selectedDayValues",selDayVal);
							scheduleDurationObj.put("repeatType","repweeks");
							scheduleDurationObj.put("frequency","repeat");
						}else{
							// Maps DAY_OF_WEEK 1 to 7 to the same value. Anything outside 1 to 7
							// throws ArrayIndexOutOfBoundsException.
							Integer[] days = {1,2,3,4,5,6,7};
							Integer DAY_OF_WEEK=(Integer)hash.get("DAY_OF_WEEK");
							scheduleDurationObj.put("weeklysel1",days[(DAY_OF_WEEK.intValue())-1]);
							scheduleDurationObj.put("repSchedule","weekly");
						}
					}else if(scheduleType.equalsIgnoreCase("Monthly")){
						// For custom monthly schedules, a DATE_OF_MONTH of -1 marks the "day" form
						// (week of month plus weekday). Any other value is a fixed date.
						Integer DATE_OF_MONTH=(Integer)hash.get("DATE_OF_MONTH");
						if(custom){
							startDate = 1;
							// In "day" mode only the first stored weekday is sent, because the
							// form holds a single weekday.
							if(DATE_OF_MONTH.intValue() !=-1){
								scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
								scheduleDurationObj.put("monthdaydate","date");
							}else{
								int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
								Long weekOfMonth =  (Long)hash.get("WEEK_OF_MONTH");
								scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
								scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
								scheduleDurationObj.put("monthdaydate","day");
							}
							scheduleDurationObj.put("repeatType","repmonths");
							scheduleDurationObj.put("frequency","repeat");
						}else{
							scheduleDurationObj.put("monthsel1",DATE_OF_MONTH);
							scheduleDurationObj.put("repSchedule","monthly");
						}
					}else if(scheduleType.equalsIgnoreCase("Yearly")){
						// Yearly schedules are always custom in this form: they set repeatType
						// repyears, and the block after the type checks adds repSchedule custom
						// when custom is set.
						startMonth = 1;
						startDate  = 1;
						// Each stored month value is shifted up by one for the form, so 0 is sent
						// as 1 and 11 as 12.
						int[] months = (int[])hash.get("MONTHS");
						Integer[] selmonthval = new Integer[months.length];
						for(int i = 0;i< months.length;i++){
							selmonthval[i]=months[i]+1;
						}
						JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
						scheduleDurationObj.put("selectedMonthValues",selMonthVal);
						scheduleDurationObj.put("repeatType","repyears");
						scheduleDurationObj.put("frequency","repeat");
						Integer DATE_OF_MONTH=(Integer)hash.get("DATE_OF_MONTH");
						// Uses the same -1 test as monthly to choose between a fixed date and
						// week-of-month plus weekday.
						if(DATE_OF_MONTH.intValue()!=-1){
							scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate","date");
						}else{
							int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
							Long weekOfMonth =  (Long)hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
							scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate","day");
						}
					}else if(scheduleType.equalsIgnoreCase("None")){
						scheduleDurationObj.put("frequency","repnone");
					}
					// Custom calendar schedules store SKIP_FREQUENCY one below the form's
					// interval: a stored 0 is shown as repeatInterval 1, and a stored 2 as 3.
					if(custom){
						scheduleDurationObj.put("repeatInterval",skipFrequency.intValue()+1);
						scheduleDurationObj.put("startDate", hash.get("START_DATE"));
						scheduleDurationObj.put("repSchedule","custom");
					}
				}
				// The report's name is read from its report row and then localised.
				jsonObj.put("curSelectedReportName", rb.getString(RVUtil.getReportColumnValue(currentSchedulerReportId,"REPORT_NAME")));
				// The current report's CVC id is sent only when the report has a CVC row. Without
				// one, neither it nor the data id is sent.
				DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPReportsCVC", new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), currentSchedulerReportId, QueryConstants.EQUAL));
				if(!dataObj.isEmpty())
				{
					Row row = dataObj.getFirstRow("ADMPReportsCVC");
					jsonObj.put("curSelectedReportCvcId",(Long)row.get("CVC_ID"));
					jsonObj.put("curSelectedReportCvcDataId",currentCvcDataId);
				}
				// Passing the current report and data id lets the tree keep this scheduler's saved
				// data for its report, instead of a fresh session id.
				jsonObj.put("reportCategoryList", getAvailableReports(request,currentSchedulerReportId,currentCvcDataId));
				JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {"PDF", "HTML", "XLSX", "CSV"}));
				JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[] {rb.getString("admp.common.export_type.pdf"), rb.getString("admp.common.export_type.html"), rb.getString("admp.common.export_type.xlsx"), rb.getString("admp.common.export_type.csv")}));
				if (CommonUtil.isIncludeXLSExportOption()) {
					formatList.put("XLS");
					formatListDisp.put(rb.getString("admp.common.export_type.xls"));
				}
				jsonObj.put("formatList",formatList);
				jsonObj.put("formatListDisp",formatListDisp);

				// Only the notificationTemplate mail option reads the left-joined template row, to
				// send its id and name back to the form.
				if(selectedMailOption.equalsIgnoreCase("notificationTemplate")) {
					Row row = dataObject.getFirstRow("MgmtNotifyTemplates");
					Long selectedNotificationTemplateId = (Long) row.get("MGMT_NOTIFY_TEMPLATE_ID");
					jsonObj.put("selectedNotificationTemplateId", selectedNotificationTemplateId);	
					jsonObj.put("selectedNotificationTemplateName", (String)row.get("MGMT_NOTIFY_TEMPLATE_NAME"));
				}
				
				
				// Sent only after all parts have been built. An exception at any step falls
				// through to the 500 reply instead.
				ClientUtil.writeJSONResponse(response, jsonObj);
			} else {
				// The login may hold the advanced-schedule right but not the edit right on this
				// scheduler.
				jsonObj.put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response, jsonObj);
			}
		} catch (Exception e) {
			// Any failure while loading, such as a bad id or unexpected stored timing, gives
			// status 500 with no body.
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
