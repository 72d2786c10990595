/*
 * Stand-in for the vendor's security filter library: the rule of one parameter (or header, or key of
 * a JSON value), read from
 *   <param name="..." type="String|int|long|double|boolean|JSONObject|JSONArray|JSONObject|JSONArray"
 *          regex="..." min-len=".." max-len=".." range="min-max" split="regex" allow-empty="true|false"
 *          xss="filter name"> <key .../> ... </param>
 * The <key> children are the template of a JSON value: the rules of the keys it may hold.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ParameterRule {

	private final String paramName;
	private final String dataType;
	private final Pattern regex;
	private final int minLength;
	private final int maxLength;
	private final String range;
	private final Pattern splitPattern;
	private final boolean allowEmpty;
	private final String xssFilter;
	private final Map<String, ParameterRule> templateKeys = new LinkedHashMap<String, ParameterRule>();
	/** whether the validated value is kept as the parameter's value; header rules keep none */
	boolean storeParameterValue = true;

	public ParameterRule(Element element) {
		this.paramName = element.getAttribute("name");
		String type = element.getAttribute("type");
		this.dataType = SecurityUtil.isValid(type) ? type : "String";
		this.regex = SecurityUtil.isValid(element.getAttribute("regex")) ? Pattern.compile(element.getAttribute("regex")) : null;
		this.minLength = intAttribute(element, "min-len", 0);
		this.maxLength = intAttribute(element, "max-len", -1);
		this.range = SecurityUtil.isValid(element.getAttribute("range")) ? element.getAttribute("range") : null;
		this.splitPattern = SecurityUtil.isValid(element.getAttribute("split")) ? Pattern.compile(element.getAttribute("split")) : null;
		this.allowEmpty = Boolean.parseBoolean(element.getAttribute("allow-empty"));
		this.xssFilter = SecurityUtil.isValid(element.getAttribute("xss")) ? element.getAttribute("xss") : null;
		for (Element key : RuleSetParser.getChildNodesByTagName(element, "key")) {
			ParameterRule keyRule = new ParameterRule(key);
			templateKeys.put(keyRule.getParamName(), keyRule);
		}
	}

	public String getParamName() {
		return paramName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getRange() {
		return range;
	}

	public boolean isSplitDefined() {
		return splitPattern != null;
	}

	public Pattern getSplitPattern() {
		return splitPattern;
	}

	Map<String, ParameterRule> getTemplateKeys() {
		return templateKeys;
	}

	/**
	 * Checks one value against this rule and returns it, passed through the rule's XSS filter when
	 * it names one. embedParameterName is the key being checked inside a JSON value (null for a
	 * parameter itself); a failed check throws IAMSecurityException with the rule's error code.
	 */
	public String validateParamValue(SecurityRequestWrapper request, String parameterName, String value, String embedParameterName) {
		if (value == null || value.isEmpty()) {
			if (!allowEmpty) {
				throw error("EMPTY_VALUE_NOT_ALLOWED", request, parameterName, embedParameterName);
			}
			return value;
		}
		if (value.length() < minLength) {
			throw error("LESS_THAN_MIN_LENGTH", request, parameterName, embedParameterName);
		}
		if (maxLength >= 0 && value.length() > maxLength) {
			throw error("MORE_THAN_MAX_LENGTH", request, parameterName, embedParameterName);
		}
		checkDataType(request, parameterName, value, embedParameterName);
		if (regex != null && !regex.matcher(value).matches()) {
			throw error("PATTERN_NOT_MATCHED", request, parameterName, embedParameterName);
		}
		return xssFilter != null ? SecurityUtil.filterXSS(request, value, xssFilter) : value;
	}

	private void checkDataType(SecurityRequestWrapper request, String parameterName, String value, String embedParameterName) {
		try {
			if ("int".equals(dataType) || "long".equals(dataType)) {
				checkRange(Long.parseLong(value.trim()), request, parameterName, embedParameterName);
				if ("int".equals(dataType)) {
					Integer.parseInt(value.trim());
				}
			} else if ("double".equals(dataType)) {
				checkRange(Double.parseDouble(value.trim()), request, parameterName, embedParameterName);
			} else if ("boolean".equals(dataType)) {
				if (!"true".equalsIgnoreCase(value.trim()) && !"false".equalsIgnoreCase(value.trim())) {
					throw error("UNABLE_TO_PARSE_DATA_TYPE", request, parameterName, embedParameterName);
				}
			} else if (dataType.startsWith("JSON")) {
				try {
					if (value.trim().startsWith("{") && dataType.contains("JSONObject")) {
						new JSONObject(value);
					} else if (dataType.contains("JSONArray")) {
						new JSONArray(value);
					} else {
						new JSONObject(value);
					}
				} catch (JSONException e) {
					throw error("JSON_PARSE_ERROR", request, parameterName, embedParameterName);
				}
			}
		} catch (NumberFormatException e) {
			throw error("UNABLE_TO_PARSE_DATA_TYPE", request, parameterName, embedParameterName);
		}
	}

	private void checkRange(double number, SecurityRequestWrapper request, String parameterName, String embedParameterName) {
		if (range != null) {
			int dash = range.indexOf('-', 1);
			double min = Double.parseDouble(range.substring(0, dash).trim());
			double max = Double.parseDouble(range.substring(dash + 1).trim());
			if (number < min || number > max) {
				throw error("OUT_OF_RANGE", request, parameterName, embedParameterName);
			}
		}
	}

	private IAMSecurityException error(String code, SecurityRequestWrapper request, String parameterName, String embedParameterName) {
		return embedParameterName == null
				? new IAMSecurityException(code, request != null ? request.getRequestURI() : null, parameterName, this, null, null)
				: new IAMSecurityException(code, request != null ? request.getRequestURI() : null, parameterName, null, embedParameterName, this);
	}

	private static int intAttribute(Element element, String name, int defaultValue) {
		String value = element.getAttribute(name);
		return SecurityUtil.isValid(value) ? Integer.parseInt(value.trim()) : defaultValue;
	}

	@Override
	public String toString() {
		return "ParameterRule :: name : \"" + paramName + "\" type : \"" + dataType + "\"";
	}
}
