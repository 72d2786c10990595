package com.adventnet.iam.security;

public class LiveWindowAccessInfoLock extends AccessInfoLock {
    /**
     * Creates a lock for the violated throttles rule, the violated throttle and
     * the time of violation.
     *
     * @param violatedThrottlesRule
     * @param violatedThrottle
     * @param violatedTimeInMillis
     */
    public LiveWindowAccessInfoLock(ThrottlesRule violatedThrottlesRule, ThrottleRule violatedThrottle,
            long violatedTimeInMillis) {
        super(violatedThrottlesRule, violatedThrottle, violatedTimeInMillis);
    }
}
