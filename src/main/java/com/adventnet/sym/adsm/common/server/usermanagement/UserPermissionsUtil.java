package com.adventnet.sym.adsm.common.server.usermanagement;

/**
 * Names of the permission tables and of the keys of a permission entry (an access control entry
 * as the permission screens and actions pass it: ACCESS_MASK and its ACCESS_MASK_STRING,
 * ACE_TYPE (0 allow, 1 deny) and its ACE_TYPE_STRING, INHERIT_TYPE_FLAG and its
 * APPLIES_TO_STRING).
 * <ul>
 * <li>ACCESS_MASK_TABLE: the permissions offered for an OBJECT_TYPE ("folder", "mailBox"): each
 * ACCESS_MASK with the resource key of its name (ACCESS_MASK_STRING).</li>
 * <li>INHERIT_FLAG_TABLE: the "applies to" choices of an OBJECT_TYPE: each INHERIT_TYPE_FLAG with
 * the resource key of its name (APPLIES_TO_STRING).</li>
 * </ul>
 */
public class UserPermissionsUtil {

	public static final String ACCESS_MASK_TABLE = "ADSMAccessMaskDetails";
	public static final String INHERIT_FLAG_TABLE = "ADSMInheritFlagDetails";

	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final String ACCESS_MASK = "ACCESS_MASK";
	public static final String ACCESS_MASK_STRING = "ACCESS_MASK_STRING";
	public static final String ACE_TYPE = "ACE_TYPE";
	public static final String ACE_TYPE_STRING = "ACE_TYPE_STRING";
	public static final String INHERIT_TYPE_FLAG = "INHERIT_TYPE_FLAG";
	public static final String APPLIES_TO_STRING = "APPLIES_TO_STRING";

	private UserPermissionsUtil() {
	}
}
