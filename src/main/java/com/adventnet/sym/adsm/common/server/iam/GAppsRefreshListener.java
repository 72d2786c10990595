/*
 * Refreshes a Google Workspace users report (all 56, suspended 57, deleted 68) for one
 * Google Workspace account (a WAAD_DOMAIN_ID of ADSMWAADDomainConfiguration) outside the report
 * screen, e.g. from the weekly sync task: it adds a generation for the report, builds the report
 * input that the listener reads (the object class and the account), and starts the listener.
 */
package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.GAppsUsersListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GAppsRefreshListener {

	private static Logger logger = Logger.getLogger(GAppsRefreshListener.class.getName());

	/** How long a run that is waited for may take before the caller goes on. */
	private static final long MAX_WAIT_MILLIS = Long.getLong("gapps.refresh.max.wait.millis", 30L * 60 * 1000);

	/**
	 * Runs the report for the account as loginId. With inBackground false the call returns when the
	 * listener has completed (or after MAX_WAIT_MILLIS); otherwise at once. Returns the generation
	 * id, or null when the run could not start.
	 */
	public static Long runGAppsReport(int reportId, Long loginId, Long waadDomainId, AdventNetResourceBundle rb, boolean inBackground) {
		try {
			Long generationId = ReportHandler.addReportGenerationDetails(Integer.valueOf(reportId), "", loginId);
			GAppsUsersListener listener = new GAppsUsersListener(Integer.valueOf(reportId), loginId, rb);
			listener.setGenerationId(generationId);
			StatusUpdater status = new StatusUpdater();
			listener.start(getReportInput(waadDomainId), status);
			if (!inBackground) {
				long end = System.currentTimeMillis() + MAX_WAIT_MILLIS;
				try {
					while (!status.isCompleted() && System.currentTimeMillis() < end) {
						Thread.sleep(200L);
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			return generationId;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot refresh Google Workspace report " + reportId + " for account " + waadDomainId, e);
			return null;
		}
	}

	/**
	 * The report input: the Google Workspace user object class and the account. The listener reads
	 * the account from GAPPS_ACCOUNT_ID; the stored input table names it WAAD_DOMAIN_ID, so both are set.
	 */
	static DataObject getReportInput(Long waadDomainId) throws Exception {
		DataObject cvcDO = CommonUtil.getPersistence().constructDataObject();
		Row objectRow = new Row("CVCObjectSelectData");
		objectRow.set("OBJECT_CLASS", "gappsuser");
		objectRow.set("OBJECT_ID", DirectoryObjectAPI.getInstance().getObjectClass("gappsuser").getId());
		cvcDO.addRow(objectRow);
		Row accountRow = new Row("CVCGAPPSAccountSelectData");
		accountRow.set("WAAD_DOMAIN_ID", waadDomainId);
		accountRow.set("GAPPS_ACCOUNT_ID", waadDomainId);
		cvcDO.addRow(accountRow);
		return cvcDO;
	}
}
