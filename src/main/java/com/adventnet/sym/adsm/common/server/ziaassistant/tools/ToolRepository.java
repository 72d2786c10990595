/*
 * Entry points for the AI assistant's tools. Each query method creates a graph state and seeds it
 * with every value in the calling thread's ADMPThreadLocal. It then adds the user's query, runs
 * the matching agent workflow, records a usage count against the login, and returns the workflow's
 * tool response as JSON text. executeMgmtAction instead asks a factory for a listener chosen by
 * action ID and runs that listener. Failures never propagate to the caller; each method returns
 * its own fixed "Internal Error" string.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.tools;

import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.thread.ADMPThreadLocal;
import com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.ConfigAgentWorkflow;
import com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.MgmtAgentWorkflow;
import com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.ReportAgentWorkflow;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ConfigGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.MgmtGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ReportGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIMgmtActionListener;
import com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIMgmtListenerFactory;
import com.manageengine.aiagent.common.state.BaseState;

import org.json.JSONObject;

public class ToolRepository {
    /**
     * Get product-specific data related to reports based on the provided user query.
     *
     * @param userQuery The natural language query describing the requested report data
     * @return The report tool response as an indented JSON string, or an error message on failure
     */
    public String getProductData(String userQuery) {
        // The state is created outside the try so the catch block can still read LOGIN_ID from it
        // when recording a failed query.
        ReportGraphState reportGraphState = new ReportGraphState();
        try{
            fillDefaultValues(reportGraphState);
            reportGraphState.setEnhancedUserQuery(userQuery);             // Set the enhanced user query
            ReportAgentWorkflow reportAgentHandler = new ReportAgentWorkflow();
            reportGraphState = reportAgentHandler.processGraphState(reportGraphState);          // Process the state through the report agent workflow
            // This counter is incremented only after the workflow finishes without throwing.
            ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.AI_REPORT_QUERIES, METrackerConstantsUtil.AI_REPORT_QUERIES, (Long) reportGraphState.get("LOGIN_ID"));
            // toString(2) pretty-prints the JSON with a two-space indent.
            return reportGraphState.getToolResponse().toString(2);                              // Return the report data in the response
        }catch (Exception e){
            // Any exception is counted as an out-of-scope report query, including missing
            // thread-local values and workflow errors.
            ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.AI_REPORT_OUT_OF_SCOPE_QUERIES, METrackerConstantsUtil.AI_REPORT_OUT_OF_SCOPE_QUERIES, (Long) reportGraphState.get("LOGIN_ID"));
            e.printStackTrace();
            String errorMessage = "Internal Error: Failed to get product data";
            return errorMessage;
        }
    }

    /**
     * Prepare a management action for AD based on the provided user query.
     *
     * @param userQuery The natural language query describing the management action to prepare
     * @return The management action tool response as an indented JSON string, or an error message on failure
     */
    public String prepareManagementAction(String userQuery) {
        // As in getProductData, the state is created before the try so the failure counter can
        // read LOGIN_ID from it.
        MgmtGraphState mgmtGraphState = new MgmtGraphState();
        try {
            fillDefaultValues(mgmtGraphState);
            mgmtGraphState.setUserQuery(userQuery);                                             // Set the user query
            MgmtAgentWorkflow mgmtAgentWorkflow = new MgmtAgentWorkflow();
            mgmtGraphState = mgmtAgentWorkflow.processGraphState(mgmtGraphState);               // Process the state through the management agent workflow
            ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.AI_MGMT_QUERIES, METrackerConstantsUtil.AI_MGMT_QUERIES, (Long) mgmtGraphState.get("LOGIN_ID"));

            return mgmtGraphState.getToolResponse().toString(2);                                // Return the management action details in the response
        }catch (Exception e){
            // Any failure in this path counts as an out-of-scope management query.
            ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.AI_MGMT_OUT_OF_SCOPE_QUERIES, METrackerConstantsUtil.AI_MGMT_OUT_OF_SCOPE_QUERIES, (Long) mgmtGraphState.get("LOGIN_ID"));
            e.printStackTrace();
            String errorMessage = "Internal Error: Failed to prepare management action";
            return errorMessage;
        }
    }

    /**
     * Create an automation configuration based on the provided user query.
     *
     * @param userQuery The natural language query describing the automation configuration to create
     * @return The automation configuration tool response as a JSON string, or an error message on failure
     */
    public String createAutomationConfig(String userQuery) {
        // Here the state is created inside the try, and a failure increments no counter. The
        // success response is written as compact JSON, not indented.
        try {
            ConfigGraphState configGraphState = new ConfigGraphState();
            fillDefaultValues(configGraphState);
            configGraphState.setUserQuery(userQuery);
            ConfigAgentWorkflow configAgentWorkflow = new ConfigAgentWorkflow();
            configGraphState = configAgentWorkflow.processGraphState(configGraphState);
            ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.AI_AUTOMATION_CONFIG_QUERIES, METrackerConstantsUtil.AI_AUTOMATION_CONFIG_QUERIES, (Long) configGraphState.get("LOGIN_ID"));
            return configGraphState.getToolResponse().toString();                                           // Return the automation configuration details in the response
        }catch (Exception e){
            e.printStackTrace();
            String errorMessage = "Internal Error: Failed to create automation config";
            return errorMessage;
        }
    }

    /**
     * Needs only LOGIN_ID in the thread-local, not SESSION_ID. Errors from building the listener,
     * such as a failed user lookup in its constructor, and errors from the action itself all
     * return the same error string.
     */
    public String executeMgmtAction(Long actionId){
        try{
            Long loginId = getLoginId();
            AIMgmtActionListener listener = AIMgmtListenerFactory.getMgmtActionListener(actionId, loginId);
            JSONObject toolResponse = listener.executeMgmtAction();
            return toolResponse.toString(2);
        }catch (Exception e) {
            e.printStackTrace();
            String errorMessage = "Internal Error: Failed to execute management action";
            return errorMessage;
        }
    }

    /**
     * Throws when the thread has no LOGIN_ID. The stored value must be a Long, or the cast fails.
     */
    private Long getLoginId() throws Exception {
        if(!ADMPThreadLocal.containsKey("LOGIN_ID")) {
            throw new RuntimeException("Internal Error Occurs");
        }
        return (Long) ADMPThreadLocal.get("LOGIN_ID");
    }

    /**
     * Both LOGIN_ID and SESSION_ID must be present on the calling thread. Every thread-local entry
     * is then copied into the state, which is where the LOGIN_ID later read from the state comes
     * from.
     */
    private void fillDefaultValues(BaseState defaultGraphState) {
        if(!ADMPThreadLocal.containsKey("LOGIN_ID") || !ADMPThreadLocal.containsKey("SESSION_ID")) {
            throw new IllegalArgumentException("Internal Error Occurs");
        }
        defaultGraphState.fromMap(ADMPThreadLocal.getAll());
    }

}
