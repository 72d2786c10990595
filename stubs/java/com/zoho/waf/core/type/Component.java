/*
 * Stand-in for the vendor's WAF core: a part of a request that the WAF parses.
 */
package com.zoho.waf.core.type;

public interface Component {
}
