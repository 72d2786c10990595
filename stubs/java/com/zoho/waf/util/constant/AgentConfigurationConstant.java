/*
 * Stand-in for the vendor's WAF agent: its configuration constants.
 */
package com.zoho.waf.util.constant;

public class AgentConfigurationConstant {

	/** where the agent takes its WAF configuration from */
	public enum WAF_CONFIG_SOURCE_VALUE {
		LOCAL
	}
}
