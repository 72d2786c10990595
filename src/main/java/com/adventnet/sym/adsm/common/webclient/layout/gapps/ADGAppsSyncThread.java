package com.adventnet.sym.adsm.common.webclient.layout.gapps;

import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * After AD users' mail addresses changed, refreshes the product's data of the Google Workspace
 * domains (the keys of gSuiteDetails), so the Google accounts are matched to the users again by
 * their addresses (emailVsGuidMap: new address to the user's GUID).
 */
public class ADGAppsSyncThread extends Thread {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private final Long loginId;
	private final AdventNetResourceBundle rb;
	private final HashMap emailVsGuidMap;
	private final HashMap gSuiteDetails;
	private final boolean isModification;

	public ADGAppsSyncThread(Long loginId, AdventNetResourceBundle rb, HashMap emailVsGuidMap, HashMap gSuiteDetails, boolean isModification) {
		this.loginId = loginId;
		this.rb = rb;
		this.emailVsGuidMap = emailVsGuidMap;
		this.gSuiteDetails = gSuiteDetails;
		this.isModification = isModification;
	}

	@Override
	public void run() {
		if (emailVsGuidMap == null || emailVsGuidMap.isEmpty() || gSuiteDetails == null) {
			return;
		}
		for (Object domain : gSuiteDetails.keySet()) {
			try {
				GoogleAppMgmtHandler.updateDomainData(String.valueOf(domain));
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Google Workspace data of " + domain + " not refreshed", e);
			}
		}
	}
}
