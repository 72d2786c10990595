/*
 * Stand-in for the vendor's security filter library: the access record of one key (a throttles rule
 * applied to one client), whose counts are shared with the other servers through the Redis cache.
 * Subclasses decide how the windows are counted and when the key is locked.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DbCacheAccessInfo {

	protected final String throttlesKey;
	protected final ThrottlesRule throttlesRule;
	protected final CacheConfiguration cacheConfiguration;
	protected int throttleCreditScore = 1;
	protected AccessInfoLock lock;
	/** the access count of each throttle's current window, by throttle duration, in the rule's order */
	protected final Map<Long, Integer> throttleDurationVsAccessCount = new LinkedHashMap<Long, Integer>();

	DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		this.throttlesKey = throttlesKey;
		this.throttlesRule = throttlesRule;
		this.cacheConfiguration = cacheConfiguration;
	}

	/** Counts an access of the given weight; returns the lock when the key is locked, else null. */
	public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);

	public abstract void unLock();

	protected abstract Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock);

	public abstract int getAccessCount(long throttleDuration);

	public abstract AccessInfoLock getLock();

	protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);

	protected abstract boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock);

	protected abstract boolean isLocked();

	/** The cache key of one throttle of this access record: the record's key and the throttle's duration. */
	protected String constructThrottleUniqueKey(ThrottleRule throttleRule) {
		return throttlesKey + "_" + throttleRule.getDuration();
	}
}
