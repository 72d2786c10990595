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

/**
 * Disables the account identified by the inherited domainName, sid and dn fields.
 */
public class AIDisableListener extends DefaultAIMgmtListener{

    public AIDisableListener(JSONObject configJson, Long loginId) {
        super(configJson, loginId);
    }

    @Override
    public JSONObject executeMgmtAction()
    {
        try
        {
            disableUser();
            actionIdList.add("Disable_1208");
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.common.statmsg.success_disabled");
            status = "success";

            ArrayList<Properties> auditAttributesList = new ArrayList<>();
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
            auditProp.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
            auditAttributesList.add(auditProp);
            createAuditReportLog(auditAttributesList);
        }
        catch (LocalizedException ex)
        {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage(), ex);
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error") + ex.getMessage(this.rb);
            status = "error";
        }
        catch (Exception ex)
        {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage(), ex);
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
            status = "error";
        }
        return prepareToolResponse();
    }

    private void disableUser() throws LocalizedException, Exception
    {
        // sets the ACCOUNTDISABLE bit (0x2) of userAccountControl and keeps every other bit
        this.reportID = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();
        ArrayList<?> attributeList = OrchestrationUtil.getAttributeList(this.reportID);

        ArrayList<Properties> modifyAttributeList = new  ArrayList<Properties>();
        Properties prop = new Properties();
        prop.put( "DATA_HANDLER_TYPE", Long.valueOf( 7 ) ) ;
        prop.put( "ATTRIB_VALUE_COUNT", Long.valueOf( 1 ) );
        prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
        prop.put("ATTRIB_VALUE", String.valueOf(0x2));
        prop.put("ATTRIB_AND_VALUE", String.valueOf(0xFFFFFFFF));
        modifyAttributeList.add(prop);

        ADHandlerForMgmt.modifyUser(domainName, this.loginId, sid, dn, new  ArrayList(), modifyAttributeList, attributeList, null);
    }

}
