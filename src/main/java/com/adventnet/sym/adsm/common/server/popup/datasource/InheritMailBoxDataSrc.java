package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The macros a mailbox popup offers besides mailboxes (ADSMPopupMacros: POPUP_ID, MACRO,
 * PRIORITY), such as the object's manager, which a request fills in when it runs.
 */
public class InheritMailBoxDataSrc {

	private static Logger logger = Logger.getLogger(InheritMailBoxDataSrc.class.getName());

	/**
	 * Adds the popup's macros, in order, to macroList, and to macros as table rows (the macro as
	 * unique and as display value).
	 */
	public static void getMacros(Long popupId, ArrayList macros, ArrayList macroList) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPopupMacros"));
			query.addSelectColumn(Column.getColumn("ADSMPopupMacros", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMPopupMacros", "POPUP_ID"), popupId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMPopupMacros", "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADSMPopupMacros");
			while (it.hasNext()) {
				String macro = (String) ((Row) it.next()).get("MACRO");
				macroList.add(macro);
				ArrayList row = new ArrayList();
				row.add(macro);
				row.add(macro);
				macros.add(row);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the macros of popup " + popupId, e);
		}
	}
}
