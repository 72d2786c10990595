/*
 * Stand-in for the vendor's start-up utility: reads a properties file of the server home.
 */
package com.manageengine.ads.startup.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StartupUtil {

	/** The properties of the file; empty when the file is not there. */
	public static Properties getProperties(String fileName) throws IOException {
		Properties props = new Properties();
		java.io.File file = new java.io.File(fileName);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}
}
