/*
 * Collects one column's distinct non-null values from several audit tables into one sorted list
 * for the technician audit reports' search fields; each table is queried in turn and its values
 * merged without duplicates.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The technician audit reports' search helpers.
 */
public class HDTAuditReportAction {

	private static Logger logger = Logger.getLogger(HDTAuditReportAction.class.getName());

	/**
	 * The distinct values of the column in the tables, sorted, those that the criteria selects (all,
	 * when null); a table that cannot be read adds none.
	 */
	public static ArrayList<String> getAuditSearchValuesFromAll(String[] tableNames, String columnName, Criteria criteria) {
		ArrayList<String> values = new ArrayList<String>();
		for (String tableName : tableNames) {
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addSelectColumn(Column.getColumn(tableName, columnName).distinct());
				// Null is excluded so that String.valueOf never adds the text "null"; the caller's
				// criteria, when given, is joined with AND.
				Criteria notNull = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
				query.setCriteria(criteria == null ? notNull : criteria.and(notNull));
				query.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), true));
				Iterator it = DataAccess.get(query).getRows(tableName);
				while (it.hasNext()) {
					String value = String.valueOf(((Row) it.next()).get(columnName));
					// DISTINCT holds only within one table, so a value found in two tables is
					// added once here.
					if (!values.contains(value)) {
						values.add(value);
					}
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot read the values of " + tableName + "." + columnName, e);
			}
		}
		// The merged list is sorted again because each table's rows are sorted only among
		// themselves; natural String order puts "Zed" before "abc".
		values.sort(null);
		return values;
	}
}
