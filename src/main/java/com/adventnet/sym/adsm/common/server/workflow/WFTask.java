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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONObject;

public class WFTask
{
    Long requestActionId = null;
    /**
     * Stays 1L when no init runs or the database query returns no row.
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
    Long reqActionResultCount = null;
    Long reqActionAccessedCount = null;
    String subCategoryName = "";
    String listenerClassName = "";
    Long actionId = null;
    Boolean isCVCRequest = false;
    Boolean hasFailedTasks;
    Long reqCVCDataId = null;
    ArrayList<Properties> additionalExeActions = null;
    HashMap<String, ArrayList<String>> groupUserMap = null;
    AdventNetResourceBundle rb = null;
    Integer reportSubcategory = null, reportCategory = null;
    String timeSummary;
    String startTime = "", finishTime = "";

    private boolean isReqMonitorFlow = true;
    private boolean isACCTaskResultFlow = false;

    private boolean allowToModReqData = false;

    protected boolean isExecuted = false;

    private Long requestId = 1L;

    private Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;

    public static final Integer VIEW_COLUMNS_COUNT = 4;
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
            actionRow = dataObject.getRow("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), this.requestActionId, 0));
            if (actionRow != null) {
                this.reqActionName = (String) actionRow.get("WF_ACTION_NAME");
                final Integer subCategory = (Integer) actionRow.get("SUB_CATEGORY");
                subCategoryRow = dataObject.getRow("ADSMRequestSubCategory", new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"), subCategory, 0));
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

            cvcDataSummaryRow = dataObject.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, 0));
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
            final Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, 0);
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
    private Long requestMode = 0L;
    /**
     * Evaluated once, when the object is created. Passwords are hidden when hiding is enabled or
     * saving is disabled. For example, hide=false and save=false gives true.
     */
    private boolean hidePassword = PasswordUtil.getHidePasswordValue() || !PasswordUtil.getSavePasswordValue();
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
            
            final Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, 0);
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
            final Criteria criteria = new Criteria(Column.getColumn(WorkFlow.ADSMRequestActionInputs, "RADetails_ID"), this.reqMonitorTaskId, 0);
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
}
