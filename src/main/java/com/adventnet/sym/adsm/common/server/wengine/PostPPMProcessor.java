/*
 * Performs a one-time cleanup guarded by a stored temporary parameter: when the flag reads true,
 * the OU changes temp table is dropped and the flag is deleted, so later calls do nothing.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.logging.Logger;

public class PostPPMProcessor {

	private static final Logger LOGGER = Logger.getLogger("ReportLogger");

	public static void doPostPPMChanges() {

		LOGGER.info("doPostPPMChanges start");
		try {
			// parseBoolean yields false for a missing value and for anything other than "true" in
			// any letter case.
			boolean DO_POST_PPM_OU_DELEG_CHANGES = Boolean.parseBoolean(ADSMPersUtil.getTempParameter("DO_POST_PPM_OU_DELEG_CHANGES"));
			
			if (DO_POST_PPM_OU_DELEG_CHANGES) {
				dropOuDelegationTempTable();
				// The flag is deleted even if the drop failed, because dropOuDelegationTempTable
				// swallows its own errors.
				ADSMPersUtil.deleteTempParameter("DO_POST_PPM_OU_DELEG_CHANGES");
			}
			
			LOGGER.info("doPostPPMChanges end");
			
		} catch (Exception exception) {
			LOGGER.info("Exception in doPostPPMChanges");
            exception.printStackTrace();
		}
		LOGGER.info("doPostPPMChanges end");
		
	}
	
	public static void dropOuDelegationTempTable() {
		LOGGER.info("dropOuDelegationTempTable start");
		
		try {
			DataAccess.dropTable("OU_CHANGES_TEMP_TABLE");
		}
		catch (Exception exception) {
			LOGGER.info("Exception in dropOuDelegationTempTable");
            exception.printStackTrace();
		}
		LOGGER.info("dropOuDelegationTempTable end");
	}

}
