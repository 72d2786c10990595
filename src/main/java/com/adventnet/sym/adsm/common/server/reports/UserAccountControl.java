package com.adventnet.sym.adsm.common.server.reports;

/**
 * Reads the flags of an account's userAccountControl value.
 */
public class UserAccountControl {

	private static final int ACCOUNTDISABLE = 0x2;
	private static final int TRUSTED_FOR_DELEGATION = 0x80000;

	/**
	 * "Disabled" when the account is disabled, otherwise "Enabled".
	 */
	public static String getAccountStatus(int userAccountControl) {
		return (userAccountControl & ACCOUNTDISABLE) == ACCOUNTDISABLE ? "Disabled" : "Enabled";
	}

	/**
	 * "Trusted" when the account is trusted for delegation, otherwise "Not Trusted".
	 */
	public static String delegationTrust(int userAccountControl) {
		return (userAccountControl & TRUSTED_FOR_DELEGATION) == TRUSTED_FOR_DELEGATION ? "Trusted" : "Not Trusted";
	}
}
