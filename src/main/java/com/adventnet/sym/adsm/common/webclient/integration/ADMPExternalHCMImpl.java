/*
 * Reads the stored authentication of one application instance into a JSON object. authFields holds
 * the non-null columns of its authentication row. authHeaders holds its extra headers as
 * NAME/VALUE pairs, which is the shape ADMPExternalHCMAuthorization.getParsedAuthObject reads.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.extensions.externalapplications.ExternalApplicationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The authentication of an external application instance: its fields (AUTH_TYPE, AUTH_KEY,
 * AUTH_VALUE, AUTH_TOKEN, HEADER_PREFIX, USERNAME, PASSWORD, ... and "addTo": where the value goes,
 * header or parameter) and its extra headers.
 */
public class ADMPExternalHCMImpl {

	private static final String AUTH = ExternalApplicationConstants.ADSMExternalAppAuthDetails.TABLE;
	private static final String HEADERS = ExternalApplicationConstants.ADSMExternalAppAuthHeaderDetail.TABLE;

	/** authFields and authHeaders of the instance. */
	public static JSONObject getAuthDetails(Long appInstanceId, boolean withSecrets) throws Exception {
		JSONObject details = new JSONObject();
		JSONObject fields = new JSONObject();
		// Only the first authentication row of the instance is read; with none, authFields stays
		// empty.
		DataObject auth = CommonUtil.getPersistence().get(AUTH, new Criteria(Column.getColumn(AUTH, "APP_INSTANCE_ID"), appInstanceId, 0));
		if (!auth.isEmpty()) {
			Row row = auth.getFirstRow(AUTH);
			// Every non-null column is copied under its own column name, so secrets such as
			// PASSWORD and AUTH_TOKEN are included when set.
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					fields.put(column, row.get(column));
				}
			}
			// ADD_AUTH_TO is also kept under the column name; addTo is an extra copy under the
			// name the callers read.
			if (row.get("ADD_AUTH_TO") != null) {
				fields.put("addTo", row.get("ADD_AUTH_TO"));
			}
		}
		details.put("authFields", fields);
		JSONArray headers = new JSONArray();
		// All header rows of the instance are returned, in the order the persistence layer yields
		// them, and an instance with none gives an empty array.
		DataObject headerRows = CommonUtil.getPersistence().get(HEADERS, new Criteria(Column.getColumn(HEADERS, "APP_INSTANCE_ID"), appInstanceId, 0));
		Iterator rows = headerRows.getRows(HEADERS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			headers.put(new JSONObject().put("NAME", row.get("HEADER_KEY")).put("VALUE", row.get("HEADER_VALUE")));
		}
		details.put("authHeaders", headers);
		return details;
	}
}
