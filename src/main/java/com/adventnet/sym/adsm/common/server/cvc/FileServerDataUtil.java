package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the inputs of a file-server permission change out of its CVC data (the rows that
 * CVCDataUtil.constructCVCDataDo made from the form): the folders (CVCFolderSelectionData), the
 * folder depth (CVCFolderLevelData), the check boxes (CVCCheckBoxData) and the permissions
 * (CVCPermissionData, each with its access masks in CVCAccessMaskData), in the shapes that
 * FileServerMgmtTask and the directory layer's permission calls take.
 */
public class FileServerDataUtil {

	private static final Logger LOGGER = Logger.getLogger(FileServerDataUtil.class.getName());

	private static final String FOLDERS = "CVCFolderSelectionData";
	private static final String PERMISSIONS = "CVCPermissionData";
	private static final String MASKS = "CVCAccessMaskData";
	private static final String[] ACCOUNT_TABLES = { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails" };

	/** The delegation action of the report (ADSMReports.ACTION_ID), or null. */
	public static Long getActionIdFromReportId(Integer reportId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ADSMReports", "ACTION_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The action of report " + reportId + " could not be read", e);
			return null;
		}
	}

	/** How many levels of subfolders below each selected folder the change reaches; 0 when not given. */
	public static int getFolderLevel(DataObject cvcData) {
		try {
			if (cvcData.containsTable("CVCFolderLevelData")) {
				Object level = cvcData.getFirstValue("CVCFolderLevelData", "FOLDER_LEVEL");
				if (level != null) {
					return ((Number) level).intValue();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The folder level could not be read", e);
		}
		return 0;
	}

	/** The form's check boxes, each name with "true" or "false". */
	public static Properties getInputProp(DataObject cvcData) {
		Properties inputProp = new Properties();
		try {
			if (cvcData.containsTable("CVCCheckBoxData")) {
				Iterator rows = cvcData.getRows("CVCCheckBoxData");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					if (row.get("CHECKBOX_NAME") != null) {
						inputProp.put(row.get("CHECKBOX_NAME"), String.valueOf(Boolean.TRUE.equals(row.get("VALUE"))));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The check boxes could not be read", e);
		}
		return inputProp;
	}

	public static ArrayList<Properties> getFolderPropList(DataObject cvcData) {
		return getFolderPropList(cvcData, null);
	}

	/**
	 * The selected folders (those matching the criteria, when given), each as Properties with
	 * FOLDER_NAME, FOLDER_PATH, CVC_FOLDER_ID (the folder input's id, as text), FOLDER_TYPE (the
	 * kind of permission to change: SHARE, or DIRECTORY for NTFS) and NTFS_OR_DFS (dfs for a
	 * namespace path, else ntfs).
	 */
	public static ArrayList<Properties> getFolderPropList(DataObject cvcData, Criteria criteria) {
		ArrayList<Properties> folders = new ArrayList<Properties>();
		try {
			if (!cvcData.containsTable(FOLDERS)) {
				return folders;
			}
			Iterator rows = criteria == null ? cvcData.getRows(FOLDERS) : cvcData.getRows(FOLDERS, criteria);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String path = (String) row.get("FOLDER_PATH");
				String name = (String) row.get("FOLDER_NAME");
				Properties folder = new Properties();
				folder.put("FOLDER_PATH", path);
				folder.put("FOLDER_NAME", name != null ? name : path.substring(path.lastIndexOf('\\') + 1));
				folder.put("CVC_FOLDER_ID", String.valueOf(row.get("INPUT_ID")));
				folder.put("FOLDER_TYPE", row.get("FOLDER_TYPE") != null ? row.get("FOLDER_TYPE") : "DIRECTORY");
				folder.put("NTFS_OR_DFS", row.get("NTFS_OR_DFS") != null ? row.get("NTFS_OR_DFS") : "ntfs");
				folders.add(folder);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The folders could not be read", e);
		}
		return folders;
	}

	public static ArrayList getPermissionDetails(DataObject cvcData, String action) {
		return getPermissionDetails(cvcData, null, action);
	}

	/**
	 * The permissions to apply (those matching the criteria, when given), one per trustee:
	 * {TRUSTEE: the account's SID, ACCOUNT_NAME, CVC_PERMISSION_ID, PERMISSION: one entry per
	 * access mask {operation (the action), ACE_ID, ACE_TYPE (0 allow, 1 deny), ACCESS_MASK,
	 * INHERIT_TYPE_FLAG, CVC_PERMISSION_ID}}. A permission without masks stands for all of them
	 * (mask -1) when it removes, and is left out otherwise. An account whose SID is not known is
	 * left out.
	 */
	public static ArrayList getPermissionDetails(DataObject cvcData, Criteria criteria, String action) {
		ArrayList<Properties> permissions = new ArrayList<Properties>();
		try {
			if (!cvcData.containsTable(PERMISSIONS)) {
				return permissions;
			}
			boolean remove = action != null && (action.toLowerCase().startsWith("remove") || action.toLowerCase().startsWith("delete"));
			Iterator rows = criteria == null ? cvcData.getRows(PERMISSIONS) : cvcData.getRows(PERMISSIONS, criteria);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String sid = getSID((String) row.get("ACCOUNT_GUID"));
				if (sid == null) {
					LOGGER.log(Level.WARNING, "No SID is known for the account {0}", row.get("ACCOUNT_NAME"));
					continue;
				}
				Long permissionId = (Long) row.get("INPUT_ID");
				ArrayList<Long> masks = new ArrayList<Long>();
				if (cvcData.containsTable(MASKS)) {
					Iterator maskRows = cvcData.getRows(MASKS, new Criteria(Column.getColumn(MASKS, "PERM_DATA_ID"), permissionId, 0));
					while (maskRows.hasNext()) {
						Object mask = ((Row) maskRows.next()).get("ACCESS_MASK");
						if (mask != null) {
							masks.add(((Number) mask).longValue());
						}
					}
				}
				if (masks.isEmpty()) {
					if (!remove) {
						continue;
					}
					masks.add(-1L);
				}
				Long aceType = getAceType((String) row.get("ACE_TYPE"));
				Long inheritType = getInheritType((String) row.get("APPLIES_TO"));
				ArrayList<Properties> entries = new ArrayList<Properties>();
				long aceId = 0;
				for (Long mask : masks) {
					Properties entry = new Properties();
					entry.put("operation", action);
					entry.put("ACE_ID", aceId++);
					entry.put("ACE_TYPE", aceType);
					entry.put("ACCESS_MASK", mask);
					entry.put("INHERIT_TYPE_FLAG", inheritType);
					entry.put("CVC_PERMISSION_ID", permissionId);
					entries.add(entry);
				}
				Properties permission = new Properties();
				permission.put("TRUSTEE", sid);
				if (row.get("ACCOUNT_NAME") != null) {
					permission.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
				}
				permission.put("CVC_PERMISSION_ID", permissionId);
				permission.put("PERMISSION", entries);
				permissions.add(permission);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The permissions could not be read", e);
		}
		return permissions;
	}

	/** 0 (allow) or 1 (deny), from the number or the word; allow when not given. */
	private static Long getAceType(String aceType) {
		if (aceType == null || aceType.trim().isEmpty() || aceType.equalsIgnoreCase("allow")) {
			return 0L;
		}
		if (aceType.equalsIgnoreCase("deny")) {
			return 1L;
		}
		return Long.valueOf(aceType.trim());
	}

	/** The inheritance flag, from its number or from the applies-to text. */
	private static Long getInheritType(String appliesTo) {
		if (appliesTo == null || appliesTo.trim().isEmpty()) {
			return 3L;
		}
		try {
			return Long.valueOf(appliesTo.trim());
		} catch (NumberFormatException e) {
			return FileServerMgmtUtil.getLongValueForInheritType(appliesTo);
		}
	}

	/** The SID of the synced user, group or computer with the GUID. */
	private static String getSID(String guid) throws Exception {
		if (guid == null) {
			return null;
		}
		for (String table : ACCOUNT_TABLES) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(table, "SID_STRING"));
			query.setCriteria(new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, 0, false));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				return (String) dataObject.getFirstValue(table, "SID_STRING");
			}
		}
		return null;
	}

