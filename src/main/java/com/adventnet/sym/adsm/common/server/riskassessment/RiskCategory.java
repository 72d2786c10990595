/*
 * One risk category (users, computers, groups, GPOs, ...) with the risks defined under it, in
 * priority order. RiskReportUtil.getRiskCategoryList builds them from the risk tables.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import java.util.ArrayList;

public class RiskCategory {

	private Long categoryId;
	private String categoryName;
	private ArrayList<RiskReport> riskReports = new ArrayList<RiskReport>();

	public RiskCategory(Long categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public ArrayList<RiskReport> getRiskReports() {
		return this.riskReports;
	}
}
