/*
 * Names the two layout tables and the column names used to read them. Each value is the same text
 * as its constant name, with the _COL suffix dropped from the column names.
 */
package com.adventnet.sym.adsm.common.server.layout;

/**
 * Interface fields are implicitly public static final, and with String literal values they are
 * compile-time constants copied into each class that uses them, so changing one requires
 * recompiling those classes.
 */
public interface FcExecuteTableMetaDataConstants {
        
    public static String FcFieldToAttributes="FcFieldToAttributes";
    public static String FcTemplateCategoryToFields="FcTemplateCategoryToFields";
    
    public static String ATTRIB_ID_COL="ATTRIB_ID";
    
    public static String ATTRIB_LEVEL_COL="ATTRIB_LEVEL";
    
    public static String ATTRIB_COLUMN_NAME_COL="ATTRIB_COLUMN_NAME";
        
    public static String ATTRIB_LDAP_NAME_COL="ATTRIB_LDAP_NAME";
    
    public static String ATTRIB_DISP_NAME_COL="ATTRIB_DISP_NAME";
    
    public static String ATTRIB_DATA_TYPE_COL="ATTRIB_DATA_TYPE";
    
    public static String DATA_HANDLER_TYPE_COL="DATA_HANDLER_TYPE";
    
    public static String ATTRIB_VALUE_COUNT_COL="ATTRIB_VALUE_COUNT";
    
    public static String RELATIONAL_TYPE_COL="RELATIONAL_TYPE";
    
    public static String HELP_TEXT_COL="HELP_TEXT";
    
    public static String SHOW_SEARCH_COL="SHOW_SEARCH";
    
    public static String ACTION_ID_COL="ACTION_ID";
    
    public static String MODIFY_ID_COL="MODIFY_ID";
    
    public static String ON_MOUSE_HELP_COL="ON_MOUSE_HELP";
    
    public static String AJAX_SUPPORT_COL="AJAX_SUPPORT";
    public static String WAAD_ATTRIB_NAME_COL="WAAD_ATTRIB_NAME";
    public static String BULK_LAYOUT_TABLE_NAME_COL="BULK_LAYOUT_TABLE_NAME";
}
