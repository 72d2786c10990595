package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's common helpers: the persistence accessor, product parameters and build details,
 * encryption of stored secrets, escaping for LDAP, PowerShell, HTML and table names, and the
 * licence questions that it forwards to LicenseMgr.
 *
 * Secrets are encrypted with AES-GCM under a 256-bit key kept in the server home
 * (conf/admp_secret.key, created with a random key on first use); the stored form is
 * "AES256:" followed by the Base64 of the nonce and the cipher text.
 */
public class CommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	/** The built-in administrator's login. */
	public static final Long ADMIN_LOGIN_ID = ADMPAuthUtil.ADMIN_LOGIN_ID;

	/** The attributes that identify a directory object in an input row, in the order they are tried. */
	public static final String[] KEY_LDAP_NAMES = new String[]{"objectGUID", "distinguishedName", "sAMAccountName", "userPrincipalName", "mail", "displayName", "name"};

	private static final String ENCRYPTED_PREFIX = "AES256:";
	private static final String MASK_VALUE = "********";
	private static final String KEY_FILE = "admp_secret.key";
	private static SecretKeySpec secretKey = null;

	private static final String[] GENERAL_DETAILS_TABLES = new String[]{"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"};

	public static Persistence getPersistence()
	{
		return Persistence.getInstance();
	}

	/** The same persistence; the flags of the vendor's variant (no cache, no transaction) change nothing here. */
	public static Persistence getPersistence(boolean[] flags)
	{
		return getPersistence();
	}

	public static Persistence getCachedPersistence()
	{
		return getPersistence();
	}

	public static Persistence getPersistenceNT()
	{
		return getPersistence();
	}

	/** The rows of table that criteria selects (all when null); none when the table cannot be read. */
	public static List<Row> getRows(String table, Criteria criteria)
	{
		List<Row> rows = new ArrayList<Row>();
		try
		{
			DataObject dataObject = getPersistence().get(table, criteria);
			Iterator it = dataObject.getRows(table);
			while (it.hasNext())
			{
				rows.add((Row) it.next());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + table, e);
		}
		return rows;
	}

	// ---------------------------------------------------------------- product details and parameters

	public static String getProductParamValue(String paramName)
	{
		return com.manageengine.ads.fw.util.CommonUtil.getProductParamValue(paramName);
	}

	public static Long getProductId()
	{
		return com.manageengine.ads.fw.util.CommonUtil.getProductId();
	}

	public static String getProductName()
	{
		return com.manageengine.ads.fw.util.CommonUtil.getProductName();
	}

	public static Properties getProductDetails()
	{
		return com.manageengine.ads.fw.util.CommonUtil.getProductDetails();
	}

	public static String getBuildNumber()
	{
		return getProductDetails().getProperty("product.build_number");
	}

	/** The folder of the product's logs: server.home/logs. */
	public static String getProductLogsLocation()
	{
		return System.getProperty("server.home", System.getProperty("app.home")) + File.separator + "logs";
	}

	public static boolean isDemo()
	{
		return com.manageengine.ads.fw.util.CommonUtil.isDemo();
	}

	public static boolean isFIPSModeEnabled()
	{
		return com.manageengine.ads.fw.util.CommonUtil.isFIPSModeEnabled();
	}

	/** Set by the product parameter AUTOMATION_TESTING for test runs of the scheduler. */
	public static boolean isAutomationTesting()
	{
		return Boolean.parseBoolean(getProductParamValue("AUTOMATION_TESTING"));
	}

	public static boolean isIncludeXLSExportOption()
	{
		return Boolean.parseBoolean(getProductParamValue("INCLUDE_XLS_EXPORT_OPTION"));
	}

	public static boolean isGDPRComplianceEnabled()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("GDPR_COMPLIANCE_ENABLED"));
	}

	public static boolean isOrgCaseSensitiveorNot()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ORG_ATTRIBUTE_CASE_SENSITIVE"));
	}

	public static boolean showOUTreeStructure()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SHOW_OU_TREE_STRUCTURE"));
	}

	/** True when the administrator has turned off the product for everyone but himself. */
	public static boolean isAccessToProductDisabled()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("DISABLE_ACCESS_TO_PRODUCT"));
	}

	/** True when at least one technician login exists. */
	public static boolean isAdmpTechAvailable()
	{
		try
		{
			return !getPersistence().get("AaaLogin", (Criteria) null).isEmpty();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the logins", e);
		}
		return false;
	}

	// ---------------------------------------------------------------- licence questions

	/** Whether the licensed object count of a module is used up (LicenseMgr answers). */
	public static boolean isLicenseExceeded(String moduleName)
	{
		return LicenseMgr.getInstance().isLicenseExceeded(moduleName);
	}

	public static boolean isLog360LimitedLicense()
	{
		return LicenseMgr.getInstance().isLog360LimitedLicense();
	}

	public static int getLog360LimitedLicenseTechniciansCount()
	{
		return LicenseMgr.getInstance().getLog360LimitedLicenseTechniciansCount();
	}

	public static boolean isADMPLimitedFeatureupdated()
	{
		return LicenseMgr.getInstance().isLimitedFeatureEdition();
	}

	// ---------------------------------------------------------------- logins

	/** The user id of a login (AaaLogin.USER_ID), or null. */
	public static Long getUserId(Long loginId)
	{
		Row row = getLoginRow(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		return row == null ? null : (Long) row.get("USER_ID");
	}

	/** The name a technician is shown by: his full name, else his login name. */
	public static String getUserName(Long loginId)
	{
		return HelpdeskUtil.getName(loginId);
	}

	/** The login id of a user (AaaLogin.LOGIN_ID), or null. */
	public static Long getLoginId(Long userId)
	{
		Row row = getLoginRow(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		return row == null ? null : (Long) row.get("LOGIN_ID");
	}

	/** The domain a technician logs on to, as its DNS name when the domain is configured. */
	public static String getTechnicianDomainName(Long loginId)
	{
		Row row = getLoginRow(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		if (row == null)
		{
			return null;
		}
		String domainName = (String) row.get("DOMAINNAME");
		String dnsName = DomainUtil.getDomainNameFromFlatName(domainName);
		return dnsName != null ? dnsName : domainName;
	}

	private static Row getLoginRow(Criteria criteria)
	{
		try
		{
			DataObject dataObject = getPersistence().get("AaaLogin", criteria);
			if (!dataObject.isEmpty())
			{
				return dataObject.getFirstRow("AaaLogin");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the login", e);
		}
		return null;
	}

	// ---------------------------------------------------------------- secrets

	/** Encrypts a secret for storage; a null value stays null. */
	public static String encrypt(String plainText)
	{
		if (plainText == null)
		{
			return null;
		}
		try
		{
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, nonce));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[nonce.length + cipherText.length];
			System.arraycopy(nonce, 0, out, 0, nonce.length);
			System.arraycopy(cipherText, 0, out, nonce.length, cipherText.length);
			return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(out);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * Decrypts a value that encrypt made. Anything else (another key, a changed or a plain value)
	 * gives an empty string; a null value stays null.
	 */
	public static String decrypt(String encryptedText)
	{
		if (encryptedText == null)
		{
			return null;
		}
		if (!encryptedText.startsWith(ENCRYPTED_PREFIX))
		{
			return "";
		}
		try
		{
			byte[] in = Base64.getDecoder().decode(encryptedText.substring(ENCRYPTED_PREFIX.length()));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, in, 0, 12));
			return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Cannot decrypt a value", e);
			return "";
		}
	}

	/** The text shown in place of a password. */
	public static String getMaskValue()
	{
		return MASK_VALUE;
	}

	private static synchronized SecretKeySpec getSecretKey() throws Exception
	{
		if (secretKey == null)
		{
			String home = System.getProperty("server.home", System.getProperty("app.home"));
			File keyFile = new File(home + File.separator + "conf" + File.separator + KEY_FILE);
			byte[] key;
			if (keyFile.isFile())
			{
				key = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
			}
			else
			{
				key = new byte[32];
				new SecureRandom().nextBytes(key);
				keyFile.getParentFile().mkdirs();
				Files.write(keyFile.toPath(), Base64.getEncoder().encode(key));
			}
			secretKey = new SecretKeySpec(key, "AES");
		}
		return secretKey;
	}

	// ---------------------------------------------------------------- escaping

	public static String checkAndSanitizeHTML(String html)
	{
		return com.manageengine.ads.fw.util.CommonUtil.checkAndSanitizeHTML(html);
	}

	/**
	 * Escapes a DN for the directory calls, which read a name as a composite name: a "/" inside
	 * the DN becomes "\/".
	 */
	public static String escapeDN(String distinguishedName)
	{
		if (distinguishedName == null)
		{
			return null;
		}
		return distinguishedName.replace("\\/", "/").replace("/", "\\/");
	}

	/** Escapes a value for an LDAP search filter (RFC 4515): \ * ( ) and NUL. */
	public static String escapeSpecialCharacters(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Puts a backslash before every occurrence of each of the given characters. */
	public static String escapeString(String value, String[] escapeChars)
	{
		if (value == null || escapeChars == null)
		{
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			String c = String.valueOf(value.charAt(i));
			for (String escapeChar : escapeChars)
			{
				if (escapeChar.equals(c))
				{
					sb.append('\\');
					break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Undoes escapeString: drops the backslash before each of the given characters. */
	public static String deEscapeString(String value, String[] escapeChars)
	{
		if (value == null || escapeChars == null)
		{
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				String next = String.valueOf(value.charAt(i + 1));
				for (String escapeChar : escapeChars)
				{
					if (escapeChar.equals(next))
					{
						c = value.charAt(++i);
						break;
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Makes a value safe inside a double-quoted PowerShell string: ` " $ and typographic quotes get a backtick. */
	public static String getPowerShellEscapedValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if (c == '`' || c == '"' || c == '$' || c == '\u201C' || c == '\u201D' || c == '\u201E')
			{
				sb.append('`');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String htmlEscape(String value)
	{
		return EscapeUtil.htmlEscape(value);
	}

	/** The escaping used for values written into audit reports: the same as htmlEscape. */
	public static String htmlEscapeForAuditReport(String value)
	{
		return htmlEscape(value);
	}

	/** Undoes htmlEscape. */
	public static String htmlDeEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'").replace("&amp;", "&");
	}

	/** Replaces the characters that a folder name cannot hold (\ / : * ? " < > |) with "_". */
	public static String replaceFolderSplChars(String name)
	{
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** A table name made of letters, digits and "_" only: any other character becomes "_". */
	public static String escapedTableName(String tableName)
	{
		return tableName == null ? null : tableName.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** escapedTableName, with a leading "T" when the name would start with a digit. */
	public static String getValidTableName(String tableName)
	{
		String name = escapedTableName(tableName);
		if (name != null && !name.isEmpty() && Character.isDigit(name.charAt(0)))
		{
			name = "T" + name;
		}
		return name;
	}

	/** The table that holds the SIDs read from a domain during a sync. */
	public static String getSIDTableName(String domainName)
	{
		return getValidTableName(domainName + "_SID");
	}

	// ---------------------------------------------------------------- small checks

	/** True when the two lists do not hold the same values (order and repeats aside). */
	public static boolean isDiffList(ArrayList<String> list1, ArrayList<String> list2)
	{
		if (list1 == null || list2 == null)
		{
			return list1 != list2;
		}
		return !new HashSet<String>(list1).equals(new HashSet<String>(list2));
	}

	/** True for the attributes that hold a user's photo. */
	public static boolean isUserPhoto(String attribName)
	{
		return attribName != null && (attribName.equalsIgnoreCase("thumbnailPhoto") || attribName.equalsIgnoreCase("jpegPhoto")
				|| attribName.equalsIgnoreCase("photo") || attribName.equalsIgnoreCase("userPhoto"));
	}

	/**
	 * Whether a scheduler's reports can be stored under the given folder: no folder (the default
	 * location) is valid; otherwise the folder must exist or be creatable, and be writable.
	 */
	public static boolean isValidStoragePath(String path, String schedulerName)
	{
		if (path == null || path.trim().isEmpty())
		{
			return true;
		}
		File folder = new File(path.trim());
		if (!folder.exists() && !folder.mkdirs())
		{
			LOGGER.log(Level.INFO, "The storage path {0} of scheduler {1} cannot be created", new Object[]{path, schedulerName});
			return false;
		}
		return folder.isDirectory() && folder.canWrite();
	}

	// ---------------------------------------------------------------- rows and queries

	/** One Properties per row of the table, column name to value (null values left out). */
	public static ArrayList getList(DataObject dataObject, String tableName) throws Exception
	{
		ArrayList list = new ArrayList();
		Iterator it = dataObject.getRows(tableName);
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			list.add(toProperties(row, row.getColumns().toArray(new String[0])));
		}
		return list;
	}

	/** One Properties per row of the table, holding the given columns (null values left out). */
	public static ArrayList getList(DataObject dataObject, String[] columns, String tableName) throws Exception
	{
		ArrayList list = new ArrayList();
		Iterator it = dataObject.getRows(tableName);
		while (it.hasNext())
		{
			list.add(toProperties((Row) it.next(), columns));
		}
		return list;
	}

	/** Runs the SQL and gives one Properties per result row, holding the given columns. */
	public static ArrayList getList(String query, String[] columns) throws Exception
	{
		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery(query, connection);
			while (dataSet.next())
			{
				Properties props = new Properties();
				for (String column : columns)
				{
					Object value = dataSet.getValue(column);
					if (value != null)
					{
						props.put(column, value.toString());
					}
				}
				list.add(props);
			}
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	/** The number of rows that the SQL gives. */
	public static int getSidListCount(String query) throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery("SELECT COUNT(*) FROM (" + query + ") sid_list", connection);
			return dataSet.next() ? ((Number) dataSet.getValue(1)).intValue() : 0;
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Runs a member query (GroupMemberDataSource's: each object's name, ouname, DISTINGUISHED_NAME
	 * and objectClass, and each additional column as <column>alias) and gives one Properties per
	 * member with DISPLAY_NAME, OU_NAME, DISTINGUISHED_NAME, SID_IDENTIFIER (its object class) and
	 * the additional columns.
	 */
	public static ArrayList getMembers(String query, ArrayList<String> additionalColumns) throws Exception
	{
		ArrayList<String> columns = new ArrayList<String>(Arrays.asList("DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME", "SID_IDENTIFIER"));
		ArrayList<String> selected = new ArrayList<String>(Arrays.asList("name", "ouname", "DISTINGUISHED_NAME", "objectClass"));
		if (additionalColumns != null)
		{
			for (String column : additionalColumns)
			{
				if (!columns.contains(column))
				{
					columns.add(column);
					selected.add(column + "alias");
				}
			}
		}
		ArrayList members = getList(query, selected.toArray(new String[0]));
		for (Object member : members)
		{
			Properties props = (Properties) member;
			for (int i = 0; i < columns.size(); i++)
			{
				Object value = props.remove(selected.get(i));
				if (value != null)
				{
					props.put(columns.get(i), value);
				}
			}
		}
		return members;
	}

	/**
	 * Runs a select query and gives one JSON object per row with the named columns. With localize
	 * set, text values are read as resource keys. columnVsKey renames a column in the output;
	 * excludeColumns are left out.
	 */
	public static JSONArray getJSONArrayFromSQuery(SelectQuery query, List<String> columnNames, boolean localize, AdventNetResourceBundle rb, Map<String, String> columnVsKey, List<String> excludeColumns) throws Exception
	{
		JSONArray array = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery(query, connection);
			while (dataSet.next())
			{
				JSONObject json = new JSONObject();
				for (String column : columnNames)
				{
					if (excludeColumns != null && excludeColumns.contains(column))
					{
						continue;
					}
					Object value = dataSet.getValue(column);
					if (localize && rb != null && value instanceof String)
					{
						value = rb.getString((String) value);
					}
					String key = columnVsKey != null && columnVsKey.get(column) != null ? columnVsKey.get(column) : column;
					json.put(key, value == null ? JSONObject.NULL : value);
				}
				array.put(json);
			}
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return array;
	}

	/** Sets each of the columns that the table holds a value for. */
	public static void updateRow(Row row, Hashtable values, String[] columns)
	{
		for (String column : columns)
		{
			if (values.containsKey(column))
			{
				row.set(column, values.get(column));
			}
		}
	}

	/** The object name recorded in an audit DataObject (its last ADSMAuditObjs row), or "". */
	public static String objNameFromDataObj(DataObject auditDataObj)
	{
		try
		{
			if (auditDataObj != null && auditDataObj.containsTable("ADSMAuditObjs"))
			{
				Row row = auditDataObj.getLastRow("ADSMAuditObjs");
				Object name = row == null ? null : row.get("OBJECT_NAME");
				return name == null ? "" : name.toString();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "No object name in the audit data", e);
		}
		return "";
	}

	/** The DN of the object with the SID in the domain, as synced into the database; null when unknown. */
	public static String getDistinguishedName(String domainName, String sid)
	{
		Row row = findObjectRow(domainName, "SID_STRING", sid);
		return row == null ? null : (String) row.get("DISTINGUISHED_NAME");
	}

	/**
	 * The name of a synced object found by its SID (isSid) or GUID: its sAMAccountName, else its
	 * full name, else its name from the DN; "" when unknown.
	 */
	public static String getNameFromID(String id, String domainName, Boolean isSid)
	{
		Row row = findObjectRow(domainName, Boolean.TRUE.equals(isSid) ? "SID_STRING" : "OBJECT_GUID", id);
		if (row == null)
		{
			return "";
		}
		List<String> columns = row.getColumns();
		for (String column : new String[]{"SAM_ACCOUNT_NAME", "FULL_NAME"})
		{
			if (columns.contains(column) && row.get(column) != null && !"".equals(row.get(column)))
			{
				return row.get(column).toString();
			}
		}
		String dn = (String) row.get("DISTINGUISHED_NAME");
		if (dn == null)
		{
			return "";
		}
		// the value of the DN's first RDN, its escapes removed
		String rdn = dn.split("(?<!\\\\),")[0];
		return rdn.substring(rdn.indexOf('=') + 1).replace("\\", "");
	}

	private static Row findObjectRow(String domainName, String column, String value)
	{
		if (value == null)
		{
			return null;
		}
		for (String table : GENERAL_DETAILS_TABLES)
		{
			try
			{
				Criteria criteria = new Criteria(Column.getColumn(table, column), value, 0, false);
				if (domainName != null)
				{
					criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0, false));
				}
				DataObject dataObject = getPersistence().get(table, criteria);
				if (!dataObject.isEmpty())
				{
					return dataObject.getFirstRow(table);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "Cannot search " + table, e);
			}
		}
		return null;
	}

	/**
	 * Adds to each modified attribute the status of the policy check made on it (policyStatusMap:
	 * LDAP name to a message key), as POLICY_STATUS in the attribute's Hashtable.
	 */
	public static void getAttributeModified(HashMap policyStatusMap, ArrayList modifyAttributeList, AdventNetResourceBundle rb)
	{
		for (Object o : modifyAttributeList)
		{
			if (!(o instanceof Hashtable))
			{
				continue;
			}
			Hashtable attribute = (Hashtable) o;
			Object status = policyStatusMap.get(attribute.get("ATTRIB_LDAP_NAME"));
			if (status != null)
			{
				attribute.put("POLICY_STATUS", rb != null ? rb.getString(status.toString()) : status.toString());
			}
		}
	}

	private static Properties toProperties(Row row, String[] columns)
	{
		Properties props = new Properties();
		for (String column : columns)
		{
			Object value = row.get(column);
			if (value != null)
			{
				props.put(column, value.toString());
			}
		}
		return props;
	}
}
