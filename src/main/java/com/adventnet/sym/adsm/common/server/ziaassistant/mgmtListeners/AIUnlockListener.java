/*
 * Unlocks an account by setting its lockoutTime attribute to 0 through the management handler. The
 * outcome is recorded in fields inherited from DefaultAIMgmtListener and returned as the tool
 * response.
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

/**
 * Unlocks the account identified by the inherited domainName, sid and dn fields (lockoutTime 0).
 */
public class AIUnlockListener extends DefaultAIMgmtListener{

    public AIUnlockListener(JSONObject configJson, Long loginId) {
        super(configJson, loginId);
    }

    @Override
    public JSONObject executeMgmtAction()
    {
        try
        {
            // The unlock report's id selects the attribute list from OrchestrationUtil that is
            // passed to modifyUser below.
            this.reportID = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID.intValue();
            ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
            Properties prop = new Properties();
            // The only attribute change is lockoutTime, set to a single value (ATTRIB_VALUE_COUNT
            // 1) of 0.
            prop.put("DATA_HANDLER_TYPE", Long.valueOf(10));
            prop.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
            prop.put("ATTRIB_LDAP_NAME", "lockoutTime");
            prop.put("ATTRIB_VALUE", Long.valueOf(0));
            setAttributeList.add(prop);
            ADHandlerForMgmt.modifyUser(domainName, this.loginId, sid, dn, setAttributeList, new ArrayList(), OrchestrationUtil.getAttributeList(this.reportID), null);

            // These success fields are set only after modifyUser returns. If it throws, they are
            // skipped and a catch sets status to error instead.
            actionIdList.add("1103");
            executionStatusMsg = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
            status = "success";
            // The audit entry is written from the same attribute list that was applied.
            createAuditReportLog(setAttributeList);
        }
        catch (LocalizedException ex)
        {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage(), ex);
            // The LocalizedException's message is localized with the listener's resource bundle
            // and appended to the error text.
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error") + ex.getMessage(this.rb);
            status = "error";
        }
        catch (Exception ex)
        {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Exception - "+ex.getMessage(), ex);
            // Any other failure gets a generic message that leaves out the exception's text.
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
            status = "error";
        }
        // Both the success path and the error paths reach this line, so the tool response is built
        // from whichever status and message were set last.
        return prepareToolResponse();
    }

}
