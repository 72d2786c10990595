package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants.AgentMgmtAction;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.AIActionUtil;

import org.json.JSONObject;

/**
 * The listener that runs a prepared management action: the class that AIMgmtActionListeners
 * names for the action's name (its config's "action"), made with the action's config and the
 * login that runs it.
 */
public class AIMgmtListenerFactory {

	public static AIMgmtActionListener getMgmtActionListener(Long actionId, Long loginId) throws Exception {
		JSONObject configJson = AIActionUtil.getActionConfigDetails(actionId);
		if (!configJson.has("action")) {
			throw new IllegalArgumentException("No management action " + actionId + " was prepared");
		}
		AgentMgmtAction action = AgentMgmtAction.getAction(configJson.getString("action"));
		DataObject dataObject = CommonUtil.getPersistence().get("AIMgmtActionListeners", new Criteria(Column.getColumn("AIMgmtActionListeners", "ACTION_NAME"), action.getValue(), 0));
		if (dataObject.isEmpty()) {
			throw new UnsupportedOperationException("The assistant cannot run the action " + action.getValue());
		}
		String className = (String) dataObject.getFirstValue("AIMgmtActionListeners", "CLASS_NAME");
		return (AIMgmtActionListener) Class.forName(className.trim()).getConstructor(JSONObject.class, Long.class).newInstance(configJson, loginId);
	}
}
