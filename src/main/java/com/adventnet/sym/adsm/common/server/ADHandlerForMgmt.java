/*
 * The directory layer's writes for the management actions: attribute changes (the ADSI-style
 * attribute descriptions of the management listeners), password set, enable and disable through the
 * bits of userAccountControl, unlock through lockoutTime, move, delete, restore of deleted objects,
 * group membership, and the password option checks. It shares ADHandler's connection, conversions and
 * errors; a failed write is raised as LocalizedException or recorded in the returned NativeError
 * under the group's DN and SID and the member's DN.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

public class ADHandlerForMgmt {

	private static final Logger LOGGER = Logger.getLogger("ADHandlerLogger");

	/** userAccountControl bits read by the checks. */
	private static final long UF_PASSWD_CANT_CHANGE = 0x40L;
	private static final long UF_DONT_EXPIRE_PASSWD = 0x10000L;

	/** The object's present values of the attributes the changes name (needed for the bit masks). */
	private static Properties current(LdapContext ctx, String dn, List... lists) throws NamingException {
		List<String> names = new ArrayList<String>();
		for (List list : lists) {
			if (list == null) {
				continue;
			}
			for (Object o : list) {
				if (o instanceof Map && ((Map) o).get("ATTRIB_LDAP_NAME") != null) {
					names.add(((Map) o).get("ATTRIB_LDAP_NAME").toString());
				}
			}
		}
		names.add("distinguishedName");
		final Properties[] found = new Properties[1];
		ADHandler.search(ctx, dn, "(objectClass=*)", names, SearchControls.OBJECT_SCOPE, null, row -> {
			found[0] = row;
			return false;
		});
		return found[0] == null ? new Properties() : found[0];
	}

	/** Applies all the given lists of changes to the object in one modify. */
	private static void apply(String domainName, Long loginId, String dn, List... lists) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			Properties now = current(ctx, dn, lists);
			List<ModificationItem> items = new ArrayList<ModificationItem>();
			for (List list : lists) {
				items.addAll(Arrays.asList(ADHandler.modifications(list, now)));
			}
			if (!items.isEmpty()) {
				ctx.modifyAttributes(dn, items.toArray(new ModificationItem[0]));
			}
		} catch (NamingException e) {
			LOGGER.log(Level.WARNING, "Modification of " + dn + " failed", e);
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/**
	 * Applies a user's changes: setAttributeList and modifyAttributeList hold attribute
	 * descriptions (a bit mask change when ATTRIB_AND_VALUE is given); winNTProviderList holds the
	 * account flags (userFlags) that map onto userAccountControl.
	 */
	public static void modifyUser(String domainName, Long loginId, String sid, String dn, String samAccountName, ArrayList setAttributeList, ArrayList modifyAttributeList, ArrayList winNTProviderList, ArrayList attributeList, Object listener) throws LocalizedException {
		apply(domainName, loginId, dn, setAttributeList, modifyAttributeList, accountFlags(winNTProviderList));
	}

	public static void modifyUser(String domainName, Long loginId, String sid, String dn, ArrayList setAttributeList, ArrayList modifyAttributeList, ArrayList attributeList, Object listener) throws LocalizedException {
		apply(domainName, loginId, dn, setAttributeList, modifyAttributeList);
	}

	/** The account flags of the WinNT provider (userFlags) as userAccountControl changes. */
	private static List accountFlags(List winNTProviderList) {
		List<Map> out = new ArrayList<Map>();
		if (winNTProviderList == null) {
			return out;
		}
		for (Object o : winNTProviderList) {
			if (!(o instanceof Map)) {
				continue;
			}
			Properties p = new Properties();
			p.putAll((Map) o);
			if ("userFlags".equalsIgnoreCase(String.valueOf(p.get("ATTRIB_LDAP_NAME")))) {
				p.put("ATTRIB_LDAP_NAME", "userAccountControl");
				if (p.get("ATTRIB_AND_VALUE") == null) {
					p.put("ATTRIB_AND_VALUE", String.valueOf(-1));
				}
			}
			out.add(p);
		}
		return out;
	}

	/** Sets the password (unicodePwd) of the user. */
	public static void setPassword(String domainName, Long loginId, String sid, String dn, String password) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			ctx.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", ADHandler.unicodePwd(password))) });
		} catch (NamingException e) {
			LOGGER.log(Level.WARNING, "Password of " + dn + " not set", e);
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	private static String value(String domainName, Long loginId, String dn, String attribute) throws LocalizedException {
		ArrayList<Properties> rows = new ArrayList<Properties>();
		Properties details = ADHandler.domainDetails(domainName, loginId);
		ADHandler.search(details, null, dn, "(objectClass=*)", Arrays.asList(attribute), SearchControls.OBJECT_SCOPE, null, null, row -> rows.add(row));
		return rows.isEmpty() ? null : ADHandler.first(rows.get(0), attribute);
	}

	private static long longValue(String v) {
		return v == null || v.trim().isEmpty() ? 0L : Long.parseLong(v.trim());
	}

	/** Whether the user may not change the password (userAccountControl bit 0x40). */
	public static boolean checkCantChangePassword(String domainName, Long loginId, String samAccountName, String dn) throws LocalizedException {
		return (longValue(value(domainName, loginId, dn, "userAccountControl")) & UF_PASSWD_CANT_CHANGE) != 0;
	}

	/** Whether the password never expires (userAccountControl bit 0x10000). */
	public static boolean checkPasswordNeverExpires(String domainName, Long loginId, String sid, String dn) throws LocalizedException {
		return (longValue(value(domainName, loginId, dn, "userAccountControl")) & UF_DONT_EXPIRE_PASSWD) != 0;
	}

	/** Whether the user must change the password at the next logon (pwdLastSet 0). */
	public static boolean checkUserMustChangePassword(String domainName, Long loginId, String sid, String dn) throws LocalizedException {
		String v = value(domainName, loginId, dn, "pwdLastSet");
		return v != null && longValue(v) == 0L;
	}

	/**
	 * Group membership of one object. The attribute changes in propList apply to the group given by
	 * its SID (groupSid), e.g. member with DW_CONTROL_CODE 3 or 4; the object dn joins every group in
	 * groupDNList. Errors are recorded under the group's DN and SID and under dn; a domain that
	 * cannot be reached raises its LocalizedException.
	 */
	public static NativeError modifyGroup(String domainName, Long loginId, String groupSid, String dn, ArrayList propList, ArrayList groupDNList, boolean isDNValue) throws LocalizedException {
		NativeError nativeError = new NativeError();
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			if (propList != null && !propList.isEmpty()) {
				String groupDN = findDN(ctx, details, groupSid);
				if (groupDN == null) {
					nativeError.setErrorList(groupSid, "SEVERE", ADHandler.ERROR_NO_SUCH_OBJECT, ADHandler.errorKey(ADHandler.ERROR_NO_SUCH_OBJECT), groupSid);
					nativeError.setErrorList(dn, "SEVERE", ADHandler.ERROR_NO_SUCH_OBJECT, ADHandler.errorKey(ADHandler.ERROR_NO_SUCH_OBJECT), groupSid);
				} else {
					try {
						ctx.modifyAttributes(groupDN, ADHandler.modifications(propList, current(ctx, groupDN, propList)));
					} catch (NamingException e) {
						ADHandler.recordError(nativeError, groupDN, e);
						ADHandler.recordError(nativeError, groupSid, e);
						ADHandler.recordError(nativeError, dn, e);
					}
				}
			}
			if (groupDNList != null) {
				for (Object g : groupDNList) {
					String groupDN = g.toString();
					try {
						ctx.modifyAttributes(groupDN, new ModificationItem[] { new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", dn)) });
					} catch (NamingException e) {
						ADHandler.recordError(nativeError, groupDN, e);
						ADHandler.recordError(nativeError, dn, e);
					}
				}
			}
		} catch (NamingException e) {
			ADHandler.recordError(nativeError, groupSid, e);
			ADHandler.recordError(nativeError, dn, e);
		} finally {
			ADHandler.close(ctx);
		}
		return nativeError;
	}

	/** As modifyGroup, raising the errors recorded for the object dn (its callers take them as the exception). */
	public static NativeError modifyGroup(String domainName, Long loginId, String groupSid, String dn, ArrayList propList, ArrayList groupDNList) throws LocalizedException {
		NativeError nativeError = modifyGroup(domainName, loginId, groupSid, dn, propList, groupDNList, true);
		ADHandler.handleError(nativeError, dn);
		return nativeError;
	}

	private static void record(NativeError nativeError, LocalizedException e, String... keys) {
		java.util.Hashtable entry = (java.util.Hashtable) e.getErrorMsgList().get(0);
		for (String key : keys) {
			if (key != null) {
				nativeError.setErrorList(key, "SEVERE", String.valueOf(entry.get("ERROR_CODE")), String.valueOf(entry.get("ERROR_MESSAGE")), String.valueOf(entry.get("NATIVE_ERROR_MESSAGE")));
			}
		}
	}

	/** The DN of the object with the SID (or the value itself when it is a DN). */
	private static String findDN(LdapContext ctx, Properties details, String sidOrDN) throws NamingException {
		if (sidOrDN == null || sidOrDN.isEmpty()) {
			return null;
		}
		if (sidOrDN.contains("=")) {
			return sidOrDN;
		}
		final String[] dn = new String[1];
		ADHandler.search(ctx, details.getProperty("DEFAULT_NAMING_CONTEXT"), ADHandler.identityFilter(sidOrDN), Arrays.asList("distinguishedName"), SearchControls.SUBTREE_SCOPE, null, row -> {
			dn[0] = ADHandler.first(row, "distinguishedName");
			return false;
		});
		return dn[0];
	}

	/**
	 * Adds (isRemove false) or removes the users to or from each group: the groups given by their
	 * SIDs, or groupDN when the list is empty. Errors are recorded under the group's SID and DN and
	 * under each user's DN; a domain that cannot be reached raises its LocalizedException.
	 */
	public static NativeError modifyGroupsWithUserDNList(String domainName, Long loginId, ArrayList groupSIDList, String groupDN, ArrayList<String> userDNList, boolean isRemove) throws LocalizedException {
		NativeError nativeError = new NativeError();
		LdapContext ctx = null;
		try {
			Properties details = ADHandler.domainDetails(domainName, loginId);
			ctx = ADHandler.connect(details, null);
			List<String[]> groups = new ArrayList<String[]>();
			if (groupSIDList != null && !groupSIDList.isEmpty()) {
				for (Object sid : groupSIDList) {
					groups.add(new String[] { sid.toString(), findDN(ctx, details, sid.toString()) });
				}
			} else if (groupDN != null && !groupDN.isEmpty()) {
				groups.add(new String[] { groupDN, groupDN });
			}
			for (String[] group : groups) {
				if (group[1] == null) {
					nativeError.setErrorList(group[0], "SEVERE", ADHandler.ERROR_NO_SUCH_OBJECT, ADHandler.errorKey(ADHandler.ERROR_NO_SUCH_OBJECT), group[0]);
					continue;
				}
				for (String user : userDNList) {
					try {
						ctx.modifyAttributes(group[1], new ModificationItem[] { new ModificationItem(isRemove ? DirContext.REMOVE_ATTRIBUTE : DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", user)) });
					} catch (NamingException e) {
						ADHandler.recordError(nativeError, user, e);
						ADHandler.recordError(nativeError, group[0], e);
						if (!group[0].equals(group[1])) {
							ADHandler.recordError(nativeError, group[1], e);
						}
					}
				}
			}
		} catch (NamingException e) {
			if (groupSIDList != null) {
				for (Object sid : groupSIDList) {
					ADHandler.recordError(nativeError, sid.toString(), e);
				}
			}
			if (userDNList != null) {
				for (String user : userDNList) {
					ADHandler.recordError(nativeError, user, e);
				}
			}
			ADHandler.recordError(nativeError, groupDN, e);
		} finally {
			ADHandler.close(ctx);
		}
		return nativeError;
	}

	/**
	 * Changes a group (or other object) dn: its attribute changes (list) and its own membership in
	 * other groups, remAddGrps {addToGroup: group DNs, removeFromGroup: group DNs}. Errors are
	 * recorded under dn and under each group's DN.
	 */
	public static NativeError modifyOrganizationGroup(String domainName, Long loginId, String sid, String dn, ArrayList list, ArrayList modifyList, Properties remAddGrps, boolean isDNValue) throws LocalizedException {
		NativeError nativeError = new NativeError();
		LdapContext ctx = null;
		try {
			Properties details = ADHandler.domainDetails(domainName, loginId);
			ctx = ADHandler.connect(details, null);
			if ((list != null && !list.isEmpty()) || (modifyList != null && !modifyList.isEmpty())) {
				try {
					Properties now = current(ctx, dn, list, modifyList);
					List<ModificationItem> items = new ArrayList<ModificationItem>();
					items.addAll(Arrays.asList(ADHandler.modifications(list, now)));
					items.addAll(Arrays.asList(ADHandler.modifications(modifyList, now)));
					if (!items.isEmpty()) {
						ctx.modifyAttributes(dn, items.toArray(new ModificationItem[0]));
					}
				} catch (NamingException e) {
					ADHandler.recordError(nativeError, dn, e);
				}
			}
			if (remAddGrps != null) {
				membership(ctx, nativeError, dn, (Collection) remAddGrps.get("addToGroup"), DirContext.ADD_ATTRIBUTE);
				membership(ctx, nativeError, dn, (Collection) remAddGrps.get("removeFromGroup"), DirContext.REMOVE_ATTRIBUTE);
			}
		} catch (LocalizedException e) {
			record(nativeError, e, dn);
		} catch (NamingException e) {
			ADHandler.recordError(nativeError, dn, e);
		} finally {
			ADHandler.close(ctx);
		}
		return nativeError;
	}

	private static void membership(LdapContext ctx, NativeError nativeError, String dn, Collection groups, int op) {
		if (groups == null) {
			return;
		}
		for (Object g : groups) {
			String groupDN = g.toString();
			try {
				ctx.modifyAttributes(groupDN, new ModificationItem[] { new ModificationItem(op, new BasicAttribute("member", dn)) });
			} catch (NamingException e) {
				ADHandler.recordError(nativeError, groupDN, e);
				ADHandler.recordError(nativeError, dn, e);
			}
		}
	}

	/**
	 * Reads the listed attributes of a user or group after a change (found by its SID, else its DN)
	 * and hands the row to the listener.
	 */
	public static void updateUser(String domainName, Long loginId, String sid, String dn, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		ADHandler.updateObject(domainName, loginId, sid, dn, attributeList, listener);
	}

	/** Moves the object into the container (OU) destinationOU, keeping its RDN. */
	public static void moveObject(String domainName, Long loginId, String dn, String destinationOU) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			String rdn = new javax.naming.ldap.LdapName(dn).getRdn(new javax.naming.ldap.LdapName(dn).size() - 1).toString();
			ctx.rename(dn, rdn + "," + destinationOU);
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/** Creates the object dn of the object classes with the attributes (one value each). */
	public static void createObject(String domainName, Long loginId, String dn, String[] objectClasses, Properties attributes) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			BasicAttributes entry = new BasicAttributes(true);
			BasicAttribute objectClass = new BasicAttribute("objectClass");
			for (String oc : objectClasses) {
				objectClass.add(oc);
			}
			entry.put(objectClass);
			for (String name : attributes.stringPropertyNames()) {
				entry.put(name, attributes.getProperty(name));
			}
			ctx.createSubcontext(dn, entry).close();
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/** Renames the object to CN=name under its parent (the full name of a user, escaped by the caller). */
	public static void renameObject(String domainName, Long loginId, String dn, String name) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			javax.naming.ldap.LdapName ldapName = new javax.naming.ldap.LdapName(dn);
			ctx.rename(dn, "CN=" + name + "," + ldapName.getPrefix(ldapName.size() - 1).toString());
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/** Deletes the user (the directory keeps a tombstone). */
	public static void deleteUser(String domainName, Long loginId, String dn) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			ctx.destroySubcontext(dn);
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/**
	 * Restores a deleted object from its tombstone (deletedDN) as restoreDN: the directory's
	 * restore is one modify of the tombstone, with the show-deleted control, that removes isDeleted
	 * and replaces distinguishedName.
	 */
	public static void restoreDeletedObject(String domainName, Long loginId, String deletedDN, String restoreDN, String parentDN) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			String target = restoreDN;
			if (target == null || target.isEmpty() || !target.toLowerCase(Locale.ROOT).endsWith(parentDN.toLowerCase(Locale.ROOT))) {
				javax.naming.ldap.LdapName name = new javax.naming.ldap.LdapName(restoreDN == null || restoreDN.isEmpty() ? deletedDN : restoreDN);
				String rdn = name.getRdn(name.size() - 1).toString();
				int cut = rdn.indexOf("\\0A");
				target = (cut > 0 ? rdn.substring(0, cut) : rdn) + "," + parentDN;
			}
			ctx.setRequestControls(new Control[] { new BasicControl(ADHandler.SHOW_DELETED_OID, true, null) });
			ctx.modifyAttributes(deletedDN, new ModificationItem[] { new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("isDeleted")), new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("distinguishedName", target)) });
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}

	/**
	 * Sets the control flags of the object's security descriptor that inheritFlag names: 0 lets the
	 * object inherit permissions from its parent, 4096 (SE_DACL_PROTECTED) stops it.
	 */
	public static void modifyInheritanceFlag(String domainName, Long loginId, String sid, String dn, String escapedDN, int inheritFlag) throws LocalizedException {
		Properties details = ADHandler.domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = ADHandler.connect(details, null);
			ADHandler.SecurityDescriptor sd = ADHandler.readSecurityDescriptor(ctx, dn);
			sd.control = (sd.control & ~0x1000) | (inheritFlag & 0x1000);
			ADHandler.writeSecurityDescriptor(ctx, dn, sd);
		} catch (NamingException e) {
			throw ADHandler.localized(e);
		} finally {
			ADHandler.close(ctx);
		}
	}
}
