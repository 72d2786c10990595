package com.adventnet.sym.adsm.common.webclient.layout.gapps;

import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes made to the Google Workspace accounts of directory users, through the Directory API of
 * the Google Workspace domain the product has configured.
 */
public class GappsMgmtUtil {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * Sets the password of the Google account objectId (its user id) in the Google Workspace
	 * domain gappDomainId; with changePasswordAtNextLogin the user must change it at the next
	 * sign-in. False when the domain has no settings or the API refuses.
	 */
	public static boolean resetPassword(Long gappDomainId, Long loginId, String objectId, String password, boolean changePasswordAtNextLogin) {
		try {
			Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(gappDomainId, loginId);
			if (gAppsConfigProp == null) {
				LOGGER.log(Level.INFO, "No settings of Google Workspace domain {0}", gappDomainId);
				return false;
			}
			Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
			User user = new User();
			user.setPassword(password);
			user.setChangePasswordAtNextLogin(changePasswordAtNextLogin);
			directory.users().update(objectId, user).execute();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Password of Google account " + objectId + " not reset", e);
			return false;
		}
	}
}
