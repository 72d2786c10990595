/*
 * Runs an orchestration block that removes the target user from every M365 group. After initialize
 * sets up the tenant, user and bundle fields, it resolves the domain id and calls the REST
 * executor. A reply starting with "Removed:" becomes a success key plus an audit entry. The block
 * then ends with windUp(status), so the outcome is reported even when an exception was caught.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveUserFromAllM365GroupsHandler extends IMM365BlockAction {
	
	@Override
	public void execute(HashMap input, Properties status) {
		
		try {
						
			initialize(input, status);
			
			//Audit
			reportID = ReportsUtil.REMOVE_FROM_ALL_O365_GROUPS;
			
			//Get waadDomainId
			long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
			
			// call REST API
			executionStatusMsg = M365RestApiExecutor.removeGroupMembers(o365UserObjectId, waadDomainId, tenantId, rb);
			
			// block execution success audit message 
			if(executionStatusMsg.startsWith("Removed:")) {
				// The raw reply lists the removed groups, so it is kept before executionStatusMsg
				// is replaced by a bundle key, and it becomes the audit value.
				String result = executionStatusMsg;
				executionStatusMsg = "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";
				
				// 2 marks the block as succeeded. Any reply not starting with "Removed:" leaves
				// executionStatus unchanged and passes the raw reply through as the status
				// message.
				executionStatus = 2;
				
				// Update audit description with info about the list of groups removed
				Properties auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME", "admp.orchestration.prop.remove_all_m365_memberships");
				auditProp.put("ATTRIB_VALUE", result);
				auditAttributesList.add(auditProp);
			} 

			sIMFLogger.log(Level.INFO, "Remove user from all Microsoft 365 groups - Status Message: {0}", executionStatusMsg);
			
		} catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			// A LocalizedException's own message is used as is, while any other exception falls
			// back to a generic message key.
			executionStatusMsg = ex.getMessage();
		} catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}

		windUp(status);
	}
}
