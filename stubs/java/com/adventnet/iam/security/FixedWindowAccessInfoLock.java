/*
 * Stand-in for the vendor's security filter library: a lock that lasts as long as the fixed window in
 * which the throttle was exceeded.
 */
package com.adventnet.iam.security;

import com.zoho.security.dos.TimeFrame;

public class FixedWindowAccessInfoLock extends AccessInfoLock {

	private final TimeFrame violatedTimeFrame;

	public FixedWindowAccessInfoLock(ThrottlesRule violatedThrottlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis,
			TimeFrame violatedTimeFrame) {
		super(violatedThrottlesRule, violatedThrottle, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
	}

	public TimeFrame getViolatedTimeFrame() {
		return violatedTimeFrame;
	}
}
