package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.refresh.WAADRefreshListener;
import com.manageengine.o365.server.reports.ReportsActionHandler;
import com.manageengine.o365.server.reports.ReportsJob;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's side of the embedded Microsoft 365 management module: its reports run for a
 * Microsoft 365 account, and the on-premises anchors of the tenant's users and groups (immutable id,
 * on-premises SID) read from Microsoft Graph for the directory-sync match.
 */
public class OMPIntegrationHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/** The most objects one Graph page gives. */
	public static final int PAGE_SIZE = 999;

	/**
	 * Starts the module's named reports for the account as the user; the jobs (one per report that
	 * exists), each running on its own thread.
	 */
	public static ArrayList<ReportsJob> runOMPReports(String[] reportNames, Long o365AccountId, Long userId) throws Exception {
		logger.log(Level.INFO, "Microsoft 365 reports {0} for account {1}", new Object[] { String.join(",", reportNames), o365AccountId });
		return ReportsActionHandler.runReports(reportNames, o365AccountId, userId);
	}

	/** The attribute of the on-premises anchor of a class ("User" or "Group"). */
	public static String getAnchorAttribute(String objectClass) {
		return "Group".equalsIgnoreCase(objectClass) ? "onPremisesSecurityIdentifier" : "onPremisesImmutableId";
	}

	/**
	 * Reads every user or group (objectClass "User" or "Group") of the account (accountDetails:
	 * O365_ACCOUNT_ID) from Microsoft Graph with the attributes and the class's on-premises anchor,
	 * page by page, and hands each object to the listener (addRow), which stores the report's rows.
	 */
	public static void refreshImmutableIds(JSONObject accountDetails, ArrayList attributes, WAADRefreshListener listener, int reportId, String objectClass) throws Exception {
		Long o365AccountId = accountDetails.has("O365_ACCOUNT_ID") ? accountDetails.getLong("O365_ACCOUNT_ID") : null;
		RestAPIRequest request = RestAPIUtil.getRestAPIRequest("Group".equalsIgnoreCase(objectClass) ? "GROUPS" : "USERS", o365AccountId);
		if (request == null) {
			throw new IllegalStateException("No Microsoft 365 account " + o365AccountId);
		}
		LinkedHashSet<String> select = new LinkedHashSet<String>();
		select.add("id");
		if (attributes != null) {
			for (Object attribute : attributes) {
				if (attribute != null && !attribute.toString().trim().isEmpty()) {
					select.add(attribute.toString().trim());
				}
			}
		}
		select.add(getAnchorAttribute(objectClass));
		String token = request.getTokenClass().getToken(request.getEndpoint());
		String url = request.getUrl() + "?$top=" + PAGE_SIZE + "&$select=" + URLEncoder.encode(String.join(",", select), StandardCharsets.UTF_8.name());
		int objects = 0;
		while (url != null) {
			request.setUrl(url);
			JSONObject page = request.execute(token);
			JSONArray values = page.optJSONArray("value");
			for (int i = 0; values != null && i < values.length(); i++) {
				listener.addRow(values.getJSONObject(i));
				objects++;
			}
			url = page.optString("@odata.nextLink", null);
		}
		logger.log(Level.INFO, "Report {0}: {1} {2} objects of account {3} read", new Object[] { reportId, objects, objectClass, o365AccountId });
	}
}
