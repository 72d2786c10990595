package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;

/**
 * Names of the file-server tables and their columns, and the storage types a configured server
 * can have. ADSMFileSystems holds the configured servers (one row per server and storage type),
 * ADSMDFSNamespaces the domain-based DFS namespaces found in the directory.
 */
public class FileSystemConstant {

	public static final String ADSM_FILE_SYSTEMS = "ADSMFileSystems";
	public static final String ADSMDFSNamespaces = "ADSMDFSNamespaces";
	/** The same table as ADSMDFSNamespaces, under the name the popup data sources use. */
	public static final String DFS_NAMESPACES = ADSMDFSNamespaces;

	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	public static final String ACCESS_PATH = "ACCESS_PATH";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String STORAGE_TYPE = "STORAGE_TYPE";
	/** The UNC path of a DFS namespace (\\domain\namespace). */
	public static final String ENTRY_PATH = "ENTRY_PATH";
	/** The key of a column's name in the column maps of a table view. */
	public static final String COLUMN_NAME = "COLUMN_NAME";

	/** Storage types of ADSMFileSystems.STORAGE_TYPE. */
	public static final Integer NTFS_FILE_SYSTEM = 1;
	public static final Integer DFS_FILE_SYSTEM = 2;
	public static final Integer NAS_FILE_SYSTEM = 3;

	/** The delegation action that lets a technician configure file servers. */
	public static final Long MANAGE_FILE_SYSTEM_ACTION_ID = DelegationUtil.MANAGE_FILE_SERVER_ACTION_ID;

	/**
	 * The older file-server configuration, where NetApp and Isilon servers were allowed by actions
	 * of their own; off, so the NAS popup lists every non-Windows server.
	 */
	public static final boolean SHOW_OLD_CONFIGURATION_FSM = false;
}
