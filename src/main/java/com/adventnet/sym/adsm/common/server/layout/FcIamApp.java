package com.adventnet.sym.adsm.common.server.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One IAM application a template category can create objects in (Active Directory, Google
 * Apps, Microsoft 365): its id and the listener class that creates the object there.
 */
public class FcIamApp {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private Integer iamAppId;
	private String iamAppName;
	private String listenerClass;

	public FcIamApp(Integer iamAppId, String iamAppName, String listenerClass) {
		this.iamAppId = iamAppId;
		this.iamAppName = iamAppName;
		this.listenerClass = listenerClass;
	}

	public Integer getIamAppId() {
		return iamAppId;
	}

	public String getIamAppName() {
		return iamAppName;
	}

	/**
	 * A new listener of the application, or null when it has none.
	 */
	public IMgmtListener getIMgmtListener() {
		if (listenerClass == null || listenerClass.equals("")) {
			return null;
		}
		try {
			return (IMgmtListener) Class.forName(listenerClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Listener " + listenerClass + " of IAM application " + iamAppId + " could not be created", e);
			return null;
		}
	}
}
