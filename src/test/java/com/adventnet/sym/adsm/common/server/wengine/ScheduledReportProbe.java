/*
 * A ReportTask whose executeTask keeps one CSV line per container, the container followed by its
 * domain name, and whose exportReport writes those lines to probe.csv and adds that file's
 * absolute path to fileList. Both methods must run on the same instance and in that order, because
 * rows is the only link between them.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

/** Test fixture: a report with a scheduled run that lists the containers it ran over and exports them as a CSV file. */
public class ScheduledReportProbe extends ReportTask {

	private StringBuilder rows = new StringBuilder();

	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
		// Sets the inherited generationId to a fixed 1L, which getGenerationId returns.
		generationId = 1L;
		for (Object dn : containerList) {
			// For example, OU=Sales,DC=corp,DC=test mapped to corp.test gives
			// "OU=Sales,DC=corp,DC=test,corp.test\n"; the commas inside the DN are not escaped.
			rows.append(dn).append(',').append(dnDomainNameMap.get(dn)).append('\n');
		}
	}

	public Long getGenerationId() {
		return generationId;
	}

	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listenerRT, boolean zip, Long scheduleId, String storagePath, Integer count, ReportFilterConfig rfConfig,
			String description, ArrayList fileList) throws Exception {
		// storagePath must already exist; an existing probe.csv is overwritten.
		File file = new File(storagePath, "probe.csv");
		Files.write(file.toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
		fileList.add(file.getAbsolutePath());
	}
}
