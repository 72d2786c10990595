package com.adventnet.sym.adsm.common.webclient.formats;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies a naming format to an object's values.
 */
public class UserModificationFormatUtil {

	private static final Pattern MACRO = Pattern.compile("%([A-Za-z][A-Za-z0-9-]*)%");

	/**
	 * The format with each %name% replaced by the object's value of that attribute (names
	 * compared ignoring case; an unknown one gives ""). Text without macros is returned as it is.
	 */
	public static String getFormatValue(String format, Properties attributeValues, Properties options, String module) {
		if (format == null) {
			return null;
		}
		Matcher matcher = MACRO.matcher(format);
		StringBuffer value = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(value, Matcher.quoteReplacement(lookup(attributeValues, matcher.group(1))));
		}
		matcher.appendTail(value);
		return value.toString();
	}

	private static String lookup(Properties values, String name) {
		if (values == null) {
			return "";
		}
		for (Object key : values.keySet()) {
			if (key.toString().equalsIgnoreCase(name)) {
				Object value = values.get(key);
				return value == null ? "" : value.toString();
			}
		}
		return "";
	}
}
