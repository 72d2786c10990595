/*
 * Stand-in for the vendor's WAF agent: a configuration the agent cannot work with.
 */
package com.zoho.waf.agent.error;

public class WAFAgentException extends Exception {

	public WAFAgentException(String message) {
		super(message);
	}
}
