package com.adventnet.iam.security;

import java.io.IOException;

import org.json.JSONException;

public class XSSTransitionUtil {

	private static final ThreadLocal<String> XSSVALIDATION_TRANSITION = new ThreadLocal<String>();

	/**
	 * Used to filter the param value with the given filter name. <br>
	 * It will also handle the template defined JSONObject and JSONArray rule.
	 * 
	 * @param paramName
	 * @param filterName
	 * @return the filtered value, or null if the param has no value
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String filterXSS(String paramName, String filterName) throws JSONException, IOException {

		SecurityRequestWrapper request = (SecurityRequestWrapper) SecurityUtil.getCurrentRequest();
		String paramValue = null;
		if ("zoho-inputstream".equals(paramName)) {
			paramValue = request.getOriginalInputStreamContent();
		} else {
			String[] values = request.getParameterValuesForLogging(paramName);
			if (values != null) {
				paramValue = values[0]; // considering only first value as we
										// handling single param value
			}
		}
		if (paramValue == null) {
			return null;
		}

		ParameterRule paramRule = request.getParameterRule(paramName);
		if (!(paramRule != null && JSONTemplateRule.isTemplateDefinedJSONType(paramRule))) {
			return SecurityUtil.filterXSS(request, paramValue, filterName);
		}

		String dataType = paramRule.getDataType();
		setXssvalidationTransition(filterName);
		try {
			Object resultObject = null;
			// a combined type is resolved from the value's first character
			if ("JSONObject|JSONArray".equals(dataType)) {
				dataType = (paramValue.trim().startsWith("{")) ? "JSONObject" :
						"JSONArray";
			}
			if ("JSONObject".equals(dataType)) {
				resultObject = JSONTemplateRule.validateJSONObject(paramValue, paramRule);
			} else {
				resultObject = JSONTemplateRule.validateJSONArray(paramValue, paramRule);
			}
			return resultObject.toString();
		} finally {
			XSSVALIDATION_TRANSITION.remove();
		}
	}

	static ThreadLocal<String> getXssvalidationTransition() {
		return XSSVALIDATION_TRANSITION;
	}

	static void setXssvalidationTransition(String xssValidation) {
		XSSVALIDATION_TRANSITION.set(xssValidation);
	}
}
