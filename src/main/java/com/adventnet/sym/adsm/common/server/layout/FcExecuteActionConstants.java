/*
 * Holds the numeric ids that the layout code shares: template category ids, field, component and
 * action ids, view and column ids, and custom-field id ranges. It also holds a few lookup arrays,
 * lists and one report-to-category map built from those values. Every member is static and is
 * initialised once when the class loads, in the order it is written, so the arrays and lists near
 * the top take their values from the category fields declared above them. Most members are not
 * final, so any caller can reassign them at runtime, but the derived arrays, lists and map keep
 * the values they copied at load time.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated directly; all of its state is static and is read
 * through the class name.
 */
public abstract class FcExecuteActionConstants {


    //TemplateCategoryId
    public static Long defaultTemplateCategoryId = 1L;
    /**
     * Both defaults are 1, which is also the value of contactCreationTemplateCategoryId, so the
     * number 1 alone does not show which of these a caller meant.
     */
    public static Long defaultLayoutId = 1L;

    /**
     * The creation and modification ids for each object kind are not numbered by a fixed pattern:
     * DL group creation is 16 and its modification is 21, and OU modification is 18. Read each id
     * from its own field rather than working it out from an offset.
     */
    public static Long contactCreationTemplateCategoryId=1L;
    public static Long contactModificationTemplateCategoryId=2L;
    public static Long computerCreationTemplateCategoryId=3L;
    public static Long computerModificationTemplateCategoryId=4L;
    public static Long userCreationTemplateCategoryId=5L;
    public static Long userModificationTemplateCategoryId=6L;
    public static Long groupCreationTemplateCategoryId=7L;
    public static Long groupModificationTemplateCategoryId=8L;
    public static Long dlGroupCreationTemplateCategoryId=16L;
    public static Long dlGroupModificationTemplateCategoryId=21L;
    public static Long ouCreationTemplateCategoryId=9L;
    public static Long ouModificationTemplateCategoryId=18L;
    public static Long sharedMailboxCreationTemplateCategoryId=10L;
    public static Long linkedMailboxCreationTemplateCategoryId=20L;
    public static Long sharedMailboxModificationTemplateCategoryId=11L;
    public static Long roomMailboxCreationTemplateCategoryId=12L;
    public static Long roomMailboxModificationTemplateCategoryId=13L;
    public static Long equipmentMailboxCreationTemplateCategoryId=14L;
    public static Long equipmentMailboxModificationTemplateCategoryId=15L;
    public static Long o365DistGroupModificationTemplateCategoryId=17L;
    public static Long o365UserForADUserTemplateCategoryId = 19L;

    /**
     * Ids from 101 upward are grouped into blocks of hundreds (1xx, 2xx, 3xx, 4xx and 501), and
     * most of them are gathered into bumTemplateCategoryIds below.
     */
    public static Long resetPasswordTemplateCategoryId = 101L;
    public static Long profileAttributesTemplateCategoryId = 102L;
    public static Long contactAttributesTemplateCategoryId = 103L;
    public static Long logonOnHoursTemplateCategoryId = 104L;
    public static Long moveUsersTemplateCategoryId = 105L;
    public static Long userNamingAttributesTemplateCategoryId = 106L;
    public static Long userWorkStationsTemplateCategoryId = 107L;
    public static Long inheritablePermissionsTemplateCategoryId = 108L;
    public static Long enableDisableUsersTemplateCategoryId = 109L;
    public static Long addressOrgAttributesTemplateCategoryId = 110L;
    public static Long skypePoliciesTemplateCategoryId = 111L;
    public static Long disableDeleteMailboxTemplateCategoryId = 112L;
    public static Long migrateMailboxTemplateCategoryId = 113L;
    /**
     * This 128 is declared between 113 and 114, and 129 appears further down, so the declaration
     * order does not show the next free number in this block.
     */
    public static Long enableRemoteMailBoxTemplateCategoryId = 128L;
    public static Long exchFeaturesTemplateCategoryId = 114L;
    public static Long autoReplyTemplateCategoryId = 115L;
    public static Long exchNamingAttributesTemplateCategoryId = 116L;
    public static Long deliveryOptionsTemplateCategoryId = 117L;
    public static Long storageLimitsTemplateCategoryId = 118L;
    public static Long deliveryRestrictionsTemplateCategoryId = 119L;
    public static Long exchOABTemplateCategoryId = 120L;
    public static Long exchPoliciesTemplateCategoryId = 121L;
    public static Long terminalProfileTemplateCategoryId=122L;
    public static Long terminalEnvironmentTemplateCategoryId=123L;
    public static Long terminalSessionsTemplateCategoryId=124L;
    public static Long terminalRemoteControlTemplateCategoryId=125L;
    public static Long dialinPropertiesTemplateCategoryId=126L;
    /**
     * 127 is not copied into bumTemplateCategoryIds, so bumTemplateCategoryIdList.contains(127L)
     * is false.
     */
    public static Long setMailBoxRightsTemplateCategoreId = 127L;
    public static Long mailboxConversionTemplateCategoryId = 129L;

