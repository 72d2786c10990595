package com.adventnet.sym.adsm.common.server.ziaassistant.graphstates;

import com.manageengine.aiagent.common.state.BaseState;

import org.json.JSONObject;

/**
 * The state of the report workflow: the user's query as the model is given it, the kind of query
 * the model found it to be (entity_focused or not), the SQL it wrote, and the tool response.
 */
public class ReportGraphState extends BaseState {

	public String getEnhancedUserQuery() {
		return (String) get("ENHANCED_USER_QUERY");
	}

	public void setEnhancedUserQuery(String enhancedUserQuery) {
		set("ENHANCED_USER_QUERY", enhancedUserQuery);
	}

	public String getQueryType() {
		return (String) get("QUERY_TYPE");
	}

	public void setQueryType(String queryType) {
		set("QUERY_TYPE", queryType);
	}

	public String getSqlQuery() {
		return (String) get("SQL_QUERY");
	}

	public void setSqlQuery(String sqlQuery) {
		set("SQL_QUERY", sqlQuery);
	}

	public JSONObject getToolResponse() {
		return (JSONObject) get("TOOL_RESPONSE");
	}

	public void setToolResponse(JSONObject toolResponse) {
		set("TOOL_RESPONSE", toolResponse);
	}
}
