package com.adventnet.sym.adsm.common.server.api;

import java.util.HashMap;

/**
 * Constants of the REST API.
 */
public class ADMPRestAPIConstants {

	/**
	 * The API versions served, oldest first; a request that names none gets the last.
	 */
	public static final int[] API_VERSION_VALUE = {1, 2};

	/**
	 * The fields of the organization attributes API, with the ADSMOrgAttributes column of each.
	 */
	public static final HashMap<String, String> orgattributesAvailableColumns = new HashMap<String, String>();
	static {
		orgattributesAvailableColumns.put("name", "ORG_ATTRIB_NAME");
		orgattributesAvailableColumns.put("type", "ORG_ATTRIB_TYPE");
		orgattributesAvailableColumns.put("domain_name", "DOMAIN_NAME");
	}

	/**
	 * The fields returned when the request names none.
	 */
	public static final String orgattributesDefaultSelectColumns = "name,type,domain_name";
}