    /**
     * Final, unlike most fields here, so it cannot be reassigned. Because it is a boxed Long, it
     * is not a compile-time constant and callers read it at runtime.
     */
    public static final Long VIEW_TEMPLATE_ACTION_ID = 1123L;


    /**
     * The 2xx ids are computer categories, the 3xx ids group categories, the 4xx ids contact
     * categories and 501 the OU category, going by their names; all of these are included in
     * bumTemplateCategoryIds.
     */
    public static Long computerGeneralAttributesTemplateCategoryId=201L;
    public static Long moveComputersTemplateCategoryId=202L;
    public static Long enableDisbleComputersTemplateCategoryId=203L;

    public static Long groupExchangeAttributesTemplateCategoryId=301L;
    public static Long moveGroupsTemplateCategoryId=302L;
    public static Long contactOrgAttributesTemplateCategoryId=401L;
    public static Long contactContactsTemplateCategoryId=402L;
    public static Long contactNamingAttributesTemplateCategoryId=403L;
    public static Long moveContactsTemplateCategoryId=404L;

    public static Long moveOUsTemplateCategoryId=501L;

    /**
     * The values are copied from the fields above when the class loads, so those fields must stay
     * declared before this array: a qualified forward reference still compiles but reads null.
     * Reassigning one of those fields later does not change the array.
     */
    public static Long bumTemplateCategoryIds[] = {FcExecuteActionConstants.resetPasswordTemplateCategoryId,
        FcExecuteActionConstants.profileAttributesTemplateCategoryId,
        FcExecuteActionConstants.contactAttributesTemplateCategoryId,
        FcExecuteActionConstants.logonOnHoursTemplateCategoryId,
        FcExecuteActionConstants.moveUsersTemplateCategoryId,
        FcExecuteActionConstants.userNamingAttributesTemplateCategoryId,
        FcExecuteActionConstants.userWorkStationsTemplateCategoryId,
        FcExecuteActionConstants.inheritablePermissionsTemplateCategoryId,
        FcExecuteActionConstants.enableDisableUsersTemplateCategoryId,
        FcExecuteActionConstants.addressOrgAttributesTemplateCategoryId,
        FcExecuteActionConstants.skypePoliciesTemplateCategoryId,
        FcExecuteActionConstants.disableDeleteMailboxTemplateCategoryId,
        FcExecuteActionConstants.migrateMailboxTemplateCategoryId,
        FcExecuteActionConstants.exchFeaturesTemplateCategoryId,
        FcExecuteActionConstants.autoReplyTemplateCategoryId,
        FcExecuteActionConstants.exchNamingAttributesTemplateCategoryId,
        FcExecuteActionConstants.deliveryOptionsTemplateCategoryId,
        FcExecuteActionConstants.storageLimitsTemplateCategoryId,
        FcExecuteActionConstants.deliveryRestrictionsTemplateCategoryId,
        FcExecuteActionConstants.exchOABTemplateCategoryId,
        FcExecuteActionConstants.exchPoliciesTemplateCategoryId,
        FcExecuteActionConstants.terminalProfileTemplateCategoryId,
        FcExecuteActionConstants.terminalEnvironmentTemplateCategoryId,
        FcExecuteActionConstants.terminalSessionsTemplateCategoryId,
        FcExecuteActionConstants.terminalRemoteControlTemplateCategoryId,
        FcExecuteActionConstants.dialinPropertiesTemplateCategoryId,
        FcExecuteActionConstants.enableRemoteMailBoxTemplateCategoryId,
        FcExecuteActionConstants.mailboxConversionTemplateCategoryId,
        FcExecuteActionConstants.computerGeneralAttributesTemplateCategoryId,
        FcExecuteActionConstants.moveComputersTemplateCategoryId,
        FcExecuteActionConstants.enableDisbleComputersTemplateCategoryId,
        FcExecuteActionConstants.groupExchangeAttributesTemplateCategoryId,
        FcExecuteActionConstants.moveGroupsTemplateCategoryId,
        FcExecuteActionConstants.contactOrgAttributesTemplateCategoryId,
        FcExecuteActionConstants.contactContactsTemplateCategoryId,
        FcExecuteActionConstants.contactNamingAttributesTemplateCategoryId,
        FcExecuteActionConstants.moveContactsTemplateCategoryId,
        FcExecuteActionConstants.moveOUsTemplateCategoryId};

