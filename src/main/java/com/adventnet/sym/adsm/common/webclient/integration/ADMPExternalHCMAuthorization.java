/*
 * Builds the request values that authenticate a call to an external application, as a JSON object
 * of name to value, from authFields and authHeaders in the shape
 * ADMPExternalHCMImpl.getAuthDetails builds. It picks one authentication kind, then adds the extra
 * headers.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the authentication of an external application instance into the values a request carries:
 * a key and its value (macros replaced), a bearer token, or basic credentials, plus the instance's
 * extra headers.
 */
public class ADMPExternalHCMAuthorization {

	public static JSONObject getParsedAuthObject(Long appInstanceId, JSONObject authDetails, ADMPMacroParser macroParser, JSONObject requestDetails) {
		JSONObject values = new JSONObject();
		JSONObject fields = authDetails.getJSONObject("authFields");
		String type = fields.optString("AUTH_TYPE", "");
		// A non-empty AUTH_TOKEN wins over basic and key/value authentication. The prefix defaults
		// to Bearer, so token abc gives Authorization: Bearer abc, and an empty HEADER_PREFIX
		// sends the bare token.
		if (fields.has("AUTH_TOKEN") && !fields.optString("AUTH_TOKEN").isEmpty()) {
			String prefix = fields.optString("HEADER_PREFIX", "Bearer");
			values.put(fields.optString("AUTH_KEY", "Authorization"), (prefix.isEmpty() ? "" : prefix + " ") + fields.getString("AUTH_TOKEN"));
		} else if ("basic".equalsIgnoreCase(type)) {
			// Basic credentials are user:password, UTF-8 encoded, then Base64 encoded; no macros
			// are applied to them.
			String credentials = fields.optString("USERNAME") + ":" + fields.optString("PASSWORD");
			values.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		} else if (fields.has("AUTH_KEY")) {
			String value = fields.optString("AUTH_VALUE");
			// Only this value and the extra headers go through the macro parser; with no parser
			// the raw text is used.
			values.put(fields.getString("AUTH_KEY"), macroParser == null ? value : macroParser.parseMacro(value, true));
		}
		// Headers are put after the authentication value, so a header with the same name replaces
		// it.
		JSONArray headers = authDetails.optJSONArray("authHeaders");
		for (int i = 0; headers != null && i < headers.length(); i++) {
			JSONObject header = headers.getJSONObject(i);
			String value = header.optString("VALUE");
			values.put(header.getString("NAME"), macroParser == null ? value : macroParser.parseMacro(value, true));
		}
		return values;
	}
}
