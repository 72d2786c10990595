/*
 * The state of one domain controller in a multi-DC run, as the per-DC tasks report it to their
 * ResultProcessor.
 */
package com.adventnet.sym.adsm.common.server.multidc;

public enum MultiDCStatus {
	RUNNING,
	FINISHED,
	ERROR
}
