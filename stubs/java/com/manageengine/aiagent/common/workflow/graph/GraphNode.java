/*
 * Stand-in for the vendor's AI agent framework: a node of a flow graph, which takes the state
 * and returns the state the next node gets.
 */
package com.manageengine.aiagent.common.workflow.graph;

import com.manageengine.aiagent.common.state.BaseState;

public interface GraphNode<S extends BaseState> {

	public S execute(S state) throws Exception;
}
