package com.adventnet.sym.adsm.common.server.reports;

import java.util.Hashtable;

/**
 * The report runs in progress, by generation id: the listener doing the run and the status it
 * reports through, for the screen that polls it. A run is removed once its results have been
 * read.
 */
public class ReportController {

	private static ReportController reportController = null;

	private Hashtable<Long, Object> listeners = new Hashtable<Long, Object>();
	private Hashtable<Long, StatusUpdater> statusUpdaters = new Hashtable<Long, StatusUpdater>();

	public static synchronized ReportController getInstance() {
		if (reportController == null) {
			reportController = new ReportController();
		}
		return reportController;
	}

	public void addReportListener(Long generationId, Object listener, StatusUpdater statusUpdater) {
		if (generationId == null) {
			return;
		}
		listeners.put(generationId, listener);
		statusUpdaters.put(generationId, statusUpdater);
	}

	public Object getReportListener(Long generationId) {
		return generationId == null ? null : listeners.get(generationId);
	}

	public StatusUpdater getStatusUpdater(Long generationId) {
		return generationId == null ? null : statusUpdaters.get(generationId);
	}

	public void removeReportListener(Long generationId) {
		if (generationId != null) {
			listeners.remove(generationId);
			statusUpdaters.remove(generationId);
		}
	}
}
