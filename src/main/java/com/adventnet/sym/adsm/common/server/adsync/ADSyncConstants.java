/*
 * Constants of the directory sync: the ids of the object classes whose tables the sync fills, and
 * the LDAP attributes that the sync callers ask for together.
 */
package com.adventnet.sym.adsm.common.server.adsync;

public class ADSyncConstants {

	/** Object class ids (the classes' ids in the object class table and the queue ids). */
	public static final Integer USER_CLASS_ID = Integer.valueOf(1);
	public static final Integer GROUP_CLASS_ID = Integer.valueOf(2);
	public static final Integer COMPUTER_CLASS_ID = Integer.valueOf(3);
	public static final Integer CONTACT_CLASS_ID = Integer.valueOf(4);
	public static final Integer OU_CLASS_ID = Integer.valueOf(5);

	/** A user's general attributes. */
	public static final String[] USER_SYNC_ATTR = { "sAMAccountName", "displayName", "givenName", "sn", "userPrincipalName", "mail", "title", "department", "company", "telephoneNumber", "userAccountControl", "whenChanged" };

	/** The same with the user's manager. */
	public static final String[] USER_SYNC_WITH_MANAGER_ATTR = { "sAMAccountName", "displayName", "givenName", "sn", "userPrincipalName", "mail", "title", "department", "company", "telephoneNumber", "userAccountControl", "whenChanged", "manager" };

	/** The attributes of the OUs that the OU pickers show. */
	public static final String[] OU_SYNC_ATTR = { "name", "ou", "description", "distinguishedName", "gPLink", "whenChanged" };

	/** The fine-grained password policies (password settings objects) and where they apply. */
	public static final String[] PSO_SYNC_ATTR = { "msDS-ResultantPSO" };
	public static final String[] PSO_DEP_SYNC_ATTR = { "msDS-PSOApplied", "msDS-UserPasswordExpiryTimeComputed" };

	/** The security descriptor, read for the permission reports. */
	public static final String[] SECURITY_ACES_SYNC_ATTR = { "nTSecurityDescriptor" };

	/** The attributes that the multi-DC sync reads from every domain controller and sums or keeps the latest of. */
	public static final String[] MULTIDC_COUNT_ATTR = { "lastLogon", "logonCount", "badPwdCount", "badPasswordTime", "lastLogoff" };

	/**
	 * Attribute ids that the report sync writes though the total reports do not show them: the
	 * attributes the object's identity columns come from (GUID, distinguished name, SID, name).
	 */
	public static final Integer[] ATTRIBS_NOT_IN_TOTAL_REPORTS = { Integer.valueOf(1001), Integer.valueOf(1004), Integer.valueOf(1144), Integer.valueOf(1006) };
}
