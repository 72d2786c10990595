package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.xmlparser;

/**
 * XML that could not be turned into its response class, or the other way.
 */
public class XMLParseException extends Exception {

	public XMLParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
