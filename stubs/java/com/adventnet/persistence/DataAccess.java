/*
 * Stand-in for the vendor's persistence library: the calls of Persistence, as static methods
 * (see Persistence for what each does).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;

import java.sql.SQLException;

public class DataAccess {

	private DataAccess() {
	}

	public static DataObject constructDataObject() {
		return Persistence.getInstance().constructDataObject();
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		return Persistence.getInstance().get(query);
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return Persistence.getInstance().get(tableName, criteria);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return Persistence.getInstance().update(dataObject);
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return Persistence.getInstance().delete(criteria);
	}

	public static int delete(DeleteQuery query) throws DataAccessException {
		return Persistence.getInstance().delete(query);
	}

	public static void dropTable(String tableName) throws DataAccessException, SQLException {
		Persistence.getInstance().dropTable(tableName);
	}

	/** Gives the row's generated columns their values now, before the row is added. */
	public static void generateValues(Row row) throws DataAccessException {
		Persistence.getInstance().generateValues(row);
	}

	/** Gives the generated columns of every row their values now, before the rows are added. */
	public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		Persistence.getInstance().fillGeneratedValues(dataObject);
	}
}
