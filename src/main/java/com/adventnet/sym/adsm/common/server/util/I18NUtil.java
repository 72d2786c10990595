package com.adventnet.sym.adsm.common.server.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The locale a user's texts are shown in. No language is stored per technician here, so a
 * technician's locale is the browser's, and without a request the product's (US English).
 */
public class I18NUtil {

	/** The locale of a technician who logs in through this request: the browser's. */
	public static Locale getClientLocale(Long loginId, HttpServletRequest request) {
		return request.getLocale() == null ? Locale.US : request.getLocale();
	}

	/** The session's USER_LOCALE, else the browser's. */
	public static Locale getDefaultLocale(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("USER_LOCALE") instanceof Locale) {
			return (Locale) session.getAttribute("USER_LOCALE");
		}
		return request.getLocale() == null ? Locale.US : request.getLocale();
	}

	/** The locale of a technician outside a request (scheduled exports, ...). */
	public static Locale getDefaultLocale(Long loginId) {
		return Locale.US;
	}
}
