package com.adventnet.sym.adsm.common.server.layout;

/**
 * Constants shared by the layout components and data providers.
 */
public interface FcLayoutRhsConstants {

	/**
	 * FcLayout.DEFAULT_VALUE of a category's system default template and of its update-only
	 * template; templates a user creates carry 0 there.
	 */
	Integer TEMPLATEBEHAVIOUR_DEFAULT = 1;
	Integer TEMPLATEBEHAVIOUR_UPDATEONLY = 2;

	/**
	 * The remote-routing-address field of the "enable remote mailbox" bulk modification template.
	 */
	Long ENABLE_REMOTE_MAILBOX_BUM_FIELD_ID = 12801L;
}
