/*
 * Stand-in for the vendor's AI agent framework: a chat session (a row of ADSAISession).
 */
package com.manageengine.aiagent.common.session.data;

public class Session {

	private final Long sessionId;
	private final String sessionName;

	public Session(Long sessionId, String sessionName) {
		this.sessionId = sessionId;
		this.sessionName = sessionName;
	}

	public Long getSessionId() {
		return sessionId;
	}

	public String getSessionName() {
		return sessionName;
	}
}
