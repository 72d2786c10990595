/*
 * Stand-in for the vendor framework's answer of a REST call: an HTTP status and a JSON body, which
 * write puts on the servlet response.
 */
package com.manageengine.ads.fw.common.api.rest.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIResponse {

	private int status = HttpServletResponse.SC_OK;
	private final JSONObject body;

	public APIResponse(JSONObject body) {
		this.body = body;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public JSONObject getBody() {
		return body;
	}

	public void write(HttpServletResponse response) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(body.toString());
	}
}
