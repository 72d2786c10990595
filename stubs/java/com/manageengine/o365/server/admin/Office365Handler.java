/*
 * Stand-in for the vendor's Microsoft 365 client library: the Microsoft 365 accounts the product
 * manages (O365Accounts: the tenant, its administrator account, the Graph address and the
 * application secret) and the licences their tenants have.
 */
package com.manageengine.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Handler {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	private Office365Handler() {
	}

	/**
	 * The account's row of O365Accounts as JSON (O365_ACCOUNT_ID, WAAD_DOMAIN_ID, ACCOUNT_NAME,
	 * TENANT_NAME, GRAPH_ENDPOINT, CLIENT_SECRET); empty when there is no such account.
	 */
	public static JSONObject getAccountDetails(Long o365AccountId) {
		JSONObject details = new JSONObject();
		if (o365AccountId == null) {
			return details;
		}
		try {
			DataObject d = DataAccess.get("O365Accounts", new Criteria(Column.getColumn("O365Accounts", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("O365Accounts");
				for (String c : r.getColumns()) {
					if (r.get(c) != null) {
						details.put(c, r.get(c));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Account " + o365AccountId + " could not be read", e);
		}
		return details;
	}

	/**
	 * Which of the licences (by part number, such as AAD_PREMIUM) the account's tenant has units of:
	 * part number to true or false. Null when the tenant's licences cannot be read.
	 */
	public static JSONObject isLicenseAvailable(Long o365AccountId, String[] skuPartNumbers, boolean needFreeUnits) {
		try {
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest("SUBSCRIBED_SKUS", o365AccountId);
			if (request == null) {
				return null;
			}
			JSONArray skus = request.execute(request.getTokenClass().getToken(request.getEndpoint())).optJSONArray("value");
			JSONObject result = new JSONObject();
			for (String part : skuPartNumbers) {
				boolean available = false;
				for (int i = 0; skus != null && i < skus.length(); i++) {
					JSONObject sku = skus.getJSONObject(i);
					if (sku.optString("skuPartNumber").equalsIgnoreCase(part)) {
						int enabled = sku.optJSONObject("prepaidUnits") == null ? 0 : sku.getJSONObject("prepaidUnits").optInt("enabled");
						available = needFreeUnits ? enabled > sku.optInt("consumedUnits") : enabled > 0;
					}
				}
				result.put(part, available);
			}
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Licences of account " + o365AccountId + " could not be read", e);
			return null;
		}
	}
}
