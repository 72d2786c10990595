/*
 * Stand-in for the vendor's AI agent framework: an agent that could not be made or could not get
 * its answer.
 */
package com.manageengine.aiagent.common.exception;

public class AIAgentException extends Exception {

	public AIAgentException(String message) {
		super(message);
	}

	public AIAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
