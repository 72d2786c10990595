package com.adventnet.sym.adsm.common.webclient.popup;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.PopupManager;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The popup endpoint: the request parameter "params" holds the popup request as JSON (popupId,
 * objectTypeId, viewModelId, popupDataModelId, domainName, searchText, start, end, range, ...).
 * The session's login and authorization object and the request's resource bundle are added, and
 * PopupManager picks the data source and the model by the ids.
 */
public class PopupSelectionAction {

	private static Logger logger = Logger.getLogger(PopupSelectionAction.class.getName());
	private static PopupSelectionAction instance = null;

	public static synchronized PopupSelectionAction getInstance() {
		if (instance == null) {
			instance = new PopupSelectionAction();
		}
		return instance;
	}

	/**
	 * Writes the filled model as JSON, or an empty object when the popup is not configured.
	 */
	public void getPopupData(HttpServletRequest request, HttpServletResponse response) {
		try {
			DataModel dataModel = PopupManager.getDataModel(getPopupReqParams(request));
			ClientUtil.writeJSONResponse(response, dataModel != null ? dataModel.toJSONObject() : new JSONObject());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not serve the popup", e);
		}
	}

	/**
	 * Writes {"count": n}, the number of rows the popup would list.
	 */
	public void getPopupCount(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject result = new JSONObject();
			result.put("count", PopupManager.getcount(getPopupReqParams(request)));
			ClientUtil.writeJSONResponse(response, result);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not count the popup", e);
		}
	}

	private PopupReqParams getPopupReqParams(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession();
		JSONObject json = new JSONObject(request.getParameter("params"));
		json.put("authObject", session.getAttribute("ADMP_AUTH_OBJECT"));
		PopupReqParams popupReqParams = new PopupReqParams(json);
		popupReqParams.setLoginId((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
		popupReqParams.setSessionId(session.getId());
		popupReqParams.setRb(ResourceBundleMgr.getInstance().getBundle(request));
		return popupReqParams;
	}
}
