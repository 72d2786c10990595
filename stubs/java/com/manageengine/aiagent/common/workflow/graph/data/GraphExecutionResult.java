/*
 * Stand-in for the vendor's AI agent framework: the outcome of a run of a flow graph, the state
 * its last node returned.
 */
package com.manageengine.aiagent.common.workflow.graph.data;

import com.manageengine.aiagent.common.state.BaseState;

public class GraphExecutionResult<S extends BaseState> {

	private final S finalState;

	public GraphExecutionResult(S finalState) {
		this.finalState = finalState;
	}

	public S getFinalState() {
		return finalState;
	}
}
