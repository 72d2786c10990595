/*
 * Stand-in for the vendor's WAF agent: how the agent proves itself to the WAF server.
 */
package com.zoho.waf.agent;

public interface AgentAuthenticator {
}
