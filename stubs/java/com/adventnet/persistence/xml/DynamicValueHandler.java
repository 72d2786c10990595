/*
 * Stand-in for the vendor's persistence library: turns a value written in a persistence data file
 * into a column value and back (implemented by the product's handlers).
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

public interface DynamicValueHandler {

	void set(Object dataObject);

	Object getColumnValue(String tableName, String columnName, Properties parsedProps, String attributeValue);

	String getAttributeValue(String tableName, String columnName, Properties parsedProps, Object columnValue);

	DataObject get();
}