    /**
     * A separate, resizable, shared copy of the array, so changing one does not change the other.
     * List.contains compares with equals, so test it with a Long: contains(101L) is true, but
     * contains(101) boxes to an Integer and returns false.
     */
    public static ArrayList<Long> bumTemplateCategoryIdList = new ArrayList<>(Arrays.asList(bumTemplateCategoryIds));

    /**
     * The component ids are written as literals rather than as references to fields. 24 equals
     * LOGON_NAME_COMPONENT and 9 equals NAMING_FORMAT_COMPONENT, but reassigning those fields
     * would not change this array.
     */
    public static Long[] singleLineComponents = {1L, 61L, 16L, 17L, 15L, 74L, 19L, 3L, 9L, 18L, 47L, 23L, 6L, 2L, 45L,
        40L, 46L, 24L};

    /**
     * The same rules as bumTemplateCategoryIdList apply: it is a separate copy of the array and
     * must be queried with Long values.
     */
    public static ArrayList<Long> singleLineComponentsList = new ArrayList<>(Arrays.asList(singleLineComponents));

    /**
     * The first eight literals are the same numbers as the member-of, multivalue and O365
     * component fields further down (8, 42, 72, 62, 79, 82, 69, 166). Because they are repeated as
     * numbers, this array has to be edited by hand to stay in step if one of those fields changes.
     */
    public static Long[] appendValueComponentIds = {8L, 42L, 72L, 62L, 79L, 82L, 69L, 166L, 121L, 87L};

    public static ArrayList<Long> appendValueComponentIdsList = new ArrayList<>(Arrays.asList(appendValueComponentIds));

    /**
     * Parsed once from the literal. org.json accepts the unquoted keys and stores them as strings,
     * so look a key up by the text of the report id: getLong("1019") returns 101, which is the
     * resetPasswordTemplateCategoryId value. get and getLong throw for a report id that is not in
     * the map, while opt returns null.
     */
    public static JSONObject bumReportIdVsTemplaceCategoryId = new JSONObject("{1019:101,1005:102,1020:103,1007:105,1001:106,1002:109,1003:110,1035:111,1012:114,1011:116,1009:117,1010:118,1008:119,1037:121,1015:122,1016:123,1017:124,1036:128,2002:201,4006:301,3003:401,3004:402,3005:403}");

    /**
     * Holds the user creation id (5) and the group creation id (7), copied when the class loads in
     * the same way as the arrays above.
     */
    public static Long creationTemplateIds[] = {FcExecuteActionConstants.userCreationTemplateCategoryId, FcExecuteActionConstants.groupCreationTemplateCategoryId};
    public static ArrayList<Long> creationTemplateIdsList = new ArrayList<>(Arrays.asList(creationTemplateIds));

    public static Long mandatoryMenuId = 1L;
    public static Long readOnlyMenuId = 2L;
    public static Long helpCardMenuId = 3L;
    public static Long customValidationMenuId = 16L;

    /**
     * Not final, so callers read these codes from this class at runtime rather than having them
     * copied in at compile time.
     */
    public static int MATCH_CRITERIA_IS = 1;
    public static int MATCH_CRITERIA_CONTAINS=2;
    public static int MATCH_CRITERIA_IS_NOT=3;


