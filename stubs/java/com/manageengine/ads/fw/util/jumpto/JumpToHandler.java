/*
 * Stand-in for the vendor framework's links to companion products: the state of a companion
 * product is known only for a product integrated in conf/jumpto.properties
 * (<product name>.url=<address of its status page>, answering JSON with ERROR_CODE); no product is
 * integrated on this machine unless that file names it.
 */
package com.manageengine.ads.fw.util.jumpto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONObject;

public class JumpToHandler {

	/** The product's status (ERROR_CODE "00000000" when it runs), or null when it is not integrated. */
	public static JSONObject getProductStatus(String productName) throws Exception {
		File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "jumpto.properties");
		if (!conf.isFile()) {
			return null;
		}
		Properties products = new Properties();
		try (InputStream in = new FileInputStream(conf)) {
			products.load(in);
		}
		String url = products.getProperty(productName + ".url");
		if (url == null) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
		} catch (Exception e) {
			return new JSONObject().put("ERROR_CODE", "PRODUCT_DOWN");
		}
	}
}
