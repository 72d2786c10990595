package com.adventnet.sym.adsm.common.server.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Small file operations of the server: making a folder, removing a file or folder, a file's
 * extension.
 */
public class FileManager {

	private static Logger logger = Logger.getLogger(FileManager.class.getName());

	public static void createDirectoryIfNotPresent(String path) {
		File directory = new File(path);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			logger.log(Level.WARNING, "Cannot create the folder " + path);
		}
	}

	/** Removes the file, or the folder with everything in it; a path that is not there is left. */
	public static void deleteFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		try {
			if (file.isDirectory()) {
				FileUtils.deleteDirectory(file);
			} else if (file.exists() && !file.delete()) {
				logger.log(Level.WARNING, "Cannot delete " + path);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot delete " + path, e);
		}
	}

	/** The text after the last dot of the file's name, "" when it has none: report.ZIP gives "ZIP". */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
