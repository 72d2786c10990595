/*
 * Stand-in for the vendor's persistence library: two queries joined by UNION (ALL), with sort
 * columns and a range over the whole.
 */
package com.adventnet.ds.query;

public interface UnionQuery extends Query {

	UnionQuery union(Query query, boolean unionAll);

	Query getLeftQuery();

	Query getRightQuery();

	boolean isUnionAll();
}
