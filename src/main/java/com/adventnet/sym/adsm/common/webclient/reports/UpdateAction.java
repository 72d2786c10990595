package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs beside a share permission report: every half second it hands the permission entries whose
 * accounts could not be resolved yet back to the report, until the report shuts it down.
 */
public class UpdateAction extends Thread {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private SharesListener listener = null;
	private volatile boolean isRunning = true;

	public UpdateAction(SharesListener listener) {
		this.listener = listener;
		setName("SharesUpdateActionThread");
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				listener.addPermissions();
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				reportLogger.log(Level.SEVERE, "Could not replay the permission entries", e);
			}
		}
	}

	public void shutDown() {
		isRunning = false;
	}
}
