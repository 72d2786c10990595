package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.FileServerPermissionMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * File-server permission management: folder paths (\\server\share\folder) and the server, share
 * and domain they belong to; the NTFS access masks by name and value; the inputs (CVC data) and
 * results (ADSMFolderModificationResult) of permission changes, their audit and the request
 * results they report to; which servers, shares and DFS namespaces a technician may manage; the
 * removal of every permission of accounts from the domain's shares as delayed tasks.
 */
public class FileServerMgmtUtil {

	private static final Logger LOGGER = Logger.getLogger(FileServerMgmtUtil.class.getName());

	/** The status of a permission change's report generation. */
	public static final Integer TASK_SUCCESS = 1;
	public static final Integer TASK_COMPLETED_ERROR = 2;
	public static final Integer TASK_INTERUPTED = 3;
	public static final Integer TASK_NOT_LICENSED = 4;

	private static final String RESULTS = "ADSMFolderModificationResult";
	private static final String CVC_DATA = "CVConfigurationData";
	private static final String CVC_FOLDERS = "CVCFolderSelectionData";
	private static final String CVC_PERMISSIONS = "CVCPermissionData";
	private static final String CVC_MASKS = "CVCAccessMaskData";
	private static final String ALL_PERMISSIONS = "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission";
	/** The delayed task that applies file-server permissions (ADSMBackgroundTasks). */
	private static final Integer FILE_SERVER_PERMISSION_TASK = 3;

	/** The permission names of the bulk (CSV) changes, with the access masks they stand for. */
	private static final String[] MASK_NAMES = { "FULL_CONTROL", "MODIFY_PERMISSIONS", "GENERIC_EXECUTE", "GENERIC_READ", "GENERIC_WRITE", "LIST_FOLDER_CONTENTS", "FILE_EXECUTE", "FILE_READ_DATA", "FILE_READ_ATTRIBUTES", "FILE_READ_EA", "FILE_WRITE_DATA", "FILE_APPEND_DATA", "FILE_WRITE_ATTRIBUTES", "FILE_WRITE_EA", "FILE_DELETE_CHILD", "DELETE", "READ_CONTROL", "WRITE_DAC", "WRITE_OWNER" };
	private static final long[] MASK_VALUES = { 2032127L, 1245631L, 1179817L, 1179785L, 278L, 1179817L, 32L, 1L, 128L, 8L, 2L, 4L, 256L, 16L, 64L, 65536L, 131072L, 262144L, 524288L };

	/** The "applies to" names of the bulk changes, with their inheritance flags. */
	private static final String[] APPLIES_TO_NAMES = { "APPLIES_TO_FOLDER", "APPLIES_TO_FOLDER_FILES", "APPLIES_TO_FOLDER_SUBFOLDER", "APPLIES_TO_FOLDER_SUBFOLDER_FILES", "APPLIES_TO_FILES", "APPLIES_TO_SUBFOLDERS", "APPLIES_TO_SUBFOLDERS_FILES" };
	private static final long[] APPLIES_TO_FLAGS = { 0L, 1L, 2L, 3L, 9L, 10L, 11L };
	/** This folder, subfolders and files: what a permission applies to when nothing says otherwise. */
	private static final Long DEFAULT_INHERIT_FLAG = 3L;

	private FileServerMgmtUtil() {
	}

	// ------------------------------------------------------------------ paths

	/** The parts of a path, without the empty ones: \\fs01\docs\hr gives fs01, docs, hr. */
	public static ArrayList<String> getSplittedFolderPath(String folderPath) {
		ArrayList<String> parts = new ArrayList<String>();
		if (folderPath == null) {
			return parts;
		}
		for (String part : folderPath.split("[\\\\/]")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return parts;
	}

	/** The server (or domain, for a DFS namespace) a path starts with; "" for none. */
	public static String getServerForFolder(String folderPath) {
		ArrayList<String> parts = getSplittedFolderPath(folderPath);
		return parts.isEmpty() ? "" : parts.get(0);
	}

	/** SERVER for \\server, SHARE for \\server\share, DIRECTORY below a share; "" for no path. */
	public static String getFolderType(String folderPath) {
		int depth = getSplittedFolderPath(folderPath).size();
		return depth == 0 ? "" : depth == 1 ? "SERVER" : depth == 2 ? "SHARE" : "DIRECTORY";
	}

	/** Whether the name is an IPv4 or IPv6 address rather than a host name. */
	public static boolean isIPAddress(String name) {
		if (name == null) {
			return false;
		}
		if (name.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			for (String part : name.split("\\.")) {
				if (Integer.parseInt(part) > 255) {
					return false;
				}
			}
			return true;
		}
		return name.contains(":") && name.matches("[0-9A-Fa-f:.]+");
	}

	/** The configured file server row of the server name (its display name or access path, or their first labels). */
	private static Row getFileServerRow(String serverName, DataObject fileServerDO) throws Exception {
		if (serverName == null || serverName.isEmpty() || fileServerDO == null) {
			return null;
		}
		String shortName = shortName(serverName);
		Row byShortName = null;
		Iterator it = fileServerDO.getRows(FileSystemConstant.ADSM_FILE_SYSTEMS);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			String display = (String) r.get(FileSystemConstant.DISPLAY_NAME);
			String access = (String) r.get(FileSystemConstant.ACCESS_PATH);
			if (serverName.equalsIgnoreCase(display) || serverName.equalsIgnoreCase(access)) {
				return r;
			}
			if (byShortName == null && (shortName.equalsIgnoreCase(shortName(display)) || shortName.equalsIgnoreCase(shortName(access)))) {
				byShortName = r;
			}
		}
		return byShortName;
	}

	private static String shortName(String host) {
		if (host == null) {
			return "";
		}
		return isIPAddress(host) || host.indexOf('.') < 0 ? host : host.substring(0, host.indexOf('.'));
	}

