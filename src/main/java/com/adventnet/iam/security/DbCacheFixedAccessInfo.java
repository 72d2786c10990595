/*
 * Counts accesses for one throttle key in fixed, duration-aligned time windows, keeping one window
 * per throttle rule, and decides whether the access must be locked. tryLock is the entry point. If
 * a lock is held, it returns that lock until the time leaves the violated window. Otherwise it
 * runs lockAccessWhenViolatesThreshold, which walks the rule map, gets or rebuilds each rule's
 * FixedTimeFrame and counts the access. The frame array, the precomputed unique-key list and the
 * loops all share one index per rule, so they rely on the rule map iterating in a stable order.
 * tryLock then extends the instance's expiry to the latest window end.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DbCacheFixedAccessInfo extends DbCacheAccessInfo {

	/**
	 * Static cache of instances keyed by String, shared across the whole process; one of its
	 * constructor settings is a one-hour duration.
	 */
	public static final LRUCacheMap<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = new LRUCacheMap<String, DbCacheFixedAccessInfo>(
			1000000, 100000, 1, TimeUnit.HOURS);

	/**
	 * Holds one window per rule at the rule's iteration index; slots start null and getTimeFrame
	 * fills them on first use.
	 */
	protected final FixedTimeFrame[] throttleTimeFrameArray;

	/**
	 * Fixed at construction from the rule count, e.g. 3 rules give 12 + 32 * 3 = 108.
	 */
	protected final int weight;

	/**
	 * Used only when the explicit Redis values below are -1: the interval becomes duration /
	 * redisTimeFactor (60000 / 10 = 6000 ms) and the count limit becomes threshold /
	 * redisCountFactor.
	 */
	protected int redisCountFactor = 10;
	protected int redisTimeFactor = 10;
	protected long redisCountLimit = -1;
	protected long redisTimeIntervalInMillis = -1;
	protected int initialThresholdPercent = 50;
	protected int secondaryThresholdPercent = 80;
	/**
	 * -1 means no window end has been recorded yet; after that the value only moves forward.
	 */
	protected long expireUnixTimeInMillis = -1;

	/**
	 * This list will hold all the throttle unique keys, that are used to prevent
	 * constructing the keys for each and every access, just once while creating the
	 * instance of this class
	 */
	protected List<String> throttleUniquekeyList = null;

	protected String key;

	DbCacheFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule,
			CacheConfiguration cacheConfiguration) {
		super(throttlesKey, throttlesRule, cacheConfiguration);
		throttleTimeFrameArray = new FixedTimeFrame[this.throttlesRule
				.getThrottleRuleMap().size()];
		weight = 12 + 32 * throttleTimeFrameArray.length;
		// Keys are built once, in rule-map order, so entry i matches throttleTimeFrameArray[i].
		throttleUniquekeyList = constrcutAndGetKeys();
		key = throttlesRule.getKey();

	}

	@Override
	public synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis,
			int throttleCreditScore) {
		// Stored on the instance because both the counting loop and updateAccess increment by this
		// score, not by one.
		this.throttleCreditScore = throttleCreditScore;
		if (isLocked()) {
			// A held lock is returned unchanged, without counting, until the current time leaves
			// the violated window; after that it is cleared and counting resumes.
			if (isLockReleasedNow(currentAccessTimeInMillis) == false) {
				return lock;
			}
			else {
				unLock();
			}
		}
		// Null when no rule's count went over its threshold.
		AccessInfoLock lock = lockAccessWhenViolatesThreshold(
				currentAccessTimeInMillis);
		this.lock = lock;

		setAccessInfoExpireTime(currentAccessTimeInMillis);

		return lock;

	}

	@Override
	public void unLock() {
		this.lock = null;
	}

	@Override
	protected Map<String, String> fetchInfoFromRedis(
			long currentAccessTimeInMillis, boolean validateAndLock) {
		return null;
	}

	@Override
	public int getAccessCount(long throttleDuration) {
		Integer accessCount = throttleDurationVsAccessCount
				.get(throttleDuration);
		return accessCount != null ? accessCount : 0;
	}

	@Override
	public AccessInfoLock getLock() {
		return lock;
	}

	private List<String> constrcutAndGetKeys() {
		List<String> keys = new ArrayList<>();
		for (ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap()
				.values()) {
			keys.add(constructThrottleUniqueKey(throttleRule));
		}
		return keys;
	}

	@Override
	protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {

	}

	@Override
	protected boolean isLockPeriodExpired(long currentAccessTimeInMillis,
			AccessInfoLock lock) {
		// The cast holds for locks built by lock(); a lock is released as soon as the time falls
		// outside the window that was exceeded.
		return !((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame()
				.isTimeInRange(currentAccessTimeInMillis);
	}

	protected boolean isLockReleasedNow(long currentAccessTimeInMillis) {
		if (isLockPeriodExpired(currentAccessTimeInMillis, lock) == false) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isLocked() {
		return lock != null;
	}

	private AccessInfoLock lock(ThrottleRule violatedThrottle,
			long violatedTimeInMillis, TimeFrame violatedTimeFrame) {
		return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle,
				violatedTimeInMillis, violatedTimeFrame);
	}

	protected AccessInfoLock lockAccessWhenViolatesThreshold(
			long currentAccessTimeInMillis) {
		AccessInfoLock lock = null;
		int throttleRuleIndex = -1;
		for (ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap()
				.values()) {
			// Incremented before use, so the first rule gets index 0.
			throttleRuleIndex++;
			String throttleUniqueKey = throttleUniquekeyList
					.get(throttleRuleIndex);
			// Getting or creating the new timeFrame for the provided
			// throttleRule
			FixedTimeFrame throttleTimeFrame = getTimeFrame(throttleRule,
					throttleUniqueKey, throttleRuleIndex,
					currentAccessTimeInMillis);
			// the access is counted only while this access info holds no lock
			if (!isLocked()) {
				throttleTimeFrame.increment(currentAccessTimeInMillis,
						throttleCreditScore);
				if (throttleTimeFrame.getAccessCount() > throttleRule
						.getThreshold()) {
					// If more than one rule is exceeded, the last one in iteration order supplies
					// the returned lock.
					lock = lock(throttleRule, currentAccessTimeInMillis,
							new TimeFrame(throttleTimeFrame.getStartTime(),
									throttleTimeFrame.getEndTime(),
									throttleTimeFrame.getAccessCount()));
				}
			}
			// The count is recorded for every rule, even when no increment happened.
			throttleDurationVsAccessCount.put(throttleRule.getDuration(),
					throttleTimeFrame.getAccessCount());
		}
		return lock;
	}

	private FixedTimeFrame getTimeFrame(ThrottleRule throttleRule,
			String throttleUniqueKey, int throttleRuleIndex,
			long currentAccessTimeInMillis) {
		FixedTimeFrame throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex];
		// A frame whose window has passed is replaced, so counts restart at each new window.
		if ((throttleTimeFrame == null)
				|| (throttleTimeFrame.isTimeInRange(
						currentAccessTimeInMillis) == false)) {
			throttleTimeFrameArray[throttleRuleIndex] = throttleTimeFrame = createTimeFrame(
					throttleRule, currentAccessTimeInMillis,
					throttleUniqueKey);
		}
		return throttleTimeFrame;
	}

	protected FixedTimeFrame createTimeFrame(ThrottleRule throttleRule,
			long currentAccessTimeInMillis, String throttleUniqueKey) {
		// Aligns the window to a multiple of the duration, e.g. time 125000 with duration 60000
		// gives the window 120000 to 180000.
		long windowStartTimeInMillis = currentAccessTimeInMillis
				- currentAccessTimeInMillis % throttleRule.getDuration();
		long ruleRedisTimeIntervalInMillis = redisTimeIntervalInMillis;
		if (ruleRedisTimeIntervalInMillis == -1) {
			ruleRedisTimeIntervalInMillis = throttleRule.getDuration()
					/ redisTimeFactor;
		}
		long ruleRedisCountLimit = redisCountLimit;
		if (ruleRedisCountLimit == -1) {
			// Integer division, so a threshold below the factor gives a limit of 0.
			ruleRedisCountLimit = throttleRule.getThreshold() / redisCountFactor;
		}

		// The window start is appended so each window gets its own Redis key.
		String redisThrottleKey = throttleUniqueKey + "_"
				+ windowStartTimeInMillis;
		FixedTimeFrame timeFrame = new FixedTimeFrame(windowStartTimeInMillis,
				windowStartTimeInMillis + throttleRule.getDuration(),
				throttleRule, initialThresholdPercent,
				secondaryThresholdPercent, ruleRedisCountLimit,
				ruleRedisTimeIntervalInMillis, redisThrottleKey, cacheConfiguration);
		timeFrame.setExpireTime(currentAccessTimeInMillis);
		return timeFrame;
	}

	protected void updateAccess(long currentAccessTimeInMillis) {
		int throttleTimeFrameIndex = 0;
		// Pairs the i-th map entry with the i-th frame, so it depends on the map iterating in rule
		// order and on every frame already existing.
		for (Map.Entry<Long, Integer> entry : throttleDurationVsAccessCount
				.entrySet()) {
			int accessCount = throttleTimeFrameArray[throttleTimeFrameIndex++]
					.incrementAndGetAccessCount(throttleCreditScore);
			throttleDurationVsAccessCount.put(entry.getKey(), accessCount);
		}

	}

	protected void setAccessInfoExpireTime(long currentAccessTimeInMillis) {
		// Needs every slot filled, which the counting loop guarantees before tryLock calls this.
		for (int i = 0; i < throttlesRule.getThrottleRuleMap().size(); i++) {
			long expireTime = throttleTimeFrameArray[i].getEndTime();
			if (expireTime > expireUnixTimeInMillis) {
				expireUnixTimeInMillis = expireTime;
			}
		}
	}

	public boolean isExpired(long accessTimeInSec) {
		// The argument is compared directly with a millisecond value, so callers must pass the
		// same unit; -1 means never expired.
		if ((expireUnixTimeInMillis != -1)
				&& (accessTimeInSec > expireUnixTimeInMillis)) {
			return true;
		}
		else {
			return false;
		}
	}

	public long getWeight() {
		return weight;
	}

	/**
	 * A value of -1 for the interval or limit keeps the factor-based derivation; changes apply
	 * only to windows created afterwards.
	 */
	protected void setRedisTimeAndCountValues(long timeInterval,
			long countLimit, int timeFactor, int countFactor) {
		this.redisTimeIntervalInMillis = timeInterval;
		this.redisCountLimit = countLimit;
		this.redisTimeFactor = timeFactor;
		this.redisCountFactor = countFactor;
	}

	/**
	 * Passed to each FixedTimeFrame created after this call; existing windows keep their earlier
	 * percentages.
	 */
	protected void setRedisUpdateThresholdPercent(int initialPercent,
			int secondaryPercent) {
		this.initialThresholdPercent = initialPercent;
		this.secondaryThresholdPercent = secondaryPercent;
	}

}
