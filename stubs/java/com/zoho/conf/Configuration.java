/*
 * Stand-in for the vendor framework's configuration store: the settings are the JVM's system
 * properties (app.home, server.home, ...), as the README's commands set them.
 */
package com.zoho.conf;

public class Configuration {

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(System.getProperty(key));
	}

	public static boolean getBoolean(String key, String defaultValue) {
		return Boolean.parseBoolean(System.getProperty(key, defaultValue));
	}
}
