/*
 * Builds table-shaped API responses that carry a row array plus pagination data and differ only in
 * the HTTP status set on them. It also builds the pagination object, filling in defaults for a
 * missing start index or page size.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.manageengine.ads.fw.common.api.rest.response.APIResponse;
import com.manageengine.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.manageengine.ads.fw.common.table.bean.ADSPagination;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class ADMPAPIResponseBuilder extends APIResponseBuilder {

	/**
	 * Used after resources are created: the shared table body from getTableResponse is given
	 * status 201, where the delete and processed variants use 200 and 202.
	 */
	public static APIResponse getResourceCreationTableResponse(JSONArray rows, ADSPagination pageData)
	{
		APIResponse response = getTableResponse(rows, pageData);
		response.setStatus(HttpServletResponse.SC_CREATED);
		return response;
	}
	
	public static APIResponse getResourceDeleteTableResponse(JSONArray rows, ADSPagination pageData)
	{
		APIResponse response = getTableResponse(rows, pageData);
		response.setStatus(HttpServletResponse.SC_OK);
		return response;
	}
	
	/**
	 * Returns a TableResponse object
	 *
	 * @param rows
	 * @param pageData
	 * @return APIResponse
	 */
	public static APIResponse getResourceProcessedTableResponse(JSONArray rows, ADSPagination pageData)
	{
		APIResponse response = getTableResponse(rows, pageData);
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
		return response;
	}

	/**
	 * Each null argument falls back to a RestAPIDataHandler default, so getPaginationObject(null,
	 * null, 40L) pages from the default start over the default range and keeps the total of 40;
	 * totalCount is passed through unchanged, even when null.
	 */
	public static ADSPagination getPaginationObject(Integer from, Integer limit, Long totalCount)
	{
		from = from == null ? RestAPIDataHandler.API_DEFAULT_START_INDEX: from;
		limit = limit == null ? RestAPIDataHandler.API_DEFAULT_RANGE: limit;
		return new ADSPagination(from, limit, totalCount);
	}
}
