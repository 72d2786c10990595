package com.adventnet.sym.adsm.common.server.template;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.manageengine.ads.fw.common.popup.PopupHandler;
import com.manageengine.ads.fw.common.popup.TablePopupParams;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The request of a table pop-up of a template: its data parameters (the application details
 * under "APPLICATION_INFO": domain, action, selected pop-up domain) and the requester.
 */
public class ADMPTablePopupParams extends TablePopupParams {

	private final ADMPAuthObject authObject;

	public ADMPTablePopupParams(JSONObject popupDataParams, PopupHandler popupHandler, HttpServletRequest request) {
		super(popupDataParams, popupHandler, request);
		this.authObject = ClientUtil.getAuthObject(request);
	}

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}
}
