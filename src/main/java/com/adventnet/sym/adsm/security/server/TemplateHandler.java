package com.adventnet.sym.adsm.security.server;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Security templates: the directory permissions that the product grants, removes or searches for,
 * named as the screens name them, and the access-control entries they stand for. A permission is
 * a message key of a standard right (ads.common.native.permissions.accessperm_full_control, ...),
 * such a key with ":attribute" for reading or writing one attribute
 * (ads.common.native.permissions.accessperm_write:msDS-KeyCredentialLink), or the name of an
 * extended right or validated write ("Reset Password", "Add/Remove self as member", ...).
 */
public class TemplateHandler
{
	private static final String PERMISSION_KEY = "ads.common.native.permissions.accessperm_";
	private static final long ADS_RIGHT_DS_SELF = 0x8L;
	private static final long ADS_RIGHT_DS_READ_PROP = 0x10L;
	private static final long ADS_RIGHT_DS_WRITE_PROP = 0x20L;
	private static final long ADS_RIGHT_DS_CONTROL_ACCESS = 0x100L;
	private static final long ADS_RIGHT_WRITE_DAC = 0x40000L;
	private static final long ADS_RIGHT_WRITE_OWNER = 0x80000L;
	private static final long ADS_RIGHT_GENERIC_ALL = 0xF01FFL;
	private static final long ACCESS_ALLOWED_ACE_TYPE = 0L;
	private static final long ACCESS_DENIED_ACE_TYPE = 1L;
	private static final long ACCESS_ALLOWED_OBJECT_ACE_TYPE = 5L;
	private static final long ACCESS_DENIED_OBJECT_ACE_TYPE = 6L;

	private static final Map<String, Long> RIGHTS = new HashMap<String, Long>();
	private static final Map<String, String> GUIDS = new HashMap<String, String>();
	/** the schemaIDGUID of the attributes that permissions read or write one by one */
	private static final Map<String, String> ATTRIBUTE_GUIDS = new HashMap<String, String>();
	static
	{
		RIGHTS.put(PERMISSION_KEY + "full_control", ADS_RIGHT_GENERIC_ALL);
		RIGHTS.put(PERMISSION_KEY + "modify_permissions", ADS_RIGHT_WRITE_DAC);
		RIGHTS.put(PERMISSION_KEY + "modify_owner", ADS_RIGHT_WRITE_OWNER);
		RIGHTS.put(PERMISSION_KEY + "all_extended_rights", ADS_RIGHT_DS_CONTROL_ACCESS);
		RIGHTS.put(PERMISSION_KEY + "read_all_properties", ADS_RIGHT_DS_READ_PROP);
		RIGHTS.put(PERMISSION_KEY + "write_all_properties", ADS_RIGHT_DS_WRITE_PROP);
		putExtendedRight("Reset Password", ADS_RIGHT_DS_CONTROL_ACCESS, "00299570-246d-11d0-a768-00aa006e0529");
		putExtendedRight("Replicating Directory Changes", ADS_RIGHT_DS_CONTROL_ACCESS, "1131f6aa-9c07-11d1-f79f-00c04fc2dcd2");
		putExtendedRight("Replicating Directory Changes All", ADS_RIGHT_DS_CONTROL_ACCESS, "1131f6ad-9c07-11d1-f79f-00c04fc2dcd2");
		putExtendedRight("Validated write to service principal name", ADS_RIGHT_DS_SELF, "f3a64788-5306-11d1-a9c5-0000f80367c1");
		putExtendedRight("Add/Remove self as member", ADS_RIGHT_DS_SELF, "bf9679c0-0de6-11d0-a285-00aa003049e2");
		ATTRIBUTE_GUIDS.put("member", "bf9679c0-0de6-11d0-a285-00aa003049e2");
		ATTRIBUTE_GUIDS.put("Write Members", "bf9679c0-0de6-11d0-a285-00aa003049e2");
		ATTRIBUTE_GUIDS.put("msDS-KeyCredentialLink", "5b47d60f-6090-40b2-9f37-2a4de88f3063");
		ATTRIBUTE_GUIDS.put("msDS-AllowedToActOnBehalfOfOtherIdentity", "3f78c3e5-f79a-46bd-a0b8-9d18116ddc79");
	}

