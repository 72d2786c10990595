package com.adventnet.sym.adsm.common.server.usermanagement;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The folders that hold the users' photos while a management task uses them, under
 * webapps/adsm/temp/userPhotos of the server home: forTemplate (photos uploaded into a template),
 * forExecution (photos of a single run), automationResultPhotos (photos an automation matched to
 * users, one folder a request, named by the request id) and forDelayedTask (photos a delayed task
 * still has to set).
 */
public class UserPhotoMgmtUtil {

	private static Logger logger = Logger.getLogger(UserPhotoMgmtUtil.class.getName());

	public static final int FOR_TEMPLATE = 0;
	public static final int FOR_EXECUTION = 1;
	public static final int FOR_AUTOMATION_RESULT = 2;
	public static final int FOR_DELAYED_TASK = 3;

	private static final String[] FOLDERS = { "forTemplate", "forExecution", "automationResultPhotos", "forDelayedTask" };
	private static final String PHOTOS_PATH = "webapps" + File.separator + "adsm" + File.separator + "temp" + File.separator + "userPhotos";

	private UserPhotoMgmtUtil() {
	}

	/**
	 * The folder of the kind (FOR_TEMPLATE, ...) with the sub-folder name appended when one is
	 * given; absolute: under the server home, else relative to it.
	 */
	public static String getPhotoFolderPath(int kind, String name, boolean absolute) {
		String path = PHOTOS_PATH + File.separator + FOLDERS[kind];
		if (name != null && !name.isEmpty()) {
			path = path + File.separator + name;
		}
		if (absolute) {
			path = System.getProperty("server.home") + File.separator + path;
		}
		return path;
	}

	/** The folder that holds the automations' result photos, one folder a request. */
	public static String getAutomationResultFolder() {
		return getPhotoFolderPath(FOR_AUTOMATION_RESULT, "", true);
	}

	/**
	 * Gives the photos that an automation matched into a temporary folder (the folder and a name,
	 * separated by '\' or '/') to the request it raised: the folder takes the request id as its
	 * name.
	 */
	public static void updateAutomationResultPhotosForAutoRequest(Long autoRequestId, String automationResultFolder) {
		if (autoRequestId == null || automationResultFolder == null) {
			return;
		}
		File folder = new File(automationResultFolder.replace('\\', File.separatorChar).replace('/', File.separatorChar));
		if (!folder.isDirectory()) {
			return;
		}
		File target = new File(getAutomationResultFolder(), autoRequestId.toString());
		if (!folder.renameTo(target)) {
			logger.log(Level.WARNING, "Cannot move the photos of request {0} to {1}", new Object[] { autoRequestId, target });
		}
	}
}
