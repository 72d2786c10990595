package com.adventnet.sym.adsm.common.server;

import java.util.Locale;

/**
 * The locale of the work the current thread does for a login (a scheduled task sets the locale of
 * the automation's creator).
 */
public class LocaleThreadLocal {

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

	public static void set(Locale locale) {
		LOCALE.set(locale);
	}
}
