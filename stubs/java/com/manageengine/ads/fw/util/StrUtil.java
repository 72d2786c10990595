/*
 * Stand-in for the vendor framework's string utility (com.manageengine.ads.fw.util.StrUtil): the
 * escaping of a value put into an LDAP search filter (RFC 4515). Only the member the product calls.
 */
package com.manageengine.ads.fw.util;

public class StrUtil {

	/** The value with \ * ( ) and NUL written as \5c \2a \28 \29 \00, so a filter matches it literally. */
	public static String ldapEscape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
