/*
 * Holds string constants that name tables, field keys and XML attributes for external
 * applications, their connection and authentication settings, webhooks with their headers,
 * parameters and repeat criteria, and extension environment variables. Nothing here has state or
 * behavior. Each nested class groups one TABLE value with the field keys that belong to it.
 * Several keys carry the same string in more than one group, so a maintainer renaming one must
 * check the others that share its text.
 */
package com.adventnet.sym.adsm.common.server.admin.extensions.externalapplications;

/**
 * Every member is a static final String set from a literal, which makes it a compile-time constant
 * that the Java compiler copies into each class that refers to it. Changing a value here therefore
 * has no effect on already compiled callers until they are rebuilt too.
 */
public class ExternalApplicationConstants {

    /**
     * Holds the same string as ApplicationExtensionXMLAttributes.APPLICATIONS, so the two compare
     * equal and either can be used for that key; editing only one of them would make them differ.
     */
    public static final String APPLICATIONS         = "application";
    public static final String NAME                 = "name";
    public static final String ITEMS                = "items";
    
    /**
     * These general keys use lower-case values with underscores, such as "link_text" for
     * LINK_TEXT, unlike the upper-case field keys in the nested classes. Java string comparison
     * and hash lookups are case-sensitive, so "COUNT" would not match COUNT.
     */
    public static final String COUNT                = "count";
    public static final String LINK                 = "link";
    public static final String LINK_TEXT            = "link_text";
    public static final String TITLE                = "title";
    public static final String MESSAGE              = "message";
    public static final String ROWS                 = "rows";
    public static final String VALUE                = "value";
    public static final String HEADER               = "header";
    
    /**
     * The only table name kept outside a nested class; no field keys for this table are defined in
     * this class.
     */
    public static final String ENVIRONMENTAL_VAR_TABLE_NAME = "ADSMEnvironmentalVariables";
    
    /**
     * Attribute names here are mixed case, such as "AppUUID" and "AppVersion", unlike the
     * upper-case field keys elsewhere. APP_ID in this group is "ID", not "APP_ID", so it does not
     * equal ADSMExternalApps.APP_ID even though the constant names match.
     */
    public static class ApplicationExtensionXMLAttributes {
        public static final String APPLICATIONS = "application";
        public static final String EXTERNAL_APPLICATION = "ExternalApplication";
        public static final String APP_UUID = "AppUUID";
        public static final String APP_VERSION = "AppVersion";
        public static final String APP_DESCRIPTION = "AppDescription";
        public static final String APP_VENDOR = "AppVendor";
        public static final String APP_PLATFORM = "AppPlatform";
        public static final String APP_ID = "ID";
    }
    
    /**
     * Group for the external applications table. Its APP_ID key is the same string "APP_ID" that
     * ADSMExternalAppDetails, ADSMWebHooks and ADSMExternalAppsVsExtension also define. APP_UUID
     * is not part of this group; it appears only in the XML attributes and in
     * ADSMExternalAppsVsExtension.
     */
    public static class ADSMExternalApps {
        public static final String TABLE                    = "ADSMExternalApps";
        
        /**
         * The application id.
         */
        public static final String APP_ID                   = "APP_ID";
        /**
         * The application name.
         */
        public static final String APP_NAME                 = "APP_NAME";
        /**
         * The tag name.
         */
        public static final String TAG_NAME                 = "TAG_NAME";
        /**
         * The description text.
         */
        public static final String DESCRIPTION              = "DESCRIPTION";
        /**
         * The logo path.
         */
        public static final String LOGO_PATH                = "LOGO_PATH";
        /**
         * The app type.
         */
        public static final String APP_TYPE                 = "APP_TYPE";
        /**
         * The management Handler Class Name.
         */
        public static final String MGMT_HANDLER_CLASS_NAME  = "MGMT_HANDLER_CLASS_NAME";
        /**
         * The sync class name.
         */
        public static final String SYNC_CLASS_NAME          = "SYNC_CLASS_NAME";
        /**
         * Enabled.
         */
        public static final String IS_ENABLED               = "IS_ENABLED";
        /**
         * Is MTLS.
         */
        public static final String IS_MTLS                  = "IS_MTLS";
        /**
         * The help div content.
         */
        public static final String HELP_DIV_CONTENT         = "HELP_DIV_CONTENT";
    }
    /**
     * Group for application instance details. APP_INSTANCE_ID has the same string here as in
     * ADSMExternalAppAuthDetails and ADSMExternalAppAuthHeaderDetail, and AUTH_TYPE and CLIENT_ID
     * repeat strings from ADSMExternalAppAuthDetails. The user key here is "USER_NAME" with an
     * underscore, while ADSMExternalAppAuthDetails.USERNAME is "USERNAME"; the two strings differ
     * and cannot be swapped.
     */
    public static class ADSMExternalAppDetails {
        public static final String TABLE                    = "ADSMExternalAppDetails";
        
