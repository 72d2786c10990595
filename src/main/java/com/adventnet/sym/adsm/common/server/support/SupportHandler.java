/*
 * Collects diagnostics for support under the directory named by the server.home system property.
 * createThreadDump and createHeapDump each write a timestamped file into its logs folder and
 * return the file path, or null after logging any exception. generateHeathCheckReport writes a
 * fixed health check page into webapps/adsm/html. It logs failures instead of throwing them.
 */
package com.adventnet.sym.adsm.common.server.support;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What support asks for: a thread dump and a heap dump of the server (written under
 * server.home/logs), and the health check page (server.home/webapps/adsm/html/healthCheck.html)
 * that the system insights mail attaches.
 */
public class SupportHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");

	/** Writes the stack of every thread to logs/threaddump_<time>.txt; returns the file, null when it failed. */
	public static String createThreadDump(AdventNetResourceBundle rb)
	{
		File file = logFile("threaddump_" + stamp() + ".txt");
		// Try-with-resources closes the writer on both success and failure, so any text written
		// before a failure is flushed. The dump is encoded as UTF-8.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
		{
			// Passing true twice includes, for each thread, the monitors and ownable synchronizers
			// it holds.
			for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
			{
				out.print(info.toString());
			}
			LOGGER.log(Level.INFO, "Thread dump written to {0}", file);
			return file.getPath();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The thread dump could not be written", e);
			return null;
		}
	}

	/** Writes the live objects of the heap to logs/heapdump_<time>.hprof; returns the file, null when it failed. */
	public static String createHeapDump(AdventNetResourceBundle rb)
	{
		File file = logFile("heapdump_" + stamp() + ".hprof");
		try
		{
			// With live set to true, only reachable objects are dumped, which makes the JVM
			// collect garbage first. HotSpot refuses to write over an existing file and raises an
			// exception instead, so this returns null.
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
			LOGGER.log(Level.INFO, "Heap dump written to {0}", file);
			return file.getPath();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The heap dump could not be written", e);
			return null;
		}
	}

	/** Writes the health check page: the build, the Java runtime, memory, threads, uptime and the configured domains. */
	public static void generateHeathCheckReport()
	{
		// If server.home is unset, the parent is null and the path resolves against the working
		// directory.
		File folder = new File(System.getProperty("server.home"), "webapps" + File.separator + "adsm" + File.separator + "html");
		// The result of mkdirs is ignored; if the folder cannot be created, the failure surfaces
		// when the file is opened below.
		folder.mkdirs();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// Integer division truncates: 1,610,612,736 bytes of heap is reported as 1536 MB, and an
		// uptime of 3,599,999 ms as 59 minutes.
		String[][] rows = {
			{ "Build number", String.valueOf(CommonUtil.getBuildNumber()) },
			{ "Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")" },
			{ "Operating system", System.getProperty("os.name") + " " + System.getProperty("os.version") },
			{ "Heap used (MB)", String.valueOf(heap.getUsed() / (1024 * 1024)) },
			{ "Heap maximum (MB)", String.valueOf(heap.getMax() / (1024 * 1024)) },
			{ "Live threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()) },
			{ "Uptime (minutes)", String.valueOf(ManagementFactory.getRuntimeMXBean().getUptime() / 60000) },
			{ "Configured domains", String.join(", ", DomainUtil.getDomainNames()) } };
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, "healthCheck.html")), StandardCharsets.UTF_8)))
		{
			out.println("<html><head><meta charset=\"UTF-8\"><title>Health check</title></head><body>");
			// Every value, including the date, is HTML-escaped, so text from system properties or
			// domain names cannot break the page markup.
			out.println("<h3>Health check, " + EscapeUtil.htmlEscape(new Date().toString()) + "</h3><table border=\"1\" cellpadding=\"4\">");
			for (String[] row : rows)
			{
				out.println("<tr><td>" + EscapeUtil.htmlEscape(row[0]) + "</td><td>" + EscapeUtil.htmlEscape(row[1]) + "</td></tr>");
			}
			out.println("</table></body></html>");
		}
		catch (Exception e)
		{
			// The failure is logged rather than thrown, so callers are never told that the page is
			// missing or incomplete.
			LOGGER.log(Level.WARNING, "The health check page could not be written", e);
		}
	}

	private static File logFile(String name)
	{
		File folder = new File(System.getProperty("server.home"), "logs");
		// Creates the logs folder on first use. A failure to create it shows up only when the dump
		// is written.
		folder.mkdirs();
		return new File(folder, name);
	}

	private static String stamp()
	{
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}
