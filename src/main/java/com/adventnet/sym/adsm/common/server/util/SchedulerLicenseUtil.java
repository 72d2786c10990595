package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence of the report schedulers: a scheduler may be created or enabled only when the
 * licence holds the scheduler module ("Scheduler" with its property "Scheduler" true).
 */
public class SchedulerLicenseUtil {

	private static Logger logger = Logger.getLogger("ReportLogger");

	/** Whether the licence holds the scheduler module. */
	public static boolean isSchedulerModuleLicensed(AdventNetResourceBundle rb) {
		boolean licensed = "true".equalsIgnoreCase(LicenseMgr.getInstance().getLicenseProperty("Scheduler", "Scheduler"));
		if (!licensed) {
			logger.log(Level.INFO, "The licence holds no scheduler module");
		}
		return licensed;
	}

	/** Throws, with the licence error for the user, when the licence does not hold the module. */
	public static void checkSchedulerRestriction(String moduleName, AdventNetResourceBundle rb) throws Exception {
		if (!"true".equalsIgnoreCase(LicenseMgr.getInstance().getLicenseProperty(moduleName, moduleName))) {
			throw new Exception(rb.getString("admp.reports.sche_reports.common.license_error"));
		}
	}
}
