/*
 * Central names and ids for the risk-assessment code: database and temp table names, column lists,
 * and numeric ids for risks, risk categories, sub-categories and reports. Single ids are boxed
 * Long for risks, categories and sub-categories, and Integer for reports. Arrays group ids so
 * callers can test whether an id belongs to a set, as RiskReport.init does when it compares a
 * sub-category against MISCONFIGURATION_RISK_SUB_CATAGORY_ID. The class has no methods and no
 * state beyond these static fields.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

public class RiskAssessmentConstants {

    public static final String RISK_TABLE = "ADSMRisk";
    public static final String RISK_CATEGORY_TABLE = "ADSMRiskCategory";
    /**
     * Unlike most members, this field and the next are not final, so any code can reassign them,
     * and every reader in the same JVM then sees the new value.
     */
    public static int GENERAL_TEXTBOX = 8;
    public static int OBJECT_SELECTION = 5;
    public static final String RISK_REPORT_INPUT_COMPONENT_MAPPING_TABLE = "ADSMRiskReportInputComponentMapping";
    public static final String RISK_SUB_CATEGORY_TABLE = "ADSMRiskSubCategory";
    public static final String RISK_RESULTS_TABLE = "ADSMRiskResults";
    public static final String O365_RISK_RESULTS_TABLE = "ADSMO365RiskResults";
    public static final String RISK_REPORT_MAPPING_TABLE = "ADSMRiskReportMapping";
    public static final String RISK_THRESHOLD_SETTINGS_TABLE = "ADSMRiskThresholdSettings";
    public static final String RISK_LEVEL_TABLE = "ADSMRiskLevel";
    public static final String RISK_REPORT_INPUT_MAPPING_TABLE = "ADSMRiskReportInputMapping";
    public static final String RISK_REPORT_INPUTS_TABLE = "ADSMRiskReportInputs";
    public static final String RISK_REPORT_MULTI_INPUTS_TABLE = "ADSMRiskReportMultiInputs";
    public static final String RISK_SECURITY_FRAMEWORK_TABLE = "ADSMRiskSecurityFramework";
    public static final String RISK_SECURITY_TECHNIQUES_TABLE = "ADSMRiskSecurityTechniques";
    public static final String RISK_TO_SECURITY_TECHNIQUES_TABLE = "ADSMRiskToSecurityTechniques";
    public static final String ADSM_RISK_SCORE_HISTORY = "ADSMRiskScoreHistory";
    public static final String RISK_MISCONFIGURATIONS_TABLE ="ADSMRiskMisconfigurations";
    public static final String RISK_MISCONFIG_FILTER_TABLE = "ADSMRiskMisconfigFilter";
    public static final String RISK_MISCONFIG_STATUS_RESULTS_TABLE = "ADSMRiskMisconfigStatusResults";
    public static final String LOGIN_ID = "LOGIN_ID";
    /**
     * Risk ids are boxed Long values, so compare them with equals. Long caches only -128 to 127,
     * so == on two separately boxed 501L values can be false even though it happens to work for
     * 10L. Long.equals given an Integer with the same number is also false.
     */
    public static final Long INACTIVE_USERS_RISK_ID = 10L;
    public static final Long ADMINISTRATIVE_INACTIVE_USERS_RISK_ID = 110L;
    public static final Long PASSWORD_UNCHANGED_USERS_RISK_ID = 12L;
    public static final Long ADMINISTRATIVE_PASSWORD_UNCHANGED_USERS_RISK_ID = 112L;
    public static final Long INACTIVE_COMPUTERS_RISK_ID = 31L;
    public static final Long PASSWORD_UNCHANGED_COMPUTERS_RISK_ID = 35L;
    public static final Long PASSWORD_UNCHANGED_SERVERS_RISK_ID = 36L;
    public static final Long PRIVILEGED_USERS_WITHOUT_FINE_GRAINED_PASSWORD_POLICY_RISK_ID = 123L;
    /**
     * Report ids use Integer and a numbering separate from risk ids; RiskReport keeps both, with
     * riskId as Long and reportId as Integer, and the two must not be compared with each other.
     */
    public static final Integer PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID = 30000;
    public static final Integer NON_PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID = 30043;
    public static final Integer PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID = 30002;
    public static final Integer NON_PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID = 30045;
    public static final Integer USERS_NEVER_LOGGED_ON_RISK_REPORT_ID = 30003;
    public static final Integer INACTIVE_COMPUTERS_RISK_REPORT_ID = 30006;
    public static final Integer ADMINISTRATIVE_GROUP_MEMBERS_RISK_REPORT_ID = 30010;
    public static final Integer PASSWORD_UNCHANGED_COMPUTERS_RISK_REPORT_ID = 30018;
    public static final Integer PASSWORD_UNCHANGED_SERVERS_RISK_REPORT_ID = 30019;
    public static final Integer COMPUTERS_WITH_CONSTRAINED_DELEGATION_TO_A_PRIVILEGED_SERVICES_RISK_REPORT_ID = 30025;
    /**
     * Category, sub-category and risk ids overlap in value. USER_RISK_CATAGORY_ID and
     * INACTIVE_USERS_RISK_ID are both 10, and GENERAL_USERS_RISK_SUB_CATAGORY_ID and
     * ADMINISTRATIVE_INACTIVE_USERS_RISK_ID are both 110, so a bare number does not tell its kind;
     * compare it only against constants of the matching kind.
     */
    public static final Long USER_RISK_CATAGORY_ID = 10L;
    public static final Long COMPUTER_RISK_CATAGORY_ID = 11L;
    public static final Long GROUP_RISK_CATAGORY_ID = 12L;
    public static final Long GPO_RISK_CATAGORY_ID = 13L;
    public static final Long SECURITY_RISK_CATEGORY_ID = 16L;
    public static final Long SERVICE_ACCOUNT_RISK_CATEGORY_ID = 14L;
    public static final Long ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID = 100L;
    public static final Long NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID = 101L;
    public static final Long COMPUTER_RISK_SUB_CATAGORY_ID = 102L;
    public static final Long GROUP_RISK_SUB_CATAGORY_ID = 103L;
    public static final Long GPO_RISK_SUB_CATAGORY_ID = 104L;
    public static final Long SECURITY_RISK_SUB_CATEGORY_ID = 109L;
    /**
     * Contains the two O365 user sub-category ids declared below (105 and 106) together with 107
     * and 108. The entries are not in numeric order, so search linearly, since Arrays.binarySearch
     * needs sorted input.
     */
    public static final Long[] M365_RISK_SUB_CATEGORY_IDS = {105L,106L,108L,107L};
    public static final Long DISABLED_USERS_RISK_ID = 111L;
    public static final Long DISABLED_COMPUTER_RISK_ID = 30L;
    public static final Long ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID = 16L;
    public static final Long EMPTY_GROUPS_RISK_ID = 50L;
    public static final Long ADMINISTRATIVE_GROUPS_RISK_ID = 116L;
    public static final Long GROUPS_WITH_SINGLE_MEMBER_RISK_ID = 117L;
    public static final Long LARGE_GROUPS_RISK_ID = 118L;
    public static final Long BROKEN_INHERITANCE_RISK_ID = 507L; 
    public static final Long OBJECTS_WITH_RESET_PASSWORD_RISK_ID = 501L; 
    public static final Long OBJECTS_WITH_CHANGE_GROUP_MEMBERSHIPS_ID = 502L;
    /**
     * Default inputs are stored as fractions, not whole percents: 0.20 means twenty percent and
     * the administrative default of 0.02 means two percent.
     */
    public static final double LARGE_GROUPS_RISK_DEFAULT_INPUT_PERCENTAGE = 0.20;
    public static final Long LARGE_ADMINISTRATIVE_GROUPS_RISK_ID = 119L;
    public static final double LARGE_ADMINISTRATIVE_GROUPS_RISK_DEFAULT_INPUT_PERCENTAGE = 0.02;
    public static final Long GENERAL_USERS_RISK_SUB_CATAGORY_ID = 110L;
    public static final Long DOMAIN_CONTROLLERS_COMPUTER_RISK_SUB_CATAGORY_ID = 111L;
    public static final Long SERVICE_ACCOUNT_RISK_SUB_CATEGORY_ID = 113L;
    public static final Long PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID = 127L;
    public static final Long NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID = 24L;
    public static final Long SERVICE_ACCOUNTS_WITH_UNCHANGED_PASSWORDS_RISK_ID = 25L;
    public static final Long INACTIVE_SERVICE_ACCOUNT_RISK_ID = 27L;
    public static final Long INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID = 39L;
    public static final Long SERVERS_WITH_SMBV1_SESSION_ALLOWED_RISK_ID = 43L;
    public static final Integer SERVICE_ACCOUNTS_WITH_UNCHANGED_PASSWORDS_RISK_REPORT_ID = 30050;
    public static final Integer INACTIVE_SERVICE_ACCOUNT_RISK_REPORT_ID = 30052;
    public static final Integer UNAUTHENTICATED_DOMAIN_CONTROLLERS_RISK_REPORT_ID = 30034;
    /**
     * The array is built at class initialisation from fields declared above it. Naming one of
     * those fields by simple name before its declaration is an illegal forward reference, so those
     * fields must stay above this line.
     */
    public static final Long[] MEMBER_OF_PRIVILEGED_RISK_REPORTS = {ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID, DISABLED_USERS_RISK_ID, EMPTY_GROUPS_RISK_ID, GROUPS_WITH_SINGLE_MEMBER_RISK_ID, LARGE_GROUPS_RISK_ID, LARGE_ADMINISTRATIVE_GROUPS_RISK_ID};
    public static final Long MISCONFIGURATION_RISK_SUB_CATAGORY_ID = 112L;
    public static final Long SMART_CARD_USERS_WITH_MISSING_PASSWORD_EXPIRATION_RISK_ID = 47L;
    public static final Long GMSA_NOT_IN_USE_RISK_ID = 48L;
    /**
     * Final fixes only the array reference: any caller can still overwrite an element, and the
     * change is then seen by every user of the class.
     */
    public static final Long[] AFFECTED_DOMAIN_CONTROLLERS_RISK_IDS = {51L, 52L, 58L, 62L, 66L, 70L, 71L, 72L, 74L, 77L, 80L, 81L, 85L, 89L};
    public static final Long[] AFFECTED_DOMAIN_SEVERS_RISK_IDS = {55L, 56L, 57L, 59L, 65L, 64L, 67L, 68L, 69L, 73L, 78L, 82L, 83L, 84L, 86L, 87L, 88L, 90L, 91L, 92L, 93L, 94L};
    public static final Long SMART_CARD_DISABLED_USERS = 79L;
    /**
     * Holds the same two ids as TRUSTED_DOMAIN_REPORT_IDS on the next line. Both ids also appear
     * in MISCONFIGURATIONS_REPORT_IDS, and 30115 is also TRUSTED_DOMAIN_RESULT_RISK_REPORT_ID.
     */
    public static final Integer[] AFFECTED_SEARCH_OBJ_DIFF_REPORT_IDS = {30115, 30127};
    public static final Integer[] TRUSTED_DOMAIN_REPORT_IDS ={30115, 30127};
    /**
     * Covers 30101 to 30129 and 30131 to 30145, 44 ids in all. 30130 is not listed, so test
     * membership against the array rather than as a numeric range.
     */
    public static final Integer[] MISCONFIGURATIONS_REPORT_IDS = {30101, 30102, 30103, 30104, 30105, 30106, 30107, 30108, 30109, 30110, 30111, 30112, 30113, 30114, 30115, 30116, 30117, 30118, 30119, 30120, 30121, 30122, 30123, 30124, 30125, 30126, 30127, 30128, 30129,
        30131, 30132, 30133, 30134, 30135, 30136, 30137, 30138, 30139, 30140, 30141, 30142, 30143, 30144, 30145}; 
    /**
     * The first and last entries equal SERVICE_ACCOUNTS_WITH_UNCHANGED_PASSWORDS_RISK_REPORT_ID
     * and INACTIVE_SERVICE_ACCOUNT_RISK_REPORT_ID; 30051 has no named constant here.
     */
    public static final Integer[] SERVICE_ACCOUNTS_RISK_REPORT_IDS = {30050, 30051, 30052};
    public static final Long O365_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID = 105L;
    public static final Long O365_NON_ADMINISTRATIVE_USERS_RISK_SUB_CATEGORY_ID = 106L;
    public static final Long HIGH_NO_OF_PRIVILEGED_O365_USERS_RISK_ID = 151L;
    public static final Long HIGH_NO_OF_O365_GLOBAL_ADMINISTRATORS_RISK_ID = 152L;
    public static final Long PRIVILEGED_INACTIVE_M365_USERS = 153L;
    public static final Long NON_PRIVILEGED_INACTIVE_M365_USERS = 156L;
    public static final Long NON_PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE = 157L;
    public static final Long PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE = 164L;
    public static final Long INACTIVE_M365_MAILBOXES = 162L;
    public static final String HIGH_PRIVILEGE_MEMBERS_TABLE ="ADSMHighPrivilegeMembers";
    public static final String GROUP_MEMBERS_COUNT_TEMP_TABLE = "ADSMRiskGroupMembersTempTable";
    public static final String SECURITY_RISK_TRUSTEES_RESULT_TEMP_TABLE = "ADSMSecurityRiskTrusteesResults";
    public static final String PRIVILEGED_OBJECT_DETAILS_TABLE="ADSMPrivilegedObjectDetails";
    /**
     * Holds column names as an array, whereas the *_COLUMN_ORDER strings below put several names
     * in one comma-separated string with no spaces, which must be split on commas to get single
     * names.
     */
    public static final String[] MEMBERS_COLUMN_LIST = {"UNIQUE_ID", "OBJECT_CLASS"};
    public static final String PRIVILEGE_TEMP_COLUMN_ORDER = "UNIQUE_ID,FRONTLINK_OBJECT_ID,BACKLINK_OBJECT_ID,BACKLINK_OBJECT_TYPE_ID";
    public static final String ENABLED_INHERITANCE_OBJECTS_TEMP_TABLE = "InheritanceEnabledObjectsTempTable";
    public static final String ENABLED_INHERITANCE_OBJECTS_TEMP_COLUMN_ORDER = "UNIQUE_ID,DISTINGUISHED_NAME";
    public static final String SHADOW_ADMIN_OBJECTS_TEMP_TABLE = "ShadowAdminObjectsTempTable";
    public static final String SHADOW_ADMIM_OBJECTS_TEMP_COLUMN_ORDER = "UNIQUE_ID,OBJECT_GUID";
    public static final Integer[] PRIVILEGE_TYPE_IDS = {1, 2, 3, 4};
    /**
     * Full SID strings; the next array holds only short numeric suffixes as strings, without any
     * prefix.
     */
    public static final String[] WELL_KNOWN_BUILT_IN_PRIVILEGE_GROUPS_SIDS={"S-1-5-32-548","S-1-5-32-544","S-1-5-32-551","S-1-5-32-550","S-1-5-32-552","S-1-5-32-549"};
    public static final String[] BUILT_IN_PRIVILEGE_GROUPS_SIDS_EXTENSIONS = {"517","512","516","519","527","526","521","518"};
    /**
     * The value of this field and the next is the same text as the field's own name, not a table
     * name like the constants above.
     */
    public static final String PRIVILEGE_MEMBER_TEMP_TABLE_NAME="PRIVILEGE_MEMBER_TEMP_TABLE_NAME";
    public static final String GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME="GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME";
    /**
     * Mixes ids of several kinds in no numeric order, including 10L, which is also a category id
     * value. Membership tests need a linear scan with equals.
     */
    public static final Long[] LIMITED_RISK_IDS= {110L,113L,114L,115L,10L,13L,14L,15L,31L,32L,33L,34L,16L,116L,117L,118L,119L,120L,122L,123L,124L,125L,126L,18L,20L,21L,22L,23L,24L,28L,35L,36L,37L,38L,39L,40L,43L,44L,45L,121L,127L,501L,502L,503L,504L,505L,506L,508L};
    /**
     * Not final, unlike the arrays above: this field and the ones after it can be replaced as a
     * whole, not just element by element.
     */
    public static Integer[] DB_FILTERED_RISK_REPORT_IDS = {30017, 30032, 30022, 30035, 30023, 30036, 30001, 30004, 30005, 30007, 30044, 30047};
    public static Integer[] SECURITY_RISK_REPORT_IDS = {15001,15002,15003,15004,15005,15006,15007,15008};
    /**
     * 15007 is also an entry of SECURITY_RISK_REPORT_IDS.
     */
    public static Integer BROKEN_INHERITANCE_RISK_REPORT_ID = 15007;
    public static Integer[] TRUSTEE_ATTRIBUTE_IDS = { 75351,75352,75353,75354,75355 };
    public static Integer RA_DASHBOARD_EXPORT_TYPE_REPORT_ID = 90001;
    public static Long UNLINKED_GPO_RISK_ID = 60L;
    /**
     * All three of these ids are entries of MISCONFIGURATIONS_REPORT_IDS, and 30115 also appears
     * in TRUSTED_DOMAIN_REPORT_IDS.
     */
    public static final Integer DOMAIN_CONTROLLERS_RESULT_RISK_REPORT_ID = 30104;
    public static final Integer COMPUTERS_RESULT_RISK_REPORT_ID = 30108;
    public static final Integer TRUSTED_DOMAIN_RESULT_RISK_REPORT_ID = 30115;
}
