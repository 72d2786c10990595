package com.adventnet.sym.adsm.common.server.performance.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotificationEmitter;

/**
 * Watches the heap's tenured (old) generation: once its use crosses THRESHOLD_PERCENT of its
 * maximum, the JVM notifies MemoryNotificationListener, which logs the use and takes a thread dump.
 */
public class MemoryLoggerUtil {

	private static Logger logger = Logger.getLogger(MemoryLoggerUtil.class.getName());
	private static final double THRESHOLD_PERCENT = 90;
	private static boolean started = false;

	/**
	 * The heap pool that holds the long-lived objects: of the heap pools that take a usage
	 * threshold, the one with the largest maximum.
	 */
	public static MemoryPoolMXBean getTenuredGenPool() {
		MemoryPoolMXBean tenured = null;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
				if (tenured == null || pool.getUsage().getMax() > tenured.getUsage().getMax()) {
					tenured = pool;
				}
			}
		}
		return tenured;
	}

	/** Sets the threshold on the tenured pool and registers the listener; once per process. */
	public static synchronized void startMemoryNotification() {
		if (started) {
			return;
		}
		MemoryPoolMXBean tenured = getTenuredGenPool();
		if (tenured == null || tenured.getUsage().getMax() <= 0) {
			logger.log(Level.INFO, "No tenured pool with a maximum to watch");
			return;
		}
		tenured.setUsageThreshold((long) (tenured.getUsage().getMax() * THRESHOLD_PERCENT / 100));
		((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(new MemoryNotificationListener(), null, null);
		started = true;
		logger.log(Level.INFO, "Watching " + tenured.getName() + " at " + THRESHOLD_PERCENT + "% of its maximum");
	}
}
