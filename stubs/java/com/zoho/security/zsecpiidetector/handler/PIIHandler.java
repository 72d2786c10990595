/*
 * Stand-in for the vendor's PII detector: what is done with the PII found; the default handler.
 */
package com.zoho.security.zsecpiidetector.handler;

public class PIIHandler {

	public static final PIIHandler DEFAULT_PII_HANDLER = new PIIHandler();
}
