package com.adventnet.sym.adsm.security.server.util;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the directory stores them and as technicians read them. The directory's times are
 * Windows file times: 100-nanosecond intervals since 1601-01-01 UTC (0 and 0x7FFFFFFFFFFFFFFF
 * mean "never"). A technician sees dates in the default format "MMM dd, yyyy hh:mm a", shifted by
 * his time zone bias when one is stored for him.
 */
public class DateTimeUtil
{
	/** Milliseconds between 1601-01-01 and 1970-01-01. */
	private static final long EPOCH_DIFF_MILLIS = 11644473600000L;
	private static final long NEVER = 0x7FFFFFFFFFFFFFFFL;
	private static final String DEFAULT_FORMAT = "MMM dd, yyyy hh:mm a";
	private static final String[] INPUT_FORMATS = new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "dd-MM-yyyy", "MMM dd, yyyy", "dd/MM/yyyy"};
	/** The password age a domain gets unless it sets its own. */
	private static final int DEFAULT_MAX_PASSWORD_AGE_DAYS = 42;

	// ---------------------------------------------------------------- conversions

	/** The file time of a time in milliseconds since 1970. */
	public static Long getFileTime(long millis)
	{
		return Long.valueOf((millis + EPOCH_DIFF_MILLIS) * 10000L);
	}

	public static long getFileTimeFromSystemTime(long millis)
	{
		return getFileTime(millis);
	}

	/** The file time of the last millisecond of the day of millis. */
	public static long getFileTimeFromSystemTimeEndOf(long millis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return getFileTime(cal.getTimeInMillis());
	}

	/** The time in milliseconds since 1970 of a file time. */
	public static long getSystemTimeFromFileTime(Long fileTime)
	{
		return fileTime / 10000L - EPOCH_DIFF_MILLIS;
	}

	public static long getSystemTime(Long fileTime)
	{
		return getSystemTimeFromFileTime(fileTime);
	}

	/** As getSystemTimeFromFileTime, with 0 (password never set) kept as 0. */
	public static Long getSystemTimeFromFileTimeForPwdLastSet(Long fileTime)
	{
		return fileTime == null || fileTime == 0L ? Long.valueOf(0L) : Long.valueOf(getSystemTimeFromFileTime(fileTime));
	}

	/** How long ago the password was set (pwdLastSet as a file time), in milliseconds. */
	public static long getTimeSincePwdLastSetInMillis(Long pwdLastSet)
	{
		return System.currentTimeMillis() - getSystemTimeFromFileTime(pwdLastSet);
	}

	/** The start of today, in milliseconds. */
	public static long getCurrentDateInMillis()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** The hour (0 to 24) of a date typed in one of the input formats, in milliseconds; 0 when it cannot be read. */
	public static long getSystemTimeFromDate(String date, int hour)
	{
		Date parsed = parse(date);
		if (parsed == null)
		{
			return 0L;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsed);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.HOUR_OF_DAY, hour);
		return cal.getTimeInMillis();
	}

	public static long getFileTimeFromDate(String date, int hour)
	{
		long millis = getSystemTimeFromDate(date, hour);
		return millis == 0L ? 0L : getFileTime(millis);
	}

	/** A typed date in milliseconds: its start, or with endOfDay its last millisecond. */
	public static Long getTimeMills(String date, boolean endOfDay)
	{
		long millis = getSystemTimeFromDate(date, endOfDay ? 24 : 0);
		return Long.valueOf(endOfDay && millis != 0L ? millis - 1 : millis);
	}

	// ---------------------------------------------------------------- display

	/** The date format of a technician. */
	public static DateFormat getDateFormat(Long loginId)
	{
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_FORMAT, Locale.ENGLISH);
		if (loginId != null)
		{
			int bias = HelpdeskUtil.getHDTTimeZoneBias(loginId);
			if (bias != 0)
			{
				java.util.TimeZone zone = new java.util.SimpleTimeZone(-bias * 60 * 1000, "TECHNICIAN");
				format.setTimeZone(zone);
			}
		}
		return format;
	}

	public static DateFormat getDateFormat(long loginId)
	{
		return getDateFormat(Long.valueOf(loginId));
	}

	public static String formatDate(Long millis, Long loginId)
	{
		return millis == null ? "-" : getDateFormat(loginId).format(new Date(millis));
	}

	public static String formatDate(long millis, Long loginId)
	{
		return formatDate(Long.valueOf(millis), loginId);
	}

	/** A time in the given pattern (the technician's format when the pattern is empty). */
	public static String formatDate(Long millis, Long loginId, String pattern)
	{
		if (millis == null)
		{
			return "-";
		}
		DateFormat format = pattern == null || pattern.isEmpty() ? getDateFormat(loginId) : new SimpleDateFormat(pattern, Locale.ENGLISH);
		return format.format(new Date(millis));
	}

	/** A file time as the technician reads it; "-" for 0 or never. */
	public static String getDateFromFileTime(Long fileTime, Long loginId)
	{
		return getDateFromFileTime(fileTime, loginId, null);
	}

	public static String getDateFromFileTime(long fileTime, Long loginId)
	{
		return getDateFromFileTime(Long.valueOf(fileTime), loginId, null);
	}

	public static String getDateFromFileTime(Long fileTime, Long loginId, String pattern)
	{
		if (fileTime == null || fileTime == 0L || fileTime == NEVER)
		{
			return "-";
		}
		return formatDate(getSystemTimeFromFileTime(fileTime), loginId, pattern);
	}

	/** accountExpires as the technician reads it: "Never" for 0 or never. */
	public static String getAccountExpiresDateFromFileTime(Long fileTime, AdventNetResourceBundle rb, Long loginId)
	{
		return getAccountExpiresDateFromFileTime(fileTime, rb, loginId, null);
	}

	public static String getAccountExpiresDateFromFileTime(long fileTime, AdventNetResourceBundle rb, Long loginId)
	{
		return getAccountExpiresDateFromFileTime(Long.valueOf(fileTime), rb, loginId, null);
	}

	public static String getAccountExpiresDateFromFileTime(Long fileTime, AdventNetResourceBundle rb, Long loginId, String pattern)
	{
		if (fileTime == null || fileTime == 0L || fileTime == NEVER)
		{
			return rb != null ? rb.getString("admp.reports.ts_reports.customized_column_values.never") : "Never";
		}
		return getDateFromFileTime(fileTime, loginId, pattern);
	}

	/** The days passed since a file time (e.g. the last logon); 0 for a time in the future. */
	public static long getNoOfDays(Long fileTime)
	{
		long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getSystemTimeFromFileTime(fileTime));
		return Math.max(0L, days);
	}

	/** The days since the password was set (pwdLastSet as a file time, in text); "-" when never set. */
	public static String getDaysSincePasswordSet(String pwdLastSet)
	{
		Long fileTime = toLong(pwdLastSet);
		if (fileTime == null || fileTime == 0L || fileTime == NEVER)
		{
			return "-";
		}
		return String.valueOf(getNoOfDays(fileTime));
	}

	public static String getDaysSincePasswordSetForAudi(String pwdLastSet)
	{
		return getDaysSincePasswordSet(pwdLastSet);
	}

	/**
	 * The days until the password expires (pwdLastSet as a file time, in text) with the default
	 * password age; "-" when never set, and the "never" text when it never expires.
	 */
	public static String getDaysToExpire(String pwdLastSet, AdventNetResourceBundle rb)
	{
		Long fileTime = toLong(pwdLastSet);
		if (fileTime == null || fileTime == 0L)
		{
			return "-";
		}
		if (fileTime == NEVER)
		{
			return rb != null ? rb.getString("admp.reports.ts_reports.customized_column_values.never") : "Never";
		}
		long expiry = getSystemTimeFromFileTime(fileTime) + TimeUnit.DAYS.toMillis(DEFAULT_MAX_PASSWORD_AGE_DAYS);
		return String.valueOf(Math.max(0L, TimeUnit.MILLISECONDS.toDays(expiry - System.currentTimeMillis())));
	}

	/** Whether userFlags holds "user cannot change password" (0x40), as the audit's true / false key. */
	public static String getCantChangePwdForAudit(String userFlags)
	{
		Long flags = toLong(userFlags);
		boolean cantChange = flags != null && (flags & 0x40L) != 0;
		return cantChange ? "admp.reports.common.reportresulttxt.cant_change_password_true" : "admp.reports.common.reportresulttxt.cant_change_password_false";
	}

	/** A regular expression that a date in the pattern (dd, MM, yyyy, HH, mm, ...) matches. */
	public static String regexConstructor(String pattern)
	{
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			int j = i;
			while (j < pattern.length() && pattern.charAt(j) == c)
			{
				j++;
			}
			int count = j - i;
			if (Character.isLetter(c))
			{
				regex.append(c == 'M' && count >= 3 ? "[A-Za-z]+" : c == 'a' ? "(AM|PM|am|pm)" : "\\d{1," + count + "}");
			}
			else
			{
				for (int k = 0; k < count; k++)
				{
					regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
				}
			}
			i = j;
		}
		return regex.toString();
	}

	private static Date parse(String date)
	{
		if (date == null)
		{
			return null;
		}
		for (String pattern : INPUT_FORMATS)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
				format.setLenient(false);
				return format.parse(date.trim());
			}
			catch (ParseException e)
			{
				// the next format may fit
			}
		}
		return null;
	}

	private static Long toLong(String value)
	{
		try
		{
			return value == null ? null : Long.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