        /**
         * Unique Id of the application instance.
         */
        public static final String APP_INSTANCE_ID          = "APP_INSTANCE_ID";
        /**
         * App ID of the application.
         */
        public static final String APP_ID                   = "APP_ID";
        /**
         * The account url. 
         */
        public static final String ACCOUNT_URL              = "ACCOUNT_URL";
        /**
         * The auth type.
         */
        public static final String AUTH_TYPE                = "AUTH_TYPE";
        
        /**
         * The user name. 
         */
        public static final String USER_NAME              = "USER_NAME";
        /**
         * The client id.
         */
        public static final String CLIENT_ID                = "CLIENT_ID";
        
        /**
         * The client secret.
         */
        public static final String CLIENT_SECRET                = "CLIENT_SECRET";
        /**
         * The authorization url.
         */
        public static final String AUTHORIZATION_URL                = "AUTHORIZATION_URL";
        /**
         * The refresh token url.
         */
        public static final String REFRESH_TOKEN_URL                = "REFRESH_TOKEN_URL";
        
        /**
         * The refresh access token url.
         */
        public static final String REFRESH_ACCESS_TOKEN_URL                = "REFRESH_ACCESS_TOKEN_URL";
    }
    /**
     * Group for per-instance authentication settings, keyed by the same APP_INSTANCE_ID string as
     * the details and header groups. It also has its own URL keys, AUTH_URL and ACCESS_TOKEN_URL,
     * whose strings differ from AUTHORIZATION_URL and REFRESH_TOKEN_URL in ADSMExternalAppDetails.
     * Code that reads a URL must use the constant from the group whose table it queries.
     */
    public static class ADSMExternalAppAuthDetails {
        public static final String TABLE                    = "ADSMExternalAppAuthDetails";
        
        /**
         * The application instance id.
         */
        public static final String APP_INSTANCE_ID          = "APP_INSTANCE_ID";
        /**
         * The authorization type.
         */
        public static final String AUTH_TYPE                = "AUTH_TYPE";
        
        /**
         * The authorization key. 
         */
        public static final String AUTH_KEY              = "AUTH_KEY";
        /**
         * The authorization value. 
         */
        public static final String AUTH_VALUE              = "AUTH_VALUE";
        /**
         * Where to add authorization.
         */
        public static final String ADD_AUTH_TO              = "ADD_AUTH_TO";
        /**
         * The authorization token. 
         */
        public static final String AUTH_TOKEN              = "AUTH_TOKEN";
        /**
         * The refresh token.
         */
        public static final String REFRESH_TOKEN                = "REFRESH_TOKEN";
        /**
         * The header prefix.
         */
        public static final String HEADER_PREFIX                = "HEADER_PREFIX";
        /**
         * The Grant type. 
         */
        public static final String GRANT_TYPE              = "GRANT_TYPE";
        /**
         * The callback URL. 
         */
        public static final String CALLBACK_URL              = "CALLBACK_URL";
        /**
         * The authorization URL. 
         */
        public static final String AUTH_URL              = "AUTH_URL";
        /**
         * The access token URL. 
         */
        public static final String ACCESS_TOKEN_URL              = "ACCESS_TOKEN_URL";
        /**
         * The scope. 
         */
        public static final String SCOPE              = "SCOPE";
        /**
         * The username. 
         */
        public static final String USERNAME              = "USERNAME";
        /**
         * The password. 
         */
        public static final String PASSWORD              = "PASSWORD";
        /**
         * The state. 
         */
        public static final String STATE              = "STATE";
        /**
         * The client id. 
         */
        public static final String CLIENT_ID              = "CLIENT_ID";
        
    }
    /**
     * Group for authentication header rows. It pairs APP_INSTANCE_ID with a UNIQUE_ID key.
     * UNIQUE_ID is the same string used in ADSMExternalAppsVsExtension and
     * ADSMExternalAppExtensionEnvVar. HEADER_VALUE equals ADSMWebhookHeaderDetails.HEADER_VALUE,
     * but the name key here is HEADER_NAME while the webhook group uses HEADER_KEY.
     */
    public static class ADSMExternalAppAuthHeaderDetail {
        public static final String TABLE                    = "ADSMExternalAppAuthHeaderDetail";
        
        /**
         * The application instance id.
         */
        public static final String APP_INSTANCE_ID          = "APP_INSTANCE_ID";
        /**
         * The unique id .
         */
        public static final String UNIQUE_ID                = "UNIQUE_ID";
        
