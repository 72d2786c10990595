/*
 * Builds the list of MgmtRule from {"rulesList": [...]} in array order. Each entry goes through
 * MgmtRule.init, and serializeToJsonObject writes them back in list order.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of a notification or orchestration profile: {"rulesList": [rule JSON, ...]}.
 */
public class MgmtRuleGroup {

	private ArrayList<MgmtRule> mgmtRuleList = new ArrayList<MgmtRule>();

	public MgmtRuleGroup() {
	}

	public MgmtRuleGroup(JSONObject ruleGroupJson) {
		JSONArray rules = ruleGroupJson.optJSONArray("rulesList");
		// Without "rulesList" the group stays empty instead of failing.
		if (rules == null) {
			return;
		}
		for (int i = 0; i < rules.length(); i++) {
			MgmtRule rule = new MgmtRule();
			rule.init(rules.getJSONObject(i));
			mgmtRuleList.add(rule);
		}
	}

	/**
	 * Returns the live list, so rules added to it are written by serializeToJsonObject.
	 */
	public ArrayList<MgmtRule> getMgmtRuleList() {
		return mgmtRuleList;
	}

	public JSONObject serializeToJsonObject() {
		JSONArray rules = new JSONArray();
		for (MgmtRule rule : mgmtRuleList) {
			rules.put(rule.serializeToJsonObject());
		}
		return new JSONObject().put("rulesList", rules);
	}
}
