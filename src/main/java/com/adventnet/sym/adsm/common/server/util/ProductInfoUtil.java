package com.adventnet.sym.adsm.common.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation's build information: the properties of conf/product.conf in the server home
 * (product.name, product.build_number, product.zmonit_enabled, ...); empty when the file is not
 * there.
 */
public class ProductInfoUtil {

	private static Logger logger = Logger.getLogger(ProductInfoUtil.class.getName());

	public static Properties getBuildInfoProperties() {
		Properties props = new Properties();
		String home = System.getProperty("server.home", System.getProperty("app.home", "."));
		File file = new File(home, "conf" + File.separator + "product.conf");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot read " + file, e);
			}
		}
		return props;
	}
}
