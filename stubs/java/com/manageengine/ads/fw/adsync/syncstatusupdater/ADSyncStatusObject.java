/*
 * Stand-in for the vendor's directory-sync engine: the state of one synchronizeData request, which
 * the callers poll (isViewSyncCompleted) until the engine has run every domain of it.
 */
package com.manageengine.ads.fw.adsync.syncstatusupdater;

import java.util.Hashtable;

public class ADSyncStatusObject {

	/** Set when the engine has finished every domain of the request. */
	public volatile boolean isViewSyncCompleted = false;

	/** Domain name to the error that stopped its sync. */
	public Hashtable<String, String> errors = new Hashtable<String, String>();

	/** The multi-DC tables the request filled, domain controller name to table. */
	public Hashtable<String, String> multiDCTables = new Hashtable<String, String>();
}
