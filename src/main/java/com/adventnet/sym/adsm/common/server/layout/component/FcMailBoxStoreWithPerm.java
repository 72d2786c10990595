package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * The mailbox database field whose stores are limited to those the technician may use.
 */
public class FcMailBoxStoreWithPerm extends FcMailBoxStore {
}
