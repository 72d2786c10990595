/*
 * What a paged table asks for: the first row (startIndex, -1 for all rows), the number of rows,
 * the search text, and the sort (attribute id, -1 for the default, and its direction).
 */
package com.adventnet.sym.adsm.common.server.model;

public class TableLayout {

	private Integer startIndex;
	private Integer range;
	private String searchText;
	private Boolean ascending;
	private Integer sortAttribId;

	public TableLayout(Integer startIndex, Integer range, String searchText, Boolean ascending, Integer sortAttribId) {
		this.startIndex = startIndex;
		this.range = range;
		this.searchText = searchText;
		this.ascending = ascending;
		this.sortAttribId = sortAttribId;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public Integer getRange() {
		return range;
	}

	public String getSearchText() {
		return searchText;
	}

	public Boolean getAscending() {
		return ascending;
	}

	public Integer getSortAttribId() {
		return sortAttribId;
	}
}
