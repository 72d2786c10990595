package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.xmlparser;

/**
 * Turns XML text into an instance of a response class and back.
 */
public interface XMLResponseParser<T> {

	public T parse(String xmlContent) throws XMLParseException;

	public String toXML(T object) throws XMLParseException;
}
