/*
 * Serves the background-task list page as JSON. showDelayedTaskList sends the column layout with
 * an empty result and paging defaults, and showDelayedTaskListRows sends the rows for the user's
 * column view. exportReport builds a report class by reflection and hands it the filter criteria.
 * updateDelayedTaskStatus applies one operation to the selected task ids. Every method reads the
 * login id from the session attribute ADMP_SESSION_LOGIN_ID and its input from the JSON in the
 * "params" request parameter.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelayedTaskMgmtAction {

	/**
	 * volatile is needed for the double-checked locking below, so a thread never sees a partly
	 * constructed instance.
	 */
	private volatile static DelayedTaskMgmtAction instance = null;
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static DelayedTaskMgmtAction getInstance() {
		if (instance == null) {
			synchronized (DelayedTaskMgmtAction.class) {
				if (instance == null) {
					instance = new DelayedTaskMgmtAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Sends only the column definitions, with an empty resultList and a totalCount of 0; no task
	 * rows are included here.
	 */
	public void showDelayedTaskList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
    		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		
    		responseObj.put("resultList", new JSONArray());
			responseObj.put("cols", DelayedTaskUtil.getDelayedTaskColumns(rb,loginId));	
            

            JSONObject jsonObj = new JSONObject();
            // Paging defaults come from the "ScheduleReports" module. If the user's default range
            // is 25, the first page spans startIndex 1 to toIndex 25.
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
            // These sort defaults (TASK_QUEUE_ID, sortingOrder true) match the fallbacks
            // exportReport uses when sortCol or sortingOrder is absent.
            responseObj.put("sortCol", "TASK_QUEUE_ID");
            responseObj.put("sortingOrder", true);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
		} catch (Exception e) {
			// On any exception the stack trace is printed and no body is written, so the client
			// gets an empty response.
			e.printStackTrace();
            
		}			
	}
	
	public void showDelayedTaskListRows(HttpServletRequest request, HttpServletResponse response) {
		try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
    		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		
    		// If the user has no saved view, the module's default view is used. Its column list
    		// decides which columns getDelayedTaskList fills.
    		Long cvId = ColumnConfiguration.getCVId("BackgroundTaskDetails", loginId);
    		if(cvId == null){
    			cvId = ColumnConfiguration.getDefaultCvId("BackgroundTaskDetails");
    		}
    		ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
    		
    		// A missing or malformed params value throws here and is caught below, with nothing
    		// written.
    		JSONObject reqParams = new JSONObject(request.getParameter("params"));
    		JSONObject responseObj = DelayedTaskUtil.getDelayedTaskList(reqParams,viewColumnList,loginId,rb);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
		} catch (Exception e) {
			e.printStackTrace();
            
		}			
	}
	
	public void exportReport(HttpServletRequest request, HttpServletResponse response){
		AuditTask listener = null;
	  	// The bundle and login id are resolved outside the try, so a failure in these lines
	  	// reaches the caller instead of being printed.
	  	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	    HttpSession session = request.getSession();
	    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

		try{
			
			Long cvId = ColumnConfiguration.getCVId("BackgroundTaskDetails", loginId);
    		if(cvId == null){
    			cvId = ColumnConfiguration.getDefaultCvId("BackgroundTaskDetails");
    		}
    		ColumnConfiguration.getViewColumnList(cvId.longValue());
			
			JSONObject json= new JSONObject(request.getParameter("params"));
			// searchProp, delayedTaskQueueId, exportAs and filterValue are required, because the
			// getX calls throw when a key is absent. sortingOrder and sortCol are optional, so
			// {"sortCol":"STATUS"} alone gives ascending "true" and sort column STATUS.
			JSONObject searchObj = json.getJSONObject("searchProp");
			Long delayedTaskQueueId = json.getLong("delayedTaskQueueId");
			String format = json.getString("exportAs");
			String filterString = json.getString("filterValue");
			// sortingOrder must be a JSON boolean; the cast fails on a string such as "false".
			String ascending =  Boolean.toString(json.has("sortingOrder")?(Boolean)json.get("sortingOrder"):true);
			String sortColumn = json.has("sortCol")?(String)json.get("sortCol"):"TASK_QUEUE_ID";
			
        	// The implementing class name is read from the first ADSMReports row of report 7010.
        	// That class must have a no-argument constructor and implement AuditTask.
        	DataObject obj = ReportHandler.getReportDetails(7010);
            Row r = obj.getFirstRow("ADSMReports");      
            String className = (String) r.get("CLASS_NAME");
      		Class classToInvoke = Class.forName(className.trim());	
      		listener = (AuditTask) (classToInvoke.newInstance());

      		Criteria crit = DelayedTaskUtil.getCriteriaForReport(searchObj, filterString, delayedTaskQueueId, loginId);
      		// The export writes its output straight to the response. The criteria built above
      		// limit the rows, and the remaining arguments are fixed nulls, -1 and false.
      		listener.exportReport(null, null, "FILES", format, null, loginId, -1L, -1L, response, request,ascending, sortColumn, crit ,rb, null, null, null, false,null,null,json);
		}catch(Exception e){
			e.printStackTrace();
			
		}			
	}
	
	public void updateDelayedTaskStatus(HttpServletRequest request, HttpServletResponse response){
		try{
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			ArrayList<Long> selectedTaskList = new ArrayList<Long>();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            
            // optString yields an empty string when operation is absent. selectedTaskIds is
            // required and is turned into a list before both are passed on.
            String operation = reqParams.optString("operation");
            JSONArray selectedTaskIds = reqParams.getJSONArray("selectedTaskIds");
            selectedTaskList = (ArrayList)FcJSONUtility.JSONArrayToList(selectedTaskIds);
            
            JSONObject responseObj = DelayedTaskUtil.updateDelayedTaskAction(selectedTaskList,operation,rb,loginId);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();		
            
		}catch(Exception e){
			e.printStackTrace();
            
		}
	}
	
}
