package com.adventnet.sym.adsm.common.webclient.model;

import java.util.HashMap;

/**
 * The "props" property of the management forms: the form's values by name (the mapped property
 * props(name) of the request), and the lists the screens keep in the form between requests (such
 * as the mailbox rights' MBR_ACL).
 */
public class BeanMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public BeanMap() {
	}

	/** The value as text: a String as it is, the first of several values, null when absent. */
	public String getProperty(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		return value.toString();
	}
}
