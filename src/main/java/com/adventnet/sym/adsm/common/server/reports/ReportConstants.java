/*
 * Holds shared numeric ids for reports and attributes that reporting code compares against. Most
 * are boxed Integer constants, so they must be compared with equals: values above 127 are not
 * guaranteed to be the same cached object, and == can fail.
 */
package com.adventnet.sym.adsm.common.server.reports;

public class ReportConstants {
    public static final Integer BITLOCKER_ENABLED_COMPUTERS_REPORT_ID = 216;
    public static final Integer BITLOCKER_DISABLED_COMPUTERS_REPORT_ID = 218;
    /**
     * Attribute ids are grouped here in no sorted order, so a membership check has to scan the
     * whole array or convert it to a set.
     */
    public static Integer[] DATE_TYPE_ATTRIBUTES_LIST = {1031, 1039, 1040, 1029, 1035, 1030, 1044, 2008, 2009, 3011, 3012, 3019, 5039, 5040, 6023, 6024, 8005, 8006, 1022, 9054, 9056, 9057, 10013, 10014, 11013, 11014, 1192, 3033, 1033, 3025, 1150,11146,7036,7037,17039,17040};
    public static final Integer BULK_MODIFICATION_ADD_REMOVE_GROUP_REPORT_ID = 4014;
    public static final Integer ADD_REMOVE_CLEAR_ALL_EXISTING_MEM_GROUP_REPORT_ID = 1006;
    public static final Integer NTFS_PERMISSIONS_FOR_FOLDER_REPORT_ID = 957;
    public static final Integer NTFS_SHARES_IN_SERVERS_REPORT_ID = 951;
    public static final Integer NTFS_NON_INHERITABLE_FOLDERS_REPORT_ID = 801;
    public static final Integer NTFS_FOLDERS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID = 803;

    /**
     * This block and the one below give attribute ids for Microsoft 365 user properties.
     */
    public static final Integer M365_IS_LICENSED_ATTRIB_ID = 17006;
    public static final Integer M365_BLOCK_CREDENTIAL_ATTRIB_ID = 17008;
    public static final Integer M365_HIDE_FROM_ADDR_LIST_ATTRIB_ID = 17080;
    public static final Integer M365_TEAMS_LICENSE_ATTRIB_ID = 17439;
    public static final Integer M365_YAMMER_LICENSE_ATTRIB_ID = 17440;
    public static final Integer M365_SKYPE_LICENSE_ATTRIB_ID = 17441;
    public static final Integer M365_SHARE_POINT_LICENSE_ATTRIB_ID = 17442;
    public static final Integer M365_ONE_DRIVE_LICENSE_ATTRIB_ID = 17443;
    public static final Integer M365_EXCHANGE_LICENSE_ATTRIB_ID = 17444;
    public static final Integer M365_USER_TYPE_ATTRIB_ID = 17363;
    public static final Integer M365_RECIPIENT_TYPE_ATTRIB_ID = 17068;

    public static final Integer DETAILS_GROUP_MEMBER_REPORT = 40;
    public static final Integer LOGON_REPORT_ID = 7006;
    /**
     * Unlike the other constants, this one is a primitive int, so == comparison with an int is
     * exact.
     */
    public static final int ADEXPLORER_DOMAIN_REFRESH_REPORT_ID = 999;
}
