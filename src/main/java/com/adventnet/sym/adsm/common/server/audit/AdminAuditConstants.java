/*
 * Defines the numeric ids the admin audit stores: action codes as Integer and configuration
 * category ids as Long. It also holds the set of template categories and a lookup from a
 * template's own layout category to its audit category. Both collections are built once when the
 * class loads and cannot be changed afterwards.
 */
package com.adventnet.sym.adsm.common.server.audit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ids of the admin audit: what was done (ACTION_*, stored as the audit row's action) and to
 * which kind of configuration (the *_CATEGORY_ID values, the CATEGORY_ID of ADSMAdminAuditCategory).
 */
public class AdminAuditConstants
{
	/**
	 * Action codes are stored values, so each number must keep its meaning; codes 1 to 15 are used
	 * with no gaps.
	 */
	public static final Integer ACTION_CREATED = 1;
	public static final Integer ACTION_MODIFIED = 2;
	public static final Integer ACTION_DELETED = 3;
	public static final Integer ACTION_ENABLED = 4;
	public static final Integer ACTION_DISABLED = 5;
	public static final Integer ACTION_UNLOCKED = 6;
	public static final Integer ACTION_SHARED = 7;
	public static final Integer ACTION_DEFAULT_SET = 8;
	public static final Integer ACTION_DEFAULT_REMOVED = 9;
	public static final Integer ACTION_PASSWORD_MODIFIED = 10;
	public static final Integer ACTION_COPIED = 11;
	public static final Integer ACTION_INSTALLED = 12;
	public static final Integer ACTION_UNINSTALLED = 13;
	public static final Integer ACTION_UPDATED = 14;
	public static final Integer ACTION_RESET_TO_DEFAULT = 15;

	/**
	 * Category ids are Long, unlike the Integer action codes, so an equals comparison against an
	 * Integer value is false even when the numbers match.
	 */
	public static final Long HELP_DESK_TECHNICIAN_CATEGORY_ID = 1L;
	public static final Long HELP_DESK_ROLES_CATEGORY_ID = 2L;
	public static final Long HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID = 3L;
	public static final Long AUTOMATION_CATEGORY_ID = 4L;
	public static final Long SCHEDULE_CATEGORY_ID = 5L;
	public static final Long ADVANCED_SCHEDULE_CATEGORY_ID = 6L;
	public static final Long CUSTOM_REPORT_CATEGORY_ID = 7L;
	public static final Long PRODUCT_CONFIGURATION_CATEGORY_ID = 8L;
	public static final Long ORCHESTRATION_PROFILE_CATEGORY_ID = 9L;
	public static final Long ORCHESTRATION_TEMPLATE_CATEGORY_ID = 10L;
	public static final Long WEBHOOK_TEMPLATE_CATEGORY_ID = 11L;
	public static final Long EXTENSION_CATEGORY_ID = 12L;
	public static final Long ZIA_CATEGORY_ID = 13L;
	public static final Long COMMAND_UTIL_CATEGORY = 14L;
	/** Categories of the user, group and contact templates (creation and modification). */
	public static final Long USER_CREATION_TEMPLATE_CATEGORY_ID = 15L;
	public static final Long USER_MODIFICATION_TEMPLATE_CATEGORY_ID = 16L;
	public static final Long GROUP_TEMPLATE_CATEGORY_ID = 17L;
	public static final Long CONTACT_TEMPLATE_CATEGORY_ID = 18L;

	/**
	 * Contains ids 15 to 18; the wrapper makes add or remove throw UnsupportedOperationException.
	 */
	public static final List<Long> TEMPLATE_CATEGORY_IDS = Collections.unmodifiableList(Arrays.asList(USER_CREATION_TEMPLATE_CATEGORY_ID, USER_MODIFICATION_TEMPLATE_CATEGORY_ID, GROUP_TEMPLATE_CATEGORY_ID, CONTACT_TEMPLATE_CATEGORY_ID));

	/** A template's own category (its layout category: 1 users, 2 groups, 3 contacts, 4 user modification) to its audit category. */
	public static final Map<Long, Long> TEMPLATE_CATID_VS_AUDIT_CATID;
	static
	{
		Map<Long, Long> map = new HashMap<Long, Long>();
		// The layout numbering differs from the audit order: layout 2 (groups) maps to 17 and
		// layout 4 (user modification) maps to 16, so the audit id cannot be computed as an offset
		// from the layout id; an unmapped layout id gives null.
		map.put(1L, USER_CREATION_TEMPLATE_CATEGORY_ID);
		map.put(2L, GROUP_TEMPLATE_CATEGORY_ID);
		map.put(3L, CONTACT_TEMPLATE_CATEGORY_ID);
		map.put(4L, USER_MODIFICATION_TEMPLATE_CATEGORY_ID);
		TEMPLATE_CATID_VS_AUDIT_CATID = Collections.unmodifiableMap(map);
	}
}
