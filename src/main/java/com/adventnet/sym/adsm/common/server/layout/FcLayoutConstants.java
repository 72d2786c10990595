package com.adventnet.sym.adsm.common.server.layout;

/**
 * Identifiers of the IAM applications a layout can create objects in. They are the IAMAPP_ID
 * values of the bulk tables and of the selected-apps list of a layout.
 */
public class FcLayoutConstants {

	public static final Integer ACTIVE_DIRECTORY_APPID = 1;
	public static final Integer GOOGLE_APPS_APPID = 2;
	public static final Integer OFFICE_365_APPID = 3;
}
