/*
 * Stand-in for the vendor's WAF API: a file uploaded with an HTTP request, as the WAF checks it.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.core.type.def.UploadedFileDefinition;

public abstract class HttpAPIFileUpload {

	public abstract String getFieldName();

	public abstract UploadedFileDefinition getValidatedUploadedFile();

	public abstract FileScanResult getFileScanResult();
}
