package com.adventnet.sym.adsm.common.webclient.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Packs report files into a zip in their folder, protected by the export password when one is
 * set; the files packed are deleted.
 */
public class ZipUtility {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Zips the files into folder/zipName (admp-reports.zip when no name is given).
	 */
	public static void makeZip(String folder, String password, ArrayList files, String zipName) {
		makeZip(folder, password, files, null, zipName);
	}

	/**
	 * As makeZip, the files of the sub-folders named (when any) kept under those folder names in
	 * the zip.
	 */
	public static void makeZip(String folder, String password, ArrayList<String> files, ArrayList<String> subFolders, String zipName) {
		String name = zipName == null || zipName.isEmpty() ? "admp-reports.zip" : zipName;
		boolean encrypt = password != null && !password.isEmpty();
		try (ZipFile zipFile = encrypt ? new ZipFile(new File(folder, name), password.toCharArray()) : new ZipFile(new File(folder, name))) {
			ZipParameters parameters = new ZipParameters();
			if (encrypt) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
				parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			}
			for (String file : files) {
				zipFile.addFile(new File(file), parameters);
			}
			if (subFolders != null) {
				for (String subFolder : subFolders) {
					zipFile.addFolder(new File(folder, subFolder), parameters);
				}
			}
			for (String file : files) {
				new File(file).delete();
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not zip the reports in " + folder, e);
		}
	}
}
