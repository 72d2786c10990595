/*
 * Stand-in for the vendor's security filter library: the form an encrypted value must have under an
 * encryption protection rule: <encrypted-value regex="..."/>.
 */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class EncryptedValueRule {

	private final Pattern regex;

	public EncryptedValueRule(Element element) {
		String regex = element.getAttribute("regex");
		this.regex = SecurityUtil.isValid(regex) ? Pattern.compile(regex) : null;
	}

}
