/*
 * Drafts an automation configuration from the user's query with a one-node flow graph.
 * processGraphState builds and compiles the graph from the static @FunctionNode methods of this
 * class, then runs it. Running it calls generateAutomationConfig once, which stores the agent's
 * XML answer, turned into JSON, as the tool response.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.adventnet.sym.adsm.common.server.ziaassistant.AIExecutionBuilder;
import com.adventnet.sym.adsm.common.server.ziaassistant.annotations.FunctionNode;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ConfigGraphState;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.workflow.graph.CompiledFlowGraph;

import java.util.logging.Level;

import org.json.XML;

/**
 * Drafts an automation configuration from the user's query: the AUTOMATION_CONFIG_AGENT agent
 * writes it (XML), and the tool response is its JSON form.
 */
public class ConfigAgentWorkflow implements AgentWorkflow<ConfigGraphState> {

	@Override
	public ConfigGraphState processGraphState(ConfigGraphState graphState) {
		// The graph is rebuilt and compiled on every call. Its only node is
		// generateAutomationConfig, found through its @FunctionNode nodeName, and its one edge
		// leads to __END__.
		AgentFlowGraph<ConfigGraphState, ConfigAgentWorkflow> workflow = new AgentFlowGraph<>(ConfigGraphState.class, ConfigAgentWorkflow.class);
		workflow.addEdge("generateAutomationConfig", "__END__").setEntryPoint("generateAutomationConfig");
		CompiledFlowGraph<ConfigGraphState> compiledFlowGraph = workflow.compile();
		try {
			return compiledFlowGraph.invoke(graphState).getFinalState();
		} catch (Exception e) {
			// A failure while the graph runs is logged, and the state is returned as it was handed
			// in, so the caller finds no tool response.
			AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "The automation configuration workflow failed", e);
			return graphState;
		}
	}

	@FunctionNode(nodeName = "generateAutomationConfig", description = "Drafts the automation configuration")
	public static ConfigGraphState generateAutomationConfig(ConfigGraphState configGraphState) throws Exception {
		// Only the first result of the agent is read, and it is read as text.
		String config = (String) AIExecutionBuilder.create()
				.withAgent("AUTOMATION_CONFIG_AGENT")
				.withQuery(configGraphState.getUserQuery())
				.withResponseType(AIResponseType.XML)
				.execute().getResults()[0];
		// XML.toJSONObject turns elements into keys, so <a>1</a> becomes {"a":1}.
		configGraphState.setToolResponse(XML.toJSONObject(config));
		return configGraphState;
	}
}
