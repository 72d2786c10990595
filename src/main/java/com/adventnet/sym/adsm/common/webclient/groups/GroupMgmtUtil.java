package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.struts.action.DynaActionForm;

/**
 * Helpers of the group management screens.
 */
public class GroupMgmtUtil {

	/** The organization attributes of a group that the screen sets: LDAP name, action, name of the action. */
	private static final Object[][] ORGANIZATION_ATTRIBUTES = {
			{ "description", MgmtActionIdConstants.GROUP_DESCRIPTION_ACTION_ID, "admp.deleg.hdt_deleg.cre_role.action_name.description" },
			{ "mail", MgmtActionIdConstants.GROUP_EMAIL_ACTION_ID, "admp.deleg.hdt_deleg.cre_role.action_name.group_email" },
			{ "info", MgmtActionIdConstants.GROUP_NOTES_ACTION_ID, "admp.deleg.hdt_deleg.cre_role.action_name.group_notes" },
			{ "managedBy", MgmtActionIdConstants.GROUP_MANAGER_ACTION_ID, "admp.deleg.hdt_deleg.cre_role.action_name.managed_by" } };

	private GroupMgmtUtil() {
	}

	/**
	 * The changes of the group's organization attributes that the form asks for (its props, by LDAP
	 * name: description, mail, info, managedBy as a DN; an attribute the form leaves out is not
	 * changed, an empty one is cleared), each as the directory layer takes it. An attribute whose
	 * action the technician may not perform in the domain is left out and its action named in
	 * authErrorMsg; the action of each one kept is added to actionIdList.
	 */
	public static ArrayList getOrganizationNativeProps(DynaActionForm actionForm, Hashtable result, String domainName, Hashtable domainVsIds, String dn, StringBuffer authErrorMsg, ADMPAuthObject authObject, AdventNetResourceBundle rb, ArrayList actionIdList) {
		ArrayList<Properties> changes = new ArrayList<Properties>();
		BeanMap props = (BeanMap) actionForm.get("props");
		if (props == null) {
			return changes;
		}
		for (Object[] attribute : ORGANIZATION_ATTRIBUTES) {
			String ldapName = (String) attribute[0];
			if (!props.containsKey(ldapName)) {
				continue;
			}
			Long actionId = (Long) attribute[1];
			if (!ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue())) {
				if (authErrorMsg.length() > 0) {
					authErrorMsg.append(", ");
				}
				authErrorMsg.append(rb.getString((String) attribute[2]));
				continue;
			}
			String value = props.getProperty(ldapName);
			value = value == null ? "" : value.trim();
			Properties change = new Properties();
			change.put("DATA_HANDLER_TYPE", 3L);
			change.put("ATTRIB_LDAP_NAME", ldapName);
			change.put("DW_CONTROL_CODE", value.isEmpty() ? 1L : 3L);
			change.put("ATTRIB_VALUE_COUNT", 1L);
			change.put("ATTRIB_VALUE", value);
			changes.add(change);
			if (actionIdList != null) {
				actionIdList.add(actionId.toString());
			}
		}
		return changes;
	}
}
