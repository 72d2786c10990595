/*
 * Commits workflow requests that reset Active Directory user passwords and set the related
 * password flags, either for one user through commit or for a batch through setNativeProps,
 * postADActions and updateObjects. commit reads the request inputs, sets a supplied or generated
 * password, then queues pwdLastSet, userFlags and userAccountControl changes for one modifyUser
 * call, sends audit syslogs and, on success, pushes the password to linked accounts according to
 * the domain's reset policy. setNativeProps builds one shared set of attribute lists for every
 * object in modifyObjectsList, and postADActions then trims or keeps those lists per object based
 * on its AD result. The instance fields sidList and extendedRightProps carry state between these
 * calls, and updateObjects only persists the SID-to-password pairs recorded by earlier commit,
 * setNativeProps and postADActions calls on the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.BulkMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.BulkMgmtHandler;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Instances hold per-run state in sidList and extendedRightProps, and nothing here clears it, so a
 * reused instance keeps entries from earlier runs.
 */
public class CommitResetPassword extends WorkFlowBulkCommitListener {
	/**
	 * Maps each user SID to its plain password, either after a successful reset in commit or for
	 * each planned reset in setNativeProps; a repeated SID keeps the last password, postADActions
	 * removes failed SIDs, and updateObjects writes whatever remains.
	 */
	private HashMap<String, String> sidList = new HashMap<String, String>();
	/**
	 * Stays null until commit first applies a cannot-change-password flag, then is loaded once and
	 * reused for every later user handled by this instance.
	 */
	ArrayList extendedRightProps = null;

