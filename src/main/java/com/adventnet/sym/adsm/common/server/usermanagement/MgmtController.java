package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;

/**
 * The live status of the management runs in progress (bulk changes of users from a selection or
 * a CSV file), by generation id, for the screens that poll them.
 */
public class MgmtController {

	private static MgmtController instance = null;

	private final Hashtable<Long, StatusUpdater> statusUpdators = new Hashtable<Long, StatusUpdater>();

	private MgmtController() {
	}

	public static synchronized MgmtController getInstance() {
		if (instance == null) {
			instance = new MgmtController();
		}
		return instance;
	}

	public void addStatusUpdator(Long generationId, StatusUpdater statusUpdator) {
		statusUpdators.put(generationId, statusUpdator);
	}

	/** The updater of the run, or null. */
	public StatusUpdater getStatusUpdator(Long generationId) {
		return generationId == null ? null : statusUpdators.get(generationId);
	}
}
