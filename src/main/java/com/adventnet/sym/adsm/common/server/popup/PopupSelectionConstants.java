/*
 * Holds shared names and numeric codes for the popup selection code: table and column names as
 * strings, and boxed Integer and Long ids. Several numbers repeat across groups, so a value alone
 * does not tell which constant it came from.
 */
package com.adventnet.sym.adsm.common.server.popup;

public class PopupSelectionConstants {
	public static final String ADSM_OBJECT_TYPE = "ADSMObjectType";
	public static final String ADSMOBJECT_POPUP="ADSMObjectPopup";
	public static final String ADSMPOPUP_ADVANCED_FILTER="ADSMPopupAdvancedFilter";
	public static final String ADSMFILTER_To_VIEW_MODEL="ADSMFilterToViewModel";
	public static final String ADSMPOPUP_MENU_MAPPING = "ADSMPopupMenuMapping";
	public static final String ADSM_OBJECT_VIEW_MODEL = "ADSMObjectViewModel";
	
	/**
	 * Each of these string values is its own constant name, unlike the mixed-case table names
	 * above.
	 */
	public static final String POPUP_ID = "POPUP_ID";
	public static final String POPUP_TYPE_ID = "POPUP_TYPE_ID";
	public static final String POPUP_SCRIPT_CONFIG_ID = "POPUP_SCRIPT_CONFIG_ID";
	public static final String ADVANCED_FILTER_ID = "ADVANCED_FILTER_ID";
	public static final String POPUP_DATA_MODEL_ID = "POPUP_DATA_MODEL_ID";
	public static final String PRIORITY = "PRIORITY";
	public static final String IS_DEFAULT_SELECTED = "IS_DEFAULT_SELECTED";
	public static final String ADVANCED_FILTER_NAME = "ADVANCED_FILTER_NAME";
	public static final String POPUP_MENU_ID = "POPUP_MENU_ID";
	public static final String VIEW_NAME = "VIEW_NAME";
	public static final String CLASS_NAME = "CLASS_NAME";
	public static final String TILE_NAME = "TILE_NAME";
	
	/**
	 * These are boxed Integers: compare them with equals or intValue, since == on two boxed values
	 * is reliable only inside the Integer cache of -128 to 127, and values such as 270 or 359 fall
	 * outside it.
	 */
	public static final Integer SEARCH=1;
	public static final Integer FILTER=12;
	public static final Integer REFRESH=4;
	public static final Integer NAVIGATE=3;
	public static final Integer DOMAIN_SELECTION=6;
	public static final Integer PRIMARY_GROUP_ID=7;
	public static final Integer DOMAIN_DN_SELECTION=9;
	public static final Integer FOLDER_PATH=8;
	public static final Integer EXCLUDE_CHILD_OU=10;
	public static final Integer EXCLUDE_REQUESTER=19;
	public static final Integer REPORT_GENERATED_DOMAINS=11;
	public static final Integer SEARCH_OR_CUSTOM_ADD=22;
	/**
	 * The l or L suffix makes these box to Long, and Long.equals on an Integer is always false.
	 */
	public static final Long OUSELECT_WITH_DOMAIN_POPUP_ID=19l;
	public static final Long OUSELECT_POLICY_POPUP_ID=20l;
	public static final Integer FILE_SERVER_TYPE_SELECTION=23;
	public static final Integer TEMPLATE_CATEGORY_SELECTION=25;
	public static final Long REAL_LAST_LOGON_POPUP_ID = 460l;
	public static final Long O365_GROUP_MEMBERS_POPUP_ID = 357L;
	
	/**
	 * A plain int, unlike the boxed codes around it.
	 */
	public static final int POPUP_TABLE_DATA_MODEL = 1;
	
	public static final String IS_SINGLE_OR_MULTIPLE = "IS_SINGLE_OR_MULTIPLE";
	
	public static final String VIEW_MODEL_ID = "VIEW_MODEL_ID";
	
	/**
	 * BOARD_ID and RV_COLUMN_CUSTOMIZATION_POPUP are both 2, and LAYOUT_SELECTION_POPUP shares 4
	 * with REFRESH and REFRESH_MENU_ID.
	 */
	public static final Integer BOARD_ID=2;
	public static final Integer LAYOUT_SELECTION_POPUP = 4;
	public static final Integer RV_COLUMN_CUSTOMIZATION_POPUP = 2;
	public static final Integer CONTACT_MEMBER_OF_POPUP = 5;
	public static final Integer MORE_COLUMNS_MENU = 13;
	public static final Integer INCLUDE_INHERITED_PERMISSIONS = 14;
	public static final Integer O365_OBJECT = 359;
	public static final Integer USER_GROUP_COMPUTER_SELECTION_POPUP = 270;  // Popup Object type ID
	public static final Integer USER_GROUP_COMPUTER_CUSTOM_ADD_POPUP = 299;  // Popup Object type ID
	public static final Integer USER_GROUP_CUSTOM_ADD_POPUP = 300;  // Popup Object type ID
	public static final Integer GROUP_CUSTOM_ADD_POPUP = 119;  // Popup Object type ID
	/**
	 * Same value as USER_GROUP_COMPUTER_SELECTION_POPUP, so a check against either one matches
	 * 270.
	 */
	public static final Integer MULTIPLE_AD_OBJECTS = 270;  // Popup Object type ID
	public static final Integer GROUPS_TYPE = 3;
	public static final Integer USERLIST_TYPE = 10;
	public static final Integer REFRESH_MENU_ID=4;
	public static final Long COPY_USER_TO_RULE_POPUP_ID=471l;
	public static final Long COPY_GROUP_TO_RULE_POPUP_ID=472l;
	public static final Integer SET_REVERT_DURATION_MENU_ID=31;
	public static final Integer FSM_NTFS_POPUP_OBJECT_TYPE=81;
	public static final Integer FSM_DFS_POPUP_OBJECT_TYPE=280;
}
