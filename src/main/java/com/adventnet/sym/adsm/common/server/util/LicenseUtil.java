package com.adventnet.sym.adsm.common.server.util;

/**
 * The names under which the licence lists the add-on modules (LicenseMgr.isModuleLicensed, and
 * the RiskAndCompliance add-on's properties).
 */
public class LicenseUtil {

	public static final String ACCESS_CERTIFICATION = "AccessCertification";
	public static final String AUTOMATION = "Automation";
	public static final String RISK_ASSESSEMENT = "RiskAssessment";
}
