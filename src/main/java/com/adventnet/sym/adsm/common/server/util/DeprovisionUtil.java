package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.DeprovisionConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The deprovisioning policies of each domain (ADSMDeprovisionPolicyInputs: DOMAIN_NAME, POLICY_ID,
 * TASK_ID, VALUE): what happens besides the directory change when a user is deleted (DELETE
 * policy), disabled (DISABLE policy) or has the password reset (RESET_PASSWORD policy). A task is
 * named by its id; its value is "true" for a task that is on, or the task's input:
 * <ul>
 * <li>disable: move_to_ou (the OU's DN), remove_groups, reset_password (the new password,
 * encrypted; PASSWORD_TASK_ID), hide_from_gal, block_o365_user, revoke_o365_license,
 * remove_o365_groups;</li>
 * <li>delete: remove_groups, delete_o365_account, remove_o365_groups, revoke_o365_license;</li>
 * <li>reset password: reset_password_google_apps, reset_password_in_o365, invalidate_authtokens.</li>
 * </ul>
 */
public class DeprovisionUtil {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String TABLE = "ADSMDeprovisionPolicyInputs";
	public static final Long DELETE_POLICY_ID = 1L;
	public static final Long DISABLE_POLICY_ID = 2L;
	public static final Long RESET_PASSWORD_POLICY_ID = 3L;
	/** The disable policy's task that resets the password to its (encrypted) value. */
	public static final String PASSWORD_TASK_ID = "reset_password";

	public static final String MOVE_TO_OU_TASK_ID = "move_to_ou";
	public static final String REMOVE_GROUPS_TASK_ID = "remove_groups";
	public static final String HIDE_FROM_GAL_TASK_ID = "hide_from_gal";
	public static final String BLOCK_O365_USER_TASK_ID = "block_o365_user";
	public static final String REVOKE_O365_LICENSE_TASK_ID = "revoke_o365_license";
	public static final String REMOVE_O365_GROUPS_TASK_ID = "remove_o365_groups";
	public static final String DELETE_O365_ACCOUNT_TASK_ID = "delete_o365_account";

	/** The names the policies have in the screen's JSON, by policy id. */
	static String policyName(Long policyId) {
		if (DELETE_POLICY_ID.equals(policyId)) {
			return "delete_policy";
		}
		if (DISABLE_POLICY_ID.equals(policyId)) {
			return "disable_policy";
		}
		return "reset_password_policy";
	}

	/** The tasks of a domain's policy: task id → value. */
	public static HashMap<String, String> getPolicyTasks(String domainName, Long policyId) {
		HashMap<String, String> tasks = new HashMap<String, String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			Iterator rows = CommonUtil.getPersistence().get(TABLE, criteria).getRows(TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				tasks.put((String) row.get("TASK_ID"), row.get("VALUE") == null ? "" : (String) row.get("VALUE"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the policy " + policyId + " of " + domainName, e);
		}
		return tasks;
	}

	/** Whether the task of the domain's policy is on (its value is "true" or an input). */
	public static boolean isTaskEnabled(HashMap<String, String> tasks, String taskId) {
		String value = tasks.get(taskId);
		return value != null && !value.isEmpty() && !"false".equalsIgnoreCase(value);
	}

	/**
	 * The policies of the domains as the settings screen shows them: {domain: {delete_policy: {task:
	 * value}, disable_policy: {...}, reset_password_policy: {...}}}; the disable policy's password is
	 * not given back ("").
	 */
	public static JSONObject getPolicyObject(ArrayList<String> domainList) {
		JSONObject policies = new JSONObject();
		if (domainList == null) {
			return policies;
		}
		for (String domain : domainList) {
			JSONObject domainPolicies = new JSONObject();
			for (Long policyId : new Long[] { DELETE_POLICY_ID, DISABLE_POLICY_ID, RESET_PASSWORD_POLICY_ID }) {
				JSONObject tasks = new JSONObject(getPolicyTasks(domain, policyId));
				if (DISABLE_POLICY_ID.equals(policyId)) {
					tasks.put(PASSWORD_TASK_ID, "");
				}
				domainPolicies.put(policyName(policyId), tasks);
			}
			policies.put(domain, domainPolicies);
		}
		return policies;
	}

	/**
	 * Stores each domain's policy (its tasks replace the stored ones): the success message, or the
	 * error's.
	 */
	public static String addPolicyDetails(ArrayList<DeprovisionConfig> policyList, AdventNetResourceBundle rb) {
		try {
			for (DeprovisionConfig config : policyList) {
				Criteria criteria = new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), config.getDomainName(), QueryConstants.EQUAL, false)
						.and(new Criteria(Column.getColumn(TABLE, "POLICY_ID"), config.getPolicyId(), QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(criteria);
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				JSONObject tasks = config.getPolicyDetails();
				Iterator<String> keys = tasks.keys();
				while (keys.hasNext()) {
					String task = keys.next();
					Row row = new Row(TABLE);
					row.set("DOMAIN_NAME", config.getDomainName());
					row.set("POLICY_ID", config.getPolicyId());
					row.set("TASK_ID", task);
					row.set("VALUE", tasks.isNull(task) ? "" : tasks.get(task).toString());
					dataObject.addRow(row);
				}
				if (!dataObject.isEmpty()) {
					CommonUtil.getPersistence().add(dataObject);
				}
			}
			return text(rb, "admp.admin.custom_settgs.del_policy.statmsg.successfully_saved_policy");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot save the deprovisioning policies", e);
			return text(rb, "admp.admin.custom_settgs.del_policy.statmsg.unable_to_save_policy");
		}
	}

	private static String text(AdventNetResourceBundle rb, String key) {
		return rb != null ? rb.getString(key) : key;
	}

	/**
	 * What a password reset also does in the domain: reset_password_google_apps,
	 * reset_password_in_o365, invalidate_authtokens, each "true" or "false".
	 */
	public static HashMap<String, String> getResetPasswordPolicyMap(String domainName) {
		HashMap<String, String> tasks = getPolicyTasks(domainName, RESET_PASSWORD_POLICY_ID);
		for (String task : new String[] { "reset_password_google_apps", "reset_password_in_o365", "invalidate_authtokens" }) {
			tasks.put(task, String.valueOf(isTaskEnabled(tasks, task)));
		}
		return tasks;
	}
}
