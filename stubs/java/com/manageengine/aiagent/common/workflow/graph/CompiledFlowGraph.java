/*
 * Stand-in for the vendor's AI agent framework: a flow graph ready to run, its nodes by name and
 * the one edge out of each. invoke runs the entry node and then each node the edge of the last
 * one names, until an edge names __END__; a node's exception ends the run and reaches the caller.
 */
package com.manageengine.aiagent.common.workflow.graph;

import com.manageengine.aiagent.common.state.BaseState;
import com.manageengine.aiagent.common.workflow.graph.data.GraphExecutionResult;

import java.util.HashMap;
import java.util.Map;

public class CompiledFlowGraph<S extends BaseState> {

	public static final String END = "__END__";

	private final String entryPoint;
	private final Map<String, GraphNode<S>> nodes;
	private final Map<String, String> edges;

	public CompiledFlowGraph(String entryPoint, Map<String, GraphNode<S>> nodes, Map<String, String> edges) {
		this.entryPoint = entryPoint;
		this.nodes = new HashMap<String, GraphNode<S>>(nodes);
		this.edges = new HashMap<String, String>(edges);
	}

	public GraphExecutionResult<S> invoke(S state) throws Exception {
		String current = entryPoint;
		int steps = 0;
		while (current != null && !END.equals(current)) {
			GraphNode<S> node = nodes.get(current);
			if (node == null) {
				throw new IllegalStateException("The flow graph has no node " + current);
			}
			if (++steps > nodes.size() * 10 + 10) {
				throw new IllegalStateException("The flow graph does not end");
			}
			state = node.execute(state);
			current = edges.get(current);
		}
		return new GraphExecutionResult<S>(state);
	}
}
