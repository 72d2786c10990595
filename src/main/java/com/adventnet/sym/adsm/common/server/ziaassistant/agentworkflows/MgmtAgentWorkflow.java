/*
 * Turns a user's request for an account management action into either a prepared, saved action
 * awaiting confirmation or a link to a report of the affected users. processGraphState builds a
 * three-node graph and runs it on one MgmtGraphState; the node names match the FunctionNode
 * annotations on the static methods below. processManagementData asks an agent for the action,
 * report query and operation type, then checks the caller's authorization.
 * generateManagementReport runs a nested report workflow to get SQL, and formatResponse builds the
 * tool response. The state carries LOGIN_ID, SESSION_ID and ADMP_AUTH_OBJECT between nodes, and
 * any exception thrown while the graph runs is caught and turned into an error tool response.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.AIExecutionBuilder;
import com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.MgmtActionResponse;
import com.adventnet.sym.adsm.common.server.ziaassistant.annotations.FunctionNode;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;
import com.adventnet.sym.adsm.common.server.ziaassistant.exceptions.AssistantErrorCode;
import com.adventnet.sym.adsm.common.server.ziaassistant.exceptions.AssistantOperationException;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.MgmtGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ReportGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.AIActionUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.ToolResponseUtil;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.workflow.graph.CompiledFlowGraph;
import com.manageengine.aiagent.common.workflow.graph.data.GraphExecutionResult;

import net.sf.jsqlparser.JSQLParserException;

import org.json.JSONObject;

public class MgmtAgentWorkflow implements AgentWorkflow<MgmtGraphState> {

    @Override
    public MgmtGraphState processGraphState(MgmtGraphState graphState) {
        // The graph is rebuilt and compiled on every call; nothing is cached between invocations.
        CompiledFlowGraph<MgmtGraphState> compiledFlowGraph =  getCompiledFlowGraph();
        try{
            GraphExecutionResult<MgmtGraphState> graphStateGraphExecutionResult = compiledFlowGraph.invoke(graphState);
            return graphStateGraphExecutionResult.getFinalState();
        } catch (Exception e) {
            System.out.println("Error : "+graphState.getErrorDetails());
            // Failures are reported to the caller as a tool response rather than thrown;
            // String.valueOf turns a null exception message into the text "null".
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", String.valueOf(e.getMessage()));
            errorResponse.put("action", graphState.getMgmtAction());
            graphState.setToolResponse(errorResponse);
            return graphState;
        }
    }

    private CompiledFlowGraph<MgmtGraphState> getCompiledFlowGraph() {
        AgentFlowGraph<MgmtGraphState, MgmtAgentWorkflow> workflow = new AgentFlowGraph<>(MgmtGraphState.class, MgmtAgentWorkflow.class);

        // Edge order follows the data: processManagementData sets the search report query that
        // generateManagementReport needs, and formatResponse's multiple-operation path reads the
        // SQL query that generateManagementReport stores; "__END__" stops the graph after
        // formatting.
        workflow
                .addEdge("processManagementData", "generateManagementReport")
                .addEdge("generateManagementReport", "formatResponse")
                .addEdge("formatResponse", "__END__")
                .setEntryPoint("processManagementData");
        return workflow.compile();
    }


    /**
     * Processes Management Data for the AI agent.
     * This method determines the requested management action, stores it in the state and checks authorization for it.
     */
    @FunctionNode(nodeName = "processManagementData", description = "Processes management data for the agent")
    public static MgmtGraphState processManagementData(MgmtGraphState mgmtGraphState) throws AssistantOperationException, Exception {
        // Read before the agent call and used only for the authorization check at the end of this
        // node.
        Long loginId = (Long) mgmtGraphState.get("LOGIN_ID");

        // Sends the raw user query to MGMT_ACTION_AGENT with an XML response type and maps the XML
        // onto MgmtActionResponse.
        MgmtActionResponse mgmtActionResponse = AIExecutionBuilder.create()
                                                                  .withAgent("MGMT_ACTION_AGENT")
                                                                  .withQuery(mgmtGraphState.getUserQuery())
                                                                  .withResponseType(AIResponseType.XML)
                                                                  .executeAndParseXML(MgmtActionResponse.class);

        // An invalid response aborts with a message that is the JSON text built by
        // getErrorDetails, carrying errorCause and missingRequirements.
        if(mgmtActionResponse.isInvalid()) {
            throw new AssistantOperationException(getErrorDetails(mgmtActionResponse).toString());
        }

        MgmtActionResponse.ActionRequest actionRequest = mgmtActionResponse.getActionRequest();

        mgmtGraphState.setMgmtAction(actionRequest.getAction());
        mgmtGraphState.setSearchReportQuery(actionRequest.getReportQuery());
        mgmtGraphState.setOperationType(actionRequest.getOperationType());

        // The action name returned by the agent, not the user's wording, selects which permission
        // is checked.
        if(!checkForMgmtActionAuthorization(actionRequest.getAction(), loginId)) {
            throw new AssistantOperationException(AssistantErrorCode.UNAUTHORIZED_MGMT_ACTION);
        }
        
        return mgmtGraphState;
    }

    /**
     * Generates Management Report for the AI agent.
     * This method runs the report workflow for the search report query and stores the resulting SQL query in the state.
     */
    @FunctionNode(nodeName = "generateManagementReport", description = "Generates a management report based on the processed data")
    public static MgmtGraphState generateManagementReport(MgmtGraphState mgmtGraphState) throws AssistantOperationException {
        String reportQuery = mgmtGraphState.getSearchReportQuery();
        ReportGraphState reportGraphState = new ReportGraphState();
        // Extends the report query with a fixed instruction asking the report agent to include SAM
        // account name, object GUID, OU name and domain name among the selected columns.
        reportGraphState.setEnhancedUserQuery(reportQuery + ". Include Sam Account Name, Object GUID, OU Name and Domain Name in the selected columns if not explicitly mentioned in the query.");
        // The nested workflow gets its own state, so the three identity keys are copied across by
        // hand, and only the SQL query is copied back afterwards.
        reportGraphState.set("LOGIN_ID", mgmtGraphState.get("LOGIN_ID"));
        reportGraphState.set("SESSION_ID", mgmtGraphState.get("SESSION_ID"));
        reportGraphState.set("ADMP_AUTH_OBJECT", mgmtGraphState.get("ADMP_AUTH_OBJECT"));
        // Uses the two-node intent and SQL graph from getReportAgentCompiledFlowGraph, built anew
        // for this call.
        ReportAgentWorkflow reportAgentHandler = new ReportAgentWorkflow(getReportAgentCompiledFlowGraph());
        reportGraphState = reportAgentHandler.processGraphState(reportGraphState);
        mgmtGraphState.setSqlQuery(reportGraphState.getSqlQuery());
        return mgmtGraphState;
    }

    /**
     * Formats Management Action Response based on the generated report.
     * This method prepares the management action response for a single or multiple operation
     * and stores it as the tool response in the state.
     *
     * @param mgmtGraphState The MgmtGraphState containing the SQL query and session information.
     * @return The MgmtGraphState with the tool response set.
     * @throws AssistantOperationException If an error occurs during the operation.
     * @throws JSQLParserException If there is an issue parsing the SQL query.
     */
    @FunctionNode(nodeName = "formatResponse", description = "Prepares a management action response based on the report result")
    public static MgmtGraphState formatToolResponse(MgmtGraphState mgmtGraphState) throws AssistantOperationException, JSQLParserException {
        JSONObject toolResponse = new JSONObject();
        String operationType = mgmtGraphState.getOperationType();
        // Any operation type other than SINGLE's value, whatever it is, takes the
        // multiple-operation path.
        if(operationType.equals(MgmtActionResponse.OperationType.SINGLE.getValue())) {
            handleSingleOperation(mgmtGraphState);
        } else {
            handleMultipleOperation(mgmtGraphState);
        }
        return mgmtGraphState;
    }

    /**
     * Its JSON text becomes the exception message raised in processManagementData, so the cause
     * and the missing requirements reach the error tool response.
     */
    private static JSONObject getErrorDetails(MgmtActionResponse mgmtActionResponse) {
        MgmtActionResponse.InvalidAction invalidAction = mgmtActionResponse.getInvalidAction();
        JSONObject erorDetails = new JSONObject();
        erorDetails.put("errorCause", invalidAction.getCauseSafe());
        erorDetails.put("missingRequirements", invalidAction.getMissingRequirements());
        return erorDetails;
    }

    /**
     * The confirmation response decides whether an action can be prepared. Only when its
     * requiresAction flag is true (a missing flag counts as false) is a config with action,
     * uniqueId and domainName saved under the session. The saved id is then returned with an
     * instruction for the model to use it; otherwise the response goes back with only the action
     * name added.
     */
    private static void handleSingleOperation(MgmtGraphState mgmtGraphState) throws JSQLParserException {
        JSONObject toolResponse = ToolResponseUtil.buildUserConfirmationResponse(mgmtGraphState);
        toolResponse.put("action", mgmtGraphState.getMgmtAction());

        boolean requiresAction = toolResponse.optBoolean("requiresAction", false);

        if (requiresAction) {
            JSONObject userData = toolResponse.getJSONObject("userDetails");
            
            // Extract values from userDetails
            JSONObject configJson = new JSONObject();
            configJson.put("action", mgmtGraphState.getMgmtAction());
            // getString throws if userDetails lacks uniqueId or domainName, so a config is never
            // saved without both values.
            configJson.put("uniqueId", userData.getString("uniqueId"));
            configJson.put("domainName", userData.getString("domainName"));
            
            // Get session ID from mgmtGraphState
            Long aiActionId = AIActionUtil.saveActionDetails(
                    (Long) mgmtGraphState.get("SESSION_ID"),
                    AIActionUtil.ActionType.MANAGEMENT_ACTION,
                    configJson,
                    mgmtGraphState.getUserQuery()
            );
            
            toolResponse.put("actionId", aiActionId);
            toolResponse.put("internal_instruction", "use this Action Id to execute the prepared mgmt action");
        }
        mgmtGraphState.setToolResponse(toolResponse);
    }

    /**
     * Runs ToolResponseUtil.checkQueryResults for the SQL with the caller's auth object. A
     * no_results status yields an error message and saves nothing. Any other status, including an
     * absent one read as unknown, saves the SQL query as the action config and returns a report
     * link carrying the new action id as reportActionId. The accompanying message tells the user
     * to view and proceed from that link.
     */
    private static void handleMultipleOperation(MgmtGraphState mgmtGraphState) throws JSQLParserException {
        JSONObject toolResponse = new JSONObject();
        String sqlQuery = mgmtGraphState.getSqlQuery();
        ADMPAuthObject authObject = (ADMPAuthObject) mgmtGraphState.get("ADMP_AUTH_OBJECT");
        JSONObject queryResult = ToolResponseUtil.checkQueryResults(authObject, sqlQuery);
        String status = queryResult.optString("status", "unknown");

        if("no_results".equals(status)) {
            toolResponse.put("error", "No users found matching your criteria");
            toolResponse.put("message", "The search did not return any matching users. Please verify the search criteria or try a different search.");
            toolResponse.put("action", mgmtGraphState.getMgmtAction());
        } else {    
            JSONObject configJson = new JSONObject();
            configJson.put("sqlQuery", sqlQuery);
            
            Long actionId = AIActionUtil.saveActionDetails(
                (Long) mgmtGraphState.get("SESSION_ID"),
                AIActionUtil.ActionType.MANAGEMENT_ACTION,
                configJson,
                mgmtGraphState.getUserQuery()
            );
            toolResponse.put("report_link", "/reports/nlpReport/?reportActionId="+actionId);
            toolResponse.put("message", "A detailed report has been generated to perform this action. You can view and proceed it by clicking the link below.");
            toolResponse.put("action", mgmtGraphState.getMgmtAction());
        }
        mgmtGraphState.setToolResponse(toolResponse);
    }

    /**
     * ENABLE and DISABLE share one action id, while UNLOCK and RESET_PASSWORD each check their
     * own. Any other enum value skips the switch and returns false, so unlisted actions are
     * refused.
     */
    private static boolean checkForMgmtActionAuthorization(String actionName, Long loginId) {
        AIAgentConstants.AgentMgmtAction agentMgmtAction = AIAgentConstants.AgentMgmtAction.getAction(actionName);
        switch (agentMgmtAction) {
            case ENABLE:
            case DISABLE:
                return HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.ACCOUNT_ENABLE_DISABLE_ACTION_ID);
            case UNLOCK:
                return HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.UNLOCK_SINGLE_USER_ACTION_ID);
            case RESET_PASSWORD:
                return HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.RESET_PASSWORD_USER_ACTION_ID);
        }
        return false;
    }

    /**
     * Built like getCompiledFlowGraph: intentDetection runs first, then generateSQLQuery, then the
     * graph ends; it is compiled afresh on every generateManagementReport call.
     */
    private static CompiledFlowGraph<ReportGraphState> getReportAgentCompiledFlowGraph(){
        AgentFlowGraph<ReportGraphState, ReportAgentWorkflow> workflow = new AgentFlowGraph<>(ReportGraphState.class, ReportAgentWorkflow.class);

        workflow
                .addEdge("intentDetection", "generateSQLQuery")
                .addEdge("generateSQLQuery", "__END__")
                .setEntryPoint("intentDetection");
        return workflow.compile();
    }
}
