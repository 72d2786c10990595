/*
 * Stand-in for the vendor framework's builder of REST answers: a table answer holds the rows and
 * the page they are.
 */
package com.manageengine.ads.fw.common.api.rest.response;

import com.manageengine.ads.fw.common.table.bean.ADSPagination;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIResponseBuilder {

	public static APIResponse getTableResponse(JSONArray rows, ADSPagination pageData) {
		JSONObject body = new JSONObject();
		body.put("data", rows);
		if (pageData != null) {
			body.put("page", pageData.toJSON());
		}
		return new APIResponse(body);
	}
}
