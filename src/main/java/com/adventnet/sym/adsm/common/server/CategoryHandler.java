package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The categories of the product's menus: each menu item is a report of ADSMReports (its
 * REPORT_ID the menu's id) with the action that it performs (ACTION_ID) and its sub-category.
 */
public class CategoryHandler
{
	private static final Logger LOGGER = Logger.getLogger("ReportLogger");
	private static final String REPORTS = "ADSMReports";

	/** The report's row of ADSMReports (empty when there is none). */
	public static DataObject getReportDetails(Integer reportId) throws Exception
	{
		return CommonUtil.getPersistence().get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, 0));
	}

	/** The columns of the menu item's report (ACTION_ID, REPORT_NAME, ...); empty when there is none. */
	public static Hashtable getMenuProps(Long menuId)
	{
		Hashtable props = new Hashtable();
		try
		{
			DataObject dataObject = getReportDetails(menuId == null ? null : Integer.valueOf(menuId.intValue()));
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(REPORTS);
				for (Object column : row.getColumns())
				{
					Object value = row.get((String) column);
					if (value != null)
					{
						props.put(column, value);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the menu " + menuId, e);
		}
		return props;
	}
}
