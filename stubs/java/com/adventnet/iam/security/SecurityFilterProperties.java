/*
 * Stand-in for the vendor's security filter library: its settings, read from
 * ${server.home}/conf/security.properties (a system property of the same name wins), and the
 * service's RSA key pair, made on first use and kept in ${server.home}/conf/security-keys.properties.
 * initialize() is the library's start: it sets the lock clean-up timer going, and the threat feed
 * when AppSense is enabled.
 */
package com.adventnet.iam.security;

import com.zoho.security.scheduler.BlackListIPFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecurityFilterProperties {

	private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
	private static String settingsHome;
	private static Properties settings;
	private static String keysHome;
	private static Properties keys;

	public static void initialize(String serverHome) {
		Properties startSettings = load(serverHome);
		LockInfoExpiryHandler.schedule(Long.parseLong(System.getProperty("lockinfo.cleanup.interval.millis",
				startSettings.getProperty("lockinfo.cleanup.interval.millis", "3600000"))));
		if (Boolean.parseBoolean(System.getProperty("appsense.enabled", startSettings.getProperty("appsense.enabled", "false")))) {
			BlackListIPFetcher.schedule();
		}
	}

	/** the security server (threat feed, WAF agent configuration) */
	public static String getZohoSecurityServerHost() {
		return setting("security.server.host", null);
	}

	public static String getServiceName() {
		return setting("service.name", null);
	}

	public static String getContextName() {
		return setting("context.name", "ROOT");
	}

	public static boolean isROOTContext() {
		return "ROOT".equals(getContextName());
	}

	public static boolean isUsingIAMImpl() {
		return Boolean.parseBoolean(setting("iam.impl", "false"));
	}

	public boolean isAppSenseEnabled() {
		return Boolean.parseBoolean(setting("appsense.enabled", "false"));
	}

	public String getZohoSecurityPortalId() {
		return setting("portal.id", null);
	}

	static long getPayloadEncryptionKeyExpiry() {
		return Long.parseLong(setting("payload.key.expiry.millis", "0"));
	}

	/** the service's private key, PKCS#8, Base64 */
	public static String getPrivateKey() {
		return key("privatekey");
	}

	/** the service's public key, X.509, Base64: the key clients encrypt their payload keys with */
	public static String getPublicKey() {
		return key("publickey");
	}

	private static synchronized String setting(String name, String defaultValue) {
		if (settings == null || !home().equals(settingsHome)) {
			settingsHome = home();
			settings = load(settingsHome);
		}
		return System.getProperty(name, settings.getProperty(name, defaultValue));
	}

	private static Properties load(String serverHome) {
		Properties properties = new Properties();
		File file = new File(serverHome, "conf" + File.separator + "security.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Cannot read " + file, e);
			}
		}
		return properties;
	}

	private static synchronized String key(String name) {
		if (keys == null || !home().equals(keysHome)) {
			keysHome = home();
			keys = new Properties();
			File file = new File(home(), "conf" + File.separator + "security-keys.properties");
			try {
				if (file.isFile()) {
					try (InputStream in = new FileInputStream(file)) {
						keys.load(in);
					}
				} else {
					JSONObject keyPair = EncryptUtil.generateKeyPair("RSA", 2048);
					keys.setProperty("privatekey", keyPair.getString("privatekey"));
					keys.setProperty("publickey", keyPair.getString("publickey"));
					try (OutputStream out = new FileOutputStream(file)) {
						keys.store(out, "The service's RSA key pair, made on first use");
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read or make the service's key pair in " + file, e);
			}
		}
		return keys.getProperty(name);
	}

	private static String home() {
		return System.getProperty("server.home", System.getProperty("app.home", "."));
	}
}
