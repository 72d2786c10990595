package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.google.gson.JsonParser;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;
import com.manageengine.o365.server.restapi.RestMethod;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft 365 user actions through Microsoft Graph for a linked tenant, named by its
 * WAAD_DOMAIN_ID (the tenant's Microsoft 365 account of the vendor's client library signs the
 * requests in): read a user's properties, block or unblock sign-in, take a user out of every
 * cloud group, remove selected or all licences, and send a prepared request.
 */
public class M365RestApiExecutor {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String SUCCESS = "o365.mgmt.common.success";
	public static final String NOT_CONFIGURED = "admp.o365.tenant_not_configured";

	/**
	 * The Graph properties of a user and the attribute names the product stores them under (the
	 * Microsoft 365 users' attributes).
	 */
	public static final Map<String, String> attributePropsMap;
	static {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", "ObjectId");
		map.put("userPrincipalName", "UserPrincipalName");
		map.put("displayName", "DisplayName");
		map.put("givenName", "FirstName");
		map.put("surname", "LastName");
		map.put("mail", "Mail");
		map.put("department", "Department");
		map.put("jobTitle", "Title");
		map.put("officeLocation", "Office");
		map.put("city", "City");
		map.put("state", "State");
		map.put("country", "Country");
		map.put("postalCode", "PostalCode");
		map.put("streetAddress", "StreetAddress");
		map.put("mobilePhone", "MobilePhone");
		map.put("businessPhones", "PhoneNumber");
		map.put("usageLocation", "UsageLocation");
		map.put("preferredLanguage", "PreferredLanguage");
		map.put("onPremisesImmutableId", "ImmutableId");
		map.put("accountEnabled", "BlockCredential");
		attributePropsMap = Collections.unmodifiableMap(map);
	}

	/** A Graph call failed: Graph's message (or a resource key). */
	static final class GraphException extends Exception {
		private static final long serialVersionUID = 1L;

		GraphException(String message) {
			super(message);
		}
	}

