/*
 * Stand-in for the vendor framework's message access: the one bundle of the framework's English
 * messages.
 */
package com.manageengine.ads.fw.common.i18n;

public class I18N {

	private static I18N instance = null;
	private ADSResourceBundle bundle = null;

	public static synchronized I18N getInstance() {
		if (instance == null) {
			instance = new I18N();
		}
		return instance;
	}

	public synchronized ADSResourceBundle getBundle() {
		if (bundle == null) {
			bundle = new ADSResourceBundle();
		}
		return bundle;
	}
}
