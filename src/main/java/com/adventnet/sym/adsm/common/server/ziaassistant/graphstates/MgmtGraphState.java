package com.adventnet.sym.adsm.common.server.ziaassistant.graphstates;

import com.manageengine.aiagent.common.state.BaseState;

import org.json.JSONObject;

/**
 * The state of the management-action workflow: the user's query, the action the model made of it
 * (its name, single or bulk operation, and the query of the report that finds its objects), the
 * report's SQL, the tool response, and the error details when the workflow stopped.
 */
public class MgmtGraphState extends BaseState {

	public String getUserQuery() {
		return (String) get("USER_QUERY");
	}

	public void setUserQuery(String userQuery) {
		set("USER_QUERY", userQuery);
	}

	public String getMgmtAction() {
		return (String) get("MGMT_ACTION");
	}

	public void setMgmtAction(String mgmtAction) {
		set("MGMT_ACTION", mgmtAction);
	}

	public String getOperationType() {
		return (String) get("OPERATION_TYPE");
	}

	public void setOperationType(String operationType) {
		set("OPERATION_TYPE", operationType);
	}

	public String getSearchReportQuery() {
		return (String) get("SEARCH_REPORT_QUERY");
	}

	public void setSearchReportQuery(String searchReportQuery) {
		set("SEARCH_REPORT_QUERY", searchReportQuery);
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

	public JSONObject getErrorDetails() {
		return (JSONObject) get("ERROR_DETAILS");
	}

	public void setErrorDetails(JSONObject errorDetails) {
		set("ERROR_DETAILS", errorDetails);
	}
}
