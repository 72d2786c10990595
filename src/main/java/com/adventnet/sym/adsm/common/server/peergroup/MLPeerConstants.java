/*
 * Fixed values for the peer group feature: a suggestion key, a system parameter name, two
 * intervals in milliseconds, cluster and threshold factors, two percentage-style thresholds, and
 * four eight-entry lists that describe the same attributes by position.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import java.util.Arrays;
import java.util.List;

/**
 * Constants for the Peer group feature
 */
public class MLPeerConstants {

    public static final String USER_GRP_MEMBERSHIP_SUGGESTION = "USER_GRP_MEMBERSHIP_SUGGESTION";
    public static final String ML_SYSTEM_PARAM = "ML_PEER_TASK_ENABLED";

    /**
     * One day is 86400000 ms, and the L suffix makes the product long. This matters for the 30-day
     * value: 86400000 * 30 = 2,592,000,000, which exceeds int range and would overflow without it.
     */
    public static final Long SYNC_CHECK_INTERVAL = 86400000 * 4L; // 4 days
    public static final Long FEATURE_UPDATE_INTERVAL = 86400000 * 30L; // 30 days

    public static final Integer TOP_N_CLUSTERS = 5;
    public static final Integer STRICT_THRESHOLD_SEVERITY_FACTOR = 1;
    public static final Integer LENIENT_THRESHOLD_FACTOR = 4;

    public static final Double APPROVE_SIMILAR_THRESHOLD = 60.0;
    public static final Double REVOKE_SIMILAR_THRESHOLD = 50.0;

    /**
     * These names line up by position with ALL_FEATURE_LDAP_NAMES, for example CITY with l and
     * COUNTRY with co.
     */
    public static final List<String> ALL_FEATURE_LIST = Arrays.asList(
            "MANAGER_DN", "CITY", "COUNTRY", "COMPANY", "OFFICE", "DEPARTMENT", "TITLE", "OU_DN_NAME"
    );

    public static final List<String> ALL_FEATURE_LDAP_NAMES = Arrays.asList(
            "manager", "l", "co", "company", "physicalDeliveryOfficeName", "department", "title", "OUName"
    );

    public static final List<Long> USER_CREATION_FIELD_IDS_FOR_FEATURE = Arrays.asList(
            2031L, 2034L, 2037L, 2030L,
            2010L, 2029L, 2028L, 2014L
    );

    /**
     * Each id here is its creation counterpart plus 500 at the same position, for example 2031 and
     * 2531.
     */
    public static final List<Long> USER_MODIFICATION_FIELD_IDS_FOR_FEATURE = Arrays.asList(
            2531L, 2534L, 2537L, 2530L,
            2510L, 2529L, 2528L, 2514L
    );
}
