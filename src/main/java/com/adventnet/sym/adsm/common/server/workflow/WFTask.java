/*
 * Holds one workflow request action (a task) for display: its action name, category, listener
 * class, inputs and execution state, which it emits as a JSON object. There are two ways to fill
 * it. initAdmpTask(Row, DataObject, bundle) reads request-monitor task rows from an already loaded
 * DataObject, and initAdmpTask(Long) queries the database by request id and then loads the action
 * inputs. setRequestMode must run before initAdmpTask(Long), because that method reads
 * requestMode. Other setters only change the JSON that serializeToJsonObject builds later.
 * inputList is shared by both init paths and is never cleared, so each init call appends to it.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WFTask
{
    /**
     * Chooses which branch of getAdmpInputJSONArray runs; it starts null and is dereferenced at
     * once, so it must be set before that method is called.
     * Action type identifier that every branching method compares against WorkFlowUtil constants;
     * while it is null, the first equals or compareTo call throws NullPointerException.
     * Starts null and is compared or looked up by the report, count, column and result methods, so
     * it must be assigned before they run.
     * Must be set before updateInputValues gets a Container parameter, because that method
     * compares it with compareTo directly.
     */
    Long requestActionId = null;
    /**
     * Stays 1L when no init runs or the database query returns no row.
     * Identifies the ADSMReqMonitorTask row that executeWfTask updates; it is also passed to
     * getCVCPropList.
     * Key for task rows in the request monitor tables; deleteTask removes rows by this id, and
     * monitor-flow lookups use it.
     * Key for every request-monitor lookup; it starts at 1 until setReqMonitorTaskId or
     * same-package code replaces it.
     * Used as the key when getSingleInputId looks up the ReqMonitorTaskInputDetails row.
     */
    Long reqMonitorTaskId = 1L;
    Long reqMonitorTaskSetId = 1L;
    /**
     * Zero means no schedule, which matches the check in setAndCheckIsScheduleTask.
     */
    Long scheduleId = 0L;
    String reqActionName = "";
    String reqActionInputValue = "";
    String reqActionInputDisplayValue = "";
    /**
     * Every getReqActionResultCount variant overwrites this field, so it holds the count from the
     * most recent call.
     */
    Long reqActionResultCount = null;
    Long reqActionAccessedCount = null;
    String subCategoryName = "";
    /**
     * Must name a class that implements CommitListener and has a no-argument constructor, because
     * executeWfTask instantiates it by reflection.
     */
    String listenerClassName = "";
    Long actionId = null;
    Boolean isCVCRequest = false;
    /**
     * Null until hasFailedTasks() runs and sets it to true or false.
     */
    Boolean hasFailedTasks;
    Long reqCVCDataId = null;
    ArrayList<Properties> additionalExeActions = null;
    /**
     * Stays null until executeWfTask finds a non-null groupUserMap entry in the task's input map.
     */
    HashMap<String, ArrayList<String>> groupUserMap = null;
    AdventNetResourceBundle rb = null;
    Integer reportSubcategory = null, reportCategory = null;
    String timeSummary;
    String startTime = "", finishTime = "";

    /**
     * True selects lookups keyed by reqMonitorTaskId; false selects lookups keyed by requestId.
     * Starts true, so unless it is cleared every lookup takes the request-monitor path rather than
     * the plain request path.
     */
    private boolean isReqMonitorFlow = true;
    /**
     * Checked before isCVCRequest and isReqMonitorFlow in the result methods, so when it is true
     * it wins even while the monitor flag is still true.
     */
    private boolean isACCTaskResultFlow = false;

    private boolean allowToModReqData = false;

    /**
     * Set only after the listener reports completion; it stays false if any earlier step throws.
     * Switches off the pre-execution report mapping and blocks isAllowToRunSuccessiveTask once
     * true.
     */
    protected boolean isExecuted = false;

    private Long requestId = 1L;

    /**
     * Compared with RESET_PASSWORD_REPORT_ID to decide whether password details are copied out
     * after execution.
     * Starts as the enable/disable user report id and changes only through setReportId.
     */
    private Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;

    /**
     * Upper bound on the number of columns getUserDetailsResultAttribList picks for the result
     * view.
     */
    public static final Integer VIEW_COLUMNS_COUNT = 4;
    /**
     * Output preserves this order; several branches change the FcOption objects held here, and
     * those changes outlast the call.
     */
    ArrayList<AdmpInput> inputList = new ArrayList<>();
    int LICENSELIST_TRIM_SIZE = 1;
    int OBJECTLIST_TRIM_SIZE = 4;
    private Boolean isDelayedTask = Boolean.FALSE;
    private Boolean isScheduleTask = Boolean.FALSE;

    //  Request Monitor related Methods
    //  This method is used for initializing WFTask with RequestMonitorTaskObjects.
    public void initAdmpTask(final Row r, final DataObject dataObject, final AdventNetResourceBundle arb)
    {
        // The bundle is kept for later localized text. Here it also labels the status and is
        // passed to each AdmpInput.
        this.rb = arb;
        Row actionRow;
        Row subCategoryRow;
        Row cvcDataSummaryRow;
        this.reqMonitorTaskSetId = (Long) r.get("REQ_MONITOR_TASKSET_ID");
        this.requestActionId = (Long) r.get("REQUEST_ACTION");
        this.reqMonitorTaskId = (Long) r.get("REQ_MONITOR_TASK_ID");
        // A null EXECUTION_FINISH_TIME leaves finishTime as the empty string, and
        // serializeToJsonObject emits that value as executedTime.
        this.setFinishTime((Long) r.get("EXECUTION_FINISH_TIME"));
        final String taskExecutionStatusMessage = (String) r.get("RESULT_STATUS");
        // Any non-empty RESULT_STATUS counts as executed. The time summary is then replaced by the
        // localized committed label.
        if (taskExecutionStatusMessage != null && !taskExecutionStatusMessage.equals("")) {
            this.setTimeSummary(arb.getString("admp.workflow.view_request.workflow_status.committed"));
            this.isExecuted = true;
        }

        try {
            // Reads the action definition for this task's REQUEST_ACTION from the same DataObject.
            // When no row matches, the name, category and listener fields keep their defaults.
            actionRow = dataObject.getRow("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), this.requestActionId, QueryConstants.EQUAL));
            if (actionRow != null) {
                this.reqActionName = (String) actionRow.get("WF_ACTION_NAME");
                final Integer subCategory = (Integer) actionRow.get("SUB_CATEGORY");
                subCategoryRow = dataObject.getRow("ADSMRequestSubCategory", new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL));
                this.subCategoryName = (String) subCategoryRow.get("SUB_CATEGORY_NAME");
                // SUB_CATEGORY is read a second time into reportSubcategory, which isCVCRequest
                // uses further down.
                this.reportSubcategory = (Integer) actionRow.get("SUB_CATEGORY");
                this.reportCategory = (Integer) actionRow.get("CATEGORY");
                this.listenerClassName = (String) actionRow.get("CLASS_NAME");
                this.actionId = (Long) actionRow.get("MGMT_ACTION_ID");
                // Runs only after both category fields are set from the action row.
                this.setReportId();
            }

            cvcDataSummaryRow = dataObject.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, QueryConstants.EQUAL));
            if (cvcDataSummaryRow != null) {
                // requestId is taken from the first ADSMRequestsToReqMonitorMap row in the
                // DataObject, not from this task's row. Until then it holds its default of 1L.
                this.requestId = (Long) dataObject.getFirstValue("ADSMRequestsToReqMonitorMap", "REQUEST_ID");
                this.reqCVCDataId = (Long) cvcDataSummaryRow.get("CVC_DATA_ID");
                // Called again now that requestId is set, and before isCVCRequest, which reads
                // this.reportId.
                this.setReportId();
                this.isCVCRequest = WorkFlowUtil.isCVCRequest(this.reportSubcategory, this.reportId);
                this.additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(this.requestId, true, arb);
            }

            Iterator it;
            final Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, QueryConstants.EQUAL);
            // Each input row linked to this task becomes one AdmpInput. Multi-valued inputs are
            // resolved from ReqMonitorTaskMultiInput using TASK_SINGLE_INPUT_ID.
            it = dataObject.getRows("ReqMonitorTaskInputDetails", criteria);

            Row row;
            while (it.hasNext()) {
                row = (Row) it.next();
                final AdmpInput input = new AdmpInput();
                input.init(row, dataObject, "ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID", arb);
                this.inputList.add(input);
            }

            // The ACC flag decides whether serializeToJsonObject emits the accessed count and
            // totalACCCountText. That text is fetched only when the flag is set.
            this.isACCTaskResultFlow = ACCUtil.isAccWFActionId(this.requestActionId);
            if (isACCTaskResultFlow) {
                totalACCCountText = ACCUtil.getACCActionText(this.requestActionId);
            }
        } catch (final Exception ex) {
            // Any failure is printed and swallowed, so the task keeps whatever fields were set
            // before the exception.
            ex.printStackTrace();
        }
    }

    public boolean isExecuted()
    {
        return this.isExecuted;
    }

    public void setStartTime(Long sTime)
    {
        if (sTime != null) {
            // A null time leaves startTime unchanged. Dates are formatted through DateTimeUtil for
            // CommonUtil.ADMIN_LOGIN_ID, not for the current user.
            startTime = DateTimeUtil.formatDate(sTime, CommonUtil.ADMIN_LOGIN_ID);
        }
    }

    public void setFinishTime(Long fTime)
    {
        if (fTime != null) {
            finishTime = DateTimeUtil.formatDate(fTime, CommonUtil.ADMIN_LOGIN_ID);
        }

    }

    public String getTimeSummary()
    {
        return this.timeSummary;
    }

    public void setTimeSummary(final String timeSummary)
    {
        this.timeSummary = timeSummary;
    }

    public void setRequestMode(final Long requestMode)
    {
        this.requestMode = requestMode;
    }
    
    public void setScheduleId(final Long scheduleId)
    {
        this.scheduleId = scheduleId;
    }

   /**
    * Sent unchanged as reqAccObjectStatusDetail, whether or not the task is in the ACC flow.
    */
   private HashMap<String, Integer> certificationObjCount = new HashMap<String, Integer>();

    private String domainName = "";
    private String totalACCCountText = "";
    /**
     * Compared with the access-certification request mode to decide whether action columns are
     * included; the default 0 applies when nothing assigns it.
     */
    private Long requestMode = 0L;
    /**
     * Evaluated once, when the object is created. Passwords are hidden when hiding is enabled or
     * saving is disabled. For example, hide=false and save=false gives true.
     * Computed once per instance: true when passwords are hidden or not saved, and then
     * PASSWORD_ACTION_ID inputs get masked values.
     */
    private boolean hidePassword = PasswordUtil.getHidePasswordValue() || !PasswordUtil.getSavePasswordValue();
    /**
     * Replaced only after a reset-password task whose input map holds a non-empty
     * guidvsPasswordDetails map.
     */
    public HashMap guidvsPasswordDetails = new HashMap<>();
    
    private Properties delayTaskProps = null;
    
    public void setCertificationObjCount(HashMap<String, Integer> certificationObjCount)
    {
        this.certificationObjCount = certificationObjCount;
    }

    public void setAndCheckIsScheduleTask(Long scheduleId)
    {
        // scheduleId must be non-null. Any non-zero value marks the task as scheduled, and the
        // flag is never reset to false here.
        if (!scheduleId.equals(0L)) {
            this.isScheduleTask = Boolean.TRUE;
        }
    }

     public void setAllowToModReqData(boolean allowToModReqData)
    {
        this.allowToModReqData = allowToModReqData;
    }

    public void initAdmpTask(final Long requestId)
    {
        Connection connection = null;
        RelationalAPI relAPI = null;
        DataSet dataSet = null;
        // Marks this task as coming from request details rather than from request-monitor rows.
        this.isReqMonitorFlow = false;
        this.requestId = requestId;
        try {
            relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            // Joins request details to their action details, the workflow action definition and
            // its subcategory, so one row carries both the ids and the display names.
            final SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestDetails));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(WFRuleConstants.ADSMRequestDetails, WorkFlow.ADSMRequestActionDetails, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
            query.addJoin(new Join(WorkFlow.ADSMRequestActionDetails, AutomationConstants.ADSMWorkFlowActions, new String[]{"REQUEST_ACTION"}, new String[]{"WF_ACTION_ID"}, 2));
            query.addJoin(new Join(AutomationConstants.ADSMWorkFlowActions, "ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"},1));
            
            final Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataSet = relAPI.executeQuery(query, connection);
            
            // If several action rows match, the last one wins. If none match, the fields keep
            // their defaults.
            while (dataSet.next()) {
                this.requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
                // reqMonitorTaskId is reused to hold RADetails_ID. initAdmpInputDetails keys its
                // lookup on this field, so this assignment must come before that call.
                this.reqMonitorTaskId = (Long) dataSet.getValue("RADetails_ID");
                this.reqActionName = (String) dataSet.getValue("WF_ACTION_NAME");
                this.subCategoryName = (String) dataSet.getValue("SUB_CATEGORY_NAME");
                this.reportSubcategory = (Integer) dataSet.getValue("SUB_CATEGORY");
                this.reportCategory = (Integer) dataSet.getValue("CATEGORY");
                this.listenerClassName = (String) dataSet.getValue("CLASS_NAME");
                this.actionId = (Long) dataSet.getValue("MGMT_ACTION_ID");
            }
            
            // requestMode must already be set through setRequestMode. With the default of 0L the
            // ACC check is skipped.
            if (this.requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
                this.isACCTaskResultFlow = ACCUtil.isAccWFActionId(this.requestActionId);
            }
            initAdmpInputDetails();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the connection is released even when the query
            // throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Loads the stored VARIABLE/VALUE pairs for the current reqMonitorTaskId as plain AdmpInput
     * entries. An empty result leaves inputList unchanged.
     */
    private void initAdmpInputDetails()
    {
        try {
            final Criteria criteria = new Criteria(Column.getColumn(WorkFlow.ADSMRequestActionInputs, "RADetails_ID"), this.reqMonitorTaskId, QueryConstants.EQUAL);
            final DataObject dObj = CommonUtil.getPersistence().get(WorkFlow.ADSMRequestActionInputs, criteria);
            if (!dObj.isEmpty()) {
                final Iterator it = dObj.getRows(WorkFlow.ADSMRequestActionInputs);
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final String inputName = (String) r.get("VARIABLE");
                    final String inputValue = (String) r.get("VALUE");
                    final AdmpInput admpInput = new AdmpInput(inputName, inputValue, false);
                    this.inputList.add(admpInput);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJsonObject() throws Exception
    {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("requestActionId", this.requestActionId);
        jsonObject.put("reqMonitorTaskId", this.reqMonitorTaskId);
        jsonObject.put("reqMonitorTaskSetId", this.reqMonitorTaskSetId);
        jsonObject.put("reqActionName", this.reqActionName);
        jsonObject.put("reqActionInputValue", this.reqActionInputValue);
        jsonObject.put("subCategoryName", this.subCategoryName);
        jsonObject.put("listenerClassName", this.listenerClassName);
        jsonObject.put("actionId", this.actionId);
        jsonObject.put("reportSubcategory", this.reportSubcategory);
        jsonObject.put("reportCategory", this.reportCategory);
        jsonObject.put("isExecuted", this.isExecuted);
        jsonObject.put("isAllowToModReqData", this.allowToModReqData);
        jsonObject.put("isAllowToRunSuccessiveTask", this.isAllowToRunSuccessiveTask());
        jsonObject.put("hidePassword", this.hidePassword);
        // A count set earlier is used as is. Otherwise getReqActionResultCount() supplies it at
        // serialization time.
        jsonObject.put("reqActionResultCount", (this.reqActionResultCount == null) ? this.getReqActionResultCount() : this.reqActionResultCount);

        // The ACC-only keys are added only when the ACC flag was set during init. Otherwise they
        // are absent, not null.
        if (this.isACCTaskResultFlow) {
            jsonObject.put("reqActionAccessedCount", this.reqActionAccessedCount);
            jsonObject.put("totalACCCountText", this.totalACCCountText);
        }

        jsonObject.put("reqAccObjectStatusDetail", this.certificationObjCount);

        // For an executed task a cached hasFailedTasks value is reused, or hasFailedTasks() is
        // called when it is null. A task that has not run always reports false.
        if (this.isExecuted) {
            jsonObject.put("hasFailedTasks", this.hasFailedTasks == null ? this.hasFailedTasks() : this.hasFailedTasks);
        }
        else {
            jsonObject.put("hasFailedTasks", false);
        }

        
        jsonObject.put("inputList", this.getAdmpInputJSONArray());
        // finishTime is already a formatted string, or the empty string when no finish time was
        // set.
        jsonObject.put("executedTime", this.finishTime);
        return jsonObject;
    }

    /*
     * Turns the inputs of one workflow request task into display JSON and runs the task through a
     * listener class loaded by name. The fields carry the request id, action id, monitor task id,
     * listener class, inputs and resource bundle that both main methods read. getAdmpInputJSONArray
     * chooses a JSON layout from requestActionId, and may relabel or mask FcOption objects inside
     * inputList while it does so. executeWfTask records start and finish times on the
     * ADSMReqMonitorTask row, waits for the listener to finish, then copies result data out of the
     * shared input map. getGroupUserMap, hasDelayedTask and getDelayedTaskProps only return those
     * results after executeWfTask has run.
     */

	/**
	 * Builds the input JSON by testing requestActionId in sequence; the first matching branch
	 * decides the layout, and uses the field rb for labels.
	 */
	public JSONArray getAdmpInputJSONArray() throws Exception {
		
		JSONArray admpInputArray = new JSONArray();
		
                // Folder permission requests are summarised as distinct folders, users and permissions
                if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID))
		{
			// Both lists are rebuilt from the store on every call rather than taken from
			// inputList.
			ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

			ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory, rb);

			ArrayList<String> folderStr = new ArrayList<>();
			ArrayList<String> usersStr = new ArrayList<>();
			ArrayList<String> permStr = new ArrayList<>();

			// contains() keeps each value once, in first-seen order; rows
			// (A,u1,R),(A,u2,R),(B,u1,W) give folders [A,B], users [u1,u2], permissions [R,W].
			for(Properties prop : resultList){
				String folderPath = (String)prop.get("FOLDER_PATH");
				String accountName = (String)prop.get("ACCOUNT_NAME");
				String accesssMask = (String)prop.get("ACCESS_MASK");

				if(!folderStr.contains(folderPath)){
					folderStr.add(folderPath);
				}

				if(!usersStr.contains(accountName)){
					usersStr.add(accountName);
				}

				if(!permStr.contains(accesssMask)){
					permStr.add(accesssMask);
				}
			}

			JSONObject admpInput = new JSONObject();
			admpInput.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
			admpInput.put("folderStr",FcJSONUtility.listToJSONArray(folderStr));
			admpInput.put("usersStr",FcJSONUtility.listToJSONArray(usersStr));
			admpInput.put("permStr",FcJSONUtility.listToJSONArray(permStr));

			admpInputArray.put(admpInput);
		}
		else if(WorkFlowUtil.getAddToGroupActionIdsList().contains(requestActionId))
		{
			// Each input becomes one element, then a last object holding only
			// additionalExeActions, so the final element has a different shape from the others.
			for(AdmpInput admpInput :inputList){
				admpInputArray.put(admpInput.serializeToJsonObject());
			}

			ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

			JSONObject admpInputJson = new JSONObject();
			admpInputJson.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
			admpInputArray.put(admpInputJson);
		}
		else if((requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0)){
		
		
			for(AdmpInput admpInput :inputList){
				admpInputArray.put(admpInput.serializeToJsonObject());
			}
			
			// Scheduled tasks leave out the trailing additionalExeActions object.
			if(!isScheduleTask){
				ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

				JSONObject admpInputJson = new JSONObject();
				admpInputJson.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
				admpInputArray.put(admpInputJson);
			}
		}
		else if(!((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0)||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0)||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0) ||	
			(requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)==0)))
		{
			// One inputs object is shared across all AdmpInputs, so each pass overwrites
			// toUpdateAttrib and searchCriteria and only the last input's values remain; the three
			// strings persist between passes when an input lacks a label.
			if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0){
				String attribString = "";
				String customAttribString = "";
				String searchQueryAttrbString = "";
				JSONObject inputs = new JSONObject();
				for(AdmpInput admpInput :inputList){

					ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();

					for(FcOption fcoption : multiInputDetailsMap){
						if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
							attribString = fcoption.getValue();
						}
						if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
							customAttribString = fcoption.getValue();
						}
						if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues")){
							searchQueryAttrbString = fcoption.getValue();
						}
					}

					String[] attribArray = attribString.split(";");

					ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");
					// Custom attribute names are added as given, without the ATTRIB_LDAP_NAME
					// mapping.
					if(!customAttribString.equals("")){
						String[] customAttribArray = customAttribString.split(";");
						for(String customAttribName : customAttribArray){
							validSelectedAttribList.add(customAttribName);
						}
					}

					JSONArray toUpdateAttribString = FcJSONUtility.listToJSONArray(validSelectedAttribList);
					inputs.put("toUpdateAttrib",toUpdateAttribString);
					attribArray = searchQueryAttrbString.split(";");

					validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");

					// For attributes [sn, title] this yields "(objectType=user) and
					// (objectCategory=user) and ( (sn=%sn%) and (title=%title%) )"; an empty list
					// adds no bracketed group.
					StringBuilder searchString = new StringBuilder("(objectType=user) and (objectCategory=user)");
					int index = 0;
					for(String attribName : validSelectedAttribList){
						if(index == 0){
							searchString.append(" and ( ");
						}else{
							searchString.append(" and ");
						}
						searchString.append("("+attribName+"="+"%"+attribName+"%"+")");
						index++;
					}
					if(index > 0){
						searchString.append(" )");
					}
					inputs.put("searchCriteria",searchString);
				}

				// Added even when inputList is empty, so the array always holds this one object.
				inputs.put("isMultiple",true);
				admpInputArray.put(inputs);
			}
			else if((requestActionId.equals(WorkFlowUtil.PASSWORD_ACTION_ID))&&(hidePassword))
			{
				for(AdmpInput admpInput :inputList){
					JSONObject admpInputObj = admpInput.serializeToJsonObject();
					JSONArray multipleInput = new JSONArray();
					for(FcOption fcOption : admpInput.getMultipleInput()){
						if(fcOption.getLabel().equalsIgnoreCase("password")){
							// setValue changes the FcOption inside inputList, so the masked value
							// stays in the AdmpInput after this call.
							fcOption.setValue(CommonUtil.getMaskValue());
						}
						multipleInput.put(fcOption.serializeToJSONObject());
					}
					// Replaces the multipleInput that serializeToJsonObject produced before
					// masking.
					admpInputObj.put("multipleInput",multipleInput);
					admpInputArray.put(admpInputObj);
				}
			}
			else if( !((requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID) == 0))){
				// Each AdmpInput adds an entry per permissionDetails option, then one object
				// listing the labels of its other options; the whole set goes in as one nested
				// array element.
				if(ACCConstants.ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId) || ACCConstants.O365_ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId)){
					JSONArray inputArr = new JSONArray();
					for(AdmpInput admpInput :inputList){
						JSONObject mailboxInput = new JSONObject();
						for(FcOption fcOption : admpInput.getMultipleInput()){
							if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())){
								JSONObject permissionDetails = new JSONObject(fcOption.getValue());
								JSONObject permissionInput = new JSONObject();
								permissionInput.put("label",rb.getString("admp.ad_explorer.view_props.heading.mailbox_rights"));
								// "Full,Read" becomes the array ["Full","Read"].
								permissionInput.put("value", permissionDetails.getString("permissionString").split(","));
								inputArr.put(permissionInput);
							}else{
								// optJSONArray returns null until the first mailbox label is
								// stored, so the first pass creates the array and later passes
								// extend it.
								JSONArray mailboxArr = Optional.ofNullable(mailboxInput.optJSONArray("value")).orElseGet(JSONArray::new);
								mailboxArr.put(fcOption.getLabel());
								mailboxInput.put("label", rb.getString("admp.workflow.createrequest.selected_mailboxes"));
								mailboxInput.put("value", mailboxArr);
							}
						}
						inputArr.put(mailboxInput);
					}	
					admpInputArray.put(inputArr);
				}
				else if((requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) == 0)){
					JSONArray inputArr = new JSONArray();
					for(AdmpInput admpInput :inputList){
						JSONObject roleInput = new JSONObject();
						for(FcOption fcOption : admpInput.getMultipleInput()){
							if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")){
								JSONObject assignmentDetails = new JSONObject(fcOption.getValue());
								JSONObject assignmentInput = new JSONObject();
								assignmentInput.put("label",rb.getString("admp.auto.acc.m365_role_assignment_type"));	
								String type = assignmentDetails.getString("roleAssignmentType");
								Map<String, String> assignmentType = new HashMap<>();
								assignmentType.put("all", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
								assignmentType.put("eligible", rb.getString("admp.auto.acc.m365_role.eligible_only"));
								assignmentType.put("active", rb.getString("admp.auto.acc.m365_role.active_only"));
								// A roleAssignmentType other than all, eligible or active makes
								// get() return null, and the split then throws.
								assignmentInput.put("value", assignmentType.get(type).split(","));
								inputArr.put(assignmentInput);
							}else{
							JSONArray roleArr = Optional.ofNullable(roleInput.optJSONArray("value")).orElseGet(JSONArray::new);
							roleArr.put(fcOption.getLabel());
							roleInput.put("label", rb.getString("admp.auto.acc.acc_history.o365_roles"));
							roleInput.put("value", roleArr);
							}
						}
						inputArr.put(roleInput);
					}	
					admpInputArray.put(inputArr);
				}
				else if ((requestActionId.compareTo(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID) == 0)) {
					for(AdmpInput admpInput :inputList){
						JSONObject inputObj = admpInput.serializeToJsonObject();
						inputObj.put("label",rb.getString("admp.workflow.createrequest.selected_channels"));
						admpInputArray.put(inputObj);
					}
				}
				else if ((requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) == 0)) {
					for(AdmpInput admpInput :inputList){
						JSONObject inputObj = admpInput.serializeToJsonObject();
						inputObj.put("label",rb.getString("admp.auto.acc.acc_history.o365_apps"));
						admpInputArray.put(inputObj);
					}
				}
				else if((requestActionId.compareTo(Long.valueOf(6001L)) == 0)) {
					for(AdmpInput admpInput :inputList){
						if(admpInput.getName().equalsIgnoreCase("orchestration")) {
							ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
							IMDataTemplate orchestrationTemplate = null;
							if(fcOption.size() == 1){
								orchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
								if(orchestrationTemplate.getTemplateName() != null){
									fcOption.get(0).setLabel(rb.getString(orchestrationTemplate.getTemplateName()));
									admpInput.setMultipleInput(fcOption);
								}
								else{
									fcOption.get(0).setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
									admpInput.setMultipleInput(fcOption);
								}
							}
							else {
								for(FcOption fcOption1 : fcOption){
									if(fcOption1.getLabel().equalsIgnoreCase("orchestration_template_id")){
										orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption1.getValue()));
										if(orchestrationTemplate.getTemplateName() != null){
											fcOption1.setLabel(rb.getString(orchestrationTemplate.getTemplateName()));
											admpInput.setMultipleInput(fcOption);
										}
										else{
											fcOption1.setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
											admpInput.setMultipleInput(fcOption);
										}
									}
								}
							}
						}
						admpInputArray.put(admpInput.serializeToJsonObject());
					}	
				}
				else if((requestActionId.compareTo(Long.valueOf(6002L)) == 0)) {
					for(AdmpInput admpInput :inputList){
						if(admpInput.getName().equalsIgnoreCase("webhook")) {
							ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
							String webhookName = OrchestrationAdminAuditHandler.getWebhookName(admpInput.getMultipleInput().get(0).getValue().toString());
							if(!webhookName.equals("")){
								fcOption.get(0).setLabel(webhookName);
								admpInput.setMultipleInput(fcOption);
							}
							else{
								fcOption.get(0).setValue("0");
								admpInput.setMultipleInput(fcOption);
							}
						}
						admpInputArray.put(admpInput.serializeToJsonObject());
					}	
				}
				else{
					for(AdmpInput admpInput :inputList){
						admpInputArray.put(admpInput.serializeToJsonObject());
					}
				}
			}
			else
			{
				// Same grouping as the mailbox branch, but labelled as folders and permissions.
				JSONArray inputArr = new JSONArray();
				for(AdmpInput admpInput :inputList){
					JSONObject folderInput = new JSONObject();
					for(FcOption fcOption : admpInput.getMultipleInput()){
						if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())){
							JSONObject permissionDetails = new JSONObject(fcOption.getValue());
							JSONObject permissionInput = new JSONObject();
							permissionInput.put("label",rb.getString("admp.common.attrib_disp_name.permissions"));
							permissionInput.put("value", permissionDetails.getString("permissionString").split(","));
							inputArr.put(permissionInput);
						}else{
							JSONArray folderArr = Optional.ofNullable(folderInput.optJSONArray("value")).orElseGet(JSONArray::new);
							folderArr.put(fcOption.getLabel());
							folderInput.put("label", rb.getString("admp.workflow.view_request.input_details.folders"));
							folderInput.put("value", folderArr);
						}
					}
					inputArr.put(folderInput);
				}	
				admpInputArray.put(inputArr);
			}
		}
		else
		{
			// Create and modify actions produce one object holding the creation-details map and
			// every serialized input.
			HashMap resultMap = getRequestUserCreationDetails();
			JSONObject resultInput = new JSONObject();
			resultInput.put("resultMap",FcJSONUtility.mapToJSONObject(resultMap));
			JSONArray resultInputArray = new JSONArray();
			for(AdmpInput admpInput  : inputList){
				resultInputArray.put(admpInput.serializeToJsonObject());
			}
			resultInput.put("resultInputArray",resultInputArray);
			admpInputArray.put(resultInput);
		}

		
		return admpInputArray;
	}

	/**
	 * Passes null for moduleName and authTokenUsed.
	 */
	public String executeWfTask(Long loginId,DataObject updateTaskDetailsDO,AdventNetResourceBundle rb) throws Exception
	{
		return executeWfTask(loginId,updateTaskDetailsDO,rb,null,null);
	}

	/**
	 * Returns the localized commit status; if any step throws, the exception and task JSON are
	 * printed and an empty string is returned. The rb parameter, not the field, localizes the
	 * status.
	 */
	public String executeWfTask(Long loginId,DataObject updateTaskDetailsDO,AdventNetResourceBundle rb, String moduleName, String authTokenUsed) throws Exception
	{
		String statusMessage = "";

		try
		{
			String listenerClassName = getListenerClassName();

			Long reqMonitorTaskId = getReqMonitorTaskId();

			HashMap inputDetails = getTaskInputDetailsMap();

			Row updateTaskRow = updateTaskDetailsDO.getRow("ADSMReqMonitorTask",new Criteria(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"),reqMonitorTaskId, QueryConstants.EQUAL));

			// The start time is persisted before the listener runs, so the row shows a start even
			// if the listener later fails.
			Long executionTime = System.currentTimeMillis();
			updateTaskRow.set("EXECUTION_START_TIME", executionTime);

			updateTaskDetailsDO.updateRow(updateTaskRow);
			CommonUtil.getPersistence().update(updateTaskDetailsDO);

			System.out.println("Going to execute the task for the requestId "+requestId+". Task input details : "+inputDetails+" and reqMonitoid "+reqMonitorTaskId);

			// A class that is not a CommitListener throws ClassCastException, which the catch
			// below turns into an empty status.
			Class listnerClass 	= Class.forName(listenerClassName);

			CommitListener commitListener = (CommitListener)listnerClass.newInstance();

			// The listener gets the same inputDetails map that is read afterwards for
			// guidvsPasswordDetails, groupUserMap, hasDelayedTask and delayTaskProps; the loop
			// below polls isCompleted every 10 ms.
			commitListener.commitReqMonitorFollowRequestTask(requestId,reqMonitorTaskId,loginId,inputDetails,rb,moduleName,authTokenUsed);

			// Wait for the listener to finish the task
			while(commitListener.isCompleted()==false)
				Thread.sleep(10);

			if((reportId.equals(ReportsUtil.RESET_PASSWORD_REPORT_ID))&&(inputDetails.containsKey("guidvsPasswordDetails"))&&(!((HashMap)inputDetails.get("guidvsPasswordDetails")).isEmpty()))
				guidvsPasswordDetails = (HashMap)inputDetails.get("guidvsPasswordDetails");

			isExecuted = true;
			
			// Records the start time captured earlier, not the finish time.
			AutomationSingleNotify.updateExecutionTime(reqMonitorTaskId,executionTime);

			// getCommitStatus supplies a resource key, which is turned into display text here.
			statusMessage = rb.getString(commitListener.getCommitStatus());
			updateTaskRow.set("RESULT_STATUS",statusMessage);


			updateTaskRow.set("EXECUTION_FINISH_TIME",System.currentTimeMillis());


			// Only updates updateTaskDetailsDO; no persistence update follows in this method,
			// unlike the start time above.
			updateTaskDetailsDO.updateRow(updateTaskRow);

			if(inputDetails.get("groupUserMap")!= null)
				groupUserMap = (HashMap)inputDetails.get("groupUserMap");

			// The key's presence alone marks the task delayed, whatever value it holds.
			if(inputDetails.containsKey("hasDelayedTask")){
				isDelayedTask = Boolean.TRUE;
				delayTaskProps = (Properties)inputDetails.get("delayTaskProps");
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Serializes the task's own state so the log shows which task failed.
			System.out.println("Exeption occurred while executing the task. TaskDetails JSON : "+serializeToJsonObject().toString());
		}

		return statusMessage;
	}

	public void setRequestId(Long requestId){

		this.requestId = requestId;
	}

	public void setDomainName(String domainName) {

		this.domainName = domainName;
	}

	public String getDomainName() {

		return domainName;
	}

	public HashMap getGroupUserMap() {

		return groupUserMap;
	}

	/**
	 * False until executeWfTask sees hasDelayedTask in the input map.
	 */
	public boolean hasDelayedTask() {

		return isDelayedTask;
	}

	/**
	 * Null unless executeWfTask marked the task delayed.
	 */
	public Properties getDelayedTaskProps() {

		return delayTaskProps;
	}


  
  public HashMap setActionInputValue(AdventNetResourceBundle rb){
    StringBuilder actionInputValue = new StringBuilder();
    StringBuilder actionInputDisplayValue = new StringBuilder();
    
    boolean flag = false;
    HashMap inputValuesMap = new HashMap();
   
    ArrayList<String> modifyGroupNameList = new ArrayList<>();
    boolean isRemoveFromGroup = false;
    boolean isRemoveAllLicences = false;
    String o365Licenses = null;
    
    for(int index = 0; index < WorkFlowUtil.MOVE_OBJECT_ACTION_IDS.length; index++ ) {
        if(requestActionId.equals(WorkFlowUtil.MOVE_OBJECT_ACTION_IDS[index]) && !flag){
    
            for(AdmpInput admpInput : inputList){
                if(admpInput.getIsMultiple()){
                    ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                    for(FcOption fcOPtion : multiInputDetailsMap){
                        if(fcOPtion.getLabel().equals("Container")){
                            actionInputValue.append("<span class=\"flLeft blacktxtbold\">");
                            actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                            actionInputValue.append("<span class=\"flLeft blacktxt\" id=\"ouSelection\">");
                            actionInputValue.append(EscapeUtil.htmlEscape(fcOPtion.getValue()));
                            actionInputValue.append("</span>");
                            
                            actionInputDisplayValue.append(fcOPtion.getValue());

                            flag = true;
                        }
                    }
                }else{
                    if(admpInput.getName().equals("Container")){
                        actionInputValue.append("<span class=\"blacktxtbold\">");
                        actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                        actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));
                        
                        actionInputDisplayValue.append(admpInput.getValue());
                     
                        flag = true;
                    }
                }
            }
        }
    }
    
    if(!flag){
        
        /* for Add NTFS Folder Permission the folders, users, permissions and revert duration are read from the request details */
        if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)){
            ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
            ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId,reqMonitorTaskId,reportSubcategory,rb);
            
            ArrayList<String> folderStr = new ArrayList<>();
            ArrayList<String> usersStr = new ArrayList<>();
            ArrayList<String> permStr = new ArrayList<>();
            for(Properties prop : resultList) {
                String folderPath = (String)prop.get("FOLDER_PATH");
                String accountName = (String)prop.get("ACCOUNT_NAME");
                String accesssMask = (String)prop.get("ACCESS_MASK");
                
                if(!folderStr.contains(folderPath)) {
                    folderStr.add(folderPath);
                }
                if(!usersStr.contains(accountName)) { 
                    usersStr.add(accountName);
                }
                if(!permStr.contains(accesssMask)) {
                    permStr.add(accesssMask);
                }
            }
            String revertDuration = getRevertDuration(additionalExeActions, rb);
            
            actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.folders") + " : ");
            actionInputDisplayValue.append(folderStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.users") + " : ");
            actionInputDisplayValue.append(usersStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.permissions") + " : ");
            actionInputDisplayValue.append(permStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes") + " : ");
            actionInputDisplayValue.append(revertDuration);
            
        }
        
        //Formatting InputDetails
        
        for(AdmpInput admpInput : inputList){
            //For create and modify requests show the template and container used
            if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 ||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0){
                HashMap resultMap = getRequestUserCreationDetails();
        
                actionInputValue.append("<span class=\"blacktxtbold\">");
                actionInputValue.append(rb.getString("admp.workflow.requests.text.template") + " : </span>");
                String templateName = (String) resultMap.get("TEMPLATE_NAME");
                if(templateName == null){
                    templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");
                }else{
                    templateName = rb.getString(templateName);
                }
                actionInputValue.append(templateName);
                
                actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template") + " : ");
                actionInputDisplayValue.append(templateName);
                actionInputValue.append(".\n");
                
                actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                String containerName = (String) resultMap.get("CONTAINER_NAME");
                if(containerName == null){
                    containerName = "-";
                }
                actionInputValue.append(EscapeUtil.htmlEscape(containerName));
                
                actionInputDisplayValue.append("\n"+rb.getString("admp.workflow.requests.text.container") + " : ");
                actionInputDisplayValue.append(containerName);
    
                break;
            }else if(admpInput.getIsMultiple()){
                ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0){
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("Password") && !fcOption.getValue().equals("")){
                            String pwd = fcOption.getValue();
                            if(hidePassword){
                                pwd = CommonUtil.getMaskValue();
                            }
                            pwd = EscapeUtil.htmlEscape(pwd);
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.common.attrib_disp_name.password") + " : "+pwd+"</div>");
                            
                            actionInputDisplayValue.append(fcOption.getLabel() + " : "+pwd);
                            actionInputDisplayValue.append("\n");
                            
                        }else if(fcOption.getLabel().equalsIgnoreCase("PasswordType")){
                            if(fcOption.getValue().equals("generatePassword")){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected"));
                            }
                        }else if(fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon"));
                                
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon"));
                            }
                            actionInputDisplayValue.append("\n");
                        }else if(fcOption.getLabel().equalsIgnoreCase("CantChangePwd")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_cant_change_password")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_cant_change_password"));
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_can_change_password")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_can_change_password"));
                            }
                            actionInputDisplayValue.append("\n");
                        }else if(fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_never_expires")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_never_expires"));
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_will_expires")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_will_expires"));
                            }
                        }
                    }
                    actionInputValue.append("<div class=\"clearboth\"></div>");
                }else if(requestActionId.compareTo(WorkFlowUtil.DELETE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.DISABLE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0){
                    String value = "";
                    int configId = 0;
                    String dataSourceType = "";
                    String reports = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("dbConfigId") && !fcOption.getValue().isEmpty()){
                            configId = Integer.parseInt(fcOption.getValue());
                        }else if(fcOption.getLabel().equalsIgnoreCase("dataSourceType") && !fcOption.getValue().isEmpty()){
                            dataSourceType = fcOption.getValue().toString();
                        }else if(fcOption.getLabel().equalsIgnoreCase("addReportObjs")){
                            reports = fcOption.getValue();
                        }
                    }
                    if(configId != 0){
                        try{
                            // the data source class is looked up by name to read the configuration name
                            Class<?> className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
                            String appendString = rb.getString("admp.admin.db_integration.external_db");
                            if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.workday_config");
                            }else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.zpeople_config");
                            }else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.ultipro_config");
                            }else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.ultipro_config");
                            }else if(dataSourceType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.integrated_csv_config");
                            }
                            Method getConfigDetailsMethod = className.getMethod("getConfigDetails", int.class);
                            value = value + "\"" + (String) ((Hashtable) getConfigDetailsMethod.invoke(null, Integer.valueOf(configId))).get("CONFIG_NAME") + "\" " + appendString;
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(!reports.isEmpty()){
                        if(!value.isEmpty()){
                            value = value + ", ";
                        }
                        value = value + "\"" + reports + "\" " + rb.getString("reports.main.title");
                    }
                    if(value.trim().isEmpty()){
                        value = rb.getString("reports.report_tree_component.reports");
                    }
                    if(requestMode.longValue() == 1L){
                        actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.auto.user.delete.request.details.data_source") + " : " + EscapeUtil.htmlEscape(value) + "</div>");
                        actionInputDisplayValue.append(rb.getString("admp.auto.user.delete.request.details.data_source") + " : " + value);
                        actionInputDisplayValue.append("\n");
                    }
                    ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
                    String revertDuration = getRevertDuration(additionalExeActions, rb);
                    if(!revertDuration.equals("")){
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes")+ " : ");
                        actionInputDisplayValue.append(revertDuration);
                    }
                } else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0){
                    actionInputValue.append("<span class=\"blacktxtbold\">");
                    actionInputValue.append(rb.getString("admp.auto.create_auto.text.attrib_tobe_updated") + " : </span>");
                    
                    String attribString = "";
                    String customAttribString ="";
                    for(FcOption fcoption : multiInputDetailsMap){
                        if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
                            attribString = fcoption.getValue();
                        }
                        if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
                            customAttribString = fcoption.getValue();
                        }
                    }
                    String[] attribArray = attribString.split(";");
                    ArrayList<String> validSelectedAttribList = new ArrayList<>();
    		    if(!attribArray[0].isEmpty()){
                        validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");
    		    }
                    if(!customAttribString.equals("")) {
                        String[] customAttribArray = customAttribString.split(";");
                        for(String customAttribName : customAttribArray) {
                            validSelectedAttribList.add(EscapeUtil.htmlEscape(customAttribName));
                        }
                    }
                    String toUpdateAttribString = StrUtil.getStringWithSpace(validSelectedAttribList);
                    
                    actionInputValue.append(toUpdateAttribString);
                }else if(requestActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0){
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(!fcOption.getValue().equals("")){
                            String text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
                            if(fcOption.getValue().equalsIgnoreCase("disconnect")){
                                text = rb.getString("admp.workflow.view_request.text.disconnect_mailbox");
                            }else if(fcOption.getValue().equalsIgnoreCase("delete")){
                                text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
                            }
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+text+"</div>");

                            actionInputDisplayValue.append(text);
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MOVE_FOLDER_ACTION_ID) == 0){
                    String val = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(!fcOption.getValue().equals("")){
                            String text = fcOption.getLabel();
                            if(text.equalsIgnoreCase("retain")){
                                if(fcOption.getValue().equalsIgnoreCase("true")){
                                    val = val + " "+rb.getString("admp.mgmt.user_mgmt.move_homefolders.input.retain_copy");
                                }
                            }else{
                                val = val + EscapeUtil.htmlEscape(fcOption.getValue());
                            }
                        }
                    }
                    actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+val+"</div>");
                    
                    actionInputDisplayValue.append(val);
                } else if(requestActionId.compareTo(WorkFlowUtil.CREATE_MAILBOX_ACTION_ID) == 0){
                    String[] concateMsg = {"admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name", "admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server", "admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("mailFormat")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[0]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name") + "   : " + val);
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("serverName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[1]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.heading_exchange_server") + " :" + val);
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("mailBoxStore")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[2]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_template.input_mailbox_store") + "      : " + val);
                            actionInputDisplayValue.append("\n");
                        }

                    }
                }else if (requestActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.O365_AUTO_REPLY_ID) == 0){
                    String[] concateMsg = {"jsp.UserManagement.UserAdmin.auto_reply", "admp.mgmt.user_automation.auto_reply.outside_msg_enabled","admp.mgmt.user_automation.auto_reply.inputs.scheduled_reply"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("IsSendAutoReply")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            String valStr = "";
                            if(val.equalsIgnoreCase("send")){
                                valStr = rb.getString("admp.common.button.send");
                            }else if(val.equalsIgnoreCase("dontSend")){
                                valStr = rb.getString("admp.common.button.dont_send");
                            }
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[0]) + " : " + valStr + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + "   : " + val);  
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("IsSendOutsideMsg")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[1]) + " : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " :" + val);  
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("IsAutoReplyTimeBased")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[2]) + " : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[2]) + "      : " + val); 
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("IsSendExcludeSenders")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts")+" : ");
                            if(val.equalsIgnoreCase("true")){
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.yes"));
                            }else{
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.no"));
                            }
                            actionInputDisplayValue.append("\n"); 
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
                    String[] concateMsg = {"admp.workflow.createrequest.manage_photos_select_format", "admp.workflow.createrequest.manage_photos_select_attribute"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("format")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[0]) + "</b> " + val + "</div>");
                        } else if (label.equalsIgnoreCase("attributeName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[1]) + "</b> " + val + "</div>");
                        }
                    }
                    actionInputDisplayValue.append(val);
                }else if(requestActionId.compareTo(Long.valueOf(6001L)) == 0){
                    String label = "";
                    if(multiInputDetailsMap.size() == 1) {
                        for(FcOption fcOption : multiInputDetailsMap){
                            IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption.getValue().toString()));
                            label = EscapeUtil.htmlEscape(rb.getString(orchestrationTemplate.getTemplateName()));
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.orchestration_template") + "</b> "+label+"</div>");

                            actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.orchestration_template")+ " : " + label);
                        }
                    }else {
                        for(FcOption fcOption : multiInputDetailsMap){
                            if(fcOption.getLabel().equalsIgnoreCase("orchestration_template_id")) {
                                IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption.getValue().toString()));
                                label = EscapeUtil.htmlEscape(rb.getString(orchestrationTemplate.getTemplateName()));
                                actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.orchestration_template") + "</b> "+label+"</div>");
                                actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.orchestration_template")+ " : " + label);
                            }
                        }  
                       
                    }
                }else if(requestActionId.compareTo(Long.valueOf(6002L)) == 0){
                    String label = "";
                    FcOption fcOption = multiInputDetailsMap.get(0);
                    String webhookName = OrchestrationAdminAuditHandler.getWebhookName(fcOption.getValue().toString());
                    label = EscapeUtil.htmlEscape(webhookName);
                    if(label.equals("")){
                        fcOption.setValue("0");
                    }
                    actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template_name") + "</b> "+label+"</div>");

                    actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template_name")+ " : " + label);
                    
                }else if(requestActionId.equals(WorkFlowUtil.REMOVE_O365_LICENSES_ID) || requestActionId.equals(WorkFlowUtil.ASSIGN_O365_LICENSES_ID)){
                  
                    for(FcOption fcoption : multiInputDetailsMap){
                        if(fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")){
                            o365Licenses = fcoption.getValue();
                        }
                        else if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")){
                            isRemoveAllLicences = Boolean.valueOf(fcoption.getValue());
                        }
                    }
                    if(isRemoveAllLicences){
                        actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));
                    actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));
                    } else{
                        try {
                            
                        ArrayList<String> licenseList = new ArrayList<>();
                        JSONObject inputJsonObj = new JSONObject(o365Licenses);
                        JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");
                        for(int i = 0; i < licArray.length(); i++){
                            JSONObject licJson = licArray.getJSONObject(i);
                            if(licJson.getBoolean("IS_SELECTED")){
                                licenseList.add(licJson.getString("ACCOUNT_SKU_DISP_VAL"));
                            }
                        } 
                        actionInputValue.append(StrUtil.getStringFromList(licenseList, LICENSELIST_TRIM_SIZE));
                        actionInputDisplayValue.append(StrUtil.getSemicolonSepString(licenseList));
                        if(licenseList.size() > LICENSELIST_TRIM_SIZE)
                        {
                            actionInputValue.append(" ...");
                        }
                            
                        } catch (Exception e) {
                        e.printStackTrace();
                    }
                    } 
                }
                else if(requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID) || requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID)){
                  
                    ArrayList<String> attribssp = new ArrayList<>(); 
                    for(FcOption fcOption : multiInputDetailsMap){
                        attribssp.add(fcOption.getLabel());
                    }
                    actionInputValue.append(StrUtil.getSemicommaSepString(attribssp));
                    actionInputDisplayValue.append(StrUtil.getSemicommaSepString(attribssp));
                }
                else if(requestActionId.equals(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID)){
                    String type = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("type")){
                            type = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("value")){
                            String value = fcOption.getValue();
                            if(type.equalsIgnoreCase("NDays")){
                                HashMap<String,String> map = new HashMap<>();
                                map.put("-1", "admp.mgmt.user_mgmt.enab_dis_users.input.never");
                                map.put("0", "admp.common.matching_criteria.today");
                                map.put("1", "admp.common.matching_criteria.tomorrow");
                                map.put("7", "admp.common.matching_criteria.next_7_days");
                                map.put("30", "admp.common.matching_criteria.next_30_days");
                                if(map.containsKey(value)){
                                    actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.account_expiry_time") + " : " + rb.getString(map.get(value)));
                                }else{
                                    actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.next_no_of_days") + ": " +value + " "+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days"));
                                }
                                
                            }else{
                                actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.custom_date_with_time")+ " : " + value);
                            }
                            
                        }
                    }
                }
                
                else if(requestActionId.equals(WorkFlowUtil.ENABLE_LITIGATION_HOLD_ID)){
                    String[] concateMsg = {"admp.report.o365.lit_hold_owner", "admp.report.o365.lit_hold_duration"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("litigationHoldOwnerName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("litigationHoldDuration")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }else if(requestActionId.equals(WorkFlowUtil.ENABLE_LYNC_ACTION_ID)){
                    String[] concateMsg = {"admp.deleg.hdt_deleg.cre_role.action_name.lync_server", "admp.admin.custom_settgs.naming_formt.text.sip_format"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("lyncServerName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("sipFormat")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if (requestActionId.equals(WorkFlowUtil.DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID)) {
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("disableRemoteMailbox")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            if(Boolean.valueOf(val)) {
                               actionInputDisplayValue
                                .append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common") + " : " +Boolean.valueOf(true) );
                            }else {
                               actionInputDisplayValue
                               .append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common") + " : " +Boolean.valueOf(true) );
                            }
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("archiveMailbox")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if(requestActionId.equals(WorkFlowUtil.M365_MAIL_FORWARDING_ACTION_ID)){
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("forwardToOption")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_to_option") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("forwardAddressName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("deliverToMailboxAndForward")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if (Arrays.asList(WorkFlowUtil.SET_FOLDER_PERMISSIONS_IDS).contains(requestActionId) || Arrays.asList(WorkFlowUtil.REMOVE_FOLDER_PERMISSIONS_IDS).contains(requestActionId)) {
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.contains("permission_")) {
                            JSONObject trustee = new JSONObject(fcOption.getValue());
                            String aceType = trustee.getString("aceTypeId");
                            if(aceType.equalsIgnoreCase("0")) {
                                aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
                            } else {
                                aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
                            }
                            String folderStr = trustee.get("selectedFolders").toString();
                            JSONObject folderJson = new JSONObject(folderStr);
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders") + " : ");
                            actionInputDisplayValue.append(folderJson.keySet());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_applies_to") + " : ");
                            actionInputDisplayValue.append(trustee.get("appliesToString").toString());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : ");
                            actionInputDisplayValue.append(trustee.get("permissionString").toString());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
                            actionInputDisplayValue.append(aceType);
                            actionInputDisplayValue.append(".\n");
                        }
                    }
                }
                else if( requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0){
                    if(admpInput.getValue().equalsIgnoreCase("1") || (admpInput.getMultipleInput().size() > 0 && admpInput.getMultipleInput().get(0).getValue().equalsIgnoreCase("1"))){
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));
                    }else{
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
                        
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));
                    }
                } else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PROTOCOLS) == 0) {
                       ArrayList<String> enabledProtocols = new ArrayList<>();
                       ArrayList<String> disabledProtocols = new ArrayList<>();
                       for(FcOption protocols : multiInputDetailsMap){
                           if(protocols.getIsSelected() && !protocols.getLabel().equalsIgnoreCase("addReportObjs") && !protocols.getLabel().equalsIgnoreCase("dataSourceType")) {
                               if(protocols.getValue().equalsIgnoreCase("1")) {
                                   enabledProtocols.add(protocols.getLabel());
                               }else if(protocols.getValue().equalsIgnoreCase("0")){ 
                                   disabledProtocols.add(protocols.getLabel());
                               }
                           }
                       }
                       if(!enabledProtocols.isEmpty()){
                           actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.enabled_protocols")+enabledProtocols.toString().replace("[", "").replace("]", ""));
                           actionInputDisplayValue.append(".\n");
                       }
                       if(!disabledProtocols.isEmpty()){
                           actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.disabled_protocols")+disabledProtocols.toString().replace("[", "").replace("]", ""));
                           actionInputDisplayValue.append(".\n");
                       }
                } else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_DELEGATION) == 0) {
                    
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(!(label.contains("addReportObjs") || label.contains("dataSourceType") || label.contains("isAddCurrentRecords") || label.contains("integAdvncCriteriaId") || label.contains("dbConfigId")) ) {
                            JSONArray inputList = new JSONArray(fcOption.getValue());
                            JSONObject grpObj = inputList.getJSONObject(0);
                            JSONObject userObj = inputList.getJSONObject(1);
                            actionInputDisplayValue.append(label+" - ");
                            if(!grpObj.getJSONObject("label").isEmpty()) {
                                Set<String> grpKeys = grpObj.getJSONObject("label").keySet();
                                ArrayList<String> groups = new ArrayList<>();
                                for(String key : grpKeys) {
                                    groups.add(grpObj.getJSONObject("label").getString(key));
                                }
                                actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_groups")+groups.toString().replace("[", "").replace("]", ""));
                                actionInputDisplayValue.append(".\n");
                            }
                            if(!userObj.getJSONObject("label").isEmpty()) {
                                Set<String> userKeys = userObj.getJSONObject("label").keySet();
                                ArrayList<String> users = new ArrayList<>();
                                for(String key : userKeys) {
                                    users.add(userObj.getJSONObject("label").getString(key));
                                }
                                actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_users")+users.toString().replace("[", "").replace("]", ""));
                                actionInputDisplayValue.append(".\n");
                            }
                        }
                    }
                }else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PERMISSION_CHANGE) == 0) {
                       Boolean autoMappingSelected = false;
                       Boolean autoMappingValue = false;
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(label.equalsIgnoreCase("autoMappingDisable")) {
                            autoMappingSelected = fcOption.getIsSelected();
                            autoMappingValue = Boolean.valueOf(fcOption.getValue());
                        }else {
                            if(label.contains("mailboxPermission_")) {
                                JSONObject trustee = new JSONObject(fcOption.getValue());
                                String aceType = trustee.getString("type");
                                if(aceType.equalsIgnoreCase("0")) {
                                    aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
                                } else {
                                    aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
                                }
                                JSONObject permissions = trustee.getJSONObject("permissions");
                                JSONArray selectedPermissionIds = trustee.getJSONArray("permId");
                                String permissionStr = "";
                                for(int i = 0; i < selectedPermissionIds.length(); i++ ) {
                                    if(i != selectedPermissionIds.length()-1){
                                        permissionStr = permissionStr + permissions.getString(selectedPermissionIds.getString(i))+", ";
                                    }else {
                                        permissionStr = permissionStr + permissions.getString(selectedPermissionIds.getString(i));
                                    }
                                }
                                
                                JSONObject users = trustee.getJSONObject("users");
                                String userStr = "";
                                String[] usersKeys = users.keySet().toArray(new  String[0]);
                                for(int i = 0; i < usersKeys.length; i++) {
                                    if(i != usersKeys.length-1) {
                                        userStr = userStr + users.getString(usersKeys[i])+", ";
                                    }else {
                                        userStr = userStr + users.getString(usersKeys[i]);
                                    }
                                }

                                actionInputDisplayValue.append(rb.getString("admp.popup.common.tabname_users")+ " : ");
                                actionInputDisplayValue.append(userStr);
                                actionInputDisplayValue.append(", ");
                                actionInputDisplayValue.append(rb.getString("reports.attributes.permissions")+ " : ");
                                actionInputDisplayValue.append(permissionStr);
                                actionInputDisplayValue.append(", ");
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
                                actionInputDisplayValue.append(aceType);
                                actionInputDisplayValue.append(".\n");
                            }
                        }
                    }
                    
                    if(autoMappingSelected && autoMappingValue){
                        actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.auto-mapping-disabled"));
                    }
                    
                }else if( requestActionId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) == 0) {
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        String val = fcOption.getValue();
                        if(label.equalsIgnoreCase("isDirSyncEnabled")) {
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.is_Dir_Sync_Enabled")+"</b>"+" : "+ EscapeUtil.htmlEscape(val)+"</div>");
                            actionInputDisplayValue.append(rb.getString("isDirSyncEnabled")+ " :" + val);
                        }else if(label.equalsIgnoreCase("o365Domain")) {
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.o365_Domain")+"</b>"+" : "+ EscapeUtil.htmlEscape(val)+"</div>");
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("O365Domain")+ " :" + val);
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0) {
                    for(FcOption fcOption : multiInputDetailsMap) {
                        actionInputValue.append(EscapeUtil.htmlEscape(fcOption.getValue()));
                        actionInputDisplayValue.append(fcOption.getLabel());
                    }
                }else if(requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)){
                    ArrayList<String> templateList = new ArrayList<>();
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(admpInput.getName().equalsIgnoreCase("selectedTemplateNames") && !fcOption.getLabel().equalsIgnoreCase("dataSourceType") 
                            && !fcOption.getLabel().equalsIgnoreCase("isAddCurrentRecords") && !fcOption.getLabel().equalsIgnoreCase("dbConfigId")
                            && !fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId") && !fcOption.getLabel().equalsIgnoreCase("addReportObjs")){
                             String serverValue = fcOption.getValue();
                             templateList.add(serverValue);
                        }
                    }
                    if(!templateList.isEmpty()){
                        actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template") );
                        actionInputDisplayValue.append(": ");
                        actionInputDisplayValue.append(StrUtil.getSemicommaSepString(templateList));
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) == 0 ){
                    ArrayList<String> folderList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            folderList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders")+ " : ");
                    actionInputDisplayValue.append(folderList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(".\n");
                    actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")+ " : ");
                    actionInputDisplayValue.append(permissionString);
                    actionInputDisplayValue.append(".\n");
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_EXCH_MAILBOX_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_EXCH_MAILBOX_GROUP_ACTION_ID)  == 0) {
                    ArrayList<String> mailboxList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            mailboxList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("usermgmt.setFolderPermissions.MailBoxRights")+" : ");
                    actionInputDisplayValue.append(permissionString);
                    actionInputDisplayValue.append(", ");
                    actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_mailboxes")+ " : ");
                    actionInputDisplayValue.append(mailboxList.toString().replace("[", "").replace("]", ""));
                }else if(requestActionId.compareTo(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_USER_ACTION_ID)  == 0) {
                    ArrayList<String> mailboxList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            mailboxList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_mailboxes")+ " : ");
                    actionInputDisplayValue.append(mailboxList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(", ");
                    actionInputDisplayValue.append(rb.getString("usermgmt.setFolderPermissions.MailBoxRights")+" : ");
                    actionInputDisplayValue.append(permissionString);
                    
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) == 0){
                    ArrayList<String> rolesList = new ArrayList<String>();
                    String roleAssignmentTypeObj="";
                    for (FcOption fcOption : multiInputDetailsMap) {
                    if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")){
                            Map<String,String> assignmentType = new HashMap<>();
                            assignmentType.put("all",rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
                            assignmentType.put("eligible",rb.getString("admp.auto.acc.m365_role.eligible_only"));
                            assignmentType.put("active",rb.getString("admp.auto.acc.m365_role.active_only"));
                            JSONObject assignmentDetails = new JSONObject(fcOption.getValue());
                            roleAssignmentTypeObj = assignmentType.get(assignmentDetails.getString("roleAssignmentType"));
                        } else {
                        rolesList.add(fcOption.getLabel());
                    }
                    }
                    actionInputDisplayValue.append(rb.getString("jspf.view_admp_roles.roles")+ " : ");
                    actionInputDisplayValue.append(rolesList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(".\n");
                    actionInputDisplayValue.append(rb.getString("admp.auto.acc.m365_role_assignment_type")+ " : ");
                    actionInputDisplayValue.append(roleAssignmentTypeObj);
                    actionInputDisplayValue.append(".\n");
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) == 0){
                    ArrayList<FcOption> fcOptionList = multiInputDetailsMap;
                    ArrayList<String> m365AppNameList = new ArrayList<>();
                    for (FcOption fcOption : fcOptionList) {
                        m365AppNameList.add(fcOption.getLabel());
                    }
                    if(!m365AppNameList.isEmpty()){
                        actionInputValue.append(EscapeUtil.htmlEscape(m365AppNameList.toString()));
                        actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_apps")+ " : ");
                        actionInputDisplayValue.append(StrUtil.getSemicolonSepString(m365AppNameList)); 
                    }
                    
                }else if(requestActionId.compareTo(WorkFlowUtil.REMOVE_M365_ROLES_ACTION_ID) == 0){
                    actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_roles")).append(" : ");
                    actionInputDisplayValue.append(rb.getString(O365Util.getDisplayValueForM365RolesInput(admpInput)));
                }
                else{
                                                                               
                  ArrayList<FcOption> fcOptionList = multiInputDetailsMap;
                    ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
                    String revertDuration = getRevertDuration(additionalExeActions, rb);
                
                
                for(FcOption fcOption : fcOptionList){
				 if(!(fcOption.getLabel().equals("addReportObjs") || fcOption.getLabel().equals("dataSourceType") || fcOption.getLabel().equals("dbConfigId") || fcOption.getLabel().equals("integAdvncCriteriaId") || fcOption.getLabel().equals("isAddCurrentRecords"))){
			   if(fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
				   isRemoveFromGroup = Boolean.parseBoolean(fcOption.getValue());
                                    }else{
                                           if(fcOption.getValue().startsWith("S-") && !(fcOption.getLabel().equals("dbConfigId") || fcOption.getLabel().equals("integAdvncCriteriaId")|| fcOption.getLabel().equals("isAddCurrentRecords")|| fcOption.getLabel().equals("dataSourceType")) )
					 {
                                                    modifyGroupNameList.add(fcOption.getLabel());
					 }
                                          
                                          
                                           if( (requestActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP) || requestActionId.equals(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP) || requestActionId.equals(WorkFlowUtil.REMOVE_GROUP_FROM_O365_GROUP) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID) || requestActionId.equals(WorkFlowUtil.ADD_GROUP_TO_O365_GROUP))){
                                                    modifyGroupNameList.add(fcOption.getLabel());
                                           }
                                    }
				 }
                }
                   if(isRemoveFromGroup){
                           actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));
                           actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));
                   }else{
                            modifyGroupNameList.remove("REVERT_GROUP_MEMBERSHIP_DURATION");
                            if(!modifyGroupNameList.isEmpty()){
                                            if(requestActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID)){
                                                actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList, OBJECTLIST_TRIM_SIZE));    
                                                actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_channels") + " : ");
                                            } else {
                                                actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList, OBJECTLIST_TRIM_SIZE));

                                                actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_groups")+" : ");
                                            }
                                            
                                            actionInputDisplayValue.append(StrUtil.getSemicolonSepString(modifyGroupNameList));
                                            
                                            if(modifyGroupNameList.size() > OBJECTLIST_TRIM_SIZE) {
                                                actionInputValue.append(" ...");
                                            }
                             }
                            if(!revertDuration.equals("")){
                                actionInputDisplayValue.append(" ,");
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes")+ " : ");
                                actionInputDisplayValue.append(revertDuration);
                        }
                    }
                }
            }else{
                if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0){
                    String password = admpInput.getValue();
                    if(hidePassword){
                        password = CommonUtil.getMaskValue();
                    }
                    password = EscapeUtil.htmlEscape(password);
                    actionInputValue.append(password);
                    actionInputDisplayValue.append(password);
                }else if( requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0){
                    if(admpInput.getValue().equalsIgnoreCase("1")){
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));
                    }else{
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0){
                    actionInputDisplayValue.append(admpInput.getName());  
                                 actionInputDisplayValue.append("-");
                    actionInputDisplayValue.append(admpInput.getValue()); 
                                 actionInputDisplayValue.append("\n");
                }else if(requestActionId.compareTo(Long.valueOf(6001L)) == 0){
                    // single orchestration inputs are not shown
                } 
                else{
                    actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));
                    
                    actionInputDisplayValue.append(admpInput.getValue());
                } 
            }
        }
    }
    
    
    reqActionInputValue = actionInputValue.toString();
    reqActionInputDisplayValue = actionInputDisplayValue.toString();
    
    inputValuesMap.put("groupList", modifyGroupNameList);
    inputValuesMap.put("licenseList", o365Licenses);
    return inputValuesMap;
}

    /*
     * Holds the state of one workflow request task and answers view queries about it: its result
     * count, whether any of its objects failed, its input details and the attribute columns to show.
     * Nearly every method first branches on requestActionId. Object creation and modification actions
     * (users, bulk users, groups, contacts, computers, CSV template modify) take one path and the rest
     * take another. Within each path, isCVCRequest and isReqMonitorFlow decide whether data is looked
     * up by reqCVCDataId, reqMonitorTaskId or requestId. Lookups are delegated to WorkFlowCommit,
     * WorkFlow and WorkFlowUtil, and counts and the failure flag are also cached in fields. The fields
     * must be set before any query, because requestActionId starts out null.
     */

    public HashMap getRequestUserCreationDetails() {
        HashMap resultMap = null;

        // In the monitor flow, object creation and modification actions read task-level creation
        // records and other actions use a different per-task lookup. Outside the monitor flow, the
        // details come from the request id alone.
        if (isReqMonitorFlow) {
            if (requestActionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
                resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
            } else {
                resultMap = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
            }
        } else {
            resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
        }
        return resultMap;
    }

    /**
     * Deletes the ADSMReqMonitorTask rows selected by a criteria on REQ_MONITOR_TASK_ID and
     * reqMonitorTaskId; any persistence failure propagates to the caller.
     */
    public void deleteTask() throws Exception {
        System.out.println("Going to delete the task : " + requestActionId);
        Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),
                reqMonitorTaskId, 0);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Builds a fresh map on each call from the current field values, so it reflects the task state
     * at the moment of the call.
     */
    public HashMap getTaskInputDetailsMap() {
        HashMap inputDetails = new HashMap<>();
        inputDetails.put("REQUEST_ACTION", requestActionId);
        inputDetails.put("WF_ACTION_NAME", reqActionName);
        inputDetails.put("SUB_CATEGORY_NAME", subCategoryName);
        inputDetails.put("SUB_CATEGORY", reportSubcategory);
        inputDetails.put("MultipleInputs", getInputList());
        inputDetails.put("REPORT_ID", getReportId());
        inputDetails.put("SCHEDULE_ID", scheduleId);
        inputDetails.put("DOMAIN_NAME", domainName);
        return inputDetails;
    }

    /**
     * Computes and caches the count without any login filter. Object creation and modification
     * actions count the objects they touched. Every other action counts CVC property rows, monitor
     * task rows or request result rows, and isCVCRequest is checked first, so it wins over
     * isReqMonitorFlow.
     */
    public Long getReqActionResultCount() {
        if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0)) {
            if (isCVCRequest) {
                ArrayList resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory,
                        rb);
                reqActionResultCount = (long) resultList.size();
            } else if (isReqMonitorFlow) {
                // The count passes through intValue before it is widened back to long, so it is
                // limited to the int range.
                reqActionResultCount = (long) WorkFlow.getViewReqMonitorTaskCount(reqMonitorTaskId).intValue();
            } else {
                reqActionResultCount = (long) WorkFlow.getViewReqResultCount(requestId).intValue();
            }
        } else {
            reqActionResultCount = getCreateUserTaskObjectCount();
        }
        return reqActionResultCount;
    }

    /**
     * Counts failures and caches the answer in hasFailedTasks. This exclusion list has only seven
     * actions, so MODIFY_GROUP and MODIFY_USERS_BY_CSV_WITH_TEMPLATE take the generic branch here,
     * although the result count treats them as object actions. In the generic branch, a CVC
     * request counts failures only for add or remove folder permission. A non-CVC request outside
     * the monitor flow is never counted, so it leaves count at zero and returns false.
     */
    public boolean hasFailedTasks() {
        long count = 0L;
        if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)) {
            if (isCVCRequest) {
                if ((requestActionId.compareTo(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID) == 0)
                        || (requestActionId.compareTo(WorkFlowUtil.REMOVE_FOLDER_PERMISSION_ACTION_ID) == 0)) {
                    count = WorkFlowUtil.getFailedCVCFolderPermissionTaskCount(reqCVCDataId);
                }
            } else if (isReqMonitorFlow) {
                count = WorkFlow.getViewReqMonitorTaskFailureCount(reqMonitorTaskId).intValue();
            }
        } else {
            // Object actions pass both ids and the flow flag, so the failed-object lookup can
            // choose its own key.
            count = WorkFlowUtil.getCreateUserTaskFailedObjectCount(isReqMonitorFlow, reqMonitorTaskId, requestId,
                    requestActionId);
        }
        if (count == 0L) {
            hasFailedTasks = false;
        } else {
            hasFailedTasks = true;
        }
        // A task whose action name matches this resource key, ignoring case, always reports no
        // failures whatever the count.
        if (reqActionName.equalsIgnoreCase("admp.workflow.createrequest.advanced_management")) {
            hasFailedTasks = false;
        }
        return hasFailedTasks;
    }

    /**
     * Shorthand for the per-login count with self-certification prevention turned off.
     */
    public Long getReqActionResultCount(Long loginId) {
        return getReqActionResultCount(loginId, false);
    }

    /**
     * Count as seen by one login; the admin login skips filtering. Non-admin logins get object
     * counts restricted to the login, CVC add-folder-permission rows restricted to the login and
     * request, or monitor task rows filtered by login and preventSelfCert. loginId must be
     * non-null, because equals is called on it first.
     */
    public Long getReqActionResultCount(Long loginId, boolean preventSelfCert) {
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return getReqActionResultCount();
        } else if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)) {
            this.reqActionResultCount = getCreateUserTaskObjectCount(loginId);
        } else if (isCVCRequest && requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
            ArrayList resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory,
                    rb, loginId, requestId);
            this.reqActionResultCount = (long) resultList.size();
        } else if (isCVCRequest) {
            // The return value is discarded; the call runs for its side effect of storing the
            // count without a login filter in reqActionResultCount, which this method then
            // returns.
            this.getReqActionResultCount();
        } else if (isReqMonitorFlow) {
            this.reqActionResultCount
                    = (long) WorkFlow.getViewReqMonitorTaskCount(requestId, reqMonitorTaskId, loginId, preventSelfCert).intValue();
        } else {
            // Requests outside the monitor flow are not filtered by login; the count without a
            // login filter is stored and returned.
            this.getReqActionResultCount();
        }
        return this.reqActionResultCount;
    }

    public String getReqActionInputValue() {
        return reqActionInputValue;
    }

    public void setReqActionResultCount(Long reqActionResultCount) {
        this.reqActionResultCount = reqActionResultCount;
    }

    public void setreqActionAccessedCount(Long reqActionAccessedCount) {
        this.reqActionAccessedCount = reqActionAccessedCount;
    }

    /**
     * Reads USER_CREATION_ID from the map chosen by getRequestUserCreationDetails; the cast
     * expects a Long, and a null map throws NullPointerException.
     */
    public Long getUserCreationId() {
        HashMap resultMap = this.getRequestUserCreationDetails();
        Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
        return userCreationID;
    }

    /**
     * Returns attribute table rows for the attributes the task shows. Create and bulk create read
     * the input named attributeListString, a semicolon-separated list of attribute ids. CSV
     * template modify merges two JSON arrays of LDAP names, and all other actions use a
     * totalAttributes option.
     */
    public ArrayList<Hashtable> getUserDetailsAttribList() {
        String attributeListString = "";
        if (requestActionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)
                || requestActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)) {
            for (AdmpInput admpInput : this.getInputList()) {
                if (admpInput.getName().equalsIgnoreCase("attributeListString")) {
                    attributeListString = admpInput.getValue();
                    break;
                }
            }
        } else if (requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
            // The set drops names that appear in both allLdapNames and searchCritLdapNames, and
            // its iteration order need not follow the input order.
            Set<String> attributes = new HashSet<>();
            for (AdmpInput admpInput : this.getInputList()) {
                if (admpInput.getName().equalsIgnoreCase("allLdapNames")) {
                    if (StringUtils.isNotBlank(admpInput.getValue())) {
                        attributes.addAll(FcJSONUtility.getJsonArrayAsList(new JSONArray(admpInput.getValue())));
                    }
                } else if (admpInput.getName().equalsIgnoreCase("searchCritLdapNames")) {
                    if (StringUtils.isNotBlank(admpInput.getValue())) {
                        attributes.addAll(FcJSONUtility.getJsonArrayAsList(new JSONArray(admpInput.getValue())));
                    }
                }
            }
            // Set.toString gives bracketed, comma-separated text such as [mail, cn], which is
            // handed to the JSONArray parse below.
            attributeListString = attributes.toString();
        } else {
            // The break leaves only the inner loop, so when several inputs carry totalAttributes
            // the last one found wins.
            for (AdmpInput admpInput : inputList) {
                for (FcOption fcoption :admpInput.getMultipleInput()) {
                    if (fcoption.getLabel().equalsIgnoreCase("totalAttributes")) {
                        attributeListString = fcoption.getValue();
                        break;
                    }
                }
            }
        }
        // CSV template attributes are LDAP names rather than ids, so they are resolved by name; a
        // blank string or a null array gives an empty list instead of reaching the id path.
        if (requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
            if (StringUtils.isNotBlank(attributeListString)) {
                String[] attribNamesList = FcJSONUtility.getStringArray(new JSONArray(attributeListString));
                if (attribNamesList != null) {
                    return AddUserHandler.getInstance().getAttributeTableMap(attribNamesList, Boolean.TRUE);
                }
            }
            return new ArrayList<>();
        }
        // Example: "12;15;30" becomes ids 12, 15 and 30. An empty string splits into one empty
        // element, so Integer.parseInt throws NumberFormatException when no attribute string was
        // found; any non-numeric element throws the same way.
        String[] attribList = attributeListString.split(";");
        int[] attribIdList = new int[attribList.length];
        for (int i = 0; i < attribList.length; i++) {
            attribIdList[i] = Integer.parseInt(attribList[i]);
        }
        return AddUserHandler.getInstance().getAttributeTableMap(attribIdList);
    }

    /**
     * Builds label and value rows that describe the task's inputs for display; the rb parameter
     * shadows the field of the same name. Any exception is swallowed, including an empty inputList
     * or a missing resource key, and the rows added so far are returned, possibly none.
     */
    public ArrayList<AdmpInput> getUserDetailsInputs(AdventNetResourceBundle rb) {
        ArrayList<AdmpInput> taskInputDetails = new ArrayList<AdmpInput>();
        AdmpInput admpInputs;
        try {
            // The map is fetched before the action check, so a failure in this lookup also ends
            // with an empty list, even for actions that do not use it.
            HashMap resultMap = getRequestUserCreationDetails();

            if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0)) {
                // Non-object actions show the options of the first input only.
                taskInputDetails = TaskInputsUtil.getModifyUserAttribInput(inputList.get(0).getMultipleInput(), rb);
            } else {
                // This local shadows the domainName field, and its value comes from the creation
                // details rather than from the task.
                String domainName = (String) resultMap.get("DOMAIN_NAME");
                String containerName = (String) resultMap.get("CONTAINER_NAME");
                String templateName = (String) resultMap.get("TEMPLATE_NAME");

                // Template names are stored as resource keys and localized here; a null name shows
                // the no-template-selected text instead.
                if (templateName == null) {
                    templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");
                } else {
                    templateName = rb.getString(templateName);
                }

                // Example: containerName Users and domainName example.local give the value
                // Users(example.local); a null part shows as the text null.
                admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.container"), containerName + "(" + domainName + ")", false);
                taskInputDetails.add(admpInputs);

                admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.template"), templateName, false);
                taskInputDetails.add(admpInputs);
            }
        } catch (Exception e) {

        }
        return taskInputDetails;
    }

    /**
     * Picks the status columns for a task's result view. Create user, bulk create user and modify
     * user use statusProp, and group, contact and computer actions use their own fixed arrays. CSV
     * template modify and all other actions build up to VIEW_COLUMNS_COUNT names from the task's
     * attributes, key names first.
     */
    public String[] getUserDetailsResultAttribList() {
        String[] resultAttribList = null;
        if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0) && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)) {
            if ((requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)) {
                resultAttribList = UserMgmtUtil.groupStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.contactStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.computerStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.statusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                try {
                    ArrayList<String> attribArrayList = new ArrayList<>();
                    // Only the first allLdapNames input is read; its value must be a JSON array of
                    // strings, or parsing fails into the catch below.
                    for(AdmpInput admpInput : this.inputList) {
                        if (admpInput.getName().equalsIgnoreCase("allLdapNames")) {
                            JSONArray attribArray = new JSONArray(admpInput.getValue());
                            for (int i = 0; i < attribArray.length(); i++) {
                                attribArrayList.add(attribArray.getString(i));
                            }
                            break;
                        }
                    }

                    ArrayList<String> resultLdapNameList = new ArrayList<String>();
                    // Scans attributes in input order and keeps those listed as key LDAP names
                    // until VIEW_COLUMNS_COUNT are taken. Example: for input [A, B, C] where only
                    // B is a key name, this pass yields [B] and the fill pass below yields [B, A,
                    // C].
                    for(String str:attribArrayList) {
                        for(int i=0; i<AutomationConstants.keyLdapNames.length; i++) {
                            if(str.equalsIgnoreCase(AutomationConstants.keyLdapNames[i])) {
                                // distinguishedName is not shown as a key column
                                if (!str.equalsIgnoreCase("distinguishedName"))
                                    resultLdapNameList.add(str);
                                // This break only leaves the inner loop; the matching size check
                                // right after it stops the outer loop.
                                if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                    break;
                                }
                            }
                        }
                        if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                            break;
                        }
                    }


                    // Fills the remaining slots with non-key attributes in input order. The
                    // contains check only prevents duplicates, so distinguishedName can still be
                    // added here.
                    if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT) {
                        for(String str:attribArrayList) {
                            if(!resultLdapNameList.contains(str)) {
                                resultLdapNameList.add(str);
                            }
                            if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                break;
                            }
                        }
                    }
                    resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                String totalAttributeList = "";
                String[] totalAttributesList;

                // totalAttributeList carries over between inputs: a later totalAttributes option
                // overwrites it, while validSelected is consulted only while it is still empty.
                for (AdmpInput admpInput : inputList) {
                    for (FcOption fcoption : admpInput.getMultipleInput()) {
                        if (fcoption.getLabel().equalsIgnoreCase("totalAttributes")) {
                            totalAttributeList = fcoption.getValue();
                        }
                    }
                    if(totalAttributeList.equals("")){
                        for(FcOption fcoption : admpInput.getMultipleInput()) {
                            if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
                                totalAttributeList = fcoption.getValue();
                            }
                        }
                    }
                }
                // The semicolon-separated ids are mapped to their ATTRIB_COLUMN_NAME values before
                // key column matching.
                totalAttributesList = totalAttributeList.split(";");
                ArrayList<String> attributeList = ReportAttributesUtil.getAttributeNameList(totalAttributesList, "ATTRIB_COLUMN_NAME");

                ArrayList<String> resultLdapNameList = new ArrayList<String>();
                // Same selection as the CSV path, but matched against keyColumnNames and with no
                // name excluded.
                for(String str:attributeList) {
                    for(int i=0; i<AutomationConstants.keyColumnNames.length; i++) {
                        if(str.equalsIgnoreCase(AutomationConstants.keyColumnNames[i])) {
                            resultLdapNameList.add(str);
                            if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                break;
                            }
                        }
                    }
                    if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                        break;
                    }
                }

                if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT) {
                    for(String str:attributeList) {
                        if(!resultLdapNameList.contains(str)) {
                            resultLdapNameList.add(str);
                        }
                        if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                            break;
                        }
                    }
                }
                resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
            }
        } else {
            // Create user and bulk create user tasks always use statusProp.
            resultAttribList = UserMgmtUtil.statusProp;
        }
        return resultAttribList;
    }

    /*
     * Holds the identifiers and flags of one workflow request or request-monitor task, and sends each
     * result, count, column, sort and export lookup to the matching WorkFlow, WFAttributeHandler or
     * WorkFlowUtil query. The flags decide the path in a fixed order: isACCTaskResultFlow first, then
     * isCVCRequest, then isReqMonitorFlow, and otherwise the plain request path keyed only by
     * requestId. Most fields have package or protected access and no setter here. requestActionId must
     * be filled in before the report, count and result methods run, and setReportId must come after
     * it. The paged, count and export methods choose the same details table: O365Groups or O365Users
     * for Office 365 actions, otherwise the table WorkFlowUtil gives for the request.
     */

    /**
     * Reads the request's rule id, WFStatus and WFCount from WorkFlow and asks that rule for the
     * next workflow element; a null WFStatus gives false without consulting the rule.
     */
    public boolean isAllowToRunSuccessiveTask() {
        boolean isAllow = false;
        HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
        Long ruleId = (Long) requestDetails.get("ruleId");
        Integer wFstatusId =  (Integer) requestDetails.get("WFStatus");
        Long wFCount = (Long) requestDetails.get("WFCount");
        Integer currentWorkFlow=0;
       	if(wFstatusId!=null){
       		currentWorkFlow= BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
       		// Only a next element of 0 on a task that has not run yet allows the successive task;
       		// any other element, or isExecuted being true, keeps the result false.
       		if( currentWorkFlow==0 && !isExecuted){
       			isAllow = true;
       		}
       	}
        return isAllow;
    }

    
    /**
     * Finds the USER_CREATION_ID behind this task and turns it into an object count according to
     * requestActionId; any lookup failure or unmatched action leaves the count at 0.
     */
    public Long getCreateUserTaskObjectCount () {
    	Long count = 0L;
    	Long userCreationId = null;
    	// A monitor task stores its creation id in ReqMonitorTaskCSVImportResult keyed by
    	// reqMonitorTaskId, while a plain request stores it in ADSMWorkFlowUserCreation keyed by
    	// requestId; only the first matching row is read.
    	if(isReqMonitorFlow){
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId, QueryConstants.EQUAL);
        		DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				// The exception is only printed, so userCreationId stays null and the method falls
				// through to return 0.
				ex.printStackTrace();
			}
    	}
    	else{
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId, QueryConstants.EQUAL);
        		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
    	// Without a creation id neither branch runs; requestActionId is still compared only inside
    	// this block, so it is not read when no id was found.
    	if(userCreationId != null) {
       		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
       			try {
       				// Counts distinct USER_INDEX values rather than rows, so several attribute
       				// rows for the same user count once; for example rows with indexes 1, 1 and 2
       				// give 2.
       				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
       				Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
       				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),userCreationId, QueryConstants.EQUAL);
       				Column countColumn  = col.distinct();
       				query.addSelectColumn(countColumn.count());
       				query.setCriteria(crit);
       				count = (long) DBUtil.getCount(query).intValue();
       			} catch (Exception ex) {
       				ex.printStackTrace();
				}
       		}
       		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0){
       			// For the listed create and modify actions the total comes from the bulk object
       			// details stored under the creation id; any other action keeps 0.
       			count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
       		}
       	}
    	return count;
    }

    /**
     * Same lookup as the no-argument version, except that for the bulk create and modify actions
     * the count can be limited to the objects the given login handles through an assignee macro.
     */
    public Long getCreateUserTaskObjectCount (Long loginId) {
    	Long count = 0L;
    	Long userCreationId = null;
    	
    	if(isReqMonitorFlow){
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId, QueryConstants.EQUAL);
        		DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	else{
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId, QueryConstants.EQUAL);
        		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
    	
    	if(userCreationId != null) {
       		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
       			try {
       				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
       				Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
       				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),userCreationId, QueryConstants.EQUAL);
       				Column countColumn  = col.distinct();
       				query.addSelectColumn(countColumn.count());
       				query.setCriteria(crit);
       				count = (long) DBUtil.getCount(query).intValue();
       			} catch (Exception ex) {
       				ex.printStackTrace();
				}
       		}
       		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0){

       			// The macro check happens only for the bulk actions; the attribute-modification
       			// branch above counts all users whatever the login.
       			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
       			Boolean isMacroBasedTechnician = (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
       			// When the technician was assigned by a macro, the count is the size of that
       			// technician's object table and the method returns at once, or 0 when the handler
       			// returns null; the IS_ASSIGNED_BY_MACRO entry is unboxed, so it must be present.
       			if (isMacroBasedTechnician) {
       				String macro = (String)macroHash.get("MACRO");
       				Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
       				if (hash != null) {
       					return (long)hash.size();
       				}
       				else {
       					return 0L;
       				}
       			}
       			else {
       				count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
       			}
       		}
       	}
    	return count;
    }
    /**
     * Reads requestActionId, so call it only after that field is set; before that the default
     * report id stays in place.
     */
    public void setReportId () {
    	reportId = ReportsUtil.getRequestReportId(requestActionId);
    } 
    
    public Integer getReportId () {
    	return reportId;
    
    }
    
        
    
    /**
     * Monitor tasks export by report id, after the pre-execution mapping, and request; plain
     * requests export by request alone.
     */
    public ArrayList<Properties> getAttributeListForExport(){
    	ArrayList<Properties> columnList = new ArrayList<Properties>();
    	if(isReqMonitorFlow){
    		int report_id=reportId;
    		// Before execution, map the report to its request-status variant
    		if(!isExecuted){
    			// For example a task with reportId 46 that has not run exports with report 72,
    			// while an executed task keeps 46; ids not listed pass through unchanged.
    			switch(reportId){
    			case 46:
    				report_id = 72;
    				break;
    			case 47:
    				report_id = 73;
    				break;
    			case 65:
    				report_id = 74;
    				break;
    			case 8058:
					report_id = 75;
					break;
    			case 8062:
					report_id = 76;
					break;
				default : break;
    			}
    		}
    		// Action columns are requested only in access-certification request mode.
    		boolean isActionNeeded = requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
    		columnList = WFAttributeHandler.getInstance().getAttributeListForExport(report_id, requestId, isActionNeeded);
    	} else {
    		columnList = WFAttributeHandler.getInstance().getAttributeListForExport(requestId);
    	}
    	return columnList;
    }
    
    /**
     * Builds the result grid columns with the same report id mapping as the export list, then
     * decides whether the message column and the action columns are shown.
     */
    public ArrayList<HashMap> getColumnList(){
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		if(isReqMonitorFlow){
    		int report_id=reportId;
    		// Before execution, map the report to its request-status variant
    		if(!isExecuted){
    			switch(reportId){
    			case 46:
    				report_id = 72;
    				break;
    			case 47:
    				report_id = 73;
    				break;
    			case 65:
    				report_id = 74;
    				break;
    			case 8058:
					report_id = 75;
					break;
    			case 8062:
					report_id = 76;
					break;
				default : break;
    			}
    		}
    		boolean includeMessageColumn=true;
    		// The check uses the mapped id, so it applies to report 8011 whether or not the task
    		// has run.
    		if(report_id == 8011)
    		{
    			includeMessageColumn=false;
    		}
    		boolean isActionNeeded=false;
    		// In access-certification mode the action column is added, and the message column is
    		// dropped until the request's workflow status equals the committed status.
    		if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
    			isActionNeeded = true;
    			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
    			if(wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)!=0){
    				includeMessageColumn = false;
    			}
    		}
    		
    		columnList = WFAttributeHandler.getInstance().getModifiedColumns(report_id, includeMessageColumn, isActionNeeded);
    	} else {
    		columnList = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
    	}
    	return columnList;
	}

	/**
	 * Unlike the column methods, the monitor branch sorts by reportId without the pre-execution
	 * mapping.
	 */
	public Integer getSortColumnId(){
    	Integer attribId = 0;
    	if(isReqMonitorFlow){
    		attribId = WorkFlowUtil.getModifiedSortColumnId(reportId);
    	} else {
    		attribId = WorkFlowUtil.getDefaultSortColumnId(requestId);
    	}
    	return attribId;
    }

	
    public ArrayList getRequestResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids) {
    	// Uses the administrator login id, so the rows are fetched as the administrator would see
    	// them.
    	return getRequestResultRows(requestProperties, columnList, multipleValuesSids, CommonUtil.ADMIN_LOGIN_ID);
    }
    
    /**
     * Reads paging, sort, search and filter options from requestProperties and fetches one page of
     * result rows through the flag-selected path; FROM_INDEX must be present because it is unboxed
     * with intValue.
     */
    public ArrayList getRequestResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids, Long loginId) {
    	ArrayList resultList = null;
    	Integer range = (Integer)requestProperties.get("RANGE");
    	Long startIndex = (Long)requestProperties.get("FROM_INDEX");
    	String ascending = (String)requestProperties.get("ascending");    	
    	Integer sortAttributeId = (Integer)requestProperties.get("attributeId");
    	// A missing preventSelfCertification key means false; searchText and statusFilter stay
    	// null when absent, and m365AccountName becomes an empty string.
    	boolean preventSelfCertification = requestProperties.containsKey("preventSelfCertification") ? (boolean)requestProperties.get("preventSelfCertification") : false;
    	String searchText = null;
    	if(requestProperties.containsKey("searchText"))
    	{
    		searchText = (String)requestProperties.get("searchText");
    	}
		String statusFilter = null;
		if(requestProperties.containsKey("statusFilter"))
		{
			statusFilter = (String)requestProperties.get("statusFilter");
		}
		String m365AccountName=(String)requestProperties.getOrDefault("m365AccountName", "");
		String detailsTableName = null;
    	// Office 365 management actions and Office 365 access-certification revoke actions read
    	// from the O365 tables, with group actions using O365Groups and all others O365Users.
    	if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
    	
    	// Only the ACC path receives the group-view option, domain name and Office 365 account
    	// name, and the plain request path ignores the search text, login and status filter.
    	if(isACCTaskResultFlow){
    		Boolean isGroupView = (Boolean)requestProperties.get("isGroupView");
    		resultList = WorkFlow.getACCReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCertification, statusFilter, domainName, isGroupView, requestActionId,m365AccountName);
    	} else if(isCVCRequest) {
    		resultList  = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId, reqCVCDataId, reportSubcategory, startIndex.intValue(), range, columnList, multipleValuesSids, rb, loginId, requestId);
        }else if(isReqMonitorFlow){
    		resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText,preventSelfCertification,statusFilter);
    	} else {
    		resultList = WorkFlow.getRequestResult(requestId, startIndex.intValue(), range, null, columnList, sortAttributeId, ascending, detailsTableName, multipleValuesSids);
    	}
    	return resultList;
    }
    
    /**
     * Counts the rows the paged query would return; isACCTaskResultFlow is not consulted, so ACC
     * tasks still in the monitor flow are counted by the monitor query.
     */
    public Long getRequestResultRowsCount(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids, Long loginId) {
    	Long count = null;
    	String ascending = (String)requestProperties.get("ascending");
    	Integer sortAttributeId = (Integer)requestProperties.get("attributeId");
    	boolean preventSelfCertification = requestProperties.containsKey("preventSelfCertification") ? (Boolean)requestProperties.get("preventSelfCertification") : false;
    	String searchText = null;
    	if(requestProperties.containsKey("searchText"))
    	{
    		searchText = (String)requestProperties.get("searchText");
    	}
    	String detailsTableName = null;
    	if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
    	
    	// CVC requests and plain requests are both counted by getReqActionResultCount with the
    	// login id, and the sort and search options go unused for them.
    	if(!isCVCRequest && isReqMonitorFlow) {
			count = WorkFlow.getReqMonitorTaskIdResultCount(reqMonitorTaskId, requestId, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCertification);
		} else {
			count = getReqActionResultCount(loginId);
		}
		return count;
    }
    
    /**
     * Always uses the request-monitor fetcher whatever the flags say; null properties give range
     * and start index -1, but a non-null table must contain FROM_INDEX.
     */
    public ArrayList getRequestModifyPermissionResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Long loginId) {
    	ArrayList resultList = null;
    	Integer range = -1;
    	Long startIndex = -1L;
		if(requestProperties != null ) {
			range = (Integer)requestProperties.get("RANGE");
			startIndex = (Long)requestProperties.get("FROM_INDEX");
		}
    	
		resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, columnList, loginId);
    	return resultList;
    }

	
	/**
	 * Export variant of getRequestResultRows: the same flag order and details table choice, with
	 * no paging, and statusFilter taken as an Integer instead of a String.
	 */
	public ArrayList getRequestResult(ArrayList<Properties> columnList, Hashtable multipleValuesSids, Integer attributeId, String ascending, Long loginId, String searchText, Integer statusFilter, Boolean isGroupView){
        ArrayList resultList = null;
        String detailsTableName = null;
        if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
        if(isACCTaskResultFlow){
        	resultList = WorkFlow.getACCReqMonitorTaskIdExportResult(reqMonitorTaskId, requestId, columnList, detailsTableName, multipleValuesSids, attributeId, ascending, loginId, searchText,statusFilter, isGroupView);
        } else if(isCVCRequest) {
        	resultList  = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId, reqCVCDataId, reportSubcategory, columnList, multipleValuesSids, rb, loginId, requestId);
        } else if(isReqMonitorFlow){
        	resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, columnList, detailsTableName, multipleValuesSids, attributeId, ascending, loginId, searchText, statusFilter);
        } else {
        	resultList = WorkFlow.getRequestResultToExport(requestId, columnList, multipleValuesSids, attributeId, ascending);
        }
        return resultList;
    }

	/**
	 * Method to get request action id
	 */
	public Long getRequestActionId(){
		return this.requestActionId;
	}

	public Long getReqMonitorTaskId(){
		return this.reqMonitorTaskId;
	}
		
	public void setReqMonitorTaskId(Long reqMonitorTaskId)
	{
		this.reqMonitorTaskId = reqMonitorTaskId;
	}
	
	public Long getReqMonitorTaskSetId(){
		return this.reqMonitorTaskSetId;
	}
    
    public String getReqActionName()
    {
		return this.reqActionName;
	}

    public String getSubCategoryName()
	{
		return this.subCategoryName;
	}

    public String getListenerClassName()
	{
		return this.listenerClassName;
	}
	
	public Long getActionId()
	{
		return this.actionId;
	}
	
    public Integer getReportSubcategory()
	{
		return this.reportSubcategory;
	}

    public Integer getReportCategory()
	{
		return this.reportCategory;
	}

	public boolean isReqMonitorFlow() {
		return this.isReqMonitorFlow;
	}
	
	public boolean isCVCRequest() {
		return this.isCVCRequest;
	}
	
	public Long getRequestId()
	{
		return this.requestId;
	}
	
	public boolean isACCTaskResultFlow(){
		return this.isACCTaskResultFlow;
	}
	
	public ArrayList<AdmpInput> getInputList(){
	    return this.inputList;
	}

	/**
	 * An empty value is replaced by "-" and stored back, so later calls also return "-".
	 */
	public String getReqActionInputDisplayValue() {
		if(reqActionInputDisplayValue.equals("")) {
			reqActionInputDisplayValue = "-";
		}
		return reqActionInputDisplayValue;
	}

	public void setReqActionInputDisplayValue (String reqActionInputDisplayValue) {
		this.reqActionInputDisplayValue = reqActionInputDisplayValue;
	}
	
	public Long getReqCVCDataId(){
		return this.reqCVCDataId;
	}

    /*
     * Builds JSON summaries of a workflow request task for display, and writes changed input values
     * back to storage. getTaskDetails takes one of two paths. When a user-creation id exists, it reads
     * creation status, input details and custom attributes through AddUserHandler. Otherwise it
     * queries result rows with getRequestResultRows, converts them with convertResultDetails, and adds
     * getObjectDetails and the task inputs. requestActionId and reqMonitorTaskId are shared state that
     * drive the queries. The methods catch exceptions and print the stack trace, except
     * getRevertDuration and getObjectTableKey, so callers of the others get partial output instead of
     * an exception.
     */

	/**
	 * Returns whatever keys were put before any failure, so the object may lack RESULT_DETAIL_LIST
	 * or INPUT_DETAILS.
	 */
	public JSONObject getTaskDetails(AdventNetResourceBundle rb) {
		JSONObject taskObj = new JSONObject();

		try {

			Hashtable multipleValuesSids = new Hashtable();

			taskObj.put("TASK_ID",getReqMonitorTaskId());
			taskObj.put("REQUEST_ACTION_ID",getRequestActionId());
			taskObj.put("REQUEST_ACTION",rb.getString(getReqActionName()));
			taskObj.put("RESULT_COUNT",getReqActionResultCount());

			if (getUserCreationId() != null) {
				
				ArrayList<Hashtable> attribList1 = getUserDetailsAttribList();

				List<Hashtable> userInputDetails = AddUserHandler.getInstance().getUserDetailsList(getUserCreationId(),attribList1);
			
				// The status attribute is added only after the input-details lookup, so it goes to
				// getCreationStatus and not to getUserDetailsList.
				Hashtable hash1 = new Hashtable();
				hash1.put("RELATIONAL_TYPE",0);
				hash1.put("ATTRIB_COLUMN_NAME","CREATION_MESSAGE");
				hash1.put("ATTRIB_LDAP_NAME","Status");
				hash1.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status");
				attribList1.add(hash1);

				ArrayList<Hashtable> resultList = AddUserHandler.getInstance().getCreationStatus(getUserCreationId(), attribList1);
			
				// All creation-status entries go into one inner array, which is wrapped in a
				// one-element outer array. For example, two result items with three entries each
				// give one inner array of six objects.
				JSONArray resultDetailsList = new JSONArray();
				JSONArray resultDetail = new JSONArray();
				for(Hashtable resultItem : resultList) {

					ArrayList<Hashtable> resultEntryList = (ArrayList)resultItem.get("USER_VALUES");
					for(Hashtable resultEntry : resultEntryList) {
				
						JSONObject resultData = new JSONObject();

						resultData.put("LDAP_NAME",resultEntry.get("ATTRIB_LDAP_NAME"));
						resultData.put("DISPLAY_NAME",rb.getString((String)resultEntry.get("ATTRIB_DISP_NAME")));
						// An entry without a value shows "-" so the display always has a VALUE.
						if(resultEntry.containsKey("ATTRIB_VALUE")) {

							resultData.put("VALUE",resultEntry.get("ATTRIB_VALUE"));
						} else {
							resultData.put("VALUE","-");
						}	
						resultDetail.put(resultData);
					}
				}
				// Custom attributes are keyed by user index and then by attribute name. Only the
				// first value of each list is shown, and it is appended after the standard
				// attributes in the same inner array.
				Hashtable customAttributeList = AddUserHandler.getInstance().getCustomAttributesList(getUserCreationId());
				for (Object userIndex : customAttributeList.keySet()) {
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for (Object attribute : cutomAttributes.keySet()) {
						JSONObject customAttribDetail = new JSONObject();
						customAttribDetail.put("LDAP_NAME", attribute);
						customAttribDetail.put("DISPLAY_NAME", attribute);
						customAttribDetail.put("VALUE", ((List) cutomAttributes.get(attribute)).get(0));
						resultDetail.put(customAttribDetail);
					}
				}

				resultDetailsList.put(resultDetail);
				taskObj.put("RESULT_DETAIL_LIST",resultDetailsList);

				// Input labels here are LDAP names, not display names.
				JSONArray multipleInputs = new JSONArray();
				
				for(Hashtable userInputDetail : userInputDetails) {

					List<Hashtable> userValues = (List)userInputDetail.get("USER_VALUES");

					for(Hashtable userValue : userValues) {

						JSONObject userInput = new JSONObject();

						userInput.put("label",userValue.get("ATTRIB_LDAP_NAME"));
						userInput.put("value",userValue.get("ATTRIB_VALUE"));

						multipleInputs.put(userInput);
					}
				}
				// The same custom attributes are listed again, this time as label/value inputs.
				for (Object userIndex : customAttributeList.keySet()) {
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for (Object attribute : cutomAttributes.keySet()) {

						JSONObject userInput = new JSONObject();

						userInput.put("label", attribute);
						userInput.put("value", ((List) cutomAttributes.get(attribute)).get(0));

						multipleInputs.put(userInput);
					}
				}

				taskObj.put("INPUT_DETAILS",multipleInputs);
			} else {

				// These are the same fixed paging and sort properties that getObjectDetails
				// passes.
				Hashtable requestProperties = new Hashtable();
				requestProperties.put("RANGE", 0);
				requestProperties.put("FROM_INDEX", 1l);
				requestProperties.put("attributeId", 11001);
				requestProperties.put("ascending", "true");

				// multipleValuesSids is shared between the row query and convertResultDetails,
				// which reads per-object multi-valued lists from it by OBJECT_GUID.
				taskObj.put("RESULT_DETAIL_LIST", convertResultDetails(getRequestResultRows(requestProperties, getColumnList(), multipleValuesSids,CommonUtil.ADMIN_LOGIN_ID), getColumnList(), multipleValuesSids, rb));
				taskObj.put("OBJECT_DETAILS", getObjectDetails());
				
				ArrayList<AdmpInput> inputList = getInputList();

				JSONArray multiInput = new JSONArray();

				// A single input yields one label/value pair. A multiple input is flattened so
				// each option becomes its own pair, for example three options give three entries.
				for(AdmpInput input : inputList) {

					if (!input.getIsMultiple()) {
						JSONObject inputObject = new JSONObject();
						
						inputObject.put("label", input.getName());
						inputObject.put("value", input.getValue());
						
						multiInput.put(inputObject);
					} else {

						ArrayList<FcOption> options = input.getMultipleInput();
						
						for(FcOption option : options) {
							JSONObject inputObject = new JSONObject();
						
							inputObject.put("label",option.getLabel());
							inputObject.put("value",option.getValue());
							multiInput.put(inputObject);
						}
					}
				}
				taskObj.put("INPUT_DETAILS",multiInput);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return taskObj;
	}
	/**
	 * Queries two fixed attributes per result row and returns one JSON object per row, keyed by
	 * LDAP name. The value is read from the row by ATTRIB_ID, 1 for sAMAccountName and 2 for
	 * domainName. The array is empty if there are no rows or the query fails.
	 */
	private JSONArray getObjectDetails() {
		JSONArray objectDetailsList = new JSONArray();
		try {
			ArrayList<HashMap> attribList = new ArrayList<HashMap>();
			
			HashMap hash1 = new HashMap();
			hash1.put("RELATIONAL_TYPE",0);
			hash1.put("ATTRIB_ID",1);
			hash1.put("ATTRIB_COLUMN_NAME","SAM_ACCOUNT_NAME");
			hash1.put("ATTRIB_LDAP_NAME","sAMAccountName");
			hash1.put("TABLE_NAME","ADSMUserGeneralDetails");
			hash1.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.sam_name");

			attribList.add(hash1);
			
			HashMap hash2 = new HashMap();
			hash2.put("RELATIONAL_TYPE",0);
			hash2.put("ATTRIB_ID",2);
			hash2.put("ATTRIB_COLUMN_NAME","DOMAIN_NAME");
			hash2.put("ATTRIB_LDAP_NAME","domainName");
			hash2.put("TABLE_NAME","ADSMUserGeneralDetails");
			hash2.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.domain_name");
			attribList.add(hash2);
			
			Hashtable requestProperties = new Hashtable();
			requestProperties.put("RANGE", 0);
			requestProperties.put("FROM_INDEX", 1l);
			requestProperties.put("attributeId", 11001);
			requestProperties.put("ascending", "true");
			// A fresh empty table is passed because multi-valued attributes are not used here.
			ArrayList<HashMap> resultList = getRequestResultRows(requestProperties, attribList, new Hashtable(),CommonUtil.ADMIN_LOGIN_ID);
			for(HashMap result : resultList) {

				JSONObject resultData = new JSONObject();

				for(HashMap column : attribList) {
					
					// With org.json, putting a null value removes the key, so a row missing an
					// attribute leaves that key out.
					resultData.put(column.get("ATTRIB_LDAP_NAME").toString(),result.get(column.get("ATTRIB_ID")));
				}
			
				objectDetailsList.put(resultData);
			}



		} catch(Exception e) {

			e.printStackTrace();

		}

		return objectDetailsList;
	}
	/**
	 * Produces one inner array per result row with one object per column. VALUE is taken first
	 * from the row by ATTRIB_ID, then from that object's multi-valued list, and is "-" otherwise.
	 */
	private static JSONArray convertResultDetails(ArrayList<HashMap> resultList, ArrayList<HashMap> columnList, Hashtable multipleValuesSids,AdventNetResourceBundle rb) {

		JSONArray resultDetailList = new JSONArray();

		
		WFAttributeHandler.getInstance();
		WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, ReportsUtil.TABLE_KEY,null);

		try {

			for(HashMap result : resultList) {

				String objectGUID = (String)result.get("OBJECT_GUID");
				// multipleValueProps is null when the object has no multi-valued entries, which
				// sends every unmatched column to "-".
				Hashtable multipleValueProps = (Hashtable)multipleValuesSids.get(objectGUID);
				JSONArray resultDetail = new JSONArray();

				for(HashMap column : columnList) {

					JSONObject resultData = new JSONObject();

					resultData.put("LDAP_NAME",column.get("ATTRIB_LDAP_NAME"));
					resultData.put("DISPLAY_NAME",rb.getString((String)column.get("ATTRIB_DISP_NAME")));

					if (result.containsKey(column.get("ATTRIB_ID"))){
						resultData.put("VALUE",result.get(column.get("ATTRIB_ID")));
					} else if(multipleValueProps != null) {

						ArrayList multipleValuesList = (ArrayList)multipleValueProps.get(column.get("ATTRIB_ID"));
						
						if (multipleValuesList != null) {
							
							JSONArray multipleValueArray = new JSONArray();

							// The list is copied element by element, so VALUE becomes a JSON array
							// rather than a single value.
							for(Object value : multipleValuesList) {
								multipleValueArray.put(value);
							}
							resultData.put("VALUE",multipleValueArray);

						} else
						{
							resultData.put("VALUE","-");
						}
						
					} else {
						
						resultData.put("VALUE","-");
					}

					resultDetail.put(resultData);
				}
				resultDetailList.put(resultDetail);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resultDetailList;
	}
	/**
	 * Acts only when paramName is "Container" and ignores every other name. For the listed object
	 * create and modify actions, the new container is written into the layout's creation details
	 * and into each bulk entry's OU_NAME field. For any other action, it sets SERVER_VALUE on the
	 * multi-input row whose CLIENT_VALUE is "Container".
	 */
	public void updateInputValues(String paramName, String paramValue) {

		try {

			if(paramName.equals("Container")) {
				
				if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)) {

					HashMap resultMap = getRequestUserCreationDetails();

					String domainName = (String)resultMap.get("DOMAIN_NAME");
					Long userCreationID = (Long)resultMap.get("USER_CREATION_ID");
					Long layoutId = (Long)resultMap.get("LAYOUT_ID");

					FcLayoutUpdateHandler.updateObjectCreationIdDetails(userCreationID, domainName, paramValue, layoutId);

					// The template category and object index ids identify which bulk field entries
					// get the new OU_NAME.
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationID);

					FcLayoutUpdateHandler.updateBulkMgmtFieldEntries(objectIndexIds, templateCategoryId, "OU_NAME", paramValue);
				} else {

					// Is 0 if the lookup failed, which matches no real input row.
					Long singleInputId = getSingleInputId();
					
					Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"), singleInputId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), paramName, QueryConstants.EQUAL));
					DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput", criteria);
					Row row = dataObject.getFirstRow("ReqMonitorTaskMultiInput");
					row.set("SERVER_VALUE", paramValue);
					// updateRow only marks the row as changed inside the DataObject. The
					// persistence update call is what writes the change to storage.
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads TASK_SINGLE_INPUT_ID from the first ReqMonitorTaskInputDetails row for this task. It
	 * returns 0 if any step throws.
	 */
	private Long getSingleInputId() {
		Long inputId = 0l;
		try {

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputDetails", criteria);
			Row row = dataObject.getFirstRow("ReqMonitorTaskInputDetails");
			inputId = (Long)row.get("TASK_SINGLE_INPUT_ID");

		} catch (Exception e){
			e.printStackTrace();
		}
		return inputId;
	}
	/**
	 * Scans every action, so when several revert durations are present the last matching one wins.
	 * Returns an empty string when none of the three revert names appears.
	 */
	public static String getRevertDuration(ArrayList<Properties> additionalExeActions, AdventNetResourceBundle rb) {

		String revertDuration = "";
		
		for(Properties prop : additionalExeActions) {

			String actionName = prop.getProperty("actionName");
			
			if (actionName.equals("REVERT_GROUP_MEMBERSHIP_DURATION") || actionName.equals("REVERT_PERMISSION_DURATION") || actionName.equals("REVERT_ENABLE_USER_DURATION")) {
				revertDuration = WorkFlowUtil.getDurationDescription(prop.getProperty("value"),rb);
			}
		}
		return revertDuration;
	}

	
	/**
	 * The key starts as ReportsUtil.TABLE_KEY. O365 management or revoke actions switch it to
	 * GROUP_ID for group actions and to O365_TABLE_KEY for the rest. reportId matters only for the
	 * send-notification check.
	 */
	public String getObjectTableKey(Integer reportId) {
		String tableKey = ReportsUtil.TABLE_KEY;
		if (WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
			if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
				tableKey = "GROUP_ID";
			} else {
				tableKey = ReportsUtil.O365_TABLE_KEY;
			}
		}
		// This check runs last, so a notification for an O365 report always ends with
		// O365_TABLE_KEY.
		if (requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
			tableKey = ReportsUtil.O365_TABLE_KEY;
		}
		return tableKey;
	}
}
