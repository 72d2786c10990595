package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;

/**
 * The live status of the bulk runs in progress: one StatusUpdater per object creation id, which
 * the run's listener feeds with each object's result row and marks completed at the end.
 */
public class FcBulkLayoutController {

	private static FcBulkLayoutController instance = null;

	private final Hashtable<Long, StatusUpdater> statusUpdators = new Hashtable<Long, StatusUpdater>();

	private FcBulkLayoutController() {
	}

	public static synchronized FcBulkLayoutController getInstance() {
		if (instance == null) {
			instance = new FcBulkLayoutController();
		}
		return instance;
	}

	public void addStatusUpdator(Long objectCreationId, StatusUpdater statusUpdater) {
		statusUpdators.put(objectCreationId, statusUpdater);
	}

	/**
	 * The run's updater; a run nobody watches gets a fresh one.
	 */
	public synchronized StatusUpdater getStatusUpdator(Long objectCreationId) {
		StatusUpdater statusUpdater = statusUpdators.get(objectCreationId);
		if (statusUpdater == null) {
			statusUpdater = new StatusUpdater();
			statusUpdators.put(objectCreationId, statusUpdater);
		}
		return statusUpdater;
	}

	public void removeStatusUpdator(Long objectCreationId) {
		statusUpdators.remove(objectCreationId);
	}
}
