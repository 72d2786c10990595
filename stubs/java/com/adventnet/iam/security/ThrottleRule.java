/*
 * Stand-in for the vendor's security filter library: one throttle of a throttles rule, "at most
 * threshold accesses in duration". The duration is written as a number with an optional unit:
 * ms, s, m, h or d (milliseconds when none is given).
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public abstract class ThrottleRule {

	public enum LockType {
		/** accesses beyond the threshold are refused until the window passes */
		REJECT
	}

	protected long duration;
	protected int threshold;

	ThrottleRule(Element throttleEle) {
		this(throttleEle.getAttribute("duration"), SecurityUtil.isValid(throttleEle.getAttribute("threshold"))
				? Integer.parseInt(throttleEle.getAttribute("threshold").trim()) : -1);
	}

	ThrottleRule(String duration, int threshold) {
		this.duration = parseDuration(duration);
		this.threshold = threshold;
		validateConfiguration();
	}

	protected abstract void validateConfiguration() throws RuntimeException;

	public abstract ThrottlesRule.Windows getWindow();

	public abstract LockType getLockType();

	public long getDuration() {
		return duration;
	}

	public int getThreshold() {
		return threshold;
	}

	static long parseDuration(String duration) {
		if (!SecurityUtil.isValid(duration)) {
			throw new RuntimeException("The configuration 'duration' is mandatory for a throttle.");
		}
		String value = duration.trim().toLowerCase();
		long unit = 1;
		String number = value;
		if (value.endsWith("ms")) {
			number = value.substring(0, value.length() - 2);
		} else if (value.endsWith("s")) {
			unit = 1000L;
		} else if (value.endsWith("m")) {
			unit = 60 * 1000L;
		} else if (value.endsWith("h")) {
			unit = 60 * 60 * 1000L;
		} else if (value.endsWith("d")) {
			unit = 24 * 60 * 60 * 1000L;
		}
		if (unit != 1) {
			number = value.substring(0, value.length() - 1);
		}
		try {
			return Long.parseLong(number.trim()) * unit;
		} catch (NumberFormatException e) {
			throw new RuntimeException("Invalid throttle duration '" + duration + "'");
		}
	}
}
