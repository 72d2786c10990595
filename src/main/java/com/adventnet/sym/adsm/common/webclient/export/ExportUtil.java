package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The export settings of the reports (product parameters EXPORT_PAGE_SIZE, FIXED_EXPORT_WIDTH and
 * EXPORT_PER_ROW_COUNT) and the names of exported files.
 */
public class ExportUtil {

	private static Logger logger = Logger.getLogger(ExportUtil.class.getName());

	/** The width of an exported page's columns when the width is not fixed by the settings. */
	public static int columnWidth = 842;

	private static final String[] SETTINGS = { "EXPORT_PAGE_SIZE", "FIXED_EXPORT_WIDTH", "EXPORT_PER_ROW_COUNT" };

	private ExportUtil() {
	}

	/** The export settings that are set, by name. */
	public static Hashtable exportSettings() {
		Hashtable settings = new Hashtable();
		for (String name : SETTINGS) {
			try {
				String value = ADSMPersUtil.getSyMParameter(name);
				if (value != null && !value.trim().isEmpty()) {
					settings.put(name, value.trim());
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot read the export setting " + name, e);
			}
		}
		return settings;
	}

	/**
	 * The name of an exported file: the report's name (else the given file name) and the time it
	 * was generated, with the characters a file name cannot hold replaced by '_'.
	 */
	public static String getExportFileName(String date, String fileName, String reportName) {
		String name = reportName != null && !reportName.trim().isEmpty() ? reportName.trim() : fileName;
		if (name == null || name.trim().isEmpty()) {
			name = "Export";
		}
		if (date != null && !date.trim().isEmpty()) {
			name = name + "_" + date.trim();
		}
		return name.replaceAll("[\\\\/:*?\"<>|,;\\s]+", "_");
	}
}
