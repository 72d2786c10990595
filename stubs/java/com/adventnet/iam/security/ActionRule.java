/*
 * Stand-in for the vendor's security filter library: the rule of one URL: its path (a regular
 * expression, whose named groups are parameters taken from the path), the parameter that names the
 * operation, and the rules of its parameters.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ActionRule {

	private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private final Pattern path;
	private final String operationParam;
	private final Map<String, ParameterRule> paramRules = new LinkedHashMap<String, ParameterRule>();

	ActionRule(Element urlEle) {
		this.path = Pattern.compile(urlEle.getAttribute("path"));
		String operationParam = urlEle.getAttribute("operation-param");
		this.operationParam = SecurityUtil.isValid(operationParam) ? operationParam : null;
		for (Element param : RuleSetParser.getChildNodesByTagName(urlEle, "param")) {
			ParameterRule rule = new ParameterRule(param);
			paramRules.put(rule.getParamName(), rule);
		}
	}

	public String getOperationParam() {
		return operationParam;
	}

	ParameterRule getParameterRule(String paramName) {
		return paramRules.get(paramName);
	}

	boolean matches(String uri) {
		return path.matcher(uri).matches();
	}

	/** The values of the path's named groups in the given URI. */
	Map<String, String> getPathParameters(String uri) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		Matcher matcher = path.matcher(uri);
		if (matcher.matches()) {
			Matcher names = GROUP_NAME.matcher(path.pattern());
			while (names.find()) {
				params.put(names.group(1), matcher.group(names.group(1)));
			}
		}
		return params;
	}
}
