/*
 * Stand-in for the vendor's AI agent framework: what one call of the language model gave (its
 * answers, the first being the one asked for).
 */
package com.manageengine.aiagent.common.executor.data;

public class AIExecutionResponse {

	private final Object[] results;

	public AIExecutionResponse(Object[] results) {
		this.results = results;
	}

	public Object[] getResults() {
		return results;
	}
}
