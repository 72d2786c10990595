package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The criteria of the filter parameter of the REST API's list calls. A filter is a series of
 * conditions "field operator value" joined by "and" or "or" (evaluated left to right), the parts
 * separated by the delimiter given; a value with the delimiter in it is quoted ("..." or '...').
 * Operators: eq, ne, co (contains), sw (starts with), ew (ends with), gt, ge, lt, le. Fields are
 * matched without letter case.
 */
public class RestAPISearchFilterCriteriaBuilder {

	private static final Map<String, Integer> OPERATORS = new HashMap<String, Integer>();
	static {
		OPERATORS.put("eq", QueryConstants.EQUAL);
		OPERATORS.put("ne", QueryConstants.NOT_EQUAL);
		OPERATORS.put("co", QueryConstants.CONTAINS);
		OPERATORS.put("sw", QueryConstants.STARTS_WITH);
		OPERATORS.put("ew", QueryConstants.ENDS_WITH);
		OPERATORS.put("gt", QueryConstants.GREATER_THAN);
		OPERATORS.put("ge", QueryConstants.GREATER_EQUAL);
		OPERATORS.put("lt", QueryConstants.LESS_THAN);
		OPERATORS.put("le", QueryConstants.LESS_EQUAL);
	}

	private RestAPISearchFilterCriteriaBuilder() {
	}

	/**
	 * The criteria of a filter over directory objects: its fields are the LDAP names
	 * (ATTRIB_LDAP_NAME) of the searchable attributes given, each on its TABLE_NAME and the column
	 * that the key columnKey of its properties names; attributes of another object class than
	 * objectId (OBJECT_ID) are left out. Null for an empty filter.
	 */
	public static Criteria getSearchFilterCriteria(String filter, List<Properties> searchAttributeProperties, Integer objectId, String delimiter, String columnKey) {
		Map<String, Column> columns = new HashMap<String, Column>();
		if (searchAttributeProperties != null) {
			for (Properties attribute : searchAttributeProperties) {
				Object attributeObject = attribute.get("OBJECT_ID");
				if (objectId != null && attributeObject != null && !attributeObject.toString().equals(objectId.toString())) {
					continue;
				}
				Object ldapName = attribute.get("ATTRIB_LDAP_NAME");
				Object column = attribute.get(columnKey);
				Object table = attribute.get("TABLE_NAME");
				if (ldapName != null && column != null && table != null) {
					columns.put(ldapName.toString().toLowerCase(Locale.ROOT), Column.getColumn(table.toString(), column.toString()));
				}
			}
		}
		return build(filter, delimiter, columns, null);
	}

	/**
	 * The criteria of a filter over one table: its fields are the keys of availableColumns (field to
	 * column). searchRBVsColumnMap: for a value that the API shows as text (its key, without letter
	 * case), the stored values that it stands for; a condition on such a value matches any of them.
	 * Null for an empty filter.
	 */
	public static Criteria getSearchCriteria(String filter, String tableName, String delimiter, HashMap<String, String> availableColumns, HashMap<String, ArrayList<String>> searchRBVsColumnMap) {
		Map<String, Column> columns = new HashMap<String, Column>();
		if (availableColumns != null) {
			for (Map.Entry<String, String> field : availableColumns.entrySet()) {
				columns.put(field.getKey().toLowerCase(Locale.ROOT), Column.getColumn(tableName, field.getValue()));
			}
		}
		Map<String, ArrayList<String>> shownValues = new HashMap<String, ArrayList<String>>();
		if (searchRBVsColumnMap != null) {
			for (Map.Entry<String, ArrayList<String>> shown : searchRBVsColumnMap.entrySet()) {
				shownValues.put(shown.getKey().toLowerCase(Locale.ROOT), shown.getValue());
			}
		}
		return build(filter, delimiter, columns, shownValues);
	}

	private static Criteria build(String filter, String delimiter, Map<String, Column> columns, Map<String, ArrayList<String>> shownValues) {
		if (filter == null || filter.trim().isEmpty()) {
			return null;
		}
		List<String> tokens = tokenize(filter.trim(), delimiter == null || delimiter.isEmpty() ? " " : delimiter);
		Criteria criteria = null;
		String join = null;
		int i = 0;
		while (i < tokens.size()) {
			if (i + 2 >= tokens.size()) {
				throw new IllegalArgumentException("Incomplete condition in the filter: " + filter);
			}
			String field = tokens.get(i).toLowerCase(Locale.ROOT);
			Column column = columns.get(field);
			if (column == null) {
				throw new IllegalArgumentException("The filter names an unknown field: " + tokens.get(i));
			}
			Integer operator = OPERATORS.get(tokens.get(i + 1).toLowerCase(Locale.ROOT));
			if (operator == null) {
				throw new IllegalArgumentException("The filter names an unknown operator: " + tokens.get(i + 1));
			}
			String value = tokens.get(i + 2);
			Criteria condition;
			ArrayList<String> stored = shownValues == null ? null : shownValues.get(value.toLowerCase(Locale.ROOT));
			if (stored != null && (operator == QueryConstants.EQUAL || operator == QueryConstants.NOT_EQUAL)) {
				condition = new Criteria(column, stored.toArray(new String[0]), operator == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN, false);
			} else {
				condition = new Criteria(column, value, operator, false);
			}
			if (criteria == null) {
				criteria = condition;
			} else if ("or".equalsIgnoreCase(join)) {
				criteria = criteria.or(condition);
			} else {
				criteria = criteria.and(condition);
			}
			i += 3;
			if (i < tokens.size()) {
				join = tokens.get(i);
				if (!"and".equalsIgnoreCase(join) && !"or".equalsIgnoreCase(join)) {
					throw new IllegalArgumentException("Conditions of the filter must be joined by and or or: " + join);
				}
				i++;
				if (i >= tokens.size()) {
					throw new IllegalArgumentException("Incomplete condition in the filter: " + filter);
				}
			}
		}
		return criteria;
	}

	/** The parts of the filter between delimiters; a quoted part keeps the delimiters in it. */
	private static List<String> tokenize(String filter, String delimiter) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		char quote = 0;
		int i = 0;
		while (i < filter.length()) {
			char c = filter.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
				i++;
			} else if ((c == '"' || c == '\'') && current.length() == 0) {
				quote = c;
				i++;
			} else if (filter.startsWith(delimiter, i)) {
				if (current.length() > 0) {
					tokens.add(current.toString());
					current.setLength(0);
				}
				i += delimiter.length();
			} else {
				current.append(c);
				i++;
			}
		}
		if (quote != 0) {
			throw new IllegalArgumentException("Unclosed quote in the filter: " + filter);
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
		}
		return tokens;
	}
}
