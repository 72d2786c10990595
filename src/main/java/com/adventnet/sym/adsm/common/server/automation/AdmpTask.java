/*
 * Holds one task of an automation task set: its action id, task set, details id, component,
 * priority, domain-specific data provider and an ordered list of AdmpInput values. A task is built
 * either from JSON, through three constructors that differ in strictness and in where the inputs
 * come from, or from database rows through init. It is written back as definition rows by
 * addAdmpTaskRow, as execution history by addAdmpTaskHistoryRow, and as JSON by
 * serializeToJsonObject. inputList is the shared state: constructors and init replace it, and
 * addAdmpTaskHistoryRow appends to it.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.GroupAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.SelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.TemplateSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmpTask {

     public void setAdTaskDetailsId(Long adTaskDetailsId) {
        this.adTaskDetailsId = adTaskDetailsId;
    }
     /**
      * Action id of the task. The is...Available checks and the history logic compare it by value
      * with WorkFlowUtil action-id constants, and the no-argument constructor sets it to -1.
      */
     private Long taskId = null;
     private Long taskSetId = null;
     private String taskName ="";

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    /**
     * Execution order within the task set, persisted as PRIORITY. It stays 1 unless JSON or a row
     * supplies a value.
     */
    private Integer  priority = 1;
    /**
     * When true, the five-argument constructor takes the inputs from the component's data provider
     * instead of copying the JSON field values.
     */
    private boolean isDomainSpecificField = false;
    private String domainSpecificDataProviderClass = "";
    /**
     * Links ADSMTaskInputDetails rows to this task. init filters input rows by it, and
     * updateTaskInputDetails deletes by it.
     */
    private Long adTaskDetailsId = null;
    private Long componentId =  null;
    private String commitListenerClassName = null;
    /**
     * Package-private. Every constructor and init replace it, while addAdmpTaskHistoryRow appends
     * to it, so each history write on the same task adds further inputs.
     */
    ArrayList <AdmpInput> inputList = new ArrayList<AdmpInput>();
    private Integer subCategory = null;
    private String subCategoryName = null;
    private Long autoReqResultId = null;
    private UniqueValueHolder uvhHolderForTaskDetailsId = null;
    /**
     * There is no setter, so every serialized task carries AutomationPolicy as its moduleName.
     */
    private String moduleName = "AutomationPolicy";
    /**
     * Generated key of the last ADSMReqMonitorTask row added by addAdmpTaskHistoryRow; it is null
     * until that method runs.
     */
    private Long reqMonitorTaskId = null;
    /**
     * Only the authorizing constructor assigns it; every other path keeps 0.
     */
    private Long loginId = 0L;

    /**
     * A value of -1 marks a task that has no component or action yet, while priority stays 1 and
     * the input list starts empty.
     */
    public AdmpTask() {
        this.componentId = -1L;
        this.taskId = -1L;
        inputList = new ArrayList<AdmpInput>();
    }
     
    public Long getTaskSetId() {
        return taskSetId;
    }

    public void setTaskSetId(Long taskSetId) {
        this.taskSetId = taskSetId;
    }

    /**
     * Strict constructor. getLong, getInt and getBoolean throw JSONException when taskId,
     * taskSetId, taskDetailsId, componentId, priority or isDomainSpecificField is missing or has
     * the wrong type, and that exception reaches the caller.
     */
    public AdmpTask(JSONObject admpTaskJson, Long loginId, AdventNetResourceBundle rb) throws Exception {
        this.loginId = loginId;
        taskId = admpTaskJson.getLong("taskId");
        taskSetId = admpTaskJson.getLong("taskSetId");
        adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
        componentId = admpTaskJson.getLong("componentId");
        priority = admpTaskJson.getInt("priority");
        isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
        if(admpTaskJson.has("domainSpecificDataProviderClass")){
            domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
        }
        inputList = new ArrayList();
        if(admpTaskJson.has("fieldValues")){
            JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");
            for(int i=0; i<inputJson.length(); i++){
                AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                // InsideMessage under IsSendAutoReply is the only option passed through HTML
                // sanitizing, so the stored text is the sanitized form.
                if(admpInput.getName().equals("IsSendAutoReply")) {
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (fcOption.getLabel().equals("InsideMessage")) {
                            fcOption.setValue(CommonUtil.checkAndSanitizeHTML(fcOption.getValue()));
                        }
                    }
                }
                if(admpInput.getName().equals("orchestration")){
                    ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                    // The authorized-template list arrives as a JSON string, and the loop below
                    // treats its top-level keys as template ids, deciding membership with has().
                    String jsonString = FcTemplateAuthorization.getAllAuthorizedTemplates(loginId, rb , false);
                    JSONObject layoutJsonObject = new JSONObject(jsonString);
                    // only templates the login is authorized for may be referenced
                    for (int j = 0; j < inputsList.size(); j++) {
                        FcOption input = inputsList.get(j);
                        if (input.getLabel().equalsIgnoreCase("orchestration_template_id")) {
                            String inputValue = input.getValue();
                            // One unauthorized orchestration_template_id aborts the whole
                            // construction with an exception, so no partly validated task is
                            // returned. The label match ignores case, but the id must match a key
                            // exactly.
                            if (!layoutJsonObject.has(inputValue)) {
                                throw new Exception("invalid orchestration template");
                            }
                        }
                    }
                }
                // Inputs keep the order they have in fieldValues.
                inputList.add(admpInput);
            }
        }

    }
    
    /**
     * Lenient variant: a JSONException is printed and swallowed, so the object can be left
     * part-filled. For example, if componentId is missing, taskId and taskSetId are set but
     * componentId keeps its field default of null. Orchestration templates are not checked here.
     */
    public AdmpTask(JSONObject admpTaskJson) {
        try {
                taskId = admpTaskJson.getLong("taskId");
                taskSetId = admpTaskJson.getLong("taskSetId");
                adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
                componentId = admpTaskJson.getLong("componentId");
                priority = admpTaskJson.getInt("priority");
                isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
                if(admpTaskJson.has("domainSpecificDataProviderClass")){
                    domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
                }
                inputList = new ArrayList();
                if(admpTaskJson.has("fieldValues")){
                    JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");
                    for(int i=0; i<inputJson.length(); i++){
                        AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                        if(admpInput.getName().equals("IsSendAutoReply")) {
                            for (FcOption fcOption : admpInput.getMultipleInput()) {
                                if (fcOption.getLabel().equals("InsideMessage")) {
                                    fcOption.setValue(CommonUtil.checkAndSanitizeHTML(fcOption.getValue()));
                                }
                            }
                        }
                        inputList.add(admpInput);
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * priority is not read here, so it stays 1. For domain-specific tasks the JSON field values
     * are ignored and the inputs come from the component's providers instead.
     */
    public AdmpTask(JSONObject admpTaskJson, String domainName,AdventNetResourceBundle rb,Long loginId,String m365AccountName) {
        try {
            taskId = admpTaskJson.getLong("taskId");
            taskSetId = admpTaskJson.getLong("taskSetId");
            adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
            componentId = admpTaskJson.getLong("componentId");
            isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
            inputList = new ArrayList();
            // The component's provider class is looked up in FcComponents and instantiated
            // reflectively, then given this task's id in the form its type expects. Next the
            // domain-specific data provider fills in default values, and the component's resulting
            // input list replaces inputList.
            if (isDomainSpecificField) {
                domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
                try{
                    JSONObject componentJsonObj = getComponentDetails(componentId);
                    // getComponentDetails returns an empty object when no FcComponents row
                    // matches, so getString throws here; that lands in the outer catch and leaves
                    // the input list empty.
                    String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
                    Class componentProviderClass = Class.forName(providerClassName);
                    IComponent iComponent = (IComponent) componentProviderClass.newInstance();
                    // Components 103, 106 and 107 need the task id injected before defaults are
                    // set. Each cast assumes the configured provider class has that type.
                    if(componentId.longValue() == 103L){
                        TemplateSelection templateSelection = (TemplateSelection)iComponent;
                        templateSelection.setTemplateCategoryId(taskId);
                    } else if(componentId.longValue() == 106L){
                        GroupAttribute groupAttribute = (GroupAttribute)iComponent;
                        groupAttribute.setGroupWFActionId(taskId);
                    } else if(componentId.longValue() == 107L){
                        SelectContainer selectContainer = (SelectContainer)iComponent;
                        selectContainer.setActionId(taskId);
                    }
                    Class domainSpecificDataProviderClass = Class.forName(this.domainSpecificDataProviderClass);
                    IDataProvider iDataProvider = (IDataProvider) domainSpecificDataProviderClass.newInstance();
                    Hashtable dpvalues;
                     // These are the data-provider values for the login, domain and account. The
                     // Hashtable is then extended with isWorkFlowMode, which is false unless the
                     // JSON supplies it.
                     dpvalues = FcLayoutUtil.getDPValues(null, loginId, domainName, rb, false, false, null, m365AccountName);
                     Boolean isWorkFlowMode = false;
                     if(admpTaskJson.has("isWorkFlowMode")) {
                         isWorkFlowMode = admpTaskJson.getBoolean("isWorkFlowMode");
                     }
                    dpvalues.put("isWorkFlowMode", isWorkFlowMode);
                    iDataProvider.setDefaultValue(dpvalues, iComponent, componentId.intValue(), domainName, rb, loginId);
                    ArrayList<AdmpInput> admpInputList = iComponent.getAdmpInputList();
                     inputList = admpInputList;
                }catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }else {
                if (admpTaskJson.has("fieldValues")) {
                    JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");

                    // inputs of these components are not taken from the task's field values
                    Long[] m365DomainSpecificComp = {29L, 82L, 116L, 119L, 204L};
                    // contains works here because componentId is a boxed Long and Long.equals
                    // compares values. For example, componentId 82 matches the entry 82L and
                    // yields no inputs.
                    if(!Arrays.asList(m365DomainSpecificComp).contains(componentId)){
                        for (int i = 0; i < inputJson.length(); i++) {
                            // Unlike the other two constructors, this path copies field values
                            // without sanitizing InsideMessage.
                            AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                            inputList.add(admpInput);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each is...Available method compares taskId by value with a single WorkFlowUtil constant.
     * taskId must be non-null: the no-argument constructor guarantees that with -1, but a lenient
     * JSON constructor that failed before reading taskId leaves it null.
     */
    public boolean isCreateUserTaskAvailable() {
        boolean isCreateUser = false;
            if (taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)) {
                isCreateUser = true;
            }
        return isCreateUser;
    }
    
    public boolean isCreateComputerTaskAvailable() {
        boolean isCreateComputer = false;
            if (taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)) {
                isCreateComputer = true;
            }
        return isCreateComputer;
    }
    
    public boolean isCreateContactTaskAvailable() {
        boolean isCreateContact = false;
            if (taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)) {
                isCreateContact = true;
            }
        return isCreateContact;
    }
    
    public boolean isCreateGroupTaskAvailable() {
        boolean isCreateGroup = false;
            if (taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)) {
                isCreateGroup = true;
            }
        return isCreateGroup;
    }
    
    public boolean isModifyPhotoTaskAvailable() {
        boolean isModifyPhoto = false;
            if (taskId.equals(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID)) {
                isModifyPhoto = true;
            }
        return isModifyPhoto;
    }

    /**
     * Acts only for the modify-user-attributes action; every other task returns without changes.
     * The old input rows for this details id are deleted through persistence immediately, but the
     * replacement rows are only added to dataObject and reach the database when the caller commits
     * it.
     */
    public void updateTaskInputDetails(JSONObject inputDetails,DataObject dataObject) throws Exception {
        if (this.taskId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMTaskInputDetails","ADTASK_DETAILS_ID"),this.adTaskDetailsId,0);
            CommonUtil.getPersistence().delete(deleteCriteria);

            Row inputRow = new Row("ADSMTaskInputDetails");
            inputRow.set("ADTASK_DETAILS_ID",this.adTaskDetailsId);
            inputRow.set("VARIABLE_NAME", "modifyUserAttributes");
            // One parent row, flagged multi-valued and named modifyUserAttributes, is followed by
            // one child row per key of inputDetails.
            inputRow.set("IS_MULTIPLE_VALUE", true);
            dataObject.addRow(inputRow);

            Iterator inputKeys = inputDetails.keys();
            while (inputKeys.hasNext()){
                String key = (String) inputKeys.next();
                Row multiInputRow = new Row("ADSMTaskMultipleInputDetails");
                // Each child links to the parent through TASK_SINGLE_INPUT_ID, as that value
                // stands on the parent row after addRow.
                multiInputRow.set("TASK_SINGLE_INPUT_ID",inputRow.get("TASK_SINGLE_INPUT_ID"));
                // Each key becomes CLIENT_VALUE and its string value becomes SERVER_VALUE; for
                // example {"title":"Manager"} yields CLIENT_VALUE title and SERVER_VALUE Manager.
                multiInputRow.set("CLIENT_VALUE", key);
                multiInputRow.set("SERVER_VALUE", inputDetails.getString(key));
                dataObject.addRow(multiInputRow);
            }
        }
    }
    
    /**
     * Returns an object with at most one entry: this task's id mapped to true when taskId is among
     * actionIds, otherwise nothing. For example, taskId 5 with actionIds {3, 5} gives {"5": true}.
     * Duplicate ids only rewrite the same key.
     */
    public JSONObject isTaskAvailable(Long[] actionIds){
        boolean isCreateUser = false;
        JSONObject jsonObject = new JSONObject();
        for(Long requestActionId : actionIds) {
            try {
                if (taskId.equals(requestActionId)) {
                    isCreateUser = true;
                    jsonObject.put(taskId.toString(),isCreateUser);
                }
            } catch (JSONException e) {
                
            }
        }
        return jsonObject;
    }

    public void setTaskId(Long taskId){
        this.taskId = taskId;
    }

    public Long getAdTaskDetailsId() {
        return adTaskDetailsId;
    }

    public Long getComponentId() {
        return componentId;
    }

    /**
     * Reads only the first matching FcComponents row. When no row matches or the lookup fails, it
     * returns an empty JSONObject after printing the error, so callers must expect the keys to be
     * missing.
     */
    public static JSONObject getComponentDetails(Long componentId){
        Criteria cri = null;
        JSONObject componentJsonObj = new JSONObject();
        try{
            cri = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("FcComponents", cri);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcComponents");
                componentJsonObj.put("DATA_PROVIDER_CLASS", (String) r.get("DATA_PROVIDER_CLASS"));
                componentJsonObj.put("LAYOUTDATA_TABLE_NAME", (String) r.get("LAYOUTDATA_TABLE_NAME"));
            }
        }catch (DataAccessException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
                    e.printStackTrace();
                }
        return componentJsonObj;
    }

    /**
     * The casts assume the task row's column types: Long ids and an Integer priority. Action
     * metadata comes from a fresh query, while the inputs are read from the caller's dataObject,
     * which must already hold the matching ADSMTaskInputDetails rows.
     */
    public void init(Row row, DataObject dataObject,AdventNetResourceBundle rb) {
        this.taskId = (Long)row.get("ADTASK_ID");
        this.taskSetId = (Long)row.get("ADTASK_SET_ID");
        this.priority = (Integer)row.get("PRIORITY");
        this.adTaskDetailsId = (Long)row.get("ADTASK_DETAILS_ID");

        try {
            // One query joins AutomationActions to ADSMWorkFlowActions on WF_ACTION_ID and to
            // ADSMRequestSubCategory on SUB_CATEGORY, filtered to this taskId. Component, listener
            // class, name and subcategory therefore arrive in a single round trip.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AutomationActions", "ADSMWorkFlowActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, 2));
            query.addJoin(new Join("AutomationActions", "ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("AutomationActions", "WF_ACTION_ID"), taskId, 0));

            DataObject actionDataObject = CommonUtil.getPersistence().get(query);
            // If no action matches, those fields keep their earlier values; on a task from the
            // no-argument constructor that means componentId -1 and an empty name.
            if (!actionDataObject.isEmpty()) {
                Row actionRow = actionDataObject.getFirstRow("AutomationActions");
                this.componentId = (Long) actionRow.get("COMPONENT_ID");
                this.isDomainSpecificField = (Boolean) actionRow.get("IS_DOMAIN_SPECIFIC_FIELD");
                this.domainSpecificDataProviderClass = (String) actionRow.get("DOMAIN_SPECIFIC_DP_CLASS");
                this.subCategory = (Integer) actionRow.get("SUB_CATEGORY");

                Row actionDetailsRow = actionDataObject.getFirstRow("ADSMWorkFlowActions");
                this.commitListenerClassName = (String) actionDetailsRow.get("CLASS_NAME");
                // The stored action name is used as a resource-bundle key, so taskName holds the
                // localized text.
                this.taskName = rb.getString((String) actionDetailsRow.get("WF_ACTION_NAME"));

                Row subCategoryDetailsRow = actionDataObject.getFirstRow("ADSMRequestSubCategory");
                this.subCategoryName = (String) subCategoryDetailsRow.get("SUB_CATEGORY_NAME");

            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        // The inputs are rebuilt from scratch, so calling init twice does not duplicate them.
        inputList = new ArrayList<AdmpInput>();
        try {
          // Only input rows whose ADTASK_DETAILS_ID equals the id just read from row are used,
          // which lets one dataObject carry the inputs of several tasks.
          java.util.Iterator itr = dataObject.getRows("ADSMTaskInputDetails", new Criteria(Column.getColumn("ADSMTaskInputDetails", "ADTASK_DETAILS_ID"), adTaskDetailsId, 0));
          while (itr.hasNext()) {
              Row r = (Row)itr.next();
              AdmpInput input = new AdmpInput();
              input.init(r, dataObject, "ADSMTaskMultipleInputDetails", "TASK_SINGLE_INPUT_ID",rb);
              inputList.add(input);
          }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * MultipleInputs holds the live inputList rather than a copy, so changes made through the map
     * also change this task.
     */
    public HashMap getTaskInputDetailsMap(){
        HashMap inputDetails = new HashMap();
        ArrayList multipleInputValues = new ArrayList();
        inputDetails.put("REQUEST_ACTION", this.getTaskId());
        inputDetails.put("WF_ACTION_NAME", this.getTaskName());
        inputDetails.put("SUB_CATEGORY_NAME", this.getSubCategoryName());
        inputDetails.put("SUB_CATEGORY", this.getSubCategory());
        inputDetails.put("MultipleInputs", this.getInputList());
        return inputDetails;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public Integer getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(Integer subCategory) {
        this.subCategory = subCategory;
    }

    public void setCommitListenerClassName(String commitListenerClassName) {
        this.commitListenerClassName = commitListenerClassName;
    }
     /**
      * Records one execution of this task in the monitoring tables inside the caller's dataObject.
      * It adds an ADSMReqMonitorTask row and fills generated values to get its key, then branches.
      * Ordinary actions write their inputs plus one result row per target object. The create and
      * modify-user actions instead import CSV or scheduled inputs and write the import links. Any
      * exception is printed and rethrown.
      */
     public void addAdmpTaskHistoryRow(DataObject dataObject,long reqMonitorTaskSetId,List<String> guidList,List<String> objectList,ScheduledRequest robo)throws Exception {
        try{
            Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
            reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetId);
            reqMonitorTaskRow.set("REQUEST_ACTION",this.taskId);
            reqMonitorTaskRow.set("CREATION_TIME",System.currentTimeMillis());
            dataObject.addRow(reqMonitorTaskRow);
            // The generated key is read on the next line and used by every child row below, so it
            // must be filled in first.
            DataAccess.fillGeneratedValues(dataObject);
            reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
            // The five action ids listed here take the import branch in the else; every other
            // action takes this one.
            if(!(this.taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || this.taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || this.taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || this.taskId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || this.taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID))){
                for(AdmpInput input : this.inputList){
                    input.addMgmtInputHistoryRow(dataObject, reqMonitorTaskRow);
                }

                ///O365 specific
                List<String> selectedList = WorkFlowUtil.isO365MgmtAction(this.taskId)?objectList:guidList;
                System.out.println("Policy based request but other than create user action id:: " + this.taskId + " guidList:: " + guidList);
                // A null list is tolerated by the loop condition and writes no result rows. For
                // example, a guidList of three GUIDs yields three ReqMonitorTaskResultDetails
                // rows.
                for(int index =0;selectedList!=null && index < selectedList.size();index++) {
                    Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
                    reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                    reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", selectedList.get(index));
                    dataObject.addRow(reqMonitorTaskResultDetailsRow);
                }

            }
            else{
                HashMap actionDetailsMap = new HashMap();;
                // A non-empty CSV location wins and becomes a single csvLocation input. Otherwise
                // the first details map for robo's automation id supplies its MultipleInputs.
                // Either way inputList is appended to, and a null CSV location throws a
                // NullPointerException on isEmpty.
                if(!robo.getCsvFileLocation().isEmpty()) {
                    AdmpInput admpInput = new AdmpInput();
                    admpInput.setName("csvLocation");
                    admpInput.setValue(robo.getCsvFileLocation());
                    inputList.add(admpInput);
                }
                else{
                    // get(0) needs at least one details entry; an empty result fails here and is
                    // rethrown by the catch below.
                    HashMap details = ScheduledMgmtUtil.getMgmtAutomationActionDetails(robo.getAutomationId()).get(0);
                    ArrayList<AdmpInput> automationMultiInputs = (ArrayList<AdmpInput>) details.get("MultipleInputs");
                    inputList.addAll(automationMultiInputs);
                }
                    actionDetailsMap.put("MultipleInputs", this.inputList);
                // Each import action passes its own template category id, and the map handed over
                // contains only MultipleInputs.
                if(this.taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo,actionDetailsMap, FcExecuteActionConstants.userCreationTemplateCategoryId);
                }
                else if(this.taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo,actionDetailsMap, FcExecuteActionConstants.contactCreationTemplateCategoryId);
                }
                else if(this.taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo,actionDetailsMap, FcExecuteActionConstants.computerCreationTemplateCategoryId);
                }
                else if(this.taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo,actionDetailsMap, FcExecuteActionConstants.groupCreationTemplateCategoryId);
                }
                else if(this.taskId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)){
                    // For modify-user, an error list containing code 5 clears robo's imported flag
                    // before the import runs.
                    if (robo.isDataImported()) {
                        ArrayList errorList = robo.getErrorCodeList();
                        if(errorList!=null) {
                            if (errorList.contains(5)) {
                                robo.setIsDataImported(false);
                            }
                        }
                    }
                    RequestExecutionFlow.importDataForCreateRequest(robo,actionDetailsMap, FcExecuteActionConstants.userModificationTemplateCategoryId);
                }
                Long userCreationId = robo.getUserCreationId();
                // When robo carries a user-creation id, the monitor task row is linked to it here,
                // and further below it is given a template value.
                if(userCreationId != null) {
                    Row csvImportUpdateRow = new Row("ReqMonitorTaskCSVImportResult");
                    csvImportUpdateRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                    csvImportUpdateRow.set("USER_CREATION_ID", userCreationId);
                    dataObject.addRow(csvImportUpdateRow);
                }
                // The inputs are written after the CSV or automation inputs were appended, so
                // those entries are also recorded in the history.
                for(AdmpInput input : this.inputList){
                    input.addMgmtInputHistoryRow(dataObject, reqMonitorTaskRow);
                }
                if(userCreationId != null) {
                    Long layoutId = WorkFlowCommit.getLayoutIdForUserCreationId(userCreationId);
                    // A layout id of -1 falls back to the last input named template, compared
                    // without regard to case; for example template=42 gives layoutId 42.
                    // Long.parseLong throws on a non-numeric value.
                    if(layoutId.longValue() == -1) {
                        for (AdmpInput input : this.inputList) {
                            if (input.getName().equalsIgnoreCase("template")) {
                                layoutId = Long.parseLong(input.getValue());
                            }
                        }
                    }
                    Row taskInputToWFBoradRow = new Row("ReqMonitorTaskInputToADSMBoard");
                    // reqMonitorTaskId holds the same generated value as REQ_MONITOR_TASK_ID on
                    // the row added above.
                    taskInputToWFBoradRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                    taskInputToWFBoradRow.set("WF_ELEMENT_ID", WorkFlowUtil.WORKFLOW_STATUS_CREATED);
                    taskInputToWFBoradRow.set("VARIABLE_NAME", "templateName");
                    taskInputToWFBoradRow.set("VALUE", layoutId);
                    dataObject.addRow(taskInputToWFBoradRow);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }

     public Long getReqMonitorTaskId() {
        return reqMonitorTaskId;
    }

    /**
     * Adds a task-set detail row under the given task set, then one ADSMTaskInputDetails row per
     * input, each handed to AdmpInput.addRow together with the multi-input table and link column.
     * Failures are printed rather than thrown, so dataObject may end up holding only some of the
     * rows.
     */
    public void addAdmpTaskRow(DataObject dataObject, Row admpTaskSetRow,Row mgmtPolicyRow) {
        Row taskRow = new Row("ADSMTaskSetDetails");
        taskRow.set("ADTASK_ID",this.taskId);
        taskRow.set("ADTASK_SET_ID",admpTaskSetRow.get("ADTASK_SET_ID"));
        taskRow.set("PRIORITY", this.priority);
        try {
            dataObject.addRow(taskRow);
            for(AdmpInput input : this.inputList){
                Row inputRow = new Row("ADSMTaskInputDetails");
                // ADTASK_DETAILS_ID is taken from taskRow as it stands after addRow, so each input
                // row references the new task row within the same dataObject.
                inputRow.set("ADTASK_DETAILS_ID",taskRow.get("ADTASK_DETAILS_ID"));
                input.addRow(inputRow,dataObject,"ADSMTaskMultipleInputDetails","TASK_SINGLE_INPUT_ID");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

     public String getCommitListenerClassName() {
        return commitListenerClassName;
    }

     public UniqueValueHolder getUVHHolderForTaskDetailsId() {
        return uvhHolderForTaskDetailsId;
    }


    public ArrayList<AdmpInput> getInputList() {
        return inputList;
    }


    public Long getTaskId(){
        return taskId;
    }
    /**
     * The provider class is written under both domainSpecificDataProviderClassName and
     * domainSpecificDataProviderClass, and the JSON constructors read only the latter. org.json's
     * put drops a key whose value is null, so a null taskSetId produces output that the JSON
     * constructors fail on.
     */
    public JSONObject serializeToJsonObject() throws Exception {
        JSONObject taskJSONObject = new JSONObject();
        taskJSONObject.put("taskId",taskId);
        taskJSONObject.put("taskSetId",taskSetId);
        taskJSONObject.put("componentId",componentId);
        taskJSONObject.put("priority",priority);
        taskJSONObject.put("taskDetailsId",adTaskDetailsId);
        taskJSONObject.put("isDomainSpecificField",isDomainSpecificField);
        taskJSONObject.put("domainSpecificDataProviderClassName",domainSpecificDataProviderClass);
        taskJSONObject.put("domainSpecificDataProviderClass",domainSpecificDataProviderClass);
        taskJSONObject.put("moduleName",moduleName);
        taskJSONObject.put("fieldValues",this.getAdmpInputJSONArray());
        return taskJSONObject;
    }
    /**
     * Serializes the inputs in list order, giving the array that the JSON constructors read back
     * as fieldValues.
     */
    public JSONArray getAdmpInputJSONArray() throws Exception {
        JSONArray admpInputArray = new JSONArray();
        for(AdmpInput admpInput : inputList){
            admpInputArray.put(admpInput.serializeToJsonObject());
        }
        return admpInputArray;
    }
}
