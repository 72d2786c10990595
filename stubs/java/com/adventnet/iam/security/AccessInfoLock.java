/*
 * Stand-in for the vendor's security filter library: the lock put on an access key when one of its
 * throttles is exceeded.
 */
package com.adventnet.iam.security;

public class AccessInfoLock {

	protected final ThrottlesRule violatedThrottlesRule;
	protected final ThrottleRule violatedThrottle;
	protected final long violatedTimeInMillis;

	public AccessInfoLock(ThrottlesRule violatedThrottlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis) {
		this.violatedThrottlesRule = violatedThrottlesRule;
		this.violatedThrottle = violatedThrottle;
		this.violatedTimeInMillis = violatedTimeInMillis;
	}

	public ThrottlesRule.Windows getViolatedThrottleWindow() {
		return violatedThrottle.getWindow();
	}
}
