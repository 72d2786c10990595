/*
 * Stand-in for the vendor's Microsoft 365 client library: the REST API catalogue. A named Graph
 * API (its relative URL) becomes a request for a Microsoft 365 account (O365Accounts: the
 * account's Graph address, tenant and application secret); the parameters that the product's own
 * REST APIs require are listed in RestAPIParameters.
 */
package com.manageengine.o365.server.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.o365.server.admin.Office365Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestAPIUtil {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	/** The Graph APIs by name: their relative URLs. */
	private static final Map<String, String> APIS = new HashMap<String, String>();
	static {
		APIS.put("CONDITIONAL_ACCESS_POLICIES", "/v1.0/identity/conditionalAccess/policies");
		APIS.put("USERS", "/v1.0/users");
		APIS.put("GROUPS", "/v1.0/groups");
		APIS.put("TEAMS", "/v1.0/teams");
		APIS.put("ROLE_ASSIGNMENTS", "/v1.0/roleManagement/directory/roleAssignments");
		APIS.put("ROLE_DEFINITIONS", "/v1.0/roleManagement/directory/roleDefinitions");
		APIS.put("SERVICE_PRINCIPALS", "/v1.0/servicePrincipals");
		APIS.put("SUBSCRIBED_SKUS", "/v1.0/subscribedSkus");
	}

	private RestAPIUtil() {
	}

	/** A GET request of the named API for the account; null when the account or the API is unknown. */
	public static RestAPIRequest getRestAPIRequest(String apiName, Long o365AccountId) {
		JSONObject account = Office365Handler.getAccountDetails(o365AccountId);
		String relative = APIS.get(apiName);
		if (account.length() == 0 || relative == null) {
			return null;
		}
		String endpoint = account.getString("GRAPH_ENDPOINT");
		while (endpoint.endsWith("/")) {
			endpoint = endpoint.substring(0, endpoint.length() - 1);
		}
		return new RestAPIRequest(endpoint, endpoint + relative, account.getString("TENANT_NAME"), account.optString("CLIENT_SECRET"));
	}

	/** Whether the product's REST API apiId requires the parameter (RestAPIParameters.IS_MANDATORY). */
	public static boolean isMandatoryParameter(Long apiId, String parameter) {
		if (apiId == null) {
			return false;
		}
		try {
			DataObject d = DataAccess.get("RestAPIParameters", new Criteria(Column.getColumn("RestAPIParameters", "API_ID"), apiId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RestAPIParameters", "PARAM_NAME"), parameter, QueryConstants.EQUAL, false)));
			if (d.isEmpty()) {
				return false;
			}
			Row r = d.getFirstRow("RestAPIParameters");
			return Boolean.TRUE.equals(r.get("IS_MANDATORY"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Parameters of API " + apiId + " could not be read", e);
			return false;
		}
	}
}
