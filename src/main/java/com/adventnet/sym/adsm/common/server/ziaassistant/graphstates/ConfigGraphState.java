package com.adventnet.sym.adsm.common.server.ziaassistant.graphstates;

import com.manageengine.aiagent.common.state.BaseState;

import org.json.JSONObject;

/**
 * The state of the automation-configuration workflow: the user's query and the tool response.
 */
public class ConfigGraphState extends BaseState {

	public String getUserQuery() {
		return (String) get("USER_QUERY");
	}

	public void setUserQuery(String userQuery) {
		set("USER_QUERY", userQuery);
	}

	public JSONObject getToolResponse() {
		return (JSONObject) get("TOOL_RESPONSE");
	}

	public void setToolResponse(JSONObject toolResponse) {
		set("TOOL_RESPONSE", toolResponse);
	}
}
