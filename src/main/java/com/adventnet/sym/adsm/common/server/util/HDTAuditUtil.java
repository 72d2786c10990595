package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the technicians' audit: one ADSMAuditDetails row per operation (who, when, which
 * report's action, from which module and request) and one ADSMAuditObjs row per object it touched
 * (name, GUID, domain, status), with the changed attributes in ADSMAuditObjProps (TechAuditAPI).
 * The rows are added to the caller's audit DataObject with their keys generated; the caller stores
 * it. Archived audits live in the same tables with the archive time appended to their names.
 */
public class HDTAuditUtil
{
	private static final Logger LOGGER = Logger.getLogger(HDTAuditUtil.class.getName());

	/** STATUS_CODE of an audited object. */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	private static final String DETAILS = "ADSMAuditDetails";
	private static final String OBJECTS = "ADSMAuditObjs";

	// ---------------------------------------------------------------- operation rows

	/** Audits an operation of a report's action; returns its AUDIT_ID. */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		return fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, null, null);
	}

	/** An operation of the management API, made with an API token (its masked text in authTokenUsed). */
	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName)
	{
		return fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, rb, moduleName, null);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId)
	{
		Long actionId = reportId == null ? null : ReportsUtil.getActionId(reportId);
		Properties action = actionId == null ? new Properties() : getActionDetails(actionId);
		return addDetails(loginId, hostId, reportId == null ? null : Long.valueOf(reportId), action.getProperty("ACTION_NAME"), action.getProperty("ACTION_CATEGORY"), moduleName, requestId, authTokenUsed, auditDataObj);
	}

	/** As above, from a module (its resource key). */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName)
	{
		return fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleName, null);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId)
	{
		Long actionId = reportId == null ? null : ReportsUtil.getActionId(reportId);
		Properties action = actionId == null ? new Properties() : getActionDetails(actionId);
		return addDetails(loginId, hostId, reportId == null ? null : Long.valueOf(reportId), action.getProperty("ACTION_NAME"), action.getProperty("ACTION_CATEGORY"), moduleName, requestId, null, auditDataObj);
	}

	/** As above, with the action's name and category given. */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId, String actionName, String actionCategory)
	{
		return addDetails(loginId, hostId, reportId == null ? null : Long.valueOf(reportId), actionName, actionCategory, moduleName, requestId, null, auditDataObj);
	}

	/** Audits an operation named by its action (a workflow or assistant action); description is not stored (ADSMAuditDetails has no column for it, and every caller gives null). */
	public static Long fillAuditDetails(Long loginId, String hostId, Long reportId, String actionName, String actionCategory, String description, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId)
	{
		return fillAuditDetails(loginId, hostId, reportId, actionName, actionCategory, description, auditDataObj, rb, moduleName, requestId, null);
	}

	/** As above; authTokenUsed names the API token the operation came through. */
	public static Long fillAuditDetails(Long loginId, String hostId, Long reportId, String actionName, String actionCategory, String description, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId, String authTokenUsed)
	{
		return addDetails(loginId, hostId, reportId, actionName, actionCategory, moduleName, requestId, authTokenUsed, auditDataObj);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, long reportId, String actionName, String actionCategory, String description, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName)
	{
		return addDetails(loginId, hostId, Long.valueOf(reportId), actionName, actionCategory, moduleName, null, null, auditDataObj);
	}

	private static Long addDetails(Long loginId, String hostId, Long reportId, String actionName, String actionCategory, String moduleName, Long requestId, String authTokenUsed, DataObject auditDataObj)
	{
		try
		{
			Row row = new Row(DETAILS);
			row.set("LOGIN_ID", loginId);
			row.set("AUDIT_TIME", System.currentTimeMillis());
			row.set("HOST_ID", hostId);
			row.set("REPORT_ID", reportId);
			row.set("ACTION_NAME", actionName);
			row.set("ACTION_CATEGORY", actionCategory);
			row.set("MODULE_NAME", moduleName);
			row.set("REQUEST_ID", requestId);
			row.set("AUTHTOKEN_USED", authTokenUsed);
			auditDataObj.addRow(row);
			DataAccess.generateValues(row);
			return (Long) row.get("AUDIT_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot audit the operation of " + loginId, e);
			return null;
		}
	}

	// ---------------------------------------------------------------- object rows

	/** Audits an object of the operation; returns its OBJECT_ID. */
	public static Long fillAuditObjDetails(Long auditId, String objectName, String domainName, DataObject auditDataObj)
	{
		return addObject(auditId, objectName, null, domainName, null, null, null, null, null, auditDataObj);
	}

	public static Long fillAuditObjDetails(Long auditId, String objectName, String objectGuid, String domainName, DataObject auditDataObj, String objectType)
	{
		return addObject(auditId, objectName, objectGuid, domainName, objectType, null, null, null, null, auditDataObj);
	}

	/** An object of a bulk run, by its index in the run (FcBulkObjectIndexDetails.OBJECT_INDEX_ID). */
	public static Long fillAuditObjDetails(Long auditId, Long objectIndexId, String objectName, String domainName, DataObject auditDataObj)
	{
		return addObject(auditId, objectName, null, domainName, null, objectIndexId, null, null, null, auditDataObj);
	}

	/** An object of a request or API call: userIndex / folderIndex locate it in the request's input. */
	public static Long fillAuditObjDetails(Long auditId, Long userIndex, Long folderIndex, String objectName, String domainName, DataObject auditDataObj, boolean isWorkflowMode)
	{
		return addObject(auditId, objectName, null, domainName, null, userIndex, folderIndex, isWorkflowMode, null, auditDataObj);
	}

	public static Long fillAuditObjDetails(Long auditId, Long userIndex, Long folderIndex, String objectName, String objectGuid, String domainName, DataObject auditDataObj, String objectType, boolean isWorkflowMode)
	{
		return addObject(auditId, objectName, objectGuid, domainName, objectType, userIndex, folderIndex, isWorkflowMode, null, auditDataObj);
	}

	/** A folder of a file-server operation (by its index in the request). */
	public static Long fillAuditObjDetails(Long auditId, Long folderIndex, Long userIndex, String folderPath, String domainName, String objectType, Boolean isWorkflowMode, DataObject auditDataObj)
	{
		return addObject(auditId, folderPath, null, domainName, objectType, userIndex, folderIndex, isWorkflowMode, null, auditDataObj);
	}

	public static Long fillAuditObjDetails(Long auditId, Long folderIndex, Long userIndex, String folderPath, String objectGuid, String domainName, String objectType, boolean isWorkflowMode, DataObject auditDataObj)
	{
		return addObject(auditId, folderPath, objectGuid, domainName, objectType, userIndex, folderIndex, isWorkflowMode, null, auditDataObj);
	}

	/** A Microsoft 365 object (by its object id in the tenant); templateCategoryId marks a template's object. */
	public static Long fillAuditObjDetails(Long auditId, Long userIndex, Long folderIndex, String objectName, String objectGuid, String domainName, String objectType, DataObject auditDataObj, Long templateCategoryId, boolean isWorkflowMode, boolean isFolder)
	{
		return addObject(auditId, objectName, objectGuid, domainName, objectType, userIndex, isFolder ? folderIndex : null, isWorkflowMode, templateCategoryId, auditDataObj);
	}

	private static Long addObject(Long auditId, String objectName, String objectGuid, String domainName, String objectType, Long userIndex, Long folderIndex, Boolean isWorkflowMode, Long templateCategoryId, DataObject auditDataObj)
	{
		try
		{
			Row row = new Row(OBJECTS);
			row.set("AUDIT_ID", auditId);
			row.set("OBJECT_NAME", objectName);
			row.set("OBJECT_GUID", objectGuid);
			row.set("OBJECT_DOMAIN", domainName);
			row.set("OBJECT_TYPE", objectType);
			row.set("USER_INDEX", userIndex);
			row.set("FOLDER_INDEX", folderIndex);
			row.set("IS_WORKFLOW_MODE", isWorkflowMode == null ? Boolean.FALSE : isWorkflowMode);
			row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			auditDataObj.addRow(row);
			DataAccess.generateValues(row);
			return (Long) row.get("OBJECT_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot audit the object " + objectName, e);
			return null;
		}
	}

	/**
	 * Records an object's outcome: STATUS is the message (error_msg), STATUS_CODE the given
	 * status_code, else SUCCESS.
	 */
	public static void fillAuditObjectStatus(Hashtable auditInfo, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		Row row = getObjectRow(auditInfo.get("object_id"), auditDataObj);
		if (row == null)
		{
			return;
		}
		try
		{
			Object message = auditInfo.get("error_msg");
			row.set("STATUS", message == null ? "" : message.toString());
			Object code = auditInfo.get("status_code");
			row.set("STATUS_CODE", code instanceof Number ? Integer.valueOf(((Number) code).intValue()) : Integer.valueOf(SUCCESS));
			auditDataObj.updateRow(row);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot record the audit status", e);
		}
	}

	/** Sets a column (OBJECT_NAME, OBJECT_DOMAIN, ...) of an audited object. */
	public static void updateAuditData(Long objectId, String value, String columnName, DataObject auditDataObj)
	{
		Row row = getObjectRow(objectId, auditDataObj);
		if (row != null)
		{
			try
			{
				row.set(columnName, value);
				auditDataObj.updateRow(row);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot update the audited object " + objectId, e);
			}
		}
	}

	/**
	 * The stored audited object: its ADSMAuditObjs columns (OBJECT_ID, AUDIT_ID, USER_INDEX,
	 * TEMPLATE_CATEGORY_ID as text, STATUS, OBJECT_TYPE, ...) and the REPORT_ID (Integer) of its
	 * operation; the columns without a value are left out, and the map is empty when there is no
	 * such object.
	 */
	public static HashMap getAuditObjDetails(Long objectId)
	{
		HashMap details = new HashMap();
		try
		{
			DataObject objects = DataAccess.get(OBJECTS, new Criteria(Column.getColumn(OBJECTS, "OBJECT_ID"), objectId, 0));
			Row row = objects.getFirstRow(OBJECTS);
			if (row == null)
			{
				return details;
			}
			for (String column : row.getColumns())
			{
				Object value = row.get(column);
				if (value != null)
				{
					details.put(column, value instanceof String ? value : value.toString());
				}
			}
			DataObject operation = DataAccess.get(DETAILS, new Criteria(Column.getColumn(DETAILS, "AUDIT_ID"), row.get("AUDIT_ID"), 0));
			Object reportId = operation.isEmpty() ? null : operation.getFirstValue(DETAILS, "REPORT_ID");
			if (reportId != null)
			{
				details.put("REPORT_ID", Integer.valueOf(((Number) reportId).intValue()));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the audited object " + objectId, e);
		}
		return details;
	}

	private static Row getObjectRow(Object objectId, DataObject auditDataObj)
	{
		if (objectId == null || auditDataObj == null)
		{
			return null;
		}
		try
		{
			return auditDataObj.getRow(OBJECTS, new Criteria(Column.getColumn(OBJECTS, "OBJECT_ID"), objectId, 0));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "No audited object " + objectId, e);
			return null;
		}
	}

	/** An action's ACTION_NAME and ACTION_CATEGORY (ADMPActionDetails); empty when it is unknown. */
	public static Properties getActionDetails(Long actionId)
	{
		Properties props = new Properties();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ADMPActionDetails");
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
			LOGGER.log(Level.WARNING, "Cannot read action " + actionId, e);
		}
		return props;
	}

	// ---------------------------------------------------------------- reading the audit

	/**
	 * One query over the live audit and the loaded archives (ADSMAuditDetails joined with
	 * ADSMAuditObjs and its archived copies), selecting the attributes' columns (TABLE_NAME,
	 * ATTRIB_COLUMN_NAME) and the technician, newest first; the paging is the caller's.
	 */
	public static Query getRowsFromAllTablesQuery(Collection<Long> archiveTimes, List<?> attributeList, PageNavigation pageNavigation, Criteria auditCriteria)
	{
		try
		{
			Query query = getAuditQuery("", attributeList, auditCriteria);
			if (archiveTimes != null)
			{
				for (Long archiveTime : archiveTimes)
				{
					query = new UnionQueryImpl(query, getAuditQuery("_" + archiveTime, attributeList, auditCriteria), true);
				}
			}
			if (query instanceof UnionQueryImpl)
			{
				((UnionQueryImpl) query).addSortColumn(new SortColumn(Column.getColumn(null, "AUDIT_TIME"), false));
			}
			return query;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot build the audit query", e);
			return null;
		}
	}

	private static SelectQuery getAuditQuery(String suffix, List<?> attributeList, Criteria auditCriteria)
	{
		String details = DETAILS + suffix;
		String objects = OBJECTS + suffix;
		SelectQuery query = new SelectQueryImpl(Table.getTable(details));
		query.addJoin(new Join(Table.getTable(details), Table.getTable(objects), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2));
		for (Object o : attributeList)
		{
			Properties attribute = (Properties) o;
			String table = attribute.getProperty("TABLE_NAME");
			String column = attribute.getProperty("ATTRIB_COLUMN_NAME");
			query.addSelectColumn(Column.getColumn(table == null ? details : table + suffix, column, column));
		}
		query.addSelectColumn(Column.getColumn(details, "LOGIN_ID", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn(details, "AUDIT_TIME", "AUDIT_TIME"));
		query.addSelectColumn(Column.getColumn(objects, "OBJECT_ID", "OBJECT_ID"));
		if (auditCriteria != null)
		{
			query.setCriteria(auditCriteria);
		}
		if (suffix.isEmpty())
		{
			query.addSortColumn(new SortColumn(Column.getColumn(details, "AUDIT_TIME"), false));
		}
		return query;
	}

	/**
	 * Checks that the audit can be archived: when the archive location of the settings is set
	 * but cannot be written, archiving is turned off (ARCHIVE_ENABLED false) so no data is lost.
	 */
	public static void checkForBackUp()
	{
		String location = com.adventnet.sym.adsm.security.server.ADSMPersUtil.getSyMParameter("ARCHIVE_LOCATION");
		if (location != null && !location.isEmpty())
		{
			java.io.File folder = new java.io.File(location);
			if (!(folder.isDirectory() && folder.canWrite()))
			{
				LOGGER.log(Level.WARNING, "The audit archive location {0} cannot be written; archiving is turned off", location);
				com.adventnet.sym.adsm.security.server.ADSMPersUtil.updateSyMParameter("ARCHIVE_ENABLED", "false");
			}
		}
	}

}
