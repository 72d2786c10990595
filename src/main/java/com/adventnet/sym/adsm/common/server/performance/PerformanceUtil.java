package com.adventnet.sym.adsm.common.server.performance;

import java.util.logging.Logger;

/**
 * The performance log and the way it writes memory sizes.
 */
public class PerformanceUtil {

	public static final Logger PERF_LOGGER = Logger.getLogger("PerformanceLogger");

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, with two decimals: 1610612736
	 * gives "1.50 GB", 512 gives "512.00 B". A negative count (a pool without a limit) gives "N/A".
	 */
	public static String getFormattedMemoryUnit(long bytes) {
		if (bytes < 0) {
			return "N/A";
		}
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		return String.format("%.2f %s", value, UNITS[unit]);
	}
}
