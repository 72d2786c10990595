package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The directory changes of the management actions that the REST API and the bulk screens share:
 * reset a user's password, unlock a user, reset a computer account, the password flags. They act
 * as the request's technician (ADMP_SESSION_LOGIN_ID, of the request or its session) and throw the
 * directory's LocalizedException; the callers write the audit (audit_info, auditDataObj).
 */
public class MgmtUtil {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	static final long UF_PASSWD_CANT_CHANGE = 0x40L;
	static final long UF_DONT_EXPIRE_PASSWD = 0x10000L;
	/** All bits of userAccountControl that a change keeps. */
	static final long ALL_BITS = 0xFFFFFFFL;

	/** The request's technician: the REST API's request attribute, else the session's. */
	static Long loginIdOf(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		Object id = request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if (id == null) {
			HttpSession session = request.getSession(false);
			id = session == null ? null : session.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		return id instanceof Long ? (Long) id : id == null ? null : Long.valueOf(id.toString());
	}

	private static Properties attribute(String name, Object value, String andValue) {
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", name);
		p.put("ATTRIB_VALUE", value);
		p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
		if (andValue != null) {
			p.put("ATTRIB_AND_VALUE", andValue);
		}
		return p;
	}

	/** Sets the user's password. */
	public static void resetPassword(String domainName, String sid, String dn, String samAccountName, String password, HttpServletRequest request, Map auditInfo, DataObject auditDataObj, Boolean isSingleModify) throws LocalizedException {
		ADHandlerForMgmt.setPassword(domainName, loginIdOf(request), sid, dn, password);
		logger.log(Level.INFO, "Password of {0} reset", samAccountName);
	}

	/** Unlocks the user (lockoutTime 0); unlockValue, when not empty, is the lockoutTime written. */
	public static void unlock(String domainName, String sid, String dn, String samAccountName, String unlockValue, HttpServletRequest request, Map auditInfo, DataObject auditDataObj, Boolean isSingleModify) throws LocalizedException {
		ArrayList<Properties> set = new ArrayList<Properties>();
		set.add(attribute("lockoutTime", unlockValue == null || unlockValue.isEmpty() ? "0" : unlockValue, null));
		ADHandlerForMgmt.modifyUser(domainName, loginIdOf(request), sid, dn, set, new ArrayList(), new ArrayList(), null);
		logger.log(Level.INFO, "{0} unlocked", samAccountName);
	}

	/**
	 * Resets the computer account: its password becomes the given one, or the default one (the
	 * computer's name in lower case, without the trailing $, at most 14 characters).
	 */
	public static void resetComputer(String domainName, String sid, String dn, String computerName, String password, HttpServletRequest request, Map auditInfo, DataObject auditDataObj) throws LocalizedException {
		String newPassword = password;
		if (newPassword == null || newPassword.isEmpty()) {
			String name = computerName == null ? "" : computerName.trim();
			if (name.endsWith("$")) {
				name = name.substring(0, name.length() - 1);
			}
			name = name.toLowerCase();
			newPassword = name.length() > 14 ? name.substring(0, 14) : name;
		}
		ADHandlerForMgmt.setPassword(domainName, loginIdOf(request), sid, dn, newPassword);
		logger.log(Level.INFO, "Computer account {0} reset", computerName);
	}

	/** The same, with the flags in a map (the REST API's password reset), where a record's flags read true or false. */
	public static void modifyPasswordAttributes(String domainName, String sid, String dn, String samAccountName, HashMap props, HttpServletRequest request, Map auditInfo, DataObject auditDataObj) throws LocalizedException {
		Properties flags = new Properties();
		for (Object name : props.keySet()) {
			String value = String.valueOf(props.get(name));
			flags.put(name, "true".equalsIgnoreCase(value) ? "Yes" : "false".equalsIgnoreCase(value) ? "No" : value);
		}
		modifyPasswordAttributes(domainName, sid, dn, samAccountName, flags, request, auditInfo, auditDataObj);
	}

	/**
	 * The password flags: props mustChangePassword (Yes: pwdLastSet 0, No: -1, the time of now),
	 * cantChangePassword and passwordNeverExpires (Yes sets, No clears the userAccountControl bit);
	 * another value ("--") leaves the flag.
	 */
	public static void modifyPasswordAttributes(String domainName, String sid, String dn, String samAccountName, Properties props, HttpServletRequest request, Map auditInfo, DataObject auditDataObj) throws LocalizedException {
		ArrayList<Properties> set = new ArrayList<Properties>();
		String must = props.getProperty("mustChangePassword");
		if ("yes".equalsIgnoreCase(must)) {
			set.add(attribute("pwdLastSet", "0", null));
		} else if ("no".equalsIgnoreCase(must)) {
			set.add(attribute("pwdLastSet", "-1", null));
		}
		long orBits = 0;
		long andBits = ALL_BITS;
		boolean flags = false;
		String cant = props.getProperty("cantChangePassword");
		if ("yes".equalsIgnoreCase(cant)) {
			orBits |= UF_PASSWD_CANT_CHANGE;
			flags = true;
		} else if ("no".equalsIgnoreCase(cant)) {
			andBits &= ~UF_PASSWD_CANT_CHANGE;
			flags = true;
		}
		String never = props.getProperty("passwordNeverExpires");
		if ("yes".equalsIgnoreCase(never)) {
			orBits |= UF_DONT_EXPIRE_PASSWD;
			flags = true;
		} else if ("no".equalsIgnoreCase(never)) {
			andBits &= ~UF_DONT_EXPIRE_PASSWD;
			flags = true;
		}
		if (flags) {
			set.add(attribute("userAccountControl", String.valueOf(orBits), String.valueOf(andBits)));
		}
		if (!set.isEmpty()) {
			ADHandlerForMgmt.modifyUser(domainName, loginIdOf(request), sid, dn, set, new ArrayList(), new ArrayList(), null);
		}
	}

	/**
	 * Tells the screen which chosen fields are empty and will be cleared: the labels (resource keys,
	 * at the same index as the field names) of the fields the form holds with a blank value, as the
	 * request attribute EMPTY_FIELDS_MESSAGE (none when every field has a value).
	 */
	public static void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean, String[] actionValues, String[] actionLabels) {
		if (request == null || bean == null || actionValues == null) {
			return;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < actionValues.length; i++) {
			Object value = bean.get(actionValues[i]);
			if (value != null && value.toString().trim().isEmpty()) {
				String label = actionLabels != null && i < actionLabels.length ? actionLabels[i] : actionValues[i];
				labels.append(labels.length() > 0 ? ", " : "").append(rb != null ? rb.getString(label) : label);
			}
		}
		if (labels.length() > 0) {
			String pattern = rb != null ? rb.getString("admp.mgmt.common.statmsg.empty_fields_cleared") : "{0}";
			request.setAttribute("EMPTY_FIELDS_MESSAGE", MessageFormat.format(pattern.replace("'", "''"), labels.toString()));
		}
	}
}
