/*
 * Stand-in for the vendor framework's logging set-up: initLog sends java.util.logging output of the
 * process to <server home>/logs/<name>0.txt as well.
 */
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

	public static synchronized void initLog(String name, boolean append) throws IOException {
		String home = System.getProperty("server.home", System.getProperty("app.home", "."));
		File logs = new File(home, "logs");
		logs.mkdirs();
		FileHandler handler = new FileHandler(new File(logs, name + "%g.txt").getPath(), 5000000, 2, append);
		handler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(handler);
	}
}
