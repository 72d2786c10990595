/*
 * Logical table and column names for the peer group ML tables, grouped as one nested class per
 * table. Each class holds a TABLE name and its column names as string constants whose values match
 * the field names exactly.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

/**
 * The logical table names and column names for the ML tables that are used for the Peer group feature
 */
public class TableConstant {

    /**
     * MODEL_ID recurs as a column name here and in ADMPDomainModelMapping, ADSMPeerModels and
     * ADSMFeatures, while DOMAIN_NAME appears only here and in ADMPDomainModelMapping.
     */
    public static final class ADMPPeerFeatureList {
        public static final String TABLE = "ADMPPeerFeatureList";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String FEATURE_NAME = "FEATURE_NAME";
        public static final String FEATURE_WEIGHT = "FEATURE_WEIGHT";
        public static final String OBJECT_TABLE = "OBJECT_TABLE";
    }

    /**
     * Three of these columns are named as times and IS_FEATURE_PRESENT as a flag, but the
     * constants carry names only, not column types.
     */
    public static final class ADMPDomainModelMapping {
        public static final String TABLE = "ADMPDomainModelMapping";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String FIRST_INVOKE_TIME = "FIRST_INVOKE_TIME";
        public static final String LAST_TRAIN_TIME = "LAST_TRAIN_TIME";
        public static final String LAST_FEATURE_UPDATE_TIME = "LAST_FEATURE_UPDATE_TIME";
        public static final String IS_FEATURE_PRESENT = "IS_FEATURE_PRESENT";
    }

    public static final class ADSMPeerModels {
        public static final String TABLE = "ADSMPeerModels";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String MODEL_NAME = "MODEL_NAME";
        public static final String OBJECT_ID = "OBJECT_ID";
    }

    public static final class ADSMFeatures {
        public static final String TABLE = "ADSMFeatures";
        public static final String FEATURE_ID = "FEATURE_ID";
        public static final String FEATURE_NAME = "FEATURE_NAME";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String IS_EXCLUDED_FIELD = "IS_EXCLUDED_FIELD";
    }

    /**
     * Shares the UNIQUE_ID column name with ADMPDomainModelMapping and ADSMAccessInsightsDetails.
     * Changing a value here changes which column is named wherever the constant is used, so each
     * value must stay equal to the column's logical name.
     */
    public static final class ReqMonitorAccessSuggestion {
        public static final String TABLE = "ReqMonitorAccessSuggestion";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
        public static final String TASK_RESULT_DETAILS_ID = "TASK_RESULT_DETAILS_ID";
        public static final String RECOMMENDED_ACTION = "RECOMMENDED_ACTION";
        public static final String RECOMMENDED_SUMMARY = "RECOMMENDED_SUMMARY";
    }

    public static final class ADSMAccessInsightsDetails {
        public static final String TABLE = "ADSMAccessInsightsDetails";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String IDENTITY_ID = "IDENTITY_ID";
        public static final String LOGIN_ID = "LOGIN_ID";
        public static final String ACCESS_DETAILS = "ACCESS_DETAILS";
        public static final String GENERATED_AT = "GENERATED_AT";
    }
}
