/*
 * Lets scanning code read parameters, the original body and multipart files through the
 * SecurityRequestWrapper stored as a request attribute under its class name. Each attribute-based
 * accessor looks it up again on every call and returns null when it is absent.
 */
package com.adventnet.iam.security;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AppFirewallRequestWrapper extends HttpServletRequestWrapper{
	
	public AppFirewallRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Overrides the standard lookup so values come from the secure wrapper's logging view, not the
	 * wrapped request.
	 */
	public String[] getParameterValues(String paramName) {
		
		SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) getAttribute(SecurityRequestWrapper.class.getName());
		if(secureRequest != null)
		{
			return secureRequest.getParameterValuesForLogging(paramName);
		}
		
		return null;
	}
	
	public String getInputStreamContentforScanning()
	{
		SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) getAttribute(SecurityRequestWrapper.class.getName());
		if(secureRequest != null)
		{
			return secureRequest.getOriginalInputStreamContent();
		}
		
		return null;
	}
	
	/**
	 * Needs no request attribute: reads the file prepared for validation into a string, and I/O
	 * failures reach the caller.
	 */
	public String getFileContentforScanning(UploadedFileItem multipartfile) throws FileNotFoundException, IOException 
	{
		String attachedFileContent = null;
		
		attachedFileContent =  SecurityUtil.getFileAsString(multipartfile.getUploadedFileForValidation());
		
		return attachedFileContent;
	}
	
	public List<UploadedFileItem> getMultiPartFiles()
	{
		SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) getAttribute(SecurityRequestWrapper.class.getName());
		if(secureRequest != null)
		{
			return secureRequest.getMultipartFiles();
		}
		return null;
	}

}
