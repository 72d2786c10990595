/*
 * Stand-in for the vendor's security filter library: a time window [start, end) with the number of
 * accesses counted in it.
 */
package com.zoho.security.dos;

public class TimeFrame {

	private final long startTime;
	private final long endTime;
	protected int accessCount;

	public TimeFrame(long startTime, long endTime, int accessCount) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.accessCount = accessCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(int accessCount) {
		this.accessCount = accessCount;
	}

	public int incrementAndGetAccessCount(int delta) {
		accessCount += delta;
		return accessCount;
	}

	public boolean isTimeInRange(long timeInMillis) {
		return timeInMillis >= startTime && timeInMillis < endTime;
	}
}
