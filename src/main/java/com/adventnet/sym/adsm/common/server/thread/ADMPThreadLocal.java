package com.adventnet.sym.adsm.common.server.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that the work of one request carries on its thread (the login, its authorization, the
 * assistant's session, ...), by name, until clear() ends them.
 */
public class ADMPThreadLocal {

	private static final ThreadLocal<HashMap<String, Object>> VALUES = new ThreadLocal<HashMap<String, Object>>() {
		@Override
		protected HashMap<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static void set(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static boolean containsKey(String key) {
		return VALUES.get().containsKey(key);
	}

	/** A copy of every value of the thread, by name. */
	public static Map<String, Object> getAll() {
		return new HashMap<String, Object>(VALUES.get());
	}

	public static void clear() {
		VALUES.remove();
	}
}
