/*
 * Stand-in for the vendor's persistence library: the comparator numbers that Criteria takes, as the
 * callers pass them (0 equal, 1 not equal, 2 like with '*' wildcards, ...).
 */
package com.adventnet.ds.query;

public interface QueryConstants {

	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int STARTS_WITH = 10;
	int ENDS_WITH = 11;
	int CONTAINS = 12;
	int BETWEEN = 14;
	int NOT_BETWEEN = 15;
}