	private static void putExtendedRight(String name, long right, String guid)
	{
		RIGHTS.put(name, right);
		GUIDS.put(name, guid);
	}

	/** The access mask of one permission; 0 for a name that is no directory permission. */
	static long getAdsRightValue(String permission)
	{
		Long right = RIGHTS.get(permission);
		if(right != null)
		{
			return right;
		}
		if(permission.startsWith(PERMISSION_KEY + "read:"))
		{
			return ADS_RIGHT_DS_READ_PROP;
		}
		if(permission.startsWith(PERMISSION_KEY + "write:"))
		{
			return ADS_RIGHT_DS_WRITE_PROP;
		}
		return 0L;
	}

	public static long getCombinedAdsRightValue(String[] permissions)
	{
		long accessMask = 0L;
		for(String permission : permissions)
		{
			accessMask |= getAdsRightValue(permission);
		}
		return accessMask;
	}

	/** The GUID of the extended right, validated write or attribute the permission is about; null for a standard right. */
	public static String getPermissionGUID(String permission)
	{
		String guid = GUIDS.get(permission);
		int colon = permission.indexOf(':');
		if(guid == null && permission.startsWith(PERMISSION_KEY) && colon > 0)
		{
			guid = ATTRIBUTE_GUIDS.get(permission.substring(colon + 1));
		}
		return guid;
	}

	/**
	 * The access-control entries of the permissions selected on a screen, given as
	 * {"permission": "allow" or "deny", ...}: one entry each, with ACE_ID (1, 2, ...), ACCESS_MASK,
	 * ACE_TYPE (an object ACE when the permission has a GUID) and PERMISSION_GUID.
	 */
	public static ArrayList getACEList(JSONObject selectedPerms)
	{
		ArrayList<Hashtable<String, Object>> aceList = new ArrayList<Hashtable<String, Object>>();
		long aceId = 1L;
		Iterator<String> permissions = selectedPerms.keys();
		while(permissions.hasNext())
		{
			String permission = permissions.next();
			boolean deny = "deny".equalsIgnoreCase(selectedPerms.optString(permission));
			String guid = getPermissionGUID(permission);
			Hashtable<String, Object> ace = new Hashtable<String, Object>();
			ace.put("ACE_ID", aceId++);
			ace.put("ACCESS_MASK", getAdsRightValue(permission));
			if(guid != null)
			{
				ace.put("PERMISSION_GUID", guid);
				ace.put("ACE_TYPE", deny ? ACCESS_DENIED_OBJECT_ACE_TYPE : ACCESS_ALLOWED_OBJECT_ACE_TYPE);
			}
			else
			{
				ace.put("ACE_TYPE", deny ? ACCESS_DENIED_ACE_TYPE : ACCESS_ALLOWED_ACE_TYPE);
			}
			aceList.add(ace);
		}
		return aceList;
	}

	/**
	 * Adds to an audit's attribute list the permissions (comma separated) changed for a trustee:
	 * one entry whose value names the trustee and the permissions as the screens show them.
	 */
	public static void updateSecMgmtAuditPropList(ArrayList<Properties> propList, String objectSID, String objectName, String permissions, AdventNetResourceBundle rb)
	{
		StringBuilder names = new StringBuilder();
		for(String permission : permissions.split(","))
		{
			int colon = permission.indexOf(':');
			String name = colon > 0 && permission.startsWith(PERMISSION_KEY) ? rb.getString(permission.substring(0, colon)) + " " + permission.substring(colon + 1) : rb.getString(permission);
			names.append(names.length() > 0 ? ", " : "").append(name);
		}
		Properties prop = new Properties();
		prop.put("ATTRIB_LDAP_NAME", "nTSecurityDescriptor");
		prop.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.security_mgmt.text.permissions"));
		prop.put("ATTRIB_VALUE", objectName + " (" + objectSID + "): " + names);
		propList.add(prop);
	}
}
