/*
 * Stand-in for the vendor's security filter library: checks a JSON value against the template of its
 * parameter rule (the rules of the keys it may hold). String values are passed through the XSS filter
 * that XSSTransitionUtil has set for the current thread, if any.
 */
package com.adventnet.iam.security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTemplateRule {

	public static boolean isTemplateDefinedJSONType(ParameterRule rule) {
		return rule.getDataType().startsWith("JSON") && !rule.getTemplateKeys().isEmpty();
	}

	public static JSONObject validateJSONObject(String value, ParameterRule rule) {
		try {
			return validate(new JSONObject(value), rule);
		} catch (JSONException e) {
			throw new IAMSecurityException("JSON_PARSE_ERROR", null, rule.getParamName(), rule, null, null);
		}
	}

	public static JSONArray validateJSONArray(String value, ParameterRule rule) {
		JSONArray array;
		try {
			array = new JSONArray(value);
		} catch (JSONException e) {
			throw new IAMSecurityException("JSON_PARSE_ERROR", null, rule.getParamName(), rule, null, null);
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			Object element = array.get(i);
			result.put(element instanceof JSONObject ? validate((JSONObject) element, rule) : element);
		}
		return result;
	}

	private static JSONObject validate(JSONObject json, ParameterRule rule) {
		String filterName = XSSTransitionUtil.getXssvalidationTransition().get();
		JSONObject result = new JSONObject();
		for (String key : json.keySet()) {
			ParameterRule keyRule = rule.getTemplateKeys().get(key);
			if (keyRule == null) {
				throw new IAMSecurityException("EXTRA_KEY_FOUND_IN_JSON", null, rule.getParamName(), rule, key, null);
			}
			Object value = json.get(key);
			if (value instanceof String) {
				String validated = keyRule.validateParamValue(null, rule.getParamName(), (String) value, key);
				result.put(key, filterName != null ? SecurityUtil.filterXSS(null, validated, filterName) : validated);
			} else {
				keyRule.validateParamValue(null, rule.getParamName(), String.valueOf(value), key);
				result.put(key, value);
			}
		}
		return result;
	}
}
