/*
 * Stand-in for the vendor's AI agent framework: the kinds of agent. A reactive agent answers the
 * turn it is given, calling at most the tools its definition names.
 */
package com.manageengine.aiagent.common.agent.constants;

public enum AgentType {
	REACTIVE
}
