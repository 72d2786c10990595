/*
 * Stand-in for the vendor's persistence library: a select over a base table with joins, columns
 * ("*" for all), criteria, group by, sort columns and a range. SQLGenerator turns it into SQL.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

	void addSelectColumn(Column column);

	void addSelectColumns(List columns);

	List<Column> getSelectColumns();

	Column getSelectColumn(int index);

	void removeSelectColumn(int index);

	void addJoin(Join join);

	List<Join> getJoins();

	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumns(List sortColumns);

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();

	void setDistinct(boolean distinct);

	boolean isDistinct();
}
