package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import org.json.JSONObject;

/**
 * Runs one management action that the assistant prepared and the user confirmed; the tool
 * response tells the outcome (status, executionStatusMessage).
 */
public interface AIMgmtActionListener {

	public JSONObject executeMgmtAction();
}
