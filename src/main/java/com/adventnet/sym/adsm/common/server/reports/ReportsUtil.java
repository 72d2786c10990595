package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report ids of the management actions (REPORT_ID of ADSMReports; the audit of an action is
 * filed under its report), grouped by object: users 1xxx, computers 2xxx, groups 4xxx, contacts
 * 5xxx, single-object modification 6xxx, Microsoft 365 and file servers 8xxx, OUs 9xxx. Where a
 * class elsewhere already names an id by literal, the constant carries that value.
 */
public class ReportsUtil
{
	private static final Logger LOGGER = Logger.getLogger(ReportsUtil.class.getName());

	/** The key column of directory objects in the result tables, and of Microsoft 365 objects. */
	public static final String TABLE_KEY = "OBJECT_GUID";
	public static final String O365_TABLE_KEY = "OBJECT_ID";

	// users
	public static final Integer BULK_USER_CREATION_REPORT_ID = 1001;
	public static final Integer RESET_PASSWORD_USER_MGMT_REPORT_ID = 1002;
	public static final Integer RESET_PASSWORD_REPORT_ID = RESET_PASSWORD_USER_MGMT_REPORT_ID;
	public static final Integer ENABLE_DISABLE_USER_MGMT_REPORT_ID = 1003;
	public static final Integer UNLOCK_USER_USER_MGMT_REPORT_ID = 1004;
	public static final Integer DELETE_USER_MGMT_REPORT_ID = 1005;
	public static final Integer DELETE_USER_REPORT_ID = DELETE_USER_MGMT_REPORT_ID;
	/** The same id as ModifyGroupAttributeListener's report. */
	public static final Integer MODIFY_GROUP_USER_MGMT_REPORT_ID = 1006;
	public static final Integer MOVE_USER_MGMT_REPORT_ID = 1007;
	public static final Integer MODIFY_ADDRESS_ORGANIZATION_REPORT_ID = 1008;
	public static final Integer AUTO_REPLY_USER_MGTM_REPORT_ID = 1009;
	public static final Integer MODIFY_BULK_USERS_TEMPLATE_REPORT_ID = 1010;
	public static final Integer MODIFY_USER_BY_CSV = 1011;
	public static final Integer RESTORE_DELETED_USERS = 1012;
	public static final Integer CUSTOM_SCRIPT = 1013;
	public static final Integer SET_MAILBOX_RIGHTS = 1014;

	// computers
	public static final Integer ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID = 2003;
	public static final Integer DELETE_COMPUTER_MGMT_REPORT_ID = 2005;
	public static final Integer MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID = 2006;
	public static final Integer MOVE_COMPUTER_MGMT_REPORT_ID = 2007;

	// groups
	public static final Integer BULK_GROUP_CREATION_REPORT_ID = 4001;
	/** The same id as ModifyOrganizationGroupListener's report. */
	public static final Integer GROUP_ORG_ATTR_MGMT_REPORT_ID = 4004;
	public static final Integer DELETE_GROUP_MGMT_REPORT_ID = 4005;
	public static final Integer MOVE_GROUP_MGMT_REPORT_ID = 4007;
	public static final Integer DYNAMIC_GROUP_MODIFICATION_REPORT_ID = 4008;
	public static final Integer RESTORE_DELETED_GROUPS = 4012;
	public static final Integer CUSTOM_SCRIPT_GROUP = 4013;

	// contacts
	public static final Integer BULK_CONTACT_CREATION_REPORT_ID = 5001;
	public static final Integer MODIFY_GROUP_CONTACT_MGMT_REPORT_ID = 5006;
	public static final Integer RESTORE_DELETED_CONTACTS = 5012;

	/** The same id as SingleObjectModificationUtil.MODIFY_SINGLE_USER_REPORT_ID. */
	public static final Integer SINGLE_USER_MODIFICATION_REPORT_ID = 6008;

	// file servers and Microsoft 365
	public static final Integer REMOVE_FOLDER_PERMISSIONS_REPORT_ID = 8012;
	public static final Integer REMOVE_ACE_PERMISSIONS_REPORT_ID = 8013;
	public static final Integer O365_LICENSE_MGMT_REPORT_ID = 8057;
	public static final Integer O365_ROLES_MGMT_REPORT_ID = 8059;
	public static final Integer REMOVE_FROM_ALL_O365_GROUPS = 8060;
	public static final Integer ASSIGN_REMOVE_CONDITIONAL_ACCESS_POLICY = 8061;
	public static final Integer BULK_SMB_CREATION_REPORT_ID = 8063;

	// OUs
	public static final Integer DELETE_OU_MGMT_REPORT_ID = 9005;

	/** The Microsoft 365 user reports and group reports (the report preview reads them from O365Users / O365Groups). */
	public static final Integer[] o365Userreports = new Integer[]{8055, 8056, 8057, 8058, 8059, 8060, 8061, 8062, 8063};
	public static final Integer[] o365GroupReports = new Integer[]{8064, 8065};
	public static final Integer[] o365reports = new Integer[]{8055, 8056, 8057, 8058, 8059, 8060, 8061, 8062, 8063, 8064, 8065};

