/*
 * One misconfiguration that a misconfiguration risk checks for (a row of ADSMRiskMisconfigurations):
 * the risk reads its list when it is set up.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

public class RiskMisconfiguration {

	private Long misconfigId;
	private Long riskId;
	private String misconfigName;

	public RiskMisconfiguration(Long misconfigId, Long riskId, String misconfigName) {
		this.misconfigId = misconfigId;
		this.riskId = riskId;
		this.misconfigName = misconfigName;
	}
}
