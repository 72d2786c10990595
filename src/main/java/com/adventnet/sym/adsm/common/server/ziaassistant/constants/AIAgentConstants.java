package com.adventnet.sym.adsm.common.server.ziaassistant.constants;

import java.util.logging.Logger;

/**
 * Names shared by the AI assistant's classes.
 */
public class AIAgentConstants {

	public static final Logger AI_ASSISTANT_LOGGER = Logger.getLogger("AIAssistantLogger");

	/** The delegation action of the assistant: the OUs whose objects its reports may show. */
	public static final Long ZIA_ACTION_ID = 5330L;

	/**
	 * The management actions the assistant can prepare, by the name the language model gives
	 * them (MgmtActionResponse.ActionType).
	 */
	public enum AgentMgmtAction {
		ENABLE("enable"), DISABLE("disable"), UNLOCK("unlock"), RESET_PASSWORD("reset_password");

		private final String value;

		AgentMgmtAction(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/** The action of the name, in any letter case; IllegalArgumentException for another. */
		public static AgentMgmtAction getAction(String value) {
			for (AgentMgmtAction action : values()) {
				if (action.value.equalsIgnoreCase(value)) {
					return action;
				}
			}
			throw new IllegalArgumentException("Unknown management action: " + value);
		}
	}
}
