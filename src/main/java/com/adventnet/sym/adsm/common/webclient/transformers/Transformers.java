package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;

/**
 * Turns the stored value of a report cell into what the report shows (or exports) for its column.
 * attributeProperties: the column's attribute (TRIM_SIZE, IAMAPP_ID, ...); inputValues: the
 * report run's values (LOGIN_ID, EXPORT_TYPE, ...).
 */
public interface Transformers {

	Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport);
}
