/*
 * Stand-in for the vendor's security filter library: the throttles kept under one key, parsed from
 *   <throttles key="..." window="fixed|sliding"><throttle duration="1m" threshold="10"/>...</throttles>
 * Its throttles are kept in the order they are written, one per duration.
 */
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThrottlesRule {

	public enum Windows {
		FIXED, SLIDING
	}

	private final String key;
	private final Map<Long, ThrottleRule> throttleRuleMap = new LinkedHashMap<Long, ThrottleRule>();

	public ThrottlesRule(Element throttlesEle) {
		this.key = throttlesEle.getAttribute("key");
		if (!SecurityUtil.isValid(key)) {
			throw new RuntimeException("The configuration 'key' is mandatory for throttles.");
		}
		String window = throttlesEle.getAttribute("window");
		boolean sliding = SecurityUtil.isValid(window) && Windows.valueOf(window.trim().toUpperCase()) == Windows.SLIDING;
		NodeList children = throttlesEle.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "throttle".equals(child.getNodeName())) {
				ThrottleRule rule = sliding ? new SlidingWindowThrottleRule((Element) child) : new FixedWindowThrottleRule((Element) child);
				throttleRuleMap.put(rule.getDuration(), rule);
			}
		}
		if (throttleRuleMap.isEmpty()) {
			throw new RuntimeException("Throttles '" + key + "' have no throttle.");
		}
	}

	public String getKey() {
		return key;
	}

	public Map<Long, ThrottleRule> getThrottleRuleMap() {
		return Collections.unmodifiableMap(throttleRuleMap);
	}
}
