/*
 * Pauses an orchestration run, either in place or through a scheduler. A delay of up to ten
 * seconds is served by waiting on this handler's monitor and reporting success at once. Any other
 * value or unit creates a named schedule and registers a scheduled task carrying the execution id,
 * the destination block id and a JSON snapshot of per-block macro maps from constructInputData,
 * then sets status 7. init runs first but tolerates the object-not-exist error so the delay can
 * still go ahead, and windUp(status) always runs at the end.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to execute IMTimeDelayHandler of orchestration blocks
 */
public class IMTimeDelayHandler extends ADMPIMBlockAction {

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    public IMTimeDelayHandler() {
    }

    /**
     * synchronized is required because wait is called below, and Object.wait throws
     * IllegalMonitorStateException unless the caller holds this object's monitor; it also
     * serializes concurrent execute calls on one instance.
     */
    @Override
    protected synchronized void execute(HashMap input, Properties status) {
        try {
            try {
                init(input, status, this.getClass().getName());
            } catch(Exception e) {
                // Only the error whose message equals the localized object-not-exist text is
                // absorbed; any other init failure is rethrown to the outer catch, which sets
                // status 3.
                if(!rb.getString("admp.workflow.robo_requester.history.object_not_exist").equalsIgnoreCase(e.getMessage())) {
                    sIMFLogger.log(Level.INFO, "Exception occurred while initializing time delay block - " + e.getMessage());
                    throw e;
                }
                sIMFLogger.log(Level.INFO, "Block initialization not success due to object not found in AD");
            }
            JSONObject timeDelayObj = new JSONObject((String) input.get("timeDelay"));
            String timeDelayValue = timeDelayObj.getString("value");
            String timeDelayUnit = timeDelayObj.getString("unit");
            // The value must parse as a long; a non-numeric string throws and ends in the outer
            // catch with status 3.
            long timeDelay = Long.parseLong(timeDelayValue);
            blockAuditProps.put("ads.incident_workflow.time_delay", timeDelayValue + " " + timeDelayUnit);
            blockAuditProps.put("admp.orchestration.block.prop.start_time", String.valueOf(System.currentTimeMillis()));
            // Worked cases: value 5 with unit "seconds" waits about 5000 ms inline, while 11
            // seconds or 1 minute goes to the scheduler; zero or negative seconds skip the wait
            // but still report success.
            if(timeDelay <= 10 && timeDelayUnit.equalsIgnoreCase("seconds")) {
                if(timeDelay > 0) {
                    wait(timeDelay*1000);
                }
                executionStatus = 2;
                executionStatusMsg = rb.getString("ads.incident_workflow.audit.time_delay_success");
            } else {
                // Joining the execution id with the current millis gives repeated delays in one
                // execution distinct schedule names.
                String scheduleName = "Orchestration_" + executionId.toString() + "_" + System.currentTimeMillis();
                Long scheduleId = OrchestrationUtil.createScheduler(scheduleName, timeDelayValue, timeDelayUnit);
                Long executionId = this.executionId;
                Long destinationBlockId = (Long) input.get("destinationBlockId");
                executionStatus = 7;
                executionStatusMsg = rb.getString("admp.workflow.view_request.workflow_status.schedule");
                // setSharedProps is called before constructInputData, which reads sharedProps to
                // build the task input.
                setSharedProps();
                OrchestrationUtil.addOrchestrationScheduledTask(scheduleId, executionId, destinationBlockId, constructInputData());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatus = 3;
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
        }
        windUp(status);
    }

    /**
     * Builds the task input: for each id in traversedBlockIds, that block's blockOrchMacroValueMap
     * is wrapped as a macroMap entry, and blocks without one are skipped. The id list,
     * executionTimes converted from Properties, and objectType are added. Any exception, such as a
     * missing traversedBlockIds or a null block entry, is printed and absorbed, and whatever was
     * filled so far is returned, possibly an empty object.
     */
    public JSONObject constructInputData() {
        JSONObject inputData = new JSONObject();
        try {
            JSONObject executionTimesJson = FcJSONUtility.propertyToJSONObject(executionTimes);
            JSONObject schedulerSharedProps = new JSONObject();
            JSONArray traversedBlockIds = (JSONArray) sharedProps.get("traversedBlockIds");
            for(int i = 0; i < traversedBlockIds.length(); i++) {
                String dBlockId = traversedBlockIds.getString(i);
                HashMap dBlockSharedProps = (HashMap) sharedProps.get(dBlockId);
                if(dBlockSharedProps.containsKey("blockOrchMacroValueMap")) {
                    HashMap blockOrchMacroValueMap = (HashMap) dBlockSharedProps.get("blockOrchMacroValueMap");
                    JSONObject blockOrchMacroValueObj = new JSONObject();
                    blockOrchMacroValueObj.put("macroMap",new JSONObject(blockOrchMacroValueMap));
                    schedulerSharedProps.put(dBlockId, blockOrchMacroValueObj);
                }
            }
            schedulerSharedProps.put("traversedBlockIds", traversedBlockIds);
            inputData.put("sharedProps", schedulerSharedProps);
            inputData.put("executionTimes", executionTimesJson);
            inputData.put("objectType", objectType);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return inputData;
    }
}
