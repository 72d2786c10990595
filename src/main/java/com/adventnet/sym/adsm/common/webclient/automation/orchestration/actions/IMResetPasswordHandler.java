/*
 * Resets a user's AD password as an orchestration step. After init loads the target object, the
 * reset_password action property picks where the password comes from. The choice and a masked
 * value are added to the audit lists, then the password is set in AD and stored through
 * UserHandler. On success the new password is also written into the macro parser's per-user
 * details and the shared block properties, so later blocks can read it.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class IMResetPasswordHandler extends ADMPIMBlockAction {
	
	public void execute(HashMap input, Properties status) {
		
		try {
			
			init(input, status, this.getClass().getName());

			// audit op id
			reportID = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;
			
			// Object type 2 is refused outright, with its sAMAccountName recorded in the audit.
			// For other types, a null dn means the object was not found.
			if(objectType == 2) {

				blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
				throw new LocalizedException(rb.getString("ads.login.session_attrib_differs_exception"));

			} else if(dn == null) {
				throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
			}
			
			// audit - attributes
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);

			// processing 			
			String auditPassword = null;
			String password = null;
			boolean isSuccess = false;
			
			// audit - password type
			Properties pwdType = new Properties();
			pwdType.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.pwd_type"));

			// reset_password must be present. A missing value ends in the generic exception
			// message through the outer catch, and so does any unknown mode.
			String resetPassword = (String) actionProps.get("reset_password");

			if(resetPassword.equals("sameAsUser")) {

				// sameAsUser uses the logon name itself, e.g. account jdoe gets the password jdoe.
				password = sAMAccountName;
				pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.same_as_logon_name"));

			} else if(resetPassword.equals("text")) {

				password = (String) actionProps.get("password");
				// Only text mode resolves macros in the typed password, and only this mode yields
				// an audit string from maskSecuredMacro.
				password = parseMacro(password, true, true);
				auditPassword = macroParser.maskSecuredMacro(password);
				pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_common.text_own_password"));

			} else if(resetPassword.equals("generate")) {

				PasswordPolicy pwdPolicy = new PasswordPolicy();
				pwdPolicy.setPolicyDetails();
				// Generated passwords follow the policy that setPolicyDetails loads.
				password = PasswordGenerator.generatePassword(pwdPolicy, rb);
				pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));

			} else if(resetPassword.equals("leaveBlank")) {

				password = "";
				pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));

			} else {
				throw new Exception("Invalid Inputs");
			}
			
			// Every mode other than text records the generic mask value, so the password itself is
			// not audited.
			auditPassword = (auditPassword != null) ? auditPassword : CommonUtil.getMaskValue();
			
			// audit - attributes
			blockAuditProps.put("admp.mgmt.user_mgmt.reset_pwd.input.pwd", auditPassword);
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", "password");
			auditProp.put("ATTRIB_VALUE", auditPassword);
			auditAttributesList.add(auditProp);
			auditAttributesList.add(pwdType);

			try {

				// setting pwd in AD
				ADHandlerForMgmt.setPassword(domainName, executedBy, sid, dn, password);

				// This runs only after the AD call returns normally. A failure there skips the
				// stored update and the macro bookkeeping.
				UserHandler.updatePassword(domainName, sid, password);

				executionStatusMsg = rb.getString("admp.admin.gen_settgs.person.statmsg.successfully_updated_the_pwd");

				isSuccess = true;

				Hashtable userDetails = macroParser.getNameVsDetails();

				// When init left sAMAccountName null, it is read from the parser's object data so
				// the per-user map has a key.
				if (sAMAccountName == null) {
					HashMap objectDetails = macroParser.getObjData();
					sAMAccountName = (String) objectDetails.get("SAM_ACCOUNT_NAME");
				}

				Hashtable details = null;

				if (userDetails != null && userDetails.containsKey(sAMAccountName)) {
					details = (Hashtable) userDetails.get(sAMAccountName);
				}

				// Existing details for the account receive the new password; otherwise a fresh
				// entry holding only the password is added under the account name.
				if (details != null) {
					details.put("password", password);
				} else {
					details = new Hashtable();
					details.put("password", password);
					userDetails.put(sAMAccountName, details);
				}

				macroParser.setNameVsDetails(userDetails);
				// Published in the properties shared between blocks.
				dBlockSharedProps.put("password", password);

			} catch (LocalizedException ex) {
				ex.printStackTrace();
				// Failures in the AD or store step are reported as an error prefix plus the cause.
				// The outer flow continues, so the log line and windUp still run.
				executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage(rb);
				} catch (Exception ex) {
				ex.printStackTrace();
				executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage();
			}
			
			// executionStatus setting
			if (isSuccess) {
				executionStatus = 2;
			}

			sIMFLogger.log(Level.INFO, "Reset User Password - Status Message: {0}", executionStatusMsg);
			
		} catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		} catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		
		windUp(status);
	}
}
