/*
 * Stand-in for the vendor's application container: its per-application settings, which here are the
 * JVM's system properties, as for com.zoho.conf.Configuration.
 */
package com.zoho.sas.container;

public class AppResources {

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
