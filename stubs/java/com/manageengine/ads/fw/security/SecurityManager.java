/*
 * Stand-in for the vendor's product framework: the other origins a page may be embedded in and talk
 * to when it is shown inside another product. They are the URLs listed for that product in
 * ${server.home}/conf/integrated-products.properties (<product>.urls=...), plus the reverse proxy's
 * URL (reverse.proxy.<tag>.url) when the session came through a reverse proxy whose tag is not reset.
 * The answer is kept in the session.
 */
package com.manageengine.ads.fw.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class SecurityManager {

	private static final Logger LOGGER = Logger.getLogger(SecurityManager.class.getName());

	public static String getAllowedDomainsUrlString(String productName, String reverseProxyTag, Boolean reverseProxyResetTag, HttpSession session) {
		String attribute = "ALLOWED_DOMAINS_URL_" + productName + "_" + reverseProxyTag + "_" + reverseProxyResetTag;
		String allowed = (String) session.getAttribute(attribute);
		if (allowed == null) {
			Properties products = new Properties();
			File file = new File(System.getProperty("server.home"), "conf" + File.separator + "integrated-products.properties");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					products.load(in);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Cannot read " + file, e);
				}
			}
			StringBuilder urls = new StringBuilder(products.getProperty(productName + ".urls", "").trim());
			if (reverseProxyTag != null && !reverseProxyTag.isEmpty() && !Boolean.TRUE.equals(reverseProxyResetTag)) {
				String proxyUrl = products.getProperty("reverse.proxy." + reverseProxyTag + ".url");
				if (proxyUrl != null) {
					urls.append(urls.length() > 0 ? " " : "").append(proxyUrl.trim());
				}
			}
			allowed = urls.toString();
			session.setAttribute(attribute, allowed);
		}
		return allowed;
	}
}
