/*
 * Stand-in for the vendor's persistence library: an UPDATE of one table, optionally joined to
 * others, setting columns to values or to columns of the joined tables.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Serializable {

	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();
}
