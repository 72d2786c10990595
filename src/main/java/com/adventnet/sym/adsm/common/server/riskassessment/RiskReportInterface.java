/*
 * The report run behind a risk: RiskReportUtil.initListener creates it from the class named by the
 * risk's report (ADSMReports.CLASS_NAME). generateReport runs the report for the risk's domain and
 * inputs on the caller's thread; getGenerationId then names the run whose result rows hold the
 * risky objects.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

public interface RiskReportInterface {

	public void generateReport(RiskReport riskReport, Long loginId) throws Exception;

	public Long getGenerationId();
}