	private static final Pattern MACRO = Pattern.compile("%(?:([A-Za-z]+):)?([^%]+)%");

	/** The delegation action of a report (ADSMReports.ACTION_ID), or null. */
	public static Long getActionId(Integer reportId)
	{
		Row row = getReportRow(reportId);
		return row == null ? null : (Long) row.get("ACTION_ID");
	}

	/** The report behind a workflow request action: the report of its management action. */
	public static Integer getRequestReportId(Long requestActionId)
	{
		try
		{
			DataObject actionDO = CommonUtil.getPersistence().get("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), requestActionId, 0));
			if (!actionDO.isEmpty())
			{
				Long mgmtActionId = (Long) actionDO.getFirstRow("ADSMWorkFlowActions").get("MGMT_ACTION_ID");
				if (mgmtActionId != null)
				{
					DataObject reportDO = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "ACTION_ID"), mgmtActionId, 0));
					if (!reportDO.isEmpty())
					{
						return (Integer) reportDO.getFirstRow("ADSMReports").get("REPORT_ID");
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot find the report of request action " + requestActionId, e);
		}
		return ENABLE_DISABLE_USER_MGMT_REPORT_ID;
	}

	/**
	 * The object types that the sync reads for a base table (the directory's object classes):
	 * user, group, computer, contact or organizationalUnit.
	 */
	public static ArrayList getReportTypes(String baseTableName)
	{
		ArrayList types = new ArrayList();
		String table = baseTableName == null ? "" : baseTableName.toLowerCase();
		if (table.contains("user"))
		{
			types.add("user");
		}
		else if (table.contains("group"))
		{
			types.add("group");
		}
		else if (table.contains("computer"))
		{
			types.add("computer");
		}
		else if (table.contains("contact"))
		{
			types.add("contact");
		}
		else if (table.contains("ou"))
		{
			types.add("organizationalUnit");
		}
		else
		{
			types.add("user");
		}
		return types;
	}

	/**
	 * The export views of a spreadsheet export and their stored form: the view name
	 * (SEPARATE_FILES, SINGLE_FILE, ...) and its description are the same text here.
	 */
	public static String getExportDataViewDescription(String exportDataView)
	{
		return exportDataView;
	}

	/**
	 * Reads a filter value that holds a macro: "%ad:column%" compares with another column of the
	 * same table (concatString when text stands beside the macro), "%fx:value%" with the value
	 * itself. Returns isMacroValue, prefix, column (the compared column), compareColumn,
	 * scriptValue and concatString.
	 */
	public static HashMap getMacroDetailMap(String value, String tableAlias)
	{
		HashMap map = new HashMap();
		map.put("isMacroValue", Boolean.FALSE);
		map.put("concatString", Boolean.FALSE);
		if (value == null)
		{
			return map;
		}
		Matcher matcher = MACRO.matcher(value);
		if (matcher.find())
		{
			String prefix = matcher.group(1) == null ? "ad" : matcher.group(1).toLowerCase();
			String name = matcher.group(2).trim();
			map.put("isMacroValue", Boolean.TRUE);
			map.put("prefix", prefix);
			map.put("concatString", Boolean.valueOf(!matcher.group(0).equals(value.trim())));
			if ("fx".equals(prefix))
			{
				map.put("scriptValue", name);
				map.put("column", Column.getColumn(tableAlias, name));
			}
			else
			{
				Column column = Column.getColumn(tableAlias, getColumnName(name));
				map.put("column", column);
				map.put("compareColumn", column);
			}
		}
		return map;
	}

	/** The OU of the domain with this DN as synced (ADSMOUDetails), empty when there is none. */
	public static Properties getOUDetails(String domainName, String ouDN, Long loginId)
	{
		Properties props = new Properties();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDN, 0, false);
			String domainDN = DomainUtil.getDefaultNamingContext(domainName);
			if (domainDN != null && !domainDN.equalsIgnoreCase(ouDN))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, 0, false));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMOUDetails", criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ADSMOUDetails");
				for (String column : row.getColumns())
				{
					if (row.get(column) != null)
					{
						props.put(column, row.get(column));
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the OU " + ouDN, e);
		}
		return props;
	}

	private static Row getReportRow(Integer reportId)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			if (!dataObject.isEmpty())
			{
				return dataObject.getFirstRow("ADSMReports");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read report " + reportId, e);
		}
		return null;
	}

	/** The result column of an attribute (ADSMAttributeDetails), or the name itself. */
	private static String getColumnName(String attribute)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attribute, 0, false);
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), attribute, 0, false));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);
			if (!dataObject.isEmpty())
			{
				return (String) dataObject.getFirstRow("ADSMAttributeDetails").get("ATTRIB_COLUMN_NAME");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "No attribute " + attribute, e);
		}
		return attribute;
	}
}
