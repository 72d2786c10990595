/*
 * Resets a directory user's password to a newly generated value that follows the configured
 * password policy. The password is written to the directory, then to the local user record. After
 * that, status and message are set and an audit entry is created with the password masked. On any
 * exception, the error message and status replace these, and prepareToolResponse reports whichever
 * was set.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class AIResetPwdUserListener extends DefaultAIMgmtListener{

    public AIResetPwdUserListener(JSONObject configJson, Long loginId) {
        super(configJson, loginId);
    }

    @Override
    public JSONObject executeMgmtAction()
    {
        try
        {
            resetPassword();
            // Reached only when resetPassword finishes without an exception.
            actionIdList.add("1277");
        }
        catch (LocalizedException ex)
        {
            ex.printStackTrace();
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage( this.rb );
            status = "error";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage();
            status = "error";
        }
        return prepareToolResponse();
    }

    private void resetPassword() throws LocalizedException, Exception
    {
        this.reportID = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;

        String password = null;

        Properties pwdType = new Properties();
        pwdType.put("ATTRIB_LDAP_NAME", rb.getString( "admp.common.attrib_disp_name.pwd_type" ));
        PasswordPolicy pwdPolicy = new PasswordPolicy();
        // Policy details are loaded before generation, so the generated password follows the
        // current rules.
        pwdPolicy.setPolicyDetails();
        password = PasswordGenerator.generatePassword( pwdPolicy, this.rb );
        pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));

        // The directory is updated first; if this throws, the local record is not changed and no
        // success status is set.
        ADHandlerForMgmt.setPassword(domainName, this.loginId, sid, dn, password);
        UserHandler.updatePassword( domainName, sid, password);

        executionStatusMsg = rb.getString("admp.admin.gen_settgs.person.statmsg.successfully_updated_the_pwd");
        status = "success";
        // Only the status message is logged, not the generated password.
        AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Reset User Password - Status Message: {0}", executionStatusMsg);

        ArrayList<Properties> auditAttributesList = new ArrayList<>();
        Properties auditProp = new Properties();
        auditProp.put("ATTRIB_LDAP_NAME", "password");
        // The audit stores a fixed mask instead of the password, plus the pwdType entry recording
        // that it was generated.
        auditProp.put("ATTRIB_VALUE", "********");
        auditAttributesList.add(auditProp);
        auditAttributesList.add(pwdType);

        createAuditReportLog(auditAttributesList);

    }

}
