package com.adventnet.sym.adsm.common.server.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The naming formats (FcFormats): a value built from %attribute% macros, with its case and
 * clean-up options.
 */
public class FormatUtil {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The FcFormats row of the id, or null.
	 */
	public static Row getFormatRow(Long formatId) {
		return getRow("FcFormats", formatId);
	}

	static Row getRow(String tableName, Long formatId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "FORMAT_ID"), formatId, QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, tableName + " row " + formatId + " not read", e);
			return null;
		}
	}
}
