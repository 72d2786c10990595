package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;

import org.json.JSONObject;

/**
 * Records a technician's sign-in, passed or refused, in the logon audit. The details: userId, name,
 * fullName, domainName, authenticationMethod (a bundle key), request, clusterLogin, and for a
 * refused sign-in isSuccess false with the message.
 */
public class ADMPHDTLogonAudit {

	public static void updateLogonDetails(JSONObject details) {
		HDTLogonReportHandler.updateLogonAudit(details, null, null);
	}
}
