/*
 * Continues an incident workflow execution from a delayed block when its schedule fires.
 * executeTask loads the rows tied to the schedule ID and reads the saved INPUT_DATA JSON. It marks
 * the pending time-delay audit as successful and, unless there is no block to resume, rebuilds the
 * inputs each block of the template needs. Those inputs combine shared run values (resource
 * bundle, object identity, macro parser, user properties) with each block's own input details and
 * the macro values gathered from every scheduled row of the same execution. The result is wrapped
 * in an IMExecuteTemplateAction that starts at the resumed block and is handed to
 * IMExecutionHandler.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.incident.imworkflow.IMDBlock;
import com.manageengine.ads.fw.incident.imworkflow.IMDLink;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import com.manageengine.ads.fw.incident.imworkflow.IMExecuteTemplateAction;
import com.manageengine.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.manageengine.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestrationScheduledTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // GET TASK PROPS TO IDENTIFY THE EXECUTION DETAILS
            Long scheduleId = taskContext.getScheduleID();
            // If no row matches the schedule ID, the map comes back empty or partial; unboxing
            // BLOCK_ID further down then throws, and the run fails through the catch.
            HashMap orchestrationScheduledTaskProps = getOrchestrationScheduledTaskProps(scheduleId);
            Long loginId = (Long) orchestrationScheduledTaskProps.get("LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            String domainName = (String) orchestrationScheduledTaskProps.get("OBJECT_DOMAIN");
            Integer objectType = 1;
            String objectGUID = (String)orchestrationScheduledTaskProps.get("OBJECT_GUID");
            Long auditObjectId = (Long)orchestrationScheduledTaskProps.get("OBJECT_ID");
            Long orchestrationTemplateId = (Long)orchestrationScheduledTaskProps.get("TEMPLATE_ID");
            Long executionId = (Long)orchestrationScheduledTaskProps.get("EXECUTION_ID");
            Long resumedBlockId = (Long) orchestrationScheduledTaskProps.get("BLOCK_ID");
            Long auditId = (Long) orchestrationScheduledTaskProps.get("AUDIT_ID");
            Properties executionTimes = new Properties();
            String inputData = (String) orchestrationScheduledTaskProps.get("INPUT_DATA");
            JSONObject inputJson = new JSONObject();
            if(inputData != null && !inputData.isEmpty()){
                inputJson = new JSONObject(inputData);
                boolean isInterrupted = inputJson.optBoolean("isInterrupted", false);
                // An interrupted run returns before any audit row is touched, so the execution's
                // statuses stay as they were.
                if(isInterrupted){
                    return;
                }
            }
            // The delayed block stored the type of the object the run acts on (users when absent).
            objectType = inputJson.optInt("objectType", 1);
            if(inputJson.has("executionTimes")){
                // Only the saved executionTimes object is carried over; without it, the empty
                // Properties created above is passed to every block.
                executionTimes =  FcJSONUtility.JSONObjectToProps(inputJson.getJSONObject("executionTimes"));
            }
            // Updating the time delay block status to success
            updateTimeDelayAuditStatus(executionId, 2, "ads.incident_workflow.audit.time_delay_success");
            // When the resumed block ID is -1, the whole execution is marked completed with status
            // 2 and no task is queued.
            if(resumedBlockId.longValue() == -1L){
                IMUtil.auditExecutionCompleted(executionId,2,"ads.incident_workflow.exec_status.completed_successfully");
                return;
            }
            // Otherwise the execution goes back to status 1 with the inputs-received message
            // before the template is rebuilt.
            IMUtil.auditExecutionCompleted(executionId, 1,"ads.incident_workflow.status.inputs_received");
            // I) PREPARE INPUT MAP IN HASHMAP
            HashMap inputs = new HashMap();
            // These entries are copied into every block's map, so all blocks share the same
            // bundle, parser and property map instances.
            inputs.put("rb", rb);

            inputs.put("domainName", domainName);
            inputs.put("objectType", objectType);
            inputs.put("objectGuid", objectGUID);

            // The scheduling login is recorded both as the executor and as the login.
            inputs.put("executedBy", loginId);
            inputs.put("loginId", loginId);

            // II) FETCH THE TEMPLATE TO BE EXECUTED
            IMDataTemplate orchestrationTemplate = new IMDataTemplate(orchestrationTemplateId);
            Long templateId = orchestrationTemplate.getTemplateId();
            // III) INITIALIZE THE MACRO PARSER
            ADMPMacroParser macroParser = new ADMPMacroParser(auditObjectId, objectGUID, objectType, new Hashtable(), loginId, domainName, String.valueOf(orchestrationTemplate.getTemplateName()), "admp.common.text.orchestration", rb);
            // The parser is initialised before it goes into the inputs map that every block
            // receives; its audit object ID is read again for each block below.
            macroParser.init();
            inputs.put("macroParser", macroParser);
            inputs.put("orchestrationTemplateName", orchestrationTemplate.getTemplateName());

            // IV) ADDING USER PROPERTIES IN INPUT MAP
            HashMap userProperties = OrchestrationUtil.getUserProperties(orchestrationTemplate, objectGUID, objectType, domainName, loginId);
            inputs.put("userProps", userProperties);

            // COLLECT THE ORCHESTRATION MACRO VALUES SHARED BY THE BLOCKS ALREADY TRAVERSED IN THIS EXECUTION
            HashMap totalOrchMacroValueMap = contructSchedulerSharedProps(executionId);
            // templateOrchMacroMap comes from the template itself, while totalOrchMacroValueMap
            // holds values already produced by earlier blocks of this run; every block gets both
            // unchanged.
            JSONObject templateOrchMacroMap = OrchestrationUtil.getTemplateOrchMacroMap(orchestrationTemplate);
            // BLOCK ID VS BLOCK SPECIFIC INPUT MAP, PASSED ALONG TO EXECUTE THE TEMPLATE
            HashMap blockVsInputMap = new HashMap();
            ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
            ArrayList<IMDLink> imDataLinkList = orchestrationTemplate.getDLinkList();
            // Builds one map per block, keyed by the block ID as a string.
            for(IMDBlock imdBlock : imDataBlockList){
                JSONObject blockInputs = imdBlock.getInputDetails();
                HashMap blockSpecificInputs = new HashMap();
                // preparing the input map
                Iterator iterator =  blockInputs.keys();
                while (iterator.hasNext()){
                    String attributeName = (String) iterator.next();
                    blockSpecificInputs.put(attributeName, blockInputs.get(attributeName));
                }
                // putAll runs after the block's own inputs are copied, so a block input with the
                // same name as a shared key, such as "loginId", is replaced by the shared value.
                blockSpecificInputs.putAll(inputs);
                Long auditObjId = macroParser.getAuditObjId();
                ArrayList<Long> auditObjIdList = new ArrayList<>();
                auditObjIdList.add(auditObjId);
                ArrayList<Long> auditIDList = new ArrayList<>();
                auditIDList.add(auditId);
                // Looked up for each block from the run's single audit ID and the parser's audit
                // object ID.
                DataObject auditDataObject = OrchestrationUtil.getAuditDataObject(auditIDList,auditObjIdList);
                blockSpecificInputs.put("auditDataObj", auditDataObject);
                // The destination is found from the template's links, starting at this block.
                Long destinationBlockId = OrchestrationUtil.getDestinationBlockId(imdBlock.getDBlockId(),imDataLinkList);
                blockSpecificInputs.put("destinationBlockId",destinationBlockId);
                blockSpecificInputs.put("templateOrchMacroMap",templateOrchMacroMap);
                blockSpecificInputs.put("totalOrchMacroValueMap", totalOrchMacroValueMap);
                if(executionTimes != null){
                    blockSpecificInputs.put("executionTimes", executionTimes);
                }
                // The block ID is also stored inside its own map, as a string like its key.
                blockSpecificInputs.put("dBlockId", imdBlock.getDBlockId().toString());
                blockVsInputMap.put(imdBlock.getDBlockId().toString(), blockSpecificInputs);
            }

            // ADD A FLAG TO DETECT THE EXECUTION MODE AS WELL
            blockVsInputMap.put("isEnhancedFlow", true);
            // V) TASK CREATION
            IMExecuteTemplateAction task = new IMExecuteTemplateAction(resumedBlockId, templateId, executionId, blockVsInputMap);
            // VI) ADD THE TASK TO THE HANDLER
            IMExecutionHandler.getInstance().addTask(task, executionId, templateId);
        } catch (Exception exception) {
            // Errors are printed and reported to the task engine, so it sees this run as failed.
            exception.printStackTrace();
            // Any failure, including a missing property, reaches the task engine as a
            // TaskExecutionException that carries the original message.
            throw new TaskExecutionException(exception.getMessage(), exception);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Moves the execution's audit row that still has STATUS 7 to the given status and localized
     * message. Only the first matching audit row is changed, and when none matches nothing is
     * written. It uses the default resource bundle, not the scheduling login's, and swallows
     * errors so the caller carries on.
     */
    public static void updateTimeDelayAuditStatus(Long executionId, int status, String statusMessage) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
            Criteria criteria = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0);
            // This STATUS condition applies to the joined audit table, which is why the join is
            // added below.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSIMExecutionAudit", "STATUS"), 7, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(new Join("ADSIMExecution", "ADSIMExecutionAudit", new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSIMExecutionAudit");
                row.set("STATUS", status);
                row.set("STATUS_MSG", rb.getString(statusMessage));
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
    /**
     * Flattens the first row of every table the joined query returns into one map keyed by bare
     * column name, skipping null values. A column name found in more than one table, such as
     * EXECUTION_ID, keeps whichever value is put last. Errors are printed and the map gathered so
     * far is returned.
     */
    private static HashMap getOrchestrationScheduledTaskProps(Long scheduleId){
        HashMap props = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OrchestrationScheduledTask"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("OrchestrationScheduledTask","SCHEDULE_ID"),
                    scheduleId, 0));
            // The chain links the schedule to its execution, the orchestration audit, the audited
            // object and its audit details, so the columns executeTask reads can come from any of
            // these tables.
            selectQuery.addJoin(new Join("OrchestrationScheduledTask", "ADSIMExecution",new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, 2));
            selectQuery.addJoin(new Join("ADSIMExecution", "ADSMOrchestrationExecutionAudit",new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, 2));
            selectQuery.addJoin(new Join("ADSMOrchestrationExecutionAudit", "ADSMAuditObjs",new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2));
            selectQuery.addJoin(new Join("ADSMAuditObjs", "ADSMAuditDetails",new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            List tableNames = dataObject.getTableNames();
            for (Object tableNameObj : tableNames) {
                String tableName = (String) tableNameObj;
                Row row = dataObject.getFirstRow(tableName);
                List columnNames = row.getColumns();
                for (Object columnNameObj : columnNames) {
                    String columnName = (String) columnNameObj;
                    Object columnValue = row.get(columnName);
                    if(columnValue != null){
                        props.put(columnName, columnValue);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return props;
    }

    /**
     * Merges the macroMap of every traversed block, taken from all scheduled rows of the
     * execution, into one map. If one row lists traversed block b1 with macroMap {X: 1} and
     * another lists b2 with {X: 2}, X keeps the value from whichever row is read last, because
     * putAll overwrites. A row without sharedProps or traversedBlockIds throws, which ends the
     * merge and returns what was gathered so far.
     */
    private static HashMap contructSchedulerSharedProps(Long executionId){
        HashMap totalOrchMacroValueMap = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OrchestrationScheduledTask"));
            Criteria criteria = new Criteria(Column.getColumn("OrchestrationScheduledTask", "EXECUTION_ID"), executionId,
                    0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("OrchestrationScheduledTask","TASK_ID"));
            selectQuery.addSelectColumn(Column.getColumn("OrchestrationScheduledTask","EXECUTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("OrchestrationScheduledTask","INPUT_DATA"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("OrchestrationScheduledTask");
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String inputData = (String) row.get("INPUT_DATA");
                    // skip rows without input data
                    if(inputData == null || inputData.isEmpty()){
                        continue;
                    }
                    JSONObject inputJson = new JSONObject(inputData);
                    JSONObject sharedProps = inputJson.getJSONObject("sharedProps");
                    JSONArray traversedBlockIds = sharedProps.getJSONArray("traversedBlockIds");
                    // only the blocks that have been traversed
                    for(Object blockId : traversedBlockIds){
                        // A traversed block with no entry of its own, or with no macroMap, adds
                        // nothing.
                        if(sharedProps.has(String.valueOf(blockId))){
                            JSONObject blockSharedProps = sharedProps.getJSONObject((String) blockId);
                            if(blockSharedProps.has("macroMap")){
                                JSONObject blockOrchMacroValueObj = blockSharedProps.getJSONObject("macroMap");
                                totalOrchMacroValueMap.putAll(blockOrchMacroValueObj.toMap());
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return totalOrchMacroValueMap;
    }
}