	private static DataObject getFileServers() throws Exception {
		return CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS, (Criteria) null);
	}

	/** The domain of the folder's server; see getDomainForFolder(String, DataObject). */
	public static String getDomainForFolder(String folderPath) {
		try {
			return getDomainForFolder(folderPath, getFileServers());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The file servers could not be read", e);
			return getDomainForFolder(folderPath, null);
		}
	}

	/**
	 * The domain of the folder's server: the domain it is configured in (fileServerDO holds the
	 * ADSMFileSystems rows), else the configured domain the path names (a domain-based DFS
	 * namespace), else the domain of the synced computer of that name, else the configured domain
	 * whose DNS name ends the server's name, else the default domain.
	 */
	public static String getDomainForFolder(String folderPath, DataObject fileServerDO) {
		String server = getServerForFolder(folderPath);
		try {
			Row row = getFileServerRow(server, fileServerDO);
			if (row != null && row.get(FileSystemConstant.DOMAIN_NAME) != null) {
				return (String) row.get(FileSystemConstant.DOMAIN_NAME);
			}
			ArrayList<String> domains = DomainUtil.getDomainNames();
			for (String domain : domains) {
				if (domain.equalsIgnoreCase(server)) {
					return domain;
				}
			}
			if (!server.isEmpty()) {
				String table = "ADSMComputerGeneralDetails";
				Criteria c = new Criteria(Column.getColumn(table, "COMPUTER_NAME"), shortName(server), QueryConstants.EQUAL, false);
				c = c.or(new Criteria(Column.getColumn(table, "DNS_HOST_NAME"), server, QueryConstants.EQUAL, false));
				c = c.and(new Criteria(Column.getColumn(table, "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
				DataObject computers = CommonUtil.getPersistence().get(table, c);
				if (!computers.isEmpty()) {
					return (String) computers.getFirstValue(table, "DOMAIN_NAME");
				}
				for (String domain : domains) {
					if (server.toLowerCase(Locale.ROOT).endsWith("." + domain.toLowerCase(Locale.ROOT))) {
						return domain;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The domain of " + folderPath + " could not be found", e);
		}
		return DomainUtil.getDefaultDomain();
	}

	/** The kind of the server: ntfs, dfs or nas (its storage type in ADSMFileSystems; ntfs when it is not configured). */
	public static String getFileServerType(String serverName) {
		try {
			Row row = getFileServerRow(serverName, getFileServers());
			Object type = row == null ? null : row.get(FileSystemConstant.STORAGE_TYPE);
			if (FileSystemConstant.DFS_FILE_SYSTEM.equals(type)) {
				return "dfs";
			}
			if (FileSystemConstant.NAS_FILE_SYSTEM.equals(type)) {
				return "nas";
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The type of " + serverName + " could not be read", e);
		}
		return "ntfs";
	}

	/** Counts one permission change on a server of the kind, for the technician (ADSMFSMUsageCount). */
	public static void updateFSMTypeCount(String serverType, Long loginId) {
		try {
			String table = "ADSMFSMUsageCount";
			Criteria c = new Criteria(Column.getColumn(table, "SERVER_TYPE"), serverType, QueryConstants.EQUAL, false);
			c = c.and(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject d = CommonUtil.getPersistence().get(table, c);
			if (d.isEmpty()) {
				Row r = new Row(table);
				r.set("SERVER_TYPE", serverType);
				r.set("LOGIN_ID", loginId);
				r.set("USAGE_COUNT", Long.valueOf(1L));
				r.set("LAST_USED_TIME", Long.valueOf(System.currentTimeMillis()));
				d.addRow(r);
			} else {
				Row r = d.getFirstRow(table);
				r.set("USAGE_COUNT", Long.valueOf(((Number) r.get("USAGE_COUNT")).longValue() + 1L));
				r.set("LAST_USED_TIME", Long.valueOf(System.currentTimeMillis()));
				d.updateRow(r);
			}
			CommonUtil.getPersistence().update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The use of a " + serverType + " server could not be counted", e);
		}
	}

	/**
	 * The local path on its server of the share the path names (with the rest of the path after
	 * it): \\fs01\docs\hr with share docs at D:\Docs gives D:\Docs\hr; null when the server does not
	 * answer or has no such share.
	 */
	public static String getRemoteLocalPath(String folderPath, String domainName, Long loginId) {
		ArrayList<String> parts = getSplittedFolderPath(folderPath);
		if (parts.size() < 2) {
			return null;
		}
		try {
			Properties answer = ADHandler.getSharesForServer(domainName, loginId, parts.get(0));
			for (Object o : (ArrayList) answer.get("shares")) {
				Properties share = (Properties) o;
				String localPath = share.getProperty("LOCAL_PATH");
				if (parts.get(1).equalsIgnoreCase(share.getProperty("SHARE_NAME")) && localPath != null && !localPath.isEmpty()) {
					StringBuilder path = new StringBuilder(localPath);
					for (int i = 2; i < parts.size(); i++) {
						path.append(path.charAt(path.length() - 1) == '\\' ? "" : "\\").append(parts.get(i));
					}
					return path.toString();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The shares of " + parts.get(0) + " could not be read", e);
		}
		return null;
	}

	// ------------------------------------------------------------------ access masks

	/** The access masks of the bulk permission names (or of numbers given as text), in their order. */
	public static ArrayList getLongValueForPermission(ArrayList permissions) {
		ArrayList<Long> masks = new ArrayList<Long>();
		for (Object permission : permissions) {
			if (permission == null) {
				continue;
			}
			String name = permission.toString().trim();
			Long mask = null;
			for (int i = 0; i < MASK_NAMES.length && mask == null; i++) {
				if (MASK_NAMES[i].equalsIgnoreCase(name)) {
					mask = MASK_VALUES[i];
				}
			}
			if (mask == null && name.matches("-?\\d+")) {
				mask = Long.valueOf(name);
			}
			if (mask != null && !masks.contains(mask)) {
				masks.add(mask);
			}
		}
		return masks;
	}

	/** The bulk permission names of the access masks (the first name of each). */
	public static ArrayList getStringValueForPermission(ArrayList masks) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object mask : masks) {
			for (int i = 0; i < MASK_VALUES.length; i++) {
				if (mask != null && MASK_VALUES[i] == ((Number) mask).longValue()) {
					names.add(MASK_NAMES[i]);
					break;
				}
			}
		}
		return names;
	}

	/**
	 * The inheritance flag of what a permission applies to: a bulk name (APPLIES_TO_FOLDER, ...),
	 * the text of an inheritance choice (ADSMInheritFlags.APPLIES_TO_STRING) or the flag itself;
	 * this folder, subfolders and files when none of them.
	 */
	public static Long getLongValueForInheritType(String appliesTo) {
		if (appliesTo == null || appliesTo.trim().isEmpty()) {
			return DEFAULT_INHERIT_FLAG;
		}
		String value = appliesTo.trim();
		for (int i = 0; i < APPLIES_TO_NAMES.length; i++) {
			if (APPLIES_TO_NAMES[i].equalsIgnoreCase(value)) {
				return APPLIES_TO_FLAGS[i];
			}
		}
		if (value.matches("-?\\d+")) {
			return Long.valueOf(value);
		}
		for (Object o : DomainInfoCache.getInstance().getInheritTypeListFromCache("folder").values()) {
			HashMap inherit = (HashMap) o;
			if (value.equals(inherit.get("APPLIES_TO_STRING"))) {
				return (Long) inherit.get("INHERIT_TYPE_FLAG");
			}
		}
		return DEFAULT_INHERIT_FLAG;
	}

	/** The basic and the advanced access masks of the kind of object, mask to its details. */
	private static LinkedHashMap<Long, HashMap> getMasks(String objectType) {
		String type = objectType == null ? "folder" : objectType.toLowerCase(Locale.ROOT);
		LinkedHashMap<Long, HashMap> masks = new LinkedHashMap<Long, HashMap>();
		masks.putAll(DomainInfoCache.getInstance().getAccessMaskListFromCache(type, Boolean.FALSE));
		for (Map.Entry<Long, HashMap> advanced : DomainInfoCache.getInstance().getAccessMaskListFromCache(type, Boolean.TRUE).entrySet()) {
			if (!masks.containsKey(advanced.getKey())) {
				masks.put(advanced.getKey(), advanced.getValue());
			}
		}
		return masks;
	}

	/**
	 * The access masks to set for the chosen ones: a mask that another chosen mask selects along
	 * with it (Full control selects Modify, Read and execute, ...) is left out, as are repeats; all
	 * permissions (-1) stands alone. The inheritance flag of the change (-1 for a removal) does
	 * not narrow the masks.
	 */
	public static ArrayList updatePermissionVals(ArrayList masks, Long inheritTypeFlag, String objectType) {
		ArrayList<Long> chosen = new ArrayList<Long>();
		for (Object mask : masks) {
			Long value = mask == null ? null : Long.valueOf(((Number) mask).longValue());
			if (value != null && !chosen.contains(value)) {
				chosen.add(value);
			}
		}
		if (chosen.contains(-1L)) {
			ArrayList<Long> all = new ArrayList<Long>();
			all.add(-1L);
			return all;
		}
		LinkedHashMap<Long, HashMap> details = getMasks(objectType);
		ArrayList<Long> implied = new ArrayList<Long>();
		for (Long mask : chosen) {
			HashMap detail = details.get(mask);
			Object selects = detail == null ? null : detail.get("ON_SELECT_ACCESS_MASK");
			if (selects instanceof List) {
				for (Object child : (List) selects) {
					if (child != null && !((Number) child).equals(mask)) {
						implied.add(Long.valueOf(((Number) child).longValue()));
					}
				}
			}
		}
		ArrayList<Long> result = new ArrayList<Long>();
		for (Long mask : chosen) {
			if (!implied.contains(mask)) {
				result.add(mask);
			}
		}
		return result;
	}

	/** Each access mask with its name (ACCESS_MASK, ACCESS_MASK_STRING in the bundle's language). */
	public static ArrayList getPropListFromPermVals(ArrayList masks, String objectType, AdventNetResourceBundle rb) {
		LinkedHashMap<Long, HashMap> details = getMasks(objectType);
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (Object mask : masks) {
			if (mask == null) {
				continue;
			}
			Long value = Long.valueOf(((Number) mask).longValue());
			Properties p = new Properties();
			p.put("ACCESS_MASK", value);
			p.put("ACCESS_MASK_STRING", localize(rb, maskName(details, value)));
			list.add(p);
		}
		return list;
	}

	private static String maskName(LinkedHashMap<Long, HashMap> details, Long mask) {
		if (mask.equals(-1L)) {
			return ALL_PERMISSIONS;
		}
		HashMap detail = details.get(mask);
		return detail == null || detail.get("ACCESS_MASK_STRING") == null ? String.valueOf(mask) : (String) detail.get("ACCESS_MASK_STRING");
	}

	private static String localize(AdventNetResourceBundle rb, String key) {
		return rb == null || key == null ? key : rb.getString(key);
	}

	/** The valueColumn of the entry (a map) whose keyColumn holds the value; "" when none does. */
	public static String getPermissionFromVal(ArrayList entries, Long value, String keyColumn, String valueColumn) {
		for (Object o : entries) {
			Map entry = (Map) o;
			Object key = entry.get(keyColumn);
			if (key instanceof Number && value != null && ((Number) key).longValue() == value.longValue()) {
				Object v = entry.get(valueColumn);
				return v == null ? "" : v.toString();
			}
		}
		return "";
	}

	/** The "all permissions" choice (access mask -1) with the details an access mask has. */
	public static HashMap getAllPermissionsProps() {
		HashMap all = new HashMap();
		all.put("ACCESS_MASK", Long.valueOf(-1L));
		all.put("ACCESS_MASK_STRING", ALL_PERMISSIONS);
		all.put("ON_SELECT_ACCESS_MASK", new ArrayList<Long>());
		all.put("ON_UNSELECT_ACCESS_MASK", new ArrayList<Long>());
		all.put("RELATED_INHERITED_FLAG", new ArrayList<Long>());
		all.put("ACTION_ID", null);
		return all;
	}

	/**
	 * The access masks of the kind of object that the technician may give: those whose
	 * delegation action (ADSMAccessMaskActionMapping) is among the technician's actions, every one
	 * for the administrator.
	 */
	public static ArrayList<Long> getAuthorizedAccessMasks(ADMPAuthObject authObject, String permObjectType) {
		ArrayList<Long> authorized = new ArrayList<Long>();
		boolean admin = authObject == null || CommonUtil.ADMIN_LOGIN_ID.equals(authObject.getLoginId());
		java.util.Set<Long> actions = admin ? null : authObject.getActionList();
		for (Map.Entry<Long, HashMap> mask : getMasks(permObjectType).entrySet()) {
			Object action = mask.getValue().get("ACTION_ID");
			if (admin || action == null || (actions != null && actions.contains(Long.valueOf(((Number) action).longValue())))) {
				authorized.add(mask.getKey());
			}
		}
		return authorized;
	}

	// ------------------------------------------------------------------ the status screen

	/** The row the task's status screen shows for a result of the directory layer: the task's columns of it. */
	public static Properties getUIProp(Properties prop, ArrayList columnList) {
		Properties ui = new Properties();
		if (columnList == null) {
			ui.putAll(prop);
			return ui;
		}
		for (Object column : columnList) {
			Object value = prop.get(column);
			if (value != null) {
				ui.put(column, value);
			}
		}
		return ui;
	}

	// ------------------------------------------------------------------ results

	/** Records the outcome of one access mask (its CVCAccessMaskData id) of a change of the folder. */
	public static void setFolderModificationResults(DataObject dataObject, Long generationId, Long cvcPermissionId, Long cvcFolderId, String folderPath, String folderName, Long errorCode) {
		try {
			Row r = new Row(RESULTS);
			r.set("REPORT_GENERATION_ID", generationId);
			r.set("FOLDER_NAME", folderName);
			r.set("FOLDER_PATH", folderPath);
			r.set("CVC_FOLDER_ID", cvcFolderId);
			r.set("CVC_PERMISSION_ID", cvcPermissionId);
			r.set("ERROR_CODE", errorCode);
			dataObject.addRow(r);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The result of " + folderPath + " could not be recorded", e);
		}
	}

	/** The folder results of a generation (the ADSMFolderModificationResult rows). */
	public static DataObject getFolderModificationResult(Long generationId) {
		try {
			return CommonUtil.getPersistence().get(RESULTS, new Criteria(Column.getColumn(RESULTS, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The results of generation " + generationId + " could not be read", e);
			return CommonUtil.getPersistence().constructDataObject();
		}
	}

	/**
	 * The outcome of the changes of a folder (its CVC folder id): the folder's path under
	 * admp.mgmt.fileserver.perm_mgmt.folders, and under admp.mgmt.fileserver.perm_mgmt.permission
	 * the permissions by error code, each {ACCOUNT_NAME, PERMISSION, APPLIES_TO, ACE_TYPE}; the
	 * labels in the bundle's language, and the values too when isLocalized.
	 */
	public static HashMap getModificationResults(Long cvcFolderId, AdventNetResourceBundle rb, boolean isLocalized) {
		return getModificationResults(cvcFolderId, null, rb, isLocalized);
	}

	private static HashMap getModificationResults(Long cvcFolderId, List<Long> permissionIds, AdventNetResourceBundle rb, boolean isLocalized) {
		HashMap result = new LinkedHashMap();
		try {
			DataObject results = CommonUtil.getPersistence().get(RESULTS, new Criteria(Column.getColumn(RESULTS, "CVC_FOLDER_ID"), cvcFolderId, QueryConstants.EQUAL));
			Hashtable<Long, ArrayList<Properties>> byError = new Hashtable<Long, ArrayList<Properties>>();
			String folderPath = null;
			LinkedHashMap<Long, HashMap> masks = getMasks("folder");
			Iterator it = results.getRows(RESULTS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				folderPath = (String) r.get("FOLDER_PATH");
				Long permissionId = (Long) r.get("CVC_PERMISSION_ID");
				Row mask = permissionId == null ? null : CommonUtil.getPersistence().get(CVC_MASKS, new Criteria(Column.getColumn(CVC_MASKS, "UNIQUE_ID"), permissionId, QueryConstants.EQUAL)).getFirstRow(CVC_MASKS);
				// a result kept by permission rather than by access mask stands for all its masks
				Long permDataId = mask != null ? (Long) mask.get("PERM_DATA_ID") : permissionId;
				if (permissionIds != null && !permissionIds.contains(permDataId)) {
					continue;
				}
				Row permission = permDataId == null ? null : CommonUtil.getPersistence().get(CVC_PERMISSIONS, new Criteria(Column.getColumn(CVC_PERMISSIONS, "INPUT_ID"), permDataId, QueryConstants.EQUAL)).getFirstRow(CVC_PERMISSIONS);
				Properties p = new Properties();
				if (permission != null) {
					p.put("ACCOUNT_NAME", String.valueOf(permission.get("ACCOUNT_NAME")));
					p.put("ACE_TYPE", aceTypeText((String) permission.get("ACE_TYPE"), rb, isLocalized));
					String appliesTo = appliesToText((String) permission.get("APPLIES_TO"));
					if (appliesTo != null) {
						p.put("APPLIES_TO", isLocalized ? localize(rb, appliesTo) : appliesTo);
					}
				}
				String name = maskName(masks, mask != null && mask.get("ACCESS_MASK") != null ? (Long) mask.get("ACCESS_MASK") : Long.valueOf(-1L));
				p.put("PERMISSION", isLocalized ? localize(rb, name) : name);
				Long errorCode = r.get("ERROR_CODE") == null ? FileServerMgmtErrorHandler.SUCCESS : (Long) r.get("ERROR_CODE");
				ArrayList<Properties> list = byError.get(errorCode);
				if (list == null) {
					list = new ArrayList<Properties>();
					byError.put(errorCode, list);
				}
				list.add(p);
			}
			if (folderPath != null) {
				result.put(localize(rb, "admp.mgmt.fileserver.perm_mgmt.folders"), folderPath);
				result.put(localize(rb, "admp.mgmt.fileserver.perm_mgmt.permission"), byError);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The results of folder " + cvcFolderId + " could not be read", e);
		}
		return result;
	}

	private static String aceTypeText(String aceType, AdventNetResourceBundle rb, boolean isLocalized) {
		boolean deny = aceType != null && (aceType.trim().equals("1") || aceType.trim().equalsIgnoreCase("deny"));
		String key = deny ? "admp.mgmt.fileserver.perm_mgmt.permission_type.deny" : "admp.mgmt.fileserver.perm_mgmt.permission_type.allow";
		return isLocalized ? localize(rb, key) : key;
	}

	/** The key of an inheritance choice given as its flag or as its key; null when not given. */
	private static String appliesToText(String appliesTo) {
		if (appliesTo == null || appliesTo.trim().isEmpty()) {
			return null;
		}
		Long flag = getLongValueForInheritType(appliesTo);
		Object choice = DomainInfoCache.getInstance().getInheritTypeListFromCache("folder").get(flag);
		return choice instanceof HashMap && ((HashMap) choice).get("APPLIES_TO_STRING") != null ? (String) ((HashMap) choice).get("APPLIES_TO_STRING") : appliesTo;
	}

	/**
	 * The audited permission changes of the audit export: for each audited object (object id to
	 * its folder's CVC id), its folder and each permission with its outcome as the export's rows
	 * {AttrName, AttrValue}. The folder results are not archived with the audit, so they are read
	 * from the live table whatever the archive.
	 */
	public static Hashtable getModificationResultForAuditExport(Hashtable<Long, Long> objectIdVsFolderId, AdventNetResourceBundle rb, boolean fetchArchiveData, Long archiveTime) {
		Hashtable export = new Hashtable();
		for (Map.Entry<Long, Long> object : objectIdVsFolderId.entrySet()) {
			export.put(object.getKey(), exportRows(getModificationResults(object.getValue(), null, rb, true), rb));
		}
		return export;
	}

	/**
	 * As getModificationResultForAuditExport for the changes of workflow requests, whose audited
	 * objects name a CVC summary (WFCVCDataSummary): its folder, and the permission it carried.
	 */
	public static Hashtable getWFModificationResultForAuditExport(Hashtable<Long, Long> objectIdVsSummaryId, AdventNetResourceBundle rb) {
		Hashtable export = new Hashtable();
		for (Map.Entry<Long, Long> object : objectIdVsSummaryId.entrySet()) {
			try {
				Row summary = CommonUtil.getPersistence().get("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), object.getValue(), QueryConstants.EQUAL)).getFirstRow("WFCVCDataSummary");
				JSONObject ids = summary == null || summary.get("CVC_DATA_SUMMARY") == null ? new JSONObject() : new JSONObject((String) summary.get("CVC_DATA_SUMMARY"));
				if (!ids.has("CVC_FOLDER_INPUT_ID")) {
					export.put(object.getKey(), new ArrayList());
					continue;
				}
				ArrayList<Long> permissions = null;
				if (ids.has("CVC_PERMISSION_INPUT_ID")) {
					permissions = new ArrayList<Long>();
					permissions.add(ids.getLong("CVC_PERMISSION_INPUT_ID"));
				}
				export.put(object.getKey(), exportRows(getModificationResults(ids.getLong("CVC_FOLDER_INPUT_ID"), permissions, rb, true), rb));
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The workflow change of audited object " + object.getKey() + " could not be read", e);
			}
		}
		return export;
	}

	private static ArrayList<Hashtable> exportRows(HashMap results, AdventNetResourceBundle rb) {
		ArrayList<Hashtable> rows = new ArrayList<Hashtable>();
		for (Object key : results.keySet()) {
			Object value = results.get(key);
			if (value instanceof Hashtable) {
				for (Object e : ((Hashtable) value).entrySet()) {
					Map.Entry byError = (Map.Entry) e;
					String outcome = localize(rb, FileServerMgmtErrorHandler.getErrorMessageForMoreInfo((Long) byError.getKey()));
					for (Object o : (List) byError.getValue()) {
						Properties p = (Properties) o;
						StringBuilder text = new StringBuilder("[ ").append(p.getProperty("ACCOUNT_NAME", "")).append(", ").append(p.getProperty("PERMISSION", "")).append(", ");
						if (p.getProperty("APPLIES_TO") != null) {
							text.append(p.getProperty("APPLIES_TO")).append(", ");
						}
						text.append(p.getProperty("ACE_TYPE", "")).append(" ] ").append(outcome);
						rows.add(exportRow(key.toString(), text.toString()));
					}
				}
			} else {
				rows.add(exportRow(key.toString(), String.valueOf(value)));
			}
		}
		return rows;
	}

	private static Hashtable exportRow(String name, String value) {
		Hashtable row = new Hashtable();
		row.put("AttrName", name);
		row.put("AttrValue", value);
		return row;
	}

	// ------------------------------------------------------------------ inputs of the changes (CVC data)

	/**
	 * Records the inputs of a change made on a folder for a request task: the folder, for each
	 * trustee (trusteeJSON: SID to name) a permission (its ACE type and inheritance from the first
	 * entry of permissionList) and each entry's access mask; as CVC data with a summary per
	 * trustee (WFCVCDataSummary of the task). The rows are stored at once, so that their ids can
	 * key the results: returns CVC_FOLDER_INPUT_ID and CVC_PERMISSION_INPUT_ID (the access masks'
	 * ids). dataObject, which takes the results, is not changed.
	 */
	public static Hashtable completedModifyPermissions(DataObject dataObject, Long reqMonitorTaskId, Properties folderProp, ArrayList permissionList, JSONObject trusteeJSON, String domainName, Hashtable sidVsObjectType) {
		Hashtable ids = new Hashtable();
		ArrayList<Long> maskIds = new ArrayList<Long>();
		try {
			DataObject cvc = CommonUtil.getPersistence().constructDataObject();
			Row data = new Row(CVC_DATA);
			data.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
			DataAccess.generateValues(data);
			cvc.addRow(data);
			Long cvcDataId = (Long) data.get("CVC_DATA_ID");
			Row folder = new Row(CVC_FOLDERS);
			folder.set("CVC_DATA_ID", cvcDataId);
			folder.set("FOLDER_PATH", folderProp.getProperty("FOLDER_PATH"));
			folder.set("FOLDER_NAME", folderProp.getProperty("FOLDER_NAME"));
			folder.set("FOLDER_TYPE", "SHARE".equalsIgnoreCase(folderProp.getProperty("FOLDER_TYPE")) ? "SHARE" : "DIRECTORY");
			folder.set("NTFS_OR_DFS", folderProp.getProperty("NTFS_OR_DFS", "ntfs"));
			DataAccess.generateValues(folder);
			cvc.addRow(folder);
			Long folderId = (Long) folder.get("INPUT_ID");
			Properties first = permissionList.isEmpty() ? new Properties() : (Properties) permissionList.get(0);
			for (Iterator<String> sids = trusteeJSON.keys(); sids.hasNext();) {
				String sid = sids.next();
				Row permission = new Row(CVC_PERMISSIONS);
				permission.set("CVC_DATA_ID", cvcDataId);
				permission.set("ACCOUNT_GUID", sid);
				permission.set("ACCOUNT_NAME", trusteeJSON.optString(sid));
				permission.set("ACE_TYPE", first.get("ACE_TYPE") == null ? "0" : String.valueOf(first.get("ACE_TYPE")));
				permission.set("APPLIES_TO", first.get("INHERIT_TYPE_FLAG") == null ? null : String.valueOf(first.get("INHERIT_TYPE_FLAG")));
				DataAccess.generateValues(permission);
				cvc.addRow(permission);
				for (Object o : permissionList) {
					Row mask = new Row(CVC_MASKS);
					mask.set("CVC_DATA_ID", cvcDataId);
					mask.set("PERM_DATA_ID", permission.get("INPUT_ID"));
					mask.set("ACCESS_MASK", Long.valueOf(((Number) ((Properties) o).get("ACCESS_MASK")).longValue()));
					DataAccess.generateValues(mask);
					cvc.addRow(mask);
					maskIds.add((Long) mask.get("UNIQUE_ID"));
				}
				Row summary = new Row("WFCVCDataSummary");
				summary.set("CVC_DATA_ID", cvcDataId);
				summary.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
				summary.set("ACTION_VALUE", trusteeJSON.optString(sid));
				summary.set("CVC_DATA_SUMMARY", new JSONObject().put("CVC_FOLDER_INPUT_ID", folderId).put("CVC_PERMISSION_INPUT_ID", permission.get("INPUT_ID")).put("OBJECT_TYPE", sidVsObjectType == null ? null : sidVsObjectType.get(sid)).toString());
				summary.set("IS_EXECUTED", Boolean.TRUE);
				cvc.addRow(summary);
			}
			CommonUtil.getPersistence().add(cvc);
			ids.put("CVC_FOLDER_INPUT_ID", folderId);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The change of " + folderProp.getProperty("FOLDER_PATH") + " in " + domainName + " could not be recorded", e);
		}
		ids.put("CVC_PERMISSION_INPUT_ID", maskIds);
		return ids;
	}

	/** Audits the change of a folder (audit object keyed by its CVC folder id) with its message. */
	public static void setAuditObjectDetails(Long auditId, Long cvcFolderId, DataObject auditDataObj, String message, String folderPath, String domainName, AdventNetResourceBundle rb) {
		Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, cvcFolderId, null, folderPath, domainName, "fsm", Boolean.TRUE, auditDataObj);
		Hashtable auditInfo = new Hashtable();
		auditInfo.put("object_id", objectId);
		auditInfo.put("error_msg", message);
		auditInfo.put("status_code", message != null && message.equals(FileServerMgmtErrorHandler.getErrorMessage(rb, FileServerMgmtErrorHandler.SUCCESS)) ? HDTAuditUtil.SUCCESS : HDTAuditUtil.FAILURE);
		HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
	}

	/** Gives the results of the request task (ReqMonitorTaskResultDetails) the message of the change. */
	public static void setStatusMessageForPermission(Long reqMonitorTaskId, String message) {
		try {
			String table = "ReqMonitorTaskResultDetails";
			DataObject d = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			Iterator it = d.getRows(table);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				r.set("MESSAGE", message);
				d.updateRow(r);
			}
			CommonUtil.getPersistence().update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The results of request task " + reqMonitorTaskId + " could not be updated", e);
		}
	}

	/**
	 * The accounts of a request task (its ReqMonitorTaskResultDetails objects, by GUID) as
	 * trustees: SID to name; each SID's kind of object (User, Group, Computer) and GUID go into the
	 * two tables.
	 */
	public static JSONObject getTrusteeList(Long reqMonitorTaskId, String domainName, Hashtable sidVsObjectType, Hashtable sidVsGUID) {
		JSONObject trustees = new JSONObject();
		String[][] accounts = { { "ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "User" }, { "ADSMGroupGeneralDetails", "GROUP_NAME", "Group" }, { "ADSMComputerGeneralDetails", "COMPUTER_NAME", "Computer" } };
		try {
			String table = "ReqMonitorTaskResultDetails";
			DataObject objects = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			Iterator it = objects.getRows(table);
			while (it.hasNext()) {
				String guid = (String) ((Row) it.next()).get("OBJECT_GUID");
				for (String[] account : accounts) {
					Criteria c = new Criteria(Column.getColumn(account[0], "OBJECT_GUID"), guid, QueryConstants.EQUAL, false);
					if (domainName != null) {
						c = c.and(new Criteria(Column.getColumn(account[0], "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
					}
					Row r = CommonUtil.getPersistence().get(account[0], c).getFirstRow(account[0]);
					if (r != null && r.get("SID_STRING") != null) {
						String sid = (String) r.get("SID_STRING");
						trustees.put(sid, r.get(account[1]) == null ? sid : r.get(account[1]));
						sidVsObjectType.put(sid, account[2]);
						sidVsGUID.put(sid, guid);
						break;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The accounts of request task " + reqMonitorTaskId + " could not be read", e);
		}
		return trustees;
	}

	// ------------------------------------------------------------------ removal of every permission, as delayed tasks

	/** As the other addToDelayedTask, for accounts given as SID to name (trustees), with no request or generation. */
	public static void addToDelayedTask(Long auditId, DataObject auditDataObj, String domainName, Long loginId, Hashtable sidVsObjectType, JSONObject trustees, String moduleName, AdventNetResourceBundle rb) {
		addToDelayedTask(null, auditId, auditDataObj, null, domainName, loginId, sidVsObjectType, new Hashtable(), null, trustees, moduleName, rb);
	}

	/**
	 * Removes every permission of the accounts (trustees: SID to name; the accounts of the request
	 * task when none are given) from each share of the domain's NTFS file servers, a delayed task
	 * per share (FileServerPermissionMgmtTask): each share's inputs as CVC data with a result per
	 * access mask (of the generation, when given), an audited object per share (whose status the
	 * task sets), and the task's inputs. The audit objects are stored with auditDataObj here.
	 */
	public static void addToDelayedTask(Long reqMonitorTaskId, Long auditId, DataObject auditDataObj, Long generationId, String domainName, Long loginId, Hashtable sidVsObjectType, Hashtable sidVsGUID, Long requestId, JSONObject trustees, String moduleName, AdventNetResourceBundle rb) {
		try {
			JSONObject accounts = trustees;
			if (accounts == null || accounts.length() == 0) {
				accounts = reqMonitorTaskId == null ? new JSONObject() : getTrusteeList(reqMonitorTaskId, domainName, sidVsObjectType, sidVsGUID);
			}
			if (accounts.length() == 0) {
				return;
			}
			Criteria servers = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.DOMAIN_NAME), domainName, QueryConstants.EQUAL, false);
			servers = servers.and(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE), FileSystemConstant.NTFS_FILE_SYSTEM, QueryConstants.EQUAL));
			Iterator it = CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS, servers).getRows(FileSystemConstant.ADSM_FILE_SYSTEMS);
			ArrayList<DataObject> tasks = new ArrayList<DataObject>();
			while (it.hasNext()) {
				Row server = (Row) it.next();
				String serverName = server.get(FileSystemConstant.ACCESS_PATH) != null ? (String) server.get(FileSystemConstant.ACCESS_PATH) : (String) server.get(FileSystemConstant.DISPLAY_NAME);
				ArrayList shares;
				try {
					shares = (ArrayList) ADHandler.getSharesForServer(domainName, loginId, serverName).get("shares");
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "The shares of " + serverName + " could not be read", e);
					continue;
				}
				for (Object o : shares) {
					Properties share = (Properties) o;
					String path = "\\\\" + serverName + "\\" + share.getProperty("SHARE_NAME");
					tasks.add(queueRemoval(path, share, accounts, auditId, auditDataObj, generationId, domainName, loginId, moduleName, rb));
				}
			}
			CommonUtil.getPersistence().update(auditDataObj);
			for (DataObject task : tasks) {
				BGTaskUtil.addToQueue(new FileServerPermissionMgmtTask(task));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The removal of the permissions of " + trustees + " in " + domainName + " could not be queued", e);
		}
	}

	/** Stores the inputs of the removal of the accounts' permissions from one share; returns the task's queue row. */
	private static DataObject queueRemoval(String path, Properties share, JSONObject accounts, Long auditId, DataObject auditDataObj, Long generationId, String domainName, Long loginId, String moduleName, AdventNetResourceBundle rb) throws Exception {
		DataObject cvc = CommonUtil.getPersistence().constructDataObject();
		Row data = new Row(CVC_DATA);
		data.set("LOGIN_ID", loginId);
		data.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
		DataAccess.generateValues(data);
		cvc.addRow(data);
		Row folder = new Row(CVC_FOLDERS);
		folder.set("CVC_DATA_ID", data.get("CVC_DATA_ID"));
		folder.set("FOLDER_PATH", path);
		folder.set("FOLDER_NAME", share.getProperty("SHARE_NAME"));
		folder.set("FOLDER_TYPE", "SHARE");
		folder.set("NTFS_OR_DFS", "ntfs");
		DataAccess.generateValues(folder);
		cvc.addRow(folder);
		Long folderId = (Long) folder.get("INPUT_ID");
		for (Iterator<String> sids = accounts.keys(); sids.hasNext();) {
			String sid = sids.next();
			// one removal per ACE type, as the task removes them
			for (String aceType : new String[] { "0", "1" }) {
				Row permission = new Row(CVC_PERMISSIONS);
				permission.set("CVC_DATA_ID", data.get("CVC_DATA_ID"));
				permission.set("ACCOUNT_GUID", sid);
				permission.set("ACCOUNT_NAME", accounts.optString(sid));
				permission.set("ACE_TYPE", aceType);
				DataAccess.generateValues(permission);
				cvc.addRow(permission);
				Row mask = new Row(CVC_MASKS);
				mask.set("CVC_DATA_ID", data.get("CVC_DATA_ID"));
				mask.set("PERM_DATA_ID", permission.get("INPUT_ID"));
				mask.set("ACCESS_MASK", Long.valueOf(-1L));
				DataAccess.generateValues(mask);
				cvc.addRow(mask);
				setFolderModificationResults(cvc, generationId, (Long) mask.get("UNIQUE_ID"), folderId, path, share.getProperty("SHARE_NAME"), null);
			}
		}
		Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, folderId, null, path, domainName, "fsm", Boolean.FALSE, auditDataObj);
		Row queue = new Row(DelayedTaskUtil.QUEUE_TABLE);
		queue.set("TASK_ID", FILE_SERVER_PERMISSION_TASK);
		queue.set("LOGIN_ID", loginId);
		queue.set("DOMAIN_NAME", domainName);
		queue.set("ACTION_NAME", "admp.auto.automations.perm_mgmt.remove_ntfs_permission");
		queue.set("SOURCE_ACTION", moduleName);
		queue.set("OBJECT_ID", objectId);
		DataAccess.generateValues(queue);
		cvc.addRow(queue);
		Long taskId = (Long) queue.get("TASK_QUEUE_ID");
		DelayedTaskUtil.addInputrow(cvc, taskId, "DOMAIN_NAME", domainName);
		DelayedTaskUtil.addInputrow(cvc, taskId, "FOLDER_TYPE", "SHARE");
		DelayedTaskUtil.addInputrow(cvc, taskId, "FOLDER_NAME", share.getProperty("SHARE_NAME"));
		DelayedTaskUtil.addInputrow(cvc, taskId, "FOLDER_PATH", path);
		if (share.getProperty("LOCAL_PATH") != null && !share.getProperty("LOCAL_PATH").isEmpty()) {
			DelayedTaskUtil.addInputrow(cvc, taskId, "LOCAL_PATH", share.getProperty("LOCAL_PATH"));
		}
		DelayedTaskUtil.addInputrow(cvc, taskId, "CVC_FOLDER_ID", String.valueOf(folderId));
		Row trusteeInput = new Row(DelayedTaskUtil.INPUT_TABLE);
		trusteeInput.set("TASK_QUEUE_ID", taskId);
		trusteeInput.set("ATTRIB_NAME", "TRUSTEE");
		trusteeInput.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
		DataAccess.generateValues(trusteeInput);
		cvc.addRow(trusteeInput);
		for (Iterator<String> sids = accounts.keys(); sids.hasNext();) {
			Row value = new Row(DelayedTaskUtil.MULTI_INPUT_TABLE);
			value.set("TASK_INPUT_ID", trusteeInput.get("TASK_INPUT_ID"));
			value.set("VALUE", sids.next());
			cvc.addRow(value);
		}
		CommonUtil.getPersistence().add(cvc);
		DataObject task = CommonUtil.getPersistence().constructDataObject();
		task.addRow(CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), taskId, QueryConstants.EQUAL)).getFirstRow(DelayedTaskUtil.QUEUE_TABLE));
		return task;
	}

	// ------------------------------------------------------------------ who may manage what

	/**
	 * Whether the technician may manage the path: its server is a configured file server, of the
	 * technician's file servers (or, with an OU map, in the technician's OUs: OU DN to whether its
	 * child OUs are left out) unless the technician is the administrator; with checkShare, its
	 * share is one of the technician's shares (of the requester's, in workflow mode).
	 */
	public static boolean isValidServerPath(String folderPath, Long loginId, ADMPAuthObject authObject, boolean checkShare, boolean isWorkFlowMode, HashMap ouAndExcludeMap) {
		try {
			Row server = getFileServerRow(getServerForFolder(folderPath), getFileServers());
			if (server == null) {
				return false;
			}
			if (!CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
				boolean delegated;
				if (ouAndExcludeMap != null) {
					delegated = isInOUs((String) server.get(FileSystemConstant.OBJECT_GUID), ouAndExcludeMap);
				} else if (isWorkFlowMode) {
					delegated = isDelegatedServer(server, loginId, "ADMPRequesterAllfileserverMap", "ADMPRequestersFileServerMap", "LOGIN_ID", "Requester");
				} else {
					delegated = isDelegatedServer(server, loginId, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID", "User");
				}
				if (!delegated) {
					return false;
				}
			}
			return !checkShare || FileServerMgmtHandler.isValidSharePath(loginId, folderPath, isWorkFlowMode, false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The path " + folderPath + " could not be checked", e);
			return false;
		}
	}

	/**
	 * Whether a requester may choose the path in a request: its server is a configured file server
	 * of the requester's (of the self-service policy's, for a self request) and its share one of
	 * theirs.
	 */
	public static boolean isValidServerPathForWorkflow(String folderPath, Long loginId, boolean isSelfRequest, ADMPAuthObject authObject) {
		try {
			Row server = getFileServerRow(getServerForFolder(folderPath), getFileServers());
			if (server == null) {
				return false;
			}
			boolean delegated = isSelfRequest ? isDelegatedServer(server, -2L, "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID", "Requesterpolicy") : isDelegatedServer(server, loginId, "ADMPRequesterAllfileserverMap", "ADMPRequestersFileServerMap", "LOGIN_ID", "Requester");
			return delegated && FileServerMgmtHandler.isValidSharePath(loginId, folderPath, true, isSelfRequest);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The path " + folderPath + " could not be checked", e);
			return false;
		}
	}

	/** Whether the path is in a DFS namespace found in the directory (ADSMDFSNamespaces) that the technician may manage. */
	public static boolean isValidDFSNamespacePath(String folderPath, Long loginId) {
		try {
			ArrayList<String> parts = getSplittedFolderPath(folderPath);
			if (parts.size() < 2) {
				return false;
			}
			String entryPath = "\\\\" + parts.get(0) + "\\" + parts.get(1);
			Row namespace = CommonUtil.getPersistence().get(FileSystemConstant.DFS_NAMESPACES, new Criteria(Column.getColumn(FileSystemConstant.DFS_NAMESPACES, FileSystemConstant.ENTRY_PATH), entryPath, QueryConstants.EQUAL, false)).getFirstRow(FileSystemConstant.DFS_NAMESPACES);
			if (namespace == null) {
				return false;
			}
			return CommonUtil.ADMIN_LOGIN_ID.equals(loginId) || isDelegatedServer(namespace, loginId, "ADMPUserAllfileserverMap", "ADMPUsersDFSServerMap", "LOGIN_ID", "User");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DFS path " + folderPath + " could not be checked", e);
			return false;
		}
	}

	private static boolean isDelegatedServer(Row server, Long key, String allTable, String table, String column, String objectClass) {
		Hashtable delegated = HelpdeskUtil.getFileServersList(key, allTable, table, column, objectClass);
		if (Boolean.TRUE.equals(delegated.get("isAllSelected"))) {
			return true;
		}
		Object guid = server.get(FileSystemConstant.OBJECT_GUID);
		for (Object o : (List) delegated.get("fileServerList")) {
			if (guid != null && guid.toString().equalsIgnoreCase(String.valueOf(((Properties) o).get("OBJECT_GUID")))) {
				return true;
			}
		}
		return false;
	}

	/** Whether the synced computer of the GUID is in one of the OUs (in the OU itself when its child OUs are left out). */
	private static boolean isInOUs(String guid, HashMap ouAndExcludeMap) throws Exception {
		String table = "ADSMComputerGeneralDetails";
		Row computer = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL, false)).getFirstRow(table);
		if (computer == null) {
			return false;
		}
		String dn = String.valueOf(computer.get("DISTINGUISHED_NAME")).toLowerCase(Locale.ROOT);
		String parent = String.valueOf(computer.get("OU_DN_NAME"));
		for (Object ou : ouAndExcludeMap.keySet()) {
			boolean excludeChild = Boolean.TRUE.equals(ouAndExcludeMap.get(ou));
			if (excludeChild ? parent.equalsIgnoreCase(ou.toString()) : dn.endsWith("," + ou.toString().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ the folder selection popup

	/**
	 * What the folder selection popup lists at the path: the configured file servers (of the
	 * popup's storage type) at the root, the server's shares (ShareResult_ of the session) below a
	 * server, the folders (FolderResult_) below a share; with the table, image column and column
	 * view (cvModule) of the listing, the storage type, the technician's OUs of the domain
	 * (authOUList) and the domains the servers may be in (domainList).
	 */
	public static Properties getFolderTypeProp(String folderPath, PopupReqParams popupReqParams) {
		Properties prop = popupProp(popupReqParams);
		String type = getFolderType(folderPath);
		if (type.isEmpty()) {
			prop.put("resultType", "SERVER");
			prop.put("resultTableName", FileSystemConstant.ADSM_FILE_SYSTEMS);
			prop.put("imageColumn", FileSystemConstant.OBJECT_GUID);
			prop.put("cvModule", "FileServerSelection");
		} else if (type.equals("SERVER")) {
			prop.put("resultType", "SHARE");
			prop.put("resultTableName", "ShareResult_" + popupReqParams.getSessionId());
			prop.put("imageColumn", "FOLDER_TYPE");
			prop.put("cvModule", "ShareSelection");
		} else {
			prop.put("resultType", "DIRECTORY");
			prop.put("resultTableName", "FolderResult_" + popupReqParams.getSessionId());
			prop.put("imageColumn", "FOLDER_TYPE");
			prop.put("cvModule", "FolderSelection");
		}
		return prop;
	}

	/**
	 * As getFolderTypeProp for a domain-based DFS namespace path (\\domain\namespace\...): the DFS
	 * namespaces of the domain at the domain's root, the folders of the namespace (DFSTargetResult_
	 * of the session) below it.
	 */
	public static Properties getDFSFolderTypeProp(String folderPath, String domainName, PopupReqParams popupReqParams) {
		Properties prop = popupProp(popupReqParams);
		if (getSplittedFolderPath(folderPath).size() <= 1) {
			prop.put("resultType", "SERVER");
			prop.put("resultTableName", FileSystemConstant.ADSM_FILE_SYSTEMS);
			prop.put("imageColumn", FileSystemConstant.OBJECT_GUID);
			prop.put("cvModule", "FileServerSelection");
		} else {
			prop.put("resultType", "DIRECTORY");
			prop.put("resultTableName", "DFSTargetResult_" + popupReqParams.getSessionId());
			prop.put("imageColumn", "FOLDER_TYPE");
			prop.put("cvModule", "FolderSelection");
		}
		if (domainName != null) {
			ArrayList<String> domains = new ArrayList<String>();
			domains.add(domainName);
			prop.put("domainList", domains);
		}
		return prop;
	}

	private static Properties popupProp(PopupReqParams popupReqParams) {
		Properties prop = new Properties();
		int storageType = popupReqParams.getFileServerType();
		prop.put("storageType", Integer.valueOf(storageType));
		prop.put("fileServerType", storageType == FileSystemConstant.DFS_FILE_SYSTEM.intValue() ? "dfsNamespace" : storageType == FileSystemConstant.NAS_FILE_SYSTEM.intValue() ? "nas" : "ntfs");
		Long loginId = popupReqParams.getLoginId();
		String domainName = popupReqParams.getDomainName() == null || popupReqParams.getDomainName().isEmpty() ? null : DomainUtil.getDomainName(popupReqParams.getDomainName());
		ArrayList<String> ous = new ArrayList<String>();
		ADMPAuthObject authObject = popupReqParams.getAuthObject();
		if (authObject != null && !CommonUtil.ADMIN_LOGIN_ID.equals(loginId) && domainName != null && authObject.getDomainOUsMap() != null && authObject.getDomainOUsMap().get(domainName) instanceof List) {
			ous.addAll((List<String>) authObject.getDomainOUsMap().get(domainName));
		}
		prop.put("authOUList", ous);
		if (domainName != null) {
			ArrayList<String> domains = new ArrayList<String>();
			domains.add(domainName);
			prop.put("domainList", domains);
		} else if (!CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			prop.put("domainList", HDTDomainHandler.getDomainNamesList(loginId));
		}
		return prop;
	}
}
