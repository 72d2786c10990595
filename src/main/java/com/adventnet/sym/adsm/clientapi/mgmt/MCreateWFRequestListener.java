/*
 * Raises workflow requests for a REST call, as a requester of the workflow would from the request
 * screen: each entry of the input (RequestAction ADD_USERS_TO_GROUP, Subject, the accounts, the
 * groups, duration and durationType) becomes one request of the REST API mode whose task is the
 * action on the accounts' objects, with the groups (by SID) and the membership's duration as its
 * input AddToGroup. The
 * id of the request raised is left on the request (attribute requestId), for the caller to commit
 * it; one JSON result per entry: status "1" with the requestId, or status "0".
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCreateWFRequestListener extends MobileCommitListener {

	/** The user object type of the requests' details (category and sub category). */
	private static final int USER_OBJECT_TYPE = 1;

	public MCreateWFRequestListener(HttpServletRequest request) {
		super(request);
	}

	@Override
	public boolean checkAuthorization() {
		return WorkFlowUserHandler.isRequester(loginId);
	}

	@Override
	public void commitMobileRequest() {
		commitMobileRequest(getInputRecords());
	}

	public void commitMobileRequest(JSONArray inputData) {
		for (int i = 0; i < inputData.length(); i++) {
			outputFormat.put(createRequest(inputData.getJSONObject(i)));
		}
	}

	private JSONObject createRequest(JSONObject entry) {
		JSONObject result = new JSONObject();
		String subject = entry.optString("Subject", entry.optString("RequestAction"));
		result.put("subject", subject);
		ArrayList<String> guidList = new ArrayList<String>();
		JSONArray accounts = entry.optJSONArray("accounts") == null ? new JSONArray() : entry.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			Properties user = getUserDetails(accounts.getJSONObject(i));
			if (user.get("ERROR") == null) {
				guidList.add(user.getProperty("OBJECT_GUID"));
			}
		}
		ArrayList<FcOption> groups = new ArrayList<FcOption>();
		JSONArray groupArray = entry.optJSONArray("groups") == null ? new JSONArray() : entry.getJSONArray("groups");
		for (int i = 0; i < groupArray.length(); i++) {
			JSONObject group = groupArray.getJSONObject(i);
			Properties details = getGroupDetails("SAM_ACCOUNT_NAME", group.getString("sAMAccountName"), group.optString("domainName", domainName));
			if (details.getProperty("SID_STRING") != null) {
				groups.add(new FcOption(details.getProperty("SID_STRING"), group.getString("sAMAccountName"), true));
			}
		}
		if (guidList.isEmpty() || groups.isEmpty() || !"ADD_USERS_TO_GROUP".equals(entry.optString("RequestAction"))) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.restapi.error.workflow_request_creation.access_error"));
			return result;
		}
		// the groups (by SID) and the membership's duration, as the group task of the request reads them
		groups.add(new FcOption(new JSONObject().put("duration", entry.optString("duration")).put("durationType", entry.optString("durationType")).toString(), "REVERT_GROUP_MEMBERSHIP_DURATION", true));
		ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
		AdmpInput groupInput = new AdmpInput("AddToGroup", null, true);
		groupInput.setMultipleInput(groups);
		inputs.add(groupInput);
		HashMap action = new HashMap();
		action.put("RequestAction", MGroupMgmtAPIcall.ADD_USERS_TO_GROUP_ACTION_ID);
		action.put("MultipleInputs", inputs);
		ArrayList<HashMap> actions = new ArrayList<HashMap>();
		actions.add(action);
		WorkFlowRequest wfRequest = new WorkFlowRequest();
		wfRequest.setRequestMode(AutomationConstants.REQUEST_REST_API_MODE);
		wfRequest.setDomainName(domainName);
		wfRequest.setSelectedGuidList(guidList);
		wfRequest.setRequestInputActions(actions);
		wfRequest.setHasAdditionalExeActions(true);
		Long requestId = wfRequest.createRequest(loginId, null, subject, subject, USER_OBJECT_TYPE, USER_OBJECT_TYPE);
		if (requestId == null || requestId < 0) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.unable_to_perform_action"));
			return result;
		}
		request.setAttribute("requestId", requestId);
		result.put("requestId", requestId);
		result.put("status", "1");
		result.put("statusMessage", rb.getString("admp.restapi.workflow_request.statmsg.request_raised"));
		return result;
	}
}
