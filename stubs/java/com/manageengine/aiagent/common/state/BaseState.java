/*
 * Stand-in for the vendor's AI agent framework: the state that the nodes of a flow graph pass on,
 * values by name.
 */
package com.manageengine.aiagent.common.state;

import java.util.HashMap;
import java.util.Map;

public class BaseState {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	/** Takes every value of the map. */
	public void fromMap(Map<String, Object> map) {
		values.putAll(map);
	}
}