	public CommitResetPassword() {
		super();
		this.reportId = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = null;
		Boolean errorOccured = true;
		String guid = "";
		try {
			// The numeric result keys select the values used as dn, SID, domain, GUID and account
			// name; domainName is an inherited field, so the last commit call decides the domain
			// used later by updateObjects.
			String dn = (String) result.get(1004);
			String sid = (String) result.get(1144);
			domainName = (String) result.get(1143);
			guid = (String) result.get(1145);
			String samAccountName = (String) result.get(1006);
			
			ArrayList setAttributeList = new ArrayList();
			ArrayList modifyAttributeList = new ArrayList();
			ArrayList winNTProviderList = new ArrayList();

			boolean isSuccess = false;
			boolean changePasswordAtNextLogin = false;
			Logger logger = Logger.getLogger("ADMangLogger");
			// Stays -1 when the request leaves PwdNeverExpires alone, becomes 1 when the flag is
			// set and 0 when it is cleared, and is passed as-is to DeleteUtil.resetO365UserPwd.
			int pwdNeverExpires = -1;
			ArrayList<Properties> properties = new ArrayList<Properties>();
			JSONObject syslogMessage = new JSONObject();

			List<String> auditList = new ArrayList<String>();

			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
			Long actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");
			// Only request action 6 is handled; any other action skips everything and returns an
			// empty message with errorOccured still true.
			if (actionToPerform.equals(6L)) {

				if (!inputsDetails.isEmpty()) {
					String password = null;
					String passwordType = null;
					String mustChangePassword = null;
					String cantChangePassword = null;
					String passwordNeverExpires = null;

					// Multi-valued inputs carry labelled options, while a single-valued input is
					// taken as the password without decryption; a later input overwrites an
					// earlier value, and each flag label also appends its delegation action id to
					// the inherited actionIdlist.
					for (AdmpInput admpInput : inputsDetails) {
						if (admpInput.getIsMultiple()) {
							ArrayList<FcOption> inputsList = admpInput.getMultipleInput();

							for (FcOption fcOption : inputsList) {
								if (fcOption.getLabel().equalsIgnoreCase("PasswordType")) {
									passwordType = fcOption.getValue();
									actionIdlist.add(DelegationUtil.RESET_PASSWORD_ACTIONID.toString());
								}
								if (fcOption.getLabel().equalsIgnoreCase("Password")) {
									// the request keeps it encrypted (WorkFlowRequest)
									password = CommonUtil.decrypt(fcOption.getValue());
								}
								if (fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd")) {
									mustChangePassword = fcOption.getValue();
									actionIdlist.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
								}
								if (fcOption.getLabel().equalsIgnoreCase("CantChangePwd")) {
									cantChangePassword = fcOption.getValue();
									actionIdlist.add(DelegationUtil.USER_CANNOT_CHANGE_PASSWORD_ACTION_ID.toString());
								}
								if (fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires")) {
									passwordNeverExpires = fcOption.getValue();
									actionIdlist.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());
								}
							}
						}
						else {
							password = admpInput.getValue();
						}
					}

					String passwordActionStatusMessage = "";

					// A generatePassword type replaces any password that was typed in, and the
					// policy is loaded fresh for this single user before generating.
					if (passwordType != null && passwordType.equalsIgnoreCase("generatePassword")) {
						PasswordPolicy pwdPolicy = new PasswordPolicy();
						pwdPolicy.setPolicyDetails();
						password = PasswordGenerator.generatePassword(pwdPolicy, rb);
					}

					// A null or empty password skips the reset and its two audit rows, but the
					// flag blocks below still run because message stays null.
					if ((password != null) && !password.equals("")) {

						try {
							// On success the password is recorded in audit_info and sidList; on
							// failure message is set, which makes every later flag block skip
							// since each one requires message to be null.
							ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);
							errorOccured = false;
							isSuccess = true;
							out.log(Level.INFO, "commit Reset password: samaccountname " + samAccountName);
							passwordActionStatusMessage = rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd");
							audit_info.put("password", (Object) password);
							sidList.put(sid, password);
						}
						catch (LocalizedException le) {
							message = new StringBuffer(rb.getString("usermanagement.messages.error_changing_password") + le.getMessage(rb));
							passwordActionStatusMessage = rb.getString("usermanagement.messages.error_changing_password") + le.getMessage(rb);
						}
						catch (Exception ex) {
							message = new StringBuffer(rb.getString("usermanagement.messages.error_changing_password") + ex.getMessage());
							passwordActionStatusMessage = rb.getString("usermanagement.messages.error_changing_password") + ex.getMessage();
						}

						// These audit rows are added whether the reset succeeded or failed; the
						// type row shows the generated-password label only when the type is
						// exactly generatePassword, and any other value shows the own-password
						// label.
						Properties resetPasswordProps = new Properties();
						resetPasswordProps.put("ATTRIB_VALUE", password);
						resetPasswordProps.put("ATTRIB_LDAP_NAME", "password");
						properties.add(resetPasswordProps);

						Properties pwdType = new Properties();
						pwdType.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.pwd_type"));
						if ("generatePassword".equals(passwordType)) {
							pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
						}
						else {
							pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
						}
						properties.add(pwdType);
						out.log(Level.INFO, "Resetpassword action completed for the user name " + samAccountName);
					}

					String statusMessage = "";

					// pwdLastSet gets 0 for "true" and -1 for "false"; any other string still adds
					// p to the audit properties, but without a value and without queueing it for
					// modifyUser.
					if ((message == null) && (mustChangePassword != null)) {
						Properties p = new Properties();
						p.put("DATA_HANDLER_TYPE", new Long(10L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "pwdLastSet");

						try {
							if (mustChangePassword.equalsIgnoreCase("true")) {
								changePasswordAtNextLogin = true;
								// The current AD state is only checked when the request does not
								// set the conflicting flag itself: for example, with
								// UserMustChangePwd true, no CantChangePwd input and a user who
								// already cannot change the password, the block stops with a
								// localized error and queues nothing.
								if ((cantChangePassword == null) && ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, samAccountName, dn)) {
									throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.cant_set_change_pwd_next_logon_cannot_as_cant_change_pwd"));
								}
								if ((passwordNeverExpires == null) && ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, dn)) {
									throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.pwd_never_expires_set_so_cannot_set_change_pwd_next_logon"));
								}
								p.put("ATTRIB_VALUE", new Long(0L));
								setAttributeList.add(p);
							}
							else if (mustChangePassword.equalsIgnoreCase("false")) {
								p.put("ATTRIB_VALUE", new Long(-1L));
								setAttributeList.add(p);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							message = new StringBuffer(e.getMessage());
							statusMessage = e.getMessage();
						}

						properties.add(p);
					}

					// For "true" the userFlags entry carries 64 as a value, and for "false" it
					// carries -65, which is ~64 and masks out only bit 64; this list is not passed
					// to modifyUser, it only triggers that call and the separate
					// setUserCannotChangePass step.
					if ((message == null) && (cantChangePassword != null)) {
						Properties p = new Properties();
						p.put("DATA_HANDLER_TYPE", new Long(3L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "userFlags");

						try {
							if (cantChangePassword.equalsIgnoreCase("true")) {
								if ((mustChangePassword == null) && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn)) {
									throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.uncheck_the_change_pwd_next_logon_and_apply"));
								}
								p.put("ATTRIB_VALUE", String.valueOf(64));
								winNTProviderList.add(p);
							}
							else if (cantChangePassword.equalsIgnoreCase("false")) {
								p.put("ATTRIB_AND_VALUE", String.valueOf(-65));
								winNTProviderList.add(p);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							message = new StringBuffer(e.getMessage());
							statusMessage = e.getMessage();
						}

						properties.add(p);
					}

					// userAccountControl is changed through an OR value and an AND mask: "true"
					// gives OR 65536 (0x10000) with AND 268435455 (0x0FFFFFFF), and "false" gives
					// OR 0 with AND 268435455 & -65537 = 268369919 (0x0FFEFFFF), clearing only bit
					// 0x10000.
					if ((message == null) && (passwordNeverExpires != null)) {
						int userAccountControl = 0;
						int andUserAccountControl = 268435455;
						Properties p1 = new Properties();
						p1.put("DATA_HANDLER_TYPE", new Long(7L));
						p1.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p1.put("ATTRIB_LDAP_NAME", "userAccountControl");

						// p holds only the readable flag text for the audit properties, while p1
						// carries the numbers queued for modifyUser.
						Properties p = new Properties();
						p.put("DATA_HANDLER_TYPE", new Long(7L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "userAccountControl");

						try {
							if (passwordNeverExpires.equalsIgnoreCase("true")) {
								// Setting the never-expires flag is refused when the request does
								// not mention UserMustChangePwd and AD reports the user must
								// change the password at next logon.
								if ((mustChangePassword == null) && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn)) {
									throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.uncheck_the_change_pwd_next_logon_and_apply"));
								}
								userAccountControl |= 65536;
								p1.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
								p1.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
								p1.put("ATTRIB_UAC_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue" +
										".true")));

								p.put("ATTRIB_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common" +
										".attribvalue.true")));
								modifyAttributeList.add(p1);
								pwdNeverExpires = 1;
							}
							else if (passwordNeverExpires.equalsIgnoreCase("false")) {
								andUserAccountControl &= -65537;
								p1.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
								p1.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
								p1.put("ATTRIB_UAC_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common" +
										".attribvalue.false")));
								p.put("ATTRIB_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common" +
										".attribvalue.false")));
								modifyAttributeList.add(p1);
								pwdNeverExpires = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
							message = new StringBuffer(e.getMessage());
							statusMessage = e.getMessage();
						}
						properties.add(p);
					}

					out.log(Level.INFO, "Password options native attributes list " + setAttributeList);

					// A single modifyUser call applies the queued pwdLastSet and
					// userAccountControl entries; it runs if any of the three lists has an entry,
					// even if an earlier flag block failed.
					if ((setAttributeList.size() != 0) || (modifyAttributeList.size() != 0) ||
							(winNTProviderList.size() != 0)) {
						try {
							ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, samAccountName, setAttributeList, modifyAttributeList, new ArrayList(), new ArrayList(), null);

							// The cannot-change-password flag is applied separately, only after
							// modifyUser succeeded, using the escaped DN and the cached extended
							// rights.
							if ((cantChangePassword != null) && (winNTProviderList.size() > 0)) {
								boolean cantChangePasswordBool = false;

								if (cantChangePassword.equalsIgnoreCase("true")) {
									cantChangePasswordBool = true;
								}

								String distinguishedName = CommonUtil.escapeSpecialCharacters(dn);
								if (extendedRightProps == null) {
									extendedRightProps = ADHandler.getExtendedRights(domainName, loginId, "{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
								}

								UserMgmtUtil.setUserCannotChangePass(cantChangePasswordBool, true, domainName, loginId, distinguishedName, samAccountName, extendedRightProps);
							}

							errorOccured = false;
							statusMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
						}
						catch (LocalizedException le) {
							le.printStackTrace();
							errorOccured = true;
							message = new StringBuffer(rb.getString("groupmanagement.messages.successfully_modified_error") + le.getMessage(rb));
							statusMessage = rb.getString("groupmanagement.messages.successfully_modified_error") + le.getMessage(rb);
						}
						catch (Exception e) {
							errorOccured = true;
							message = new StringBuffer(rb.getString("groupmanagement.messages.successfully_modified_error") + e.getMessage());
							statusMessage = rb.getString("groupmanagement.messages.successfully_modified_error") + e.getMessage();
						}
					}
					// No failure anywhere leaves message null, so the generic success text is
					// used, including when nothing at all was changed.
					if (message == null) {
						message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
					}

					// The syslog is built from every row collected in properties, and the final
					// message text goes out with it.
					syslogMessage = TechAuditAPI.getInstance().fillSyslog(loginId, properties, (Long) audit_info.get("object_id"), auditDataObj, syslogMessage, rb);
					TechAuditAPI.getInstance().sendSysLogs(loginId, syslogMessage, domainName, samAccountName, message.toString(), rb);

					// Linked-account propagation runs only when the AD password itself was set,
					// and each step is turned on by its own flag in the domain's reset-password
					// policy map.
					if (isSuccess) {
						HashMap<String, String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap(domainName);
						if (Boolean.valueOf(policyMap.get("reset_password_google_apps"))) {
							// A user with no object id for this GUID is skipped without logging,
							// while a missing domain id is only logged; the result text of either
							// outcome is appended to message.
							String objectId = GAppsUtil.getObjectId(guid);
							if (objectId != null && !objectId.isEmpty()) {
								Long gappDomainId = GAppsUtil.getGappsDomainId(objectId);
								if (gappDomainId != null) {
									logger.log(Level.INFO, "Start: Reset Password in Google Apps");
									if (GappsMgmtUtil.resetPassword(gappDomainId, loginId, objectId, password, changePasswordAtNextLogin)) {
										logger.log(Level.INFO, "Password reset successful in Google Apps");
										message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_successful"));
									}
									else {
										message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_failure"));
										logger.log(Level.INFO, "Could not reset password in Google Apps");
									}
								}
								else {
									logger.log(Level.INFO, "gappDomainId: NULL value returned for the selected Google Workspace user, Please refresh the google workspace" +
											" users report.");
								}
							}
						}

						if (Boolean.valueOf(policyMap.get("reset_password_in_o365"))) {
							// The returned text is appended directly to message, and the
							// must-change and never-expires choices made above are passed along.
							message.append(DeleteUtil.resetO365UserPwd(domainName, loginId, guid, password, Boolean.valueOf(changePasswordAtNextLogin), pwdNeverExpires, rb));
						}
						// Helpdesk tickets are invalidated only when a helpdesk login id other
						// than -1 is found for this account name and the domain's flat name.
						if (Boolean.valueOf(policyMap.get("invalidate_authtokens"))) {
							String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
							Long loginIdOfHdt = HelpdeskUtil.getHDTLoginId(samAccountName, domainFlatName);
							if (loginIdOfHdt != -1) {
								TicketHandler ticketHandler = TicketHandler.getInstance();
								ticketHandler.invalidateTickets(loginIdOfHdt);
							}
						}						
					}
				}
				else {
					// An action-6 request with no inputs does nothing beyond this log line and
					// returns an empty message.
					out.log(Level.SEVERE, "CommitResetPassword inputdetails list empty.. This case should not occurred.. severity case.. needs to analyse");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// message is still null when the action was not 6, when the inputs were empty, or when an
		// exception struck before any status was set, and an empty string is then reported.
		if (message == null) {
			message = new StringBuffer();
		}
		updateResult(guid, message.toString(), errorOccured);
		return message.toString();

	}

	@Override
	public void updateObjects() {
		boolean isPasswordSaved = PasswordUtil.getSavePasswordValue();
		if (isPasswordSaved) {
			String columns[] = {"DOMAIN_NAME", "SID_STRING", "PASSWORD"};
			String tempTableName = "";
			String baseTableName = "ADSMUserGeneralDetails";
			try {
				Long time = System.currentTimeMillis();
				List<String> columnsList = Arrays.asList(columns);
				tempTableName = QueueUtil.createTempTableWithID(baseTableName, time, columnsList);
				BulkLoad load = new BulkLoad(tempTableName);
				// The buffer is small and flush is called after each row, so rows loaded before a
				// failure are already in the temp table.
				load.setBufferSize(10);
				load.enableDataTypeCheck(true);
				load.createTempTable(true);
				try {
					int i = 0;
					for (Map.Entry<String, String> entrySet : sidList.entrySet()) {
						String sid = entrySet.getKey();
						String pwd = entrySet.getValue();

						// Column 1 receives a running index starting at 0, giving each temp row a
						// distinct id.
						load.setInt(1, i++);
						// Column names are matched case-insensitively so that each of the three
						// columns gets its value.
						for (String s : columnsList) {
							if (s.equalsIgnoreCase(columns[0])) {
								load.setString(s, domainName);
							}
							else if (s.equalsIgnoreCase(columns[1])) {
								load.setString(s, sid);
							}
							else if (s.equalsIgnoreCase(columns[2])) {
								load.setString(s, pwd);
							}
						}
						load.flush();
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					load.close();
				}

				// Copies the stored passwords from the temp table into the base table, matched by SID
				UpdateQuery uq = new UpdateQueryImpl(baseTableName);
				Join join = new Join(baseTableName, tempTableName, new String[]{"SID_STRING"}, new String[]{"SID_STRING"}, 2);
				// The update is also filtered on the base table's DOMAIN_NAME column against
				// domainName.
				Criteria c = new Criteria(new Column(baseTableName, "DOMAIN_NAME"), domainName, 0);
				uq.addJoin(join);
				uq.setCriteria(c);
				uq.setUpdateColumn("PASSWORD", new Column(tempTableName, "PASSWORD"));
				CommonUtil.getPersistence().update(uq);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// tempTableName stays empty when creating the table failed, so only a created
				// table is dropped.
				if (tempTableName != null && !tempTableName.isEmpty()) {
					QueueUtil.dropTempTable(tempTableName);
				}
			}

		}

	}

	@Override
	public void setNativeProps() {
		Properties adAttributeDetails = new Properties();
		ArrayList setAttributeList = new ArrayList();
		ArrayList modifyAttributeList = new ArrayList();
		ArrayList winNTProviderList = new ArrayList();
		ArrayList otherAttributeList = new ArrayList();
		Properties otherAttributeProp = new Properties();
		HashMap guidvsPassword = new HashMap();
		try {
			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) this.inputDetails.get("MultipleInputs");
			Long actionToPerform = (Long) this.inputDetails.get("REQUEST_ACTION");
			if (actionToPerform.equals(6L)) {
				if (!inputsDetails.isEmpty()) {
					String password = null;
					String passwordType = null;
					String mustChangePassword = null;
					String cantChangePassword = null;
					String passwordNeverExpires = null;
					boolean dontResetPwd = false;

					for (AdmpInput admpInput : inputsDetails) {
						if (admpInput.getIsMultiple()) {
							ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
							for (FcOption fcOption : inputsList) {
								if (fcOption.getLabel().equalsIgnoreCase("PasswordType")) {
									passwordType = fcOption.getValue();
									actionIdlist.add("1277");
								}
								if (fcOption.getLabel().equalsIgnoreCase("Password")) {
									// the request keeps it encrypted (WorkFlowRequest)
									password = CommonUtil.decrypt(fcOption.getValue());
								}
								if (fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd")) {
									mustChangePassword = fcOption.getValue();
									actionIdlist.add("1201");
								}
								if (fcOption.getLabel().equalsIgnoreCase("CantChangePwd")) {
									cantChangePassword = fcOption.getValue();
									actionIdlist.add("1202");
								}
								if (fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires")) {
									passwordNeverExpires = fcOption.getValue();
									actionIdlist.add("1203");
								}
								if (fcOption.getLabel().equalsIgnoreCase("PwdTypeDisabled")) {
									dontResetPwd = fcOption.getValue().equalsIgnoreCase("true");
								}
							}
						}
						else {
							password = admpInput.getValue();
						}
					}

					PasswordPolicy pwdPolicy = null;
					// The policy is loaded once, but a generated password is made per object, so
					// each user gets its own; a typed password is shared by all objects.
					if (passwordType != null && passwordType.equals("generatePassword")) {
						pwdPolicy = new PasswordPolicy();
						pwdPolicy.setPolicyDetails();
					}
					for (Properties objProp : modifyObjectsList) {
						if (passwordType != null && passwordType.equalsIgnoreCase("generatePassword")) {
							password = PasswordGenerator.generatePassword(pwdPolicy, rb);
						}
						// A null password is stored as an empty string, and the entry is then
						// removed when the reset is disabled; guidvsPassword still records a GUID
						// for every object.
						objProp.put("password", password != null ? password : "");
						if (dontResetPwd) objProp.remove("password");
						String sid = (String) objProp.get(1144);
						if (!dontResetPwd) sidList.put(sid, password);
						String guid = (String) objProp.get(1145);
						guidvsPassword.put(guid, password);
					}
					// otherAttributeProp carries the password type, changePasswordAtNextLogin (a
					// Boolean) and pwdNeverExpires (an Integer), which postADActions reads back by
					// these names and types.
					if (passwordType!=null) {
						otherAttributeProp.put("passwordType", passwordType);
					}
					Properties p = new Properties();
					if (mustChangePassword != null) {
						// Only "true" maps to 0 and anything else to -1, so
						// changePasswordAtNextLogin is true only for "true", while the pwdLastSet
						// entry itself is queued only for "true" or "false".
						Long mustChangePasswordLongVal = mustChangePassword.equalsIgnoreCase("true") ? Long.valueOf(0L): Long.valueOf(-1L);
						p.put("DATA_HANDLER_TYPE", new Long(10L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "pwdLastSet");
						if (mustChangePassword.equalsIgnoreCase("true")) {
							p.put("ATTRIB_VALUE", mustChangePasswordLongVal);
							setAttributeList.add(p);
						}
						else if (mustChangePassword.equalsIgnoreCase("false")) {
							p.put("ATTRIB_VALUE", mustChangePasswordLongVal);
							setAttributeList.add(p);
						}
						otherAttributeProp.put("changePasswordAtNextLogin", mustChangePasswordLongVal==0L);
					}

					// Unlike commit, the value for "false" (-65) is stored under ATTRIB_VALUE, not
					// ATTRIB_AND_VALUE.
					if (cantChangePassword != null) {
						p = new Properties();
						p.put("DATA_HANDLER_TYPE", new Long(3L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "userFlags");
						int hexVal = cantChangePassword.equalsIgnoreCase("true")?64:-65;
						String userFlags = String.valueOf(hexVal);
						if (cantChangePassword.equalsIgnoreCase("true")) {
							p.put("ATTRIB_VALUE", userFlags);
							winNTProviderList.add(p);
						}
						else if (cantChangePassword.equalsIgnoreCase("false")) {
							p.put("ATTRIB_VALUE", userFlags);
							winNTProviderList.add(p);
						}
					}

					// Uses the same OR value and AND mask as commit: 65536 with 0x0FFFFFFF for
					// "true", and 0 with 0x0FFEFFFF for "false".
					if (passwordNeverExpires != null) {
						int userAccountControl = 0;
						int andUserAccountControl = 268435455;

						p = new Properties();
						p.put("DATA_HANDLER_TYPE", new Long(7L));
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("ATTRIB_LDAP_NAME", "userAccountControl");

						if (passwordNeverExpires.equalsIgnoreCase("true")) {

							userAccountControl |= 65536;
							p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
							p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));

							p.put("ATTRIB_UAC_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common" +
									".attribvalue.true")));

							modifyAttributeList.add(p);
						}
						else if (passwordNeverExpires.equalsIgnoreCase("false")) {
							andUserAccountControl &= -65537;
							p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
							p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
							p.put("ATTRIB_UAC_VALUE", MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common" +
									".attribvalue.false")));

							modifyAttributeList.add(p);
						}
						// Any value other than "true" is recorded as 0, whether or not an entry
						// was queued above.
						int pwdNeverExpires = passwordNeverExpires.equalsIgnoreCase("true")?1:0;
						otherAttributeProp.put("pwdNeverExpires", pwdNeverExpires);

					}
					// otherAttributeList always holds exactly one Properties object, which stays
					// empty when the request sets no password type and no flags.
					otherAttributeList.add(otherAttributeProp);
					adAttributeDetails.put("setAttributeList", setAttributeList);
					adAttributeDetails.put("modifyAttributeList", modifyAttributeList);
					adAttributeDetails.put("winNTProviderList", winNTProviderList);
					adAttributeDetails.put("otherAttributeList", otherAttributeList);
					addNativePropsToObject(adAttributeDetails);
					// The per-GUID passwords are stored in the shared inputDetails map under
					// guidvsPasswordDetails.
					inputDetails.put("guidvsPasswordDetails",guidvsPassword);
				}

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void postADActions(Properties prop) {

		Properties adAttributeDetails = (Properties) prop.get("adAttributeDetails");
		adAttributeDetails = getClonedADAttributeDetails(adAttributeDetails);
		ArrayList setAttributeList = (ArrayList)adAttributeDetails.get("setAttributeList");
		ArrayList modifyAttributeList = (ArrayList) adAttributeDetails.get("modifyAttributeList");
		ArrayList winNTProviderList = (ArrayList)adAttributeDetails.get("winNTProviderList");
		ArrayList otherAttributeList = (ArrayList) adAttributeDetails.get("otherAttributeList");

		// Success requires the string value "true", case-insensitive; a missing value counts as
		// failure.
		boolean isResetPasswordSuccess = prop.get("isResetPasswordSuccess")!=null && Boolean.parseBoolean( (String) prop.get("isResetPasswordSuccess"));
		String password = "";
		String passwordType = "";

		// A password key is present only when setNativeProps did not remove it, meaning this
		// object had a password reset.
		if (prop.containsKey("password")) {

			Properties iamResetPwdFalgsValues = new Properties();
			if(otherAttributeList!=null && otherAttributeList.size()>0) {
				iamResetPwdFalgsValues = (Properties) otherAttributeList.get(0);
				passwordType = (String) iamResetPwdFalgsValues.getOrDefault("passwordType", "");
			}

			// On failure the SID is removed so updateObjects will not store its password, and the
			// queued changes are cleared so the audit does not report them.
			if (!isResetPasswordSuccess) {
				sidList.remove(getValue(prop, 1144));
				setAttributeList.clear();
				modifyAttributeList.clear();
				winNTProviderList.clear();
			}
			else {
				// On success the stored password for this SID is updated at once through
				// UserHandler.
				password = (String) prop.get("password");
				String sid = getValue(prop, 1144);
				UserHandler.updatePassword(domainName, sid, password);
				prop.put("adAttributeDetails", adAttributeDetails);

				// Propagation to IAM apps is skipped when setNativeProps recorded no type and no
				// flags, because the flag object is then empty.
				if (!iamResetPwdFalgsValues.isEmpty()) {
					String guid = (String) prop.get("OBJECT_GUID");
					String samAccountName = getValue(prop, 1006);
					StringBuffer message = new StringBuffer();
					boolean changePasswordAtNextLogin = false;
					int pwdNeverExpires = -1;

					if(iamResetPwdFalgsValues.containsKey("changePasswordAtNextLogin")){
						// These casts match the Boolean and Integer stored by setNativeProps; the
						// defaults false and -1 apply when a flag was not part of the request.
						changePasswordAtNextLogin = (boolean) iamResetPwdFalgsValues.get("changePasswordAtNextLogin");
					}
					if(iamResetPwdFalgsValues.containsKey("pwdNeverExpires")){
						pwdNeverExpires = (int) iamResetPwdFalgsValues.get("pwdNeverExpires");
					}

					BulkMgmtHandler.doResetPasswordForIAMApps(guid, password, loginId, samAccountName, domainName, message, changePasswordAtNextLogin, pwdNeverExpires,rb);
					// Any text from the IAM reset is passed on under actionSpecifErrorMessage.
					prop.put("actionSpecifErrorMessage", message);
				}
			}

			// Both audit rows are added on success and on failure; on failure the password row is
			// empty because password is assigned only on the success path.
			Properties passwordPropAudit = new Properties();
			passwordPropAudit.put("ATTRIB_LDAP_NAME", "password");
			passwordPropAudit.put("ATTRIB_VALUE", password);
			setAttributeList.add(passwordPropAudit);

			Properties passwordTypeAuditProp = BulkMgmtUtil.getPasswordTypeAuditProp(passwordType, rb);
			setAttributeList.add(passwordTypeAuditProp);
		}
		else {
			try {
				// With no password key, success is decided from the AD error: a LocalizedException
				// carrying the success message key counts as success, any other exception as
				// failure, and a normal return keeps the value read from prop.
				String relativeDistinguishedName = (String) prop.get("relativeDistinguishedName");
				NativeError nativeError = (NativeError) prop.get("ErrorHandler");
				ADHandler.handleError(nativeError, relativeDistinguishedName);
			}
			catch (LocalizedException e) {
				isResetPasswordSuccess = e.getErrorMsgString().equalsIgnoreCase("admp.mgmt.common.statmsg.successfully_modified");
			}
			catch (Exception ex) {
				isResetPasswordSuccess = false;
			}

		}

		// The parent receives the possibly trimmed lists and the success flag decided above.
		prop.put("adAttributeDetails", adAttributeDetails);
		prop.put("isActionSuccess", isResetPasswordSuccess);
		super.postADActions(prop);
	}




}
