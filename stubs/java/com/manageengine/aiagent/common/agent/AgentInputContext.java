/*
 * Stand-in for the vendor's AI agent framework: what a caller gives an agent when it sets it up,
 * the form its answers must take and the chat session whose context it works in (none: a
 * one-off call).
 */
package com.manageengine.aiagent.common.agent;

import com.manageengine.aiagent.common.executor.constants.AIResponseType;

public class AgentInputContext {

	private AIResponseType responseType = AIResponseType.XML;
	private Long sessionId;

	public AgentInputContext setResponseType(AIResponseType responseType) {
		this.responseType = responseType;
		return this;
	}

	public AIResponseType getResponseType() {
		return responseType;
	}

	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	public Long getSessionId() {
		return sessionId;
	}
}
