/*
 * The back link end of a linked attribute (a member of a group, a user's manager): its GUID, its
 * object class id and its unique id in the synced tables, as the ranged attribute sync resolves them
 * from the DN the directory returns.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackLinkObject {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** In the form of the synced tables: upper case in braces. */
	public String backLinkObjectGUID = null;
	public Integer backLinkObjectTypeID = null;
	public Long backLinkObjectID = null;

	/**
	 * Reads the object's GUID and class from the directory of its domain; both stay null when the
	 * object is not found there.
	 */
	public void setGUIDAndTypeFromDn(String domainName, String dn) {
		try {
			Properties details = HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID);
			ArrayList rows = ADHandler.getObjectsWithOutListener(details, details.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList(Arrays.asList("objectGUID", "objectClass")), "(distinguishedName=" + ldapEscape(dn) + ")");
			if (rows.isEmpty()) {
				return;
			}
			Properties row = (Properties) rows.get(0);
			ArrayList guid = (ArrayList) row.get("objectGUID");
			ArrayList classes = (ArrayList) row.get("objectClass");
			if (guid == null || guid.isEmpty()) {
				return;
			}
			backLinkObjectGUID = "{" + guid.get(0).toString().toUpperCase() + "}";
			backLinkObjectTypeID = classId(classes);
		} catch (LocalizedException e) {
			LOGGER.log(Level.INFO, "Back link {0} not read: {1}", new Object[] { dn, e.getMessage() });
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Back link " + dn + " not read", e);
		}
	}

	/** The id of the most specific synced class the object has (computer before user). */
	static Integer classId(ArrayList classes) {
		String[] order = { "computer", "user", "group", "contact", "organizationalUnit", "foreignSecurityPrincipal" };
		if (classes != null) {
			for (String c : order) {
				for (Object o : classes) {
					if (c.equalsIgnoreCase(o.toString())) {
						return DirectoryObjectAPI.getInstance().getObjectClass(c).getId();
					}
				}
			}
		}
		return null;
	}

	private static String ldapEscape(String v) {
		return v.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
	}
}