    /**
     * Each min/max pair bounds one id range. As given, no two pairs overlap, and several sit back
     * to back (10001-11000 then 11001-15000, 16000-20000 then 20001-24000, 69001-70000 then
     * 70001-72000), so an id can fall within at most one pair.
     */
    public static Long minCustomFieldId =11001L;
    public static Long maxCustomFieldId =15000L;

    public static Long minAdditionalCustomFieldId=10001L;
    public static Long maxAdditionalCustomFieldId=11000L;

    public static Long minUserCustomFieldActionId = 16000L;
    public static Long maxUserCustomFieldActionId = 20000L;

    public static Long minContactCustomFieldActionId = 20001L;
    public static Long maxContactCustomFieldActionId = 24000L;

    public static Long minOUCustomFieldActionId = 52033L;
    public static Long maxOUCustomFieldActionId = 54000L;

    public static Long minGroupCustomFieldActionId = 30001L;
    public static Long maxGroupCustomFieldActionId = 34000L;

    public static Long minSharedMBCustomFieldActionId = 62000L;
    public static Long maxSharedMBCustomFieldActionId = 63000L;

    public static Long minLinkedMBCustomFieldActionId = 69001L;
    public static Long maxLinkedMBCustomFieldActionId = 70000L;

    public static Long minResourceMBCustomFieldActionId = 66001L;
    public static Long maxResourceMBCustomFieldActionId = 68000L;

    public static Long minComputerCustomFieldActionId = 70001L;
    public static Long maxComputerCustomFieldActionId = 72000L;

    public static int userDataId=1;
    public static int resultDataId=2;
    public static int adDataId=3;

    /**
     * The column ids lie between 601 and 618 but are not declared in numeric order (611 sits
     * between 603 and 608 in the listing), so check every line before reusing a number.
     */
    public static int FULL_NAME_COLUMN_ID=601;
    public static int SAM_ACCOUNT_NAME_COLUMN_ID=611;
    public static int PASSWORD_COLUMN_ID=603;
    public static int CREATION_MESSAGE_COLUMN_ID=604;
    public static int OBJECT_INDEX_ID_COLUMN_ID=605;
    public static int NAME_COLUMN_ID=608;
    public static int MANAGED_BY_COLUMN_ID=606;
    public static int DESCRIPTION_COLUMN_ID=607;
    public static int COMPUTER_NAME_COLUMN_ID=618;
    public static int OU_NAME_COLUMN_ID=614;

    public static int TEMPLATE_GROUP_CATEGORY_COLUMN_ID=1066;


    //NAMING_FORMAT_COMPONENT
    public static final int NAMING_FORMAT_COMPONENT = 9;
    /**
     * These final int fields are compile-time constants, so Java copies their values into every
     * class that uses them, and changing one means those classes must be recompiled too.
     */
    public static final int LOGON_NAME_COMPONENT = 24;
    public static final int SAM_ACCOUNT_NAME_COMPONENT = 25;

    //Password Actions
    public static final Long GEN_PWD_ACTIONID = 1273L;
    /**
     * Together with GEN_PWD_ACTIONID above, these form the consecutive run 1273 to 1276. As final
     * Longs they cannot be reassigned.
     */
    public static final Long TYPE_PWD_ACTIONID = 1274L;
    public static final Long LOGONNAME_PWD_ACTIONID = 1275L;
    public static final Long BLANK_PWD_ACTIONID = 1276L;

