/*
 * Concrete header rule with no added behaviour; the element constructor leaves all parsing to
 * HeaderRule.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class GeneralRequestHeaderRule extends HeaderRule 
{   
	static final String CONTENTLENGTH = "content-length";

	public GeneralRequestHeaderRule() {
		super();
	}
	
	GeneralRequestHeaderRule(Element element)
	{
		super(element);
	}
}
