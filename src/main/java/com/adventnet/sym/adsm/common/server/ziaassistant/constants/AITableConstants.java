/*
 * Holds string names for one table and its columns, so queries can refer to them by constant. The
 * Java names differ from the stored names in places: AI_RESPONSE is CONFIG_JSON.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.constants;

public class AITableConstants {

    /**
     * ADSMAIActionDetails table columns constants
     */
    public static final class ADSMAIActionDetails{
        public static final String TABLE_NAME = "AIActionConfigDetails";
        public static final String AI_ACTION_ID = "AI_ACTION_ID";
        public static final String SESSION_ID = "SESSION_ID";
        public static final String ACTION_TYPE = "ACTION_TYPE";
        public static final String USER_QUERY = "USER_QUERY_DETAILS";
        public static final String AI_RESPONSE = "CONFIG_JSON";
    }
}