    //Default COmonents
    public static Long PASSWORD_COMPONENT_ID = 2015L;
    /**
     * Creation and modification versions of the same field often differ by 500 (2086/2586,
     * 2016/2516, 2031/2531), but not always (3010/3110, 22063/22754). Read each id from its own
     * field.
     */
    public static Long USER_CREATION_CONTAINER_FIELD_ID = 2014L;
    public static Long GROUP_CREATION_CONTAINER_FIELD_ID = 3008L;
    public static Long COMPUTER_CREATION_CONTAINER_FIELD_ID = 1003L;
    public static Long CONTACT_CREATION_CONTAINER_FIELD_ID = 2L;
    public static Long CREATION_REMOVE_MEMBER_OF_FIELD_ID = 2086L;
    public static Long MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID = 2586L;
    public static Long CREATION_REMOVE_O365_LICENSE_FIELD_ID = 22063L;
    public static Long MODIFICATION_REMOVE_O365_LICENSE_FIELD_ID = 22754L;
    public static Long CREATION_REMOVE_O365_MEMBER_OF_FIELD_ID = 22064L;
    public static Long MODIFICATION_REMOVE_O365_MEMBER_OF_FIELD_ID = 22755L;
    public static Long CREATION_GAPPS_MEMBER_OF_FIELD_ID = 20007L;
    public static Long CREATION_GAPPS_REMOVE_MEMBER_OF_FIELD_ID = 20011L;
    public static Long CREATION_GAPPS_ACCOUNT_FIELD_ID = 20010L;
    public static Long CREATION_MAILBOX_STORE_FIELD_ID = 2074L;
    public static Long CREATION_MEMBER_OF_WITH_PG_FIELD_ID = 2016L;
    public static Long MODIFICATION_MEMBER_OF_WITH_PG_FIELD_ID = 2516L;

    /**
     * Action ids for one object kind are adjacent in some cases and not in others. Computer
     * modification uses 1701 to 1703 in a row, while user creation add is 1433 and primary group
     * is 1435.
     */
    public static Long contactsCreationMemberOfActionId=5051L;
    public static Long contactModificationAddGrpActionId=5137L;
    public static Long contactModificationRemGrpActionId=5138L;
    public static Long groupCreationMemberOfActionId=5610L;
    public static Long groupModificationAddGrpActionId=1097L;
    public static Long groupModificationRemGrpActionId=1099L;
    public static Long sharedMailBoxCreationAddGrpActionId=61007L;
    public static Long linkedMailBoxCreationAddGrpActionId=64007L;
    public static Long computerCreationAddGrpActionId=6007L;
    public static Long computerModificationAddGrpActionId=1701L;
    public static Long computerModificationRemGrpActionId=1702L;
    public static Long computerModificationPrimGrpActionId=1703L;
    public static Long userCreationAddGrpActionId=1433L;
    public static Long userModificationAddGrpActionId=1233L;
    public static Long userModificationRemGrpActionId=1234L;
    public static Long sharedMailBoxCreationPrimGrpActionId=61008L;
    public static Long linkedMailBoxCreationPrimGrpActionId=64008L;
    public static Long userModificationPrimGrpActionId=1235L;
    public static Long userCreationPrimGrpActionId=1435L;
    public static Long userCreationO365GroupMembershipActionId=1693L;
    public static Long userModificationO365GroupMembershipActionId=1372L;

    /**
     * Reassigning any of these at runtime changes only the field. appendValueComponentIds and its
     * list were filled from literals and keep the old values.
     */
    public static Long MEMBEROF_COMPONENT_ID = 8L;
    public static Long MEMBEROFWITHPG_COMPONENT_ID = 42L;
    public static Long CONFIG_MEMBEROF_COMPONENT_ID = 72L;
    public static Long CONFIG_MEMBEROFWITHPG_COMPONENT_ID = 62L;
    public static Long MULTIVALUE_COMPONENT_ID = 79L;
    public static Long O365_MEMBEROF_COMPONENT_ID = 82L;
    public static Long O365_ASSIGN_LICENSE_COMPONENT_ID = 69L;
    public static Long O365_REMOVE_LICENSE_COMPONENT_ID = 166L;

