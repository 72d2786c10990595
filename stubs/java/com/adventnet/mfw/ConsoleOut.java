/*
 * Stand-in for the vendor framework's console writer used by the command-line tools: prints to
 * standard out, and from initLog on also appends each line to a log file.
 */
package com.adventnet.mfw;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ConsoleOut {

	private static PrintWriter log;

	public static synchronized void initLog(String fileName, boolean append) throws IOException {
		log = new PrintWriter(new FileWriter(fileName, append), true);
	}

	public static synchronized void println(String message) {
		System.out.println(message);
		if (log != null) {
			log.println(message);
		}
	}
}
