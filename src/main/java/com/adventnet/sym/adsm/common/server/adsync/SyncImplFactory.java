/*
 * Picks the worker (SyncImplInterface) for an object type of a sync run: the linked attribute types
 * (…member_rangedAttr, …_managerAttr, …_managedByAttr, the primary group type) get the ranged
 * attribute workers, every other type the plain worker. Each call gives a new worker, as each run
 * keeps its own state in it.
 */
package com.adventnet.sym.adsm.common.server.adsync;

public class SyncImplFactory {

	private static final SyncImplFactory INSTANCE = new SyncImplFactory();

	private SyncImplFactory() {
	}

	public static SyncImplFactory getInstance() {
		return INSTANCE;
	}

	public SyncImplInterface getSyncImpl(String objectType) {
		if (objectType == null) {
			return new BaseSyncImpl();
		}
		if (objectType.contains("primaryGroup") && objectType.endsWith("rangedAttr")) {
			return new PrimaryGroupRangedAttrImpl();
		}
		if (objectType.endsWith("member_rangedAttr")) {
			return new RangedAttributeSyncImpl();
		}
		if (objectType.endsWith("_managerAttr") || objectType.endsWith("_managedByAttr")) {
			return new ManagerSyncImpl();
		}
		return new BaseSyncImpl();
	}
}
