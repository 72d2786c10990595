/*
 * Reads the naming formats stored for one template category, plus the rows matched by a null
 * category, in FORMAT_ID order. It returns them as two index-aligned lists for a page: translated
 * display names and raw format values. A failure is logged instead of thrown, so the caller always
 * gets both keys, with empty or partly filled lists.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The naming formats a template category offers, for the pages.
 */
public class FcFormatClientUtil {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The category's formats (and those of every category) as parallel lists: "displayList"
	 * (display names, translated) and "valueList" (the format values).
	 */
	public static Hashtable<String, ArrayList> getNamingFormats(Long templateCategoryId, AdventNetResourceBundle rb) {
		ArrayList displayList = new ArrayList();
		ArrayList valueList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcFormats"));
			query.addSelectColumn(Column.getColumn("FcFormats", "*"));
			// The second criterion, on a null TEMPLATE_CATEGORY_ID, is ORed in so rows outside the
			// given category can match too. The sort puts both kinds into one ascending FORMAT_ID
			// order.
			Criteria criteria = new Criteria(Column.getColumn("FcFormats", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("FcFormats", "TEMPLATE_CATEGORY_ID"), null, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("FcFormats", "FORMAT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("FcFormats");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String name = (String) row.get("FORMAT_DISPLAY_NAME");
				// A name is translated only when both the bundle and the name exist; otherwise the
				// raw name, even null, is added. This keeps both lists the same length, so index i
				// of displayList always pairs with index i of valueList.
				displayList.add(rb != null && name != null ? rb.getString(name) : name);
				valueList.add(row.get("FORMAT_VALUE"));
			}
		} catch (Exception e) {
			// Logged at INFO and swallowed, so whatever rows were added before the failure are
			// still returned.
			LOGGER.log(Level.INFO, "Naming formats of category " + templateCategoryId + " not read", e);
		}
		// Hashtable rejects null values; both lists are created up front and never null, so these
		// puts cannot fail.
		Hashtable<String, ArrayList> formats = new Hashtable<String, ArrayList>();
		formats.put("displayList", displayList);
		formats.put("valueList", valueList);
		return formats;
	}
}
