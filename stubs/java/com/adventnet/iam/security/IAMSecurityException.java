/*
 * Stand-in for the vendor's security filter library: a request refused by a security rule, with the
 * rule's error code and, where a parameter failed, its name and rule (for a key inside a JSON
 * value, the key's name and rule as the "embedded" parameter).
 */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;
	private final String uri;
	private final String parameterName;
	private final ParameterRule parameterRule;
	private final String embedParameterName;
	private final ParameterRule embedParameterRule;

	public IAMSecurityException(String errorCode) {
		this(errorCode, null, null, null, null, null);
	}

	public IAMSecurityException(String errorCode, String uri, String parameterName, ParameterRule parameterRule, String embedParameterName,
			ParameterRule embedParameterRule) {
		super(errorCode);
		this.errorCode = errorCode;
		this.uri = uri;
		this.parameterName = parameterName;
		this.parameterRule = parameterRule;
		this.embedParameterName = embedParameterName;
		this.embedParameterRule = embedParameterRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getUri() {
		return uri;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	public String getEmbedParameterName() {
		return embedParameterName;
	}

	public ParameterRule getEmbedParameterRule() {
		return embedParameterRule;
	}
}
