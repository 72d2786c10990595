package com.adventnet.sym.adsm.common.server.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Hands out the product's message bundles. Each AdventNetResourceBundle reads its files under
 * server.dir/resources once, so one bundle is kept per locale (and one English bundle for callers
 * that name no locale). A request's locale is the session's USER_LOCALE, set at logon, or else the
 * browser's.
 */
public class ResourceBundleMgr
{
	private static final Logger LOGGER = Logger.getLogger(ResourceBundleMgr.class.getName());
	private static ResourceBundleMgr resourceBundleMgr = null;

	private AdventNetResourceBundle defaultBundle = null;
	private final Map<Locale, AdventNetResourceBundle> localeVsBundle = new ConcurrentHashMap<Locale, AdventNetResourceBundle>();

	private ResourceBundleMgr()
	{
	}

	public static synchronized ResourceBundleMgr getInstance()
	{
		if (resourceBundleMgr == null)
		{
			resourceBundleMgr = new ResourceBundleMgr();
		}
		return resourceBundleMgr;
	}

	/** The English bundle. */
	public synchronized AdventNetResourceBundle getBundle()
	{
		if (defaultBundle == null)
		{
			LOGGER.fine("Loading the default resource bundle");
			defaultBundle = new AdventNetResourceBundle();
		}
		return defaultBundle;
	}

	/** The bundle for a locale; the English bundle for a null locale. */
	public AdventNetResourceBundle getBundle(Locale locale)
	{
		if (locale == null)
		{
			return getBundle();
		}
		AdventNetResourceBundle rb = localeVsBundle.get(locale);
		if (rb == null)
		{
			rb = new AdventNetResourceBundle(locale);
			rb.setLocale(locale);
			localeVsBundle.put(locale, rb);
		}
		return rb;
	}

	/** The same bundle as getBundle(Locale). */
	public AdventNetResourceBundle getResourceBundle(Locale locale)
	{
		return getBundle(locale);
	}

	/** The bundle for the request's user: the session's USER_LOCALE, else the browser's locale. */
	public AdventNetResourceBundle getBundle(HttpServletRequest request)
	{
		if (request == null)
		{
			return getBundle();
		}
		Locale locale = null;
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("USER_LOCALE") instanceof Locale)
		{
			locale = (Locale) session.getAttribute("USER_LOCALE");
		}
		if (locale == null)
		{
			locale = request.getLocale();
		}
		return getBundle(locale);
	}

	/**
	 * The bundle for a technician. No language is stored per technician here, so every login gets
	 * the English bundle.
	 */
	public AdventNetResourceBundle getBundle(Long loginId)
	{
		return getBundle();
	}
}
