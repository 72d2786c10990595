/*
 * Stand-in for the vendor's WAF agent: a rate-limit window of the agent.
 */
package com.zoho.waf.agent.ratelimiter;

public interface Window {
}
