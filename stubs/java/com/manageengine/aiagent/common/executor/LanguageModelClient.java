/*
 * Stand-in for the vendor's AI agent framework: its client of the language-model service, whose
 * address is llm.url of conf/hosts.conf in the server home. A completion request is POSTed to
 * <llm.url>chat as JSON {agent, instruction, responseType, tools: [{name, parameters}],
 * messages: [{type, role, content}]}, and the answer's "result" is the model's text.
 */
package com.manageengine.aiagent.common.executor;

import com.manageengine.aiagent.common.exception.AIAgentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;

public class LanguageModelClient {

	/** The model's answer to the completion request. */
	public static String complete(JSONObject request) throws AIAgentException {
		String url = getServiceURL();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "" : "/") + "chat").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			JSONObject answer = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
			if (status >= 400 || !answer.has("result")) {
				throw new AIAgentException("The language-model service refused the request: " + answer.optString("error", String.valueOf(status)));
			}
			return answer.getString("result");
		} catch (AIAgentException e) {
			throw e;
		} catch (Exception e) {
			throw new AIAgentException("The language-model service could not be reached at " + url, e);
		}
	}

	private static String getServiceURL() throws AIAgentException {
		File conf = new File(System.getProperty("server.home", System.getProperty("app.home", ".")), "conf" + File.separator + "hosts.conf");
		Properties hosts = new Properties();
		try (InputStream in = new FileInputStream(conf)) {
			hosts.load(in);
		} catch (Exception e) {
			throw new AIAgentException("No conf/hosts.conf to find the language-model service in", e);
		}
		String url = hosts.getProperty("llm.url");
		if (url == null || url.trim().isEmpty()) {
			throw new AIAgentException("No llm.url in conf/hosts.conf");
		}
		return url.trim();
	}
}
