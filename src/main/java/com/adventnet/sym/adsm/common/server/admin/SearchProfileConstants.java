package com.adventnet.sym.adsm.common.server.admin;

/**
 * The search profiles (ADSMSPSearchColumns.PROFILE_ID): which attributes of each object type a
 * screen searches by, shows or takes as the key of an object.
 */
public class SearchProfileConstants {

	public static final Long MODIFY_SINGLE_USER_SEARCH_COLUMNS_PROFILE_ID = 4L;
	public static final Long MODIFY_SINGLE_COMPUTER_SEARCH_COLUMNS_PROFILE_ID = 5L;
	public static final Long MODIFY_SINGLE_GROUP_SEARCH_COLUMNS_PROFILE_ID = 6L;
	public static final Long MODIFY_SINGLE_CONTACT_SEARCH_COLUMNS_PROFILE_ID = 7L;
	public static final Long MODIFY_SINGLE_OU_SEARCH_COLUMNS_PROFILE_ID = 8L;
	public static final Long REST_API_SEARCH_PROFILE_ID = 10L;
	public static final Long REST_API_V2_SEARCH_PROFILE_ID = 11L;
	public static final Long REST_API_V2_MGMT_PROFILE_ID = 12L;
	public static final Long PRIVILEGED_ASSURANCE_SEACRH_PROFILE_ID = 13L;
	public static final Long AUTOMATION_CSV_USER_CREATION_MODIFICATION_TEMPLATE_SEARCH_PROFILE_ID = 14L;
}
