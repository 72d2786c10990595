/*
 * Stand-in for the vendor's directory-sync engine: the listener that the engine hands a sync class
 * (setADSyncListener) for the object types whose workers report back to the engine.
 */
package com.manageengine.ads.fw.adsync;

public interface ADSyncListener {
}
