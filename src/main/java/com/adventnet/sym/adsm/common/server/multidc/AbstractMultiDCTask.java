/*
 * A report that can run against each domain controller of a domain on its own: the multi-DC
 * tasks (AdvancedMultiDCTask) hand it one DC at a time, with themselves as the listener that
 * receives the rows.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

public interface AbstractMultiDCTask {

	/**
	 * Runs the report's search against the named DC and passes every row to the listener.
	 * isFirstDC is true for the first DC of the domain only.
	 */
	public void startNative(String dcName, NativeListener listener, boolean isFirstDC);
}