	private static String text(String key) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			return rb != null ? rb.getString(key) : key;
		} catch (Exception e) {
			return key;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}

	/** A request of the tenant's account, or a GraphException when the tenant is not linked. */
	static RestAPIRequest request(Long waadDomainId) throws GraphException {
		Long account = waadDomainId == null || waadDomainId == 0L ? null : O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
		RestAPIRequest request = account == null ? null : RestAPIUtil.getRestAPIRequest("USERS", account);
		if (request == null) {
			throw new GraphException(NOT_CONFIGURED);
		}
		return request;
	}

	/** Sends one call: method, URL relative to the Graph address, payload (or null); Graph's answer. */
	static JSONObject call(Long waadDomainId, RestMethod method, String relativeUrl, JSONObject payload) throws GraphException {
		RestAPIRequest request = request(waadDomainId);
		request.setUrl(request.getEndpoint() + relativeUrl);
		request.setType(method);
		if (payload != null) {
			request.setPayload(JsonParser.parseString(payload.toString()).getAsJsonObject());
		}
		try {
			return request.execute(request.getTokenClass().getToken(request.getEndpoint()));
		} catch (Exception e) {
			throw new GraphException(String.valueOf(e.getMessage()));
		}
	}

	private static JSONArray values(JSONObject answer) {
		JSONArray v = answer == null ? null : answer.optJSONArray("value");
		return v == null ? new JSONArray() : v;
	}

	/** Every page of a Graph list. */
	private static JSONArray all(Long waadDomainId, String relativeUrl) throws GraphException {
		JSONArray all = new JSONArray();
		RestAPIRequest request = request(waadDomainId);
		String url = request.getEndpoint() + relativeUrl;
		try {
			String token = request.getTokenClass().getToken(request.getEndpoint());
			while (url != null) {
				request.setUrl(url);
				request.setType(RestMethod.GET);
				JSONObject page = request.execute(token);
				JSONArray v = values(page);
				for (int i = 0; i < v.length(); i++) {
					all.put(v.get(i));
				}
				url = page.optString("@odata.nextLink", null);
			}
		} catch (Exception e) {
			throw new GraphException(String.valueOf(e.getMessage()));
		}
		return all;
	}

	/**
	 * Sends a prepared request with the token: the success text ("Success"), or the reason it
	 * failed.
	 */
	public static String executeRequest(RestAPIRequest request, String token) {
		try {
			request.execute(token);
			return text(SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Request to {0} failed: {1}", new Object[] { request.getUrl(), e.getMessage() });
			return String.valueOf(e.getMessage());
		}
	}

	/**
	 * The user's properties (user principal name or object id) under the product's attribute names
	 * (attributePropsMap), each value a one-item list; BlockCredential is the opposite of
	 * accountEnabled. With licences: "Licenses" (one Properties per licence: its SKU part number →
	 * the names of its enabled service plans) and "IsLicensed".
	 */
	public static Properties getO365UserProperties(String upn, Long waadDomainId, boolean withLicenses) throws Exception {
		Properties props = new Properties();
		String select = String.join(",", attributePropsMap.keySet());
		JSONObject user = call(waadDomainId, RestMethod.GET, "/v1.0/users/" + encode(upn) + "?$select=" + select, null);
		for (Map.Entry<String, String> entry : attributePropsMap.entrySet()) {
			if (!user.has(entry.getKey()) || user.isNull(entry.getKey())) {
				continue;
			}
			Object value = user.get(entry.getKey());
			String text;
			if ("accountEnabled".equals(entry.getKey())) {
				text = String.valueOf(!Boolean.parseBoolean(value.toString()));
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				if (array.length() == 0) {
					continue;
				}
				text = array.get(0).toString();
			} else {
				text = value.toString();
			}
			ArrayList<String> list = new ArrayList<String>();
			list.add(text);
			props.put(entry.getValue(), list);
		}
		if (withLicenses) {
			JSONArray licenses = values(call(waadDomainId, RestMethod.GET, "/v1.0/users/" + encode(upn) + "/licenseDetails", null));
			ArrayList<Properties> licenseList = new ArrayList<Properties>();
			for (int i = 0; i < licenses.length(); i++) {
				JSONObject license = licenses.getJSONObject(i);
				ArrayList<String> plans = new ArrayList<String>();
				JSONArray servicePlans = license.optJSONArray("servicePlans");
				for (int j = 0; servicePlans != null && j < servicePlans.length(); j++) {
					JSONObject plan = servicePlans.getJSONObject(j);
					if (!"Disabled".equalsIgnoreCase(plan.optString("provisioningStatus"))) {
						plans.add(plan.optString("servicePlanName"));
					}
				}
				Properties licenseProps = new Properties();
				licenseProps.put(license.optString("skuPartNumber"), plans);
				licenseList.add(licenseProps);
			}
			if (!licenseList.isEmpty()) {
				props.put("Licenses", licenseList);
			}
			ArrayList<String> isLicensed = new ArrayList<String>();
			isLicensed.add(String.valueOf(!licenseList.isEmpty()));
			props.put("IsLicensed", isLicensed);
		}
		return props;
	}

	private static String setSignIn(String upn, Long waadDomainId, boolean enabled) {
		try {
			call(waadDomainId, RestMethod.PATCH, "/v1.0/users/" + encode(upn), new JSONObject().put("accountEnabled", enabled));
			return text(SUCCESS);
		} catch (GraphException e) {
			logger.log(Level.WARNING, "Sign-in of {0} could not be changed: {1}", new Object[] { upn, e.getMessage() });
			return text(e.getMessage());
		}
	}

	/** Blocks the user's sign-in: the success text, or the reason it failed. */
	public static String blockO365User(String upn, Long waadDomainId) {
		return setSignIn(upn, waadDomainId, false);
	}

	/** Allows the user's sign-in again: the success text, or the reason it failed. */
	public static Object unBlockO365User(String upn, Long waadDomainId) {
		return setSignIn(upn, waadDomainId, true);
	}

	/**
	 * Takes the user (object id) out of every group of the tenant it is a direct member of, except
	 * the groups synced from the directory and the dynamic ones (their members are not set by hand):
	 * "Removed:" followed by the names of the groups it left (", "), or the errors.
	 */
	public static String removeGroupMembers(String objectId, Long waadDomainId, String tenantId, AdventNetResourceBundle rb) {
		ArrayList<String> removed = new ArrayList<String>();
		ArrayList<String> errors = new ArrayList<String>();
		try {
			JSONArray groups = all(waadDomainId, "/v1.0/users/" + encode(objectId) + "/memberOf/microsoft.graph.group?$select=id,displayName,groupTypes,onPremisesSyncEnabled");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				JSONArray types = group.optJSONArray("groupTypes");
				boolean dynamic = types != null && types.toList().contains("DynamicMembership");
				if (group.optBoolean("onPremisesSyncEnabled", false) || dynamic) {
					continue;
				}
				try {
					call(waadDomainId, RestMethod.DELETE, "/v1.0/groups/" + group.getString("id") + "/members/" + encode(objectId) + "/$ref", null);
					removed.add(group.optString("displayName", group.getString("id")));
				} catch (GraphException e) {
					errors.add(group.optString("displayName") + ": " + e.getMessage());
				}
			}
		} catch (GraphException e) {
			return rb != null ? rb.getString(e.getMessage()) : e.getMessage();
		}
		if (!errors.isEmpty()) {
			return String.join("; ", errors);
		}
		return "Removed:" + String.join(", ", removed);
	}

	/**
	 * Removes the selected service plans of each licence ({SKU_ID, SELECTED_PLANS_IDS,
	 * ALL_PLANS_IDS}): the whole licence when every plan is selected, else the plans are disabled
	 * (with those already disabled). A resource key: o365.mgmt.common.success or the error's.
	 */
	public static String removeSelectedLicense(String objectId, Long waadDomainId, JSONArray licenseDetails) {
		try {
			JSONArray current = values(call(waadDomainId, RestMethod.GET, "/v1.0/users/" + encode(objectId) + "/licenseDetails", null));
			JSONArray add = new JSONArray();
			JSONArray remove = new JSONArray();
			for (int i = 0; i < licenseDetails.length(); i++) {
				JSONObject detail = licenseDetails.getJSONObject(i);
				String skuId = detail.getString("SKU_ID");
				Set<String> selected = toSet(detail.optJSONArray("SELECTED_PLANS_IDS"));
				Set<String> all = toSet(detail.optJSONArray("ALL_PLANS_IDS"));
				if (selected.isEmpty()) {
					continue;
				}
				if (!all.isEmpty() && selected.containsAll(all)) {
					remove.put(skuId);
					continue;
				}
				Set<String> disabled = new LinkedHashSet<String>(selected);
				for (int j = 0; j < current.length(); j++) {
					JSONObject license = current.getJSONObject(j);
					if (!skuId.equalsIgnoreCase(license.optString("skuId"))) {
						continue;
					}
					JSONArray plans = license.optJSONArray("servicePlans");
					for (int k = 0; plans != null && k < plans.length(); k++) {
						JSONObject plan = plans.getJSONObject(k);
						if ("Disabled".equalsIgnoreCase(plan.optString("provisioningStatus"))) {
							disabled.add(plan.optString("servicePlanId"));
						}
					}
				}
				add.put(new JSONObject().put("skuId", skuId).put("disabledPlans", new JSONArray(disabled)));
			}
			if (add.length() == 0 && remove.length() == 0) {
				return SUCCESS;
			}
			call(waadDomainId, RestMethod.POST, "/v1.0/users/" + encode(objectId) + "/assignLicense", new JSONObject().put("addLicenses", add).put("removeLicenses", remove));
			return SUCCESS;
		} catch (GraphException e) {
			logger.log(Level.WARNING, "Licences of {0} could not be removed: {1}", new Object[] { objectId, e.getMessage() });
			return e.getMessage();
		}
	}

	private static Set<String> toSet(JSONArray array) {
		Set<String> set = new LinkedHashSet<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			set.add(array.get(i).toString());
		}
		return set;
	}

	/** Removes every licence of the user. A resource key: o365.mgmt.common.success or the error's. */
	public static String revokeLicense(String objectId, Long waadDomainId) {
		try {
			JSONArray current = values(call(waadDomainId, RestMethod.GET, "/v1.0/users/" + encode(objectId) + "/licenseDetails", null));
			JSONArray remove = new JSONArray();
			for (int i = 0; i < current.length(); i++) {
				remove.put(current.getJSONObject(i).getString("skuId"));
			}
			if (remove.length() > 0) {
				call(waadDomainId, RestMethod.POST, "/v1.0/users/" + encode(objectId) + "/assignLicense", new JSONObject().put("addLicenses", new JSONArray()).put("removeLicenses", remove));
			}
			return SUCCESS;
		} catch (GraphException e) {
			logger.log(Level.WARNING, "Licences of {0} could not be revoked: {1}", new Object[] { objectId, e.getMessage() });
			return e.getMessage();
		}
	}

	/** Changes the user's properties (Graph's user JSON). A resource key: o365.mgmt.common.success, or the error's text. */
	public static String updateUser(String upn, Long waadDomainId, JSONObject changes) {
		try {
			call(waadDomainId, RestMethod.PATCH, "/v1.0/users/" + encode(upn), changes);
			return SUCCESS;
		} catch (GraphException e) {
			logger.log(Level.WARNING, "{0} could not be changed: {1}", new Object[] { upn, e.getMessage() });
			return e.getMessage();
		}
	}

	/** Deletes the user's account (it stays restorable in the tenant's deleted items). A resource key: o365.mgmt.common.success, or the error's text. */
	public static String deleteO365User(String upn, Long waadDomainId) {
		try {
			call(waadDomainId, RestMethod.DELETE, "/v1.0/users/" + encode(upn), null);
			return SUCCESS;
		} catch (GraphException e) {
			logger.log(Level.WARNING, "{0} could not be deleted: {1}", new Object[] { upn, e.getMessage() });
			return e.getMessage();
		}
	}
}
