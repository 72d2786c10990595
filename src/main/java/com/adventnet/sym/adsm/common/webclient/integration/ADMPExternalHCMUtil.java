/*
 * Reads the external application tables and keeps an instance's access token current. The calls
 * are independent. getAppInstanceIdForAppId maps an application to the instance id that
 * checkAndUpdateAccessTokn then takes, and the token refresh writes the new token back into the
 * authentication row that other readers load.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.extensions.externalapplications.ExternalApplicationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The external applications (HR systems and other services) that automations read and webhooks
 * call: the enabled sources, the instance of an application, its access token and its client
 * certificate.
 */
public class ADMPExternalHCMUtil {

	private static final Logger LOGGER = Logger.getLogger(ADMPExternalHCMUtil.class.getName());
	private static final String APPS = ExternalApplicationConstants.ADSMExternalApps.TABLE;
	private static final String DETAILS = ExternalApplicationConstants.ADSMExternalAppDetails.TABLE;
	private static final String AUTH = ExternalApplicationConstants.ADSMExternalAppAuthDetails.TABLE;

	/** The names of the enabled external applications, which automations can take their objects from. */
	public static ArrayList getExternalSources() throws Exception {
		ArrayList sources = new ArrayList();
		// Only rows whose IS_ENABLED is true are returned; the list holds APP_NAME values, not
		// ids.
		DataObject dataObject = CommonUtil.getPersistence().get(APPS, new Criteria(Column.getColumn(APPS, "IS_ENABLED"), Boolean.TRUE, 0));
		Iterator rows = dataObject.getRows(APPS);
		while (rows.hasNext()) {
			sources.add(((Row) rows.next()).get("APP_NAME"));
		}
		return sources;
	}

	public static Long getAppInstanceIdForAppId(Long appId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "APP_ID"), appId, 0));
		// When an application has several instance rows, the first one is returned; null means it
		// has none.
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue(DETAILS, "APP_INSTANCE_ID");
	}

	/** Gets a new access token from the application's token address when the instance holds a refresh token. */
	public static void checkAndUpdateAccessTokn(Long appId, Long appInstanceId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(AUTH, new Criteria(Column.getColumn(AUTH, "APP_INSTANCE_ID"), appInstanceId, 0));
		if (dataObject.isEmpty()) {
			return;
		}
		Row auth = dataObject.getFirstRow(AUTH);
		String refreshToken = (String) auth.get("REFRESH_TOKEN");
		String tokenUrl = (String) auth.get("ACCESS_TOKEN_URL");
		// With no refresh token or no token address there is nothing to renew, so the stored token
		// is left as it is.
		if (refreshToken == null || refreshToken.isEmpty() || tokenUrl == null || tokenUrl.isEmpty()) {
			return;
		}
		// The body is form encoded. For example, the refresh token a b gives
		// grant_type=refresh_token&refresh_token=a+b. client_id is appended only when the row
		// holds one.
		String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
				+ (auth.get("CLIENT_ID") == null ? "" : "&client_id=" + URLEncoder.encode(String.valueOf(auth.get("CLIENT_ID")), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Integer division accepts any 2xx status. A 401 gives 4, so it is logged and the
			// stored token is kept.
			if (connection.getResponseCode() / 100 != 2) {
				LOGGER.log(Level.WARNING, "The access token of application {0} could not be renewed: {1}", new Object[] { appId, connection.getResponseCode() });
				// The error body is not read, only closed before returning.
				InputStream error = connection.getErrorStream();
				if (error != null) {
					error.close();
				}
				return;
			}
			// The delimiter \A makes the whole response one token. An empty body becomes {}, and
			// then getString("access_token") throws, so nothing is saved.
			try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
				JSONObject token = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
				auth.set("AUTH_TOKEN", token.getString("access_token"));
				// The refresh token is replaced only when the response carries a new one;
				// otherwise the old one is kept for the next renewal.
				if (token.has("refresh_token")) {
					auth.set("REFRESH_TOKEN", token.getString("refresh_token"));
				}
				// The changed row must be marked on the data object before the persistence update
				// writes it back.
				dataObject.updateRow(auth);
				CommonUtil.getPersistence().update(dataObject);
			}
		} finally {
			// The connection is released on every path, including a failed request or a parse
			// error.
			connection.disconnect();
		}
	}

	/** The client certificate of an application reached over mutual TLS (IS_MTLS); empty otherwise. */
	public static JSONObject getCertDetails(Long appId) throws Exception {
		JSONObject cert = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get(APPS, new Criteria(Column.getColumn(APPS, "APP_ID"), appId, 0));
		// IS_MTLS must be exactly Boolean true. A missing application or a null flag gives an
		// empty object, and the result holds only APP_ID and the flag.
		if (!dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue(APPS, "IS_MTLS"))) {
			cert.put("APP_ID", appId);
			cert.put("IS_MTLS", true);
		}
		return cert;
	}
}
