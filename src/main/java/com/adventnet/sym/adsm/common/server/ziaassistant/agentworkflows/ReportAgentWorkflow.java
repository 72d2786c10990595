package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.adventnet.sym.adsm.common.server.ziaassistant.AIExecutionBuilder;
import com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.IntentClassifyResponse;
import com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.SQLResponse;
import com.adventnet.sym.adsm.common.server.ziaassistant.annotations.FunctionNode;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;
import com.adventnet.sym.adsm.common.server.ziaassistant.exceptions.AssistantOperationException;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ReportGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.ToolResponseUtil;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.workflow.graph.CompiledFlowGraph;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Answers a question about the directory data: the INTENT_CLASSIFIER agent says what kind of
 * query it is, the REPORT_AGENT agent writes its SQL over the synced tables, and the data tool
 * response is built from the query's result (a few rows inline, or a saved report). A graph given
 * to the constructor (as the management workflow gives one that stops after the SQL) replaces
 * this one. The state must carry LOGIN_ID, SESSION_ID and ADMP_AUTH_OBJECT.
 */
public class ReportAgentWorkflow implements AgentWorkflow<ReportGraphState> {

	private final CompiledFlowGraph<ReportGraphState> compiledFlowGraph;

	public ReportAgentWorkflow() {
		this(getCompiledFlowGraph());
	}

	public ReportAgentWorkflow(CompiledFlowGraph<ReportGraphState> compiledFlowGraph) {
		this.compiledFlowGraph = compiledFlowGraph;
	}

	/**
	 * A question the model finds out of scope or unclear, or a query it cannot write, ends with the
	 * reason as the tool response's error; any other failure leaves the state without a response.
	 */
	@Override
	public ReportGraphState processGraphState(ReportGraphState graphState) {
		try {
			return compiledFlowGraph.invoke(graphState).getFinalState();
		} catch (AssistantOperationException e) {
			graphState.setToolResponse(new JSONObject().put("error", e.getMessage()));
			return graphState;
		} catch (Exception e) {
			AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "The report workflow failed", e);
			return graphState;
		}
	}

	private static CompiledFlowGraph<ReportGraphState> getCompiledFlowGraph() {
		AgentFlowGraph<ReportGraphState, ReportAgentWorkflow> workflow = new AgentFlowGraph<>(ReportGraphState.class, ReportAgentWorkflow.class);
		workflow.addEdge("intentDetection", "generateSQLQuery")
				.addEdge("generateSQLQuery", "formatResponse")
				.addEdge("formatResponse", "__END__")
				.setEntryPoint("intentDetection");
		return workflow.compile();
	}

	@FunctionNode(nodeName = "intentDetection", description = "Finds what kind of report the query asks for")
	public static ReportGraphState intentDetection(ReportGraphState reportGraphState) throws Exception {
		IntentClassifyResponse intent = AIExecutionBuilder.create()
				.withAgent("INTENT_CLASSIFIER")
				.withQuery(reportGraphState.getEnhancedUserQuery())
				.withResponseType(AIResponseType.XML)
				.executeAndParseXML(IntentClassifyResponse.class);
		if ("false".equalsIgnoreCase(intent.getValid())) {
			String reason = intent.getClarificationNeeded();
			throw new AssistantOperationException(reason != null && !reason.isEmpty() ? reason : "The query is not about the directory data");
		}
		reportGraphState.setQueryType(intent.getQueryType());
		return reportGraphState;
	}

	@FunctionNode(nodeName = "generateSQLQuery", description = "Writes the SQL of the report")
	public static ReportGraphState generateSQLQuery(ReportGraphState reportGraphState) throws Exception {
		SQLResponse sqlResponse = AIExecutionBuilder.create()
				.withAgent("REPORT_AGENT")
				.withQuery(reportGraphState.getEnhancedUserQuery())
				.withResponseType(AIResponseType.XML)
				.executeAndParseXML(SQLResponse.class);
		if ("false".equalsIgnoreCase(sqlResponse.getIsValid()) || sqlResponse.getSqlQuery() == null) {
			throw new AssistantOperationException("No report could be made for the query");
		}
		reportGraphState.setSqlQuery(sqlResponse.getSqlQuery().trim());
		return reportGraphState;
	}

	@FunctionNode(nodeName = "formatResponse", description = "Builds the data tool response of the report")
	public static ReportGraphState formatResponse(ReportGraphState reportGraphState) throws Exception {
		reportGraphState.setToolResponse(ToolResponseUtil.buildDataToolResponse(reportGraphState));
		return reportGraphState;
	}
}
