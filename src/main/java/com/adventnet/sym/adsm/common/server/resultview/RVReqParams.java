/*
 * A plain holder for one request on a result view. The caller fills it through the setters, and
 * readers such as TableDataSource pull back the report id, login id, search map, match criteria
 * and page bounds. Only some fields have getters. The search maps start as empty JSON objects and
 * the match criteria starts as "OR", so a request with no search set still reads as "no search".
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request on a result view: which report, view and generation, the page, the search (column
 * name to text, joined by the match criteria), and what the login may see.
 */
public class RVReqParams {
	private Integer reportId;
	private Integer rvId;
	private Integer rvcId;
	private Integer tabId;
	private Integer filterId;
	/**
	 * Start of the page. TableDataSource passes it with range as new Range(fromIndex, range) when
	 * range is positive and the request is not an export.
	 */
	private Integer fromIndex;
	private Integer toIndex;
	/**
	 * Number of rows on the page; null or 0 makes TableDataSource read every matching row.
	 */
	private Integer range;
	private int generationId;
	private int viewModelId;
	private Long loginId;
	private boolean isPreview;
	/**
	 * TableDataSource joins the search terms with AND only when this equals "AND", ignoring case;
	 * any other value, null included, joins them with OR.
	 */
	private String matchCriteria = "OR";
	private String customParams;
	private String m365AccountName;
	private JSONArray objectIdList;
	/**
	 * Maps a column name (ATTRIB_COLUMN_NAME) to its search text; TableDataSource skips a column
	 * whose text is empty or "*".
	 */
	private JSONObject searchStringJson = new JSONObject();
	private JSONObject searchCriteriaTypeJson = new JSONObject();
	private ReportFilterConfig rfConfig;
	private ADMPAuthObject admpAuthObject;
	private ArrayList authOUList;
	private ArrayList delegatedO365Domains;
	private HashMap authOUMap;
	private boolean applyOURestriction;

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setRvId(Integer rvId) {
		this.rvId = rvId;
	}

	public void setRvcId(Integer rvcId) {
		this.rvcId = rvcId;
	}

	public void setTabId(Integer tabId) {
		this.tabId = tabId;
	}

	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}

	public void setFromIndex(Integer fromIndex) {
		this.fromIndex = fromIndex;
	}

	public Integer getFromIndex() {
		return fromIndex;
	}

	public void setToIndex(Integer toIndex) {
		this.toIndex = toIndex;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public Integer getRange() {
		return range;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}

	public void setViewModelId(int viewModelId) {
		this.viewModelId = viewModelId;
	}

	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	public Long getLoginId() {
		return loginId;
	}

	public void setIsPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	public void setMatchCriteria(String matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	public String getMatchCriteria() {
		return matchCriteria;
	}

	public void setCustomParams(String customParams) {
		this.customParams = customParams;
	}

	public void setApplyOURestriction(boolean applyOURestriction) {
		this.applyOURestriction = applyOURestriction;
	}

	public void setM365AccountName(String m365AccountName) {
		this.m365AccountName = m365AccountName;
	}

	public void setObjectIdList(JSONArray objectIdList) {
		this.objectIdList = objectIdList;
	}

	/**
	 * Passing null here makes getSearchStringJson return null, which TableDataSource then
	 * dereferences.
	 */
	public void setSearchStringJson(JSONObject searchStringJson) {
		this.searchStringJson = searchStringJson;
	}

	public JSONObject getSearchStringJson() {
		return searchStringJson;
	}

	public void setSearchCriteriaTypeJson(JSONObject searchCriteriaTypeJson) {
		this.searchCriteriaTypeJson = searchCriteriaTypeJson;
	}

	public void setRFConfig(ReportFilterConfig rfConfig) {
		this.rfConfig = rfConfig;
	}

	public void setAdmpAuthObject(ADMPAuthObject admpAuthObject) {
		this.admpAuthObject = admpAuthObject;
	}

	public void setAuthOUList(ArrayList authOUList) {
		this.authOUList = authOUList;
	}

	public void setDelegatedO365Domains(ArrayList delegatedO365Domains) {
		this.delegatedO365Domains = delegatedO365Domains;
	}

	public void setAuthOUMap(HashMap authOUMap) {
		this.authOUMap = authOUMap;
	}
}
