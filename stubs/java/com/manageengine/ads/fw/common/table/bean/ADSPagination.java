/*
 * Stand-in for the vendor framework's paging of a REST table answer: where the page starts (from,
 * counting from 1), its size (limit) and the total count of rows.
 */
package com.manageengine.ads.fw.common.table.bean;

import org.json.JSONObject;

public class ADSPagination {

	private final Integer from;
	private final Integer limit;
	private final Long totalCount;

	public ADSPagination(Integer from, Integer limit, Long totalCount) {
		this.from = from;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public JSONObject toJSON() {
		JSONObject page = new JSONObject();
		page.put("from", from);
		page.put("limit", limit);
		if (totalCount != null) {
			page.put("total_count", totalCount);
		}
		return page;
	}
}
