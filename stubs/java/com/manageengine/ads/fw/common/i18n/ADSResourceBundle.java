/*
 * Stand-in for the vendor framework's message bundle: the English messages of the framework
 * (server.dir/resources/adsf/ApplicationResources_en_US.properties); a key it lacks is its own text.
 */
package com.manageengine.ads.fw.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSResourceBundle {

	private static final Logger LOGGER = Logger.getLogger(ADSResourceBundle.class.getName());
	private final Properties messages = new Properties();

	public ADSResourceBundle() {
		File file = new File(System.getProperty("server.dir", "."), "resources" + File.separator + "adsf" + File.separator + "ApplicationResources_en_US.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				messages.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The framework messages could not be read from " + file, e);
			}
		}
	}

	public String getString(String key) {
		String message = messages.getProperty(key);
		return message == null || message.isEmpty() ? key : message;
	}
}