	/**
	 * Takes out of the CVC data the access masks that the technician may not give (those not
	 * among FileServerMgmtUtil.getAuthorizedAccessMasks for folders) and returns, for each folder
	 * and each such permission, the folder modification result of the generation that records
	 * the refusal (ERROR_CODE UNAUTHORIZED_PERMISSION). A permission left without masks is taken
	 * out too, so that it is not applied as a whole.
	 */
	public static DataObject getUnAuthorizedPermissionsDO(DataObject cvcData, ADMPAuthObject authObject, Long generationId, Integer reportId) {
		DataObject result = CommonUtil.getPersistence().constructDataObject();
		try {
			if (authObject == null || !cvcData.containsTable(MASKS)) {
				return result;
			}
			ArrayList<Long> authorized = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, "folder");
			HashMap<Long, Boolean> refused = new HashMap<Long, Boolean>();
			ArrayList<Row> refusedMasks = new ArrayList<Row>();
			Iterator maskRows = cvcData.getRows(MASKS);
			while (maskRows.hasNext()) {
				Row mask = (Row) maskRows.next();
				Object value = mask.get("ACCESS_MASK");
				if (value != null && !authorized.contains(((Number) value).longValue())) {
					refusedMasks.add(mask);
					refused.put((Long) mask.get("PERM_DATA_ID"), Boolean.TRUE);
				}
			}
			for (Row mask : refusedMasks) {
				cvcData.deleteRow(mask);
			}
			ArrayList<Properties> folders = getFolderPropList(cvcData);
			for (Long permissionId : refused.keySet()) {
				Criteria left = new Criteria(Column.getColumn(MASKS, "PERM_DATA_ID"), permissionId, 0);
				if (cvcData.getRow(MASKS, left) == null) {
					Row permission = cvcData.getRow(PERMISSIONS, new Criteria(Column.getColumn(PERMISSIONS, "INPUT_ID"), permissionId, 0));
					if (permission != null) {
						cvcData.deleteRow(permission);
					}
				}
				for (Properties folder : folders) {
					Row row = new Row("ADSMFolderModificationResult");
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("FOLDER_NAME", folder.get("FOLDER_NAME"));
					row.set("FOLDER_PATH", folder.get("FOLDER_PATH"));
					row.set("CVC_FOLDER_ID", Long.valueOf((String) folder.get("CVC_FOLDER_ID")));
					row.set("CVC_PERMISSION_ID", permissionId);
					row.set("ERROR_CODE", FileServerMgmtErrorHandler.UNAUTHORIZED_PERMISSION);
					result.addRow(row);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The permissions of report " + reportId + " could not be checked", e);
		}
		return result;
	}
}
