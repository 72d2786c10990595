/*
 * Names the database tables and columns that rule code reads and writes. Also lists field ids that
 * may not be copied across templates, and gives the string codes for options a rule result field
 * can carry.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

/**
 * MgmtRuleConfigurations implements this interface, so it uses names such as FC_TEMPLATE_CATEGORY
 * and TEMPLATE_CATEGORY_ID without a prefix.
 */
public interface MgmtRuleConstants
{
    /**
     * Table names; ADMP_MGMT_RULES is the same string as the table MgmtRule.addRow builds its rule
     * Row for.
     */
    public static final String ADMP_MGMT_RULES = "ADMPMgmtRules";
    public static final String ADMP_MGMT_RULES_CONDITION_GROUPS = "ADMPMgmtRuleConditionGroups";
    /**
     * Column names set on and read from rows, such as RULE_NAME and DOMAIN_NAME on the rule row
     * and RULE_ID, read back after generateValues.
     */
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    public static final String RULE_ID = "RULE_ID";
    public static final String RULE_GROUP_ID = "RULE_GROUP_ID";
    public static final String RULE_DESCRIPTION = "RULE_DESCRIPTION";
    public static final String LAYOUT_ID = "LAYOUT_ID";
    public static final String RULE_NAME = "RULE_NAME";
    public static final String RULES_TO_TEMPLATE_CATEGORY_MAPPING = "FcRulesToTemplateCategoryMap";
    public static final String RULES_TO_LAYOUTS_MAPPING = "FcRulesToLayoutsMapping";
    public static final String FIELDS_IN_RULE_DETAILS = "FcFieldsInRuleDetails";
    public static final String FIELDS_IN_RULE_INPUT_DETAILS = "FcFieldsInRuleInputDetails";
    public static final String FIELDS_IN_RULE_MULTIPLE_INPUTS = "FcFieldsInRuleMultipleInputs";
    public static final String RULE_FIELD_ID = "RULE_FIELD_ID";
    public static final String RULE_FIELD_SINGLE_INPUT_ID = "RULE_FIELD_SINGLE_INPUT_ID";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";
    public static final String MATCH_CRITERIA_NAME = "MATCH_CRITERIA_NAME";
    public static final String IS_RULING_FIELD = "IS_RULING_FIELD";
    public static final String PROCESSING_ORDER = "PROCESSING_ORDER";
    public static final String PROCESSING_LEVEL = "PROCESSING_LEVEL";
    public static final String PROCESS_MATCH_CRITERIA = "PROCESS_MATCH_CRITERIA";
    public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";
    public static final String VARIABLE_NAME = "VARIABLE_NAME";
    public static final String VALUE = "VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String FC_TEMPLATE_CATEGORY= "FcTemplateCategory";
    public static final String MGMT_RULE_MATCH_CRITERIAS = "ADMPMgmtRulesMatchCriterias";
    public static final String FIELD_IN_RULE_MATCH_CRITERIAS ="FcFieldsInRuleMatchCriterias";
    /**
     * MgmtRule.addRow skips these ids when counting compatible fields for a cross-copy, comparing
     * each against the field id by value.
     */
    public static final long [] CROSS_COPY_DENIED_RULE_FIELDS={2038L};
    /**
     * Option codes are strings because MgmtRuleConfigurations puts them into JSON arrays; codes 1
     * to 3 are the ones it writes for a result field's dialog menus.
     */
    public static final String MANDATORY_FIELD_OPTION = "1";
    public static final String READ_ONLY_FIELD_OPTION = "2";
    public static final String NONE_FIELD_OPTION = "3";
    public static final String SILENTLY_ACTIVE_FIELD_OPTION = "4";
    public static final String INTERACTIVE_FIELD_OPTION = "5";

}
