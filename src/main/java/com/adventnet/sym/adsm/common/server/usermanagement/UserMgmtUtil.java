package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the user, group, contact and computer management shares: the Exchange protocol settings
 * that mark a protocol disabled, the characters escaped in a name put into a DN, the columns of the
 * attribute details and of the result views, the bulk file server permission columns with many
 * values, and look-ups of the directory objects (by DN, SID or RID, from the synced tables and
 * else from the directory), of the mail-enabled objects (ADSMMailBoxObjects) and of the groups a
 * technician may manage.
 */
public class UserMgmtUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");

	/** The protocolSettings value of a mailbox whose web access (HTTP) is off, and its later form. */
	public static final String HTTP_DISABLE = "HTTP\u00A70\u00A71\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7";
	public static final String HTTP_DISABLE_X07 = "HTTP\u00A70";
	/** The start of the protocolSettings value of a mailbox whose protocol is off. */
	public static final String IMAP4_DISABLE_Prefix = "IMAP4\u00A70";
	public static final String POP3_DISABLE_Prefix = "POP3\u00A70";
	public static final String MAPI_DISABLE_Prefix = "MAPI\u00A70";

	/** The characters escaped (with '\') in a name that becomes the RDN of a DN. */
	public static final String[] USERNAME_ESCAPE_CHARECTERS = { "\\", ",", "+", "\"", "<", ">", ";", "=", "#" };

	/** The columns of ADSMAttributeDetails that the management handlers keep of each attribute. */
	public static final String[] attributeProp = { "ATTRIB_ID", "OBJECT_ID", "ATTRIB_LDAP_NAME", "ATTRIB_COLUMN_NAME", "ATTRIB_DISP_NAME", "ATTRIB_DISPLAY_NAME", "TABLE_NAME", "AU_TABLE_NAME" };

	/** The attributes (LDAP names) a request's result view shows of users, groups, contacts and computers. */
	public static final String[] statusProp = { "sAMAccountName", "displayName", "userPrincipalName", "mail" };
	public static final String[] groupStatusProp = { "sAMAccountName", "displayName", "description", "mail" };
	public static final String[] contactStatusProp = { "name", "displayName", "mail", "description" };
	public static final String[] computerStatusProp = { "name", "sAMAccountName", "dNSHostName", "description" };

	/** The columns of a bulk file server permission change that hold many values, and the table of each. */
	public static final String[] multiValuAttribs = { "BULK_FOLDER_PATH", "BULK_PERMISSION", "BULK_SAM_ACCOUNT_NAME", "BULK_DISTINGUISHED_NAME" };
	public static final String[] multiValuAttribsTables = { "ADSMAUFolderPath", "ADSMAUPermissionDetails", "ADSMAUObjectNames", "ADSMAUObjectNames" };

	private static final String[] SYNCED_TABLES = { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails" };
	private static final String MAILBOXES = "ADSMMailBoxObjects";
	/** The request action that sets users' photos (WorkFlowUtil.MODIFY_PHOTO_ACTION_ID). */
	private static final Long MODIFY_PHOTO_ACTION_ID = Long.valueOf(12L);
	/** userAccountControl: the user cannot change the password. */
	private static final long UF_PASSWD_CANT_CHANGE = 0x40L;

	/** The user attribute's id (ADSMAttributeDetails.ATTRIB_ID, of the user class) by its LDAP name; null when unknown. */
	public static Integer getAttributeId(String ldapName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(1000), QueryConstants.GREATER_EQUAL))
					.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), Integer.valueOf(2000), QueryConstants.LESS_THAN));
			DataObject d = DataAccess.get("ADSMAttributeDetails", c);
			return d.isEmpty() ? null : (Integer) d.getFirstRow("ADSMAttributeDetails").get("ATTRIB_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the attribute " + ldapName, e);
			return null;
		}
	}

	/**
	 * The container new objects of the domain go to: the domain's Users container, unless the
	 * containers given (a technician's) do not hold it, then the first of those.
	 */
	public static String getDefaultContainerName(String defaultNamingContext, ArrayList containerList)
	{
		String users = "CN=Users," + defaultNamingContext;
		if (containerList == null || containerList.isEmpty())
		{
			return users;
		}
		for (Object container : containerList)
		{
			String dn = String.valueOf(container);
			if (users.equalsIgnoreCase(dn) || users.toLowerCase().endsWith("," + dn.toLowerCase()))
			{
				return users;
			}
		}
		return String.valueOf(containerList.get(0));
	}

	/**
	 * The groups of the domain (by its naming context) that the technician may manage, each with
	 * Distinguished_Name, Display_Name, OBJECT_GUID, objectSID and objectRID.
	 */
	public static ArrayList getGroupList(Long loginId, String defaultNamingContext)
	{
		ArrayList groups = new ArrayList();
		String domainName = DomainUtil.getDomainName(defaultNamingContext);
		if (domainName == null)
		{
			return groups;
		}
		try
		{
			boolean admin = loginId == null || HelpdeskUtil.isAdmin(loginId);
			ArrayList include = admin ? null : HelpdeskUtil.getDelegatedIncludeGroupOUList(domainName, loginId);
			ArrayList exclude = admin ? null : HelpdeskUtil.getDelegatedExcludeGroupOUList(domainName, loginId);
			HashMap ouMap = admin ? null : HelpdeskUtil.getOUMap(loginId, domainName);
			Criteria c = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), Integer.valueOf(0), QueryConstants.NOT_EQUAL));
			Iterator it = DataAccess.get("ADSMGroupGeneralDetails", c).getRows("ADSMGroupGeneralDetails");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				String dn = (String) row.get("DISTINGUISHED_NAME");
				if (dn == null || (!admin && !HelpdeskUtil.isAuthorizedGroup(include, exclude, ouMap, loginId, dn)))
				{
					continue;
				}
				Properties group = new Properties();
				group.put("Distinguished_Name", dn);
				put(group, "Display_Name", row.get("GROUP_NAME") != null ? row.get("GROUP_NAME") : row.get("FULL_NAME"));
				put(group, "OBJECT_GUID", row.get("OBJECT_GUID"));
				String sid = (String) row.get("SID_STRING");
				if (sid != null)
				{
					group.put("objectSID", sid);
					group.put("objectRID", sid.substring(sid.lastIndexOf('-') + 1));
				}
				groups.add(group);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the groups of " + domainName, e);
		}
		return groups;
	}

	/** The SID of the group of the list with that RID; null when none has it. */
	public static String getGroupSIDfromRID(String rid, ArrayList groupList)
	{
		Properties group = find(groupList, "objectRID", rid);
		return group == null ? null : group.getProperty("objectSID");
	}

	/** The group of the list with that DN; null when none has it. */
	public static Properties getPropertiesfromDN(String dn, ArrayList groupList)
	{
		return find(groupList, "Distinguished_Name", dn);
	}

	/** The group of the list in the domain (its naming context) with that RID; null when none has it. */
	public static Properties getPropertiesfromRID(String rid, ArrayList groupList, String defaultNamingContext)
	{
		for (Object o : groupList)
		{
			Properties group = (Properties) o;
			String dn = group.getProperty("Distinguished_Name", "");
			if (rid != null && rid.equals(group.getProperty("objectRID")) && (defaultNamingContext == null || dn.toLowerCase().endsWith(defaultNamingContext.toLowerCase())))
			{
				return group;
			}
		}
		return null;
	}

	/** The SID of the object of the domain with that DN: from the synced objects, else from the directory; null when none. */
	public static String getSIDFromDN(String domainName, String dn)
	{
		for (String table : SYNCED_TABLES)
		{
			Row row = first(table, new Criteria(Column.getColumn(table, "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false));
			if (row != null && row.get("SID_STRING") != null)
			{
				return (String) row.get("SID_STRING");
			}
		}
		try
		{
			Properties object = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, CommonUtil.ADMIN_LOGIN_ID, dn, new ArrayList(Arrays.asList("objectSid")), false);
			return object == null ? null : value(object, "objectSid");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "No object " + dn + " in " + domainName, e);
			return null;
		}
	}

	/**
	 * The object of the domain with that SID: OBJECT_NAME, DN (its distinguished name), OBJECT_GUID,
	 * SAM_ACCOUNT_NAME and OBJECT_CLASS (user, group or computer); empty when none is synced.
	 */
	public static Properties getObjectPropertiesFromSID(String domainName, String sid)
	{
		Properties object = new Properties();
		String[] classes = { "user", "group", "computer" };
		for (int i = 0; i < SYNCED_TABLES.length; i++)
		{
			String table = SYNCED_TABLES[i];
			Criteria c = new Criteria(Column.getColumn(table, "SID_STRING"), sid, QueryConstants.EQUAL, false);
			if (domainName != null)
			{
				c = c.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			}
			Row row = first(table, c);
			if (row != null)
			{
				Object name = row.get("SAM_ACCOUNT_NAME");
				for (String column : new String[] { "DISPLAY_NAME", "FULL_NAME", "GROUP_NAME", "COMPUTER_NAME" })
				{
					if (row.getColumns().contains(column) && row.get(column) != null)
					{
						name = row.get(column);
						break;
					}
				}
				put(object, "OBJECT_NAME", name);
				put(object, "DN", row.get("DISTINGUISHED_NAME"));
				put(object, "OBJECT_GUID", row.get("OBJECT_GUID"));
				put(object, "SAM_ACCOUNT_NAME", row.get("SAM_ACCOUNT_NAME"));
				object.put("OBJECT_CLASS", classes[i]);
				return object;
			}
		}
		return object;
	}

	/**
	 * The synced objects of the SIDs that the technician may use for the action: SID to its
	 * getObjectPropertiesFromSID properties with DOMAIN_NAME and SID_STRING. An object counts when its
	 * domain is delegated to him for the action and it lies in one of his OUs of that domain (authOUs:
	 * domain to OU DNs; a domain without OUs is delegated whole), or anywhere when ouUnrestricted.
	 */
	public static Hashtable<String, Properties> getObjectPropsFromSIDList(ADMPAuthObject authObject, ArrayList sidList, Hashtable<String, ArrayList<String>> authOUs, Boolean ouUnrestricted, Long actionId)
	{
		Hashtable<String, Properties> objects = new Hashtable<String, Properties>();
		if (sidList == null)
		{
			return objects;
		}
		for (Object o : sidList)
		{
			String sid = String.valueOf(o);
			Properties object = getObjectPropertiesFromSID(null, sid);
			String dn = object.getProperty("DN");
			String domainName = dn == null ? null : DomainUtil.getDomainNamefromDN(dn);
			if (domainName == null || (actionId != null && authObject != null && !HelpdeskUtil.isAuthorized(authObject, domainName, actionId)))
			{
				continue;
			}
			boolean inOU = Boolean.TRUE.equals(ouUnrestricted) || authObject == null || HelpdeskUtil.isAdmin(authObject.getLoginId());
			ArrayList<String> ous = null;
			if (!inOU && authOUs != null)
			{
				for (String domain : authOUs.keySet())
				{
					if (domain.equalsIgnoreCase(domainName))
					{
						ous = authOUs.get(domain);
					}
				}
				inOU = ous != null && ous.isEmpty();
				for (int i = 0; ous != null && !inOU && i < ous.size(); i++)
				{
					inOU = dn.equalsIgnoreCase(ous.get(i)) || dn.toLowerCase().endsWith("," + ous.get(i).toLowerCase());
				}
			}
			if (inOU)
			{
				object.put("DOMAIN_NAME", domainName);
				object.put("SID_STRING", sid);
				objects.put(sid, object);
			}
		}
		return objects;
	}

	/** The name of the mail-enabled object of the domain with that DN; null when none is known. */
	public static String getMOBDisplayNameFromDN(String domainName, String dn)
	{
		Row row = mailbox(domainName, "DISTINGUISHED_NAME", dn);
		return row == null ? null : (String) row.get("NAME");
	}

	/** The name of the mail-enabled object of the domain with that canonical name; null when none is known. */
	public static String getMOBDisplayNameFromCN(String domainName, String canonicalName)
	{
		Row row = mailbox(domainName, "CANONICAL_NAME", canonicalName);
		return row == null ? null : (String) row.get("NAME");
	}

	/** The DN of the mail-enabled object of the domain whose column (CANONICAL_NAME, LEGACY_EXCHANGE_DN, ...) holds the value; null when none. */
	public static String getMailboxObjectDN(String columnName, String value, String domainName)
	{
		Row row = mailbox(domainName, columnName, value);
		return row == null ? null : (String) row.get("DISTINGUISHED_NAME");
	}

	/** The class (user, group, contact, ...) of the mail recipient with that DN; user when it is not known. */
	public static String getMailRecipientObjectClass(String dn)
	{
		Row row = mailbox(null, "DISTINGUISHED_NAME", dn);
		if (row != null && row.get("OBJECT_CLASS") != null)
		{
			return (String) row.get("OBJECT_CLASS");
		}
		String[] tables = { "ADSMGroupGeneralDetails", "ADSMContactGeneralDetails" };
		String[] classes = { "group", "contact" };
		for (int i = 0; i < tables.length; i++)
		{
			if (first(tables[i], new Criteria(Column.getColumn(tables[i], "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false)) != null)
			{
				return classes[i];
			}
		}
		return "user";
	}

	/**
	 * Sets or clears "user cannot change password" on the user (userAccountControl 0x40, the flag
	 * the directory layer reads it from).
	 */
	public static void setUserCannotChangePass(boolean cannotChange, boolean isExistingUser, String domainName, Long loginId, String dn, String samAccountName, ArrayList extendedRights) throws Exception
	{
		Properties change = new Properties();
		change.put("ATTRIB_LDAP_NAME", "userAccountControl");
		change.put("ATTRIB_AND_VALUE", String.valueOf(~UF_PASSWD_CANT_CHANGE));
		change.put("ATTRIB_VALUE", cannotChange ? String.valueOf(UF_PASSWD_CANT_CHANGE) : "0");
		ArrayList changes = new ArrayList();
		changes.add(change);
		ADHandlerForMgmt.modifyUser(domainName, loginId, null, dn, changes, null, null, null);
	}

	/**
	 * Collects the photos of the photo tasks (named taskName) of the task sets: as
	 * getMatchedGuidwithFolder for each such task's inputs. The task sets are the automation's
	 * (AdmpTaskSet, with its AdmpTask list); they are read by their members' names, as the
	 * automation classes compile after this one.
	 */
	public static void checkTaskList(ArrayList taskSets, String taskName, ArrayList guidList, String domainName, Long loginId, AdventNetResourceBundle rb, String resultFolder)
	{
		if (taskSets == null || guidList == null)
		{
			return;
		}
		ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
		try
		{
			for (Object taskSet : taskSets)
			{
				Method getTasks = taskSet.getClass().getMethod("getAdmpTaskList");
				for (Object task : (List) getTasks.invoke(taskSet))
				{
					HashMap details = (HashMap) task.getClass().getMethod("getTaskInputDetailsMap").invoke(task);
					if (taskName.equalsIgnoreCase(String.valueOf(details.get("WF_ACTION_NAME"))) || taskName.equalsIgnoreCase(String.valueOf(details.get("SUB_CATEGORY_NAME"))))
					{
						actionDetails.add(details);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the tasks " + taskName, e);
		}
		if (!actionDetails.isEmpty())
		{
			getMatchedGuidwithFolder(guidList, actionDetails, null, domainName, loginId, rb, resultFolder);
		}
	}

	/**
	 * Puts the photo of each user (by GUID) that the photo actions name into the result folder as
	 * <GUID>.<format>: the photo is the file <the user's attributeName value>.<format> of the
	 * action's photo folder (inputs attributeName, format and folderPath). Answers the GUIDs that got
	 * a photo.
	 */
	public static ArrayList getMatchedGuidwithFolder(ArrayList guidList, ArrayList<HashMap> actionDetails, HashMap guidVsDetails, String domainName, Long loginId, AdventNetResourceBundle rb, String resultFolder)
	{
		ArrayList matched = new ArrayList();
		if (guidList == null || actionDetails == null || resultFolder == null)
		{
			return matched;
		}
		for (HashMap details : actionDetails)
		{
			if (!MODIFY_PHOTO_ACTION_ID.equals(details.get("REQUEST_ACTION")))
			{
				continue;
			}
			Properties inputs = inputs((List) details.get("MultipleInputs"));
			String attribute = inputs.getProperty("attributeName", "sAMAccountName");
			String format = inputs.getProperty("format", "jpg");
			String source = inputs.getProperty("folderPath");
			String column = userColumn(attribute);
			if (source == null || column == null)
			{
				LOGGER.log(Level.INFO, "The photo action names no photo folder or no known attribute ({0})", attribute);
				continue;
			}
			File target = new File(resultFolder.replace('\\', File.separatorChar).replace('/', File.separatorChar));
			target.mkdirs();
			for (Object guid : guidList)
			{
				Row user = first("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
				Object name = user == null ? null : user.get(column);
				File photo = name == null ? null : new File(source, name + "." + format);
				if (photo == null || !photo.isFile())
				{
					continue;
				}
				try
				{
					Files.copy(photo.toPath(), new File(target, guid + "." + format).toPath(), StandardCopyOption.REPLACE_EXISTING);
					matched.add(guid);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Cannot take the photo " + photo, e);
				}
			}
		}
		return matched;
	}

	/** The inputs of an action by name: each input's value, and each of its options' values by label. */
	private static Properties inputs(List inputList)
	{
		Properties inputs = new Properties();
		if (inputList == null)
		{
			return inputs;
		}
		for (Object o : inputList)
		{
			if (!(o instanceof AdmpInput))
			{
				continue;
			}
			AdmpInput input = (AdmpInput) o;
			if (input.getName() != null && input.getValue() != null)
			{
				inputs.setProperty(input.getName(), input.getValue());
			}
			if (input.getMultipleInput() != null)
			{
				for (FcOption option : input.getMultipleInput())
				{
					if (option.getLabel() != null && option.getValue() != null)
					{
						inputs.setProperty(option.getLabel(), option.getValue());
					}
				}
			}
		}
		return inputs;
	}

	/** The column of ADSMUserGeneralDetails that keeps the user attribute (LDAP name). */
	private static String userColumn(String ldapName)
	{
		Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), "ADSMUserGeneralDetails", QueryConstants.EQUAL, false));
		Row row = first("ADSMAttributeDetails", c);
		return row == null ? null : (String) row.get("ATTRIB_COLUMN_NAME");
	}

	private static Row mailbox(String domainName, String columnName, String value)
	{
		if (value == null)
		{
			return null;
		}
		Criteria c = new Criteria(Column.getColumn(MAILBOXES, columnName), value, QueryConstants.EQUAL, false);
		if (domainName != null)
		{
			c = c.and(new Criteria(Column.getColumn(MAILBOXES, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		}
		return first(MAILBOXES, c);
	}

	private static Properties find(ArrayList groupList, String key, String value)
	{
		if (groupList == null || value == null)
		{
			return null;
		}
		for (Object o : groupList)
		{
			Properties group = (Properties) o;
			if (value.equalsIgnoreCase(group.getProperty(key)))
			{
				return group;
			}
		}
		return null;
	}

	private static Row first(String table, Criteria criteria)
	{
		try
		{
			DataObject d = DataAccess.get(table, criteria);
			return d.isEmpty() ? null : d.getFirstRow(table);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + table, e);
			return null;
		}
	}

	private static String value(Properties object, String attribute)
	{
		Object v = object.get(attribute);
		if (v instanceof List)
		{
			List list = (List) v;
			return list.isEmpty() ? null : String.valueOf(list.get(0));
		}
		return v == null ? null : v.toString();
	}

	private static void put(Hashtable table, String key, Object value)
	{
		if (value != null)
		{
			table.put(key, value);
		}
	}
}
