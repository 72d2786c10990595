/*
 * Samples JVM heap use and process CPU load on each scheduled run and records a diagnostic
 * snapshot when either reaches 80 percent. executeTask works out the heap percentage from Runtime
 * figures and the CPU percentage from the platform OS bean. It then appends CPU loads, the heap
 * percentage and detailed heap and non-heap figures as timestamped lines to memOut.txt in the
 * product logs folder. In debug mode it also requests a heap dump for high memory and a thread
 * dump for high CPU. Both MXBeans are held in static fields and shared by every instance.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MemoryManagerTask implements Task {
    private Logger reportLogger = Logger.getLogger("ReportLogger");
    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean OS_BEAN = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long allocatedMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            // Memory the JVM has not yet allocated counts as free. With max 1000 MB, allocated 600
            // MB and free 100 MB, total free is 100 + 400 = 500 MB, used is 500 MB and the
            // percentage is 50.
            long totalFreeMemory = freeMemory + (maxMemory - allocatedMemory);
            long totalUsedMemory = maxMemory - totalFreeMemory;
            float usedMemoryPercent = ((float) totalUsedMemory / maxMemory) * 100;

            // getProcessCpuLoad returns a fraction from 0 to 1, or a negative value when it is
            // unavailable; a negative reading makes cpuUsagePercent negative, so it never passes
            // the check below.
            double cpuLoad = OS_BEAN.getProcessCpuLoad();
            float cpuUsagePercent = (float) (cpuLoad * 100);

            // Either threshold alone triggers the log lines, but each dump below is chosen by its
            // own threshold, so high CPU with normal memory gets only a thread dump.
            if (usedMemoryPercent >= 80 || cpuUsagePercent >= 80 ) {
                reportLogger.log(Level.INFO, String.format("High resource usage detected — Memory: %.2f%%, CPU: %.2f%%",
                        usedMemoryPercent, cpuUsagePercent));
                writeToFile(getCpuUsage()); // get system and jvm cpu usage
                writeToFile(getMemoryPercent(usedMemoryPercent)); // log memory usage percent
                writeToFile(getMemoryUsage());
                // take thread dump and heap dump only when debug mode is enabled
                if (DebugUtil.isDebugModeEnabled()) {
                    if (usedMemoryPercent >= 80) {
                        SupportHandler.createHeapDump(new AdventNetResourceBundle());
                    }

                    if (cpuUsagePercent >= 80) {
                        SupportHandler.createThreadDump(new AdventNetResourceBundle());
                    }
                }
            }
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Error while monitoring system resources", e);
            // Any failure, including one from the dump calls, is logged and rethrown so the task
            // engine sees the run as failed.
            throw new TaskExecutionException("Failed to execute resource monitor task", e);
        }
    }

    private void writeToFile(String val) {
        try {
            String content = new Date() + ": " + val + System.lineSeparator();
            // The third argument appends, so each call adds one line to the same file; write
            // errors are printed and swallowed so they never fail the task.
            FileUtils.writeStringToFile(getMemOutFile(), content, Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    private static File getMemOutFile() {
        String memOutFile = CommonUtil.getProductLogsLocation() + File.separator + "memOut.txt";
        return new File(memOutFile);
    }

    private static String getMemoryPercent(float memoryPercent) {
        // The float is concatenated unformatted, unlike the two-decimal values from
        // getFormattedPercent.
        return "Application uses " +  memoryPercent + "% of java heap space.";
    }

    private static String getMemoryUsage() {
        MemoryUsage heapMemory = MEMORY_BEAN.getHeapMemoryUsage();
        MemoryUsage nonHeapMemory = MEMORY_BEAN.getNonHeapMemoryUsage();

        List<String> memoryUsage = new ArrayList<>();
        memoryUsage.add("Used Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getUsed()));
        memoryUsage.add("Max Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getMax()));
        // Computed from MemoryMXBean figures, so it can differ from the Runtime-based percentage
        // written on the line before.
        memoryUsage.add("Heap memory usage percent: " + getFormattedPercent((double) heapMemory.getUsed()/heapMemory.getMax()));
        memoryUsage.add("Committed Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getCommitted()));
        memoryUsage.add("Used Non-Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(nonHeapMemory.getUsed()));
        memoryUsage.add("Committed Non-Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(nonHeapMemory.getCommitted()));

        return String.join("; ", memoryUsage);
    }

    /**
     * The loads are read again here, so they can differ slightly from the value that triggered the
     * check; negative readings are written as N/A.
     */
    private static String getCpuUsage() {
        List<String> cpuLoad = new ArrayList<>();

        double processCpuLoad = OS_BEAN.getProcessCpuLoad();
        double systemCpuLoad  = OS_BEAN.getSystemCpuLoad();
        cpuLoad.add("JVM CPU Load: " + (processCpuLoad >= 0 ? getFormattedPercent(processCpuLoad) : "N/A"));
        cpuLoad.add("System CPU Load: " + (systemCpuLoad >= 0 ? getFormattedPercent(systemCpuLoad) : "N/A"));

        return String.join("; ", cpuLoad);
    }


    /**
     * Takes a fraction, not a percentage: 0.4567 becomes "45.67%".
     */
    private static String getFormattedPercent(double percent) {
        return String.format("%.2f%%", (percent * 100));
    }
}
