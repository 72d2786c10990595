/*
 * A management task that runs on a thread of its own (file server permission changes, ...) and
 * can be asked to stop before it has gone through all its objects.
 */
package com.adventnet.sym.adsm.common.server.model;

public interface MgmtTask extends Runnable {

	public void stopTask();
}
