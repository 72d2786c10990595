/*
 * Reacts to each JMX notification it receives by logging how full the tenured generation pool is
 * to the performance logger, then requesting a thread dump through SupportHandler.
 */
package com.adventnet.sym.adsm.common.server.performance.memory;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;

import java.lang.management.MemoryUsage;

import javax.management.Notification;
import javax.management.NotificationListener;

class MemoryNotificationListener implements NotificationListener {

    @Override
    public void handleNotification(Notification notification, Object handback) {
        logLowTenuredSpace(); // Tenured Gen pool usage
        SupportHandler.createThreadDump(new AdventNetResourceBundle());
    }

    private void logLowTenuredSpace() {
        MemoryUsage tenuredGenPoolUsage = MemoryLoggerUtil.getTenuredGenPool().getUsage();

        long usedMemory = tenuredGenPoolUsage.getUsed();
        long maxMemory = tenuredGenPoolUsage.getMax();

        String usedMem = PerformanceUtil.getFormattedMemoryUnit(usedMemory);
        String maxMem = PerformanceUtil.getFormattedMemoryUnit(maxMemory);
        // The cast makes this floating-point division, so 900 MB used of 1,000 MB max gives 90.0,
        // and a zero max yields Infinity or NaN rather than an exception.
        double percentUsed = ((double) usedMemory / maxMemory) * 100;

        // %.2f prints two decimals and %% a literal percent sign, giving for example 90.00%.
        String info = String.format("!!Low Tenured space:: Used memory: %s; Maximum memory: %s; Percentage used: %.2f%%",
                usedMem, maxMem, percentUsed);
        PerformanceUtil.PERF_LOGGER.info(info);
    }
}
