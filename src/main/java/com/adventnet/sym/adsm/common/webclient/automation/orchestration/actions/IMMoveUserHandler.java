/*
 * Moves the block's directory object to the OU named by a GUID in the action properties, using the
 * group or user move report depending on objectType. When the GUID cannot be resolved, the code
 * runs an OU sync, waits for it, and looks the GUID up once more. On a successful move it rebuilds
 * the object's DN from its RDN and the new parent, shares that DN with later blocks through input
 * and stores it against the object's GUID. Move-from and move-to audit entries are added in every
 * case where no exception occurs, and windUp always reports the status.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMMoveUserHandler extends ADMPIMBlockAction{

	public void execute(HashMap input, Properties status)
	{
		try
		{
			init(input, status, this.getClass().getName());
			if(this.objectType == 2)
			{
				this.reportID = ReportsUtil.MOVE_GROUP_MGMT_REPORT_ID;
			}
			else
			{
				this.reportID = ReportsUtil.MOVE_USER_MGMT_REPORT_ID;
			}
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", this.sAMAccountName);
			String moveUserTo = OUUtil.getOUDNFromGUID((String)this.actionProps.get("move_users_to_ou"));
			if(moveUserTo == null) {
				ADSyncUtil.runSyncAndWaitForCompletion(domainName, "OU_REPORTS", StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR));
				moveUserTo = OUUtil.getOUDNFromGUID((String)this.actionProps.get("move_users_to_ou"));
			}
			this.executionStatusMsg = DeleteUtil.moveUser(this.domainName, this.executedBy, this.rb, this.dn, moveUserTo);
			if (moveUserTo != null) {
				blockAuditProps.put("admp.common.attrib_disp_name.container_name", moveUserTo);
			}

			// Success is recognised by comparing the returned message with the localized success
			// text; any other message is left as the status.
			if (this.executionStatusMsg.equals(this.rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user")))
			{
				this.executionStatus = 2;
				this.executionStatusMsg = this.rb.getString("admp.auto.orches.move_object_success");
				// Keep the RDN (split only on unescaped commas) and append the new parent OU
				this.sharedProps.put("dn", dn.split("(?<!\\\\),")[0] + "," + moveUserTo);
				input.put("sharedProps", this.sharedProps);
				UserHandler.updateDN(this.objectGUID, (String)this.sharedProps.get("dn"));
			}
			this.sIMFLogger.log(Level.INFO, "Move User - Status Message: {0}", this.executionStatusMsg);
			Properties moveFromProp = new Properties();
			moveFromProp.put("ATTRIB_LDAP_NAME", this.rb.getString("admp.mgmt.common.text.move_from"));
			// this.dn still holds the old DN, because only sharedProps receives the new one, so
			// this records the source OU.
			moveFromProp.put("ATTRIB_VALUE", DirectoryObjectUtil.getOUNameFromDN(this.dn));
			this.auditAttributesList.add(moveFromProp);

			Properties moveToProp = new Properties();
			moveToProp.put("ATTRIB_LDAP_NAME", this.rb.getString("admp.mgmt.common.text.move_to"));
			// Without a resolved target DN, the move-to audit entry is added with no value.
			if (moveUserTo != null) {
				moveToProp.put("ATTRIB_VALUE", moveUserTo);
			}
			this.auditAttributesList.add(moveToProp);
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
			this.sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			this.executionStatusMsg = ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			this.sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			this.executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(status);
		
	}
}
