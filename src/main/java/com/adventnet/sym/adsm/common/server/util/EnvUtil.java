package com.adventnet.sym.adsm.common.server.util;

import java.io.File;

/**
 * Where things of the installation are kept by default.
 */
public class EnvUtil {

	/** The folder scheduled reports are written to when the schedule names none: <server home>/Reports. */
	public static String getDefaultSchedulerStorageLocation() {
		String home = System.getProperty("server.home", System.getProperty("app.home", "."));
		return new File(home, "Reports").getAbsolutePath();
	}
}
