/*
 * Stand-in for the vendor framework's error answer of a REST call: the error kind's HTTP status,
 * and a body {"error": {"code", "message"}}.
 */
package com.manageengine.ads.fw.common.api.rest.response;

import com.manageengine.ads.fw.common.exception.ADSErrorInterface;

import org.json.JSONObject;

public class APIResponseError extends APIResponse {

	public APIResponseError(ADSErrorInterface error, String message) {
		super(new JSONObject().put("error", new JSONObject().put("code", error.getErrorCode()).put("message", message == null ? JSONObject.NULL : message)));
		setStatus(error.getHttpStatus());
	}
}
