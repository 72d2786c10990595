/*
 * Stand-in for the vendor's AI agent framework: the kinds of entry in an agent's context (and in
 * a session's stored chat, ADSAIChatEntry.CONTEXT_TYPE): the user's message, the model's
 * response, an error the agent tells the model about, and a tool's result.
 */
package com.manageengine.aiagent.common.state.constants;

public enum ContextType {
	USER(1), RESPONSE(2), ERROR(3), TOOL(4);

	private final int value;

	ContextType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The kind of the stored value; null for an unknown one. */
	public static ContextType getContextType(Integer value) {
		for (ContextType type : values()) {
			if (value != null && type.value == value.intValue()) {
				return type;
			}
		}
		return null;
	}
}
