package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry points of the management API that act for the technician the request signs in (request
 * attribute ADMP_SESSION_LOGIN_ID, else the session's).
 */
public class ADMgmtAPIcall {

	private static Logger logger = Logger.getLogger(ADMgmtAPIcall.class.getName());

	/**
	 * Generates an auth token for the technician: request parameters authTokenName (required, a
	 * valid and unused name), scopes (scope names, comma-separated or as a JSON array; none: not
	 * restricted) and expiryDays (days the token is valid; none or 0: it never expires). The answer
	 * (JSON): status "1" with the AuthToken, its name and ValidDate (0: never), or status "0" with
	 * the statusMessage of what was wrong.
	 */
	public static String generateAuthToken(HttpServletRequest request) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject response = new JSONObject();
		try {
			Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
			if (loginId == null) {
				HttpSession session = request.getSession(false);
				loginId = session == null ? null : (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			}
			if (loginId == null) {
				return response.put("status", "0").put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied")).toString();
			}
			String authTokenName = request.getParameter("authTokenName");
			if (!AuthTokenUtil.isValidAuthTokenName(authTokenName)) {
				return response.put("status", "0").put("statusMessage", rb.getString("admp.auth_token.statmsg.invalid_name")).toString();
			}
			String scopes = getScopes(request.getParameter("scopes"));
			long validDate = 0L;
			String expiryDays = request.getParameter("expiryDays");
			if (expiryDays != null && !expiryDays.trim().isEmpty()) {
				int days = Integer.parseInt(expiryDays.trim());
				if (days < 0) {
					return response.put("status", "0").put("statusMessage", rb.getString("admp.auth_token.statmsg.invalid_expiry")).toString();
				}
				validDate = days == 0 ? 0L : System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
			}
			String authToken = TicketHandler.getInstance().createAuthToken(loginId, authTokenName.trim(), scopes, validDate, loginId, HelpdeskUtil.getLoginUserName(loginId), request);
			response.put("status", "1");
			response.put("AuthToken", authToken);
			response.put("AUTHTOKEN_NAME", authTokenName.trim());
			response.put("ValidDate", validDate);
			response.put("statusMessage", rb.getString("admp.auth_token.statmsg.generated"));
		} catch (NumberFormatException e) {
			response.put("status", "0");
			response.put("statusMessage", rb.getString("admp.auth_token.statmsg.invalid_expiry"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot generate an auth token", e);
			response.put("status", "0");
			response.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.unable_to_perform_action"));
		}
		return response.toString();
	}

	/** The scope names of the parameter (a JSON array or comma-separated), comma-separated; null for none. */
	private static String getScopes(String scopes) {
		if (scopes == null || scopes.trim().isEmpty()) {
			return null;
		}
		String text = scopes.trim();
		if (text.startsWith("[")) {
			JSONArray names = new JSONArray(text);
			StringBuilder joined = new StringBuilder();
			for (int i = 0; i < names.length(); i++) {
				joined.append(joined.length() > 0 ? "," : "").append(names.getString(i).trim());
			}
			text = joined.toString();
		}
		return text.isEmpty() ? null : text;
	}
}
