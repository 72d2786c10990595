/*
 * Stand-in for the vendor's WAF agent: the configuration an agent is started with.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.constant.AgentConfigurationConstant;

public interface WAFAgentConfiguration {

	/** where the agent caches the configuration it fetched; none unless a configuration says so */
	default String getAgentConfigCache() {
		return null;
	}

	String getAppName();

	String getPortalID();

	String getWAFServerHost();

	AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource();

	AgentAuthenticator getAgentAuthenticator();
}
