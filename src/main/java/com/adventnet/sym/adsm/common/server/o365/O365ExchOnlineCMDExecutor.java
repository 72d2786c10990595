package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an Exchange Online PowerShell script for a linked tenant through the Exchange Online
 * PowerShell gateway: conf/hosts.conf exchange.online.url (else graph.url with the path
 * exchangeOnline/powershell). The request is POST JSON {tenant, script, columns} with the tenant's
 * account (X-Tenant-Account, X-Tenant-Password); the answer is {output: [the objects the script
 * writes]} or {error, code}.
 * <p>
 * The result: IS_ERROR (Boolean); ERROR_MESSAGE (a resource key for the errors the product knows:
 * an object not found is o365.native.exception.user_object_not_found; else the gateway's text);
 * RESULT_DATA (Properties of the first object written: the asked columns, or all, each value as
 * its text); RESULT_LIST (every object written, as Properties).
 */
public class O365ExchOnlineCMDExecutor {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String OBJECT_NOT_FOUND = "o365.native.exception.user_object_not_found";
	public static final String NOT_CONFIGURED = "admp.o365.tenant_not_configured";
	public static final String GATEWAY_DOWN = "ads.error.native.servers_not_operational";

	/** The gateway's address: exchange.online.url, else graph.url + exchangeOnline/powershell. */
	static String gatewayAddress() {
		File conf = new File(System.getProperty("server.home", System.getProperty("app.home", ".")), "conf" + File.separator + "hosts.conf");
		Properties hosts = new Properties();
		if (conf.isFile()) {
			try (InputStream in = new FileInputStream(conf)) {
				hosts.load(in);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot read " + conf, e);
			}
		}
		String address = hosts.getProperty("exchange.online.url");
		if (address != null && !address.trim().isEmpty()) {
			return address.trim();
		}
		String graph = hosts.getProperty("graph.url");
		if (graph == null || graph.trim().isEmpty()) {
			return null;
		}
		graph = graph.trim();
		return (graph.endsWith("/") ? graph : graph + "/") + "exchangeOnline/powershell";
	}

	/** Whether the error (code or text) says the object the script names does not exist. */
	static boolean isNotFound(String code, String message) {
		String text = (code == null ? "" : code) + " " + (message == null ? "" : message);
		return text.contains("ObjectNotFound") || text.contains("ManagementObjectNotFoundException") || text.toLowerCase().contains("couldn't be found");
	}

	private static Hashtable error(String message) {
		Hashtable result = new Hashtable();
		result.put("IS_ERROR", Boolean.TRUE);
		result.put("ERROR_MESSAGE", message == null ? "" : message);
		result.put("RESULT_DATA", new Properties());
		result.put("RESULT_LIST", new ArrayList<Properties>());
		return result;
	}

	private static Properties toProperties(JSONObject object, String[] columns) {
		Properties props = new Properties();
		if (columns != null && columns.length > 0) {
			for (String column : columns) {
				if (object.has(column) && !object.isNull(column)) {
					props.put(column, text(object.get(column)));
				}
			}
		} else {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!object.isNull(key)) {
					props.put(key, text(object.get(key)));
				}
			}
		}
		return props;
	}

	private static String text(Object value) {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				sb.append(i > 0 ? "," : "").append(array.get(i));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	/**
	 * Runs the script for the tenant (its name, as the linked tenants give it) and reads the columns
	 * (none: every property) of what it writes. rb may be null; messages are resource keys.
	 */
	public static Hashtable executeExchOnlineCommand(String script, String tenantId, String[] columns, AdventNetResourceBundle rb) {
		Properties tenant = O365MgmtHandler.getO365ConfigDataWithTenantId(tenantId, null);
		if (tenant == null) {
			return error(NOT_CONFIGURED);
		}
		String address = gatewayAddress();
		if (address == null) {
			return error(GATEWAY_DOWN);
		}
		JSONObject request = new JSONObject();
		request.put("tenant", tenant.getProperty("username", tenantId));
		request.put("script", script);
		request.put("columns", new JSONArray(columns == null ? new String[0] : columns));
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(300000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			con.setRequestProperty("X-Tenant-Account", tenant.getProperty("username", ""));
			con.setRequestProperty("X-Tenant-Password", tenant.getProperty("password", ""));
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			String body = in == null ? "" : read(in);
			JSONObject answer = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("error", body.isEmpty() ? "HTTP " + status : body);
			if (answer.has("error") || status >= 400) {
				String code = answer.optString("code", null);
				Object err = answer.opt("error");
				String message = err instanceof JSONObject ? ((JSONObject) err).optString("message") : String.valueOf(err);
				if (err instanceof JSONObject && code == null) {
					code = ((JSONObject) err).optString("code", null);
				}
				logger.log(Level.INFO, "Exchange Online script for {0} failed: {1} {2}", new Object[] { tenantId, code, message });
				return error(isNotFound(code, message) ? OBJECT_NOT_FOUND : message);
			}
			JSONArray output = answer.optJSONArray("output");
			ArrayList<Properties> list = new ArrayList<Properties>();
			for (int i = 0; output != null && i < output.length(); i++) {
				if (output.get(i) instanceof JSONObject) {
					list.add(toProperties(output.getJSONObject(i), columns));
				}
			}
			Hashtable result = new Hashtable();
			result.put("IS_ERROR", Boolean.FALSE);
			result.put("ERROR_MESSAGE", "");
			result.put("RESULT_DATA", list.isEmpty() ? new Properties() : list.get(0));
			result.put("RESULT_LIST", list);
			return result;
		} catch (java.io.IOException e) {
			logger.log(Level.WARNING, "Exchange Online gateway " + address + " did not answer", e);
			return error(GATEWAY_DOWN);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
