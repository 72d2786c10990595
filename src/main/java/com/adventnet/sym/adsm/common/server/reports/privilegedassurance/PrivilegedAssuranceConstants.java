/*
 * Holds the table names, Properties keys, relation ids and category codes used by the access-path
 * builders. It also loads the relation data from ADSMAccessPathRelations once, when the class is
 * initialised. That load fills relationNameHash with display names and splits the relation ids
 * into the asset-exposure and blast-radius lists, in PRIORITY order. BlastRadius iterates
 * blastRadiusRelations and matches each id against the integer constants here.
 * RELATION_PERMISSION_MAP maps each relation id to the permission names that signal it.
 */
package com.adventnet.sym.adsm.common.server.reports.privilegedassurance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PrivilegedAssuranceConstants {

	public static final Boolean IS_IMPACT_RADIUS_ENABLED = Boolean.FALSE;
	
	public static final String RODC_GRP_NAME = "Read-only Domain Controllers";

	public static final String PRIVILEGES_RELATED_QUERIES_TABLE = "ADSMPrivilegesRelatedQueries";

	public static final String ACCESS_PATH_RELATIONS_TABLE = "ADSMAccessPathRelations";

	public static final String PRIVILEGED_ASSURANCE_TABLE = "ADSMPrivilegeAssuranceDetails";

	public static final String ACCESS_PATH_NODES_TABLE = "ADSMAccessPathNodes";

	public static final String ACCESS_PATHS_TABLE = "ADSMAccessPathDetails";

	public static final String ACCESS_PATH_RELATION_DETAILS_TABLE = "ADSMAccessPathRelationDetails";

	public static final String BLAST_RADIUS_TABLE = "ADSMBlastRadiusDetails";

	public static final String BLAST_RADIUS_RELATION_DETAILS_TABLE = "ADSMBlastRadiusRelationDetails";

	public static final Integer ACCESS_PATH_NODES_ID = 24;

	public static final String[] NODE_COLS = { "OBJECT_ID", "NAME",
			"OBJECT_CLASS", "OU_NAME", "DISTINGUISHED_NAME",
			"DOMAIN_NAME", "OBJECT_GUID", "OBJECT_SID" };

	/**
	 * Well-known SID of the built-in Administrators group.
	 */
	public static final String ADMINISTRATORS_SID = "S-1-5-32-544";
	
	public static final String UNIQUE_ID = "UNIQUE_ID";

	public static final String NAME = "NAME";

	public static final String DOMAIN_NAME = "DOMAIN_NAME";

	/**
	 * Used as a Properties key: BlastRadius reads a node's GUID under this key, and
	 * insertAccessPath stores the node row id under OBJECT_ID.
	 */
	public static final String OBJECT_GUID = "OBJECT_GUID";

	public static final String OBJECT_ID = "OBJECT_ID";

	public static final String PARENT_ID = "PARENT_ID";

	public static final String TARGET_ID = "TARGET_ID";

	public static final String RELATION_ID = "RELATION_ID";

	public static final String PATH_ID = "PATH_ID";

	/**
	 * Compared with the CATEGORY column while loading the relations. These three are not final, so
	 * a reassignment would change how every later lookup classifies relations.
	 */
	public static Integer BOTH_ACCESS_PATH_TYPES = 0;

	public static Integer ASSET_EXPOSURE = 1;

	public static Integer BLAST_RADIUS = 2;

	/**
	 * These ids have to equal the RELATION_ID values stored in ADSMAccessPathRelations, because
	 * BlastRadius handles a relation only when the loaded id equals one of these.
	 */
	public static final Integer MEMBEROF = 1;

	public static final Integer OWNS = 2;

	public static final Integer WRITE_DACL = 3;

	public static final Integer DC_SYNC_RIGHTS = 4;

	public static final Integer ALLOWED_TO_ACT = 5;

	public static final Integer GRANT_ALLOWED_TO_ACT = 6;

	public static final Integer ADD_KEY_CREDENTIAL = 7;

	public static final Integer RESET_PASSWORD = 8;

	public static final Integer WRITE_OWNER = 9;

	public static final Integer GENERIC_ALL = 10;

	public static final Integer WRITE_SPN = 11;

	public static final Integer EXTENDED_RIGHTS = 12;

	public static final Integer ALLOWED_TO_DELEGATE = 13;

	public static final Integer HAS_SID_HISTORY = 14;

	public static final Integer RODC_MANAGE = 15;
	
	public static final Integer GENERIC_WRITE = 16;
	
	public static final Integer ADD_MEMBER = 17;
	
	public static final Integer TRUST = 18;

	public static Hashtable<Integer, String> relationNameHash = null;

	public static ArrayList<Integer> assetExposureRelations = null;

	/**
	 * Filled by the static block below in ascending PRIORITY order, which is the order BlastRadius
	 * processes relations for each object.
	 */
	public static ArrayList<Integer> blastRadiusRelations = null;
	
	

	static {
		if (relationNameHash == null) {
			relationNameHash = new Hashtable<>();
			assetExposureRelations = new ArrayList<>();
			blastRadiusRelations = new ArrayList<>();
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessPathRelations"));
				query.addSelectColumn(Column.getColumn("ADSMAccessPathRelations", "*"));
				// Sorting ascending on PRIORITY makes both relation lists follow the table's
				// priority order.
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMAccessPathRelations", "PRIORITY"), true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("ADSMAccessPathRelations");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Integer relationId = (Integer) r.get("RELATION_ID");
						String displaName = (String) r.get("DISPLAY_NAME");
						relationNameHash.put(relationId, displaName);
						Integer category = (Integer) r.get("CATEGORY");
						// CATEGORY 1 puts a relation only in the asset-exposure list and 2 puts it
						// only in the blast-radius list. Any other value, including
						// BOTH_ACCESS_PATH_TYPES (0), puts it in both lists. A null CATEGORY
						// throws and ends the loop, keeping only the rows read before it.
						if (category.equals(ASSET_EXPOSURE)) {
							assetExposureRelations.add(relationId);
						} else if (category.equals(BLAST_RADIUS)) {
							blastRadiusRelations.add(relationId);
						} else {
							assetExposureRelations.add(relationId);
							blastRadiusRelations.add(relationId);
						}
						
					}
				}
			} catch (Exception e) {
				// A failed query leaves the three collections empty rather than null, because they
				// are created before the try.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This map holds the same permission names that BlastRadius.updateAccessPaths passes inline,
	 * so a change to one of them is not seen by the other. MEMBEROF, OWNS and TRUST have no entry,
	 * and get returns null for them.
	 */
	public static final Map<Integer, String[]> RELATION_PERMISSION_MAP;
	static {
	    RELATION_PERMISSION_MAP = new HashMap<>();
	    RELATION_PERMISSION_MAP.put(WRITE_DACL, 
	        new String[]{"ads.common.native.permissions.accessperm_modify_permissions"});
	    RELATION_PERMISSION_MAP.put(DC_SYNC_RIGHTS, 
	        new String[]{"Replicating Directory Changes", "Replicating Directory Changes All"});
	    RELATION_PERMISSION_MAP.put(ALLOWED_TO_ACT, 
	        new String[]{"ads.common.native.permissions.accessperm_read:msDS-AllowedToActOnBehalfOfOtherIdentity"});
	    RELATION_PERMISSION_MAP.put(GRANT_ALLOWED_TO_ACT, 
	        new String[]{"ads.common.native.permissions.accessperm_write:msDS-AllowedToActOnBehalfOfOtherIdentity"});
	    RELATION_PERMISSION_MAP.put(ADD_KEY_CREDENTIAL, 
	        new String[]{"ads.common.native.permissions.accessperm_write:msDS-KeyCredentialLink"});
	    RELATION_PERMISSION_MAP.put(RESET_PASSWORD, 
	        new String[]{"Reset Password"});
	    RELATION_PERMISSION_MAP.put(WRITE_OWNER, 
	        new String[]{"ads.common.native.permissions.accessperm_modify_owner"});
	    RELATION_PERMISSION_MAP.put(GENERIC_ALL, 
	        new String[]{"ads.common.native.permissions.accessperm_full_control"});
	    RELATION_PERMISSION_MAP.put(WRITE_SPN, 
	        new String[]{"Validated write to service principal name"});
	    RELATION_PERMISSION_MAP.put(EXTENDED_RIGHTS, 
	        new String[]{"ads.common.native.permissions.accessperm_all_extended_rights"});
	    RELATION_PERMISSION_MAP.put(ALLOWED_TO_DELEGATE, 
	        new String[]{"ads.common.native.permissions.accessperm_read:msDS-AllowedToDelegateTo"});
	    // HAS_SID_HISTORY and RODC_MANAGE are not found through ACL permissions, so each maps to
	    // its own name as a marker rather than to a permission name.
	    RELATION_PERMISSION_MAP.put(HAS_SID_HISTORY, 
	        new String[]{"HAS_SID_HISTORY"});
	    RELATION_PERMISSION_MAP.put(RODC_MANAGE, 
	        new String[]{"RODC_MANAGE"});
	    RELATION_PERMISSION_MAP.put(GENERIC_WRITE, 
	        new String[]{"ads.common.native.permissions.accessperm_write_all_properties"});
	    RELATION_PERMISSION_MAP.put(ADD_MEMBER, 
            new String[]{"Add/Remove self as member","ads.common.native.permissions.accessperm_write:Write Members"});
	}
	
}
