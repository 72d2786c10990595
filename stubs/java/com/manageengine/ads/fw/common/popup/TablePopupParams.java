/*
 * Stand-in for the vendor framework's table popups: the request of one table popup, as a data
 * source reads it (the popup data parameters, the popup's columns, the request). A product names
 * its own subclass in ADSTablePopups.PARAMS_CLASS to carry more of the request; the endpoint
 * creates it through the constructor of the same three parameters.
 */
package com.manageengine.ads.fw.common.popup;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TablePopupParams {

	protected JSONObject popupDataParams;
	protected PopupHandler popupHandler;
	protected HttpServletRequest request;

	public TablePopupParams(JSONObject popupDataParams, PopupHandler popupHandler, HttpServletRequest request) {
		this.popupDataParams = popupDataParams;
		this.popupHandler = popupHandler;
		this.request = request;
	}

	public JSONObject getPopupDataParams() {
		return popupDataParams;
	}

	public PopupHandler getPopupHandler() {
		return popupHandler;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
