/*
 * Stand-in for the vendor's WAF core: the parsed value of a request component.
 */
package com.zoho.waf.core.validator;

public interface ParsedObject {
}
