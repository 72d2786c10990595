/*
 * Stand-in for the vendor's WAF core: an uploaded file as the WAF describes it.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;

public interface UploadedFileDefinition {

	String getFileName();

	String getFileExtension();

	String getHash();

	String getDetectedContentType();

	String getUploadContentType();

	Object getContent() throws IOException;

	boolean isMalicious();

	Object getValue();

	void setParsedComponentValue(Component component, ParsedObject componentValue);

	ParsedObject getParsedComponentValue(Component component);
}
