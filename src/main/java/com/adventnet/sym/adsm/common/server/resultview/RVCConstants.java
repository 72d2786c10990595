package com.adventnet.sym.adsm.common.server.resultview;

/**
 * Ids of result view configurations (ADSMRVCDataConfiguration).
 */
public class RVCConstants {

	/**
	 * The result view of the Microsoft 365 user creation for directory users.
	 */
	public static final Integer O365_CRT_USER_RESULT_RVC_ID = 8055;
}
