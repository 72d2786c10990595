/*
 * Deletes the directory object that init resolved, picks the delete-report ID by object type, and
 * records a status message for success, a localized failure or any other failure. The
 * distinguished name is added to the audit attributes whenever one was resolved, even when the
 * delete failed, and windUp always runs last.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteADUserHandler extends ADMPIMBlockAction {
	
	public void execute (HashMap actionExecutionVector, Properties blockResultObject)
	{
		try{
			init(actionExecutionVector,blockResultObject,this.getClass().getName());
			if(objectType == 2){
				reportID = ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID;
			}
			else{
				reportID = ReportsUtil.DELETE_USER_REPORT_ID;
			}
			// A null DN means init could not find the object, so this throws before any delete is
			// tried.
			if(dn == null)
			{
				throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
			}
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
			ADHandlerForMgmt.deleteUser(domainName,executedBy,dn);
			executionStatus = 2;
			executionStatusMsg = "admp.mgmt.common.text.successfully_deleted";
		}catch(LocalizedException ex)
		{
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
			// This generic failure message is built first and is replaced below only in the one
			// group case.
			executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"),ex.getMessage(rb));
			// For object type 2, this specific error code in the message list swaps in a
			// group-specific message about the group being a primary group for users.
			if(objectType == 2 && ex.getErrorMsgList().contains("80071392"))
			{
				executionStatusMsg = rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group")+" "+ rb.getString("client.groups.DeleteGroupListener.primary_group_for_users");
			}

		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		// Placed after both catches so the DN is audited whether or not the delete succeeded.
		if(dn != null)
		{
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.dist_name"));
			auditProp.put("ATTRIB_VALUE",dn);
			auditAttributesList.add(auditProp);
		}
		windUp(blockResultObject);
	}

}
