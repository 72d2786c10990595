/*
 * Stand-in for the vendor's security filter library: one HTTP call to the security server, made when
 * its response code is first asked for.
 */
package com.zoho.security.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCall {

	private final HttpURLConnection connection;

	public HttpCall(String url, String method) throws IOException {
		this.connection = (HttpURLConnection) new URL(url).openConnection();
		this.connection.setRequestMethod(method);
	}

	public void addHeader(String name, String value) {
		connection.addRequestProperty(name, value);
	}

	public void setConnectTimeout(int timeoutInMillis) {
		connection.setConnectTimeout(timeoutInMillis);
	}

	public void setReadTimeout(int timeoutInMillis) {
		connection.setReadTimeout(timeoutInMillis);
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public InputStream getResponseStream() throws IOException {
		return connection.getInputStream();
	}
}