        /**
         * The header name. 
         */
        public static final String HEADER_NAME              = "HEADER_NAME";
        /**
         * The header value. 
         */
        public static final String HEADER_VALUE              = "HEADER_VALUE";
    }
    /**
     * Group for webhooks. WEBHOOK_ID here is the same string as the WEBHOOK_ID in the header,
     * parameter and repeat-criteria groups below. METHOD is the only field key in this class whose
     * value is mixed case, "Method", so a lookup written as "METHOD" would not match under
     * case-sensitive comparison. DEPENDING_WEBHOOK_ID is a separate key from WEBHOOK_ID.
     */
    public static class ADSMWebHooks {
        public static final String TABLE                 = "ADSMWebHooks";
        
        /**
         * The unique ID of the webhook
         */
        public static final String WEBHOOK_ID            = "WEBHOOK_ID";
        /**
         * The external app id of the webhook.
         */
        public static final String APP_ID            = "APP_ID";
        /**
         * The webhook name.
         */
        public static final String WEBHOOK_NAME            = "WEBHOOK_NAME";
        /**
         * The description.
         */
        public static final String DESCRIPTION                 = "DESCRIPTION";
        /**
         * The URL of the webhook.
         */
        public static final String URL           = "URL";
        /**
         * The method.
         */
        public static final String METHOD               = "Method";
        /**
         * The message type.
         */
        public static final String MESSAGE_TYPE            = "MESSAGE_TYPE";
        /**
         * The message of the webhook.
         */
        public static final String MESSAGE                  = "MESSAGE";
        /**
         * The module of the webhook.
         */
        public static final String MODULE         = "MODULE";
        /**
         * Whether HIPAA consent is provided.
         */
        public static final String HIPAA_CONSENT_PROVIDED                 = "HIPAA_CONSENT_PROVIDED";
        /**
         * The webhook type.
         */
        public static final String WEBHOOK_TYPE         = "WEBHOOK_TYPE";
        /**
         * The depending webhook id.
         */
        public static final String DEPENDING_WEBHOOK_ID         = "DEPENDING_WEBHOOK_ID";
        
        /**
         * The time out.
         */
        public static final String TIME_OUT         = "TIME_OUT";
        
        /**
         * The is draft.
         */
        public static final String IS_DRAFT         = "IS_DRAFT";
        
        /**
         * These two keys have no doc comments but follow the same upper-case value form as the
         * other webhook field keys.
         */
        public static final String CUSTOM_DATA = "CUSTOM_DATA";
        
        public static final String RESPONSE_TYPE = "RESPONSE_TYPE";
    }
    
    /**
     * The TABLE value "ADSMWebHookHeaderDetails" has a capital H in WebHook, while the class name
     * is written ADSMWebhookHeaderDetails. Code that builds the table name should use TABLE rather
     * than the class name. HEADER_ID identifies each header row; WEBHOOK_ID carries the same
     * string as in ADSMWebHooks.
     */
    public static class ADSMWebhookHeaderDetails {
        public static final String TABLE                 = "ADSMWebHookHeaderDetails";
        
        /**
         * The unique ID of the header
         */
        public static final String HEADER_ID            = "HEADER_ID";
        /**
         * The webhook id to which header is added.
         */
        public static final String WEBHOOK_ID            = "WEBHOOK_ID";
        /**
         * The header key of the webhook.
         */
        public static final String HEADER_KEY            = "HEADER_KEY";
        /**
         * The header value.
         */
        public static final String HEADER_VALUE                 = "HEADER_VALUE";
    }
    
    /**
     * Here the TABLE value matches the class name exactly, with a lower-case h in Webhook, unlike
     * the header group above. PARAM_NAME is the same string as
     * ADSMExternalAppEndpointRepeatCriteria.PARAM_NAME, and WEBHOOK_ID again matches
     * ADSMWebHooks.WEBHOOK_ID.
     */
    public static class ADSMWebhookParamDetails {
        public static final String TABLE                 = "ADSMWebhookParamDetails";
        
        /**
         * Param id
         */
        public static final String PARAM_ID            = "PARAM_ID";
        /**
         * The webhook id to which pram is added.
         */
        public static final String WEBHOOK_ID            = "WEBHOOK_ID";
        /**
         * The name of the parameter.
         */
        public static final String PARAM_NAME            = "PARAM_NAME";
        /**
         * The value of the parameter.
         */
        public static final String PARAM_VALUE                 = "PARAM_VALUE";
    }
    
