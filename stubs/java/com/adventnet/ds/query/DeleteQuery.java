/*
 * Stand-in for the vendor's persistence library: a DELETE from one table, optionally joined to
 * others, with a criteria and an optional limit on the rows deleted.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface DeleteQuery extends Serializable {

	String getTableName();

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setLimit(int limit);

	int getLimit();
}
