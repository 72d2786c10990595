package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Deleting, disabling and moving users, deleting OUs, with the domain's deprovisioning policy
 * (DeprovisionUtil): the policy's tasks run around the directory change, and each task's outcome
 * is a resource key in policyStatusMap (by the attribute it touched) and a line of the message.
 * The user's Microsoft 365 account is the tenant linked to the domain, found by the user's user
 * principal name.
 */
public class DeleteUtil {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String DELETED_USER = "admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user";
	public static final String MOVED_USER = "admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user";
	public static final String DELETED_OU = "admp.mgmt.ou_mgmt.del_ou.statmsg.successfully_deleted_ou";

	private static String text(AdventNetResourceBundle rb, String key) {
		return rb != null ? rb.getString(key) : key;
	}

	/** The Microsoft 365 tenant (WAAD_DOMAIN_ID) linked to the AD domain, or null. */
	static Long tenantOf(String domainName) {
		Properties props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
		Object id = props == null ? null : props.get("WAAD_DOMAIN_ID");
		return id instanceof Number ? ((Number) id).longValue() : null;
	}

	/** The user's user principal name (the synced user of the GUID), or null. */
	static String upnOf(String guid) {
		try {
			String g = guid == null ? null : guid.replace("{", "").replace("}", "");
			DataObject user = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), g, QueryConstants.EQUAL, false));
			return user.isEmpty() ? null : (String) user.getFirstRow("ADSMUserGeneralDetails").get("LOGON_NAME");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the user " + guid, e);
			return null;
		}
	}

	/** Deletes the user with the domain's delete policy: the message (success, and each task's outcome). */
	public static StringBuffer deleteUser(String domainName, Long loginId, String dn, String guid, Hashtable result, AdventNetResourceBundle rb, Long objectId) throws LocalizedException {
		return deleteUser(domainName, loginId, dn, guid, result, rb, new HashMap(), new StringBuffer(), objectId);
	}

	/**
	 * Deletes the user: first the delete policy's tasks (leaving the groups, the Microsoft 365
	 * account's licences, groups or the account itself), then the directory object. The outcome of
	 * each task is in policyStatusMap and policyMsg; the message is the success text followed by
	 * policyMsg. A directory failure throws.
	 */
	public static StringBuffer deleteUser(String domainName, Long loginId, String dn, String guid, Hashtable result, AdventNetResourceBundle rb, HashMap policyStatusMap, StringBuffer policyMsg, Long objectId) throws LocalizedException {
		HashMap<String, String> tasks = DeprovisionUtil.getPolicyTasks(domainName, DeprovisionUtil.DELETE_POLICY_ID);
		String upn = upnOf(guid);
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.REMOVE_GROUPS_TASK_ID)) {
			removeGroups(domainName, loginId, dn, rb, policyStatusMap, policyMsg);
		}
		cloudTasks(domainName, upn, tasks, rb, policyStatusMap, policyMsg, true);
		ADHandlerForMgmt.deleteUser(domainName, loginId, dn);
		StringBuffer message = new StringBuffer(text(rb, DELETED_USER));
		if (policyMsg.length() > 0) {
			message.append(' ').append(policyMsg);
		}
		return message;
	}

	/**
	 * The disable policy's tasks for a user just disabled: move to the OU, leave the groups, reset
	 * the password (its text put in auditInfo as "password"), hide from the address lists, and the
	 * Microsoft 365 tasks. The tasks' outcome lines (each after a space), "" when none ran.
	 */
	public static String executeDisablePolicyTasks(String domainName, Long loginId, String guid, String dn, String sid, Hashtable result, AdventNetResourceBundle rb, HashMap policyStatusMap, Long objectId, Map auditInfo) {
		HashMap<String, String> tasks = DeprovisionUtil.getPolicyTasks(domainName, DeprovisionUtil.DISABLE_POLICY_ID);
		StringBuffer messages = new StringBuffer();
		String upn = upnOf(guid);
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.PASSWORD_TASK_ID)) {
			try {
				String password = CommonUtil.decrypt(tasks.get(DeprovisionUtil.PASSWORD_TASK_ID));
				ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);
				if (auditInfo != null) {
					auditInfo.put("password", password);
				}
				record(policyStatusMap, messages, rb, "password", "admp.admin.custom_settgs.dis_policy.reset_password_success", null);
			} catch (LocalizedException e) {
				record(policyStatusMap, messages, rb, "password", "admp.admin.custom_settgs.dis_policy.reset_password_failure", e.getMessage(rb));
			}
		}
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.HIDE_FROM_GAL_TASK_ID)) {
			try {
				ArrayList<Properties> set = new ArrayList<Properties>();
				Properties hide = new Properties();
				hide.put("ATTRIB_LDAP_NAME", "msExchHideFromAddressLists");
				hide.put("ATTRIB_VALUE", "TRUE");
				set.add(hide);
				ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, set, new ArrayList(), new ArrayList(), null);
				record(policyStatusMap, messages, rb, "msExchHideFromAddressLists", "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success", null);
			} catch (LocalizedException e) {
				record(policyStatusMap, messages, rb, "msExchHideFromAddressLists", "admp.admin.custom_settgs.dis_policy.hide_from_gal_failure", e.getMessage(rb));
			}
		}
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.REMOVE_GROUPS_TASK_ID)) {
			removeGroups(domainName, loginId, dn, rb, policyStatusMap, messages);
		}
		cloudTasks(domainName, upn, tasks, rb, policyStatusMap, messages, false);
		String ou = tasks.get(DeprovisionUtil.MOVE_TO_OU_TASK_ID);
		if (ou != null && ou.contains("=")) {
			String moved = moveUser(domainName, loginId, rb, dn, ou);
			boolean done = moved.equals(text(rb, MOVED_USER));
			policyStatusMap.put("distinguishedName", done ? MOVED_USER : "admp.admin.custom_settgs.dis_policy.move_user_failure");
			messages.append(' ').append(moved);
		}
		return messages.toString();
	}

	private static void record(HashMap policyStatusMap, StringBuffer messages, AdventNetResourceBundle rb, String attribute, String key, String error) {
		policyStatusMap.put(attribute, key);
		messages.append(' ').append(text(rb, key));
		if (error != null && !error.isEmpty()) {
			messages.append(": ").append(error);
		}
	}

	/** Removes the user from every group it is a direct member of (its primary group stays). */
	static void removeGroups(String domainName, Long loginId, String dn, AdventNetResourceBundle rb, HashMap policyStatusMap, StringBuffer messages) {
		try {
			Properties user = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, new ArrayList<String>(Arrays.asList("memberOf", "distinguishedName")), true);
			Object groups = null;
			for (Object key : user.keySet()) {
				if ("memberOf".equalsIgnoreCase(key.toString())) {
					groups = user.get(key);
				}
			}
			ArrayList<String> userDNs = new ArrayList<String>(Arrays.asList(dn));
			boolean failed = false;
			if (groups instanceof java.util.List) {
				for (Object group : (java.util.List) groups) {
					NativeError error = ADHandlerForMgmt.modifyGroupsWithUserDNList(domainName, loginId, new ArrayList(), group.toString(), userDNs, true);
					failed |= error != null && error.getErrors() != null && !error.getErrors().isEmpty();
				}
			}
			record(policyStatusMap, messages, rb, "memberOf", failed ? "admp.admin.custom_settgs.dis_policy.remove_groups_failure" : "admp.admin.custom_settgs.dis_policy.remove_groups_success", null);
		} catch (LocalizedException e) {
			record(policyStatusMap, messages, rb, "memberOf", "admp.admin.custom_settgs.dis_policy.remove_groups_failure", e.getMessage(rb));
		}
	}

	/** The Microsoft 365 tasks of the policy for the user's cloud account. */
	static void cloudTasks(String domainName, String upn, HashMap<String, String> tasks, AdventNetResourceBundle rb, HashMap policyStatusMap, StringBuffer messages, boolean isDelete) {
		boolean any = false;
		for (String task : new String[] { DeprovisionUtil.BLOCK_O365_USER_TASK_ID, DeprovisionUtil.REVOKE_O365_LICENSE_TASK_ID, DeprovisionUtil.REMOVE_O365_GROUPS_TASK_ID, DeprovisionUtil.DELETE_O365_ACCOUNT_TASK_ID }) {
			any |= DeprovisionUtil.isTaskEnabled(tasks, task);
		}
		if (!any) {
			return;
		}
		Long tenant = tenantOf(domainName);
		if (tenant == null || upn == null) {
			record(policyStatusMap, messages, rb, "o365Account", "admp.admin.custom_settgs.del_policy.o365_error", text(rb, "admp.o365.tenant_not_configured"));
			return;
		}
		String success = text(rb, M365RestApiExecutor.SUCCESS);
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.REMOVE_O365_GROUPS_TASK_ID)) {
			String outcome = M365RestApiExecutor.removeGroupMembers(upn, tenant, null, rb);
			record(policyStatusMap, messages, rb, "o365GroupMembership", outcome.startsWith("Removed:") ? "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success" : "admp.admin.custom_settgs.del_policy.o365_error",
					outcome.startsWith("Removed:") ? null : outcome);
		}
		if (DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.REVOKE_O365_LICENSE_TASK_ID)) {
			String outcome = M365RestApiExecutor.revokeLicense(upn, tenant);
			record(policyStatusMap, messages, rb, "o365Licenses", M365RestApiExecutor.SUCCESS.equals(outcome) ? "admp.admin.custom_settgs.dis_policy.revoke_o365_license_success" : "admp.admin.custom_settgs.del_policy.o365_error",
					M365RestApiExecutor.SUCCESS.equals(outcome) ? null : text(rb, outcome));
		}
		if (!isDelete && DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.BLOCK_O365_USER_TASK_ID)) {
			String outcome = M365RestApiExecutor.blockO365User(upn, tenant);
			record(policyStatusMap, messages, rb, "o365BlockCredential", outcome.equals(success) ? "admp.admin.custom_settgs.dis_policy.block_o365_user_success" : "admp.admin.custom_settgs.del_policy.o365_error",
					outcome.equals(success) ? null : outcome);
		}
		if (isDelete && DeprovisionUtil.isTaskEnabled(tasks, DeprovisionUtil.DELETE_O365_ACCOUNT_TASK_ID)) {
			String outcome = M365RestApiExecutor.deleteO365User(upn, tenant);
			record(policyStatusMap, messages, rb, "o365Account", M365RestApiExecutor.SUCCESS.equals(outcome) ? "admp.admin.custom_settgs.del_policy.delete_o365_account_success" : "admp.admin.custom_settgs.del_policy.o365_error",
					M365RestApiExecutor.SUCCESS.equals(outcome) ? null : text(rb, outcome));
		}
	}

	/**
	 * Moves the user into the OU: the success text, or the text of the directory's error (the
	 * orchestration compares the text with the success text).
	 */
	public static String moveUser(String domainName, Long loginId, AdventNetResourceBundle rb, String dn, String targetOU) {
		try {
			if (targetOU == null || targetOU.isEmpty()) {
				return text(rb, "admp.mgmt.user_mgmt.move_user.statmsg.select_target_ou");
			}
			ADHandlerForMgmt.moveObject(domainName, loginId, dn, targetOU);
			return text(rb, MOVED_USER);
		} catch (LocalizedException e) {
			logger.log(Level.INFO, "{0} not moved to {1}: {2}", new Object[] { dn, targetOU, e.getMessage() });
			return e.getMessage(rb);
		}
	}

	/**
	 * Deletes the OU (result: 8007 its GUID, 8003 its DN): {message: the success text, or the
	 * directory's error ("the OU is not empty" for an OU that holds objects)}.
	 */
	public static HashMap<String, String> deleteOU(Hashtable result, String domainName, Long loginId) {
		HashMap<String, String> outcome = new HashMap<String, String>();
		AdventNetResourceBundle rb = com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle();
		String dn = result == null ? null : (String) result.get(Integer.valueOf(8003));
		try {
			if (dn == null || dn.isEmpty()) {
				throw new LocalizedException("ads.error.native.no_such_object");
			}
			ADHandlerForMgmt.deleteUser(domainName, loginId, dn);
			outcome.put("message", text(rb, DELETED_OU));
			outcome.put("overrideDeletionFlag", "false");
		} catch (LocalizedException e) {
			String message = e.getMessage(rb);
			String lower = message == null ? "" : message.toLowerCase(Locale.ENGLISH);
			// the directory refuses to delete an entry that has entries under it (notAllowedOnNonLeaf, 66)
			if (lower.contains("non-leaf") || lower.contains("not leaf") || lower.contains("subordinate") || lower.contains("error code 66")) {
				message = text(rb, "admp.mgmt.ou_mgmt.del_ou.statmsg.ou_not_empty");
			}
			outcome.put("message", message);
		}
		return outcome;
	}

	/**
	 * The Exchange server of a mailbox database (homeMDB): the server named in the database's DN
	 * (CN=InformationStore,CN=server,...), else the domain's Exchange server that holds the database
	 * (ADSMExchangeServers.STORE_DN), else the domain's first Exchange server; null when none.
	 */
	public static String getMailServer(String domainName, String homeMDB) {
		if (homeMDB == null) {
			return null;
		}
		String[] parts = homeMDB.split("(?<!\\\\),");
		for (int i = 0; i + 1 < parts.length; i++) {
			if (parts[i].trim().equalsIgnoreCase("CN=InformationStore") && parts[i + 1].trim().toUpperCase(Locale.ENGLISH).startsWith("CN=")) {
				return parts[i + 1].trim().substring(3);
			}
		}
		try {
			DataObject servers = CommonUtil.getPersistence().get("ADSMExchangeServers", new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			java.util.Iterator rows = servers.getRows("ADSMExchangeServers");
			String first = null;
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String store = (String) row.get("STORE_DN");
				if (store != null && store.equalsIgnoreCase(homeMDB)) {
					return (String) row.get("SERVER_NAME");
				}
				if (first == null) {
					first = (String) row.get("SERVER_NAME");
				}
			}
			return first;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the Exchange servers of " + domainName, e);
			return null;
		}
	}

	/**
	 * Sets the user's Microsoft 365 password too (the tenant linked to the domain): with the change
	 * at next sign-in, and pwdNeverExpires 1 (never expires) or 0 (expires; -1 leaves it). The
	 * outcome line, after a space.
	 */
	public static String resetO365UserPwd(String domainName, Long loginId, String guid, String password, Boolean changePasswordAtNextLogin, int pwdNeverExpires, AdventNetResourceBundle rb) {
		Long tenant = tenantOf(domainName);
		String upn = upnOf(guid);
		if (tenant == null || upn == null) {
			return " " + text(rb, "admp.admin.custom_settgs.del_policy.o365_error") + ": " + text(rb, "admp.o365.tenant_not_configured");
		}
		JSONObject change = new JSONObject();
		change.put("passwordProfile", new JSONObject().put("password", password).put("forceChangePasswordNextSignIn", Boolean.TRUE.equals(changePasswordAtNextLogin)));
		if (pwdNeverExpires == 1) {
			change.put("passwordPolicies", "DisablePasswordExpiration");
		} else if (pwdNeverExpires == 0) {
			change.put("passwordPolicies", "None");
		}
		String outcome = M365RestApiExecutor.updateUser(upn, tenant, change);
		if (M365RestApiExecutor.SUCCESS.equals(outcome)) {
			return " " + text(rb, "admp.admin.custom_settgs.del_policy.reset_o365_pwd_success");
		}
		return " " + text(rb, "admp.admin.custom_settgs.del_policy.o365_error") + ": " + outcome;
	}
}
