package com.adventnet.sym.adsm.common.server.admin;

import org.json.JSONObject;

/**
 * One domain's delete or disable policy as the settings screen sends it: the policy (policyId,
 * DeprovisionUtil.DELETE_POLICY_ID or DISABLE_POLICY_ID) and its tasks, each task id mapped to its
 * input (e.g. the password that the disable policy resets to, encrypted).
 */
public class DeprovisionConfig {

	private final JSONObject policyDetails;
	private final String domainName;
	private final Long policyId;

	public DeprovisionConfig(JSONObject policyDetails, String domainName, Long policyId) {
		this.policyDetails = policyDetails;
		this.domainName = domainName;
		this.policyId = policyId;
	}

	public JSONObject getPolicyDetails() {
		return policyDetails;
	}

	public String getDomainName() {
		return domainName;
	}

	public Long getPolicyId() {
		return policyId;
	}
}
