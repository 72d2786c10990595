/*
 * Turns an AI-requested account status change into a directory modify of userAccountControl, then
 * reports the result as a tool response and writes an audit entry. The disable flag makes one
 * class serve both directions, choosing the masks, the action id, the messages and the audit
 * value. Status, message and action id are stored in inherited fields that prepareToolResponse
 * reads at the end.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class AIEnableListener extends DefaultAIMgmtListener{

    /** Set by AIDisableListener: the same change then sets the ACCOUNTDISABLE bit instead of clearing it. */
    protected boolean disable;

    public AIEnableListener(JSONObject configJson, Long loginId) {
        super(configJson, loginId);
    }

    @Override
    public JSONObject executeMgmtAction()
    {
        try
        {
            // The action id, success message and audit record follow only a normal return from
            // enableUser; any exception skips them and sets the error status instead.
            enableUser();
            actionIdList.add(disable ? "Disable_1208" : "Enable_1208");
            executionStatusMsg = rb.getString(disable ? "admp.admin.custom_settgs.common.statmsg.success_disabled" : "admp.admin.custom_settgs.common.statmsg.success_enabled");
            status = "success";

            ArrayList<Properties> auditAttributesList = new ArrayList<>();
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
            auditProp.put("ATTRIB_VALUE", rb.getString(disable ? "admp.ad_explorer.view_props.user.common.statmsg.disabled" : "admp.ad_explorer.view_props.user.common.statmsg.enabled"));
            auditAttributesList.add(auditProp);
            createAuditReportLog(auditAttributesList);
        }
        catch (LocalizedException ex)
        {
            ex.printStackTrace();
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage());
            // The localized text of the exception is appended after the bundle's generic
            // modify-failure prefix.
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error") + ex.getMessage(this.rb);
            status = "error";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage());
            // Other exceptions give only a generic message; their own text goes to the log, not to
            // the response.
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
            status = "error";
        }
        return prepareToolResponse();
    }

    private void enableUser() throws LocalizedException, Exception
    {
        // AND mask that clears the ACCOUNTDISABLE bit (0x2) of userAccountControl (to disable, it keeps every bit)
        int andUserControlPropertyValue = disable ? 0xFFFFFFFF : 0xFFFFFFFD;
        // An OR value of 0 means no bits are set and the mask only clears: 0x202 (514) & 0xFFFFFFFD
        // gives 0x200 (512). To disable, the OR value 0x2 sets the bit: 0x200 becomes 0x202.
        int userAccountControlPropertyValue = disable ? 0x2 : 0x0;

        // The report id selects the attribute list fetched below and stays set on the listener
        // after this call.
        this.reportID = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();

        ArrayList<?> attributeList = OrchestrationUtil.getAttributeList(this.reportID);

        ArrayList<Properties> modifyAttributeList = new  ArrayList<Properties>();
        Properties prop = new Properties();
        prop.put( "DATA_HANDLER_TYPE", Long.valueOf( 7 ) ) ;
        prop.put( "ATTRIB_VALUE_COUNT", Long.valueOf( 1 ) );
        prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
        prop.put("ATTRIB_VALUE", String.valueOf(userAccountControlPropertyValue));
        // Both values are sent as decimal strings of signed ints, so the mask 0xFFFFFFFD is
        // written as "-3" and 0xFFFFFFFF as "-1".
        prop.put("ATTRIB_AND_VALUE", String.valueOf(andUserControlPropertyValue));
        modifyAttributeList.add(prop);

        // The inherited domainName, sid and dn identify the target account.
        ADHandlerForMgmt.modifyUser(domainName, this.loginId, sid, dn, new  ArrayList(), modifyAttributeList, attributeList, null);
    }

}
