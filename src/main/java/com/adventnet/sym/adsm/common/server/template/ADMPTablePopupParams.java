package com.adventnet.sym.adsm.common.server.template;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;

import org.json.JSONObject;

/**
 * The request of a table pop-up of a template: its data parameters (the application details
 * under "APPLICATION_INFO": domain, action, selected pop-up domain) and the requester.
 */
public class ADMPTablePopupParams {

	private final JSONObject popupDataParams;
	private final ADMPAuthObject authObject;

	public ADMPTablePopupParams(JSONObject popupDataParams, ADMPAuthObject authObject) {
		this.popupDataParams = popupDataParams;
		this.authObject = authObject;
	}

	public JSONObject getPopupDataParams() {
		return popupDataParams;
	}

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}
}
