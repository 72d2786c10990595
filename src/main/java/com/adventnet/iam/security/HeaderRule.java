/*
 * Holds one header's validation rule as a ParameterRule built from an XML element, and checks a
 * header value against it, splitting multivalued headers first. The header name comes from that
 * rule, and getHeaderValue reads the header from the request that SecurityUtil reports as current.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public abstract class HeaderRule
{
	 private ParameterRule headerRule;
	 
	 public HeaderRule(){}

	 public HeaderRule(Element headerElement)
	 {
	 	headerRule = new ParameterRule(headerElement);
	 	// Header values are validated without being stored on the rule.
	 	headerRule.storeParameterValue = false;
	 }
	 
	 public ParameterRule getHeaderRule() 
	 {
	 	return headerRule;
	 }

	 public void setHeaderRule(ParameterRule headerRule) 
	 {
	 	this.headerRule = headerRule;
	 }
	 
	 public String validate(SecurityRequestWrapper securedRequest,String headerValue)
	 {
	 	String validated_header_value=null;
		
	 	//used for multivalued headers
		if(headerRule!=null)
		{
		 	if(headerRule.isSplitDefined())
		 	{
		 		for(String value : headerRule.getSplitPattern().split(headerValue))
		 		{
		 			// Each split piece is validated in turn, but only the last piece's result is
		 			// returned.
		 			validated_header_value = headerRule.validateParamValue(securedRequest,getHeaderName(),value,null);
		 		}
		 	}
		 	else
		 	{
		 		validated_header_value = headerRule.validateParamValue(securedRequest,getHeaderName(),headerValue,null);
		 	}
		}
		
	 	return validated_header_value;
	 }
	 
	 public String getHeaderName()
	 {
	 	
	 	return this.getHeaderRule().getParamName();
	 }

	
	 public String getHeaderValue()
	 {
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		return request != null ? request.getHeader(getHeaderName()) : null;
	 }


     @Override
     public String toString()
     {
   	  return headerRule.toString();
     }
}
