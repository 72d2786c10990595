/*
 * Stand-in for the vendor framework's authentication chain: one authentication rule (a row of
 * ADSAuthRules): its id, its name (e.g. "ADAuthenticator"), the class that runs it and the factor
 * (ADSAuthenticatorUtil.FIRST_FACTOR_AUTH or SECOND_FACTOR_AUTH) it serves.
 */
package com.manageengine.ads.fw.authentication;

import com.adventnet.persistence.Row;

public class ADSAuthDO {

	private final Long id;
	private final String name;
	private final String className;
	private final Long authFactorLevel;

	ADSAuthDO(Row rule) {
		this.id = (Long) rule.get("RULE_ID");
		this.name = (String) rule.get("RULE_NAME");
		this.className = (String) rule.get("CLASS_NAME");
		this.authFactorLevel = (Long) rule.get("AUTH_FACTOR_LEVEL");
	}

	public Long getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getClassName() {
		return className;
	}

	Long getAuthFactorLevel() {
		return authFactorLevel;
	}
}
