/*
 * Converts XML text to an instance of the response class given to the constructor, and converts
 * such an instance back to XML, using JAXB. Both methods build a new JAXBContext on every call, so
 * no marshalling state is shared between calls. Each method wraps JAXB or StAX failures in
 * XMLParseException and keeps the original as its cause.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.xmlparser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JAXBResponseParser<T> implements XMLResponseParser<T> {
    /**
     * Root type bound into every JAXBContext; parse also uses it to check the type of the
     * unmarshalled result.
     */
    private final Class<T> responseClass;

    public JAXBResponseParser(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public T parse(String xmlContent) throws XMLParseException {
        try {
            JAXBContext context = JAXBContext.newInstance(responseClass);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // DTDs and external entities are disabled for the untrusted response content
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(xmlContent));
            // Unmarshalling from the configured stream reader, not from the raw string, keeps the
            // DTD and entity settings in force. The cast throws an uncaught ClassCastException,
            // not XMLParseException, if the root does not map to the response class.
            return responseClass.cast(unmarshaller.unmarshal(streamReader));
        } catch (JAXBException | XMLStreamException e) {
            throw new XMLParseException("Failed to parse XML response", e);
        }
    }

    @Override
    public String toXML(T object) throws XMLParseException {
        try {
            JAXBContext context = JAXBContext.newInstance(responseClass);
            Marshaller marshaller = context.createMarshaller();
            // Formatted output adds line breaks and indentation to the returned string.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new XMLParseException("Failed to convert object to XML", e);
        }
    }
}
