package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Modifies the computer of the current form in the directory.
 */
public class FcComputerModificationListener extends FcADMgmtListener {

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.computerModificationTemplateCategoryId;
	}

	/**
	 * Lets the account joinerDN join the computer dn to the domain: the account's SID goes into
	 * joinToDomainProps (as "SID" with "DN") and is granted the join rights on the computer.
	 * Answers the SIDs granted; empty when the account was not found or the rights could not be
	 * set.
	 */
	public static ArrayList setACEList(String joinerDN, ArrayList joinToDomainProps, String domainName, Long loginId, String dn, Properties aceProps, AdventNetResourceBundle rb) {
		ArrayList joiners = new ArrayList();
		try {
			String sid = FcADMgmtListener.getObjectSid(domainName, loginId, joinerDN);
			if (sid == null) {
				return joiners;
			}
			Properties joiner = new Properties();
			joiner.setProperty("SID", sid);
			joiner.setProperty("DN", joinerDN);
			joinToDomainProps.add(joiner);
			FcADMgmtListener.grantJoinRights(domainName, loginId, dn, sid);
			joiners.add(sid);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Join-to-domain rights not set for " + joinerDN, e);
			joiners.clear();
		}
		return joiners;
	}
}
