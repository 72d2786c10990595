/*
 * Header rule for Content-Type, built from an XML element; HeaderRule supplies all behavior.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class ContentTypeRequestHeaderRule extends HeaderRule {

	public ContentTypeRequestHeaderRule(Element attackEle) {
		super(attackEle);
	}
}