    public static Long USER_CREATION_MANAGER_FIELD_ID  = 2031L;
    public static Long USER_MODIFICATION_MANAGER_FIELD_ID = 2531L;
    public static Long CONTACT_CREATION_MANAGER_FIELD_ID = 24L;
    public static Long CONTACT_MODIFICATION_MANAGER_FIELD_ID = 524L;
    public static Long COMPUTER_CREATION_MANAGED_BY_FIELD_ID =1006L;
    public static Long COMPUTER_MODIFICATION_MANAGED_BY_FIELD_ID = 1207L;
    public static Long GROUP_CREATION_MANAGED_BY_FIELD_ID=3010L;
    public static Long GROUP_MODIFICATION_MANAGED_BY_FIELD_ID = 3110L;
    public static Long DL_GROUP_MODIFICATION_MANAGED_BY_FIELD_ID = 3506L;
    public static Long OU_CREATION_MANAGED_BY_FIELD_ID =9009L;
    public static Long OU_CREATION_DESCRIPTION_FIELD_ID =9005L;
    public static Long OU_MODIFICATION_MANAGED_BY_FIELD_ID =9509L;
    public static Long SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID=4020L;
    public static Long SHARED_MAILBOX_MODIFICATION_MANAGER_FIELD_ID=4120L;
    public static Long LINKED_MAILBOX_CREATION_MANAGER_FIELD_ID=4089L;
    public static Long ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID=5020L;
    public static Long ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID=5120L;
    public static Long EQUIPMENT_MAILBOX_CREATION_MANAGER_FIELD_ID=6020L;
    public static Long EQUIPMENT_MAILBOX_MODIFICATION_MANAGER_FIELD_ID=6120L;
    public static Long ROOM_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD=5033L;
    public static Long ROOM_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID=5133L;
    public static Long ROOM_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID=5034L;
    public static Long ROOM_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID=5134L;
    public static Long EQUIP_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD=6033L;
    public static Long EQUIP_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID=6133L;
    public static Long EQUIP_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID=6034L;
    public static Long EQUIP_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID=6134L;
    public static Long ACCEPT_MESSAGES_FROM_FIELD_ID=3119L;

    //BUC GENERIC VIEWS
    public static Long BUC_LAYOUT_VIEW_ID = 501L;
    /**
     * With BUC_LAYOUT_VIEW_ID above, these view ids run from 501 to 701 and reuse numbers from
     * other groups: 501 is also moveOUsTemplateCategoryId. A bare 501 therefore means something
     * only together with the kind of id it is.
     */
    public static Long BUC_NOTIFICATION_VIEW_ID = 701L;
    public static Long BOC_LAYOUT_VIEW_ID = 502L;
    public static Long BCC_LAYOUT_VIEW_ID = 504L;
    public static Long BUC_API_LAYOUT_VIEW_ID = 503L;
    public static Long BGC_LAYOUT_VIEW_ID = 511L;
    public static Long BCPC_LAYOUT_VIEW_ID = 521L;
    public static Long SMB_LAYOUT_VIEW_ID = 541L;
    public static Long RMB_LAYOUT_VIEW_ID = 551L;
    public static Long LMB_LAYOUT_VIEW_ID = 561L;

    /**
     * A boxed Integer, so compare it with equals or by its int value rather than with ==.
     */
    public static Integer ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE = 3;
    //Containers
    public static Long userCreationSelectContainerActionId=1475L;
    /**
     * The creation and modification select-container ids share no common offset (user 1475 and
     * 1104, OU 53019 and 52022).
     */
    public static Long computerCreationSelectContainerActionId=6003L;
    public static Long ouCreationSelectContainerActionId=53019L;
    public static Long contactCreationSelectContainerActionId=5007L;
    public static Long groupCreationSelectContainerActionId=5608L;

    public static Long userModificationSelectContainerActionId=1104L;
    public static Long computerModificationSelectContainerActionId=8001L;
    public static Long ouModificationSelectContainerActionId=52022L;
    public static Long contactModificationSelectContainerActionId=1078L;
    public static Long groupModificationSelectContainerActionId=1098L;
    public static Long SharedMailboxselectContainerActionId=61009L;
    public static Long RoomAndEquipmentMailboxselectContainerActionId=63006L;
    public static Long LinkedMailboxSelectContainerActionId=64009L;
    public static final int MEMBER_OF_DELAY_COUNT = 10000;
    /**
     * These two differ by 500, like several of the creation and modification pairs above.
     */
    public static Long userCreationAdditionalCustomFieldId=2111L;
    public static Long userModificationAdditionalCustomFieldId=2611L;

    /**
     * Modify Using Template Support
     */
    public static Long BULK_MODIFY_USING_TEMPLATE_ACTION_ID = 1116L;
    /**
     * Written as literals: 1, 5, 6, 10, 12 and 14 equal the contact creation, user creation and
     * modification, and shared, room and equipment mailbox creation category fields. The array
     * will not follow those fields if they are reassigned. As a plain array it has no contains
     * method, so test membership through Arrays.asList or a loop.
     */
    public static Long[] M365FieldSupportedCategory = {1L, 5L, 6L, 10L, 12L, 14L};

}
