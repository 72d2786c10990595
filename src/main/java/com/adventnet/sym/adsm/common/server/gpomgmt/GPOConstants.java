/*
 * Holds the fixed values shared by the GPO management code: action IDs, wizard parameter keys,
 * settings-tree JSON key names, one table's column names, UI component codes, settings folder
 * types and security settings folder IDs. Every member is a static final read directly, with no
 * methods or mutable fields. The only step that runs is class initialization, which parses
 * ACTION_STRING_JSON the first time the class is used.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import org.json.JSONObject;

public class GPOConstants
{
    /**
     * Action ID for Edit GPO Settings
     */
    public static final Long EDIT_GPO_SETTINGS_ACTION = 1819L; //No I18N
    /**
     * These are Strings rather than chars, so they can be passed straight to String.split, which
     * takes a regular expression. Neither "=" nor "," is a regex metacharacter, so each splits on
     * the literal character.
     */
    public static final String EQUAL_SPLITTER = "="; //No I18N
    public static final String COMMA_SPLITTER = ","; //No I18N
	public static final String SESSION_SPECIFIC_FOLDER_NAME="sessionSpecificFolderName";//No i18N
    /**
     * GPO WIZARD CONSTANTS
     */
    public static final Integer COPY_GPO_REPORT_ID = 6059;
    /**
     * The wizard keys from here to RESULT_MESSAGE are numeric Strings, not ints, so compare them
     * with equals. The value 7527 is not used, so SELECTED_MIGRATION_TABLE_TYPE (7528) does not
     * follow SELECTED_LINK_TYPE (7526) directly.
     */
    public static final String SOURCE_GPO_GUID = "7517"; // No I18N
    public static final String DESTINATION_GPO_GUID = "7518"; // No I18N
    public static final String SOURCE_GPO_NAME = "7519"; // No I18N
    public static final String DESTINATION_GPO_NAME = "7520"; // No I18N
    public static final String SOURCE_GPO_DN = "7521"; // No I18N
    public static final String DESTINATION_GPO_DN = "7522"; // No I18N
    public static final String SOURCE_DOMAIN = "7523"; // No I18N
    public static final String DESTINATION_DOMAIN = "7524"; // No I18N
    //Query step
    public static final String SELECTED_ACL_TYPE = "7525"; //No I18N
    public static final String SELECTED_LINK_TYPE = "7526"; //No I18N
    
    //Execution step
    public static final String SELECTED_MIGRATION_TABLE_TYPE = "7528"; //No I18N
    public static final String MIGRATION_TABLE_LOCATION = "7529";  //No I18N
    public static final String RESULT_MESSAGE = "7530"; //No I18N
    
    /*
     * GPO SETTINGS FOLDER, PREFERENCE AND INI FILE CONSTANTS
     */
    public static final String ATTRIBUTES_STRING = "attributes";//No i18N
    public static final String SUBNODES_STRING = "subnodes";//No i18N
    public static final String PROPERTIES_STRING = "Properties";//No i18N
    
    /**
     * Parsed once during class initialization; org.json accepts the single-quoted names and
     * values. A parse failure would surface as an ExceptionInInitializerError on first use of
     * GPOConstants. Each one-letter code maps to a message key, e.g. getString("R") gives
     * "admp.mgmt.gpoedit.preference.replace". final fixes only the reference, so a put on this
     * shared object changes it for every caller.
     */
    public static final JSONObject ACTION_STRING_JSON = new JSONObject("{" +
            "'C' : 'admp.common.button.create'," +//No i18N
            "'R' : 'admp.mgmt.gpoedit.preference.replace'," +//No i18N
            "'U' : 'admp.common.button.update'," +//No i18N
            "'D' : 'admp.common.text.delete'" +//No i18N
            "}");//No i18N
    
    /**
     * Kept whole as one literal; nothing in this class builds or checks it, so any edit must keep
     * the entire string well-formed.
     */
    public static final String SYSTEM_SERVICES_SACL = "S:(AU;FA;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;WD)"; //No i18N
    
    /*
     * GPO Management Actions
     */
    public static final Long MANAGE_GPOS_ACTIONID = 1815L;
    public static final Long MANAGE_GPO_LINKS_ACTIONID = 1816L;
    public static final Long MANAGE_GPOLINKS_DOMAIN_OU_ACTIONID = 1809L;
    public static final Long MANAGE_GPOLINKS_SITE_ACTIONID = 1810L;
    public static final Long MERGE_GPOS_ACTIONID = 1837L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_ACTIONID = 1832L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_DOMAIN_OU_ACTIONID = 1833L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_SITE_ACTIONID = 1834L;
    public static final Long CREATE_GPOS_ACTIONID = 1817L;
    /**
     * Static nested holder for one table name and its column names; it has no instances or state.
     */
    public final static class ADSMGPODetails
    {
        public static final String TABLE="ADSMGPODetails"; //No i18n
        public static final String DOMAIN_NAME="DOMAIN_NAME"; //No i18n
        public static final String USER_VERSION="USER_VERSION"; //No i18n
        public static final String COMPUTER_VERSION="COMPUTER_VERSION"; //No i18n
        public static final String IS_DELETED="IS_DELETED"; //No i18n
        public static final String OBJECT_GUID="OBJECT_GUID"; //No i18n
         
    }
    /**
     * UI component codes run from 1 to 16 with no gaps or repeats. As plain int constants they
     * work as switch labels, and a new code must use a value outside this range to stay unique.
     */
    public static final int NO_COMPONENT = 1;
    public static final int TEXT_BOX = 2;
    public static final int COMBO_BOX = 3;
    public static final int NO_SORT_COMBO_BOX = 4;
    public static final int CHECK_BOX = 5;
    public static final int SPIN_BOX = 6;
    public static final int BUTTON = 7;
    public static final int MULTI_LINE_TEXT_BOX = 8;
    public static final int TEXT_OPTIONS = 9;
    public static final int NO_SORT_TEXT_OPTIONS = 10;
    public static final int RADIO_BUTTON = 11;
    public static final int ADD_REMOVE_USER_GROUP = 12;
    public static final int DROP_DOWN = 13;
    public static final int SECURITY_DESCRIPTOR = 14;
    public static final int DISABLED_TEXT_BOX = 15;
    public static final int CHECKBOX_IN_TEXT_AREA = 16;
    
    /*
     * GPO Settings Folder types
     */
    public static final Integer ALL_FOLDERS_TYPE=0;
    public static final Integer PREDEFINED_SETTINGS_FOLDER_TYPE=1;
    public static final Integer RESTRICTED_GROUPS_FOLDER_TYPE=2;
    public static final Integer SYSTEM_SERVICES_FOLDER_TYPE=3;
    public static final Integer FILES_REGISTRY_FOLDER_TYPE=4;
    public static final Integer PREFERENCE_FOLDER_TYPE=5;
    public static final Integer ENVIRONMENT_VARIABLE_FOLDER_TYPE=6;
    public static final Integer FILE_FOLDER_TYPE=7;
    public static final Integer FOLDER_FOLDER_TYPE=8;
    public static final Integer INI_FILE_FOLDER_TYPE=9;
    
    
    /*
     * GPO Folder Type Start and End index values
     */
    public static final Long SECURITY_SETTINGS_FOLDER_ID_START_INDEX=10000L;
    public static final Long SECURITY_SETTINGS_FOLDER_ID_END_INDEX=10999L;
    public static final Long SECURITY_SETTINGS_FOLDER=10002L;
    public static final Long RESTRICTED_GROUPS_FOLDER=10012L;
    public static final Long SYSTEM_SERVICES_FOLDER=10013L;
    public static final Long FILE_SYSTEM_FOLDER=10015L;
    /**
     * REGISTRY_FOLDER (10014) is declared after FILE_SYSTEM_FOLDER (10015); declaration order
     * carries no meaning here, only the values do.
     */
    public static final Long REGISTRY_FOLDER=10014L;
    public static final Long SECURITY_OPTIONS_FOLDER=10010L;
    
    
}
