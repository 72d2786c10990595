/*
 * Serves the JSON endpoints behind the audit report scheduler screens. The page layout, the paged
 * and searchable list, enable/disable/delete, the create/edit form and saving are all handled
 * here. Each request handler first checks the schedule-report delegation, writes "isAuthorized"
 * into the response and does its work only when that check passes. Saving goes through
 * saveAuditReportScheduler, which creates or updates the core scheduler entry, then through
 * addAuditSchedulerDetails, which writes the ADSMAuditScheduler row, filter mappings, mail ids and
 * technicians. Editing reads those values back through getAuditReportSchDetails and
 * setScheduleTimeDetails, which reverse the same conversions. The handlers share the static
 * resource bundle rb, which must be assigned before any helper that reads it runs.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.AuditSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.manageengine.ads.fw.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action. Each public handler takes the request and response, writes its JSON
 * result directly and returns nothing; exceptions are printed rather than thrown.
 */
public class HDTSchedulerAction extends DispatchAction {
	/**
	 * Shared by every request and every instance. Each handler reassigns it from the current
	 * request before calling helpers, and the static setScheduleTimeDetails reads it without
	 * taking it as a parameter.
	 */
	public static AdventNetResourceBundle rb = null;
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile HDTSchedulerAction instance;

    /**
     * Lazily creates one shared instance. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static HDTSchedulerAction getInstance() {
        if (instance == null) {
            synchronized (HDTSchedulerAction.class) {
                if (instance == null) {
                    instance = new HDTSchedulerAction();
                }
            }
        }
        return instance;
    }
	/**
	 * Returns the empty grid shell for the scheduler list: column definitions, paging defaults,
	 * mail server and delegation flags. The rows themselves come later from
	 * getAuditReportSchedulers. Nothing is written into the response beyond "isAuthorized" when
	 * the check fails.
	 */
	public void getTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				responseObj.put("resultList", new JSONArray());
				responseObj.put("cols", getScheduleAuditColumns(rb));
				// The module name "SchAuditReport" must match the one getAuditReportSchedulers
				// uses when it saves a new range, so that the range a user picks becomes this
				// page's default next time.
				JSONObject navObject = setPageNavigationData("SchAuditReport", loginId);
				responseObj.put("pageNavigateData", navObject);
				responseObj.put("isDemo",CommonUtil.isDemo());
				responseObj.put("isServerSettingsDelegated",ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.MAIL_SETTINGS_ACTION_ID));
				// The mail server is added only when properties exist and carry a MAIL_SERVER
				// entry; otherwise the key is simply absent from the response.
				Properties prop = MailServerUtil.getMailProps();
                if (prop != null && prop.get("MAIL_SERVER") != null) {
                	responseObj.put("mailserver", prop.get("MAIL_SERVER"));
                }
                final JSONObject technicianDetails = new JSONObject();
                // Technicians without the allow-all-audit-data delegation get their own login id
                // and display name sent back, so they see only themselves. Users with that
                // delegation get no technicianDetails key at all.
                if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA)) {
                	technicianDetails.put("LOGIN_ID", loginId);
                	// The display name is produced by looking up the session username in the
                	// resource bundle rather than being used directly.
                	technicianDetails.put("FULL_NAME", rb.getString((String) session.getAttribute("username")));
                	responseObj.put("technicianDetails", technicianDetails);
                }
                responseObj.put("isAllowAllAuditDataEnable",ClientAuthorizationUtil.isAuthorized((request), DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA));
                
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds first-page paging state. startIndex is 1, toIndex equals the stored default range,
	 * and totalCount is 0 until a listing call fills it. If the range lookups throw, the partly
	 * filled object is still returned.
	 */
	public JSONObject setPageNavigationData(String moduleName,Long loginId) {
        JSONObject jsonObj = new JSONObject();
        try {
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
            Integer range = NavigateRangeUtil.getDefaultRange(moduleName,loginId);
            jsonObj.put("startIndex", 1);
            jsonObj.put("toIndex", range);
            jsonObj.put("rangeList",new JSONArray(rangeList));
            jsonObj.put("range",range);
            jsonObj.put("isMiniNav", false);
            jsonObj.put("totalCount", 0);
            jsonObj.put("isNavigate",false);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
	
	/**
	 * Produces six column definitions in display order, with widths adding to 100 percent (10 plus
	 * five times 18). None of them is sortable. Only the email column is marked as a "more" link
	 * with a list view. A lookup failure returns the columns built so far.
	 */
	public JSONArray getScheduleAuditColumns(AdventNetResourceBundle rb) {
		JSONArray cols = new JSONArray();
		try {
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.action"));
			col.put("colWidth", "10%");
			col.put("IS_SORT", false);
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "SCHEDULER_NAME");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.scheduler_name"));
			col.put("colWidth", "18%");
			col.put("IS_SORT", false);
			cols.put(col);

			col = new JSONObject();
			col.put("columnName", "DESCRIPTION");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.description"));
			col.put("colWidth", "18%");
			col.put("IS_SORT", false);
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "TIME");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.time"));
			col.put("colWidth", "18%");
			col.put("IS_SORT", false);
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "NOTIFICATION_EMAIL_ADDRESS");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.notification_email_address"));
			col.put("colWidth", "18%");
			col.put("IS_SORT", false);
			col.put("isMoreLink", true);
			col.put("linkResultView", "listView");
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "STATUS");
			col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_status"));
			col.put("colWidth", "18%");
			col.put("IS_SORT", false);
			cols.put(col);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return cols;
	}
	
	/**
	 * Lists schedulers a page at a time for the current login, applying the search text and range
	 * sent in the "params" JSON.
	 */
	public void getAuditReportSchedulers(HttpServletRequest request,HttpServletResponse response){
        JSONObject responseObj = new JSONObject();
        try{
        	boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
    		responseObj.put("isAuthorized", isAuthorized);
    		if(isAuthorized) {
    			rb = ResourceBundleMgr.getInstance().getBundle(request);
	            HttpSession session = request.getSession();
	            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
	            // The "params" parameter must be a JSON object holding isNavigate, searchText,
	            // startIndex and range. A missing key or a wrong type throws, and the catch below
	            // prints it without writing a response.
	            JSONObject reqParams = new JSONObject(request.getParameter("params"));
	            boolean isNavigate = (Boolean)reqParams.get("isNavigate");
                String searchText = reqParams.getString("searchText");
                // Turns the search text into a wildcard pattern. "abc" is escaped for database
                // wildcards and then becomes "*abc*", so it matches anywhere in the value. An
                // empty search becomes "*", which matches everything.
                if(!searchText.equals("")) {
                    searchText = DBUtil.escapeDBWildChars(searchText);
                    searchText = "*"+searchText+"*";
                }else {
                    searchText = "*";
                }
                // When the user changed the page size, that size is stored as the default range
                // for this login so setPageNavigationData returns it next time.
                if(isNavigate) {
                    NavigateRangeUtil.setDefaultRange("SchAuditReport", reqParams.getInt("range"),loginId);
                }
	           
	            // The paged result is merged key by key into the response next to isAuthorized.
	            JSONObject auditReportObj = SchedulerInputsUtil.getAuditReportSchedulers(loginId,searchText,(Integer)reqParams.get("startIndex"),(Integer)reqParams.get("range"), rb);
	            JSONUtil.mergeJSONObject(responseObj, auditReportObj);
    		}
            ClientUtil.writeJSONResponse(response, responseObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Enables, disables or deletes one scheduler named by "schedule_id", chosen by the
	 * case-insensitive "action" parameter.
	 */
	public void updateAuditReportScheduler(HttpServletRequest request,HttpServletResponse response){
        JSONObject responseObj = new JSONObject();
        try{
        	boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
    		responseObj.put("isAuthorized", isAuthorized);
    		if(isAuthorized) {
    			rb = ResourceBundleMgr.getInstance().getBundle(request);
	            HttpSession session = request.getSession();
	            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
	            // Success and the update message are set before the action runs. An action value
	            // other than the three below therefore still reports success and changes nothing.
	            // If the scheduler call throws, the catch prints it and no response is written.
	            responseObj.put("status", "success");
	            responseObj.put("message", rb.getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
	        	String action = request.getParameter("action");
	        	// Enable and disable work against the task registered as "HDTAuditReports", the
	        	// same task name used when the scheduler is created in saveAuditReportScheduler.
	        	Long taskId = SchedulerUtil.getTaskID("HDTAuditReports");
	        	if(action.equalsIgnoreCase("Disable")) {
	        		// "Disable" passes 4 and "Enable" passes 3 as the state argument.
	        		SchedulerHandler.enableDisableScheduler(Long.valueOf(request.getParameter("schedule_id")), taskId, 4);	
	        	}else if(action.equalsIgnoreCase("Enable")) {
	        		 SchedulerHandler.enableDisableScheduler(Long.valueOf(request.getParameter("schedule_id")), taskId, 3);	
	        	}else if(action.equalsIgnoreCase("Delete")) {
	        		System.out.println("Delete AuditReport scheduler, schedulerId "+request.getParameter("schedule_id")+" LoginId :: "+loginId);
	        		// Delete takes no task id and swaps in the deletion message.
	        		SchedulerHandler.deleteScheduler(Long.valueOf(request.getParameter("schedule_id")), null);
	        		responseObj.put("message", rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted"));
	        	}
    		}
           ClientUtil.writeJSONResponse(response, responseObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Builds the data for the create or edit form: delegated domain, export formats, date range
	 * inputs and, for "Edit", the saved scheduler and its filter configuration.
	 */
	public void createOrEditAuditReportScheduler(HttpServletRequest request,HttpServletResponse response){
        JSONObject responseObj = new JSONObject();
        try{
        	boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
    		responseObj.put("isAuthorized", isAuthorized);
    		if(isAuthorized) {
    			rb = ResourceBundleMgr.getInstance().getBundle(request);
    	        HttpSession session = request.getSession();
    	        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
    	        String action = request.getParameter("action");
    	        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
    			JSONArray domainArray = authObject.getDomainListJSON();
    			JSONArray delegatedDomainArray = new JSONArray();
    			ArrayList domainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
    	        // Keeps only the session's domains whose DOMAIN_NAME appears in the login's
    	        // delegated domains for scheduling audit reports, keeping their session order.
    	        for(int i=0;i<domainArray.length();i++) {
    	        	JSONObject domainObj  = (JSONObject)domainArray.get(i);
    	        	if(domainList.contains(domainObj.get("DOMAIN_NAME"))) {
    	        		delegatedDomainArray.put(domainObj);
    	        	}
    	        }
    	        // Only the first delegated domain is sent. If none matched, get(0) throws, the
    	        // catch prints it and no response is written.
    	        JSONObject domainObject = (JSONObject)delegatedDomainArray.get(0);
    	        String[] selectedDomain = {domainObject.getString("DOMAIN_NAME")};
    	        responseObj.put("domains",selectedDomain);
    	        
    	        
    	        // formatList holds the stored values and formatListDisp the localized labels, as
    	        // parallel arrays. The optional XLS entry is appended to both below so that
    	        // matching indexes stay paired.
    	        JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList("PDF","HTML","XLSX","CSV"));
    	        JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.common.export_type.pdf"),
    	        		rb.getString("admp.common.export_type.html"),
    	        		(rb.getString("admp.common.export_type.xlsx")),
    	        		(rb.getString("admp.common.export_type.csv"))));
    			if(CommonUtil.isIncludeXLSExportOption())
    			{
    				formatList.put("XLS");
    				formatListDisp.put(rb.getString("admp.common.export_type.xls"));
    			}
    	        responseObj.put("formatList", formatList);
    	        responseObj.put("formatListDisp", formatListDisp);
    	        
    	        JSONObject reportInputJson = new JSONObject();
    			ReportInputUtil.fillReportInputs(Integer.valueOf(7003),reportInputJson);
    			// The first input component of the report inputs is taken as the date range
    			// control. The same object is later passed to getAuditReportSchDetails, which
    			// fills in the saved range. Because the object is already in the response, those
    			// changes appear in the response too.
    			JSONObject dateDetails =  (JSONObject)reportInputJson.getJSONArray("inputComponents").get(0);
    			responseObj.put("dateDetails", dateDetails);
    			
    			JSONObject additionalData = new JSONObject();
    			additionalData.put("isViewArchiveEnable",ClientAuthorizationUtil.isAuthorized((request), DelegationUtil.AUDIT_ACTION_VIEW_ARCHIVE_ID));
    			additionalData.put("actionId", DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
    			responseObj.put("additionalData", additionalData);
    			
 
    	        
    	        // Create fills in defaults: hourly repetition with no custom repeat, PDF in
    	        // summary view, the default storage location and an empty mail id.
    	        if(action.equalsIgnoreCase("Create")) {
    	        	JSONObject scheduleDurationObj = new JSONObject(); 
    	        	scheduleDurationObj.put("repSchedule", "hourly");
    				scheduleDurationObj.put("frequency", "repnone");
    				scheduleDurationObj.put("repeatType", "repdays");
    				scheduleDurationObj.put("selectedMonthValues", "");
    				scheduleDurationObj.put("selectedDayValues", "");
    				scheduleDurationObj.put("startDate", "");
    				scheduleDurationObj.put("isCustomSch",false);
    				
    				JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
    						rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
    						rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
    						rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));
    				JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("hourly","daily","weekly","monthly"));
    				
    				JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
    						rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
    						rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
    						rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),
    						rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));
    				JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays","repweeks","repmonths","repyears","repminutes"));
    				
    				scheduleDurationObj.put("schTypesDisp", schTypesDisp);
    				scheduleDurationObj.put("schTypes", schTypes);
    				scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
    				scheduleDurationObj.put("cusSchTypes", cusSchTypes);
    				// default time: the next five-minute step after now
    				Calendar cal = Calendar.getInstance();
    				int currentHour =  cal.get(Calendar.HOUR_OF_DAY);
    				int currentMinute =  cal.get(Calendar.MINUTE);
    				// Examples: at 12:37 the minute becomes 37 minus 2 plus 5, giving 12:40. At
    				// 12:40 it gives 12:45, strictly later. At 12:55 or later it becomes the next
    				// hour at minute 0, and 23:58 becomes 0:00. Only the hour and minute are sent,
    				// so the date is not advanced.
    				if(currentMinute >= 55) {
        				currentMinute = 0 ; currentHour = (currentHour + 1) % 24;
        			}else {
            			currentMinute = currentMinute - (currentMinute%5) + 5;
        			}
    				scheduleDurationObj.put("dailysel1", currentHour);
    				scheduleDurationObj.put("dailysel2", currentMinute);
        			responseObj.put("scheduleDuration", scheduleDurationObj);
        			responseObj.put("selectedFormat","PDF");
        			responseObj.put("reportType","summary");
        			responseObj.put("reportTypeDisp",rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view"));
        			responseObj.put("FILE_SERVER_PATH",EnvUtil.getDefaultSchedulerStorageLocation());
        			responseObj.put("mailId", "");
    	        }else if(action.equalsIgnoreCase("Edit")){
    	        	String sch_id = request.getParameter("scheduleId");
    	        	Long scheduleId = Long.parseLong(sch_id);
    	        	JSONObject schedule = getAuditReportSchDetails(scheduleId,dateDetails);
    	        	String scheduleTypes = SchedulerUtil.getScheduleType(scheduleId);
    	        	JSONObject scheduleDurationObj = setScheduleTimeDetails(scheduleTypes, scheduleId);
    	        	scheduleDurationObj.put("cusDetailsTxt", SchedulerUtil.getCustomDetailsTxt("ADSMAuditScheduler", scheduleId));
    	        	schedule.put("scheduleDuration", scheduleDurationObj);
    	        	responseObj.put("schedule", schedule);
    	        	
					ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
					reportFilterConfig.setRb(rb);
					// Loads the saved filter configuration for this scheduler and login, then
					// serializes it so each column filter can be enriched for the form.
					reportFilterConfig.init(Integer.valueOf(7003), scheduleId, loginId);
					JSONObject rfConfigJson = reportFilterConfig.serializeToJsonObject();
					if(rfConfigJson.has("columnFilterList")){
						JSONArray cfJsonArray = rfConfigJson.getJSONArray("columnFilterList");
						for(int i=0; i<cfJsonArray.length(); i++){
							JSONObject curObj = cfJsonArray.getJSONObject(i);
							JSONObject componentDetails = new JSONObject();
							curObj.put("componentVals", HDTAuditSchedulerUtil.getComponentdetails(curObj,rb));
							// Match criteria are upper-cased for the form, and an empty value is
							// kept empty.
							curObj.put("processMatchCriteria", curObj.getString("processMatchCriteria").equalsIgnoreCase("")?"":curObj.getString("processMatchCriteria").toUpperCase());
						}
					}
					// The configuration is wrapped in a one-element "reportList" because the input
					// filler works on that shape. The single element is unwrapped again when it is
					// put in the response.
					JSONObject retJson = new JSONObject().put("reportList", new JSONArray().put(rfConfigJson));
					if(rb!=null){
						ReportInputUtil.fillInputComponentsData(retJson, rb);
					}
					else{
						ReportInputUtil.fillInputComponentsData(retJson);
					}

					responseObj.put("rfConfig",retJson.getJSONArray("reportList").getJSONObject(0) );
    	        }
    		}
			ClientUtil.writeJSONResponse(response, responseObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Reads one scheduler back into the form's shape. Stored values are converted back: the
	 * placeholder goes back into the mail text, technicians are split from groups, the
	 * "format_view" value is split, and the period is mapped to a date criteria id. Any failure
	 * returns whatever was filled so far.
	 */
	public JSONObject getAuditReportSchDetails(Long scheduleId,JSONObject dateDetails) {
		JSONObject details = new JSONObject();
		try {
			JSONObject data =  dateDetails.getJSONObject("data");
	        // Selects the ADSMAuditScheduler rows for this id; the loop below runs once per
	        // matching row.
	        Criteria crit = new Criteria(new Column("ADSMAuditScheduler", "SCHEDULE_ID"), scheduleId, 0);
	        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditScheduler", crit);
	        Iterator it = dataObj.getRows("ADSMAuditScheduler");
	        
	        while (it.hasNext()) {
	            Row row = (Row) it.next();
	            details.put("scheduleId",(Long) row.get("SCHEDULE_ID"));
	            details.put("schedulerName",(String) row.get("SCHEDULER_NAME"));
	            details.put("description",(String) row.get("DESCRIPTION"));
	            details.put("ATTACHMENT_TYPE",(String) row.get("ATTACHMENT_TYPE"));
	            details.put("MAIL_SUBJECT",(String) row.get("MAIL_SUBJECT"));
	            String mailContent = (String) row.get("MAIL_CONTENT");
	            String filePath = (String) row.get("FILE_SERVER_PATH");
				// The stored mail text holds the real file path. It is swapped back to the
				// %location% placeholder that addAuditSchedulerDetails expanded when saving, so
				// the user edits the template rather than the path.
				mailContent = mailContent.replace(filePath, "%location%");
				details.put("MAIL_CONTENT",mailContent);
	            ArrayList selectedTech = AuditSchedulerUtil.getSchedulerTechnicians(scheduleId);
	            ArrayList selectedHDT = AuditSchedulerUtil.removePreviousSelectedHDT(selectedTech,scheduleId);
	            JSONArray selTechNames = new JSONArray();
	            if(selectedHDT != null && selectedHDT.size() > 0) {
					ArrayList groupList = new ArrayList();
	            	for(int i=0;i<selectedHDT.size();i++) {
	            		Hashtable hdt = (Hashtable)selectedHDT.get(i);
	            		Integer technicianType = (Integer)hdt.get("TECHNICIAN_TYPE");
						Long technicianId = (Long)hdt.get("TECHNICIAN_ID");
	            		// Type 1 entries are individual technicians, resolved here to full names.
	            		// Other types are collected as group ids and resolved in one batch. The
	            		// save side writes type 1 for plain ids and type 2 for "Group_" entries.
	            		if(technicianType.equals(1)) {
	            			selTechNames.put(WorkFlowUtil.getFullName(technicianId));
	            		}else {
	            			groupList.add(technicianId);
	            		}
	            	}
	            	if(groupList.size() > 0) {
	            		ArrayList groupHDT = getHDTGroupName(groupList);
	            		for(int i=0;i<groupHDT.size();i++) {
	            			selTechNames.put(groupHDT.get(i));
	            		}
	            	}
	            }
	            details.put("selTechNames",selTechNames);
	            // selTechNames carries display names, while selectedTechnicians keeps the raw
	            // entries for the form's selection state.
	            details.put("selectedTechnicians", FcJSONUtility.listToJSONArray(selectedHDT));
	            details.put("FILE_SERVER_PATH", (String) row.get("FILE_SERVER_PATH"));
	            details.put("showArchivedData", (Boolean) row.get("INCLUDE_ARCHIVED_AUDITS"));

	            String selectedFormat = (String) row.get("MAILING_FORMAT");
	            String reportType = null;
	            String reportTypeDisp = null;
	            // Default view for stored formats without a view suffix: PDF and HTML show as
	            // summary, all others as standard. A suffixed value overrides this below.
	            if((!selectedFormat.equalsIgnoreCase("pdf")) && (!selectedFormat.equalsIgnoreCase("html") )) {
	            	reportType = "standard";
	            	reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.standard_view");
	            }else {
	            	reportType = "summary";
	            	reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view");
	            }
	            // Values written by addAuditSchedulerDetails have the form format_view. For
	            // example, "XLSX_summary" gives format XLSX and view summary, and the view label
	            // follows the view, not the format.
	            if(selectedFormat.contains("_")) {
	                	String[] parts = selectedFormat.split("_");
	                	selectedFormat = parts[0];
		                reportType = parts[1];
		             if(reportType.equalsIgnoreCase("summary")) {
		            	 reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view");
		             }else {
		            	 reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.standard_view");
		             }
	            }
	            details.put("selectedFormat", selectedFormat);
	            details.put("reportType",reportType);
	            details.put("reportTypeDisp",reportTypeDisp);

	            // Parallel arrays pairing a stored period in milliseconds with a date criteria id
	            // by index. For example, 3600000 is one hour and maps to "22", 86400000 is one day
	            // and maps to "44", and 604800000 is seven days and maps to "17".
	            // addAuditSchedulerDetails keeps the same pairs plus "customPeriod" with id 40.
	            String[] periodValues = new String[] { "3600000", "7200000", 
	            		"21600000", "28800000", "43200000", "86400000",
	                    "604800000", "2592000000", "7776000000"
	            };
	            String[] periodIds = new String[] { "22", "23", "25", "42",
	            		"43", "44", "17", "18", "41",
	            };
	            String timePeriod = (String) row.get("TIME_PERIOD");
	            // A custom period stores absolute start and end times in milliseconds. They are
	            // shown in dd-MMM-yyyy, the same pattern the save side parses, with criteria id
	            // "40".
	            if(timePeriod.equalsIgnoreCase("customPeriod")) {
	            	SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		            data.put("startDate", df.format(new Date((Long)row.get("START_DATE"))));
		            data.put("endDate", df.format(new Date((Long)row.get("END_DATE"))));
		            data.put("dateCriteriaId", "40");
		            data.put("dateLable", "admp.date_picker.matching_criteria.custom_range");
	            }else{
	            	// For a preset period, the matching id is set and its label is taken from the
	            	// dateCriteria entry with the same ID. A period matching no entry leaves the
	            	// date data unchanged.
	            	for(int i=0; i<periodValues.length; i++) {
	                	if(timePeriod.equalsIgnoreCase(periodValues[i])) {
	                		data.put("dateCriteriaId", periodIds[i]);
	            			JSONArray dateCriteria =  data.getJSONArray("dateCriteria");
	                		for(int j=0;j<dateCriteria.length();j++) {
	                			JSONObject dateType = dateCriteria.getJSONObject(j);
	                			String id = dateType.get("ID").toString();
	                			if(id.equalsIgnoreCase(periodIds[i])) {
	                				data.put("dateLable", dateType.getString("LABEL"));
	                			}
	                		}

	                	}
	            	}
	            }
	            
	            // data is the same object read at the start, so its changes are already visible
	            // through dateDetails and the caller's response.
	            dateDetails.put("data", data);
	        }
	        String mailIdStr = "";
	        Criteria criteria = new Criteria(new Column("ADSMNotificationIds", "SCHEDULE_ID"), scheduleId, 0);
	        DataObject dob = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria);
	        Iterator iterator = dob.getRows("ADSMNotificationIds");
	        // Joins every notification address for the scheduler with commas: two rows give "a,b"
	        // and no rows give "". The save side hands this same comma string to
	        // SchedulerInputsHandler.addIDs.
	        while(iterator.hasNext()) {
	            Row row = (Row) iterator.next();
	            String mail = (String) row.get("MAIL_ID");
	            if(!mailIdStr.equalsIgnoreCase("")) {
	                mailIdStr += ",";
	            }
	            mailIdStr += mail;
	        }
	        details.put("mailIds", mailIdStr);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
        return details;
	}
	
	 /**
	  * Decodes the stored schedule timing into the form fields that saveAuditReportScheduler reads
	  * back. It is static and reads the shared rb, so the handler must have set rb for this
	  * request before calling it.
	  */
	 private static JSONObject setScheduleTimeDetails(String scheduleType, Long scheduleId) throws Exception {
	        ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, scheduleId);
	        // Only the first time-details entry is used, and an empty list throws here.
	        Hashtable hash = (Hashtable) timeDetails.get(0);
	        boolean custom = SchedulerUtil.isCustomScheduler(scheduleId,"ADSMAuditScheduler");
	        JSONObject scheduleDurationObj = new JSONObject();
	        
	        JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
						rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
						rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
						rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));
			JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("hourly","daily","weekly","monthly"));
			
			JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
						rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
						rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
						rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),
						rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));
			JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays","repweeks","repmonths","repyears","repminutes"));
				
			scheduleDurationObj.put("schTypesDisp", schTypesDisp);
			scheduleDurationObj.put("schTypes", schTypes);
			scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
			scheduleDurationObj.put("cusSchTypes", cusSchTypes);
			scheduleDurationObj.put("repSchedule", "hourly");
			scheduleDurationObj.put("frequency", "repnone");
			scheduleDurationObj.put("repeatType", "repdays");
			scheduleDurationObj.put("selectedMonthValues", "");
			scheduleDurationObj.put("selectedDayValues", "");
			scheduleDurationObj.put("startDate", "");
			scheduleDurationObj.put("isCustomSch",custom);

			// Starts from the same rounded default time as Create. Non-hourly types and custom
			// hourly schedules overwrite it below.
			Calendar cal = Calendar.getInstance();
			int currentHour =  cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute =  cal.get(Calendar.MINUTE);
			
			if(currentMinute >= 55) {
    				currentMinute = 0 ; currentHour = (currentHour + 1) % 24;
			}else {
        				currentMinute = currentMinute - (currentMinute%5) + 5;
			}
			scheduleDurationObj.put("dailysel1", currentHour);
			scheduleDurationObj.put("dailysel2", currentMinute);
	        // A plain hourly schedule puts its stored TIME_PERIOD into dailysel1. The save side
	        // reads dailysel1 back as the "for each" hours value, so the round trip keeps it. A
	        // custom hourly schedule is shown as a repeat every N minutes.
	        if (scheduleType.equalsIgnoreCase("hourly")) {
	                String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
	                Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
	                 if(custom){
		                	scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
		                    scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
		                    scheduleDurationObj.put("dailysel1", (Integer) hash.get("hours"));
		                	scheduleDurationObj.put("dailysel2", (Integer) hash.get("minutes"));
			                scheduleDurationObj.put("repeatType", "repminutes");
			                scheduleDurationObj.put("frequency", "repeat");
			                scheduleDurationObj.put("repSchedule", "custom");
		               }else{
			               scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
		                   scheduleDurationObj.put("repSchedule", "hourly");
		               }
	        } else {
	                Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
	                Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
	                Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
	                Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
	                String executionTime = (String) hash.get("EXECUTION_TIME");
	                // The execution time is expected as hours:minutes:seconds. For "14:30:00" the
	                // hours are "14" (before the first colon) and the minutes "30" (between the
	                // first and last colons). A value without two colons throws.
	                String hrs = executionTime.substring(0, executionTime.indexOf(':'));
	                String mns = executionTime.substring(executionTime.indexOf(':') + 1, executionTime.lastIndexOf(':'));
	               	Integer hours = Integer.parseInt(hrs);
	                Integer minutes = Integer.parseInt(mns);
	                scheduleDurationObj.put("dailysel1", hours);
		            scheduleDurationObj.put("dailysel2", minutes);
	                if (scheduleType.equalsIgnoreCase("Daily")) {
	                	if(custom){
	                		scheduleDurationObj.put("repeatType", "repdays");
	                		scheduleDurationObj.put("frequency", "repeat");
	                    }else{
	                    	scheduleDurationObj.put("repSchedule", "daily");	                    	
	                    }
	                }else if (scheduleType.equalsIgnoreCase("Weekly")) {
	                	if(custom){
	                		 int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
					         Integer[] seldayval = new Integer[daysOfWeek.length];
					         for(int i=0;i<daysOfWeek.length;i++){
					             seldayval[i] = daysOfWeek[i];
					         }
					         JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
					         scheduleDurationObj.put("selectedDayValues", selDayVal);
	                         scheduleDurationObj.put("repeatType", "repweeks");
	                         scheduleDurationObj.put("frequency", "repeat");
	                     }else{
	                    	 // Maps DAY_OF_WEEK n to n, so 3 stays 3. A value outside 1 to 7
	                    	 // throws ArrayIndexOutOfBoundsException. The save side turns 1 into
	                    	 // the Sunday key.
	                    	 Integer[] days = new Integer[] { 1, 2, 3, 4, 5, 6, 7 };
	                    	 Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
	                    	 scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
	                    	 scheduleDurationObj.put("repSchedule", "weekly");
	                     }
	                }else if (scheduleType.equalsIgnoreCase("Monthly")) {
	                	Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
	                     if(custom){
	                    	 startDate = 1;
	                    	 // DATE_OF_MONTH of -1 marks a day-of-week rule (week of month plus
	                    	 // weekday). Only the first weekday in DAYS_OF_WEEK is shown.
	                    	 if (DATE_OF_MONTH != -1) {
	                    		 scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
	                    		 scheduleDurationObj.put("monthdaydate", "date");
	                    	 } else {
	                    		 int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
	                             Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
	                             scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
	                             scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
	                             scheduleDurationObj.put("monthdaydate", "day");
	                    	 }
	                    	 scheduleDurationObj.put("repeatType", "repmonths");
	                    	 scheduleDurationObj.put("frequency", "repeat");
	                     }else{
	                    	 scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
	                    	 scheduleDurationObj.put("repSchedule", "monthly");
	                     }
	                } else if (scheduleType.equalsIgnoreCase("Yearly")) {
	                	// Month and day are forced to 1 so the start date shown below is the first
	                	// of the month.
	                	startMonth = 1;
	                	startDate = 1;
	                    int[] months = (int[]) hash.get("MONTHS");
	                    Integer[] selmonthval = new Integer[months.length];
	                    for(int i=0;i<months.length;i++){
	                        // Each stored month is shifted up by one for the form, so 0 becomes 1
	                        // and 11 becomes 12.
	                        selmonthval[i] = months[i] + 1;
	                    }
	                    JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
	                    scheduleDurationObj.put("selectedMonthValues", selMonthVal);
	                    scheduleDurationObj.put("repeatType", "repyears");
	                    scheduleDurationObj.put("frequency", "repeat");
	                	Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
	                    if (DATE_OF_MONTH != -1) {
	                    	scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
	                        scheduleDurationObj.put("monthdaydate", "date");
	                    } else {
	                    	 int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
	                    	 Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
	                    	 scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
	                    	 scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
	                    	 scheduleDurationObj.put("monthdaydate", "day");
	                    }
	                }else if (scheduleType.equalsIgnoreCase("None")) {
	                    scheduleDurationObj.put("frequency", "repnone");
	                }
		                
	                // Builds the custom start date as year/month/day with two-digit month and day.
	                // For example, month 3 and day 7 give "<year>/03/07". The interval shown is
	                // the skip frequency plus one, so a skip of 0 displays as every 1.
	                if(custom){
		                String monthStr = startMonth.toString();
		                if(monthStr.length()==1){
		                    monthStr = "0"+monthStr;
		                }
		                String startDateStr = startDate.toString();
		                if(startDateStr.length()==1){
		                    startDateStr = "0"+startDateStr;
		                }
		                String dateStr = startYear.toString()+"/"+monthStr+"/"+startDateStr;
		               
		                scheduleDurationObj.put("repeatInterval", skipFrequency + 1);
		                scheduleDurationObj.put("startDate", dateStr);
		                scheduleDurationObj.put("repSchedule", "custom");
	                }
	        }
	        return scheduleDurationObj;
	    }
	 
	 /**
	  * Validates and saves the submitted form. Create and update of the core scheduler go through
	  * SchedulerHandler, then addAuditSchedulerDetails writes the audit-specific data. On an
	  * exception it still answers with status "error".
	  */
	 public void saveAuditReportScheduler(final HttpServletRequest request, final HttpServletResponse response) {
		 JSONObject responseObj = new JSONObject();
		 try {
			 boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
	  		 responseObj.put("isAuthorized", isAuthorized);
	  		 if(isAuthorized) {
	  			rb = ResourceBundleMgr.getInstance().getBundle(request);
	  		    HttpSession session = request.getSession();
	  		    Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
	  		    String params = request.getParameter("params");
	            String rfConfig = request.getParameter("rfConfig");
	        	JSONObject paramsObj = new JSONObject(params);
	        	// The raw rfConfig string is carried inside paramsObj because
	        	// addAuditSchedulerDetails reads it from there.
	        	paramsObj.put("rfConfig", rfConfig);
	        	String sch_id = (paramsObj.get("scheduleId")).toString();
	        	String operation = "Update";
	        	// A scheduleId of -1 marks a new scheduler; any other value is treated as the id
	        	// to update.
	        	if(sch_id.equals("-1")){
	            	operation = "Create";
	            }
	  		  	String schedulerName = paramsObj.getString("schedulerName");
	  			String description = paramsObj.getString("description");
	  			String mailingFormat = paramsObj.getString("selectedFormat");
	  			String filePath = paramsObj.getString("FILE_SERVER_PATH");
				String mailContent = paramsObj.getString("MAIL_CONTENT");
				String mailSubject = paramsObj.getString("MAIL_SUBJECT");
				String mailIds = paramsObj.getString("mailIds");
				String ATTACHMENT_TYPE = paramsObj.getString("ATTACHMENT_TYPE");
				JSONObject durationJson = paramsObj.getJSONObject("scheduleDuration");
				
				JSONObject time = new JSONObject();
	            JSONArray timeArray = new JSONArray();
	            int day = 0;
				int date = 0;
				// Hours and minutes are parsed through toString, so both numbers and numeric
				// strings are accepted. A non-numeric value throws and ends in the error response.
				int hours = Integer.parseInt((durationJson.get("dailysel1")).toString());
		        int minutes = Integer.parseInt((durationJson.get("dailysel2")).toString());
		        int repInterval = 1;
		        Hashtable customProp = new Hashtable();
		        String scheduleType = durationJson.getString("repSchedule");
	            if (scheduleType.equalsIgnoreCase("daily")) {
	            	timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.daily", timeArray);
	            } else if (scheduleType.equalsIgnoreCase("weekly")) {
	                // Index 0 is empty so the weekday number 1 to 7 indexes directly: 1 gives the
	                // Sunday key and 7 the Saturday key.
	                String[] weekDays = new String[] { "", 
	                        "admp.common.days.sunday", 
	                        "admp.common.days.monday", 
	                        "admp.common.days.tuesday", 
	                        "admp.common.days.wednesday", 
	                        "admp.common.days.thursday", 
	                        "admp.common.days.friday", 
	                        "admp.common.days.saturday" 
	                };
	                day = Integer.parseInt((durationJson.get("weeklysel1")).toString());
	                timeArray.put(weekDays[day]);
	                timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
	            } else if (scheduleType.equalsIgnoreCase("monthly")) {
	            	date = Integer.parseInt((durationJson.get("monthsel1")).toString());
	                timeArray.put(date);
	                timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
	            } else if (scheduleType.equalsIgnoreCase("hourly")) {
	                // Hourly schedules record only the hours value (the "for each" count). No day
	                // or date is used.
	                timeArray.put(hours);
	                time.put("client.reports.SchedulerAction.for_each", timeArray);
	            } else if (scheduleType.equalsIgnoreCase("custom")) {
	                String startingDate = (durationJson.get("startDate")).toString();
	                String freqType = (durationJson.get("frequency")).toString();
	                String repType = "repdays";
	                if(durationJson.has("repeatType")){
	                    repType = durationJson.getString("repeatType");
	                }
	                // A frequency of "repnone" replaces the repeat type, so a one-time custom
	                // schedule ignores any repeatType sent.
	                if(freqType.equals("repnone")){
	                    repType = freqType;
	                }
	                if(durationJson.has("repeatInterval")){
	                    repInterval = Integer.parseInt((durationJson.get("repeatInterval")).toString());
	                }
	                String monthdaydate = "date";
	                if(durationJson.has("monthdaydate")){
	                    monthdaydate = (durationJson.get("monthdaydate")).toString();
	                }
	                int monthsel2 = 1;
	                if(durationJson.has("monthsel2")){
	                    monthsel2 = Integer.parseInt((durationJson.get("monthsel2")).toString());
	                }
	                int weekofmonth = 1;
	                if(durationJson.has("weekofmonth")){
	                    weekofmonth = Integer.parseInt((durationJson.get("weekofmonth")).toString());
	                }
	                int weeklysel2 = 1;
	                if(durationJson.has("weeklysel2")){
	                    weeklysel2 = Integer.parseInt((durationJson.get("weeklysel2")).toString());
	                }
	                
	                // Only the fields of the chosen mode go into customProp: dayofmonth for
	                // "date", or weekofmonth and dayofweek for "day".
	                if (monthdaydate.equalsIgnoreCase("date")) {
	                	customProp.put("dayofmonth", monthsel2);
	                }else if (monthdaydate.equalsIgnoreCase("day")) {
	                	customProp.put("weekofmonth", weekofmonth);
	                	customProp.put("dayofweek", weeklysel2);
	                }
	                String selectedDayValues = "";
	                String selectedMonthValues = "";
	                if(durationJson.has("selectedDayValues")){
	                    selectedDayValues = (durationJson.get("selectedDayValues")).toString();
	                }
	                if(durationJson.has("selectedMonthValues")){
	                    selectedMonthValues = (durationJson.get("selectedMonthValues")).toString();
	                }
	                customProp.put("monthdaydate", monthdaydate);
	                customProp.put("repType", repType);
	                customProp.put("skipFrequency", repInterval);
	                customProp.put("selectedDays", selectedDayValues);
	                customProp.put("selectedMonths", selectedMonthValues);
	                customProp.put("startingDate", startingDate);
	                // For custom schedules the time description is replaced entirely by the one
	                // built from the repeat settings.
	                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues,monthdaydate,monthsel2,weekofmonth,weeklysel2,selectedMonthValues,rb);
	            }
	            // The time description is kept as a JSON string. addAuditSchedulerDetails stores
	            // it in the TIME column.
	            paramsObj.put("timeDesc", time.toString());
	            
	            if (operation.equalsIgnoreCase("Create")) {
	            	// Names longer than 150 characters are cut to 150 before the duplicate check,
	            	// so the check uses the name that will be stored.
	            	if(schedulerName != null && schedulerName.length() > 150) {
	            		schedulerName = schedulerName.substring(0, 150);
	            	}
	                boolean duplicate = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
					System.out.println("schedulerName : " + schedulerName + " \t duplicate : " + duplicate);
	                if (!duplicate) {                       
	                	Long scheduleId = SchedulerHandler.createScheduler(schedulerName, scheduleType, hours, minutes, day, date, "HDTAuditReports", customProp);
	                    // A zero id skips writing details but still reports success. If writing
	                    // details fails, the new scheduler is deleted before the exception is
	                    // rethrown, so no scheduler is left without its audit row.
	                    if (scheduleId != 0) {
	                    	try {
	                    		addAuditSchedulerDetails(scheduleId, loginId, paramsObj,rb,false);
	                    	} catch (Exception ex) {
	                    		SchedulerHandler.deleteScheduler(scheduleId, null);
	                    		throw ex;
	                    	}
	                    }
	                    responseObj.put("status", "success");
	                    responseObj.put("message", rb.getString("client.reports.SchedulerAction.successfully_created_the_scheduler"));
	                }else{
	                	responseObj.put("status", "error");
	                	responseObj.put("message", rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name"));
	                }
	            } else {
	            	// On update, the duplicate check runs only when the name differs, ignoring
	            	// case, from the current one. This lets a scheduler keep its own name.
	            	if (!(SchedulerUtil.getSchedulerName(Long.parseLong(sch_id)).equalsIgnoreCase(schedulerName)) && SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName)) {
	                	responseObj.put("status", "error");
	                    responseObj.put("message", rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist"));
	                }else{
	                	if(schedulerName != null && schedulerName.length() > 150) {
	                		schedulerName = schedulerName.substring(0, 150);
	                	}
	                	// Audit details are written only if the core scheduler update reports
	                	// success. A failed update returns status "error" without a message.
	                	boolean Status = SchedulerHandler.updateScheduler(Long.parseLong(sch_id), schedulerName, scheduleType, hours, minutes, day, date, customProp);
	                	if(Status){
	                		addAuditSchedulerDetails(Long.parseLong(sch_id), loginId, paramsObj,rb,true);
	                        responseObj.put("status", "success");
	                        responseObj.put("message", rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler"));
	                	}else{
	                		responseObj.put("status", "error");
	                	}
	                }
	            }
	  		 }
	  		 ClientUtil.writeJSONResponse(response, responseObj);
		 }catch(Exception e) {
			 // Any exception, including the one rethrown after rollback, is answered with status
			 // "error" on the same response object.
			 e.printStackTrace();
			 try {
				 responseObj.put("status", "error");
				 ClientUtil.writeJSONResponse(response, responseObj);
			 } catch (Exception ex) {
				 ex.printStackTrace();
			 }
		 }
	 }
	 
	 /**
	  * Writes the audit-specific data for a scheduler. It maps the chosen date range to a stored
	  * period, then builds the ADSMAuditScheduler row and persists it together with the filter
	  * mappings. Last it replaces mail ids and technicians. When update is true the existing row
	  * is updated and its owner kept; otherwise a new row is added.
	  */
	 public static void addAuditSchedulerDetails(Long sch_id, Long loginId, JSONObject paramsObj ,AdventNetResourceBundle rb,boolean update) throws Exception{
		 JSONObject selectedDateRange = (JSONObject)paramsObj.get("selectedDateRange");
		 String[] periodValues =  new String[] { "3600000", "7200000", 
	         		"21600000", "28800000", "43200000", "86400000",
	                 "604800000", "2592000000", "7776000000","customPeriod"
         };
		 Integer[] periodIds =  new Integer[] { 22, 23, 25, 42,
	    		43, 44, 17, 18, 41,40
	        };
		 String timePeriod = "";
		 // Maps the posted dateCriteriaId to its stored period. For example, 44 gives "86400000"
		 // and 40 gives "customPeriod". An id not in the list leaves the period as "". A
		 // non-numeric id throws NumberFormatException.
		 for(int i=0; i< periodIds.length; i++){
			 Integer periodId = periodIds[i];
			 if(periodId.equals(Integer.parseInt(selectedDateRange.get("dateCriteriaId").toString()))){
				 timePeriod = periodValues[i];
				 break;
			 }
		 }
		 
		 JSONArray selTech = paramsObj.getJSONArray("selectedTechnicians");
		 ArrayList<Hashtable<String, Object>> selectedHDT = new ArrayList<Hashtable<String, Object>>();
		 for(int i=0;i<selTech.length();i++) {	
			 Hashtable<String, Object> ids = new Hashtable<String, Object>();
			 String selTechician = (selTech.get(i)).toString();
			 // Entries containing "Group" are expected as prefix_id. For example, "Group_42"
			 // becomes type 2 with id 42. An entry without an id part adds an empty table. Any
			 // other entry must be a plain number and becomes type 1.
			 boolean groupTech  = selTechician.contains("Group")?true:false;
			 
			 if(groupTech){
				 String[] grpTech = selTechician.split("_");
	             if(grpTech.length >1){
	            	 ids.put("TECHNICIAN_TYPE", 2);
	            	 ids.put("ID", Long.valueOf(grpTech[1]));                	 
	             }
			 }else{
	        	 ids.put("TECHNICIAN_TYPE", 1);
	        	 ids.put("ID", Long.valueOf(selTechician));
	         }
			 selectedHDT.add(ids);
		 }

		// Loads the existing report mapping rows for this scheduler. addReportFilterDetails works
		// on this DataObject, and the persist step below saves it.
		Criteria c = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), sch_id, 0);

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(c);

		DataObject dob = CommonUtil.getPersistence().get(query);
		// A fresh row is built with every column from the form. On update it replaces the stored
		// row, keeping only the original LOGIN_ID.
		Row row = new Row("ADSMAuditScheduler");
		row.set("SCHEDULE_ID", sch_id);
		row.set("LOGIN_ID", loginId);

		String schedulerName = ((String)paramsObj.get("schedulerName"));
		schedulerName = schedulerName.trim();
		if(schedulerName != null && schedulerName.length() > 150) {
			schedulerName = schedulerName.substring(0, 150);
		}

		row.set("SCHEDULER_NAME", schedulerName);
		row.set("DESCRIPTION", paramsObj.getString("description"));
		row.set("TIME_PERIOD", timePeriod);
		row.set("TIME", (paramsObj.get("timeDesc")).toString());
		row.set("ATTACHMENT_TYPE", paramsObj.get("ATTACHMENT_TYPE"));
		row.set("MAIL_SUBJECT", paramsObj.get("MAIL_SUBJECT"));
		// Stores format and view joined by an underscore, for example "PDF_summary".
		// getAuditReportSchDetails splits this value again.
		row.set("MAILING_FORMAT", paramsObj.get("selectedFormat")+"_"+paramsObj.get("reportType"));
		row.set("FILE_SERVER_PATH", paramsObj.get("FILE_SERVER_PATH"));
		row.set("INCLUDE_ARCHIVED_AUDITS", paramsObj.get("showArchivedData"));
		String mailContent = (String) paramsObj.get("MAIL_CONTENT");
		String filePath = (String) paramsObj.get("FILE_SERVER_PATH");
		// Expands the %location% placeholder to the real path. quoteReplacement stops backslashes
		// or dollar signs in a path from being read as replaceAll group references.
		mailContent = mailContent.replaceAll("%location%", Matcher.quoteReplacement(filePath));
		row.set("MAIL_CONTENT", mailContent);



		JSONObject durationJson = paramsObj.getJSONObject("scheduleDuration");
		boolean isCustom = false;
		// The flag is set only when repSchedule is "Custom", ignoring case; setScheduleTimeDetails
		// reads it back through isCustomScheduler.
		if(((String)durationJson.get("repSchedule")).equalsIgnoreCase("Custom")) {
			isCustom = true;
		}
		
		row.set("CUSTOM_SCHEDULER", isCustom);

		// A custom range stores start and end as milliseconds parsed from dd-MMM-yyyy, the same
		// pattern used when showing them on edit.
		if(timePeriod.equalsIgnoreCase("customPeriod")) {
			String startDate = (String)selectedDateRange.get("startDate");
			String endDate = (String)selectedDateRange.get("endDate");
			SimpleDateFormat sdf =new SimpleDateFormat("dd-MMM-yyyy");
			row.set("START_DATE", Long.valueOf(sdf.parse(startDate).getTime()));
			row.set("END_DATE", Long.valueOf(sdf.parse(endDate).getTime()));
		}

		// An empty rfConfig string yields a default filter configuration; otherwise the posted
		// JSON is parsed and initialized before being mapped onto the scheduler.
		if(paramsObj.has("rfConfig")){
			String rfConfigStr = (String)paramsObj.get("rfConfig");
			ReportFilterConfig rfConfig = null;
			if(rfConfigStr == null || rfConfigStr.equals("")){
				rfConfig = new ReportFilterConfig();
			}
			else{
				rfConfig = new ReportFilterConfig(rfConfigStr);
				rfConfig.init();
			}

			SchedulerInputsUtil.addReportFilterDetails(rfConfig, sch_id, dob, update);
		}
		// On update the mapping changes are saved first. The stored scheduler row is then re-read
		// so the new row can take its LOGIN_ID. If no stored row exists, the scheduler row is not
		// written.
		if(update){
			CommonUtil.getPersistence().update(dob);

			Criteria criteria = new Criteria(
					new Column("ADSMAuditScheduler", "SCHEDULE_ID"), sch_id,
					0);

			dob = CommonUtil.getPersistence().get("ADSMAuditScheduler", criteria);

			if(!dob.isEmpty()){
				// keep the scheduler's original owner
				Row rowVal = dob.getFirstRow("ADSMAuditScheduler");
				loginId = (Long)rowVal.get("LOGIN_ID");
				row.set("LOGIN_ID", loginId);
				dob.updateRow(row);
				CommonUtil.getPersistence().update(dob);
			}
			update = false ;
		}else{
			// On create the scheduler row joins the mapping rows in the same DataObject, so one
			// add call persists both.
			dob.addRow(row);
			CommonUtil.getPersistence().add(dob);
		}



		// Mail ids are passed as the comma-separated string from the form; technicians are mapped
		// last from the list built at the start.
		SchedulerInputsHandler.addIDs((String) paramsObj.get("mailIds"), sch_id);

		SchedulerInputsUtil.addHDTforScheduler(sch_id,selectedHDT);                
	 }
	 /**
	  * Resolves group ids to group names in two lookups: group id to object GUID, then GUID to
	  * group name. Names come in the order the second lookup returns rows, which need not match
	  * the order of the ids passed in.
	  */
	 public ArrayList getHDTGroupName(ArrayList technicianId)
		        throws DataAccessException {
		        DataObject dataobj = CommonUtil.getPersistence().get("ADMPGroupBasedHDT",
		            new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), technicianId.toArray(), 8));
		        ArrayList objectGUID = new ArrayList();
		        ArrayList groupName = new ArrayList();
		        // A null result from either lookup leaves that step's list empty, so the method
		        // returns an empty list rather than throwing.
		        if (dataobj != null){
		            Iterator it = dataobj.getRows("ADMPGroupBasedHDT");
		            while (it.hasNext()){
		                Row r = (Row) it.next();
		                objectGUID.add((String) r.get("OBJECT_GUID"));
		            }
		        }
		        DataObject dataObject = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails",
		            new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), objectGUID.toArray(), 8));
		        if (dataObject != null){
		            Iterator it = dataObject.getRows("ADSMGroupGeneralDetails");
		            while (it.hasNext()){
		                Row r = (Row) it.next();
		                groupName.add((String) r.get("GROUP_NAME"));
		            }
		        }
		        return groupName;
		    }

}
