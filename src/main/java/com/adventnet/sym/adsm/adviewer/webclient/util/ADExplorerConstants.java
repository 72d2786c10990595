package com.adventnet.sym.adsm.adviewer.webclient.util;

/**
 * Constants of the directory explorer screens.
 */
public class ADExplorerConstants {

	/**
	 * The delegation action that opens the access graph and entitlement tab of an object.
	 */
	public static final Long ACCESS_GRAPH_ENTITLEMENT_TAB_ACTION_ID = 1851L;
}
