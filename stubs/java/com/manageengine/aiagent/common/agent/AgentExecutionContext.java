/*
 * Stand-in for the vendor's AI agent framework: an agent's definition as ADSAIAgents holds it, its
 * instruction to the language model and the class of the tools it may call (none: no tools).
 */
package com.manageengine.aiagent.common.agent;

public class AgentExecutionContext {

	private final String instruction;
	private final String toolsClass;

	public AgentExecutionContext(String instruction, String toolsClass) {
		this.instruction = instruction;
		this.toolsClass = toolsClass;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getToolsClass() {
		return toolsClass;
	}
}
