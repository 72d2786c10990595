/*
 * Sends a stored webhook's HTTP request for the object of an audited action and writes one history
 * row for each call. callWebhook loads the Webhook and builds an ADMPMacroParser for the object.
 * It calls syncMacros and init on the parser before any parseMacro. It then replaces macros in the
 * URL, header and parameter pairs and message, and flattens the pairs with pairs(). getResponse
 * sends the request. The outcome and the masked request go into a JSON detail that addWebhookAudit
 * stores. getWebhookMacros separately lists the attribute macros a screen can offer.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls webhooks over HTTP(S) and keeps their history (ADSMWebhookAudit): the request is built
 * from the webhook's URL, query parameters, headers and message after macro replacement, and the
 * answer's status code, status message and body come back for the caller's audit.
 */
public class WebhookHandler {

	private static final Logger LOGGER = Logger.getLogger("SIMFLogger");
	/**
	 * Lower-case names that getMaskedHeadersForAudit compares case-insensitively and exactly
	 * against each header name; a matching header's value is replaced by the mask in the audit.
	 */
	private static final String[] SECRET_HEADERS = { "authorization", "proxy-authorization", "cookie", "x-api-key", "api-key", "apikey" };

	/**
	 * Sends the request: parameters go into the query string; the message is the body of every
	 * message type but NONE (form-urlencoded messages are a JSON array of NAME/VALUE pairs).
	 * Returns STATUS_CODE, RESPONSE_MSG and RESPONSE.
	 */
	public static JSONObject getResponse(String url, JSONObject headers, JSONObject parameters, String method, String messageType, String message, AdventNetResourceBundle rb,
			JSONObject certDetails) throws Exception {
		StringBuilder target = new StringBuilder(url);
		String query = formEncode(parameters);
		if (!query.isEmpty()) {
			target.append(url.contains("?") ? "&" : "?").append(query);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
		// Locale.ROOT keeps the upper-casing independent of the default locale, so "post" always
		// becomes "POST".
		connection.setRequestMethod(method.toUpperCase(Locale.ROOT));
		// Timeouts in milliseconds; a timeout surfaces as an exception from the calls below, which
		// callWebhook records as a failed call.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		// Headers are set before the body, so a Content-Type among them is already present when
		// the non-form branch checks for one.
		for (String name : headers.keySet()) {
			connection.setRequestProperty(name, String.valueOf(headers.get(name)));
		}
		// A null message type is treated as NONE, so no body is sent.
		String type = messageType == null ? "NONE" : messageType;
		// A body is written only when the type is not NONE, the message is non-null and the method
		// is not GET; with GET the message is dropped.
		if (!"NONE".equalsIgnoreCase(type) && message != null && !"GET".equalsIgnoreCase(method)) {
			byte[] body;
			if ("x-www-form-urlencoded".equalsIgnoreCase(type)) {
				JSONObject form = new JSONObject();
				// A form message must parse as a JSON array, or the JSONException propagates. Each
				// pair uses NAME/VALUE when present, else name/value, and a pair with neither
				// throws. A later pair with the same name overwrites an earlier one.
				JSONArray pairs = new JSONArray(message);
				for (int i = 0; i < pairs.length(); i++) {
					JSONObject pair = pairs.getJSONObject(i);
					form.put(pair.has("NAME") ? pair.getString("NAME") : pair.getString("name"), pair.has("VALUE") ? pair.get("VALUE") : pair.get("value"));
				}
				body = formEncode(form).getBytes(StandardCharsets.UTF_8);
				// For form messages this always replaces any Content-Type taken from the headers.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			} else {
				body = message.getBytes(StandardCharsets.UTF_8);
				// For other types, a Content-Type given in the headers is kept; otherwise one is
				// derived from the message type.
				if (connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", contentType(type));
				}
			}
			// HttpURLConnection refuses getOutputStream unless doOutput is true; the try block
			// closes the stream after the write.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		JSONObject result = new JSONObject();
		// getResponseCode also sends the request when no body was written.
		int statusCode = connection.getResponseCode();
		result.put("STATUS_CODE", statusCode);
		result.put("RESPONSE_MSG", connection.getResponseMessage() == null ? "" : connection.getResponseMessage());
		// For codes of 400 and above getInputStream throws, so the error stream is read instead;
		// it can be null, and then RESPONSE is empty.
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		result.put("RESPONSE", in == null ? "" : read(in));
		connection.disconnect();
		return result;
	}

	/**
	 * Matches case-insensitively, so "json" gives application/json; any unlisted type, such as
	 * "TEXT", falls back to text/plain.
	 */
	private static String contentType(String messageType) {
		switch (messageType.toUpperCase(Locale.ROOT)) {
		case "JSON":
			return "application/json";
		case "XML":
			return "application/xml";
		case "HTML":
			return "text/html";
		default:
			return "text/plain";
		}
	}

	/**
	 * Joins name=value pairs with "&" in the key-set order of the object, both parts URL-encoded
	 * as UTF-8. An empty object gives "", which getResponse uses to skip the query separator.
	 */
	private static String formEncode(JSONObject values) throws Exception {
		StringBuilder encoded = new StringBuilder();
		for (String name : values.keySet()) {
			encoded.append(encoded.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(values.get(name)), "UTF-8"));
		}
		return encoded.toString();
	}

	/**
	 * Reads the stream to its end in 8 KB chunks, closes it and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** The NAME/VALUE (or name/value) pairs with the macros of each value replaced. */
	public static JSONArray getMacroReplacedJSONArray(JSONArray pairs, ADMPMacroParser macroParser, boolean isSecured) {
		// Each pair is copied through its JSON text, so the caller's array is left unchanged. Only
		// the VALUE (or value) entry is replaced, and a pair with neither passes through as it is.
		JSONArray replaced = new JSONArray();
		for (int i = 0; i < pairs.length(); i++) {
			JSONObject pair = new JSONObject(pairs.getJSONObject(i).toString());
			String key = pair.has("VALUE") ? "VALUE" : "value";
			if (pair.has(key)) {
				pair.put(key, macroParser.parseMacro(pair.getString(key), isSecured));
			}
			replaced.put(pair);
		}
		return replaced;
	}

	/** The headers for the audit, the values of credential headers masked. */
	public static JSONObject getMaskedHeadersForAudit(JSONObject headers) {
		JSONObject masked = new JSONObject();
		for (String name : headers.keySet()) {
			boolean secret = false;
			// Exact names only: "Authorization" is masked, while "X-Auth-Token" keeps its value.
			for (String secretHeader : SECRET_HEADERS) {
				secret |= secretHeader.equalsIgnoreCase(name);
			}
			masked.put(name, secret ? ADMPMacroParser.MASK : headers.get(name));
		}
		return masked;
	}

	/** Records a webhook call; returns the id of its history row. */
	public static Long addWebhookAudit(Long webhookId, Long startTime, Integer status, JSONObject details) throws Exception {
		// START_TIME is the caller's start time and END_TIME the time of this write. Missing
		// detail keys are stored as "" through optString, and the whole detail object is stored as
		// JSON text. The returned id is read from the same row object after the add.
		Row row = new Row(OrchestrationConstants.WEBHOOK_HISTORY_TABLE);
		row.set("WEBHOOK_ID", webhookId);
		row.set(OrchestrationConstants.WEBHOOK_AUDIT_TIME, startTime);
		row.set("END_TIME", Long.valueOf(System.currentTimeMillis()));
		row.set(OrchestrationConstants.WEBHOOK_HISTORY_STATUS, status);
		row.set(OrchestrationConstants.WEBHOOK_NAME_COL, details.optString("WEBHOOK_NAME"));
		row.set(OrchestrationConstants.ORCHESTRATION_TEMPLATE_COL, details.optString("ORCHESTRATION_TEMPLATE_NAME"));
		row.set(OrchestrationConstants.OBJECT_NAME_COL, details.optString("OBJECT_NAME"));
		row.set(OrchestrationConstants.OBJECT_TYPE_COL, details.optString("OBJECT_TYPE"));
		row.set(OrchestrationConstants.WEBHOOK_HISTORY_DETAIL, details.toString());
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return (Long) row.get(OrchestrationConstants.WEBHOOK_AUDIT_ID);
	}

	/** Calls a stored webhook for the object of an audited action (a webhook that a profile names) and records the call. */
	public static Long callWebhook(Long webhookId, DataObject auditDataObj, Long auditObjId, String objectGUID, Integer objectType, Hashtable nameVsDetails, Long loginId,
			String domainName, String sourceName, AdventNetResourceBundle rb) throws Exception {
		Webhook webhook = new Webhook(webhookId);
		// The parser is built for the audited object and the webhook's name. The macro names are
		// synced and the parser initialised before any value is parsed.
		ADMPMacroParser macroParser = new ADMPMacroParser(auditObjId, objectGUID, objectType, nameVsDetails, loginId, domainName, webhook.getName(),
				"admp.auto.mgmt_profile.webhook_template.webhook", rb);
		macroParser.syncMacros(webhook.getAllMacroNames());
		macroParser.init();
		String url = macroParser.parseMacro(webhook.getURL(), false);
		// Header and parameter pairs get their macros replaced and are then flattened into
		// name-to-value objects for getResponse.
		JSONObject headers = pairs(getMacroReplacedJSONArray(webhook.getHeaders(), macroParser, false));
		JSONObject parameters = pairs(getMacroReplacedJSONArray(webhook.getParameters(), macroParser, false));
		// For form messages only the pair values are replaced, so the message stays a JSON array
		// for getResponse to encode; other messages are replaced as one string.
		String message = "x-www-form-urlencoded".equalsIgnoreCase(webhook.getMessageType())
				? getMacroReplacedJSONArray(new JSONArray(webhook.getMessage()), macroParser, false).toString()
				: macroParser.parseMacro(webhook.getMessage(), false);
		Long startTime = System.currentTimeMillis();
		// Status starts at 3, the value the history screen shows as failed, so an exception leaves
		// it there. Only a 2xx code sets 2: 204 gives 2, while 302 or 404 give 3.
		Integer status = Integer.valueOf(3);
		JSONObject audit = new JSONObject();
		try {
			JSONObject response = getResponse(url, headers, parameters, webhook.getMethod(), webhook.getMessageType(), message, rb, new JSONObject());
			int statusCode = response.getInt("STATUS_CODE");
			status = Integer.valueOf(statusCode >= 200 && statusCode < 300 ? 2 : 3);
			audit.put("RESPONSE_STATUS_CODE", statusCode);
			audit.put("RESPONSE_STATUS_MESSAGE", response.optString("RESPONSE_MSG"));
			audit.put("RESPONSE", response.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The webhook " + webhookId + " could not be called", e);
			// No answer was received here, so the code 400 and the text "failed" stand for the
			// failure in the audit, and RESPONSE_STATUS_MESSAGE is left out.
			audit.put("RESPONSE_STATUS_CODE", 400);
			audit.put("RESPONSE", "failed");
		}
		audit.put("WEBHOOK_ID", webhookId);
		audit.put("WEBHOOK_NAME", webhook.getName());
		// Audited values have secured macro values masked. Headers are masked twice, first for
		// secured macros and then for credential header names.
		audit.put("URL", macroParser.maskSecuredMacro(url));
		audit.put("Method", webhook.getMethod());
		audit.put("HEADERS", getMaskedHeadersForAudit(macroParser.maskSecuredMacro(headers)));
		audit.put("PARAMETERS", macroParser.maskSecuredMacro(parameters));
		audit.put("MESSAGE_TYPE", webhook.getMessageType());
		audit.put("MESSAGE", macroParser.maskSecuredMacro(message));
		audit.put("ORCHESTRATION_TEMPLATE_NAME", sourceName);
		// Only a type equal to OBJECT_TYPE_GROUP is shown as groups; null or any other type is
		// shown as users.
		audit.put("OBJECT_TYPE", objectType != null && objectType.intValue() == OrchestrationConstants.OBJECT_TYPE_GROUP ? rb.getString("admp.common.text.groups") : rb.getString("admp.common.text.users"));
		audit.put("OBJECT_NAME", macroParser.getObjData().get("SAM_ACCOUNT_NAME"));
		return addWebhookAudit(webhookId, startTime, status, audit);
	}

	/**
	 * Uses the same key rules as the form branch of getResponse: NAME/VALUE, else name/value, with
	 * later duplicates overwriting earlier ones.
	 */
	private static JSONObject pairs(JSONArray pairs) {
		JSONObject values = new JSONObject();
		for (int i = 0; i < pairs.length(); i++) {
			JSONObject pair = pairs.getJSONObject(i);
			values.put(pair.has("NAME") ? pair.getString("NAME") : pair.getString("name"), pair.has("VALUE") ? pair.get("VALUE") : pair.get("value"));
		}
		return values;
	}

	/**
	 * The macros a webhook, notification or script can use for objects of the type (USER or
	 * GROUP): the object's attributes ("ad."), unless that prefix is in excludedPrefixes. Each has
	 * its macro, display name and category (categoryName). (The orchestration macros depend on a template's blocks and are
	 * not listed here.)
	 */
	public static JSONArray getWebhookMacros(String objectType, boolean isSecured, String[] excludedPrefixes, AdventNetResourceBundle rb) throws Exception {
		JSONArray macros = new JSONArray();
		// excludedPrefixes must not be null, since Arrays.asList would throw on it.
		java.util.List<String> excluded = java.util.Arrays.asList(excludedPrefixes);
		// Only "GROUP" (any case) selects the group table; any other value, null included, selects
		// the user table.
		String table = "GROUP".equalsIgnoreCase(objectType) ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
		if (!excluded.contains(OrchestrationConstants.AD_MACRO_PREFIX)) {
			DataObject attributes = CommonUtil.getPersistence().get("ADSMAttributeDetails",
					new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), table, 0));
			java.util.Iterator rows = attributes.getRows("ADSMAttributeDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Each macro has the form %<AD prefix>.<ATTRIB_LDAP_NAME>%. Its display name is
				// looked up in the bundle, with ATTRIB_DISP_NAME as the key.
				macros.put(new JSONObject().put("MACRO", "%" + OrchestrationConstants.AD_MACRO_PREFIX + "." + row.get("ATTRIB_LDAP_NAME") + "%")
						.put("DISPLAY_NAME", rb.getString(String.valueOf(row.get("ATTRIB_DISP_NAME"))))
						.put("categoryName", rb.getString("admp.common.text.active_directory")));
			}
		}
		return macros;
	}
}