    /**
     * Group for repeat criteria. It holds both WEBHOOK_ID and CRITERIA_ID, and its CRITERIA_ID is
     * the same string as the one in ADSMExternalAppEndpointRepeatCriteriaDetails. INC_BY,
     * OPTION_TYPE and FIELD_TYPE appear only in this group.
     */
    public static class ADSMExternalAppEndpointRepeatCriteria {
        public static final String TABLE                 = "ADSMExternalAppEndpointRepeatCriteria";
        
        /**
         * The unique ID of the webhook
         */
        public static final String WEBHOOK_ID            = "WEBHOOK_ID";
        /**
         * Criteria Id.
         */
        public static final String CRITERIA_ID            = "CRITERIA_ID";
        /**
         * The param name.
         */
        public static final String PARAM_NAME            = "PARAM_NAME";
        /**
         * The increment value.
         */
        public static final String INC_BY                 = "INC_BY";
        /**
         * The option type.
         */
        public static final String OPTION_TYPE                 = "OPTION_TYPE";
        
        /**
         * field type.
         */
        public static final String FIELD_TYPE                 = "FIELD_TYPE";
    }
    
    /**
     * Group for criteria details. It shares CRITERIA_ID with the repeat-criteria group and adds
     * SUB_CRITERIA_ID, plus its own keys for ordering, level, match criteria, attribute and
     * component. None of these other keys appears in any other class in this file.
     */
    public static class ADSMExternalAppEndpointRepeatCriteriaDetails {
        public static final String TABLE                 = "ADSMExternalAppEndpointRepeatCriteriaDetails";
        
        /**
         * Criteria Id.
         */
        public static final String CRITERIA_ID            = "CRITERIA_ID";
        /**
         * The unique ID of the sub criteria id
         */
        public static final String SUB_CRITERIA_ID            = "SUB_CRITERIA_ID";
        
        /**
         * The column value.
         */
        public static final String COLUMN_VALUE            = "COLUMN_VALUE";
        /**
         * Process matching critera string.
         */
        public static final String PROCESS_MATCH_CRITERIA                 = "PROCESS_MATCH_CRITERIA";
        /**
         * The attribute id.
         */
        public static final String ATTRIB_ID                 = "ATTRIB_ID";
        /**
         * Processing order.
         */
        public static final String PROCESSING_ORDER                 = "PROCESSING_ORDER";
        
        /**
         * processing level.
         */
        public static final String PROCESSING_LEVEL                 = "PROCESSING_LEVEL";
        /**
         * The match criteria id.
         */
        public static final String MATCH_CRITERIA_ID                 = "MATCH_CRITERIA_ID";
        /**
         * The component id.
         */
        public static final String COMPONENT_ID                 = "COMPONENT_ID";
        
    }
    
    
    /**
     * Group for the mapping between applications and extensions. It carries both APP_UUID and
     * APP_ID. Its UNIQUE_ID and ENVIRONMENT_VARIABLE_ID strings are identical to those in
     * ADSMExternalAppExtensionEnvVar. APP_UUID here is "APP_UUID", which differs from the XML
     * attribute "AppUUID".
     */
    public static class ADSMExternalAppsVsExtension {
        public static final String TABLE                    = "ADSMExternalAppsVsExtension";
        
        /**
         * The extension UID.
         */
        public static final String EXTENSION_UID            = "EXTENSION_UID";
        /**
         * App uuid.
         */
        public static final String APP_UUID                 = "APP_UUID";
        /**
         * App Id.
         */
        public static final String APP_ID                   = "APP_ID";
        /**
         * The unique ID.
         */
        public static final String UNIQUE_ID                    = "UNIQUE_ID";
        /**
         * The environment variable id.
         */
        public static final String ENVIRONMENT_VARIABLE_ID              = "ENVIRONMENT_VARIABLE_ID";
    }
    /**
     * Group for extension environment variables. It shares UNIQUE_ID and ENVIRONMENT_VARIABLE_ID
     * with ADSMExternalAppsVsExtension. APP_EXTENSION_ID is its own key and is a different string
     * from ADSMExternalAppsVsExtension.EXTENSION_UID.
     */
    public static class ADSMExternalAppExtensionEnvVar {
        public static final String TABLE                    = "ADSMExternalAppExtensionEnvVar";
        
        /**
         * The unique ID.
         */
        public static final String UNIQUE_ID            = "UNIQUE_ID";
        /**
         * App extension Id.
         */
        public static final String APP_EXTENSION_ID                 = "APP_EXTENSION_ID";
        /**
         * Environment variable id.
         */
        public static final String ENVIRONMENT_VARIABLE_ID                   = "ENVIRONMENT_VARIABLE_ID";
        
    }
    
}
