/*
 * Stand-in for the vendor's security filter library: a throttle counted in fixed windows that start
 * at multiples of its duration.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class FixedWindowThrottleRule extends ThrottleRule {

	FixedWindowThrottleRule(Element throttleEle) throws RuntimeException {
		super(throttleEle);
	}

	public FixedWindowThrottleRule(String duration, int threshold) throws RuntimeException {
		super(duration, threshold);
	}

	@Override
	protected void validateConfiguration() throws RuntimeException {
		if (this.duration < 1) {
			throw new RuntimeException("The configuration 'duration' must be > 0 for a FIXED window throttle.");
		}
	}

	@Override
	public ThrottlesRule.Windows getWindow() {
		return ThrottlesRule.Windows.FIXED;
	}

	@Override
	public ThrottleRule.LockType getLockType() {
		return ThrottleRule.LockType.REJECT;
	}
}
