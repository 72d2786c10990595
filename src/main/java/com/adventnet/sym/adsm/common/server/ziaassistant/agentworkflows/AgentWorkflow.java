package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.manageengine.aiagent.common.state.BaseState;

/**
 * A workflow of the assistant: runs its flow graph on the state and returns the final state.
 */
public interface AgentWorkflow<S extends BaseState> {

	public S processGraphState(S graphState);
}
