/*
 * Stand-in for the vendor's task engine: builds the Calendar row of a schedule (see
 * schema/10-taskengine.sql) from a repeat frequency, a start date and a time of day, and formats
 * dates and times for the summaries the product stores beside its schedules.
 */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

public class CalendarRowConfig {

	private String scheduleType = "None";
	private int timeOfDay;
	private Integer startDay;
	private Integer startMonth;
	private Integer startYear;

	/** None (once), Daily, Weekly or Monthly. */
	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public void setExecutionTime(int hours, int minutes, int seconds) {
		this.timeOfDay = hours * 3600 + minutes * 60 + seconds;
	}

	/** The month counts from 0, as java.util.Calendar.MONTH does. */
	public void setStartDate(int day, int month, int year) {
		this.startDay = day;
		this.startMonth = month;
		this.startYear = year;
	}

	public Row toCalendarRow() {
		Row row = new Row("Calendar");
		row.set("REPEAT_FREQUENCY", scheduleType);
		row.set("TIME_OF_DAY", Integer.valueOf(timeOfDay));
		row.set("START_DAY", startDay);
		row.set("START_MONTH", startMonth);
		row.set("START_YEAR", startYear);
		return row;
	}

	/** A date; the month counts from 0. Written as yyyy/MM/dd. */
	public static class Date1 {
		private final int day;
		private final int month;
		private final int year;

		public Date1(int day, int month, int year) {
			this.day = day;
			this.month = month;
			this.year = year;
		}

		public String toString() {
			return String.format("%04d/%02d/%02d", year, month + 1, day);
		}
	}

	/** A time of day. Written as HH:mm:ss. */
	public static class Time1 {
		private final int seconds;

		public Time1(int hours, int minutes, int seconds) {
			this.seconds = hours * 3600 + minutes * 60 + seconds;
		}

		/** An amount of time since midnight in the given unit: Hours, Minutes or Seconds. */
		public Time1(int amount, String unit) {
			if ("Hours".equalsIgnoreCase(unit)) {
				this.seconds = amount * 3600;
			} else if ("Minutes".equalsIgnoreCase(unit)) {
				this.seconds = amount * 60;
			} else if ("Seconds".equalsIgnoreCase(unit)) {
				this.seconds = amount;
			} else {
				throw new IllegalArgumentException("Unknown unit of time: " + unit);
			}
		}

		public String toString() {
			return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
	}
}
