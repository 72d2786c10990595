package com.adventnet.sym.adsm.common.server.elasticsearch;

import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A query over the documents of the search indexes: a test of one field against a value with a
 * comparator of QueryConstants (equal, like with '*' wildcards, starts with, ends with, contains,
 * greater or less, and their negations), or two queries joined by AND or OR. A field with several
 * values matches when one of them does; texts compare ignoring case. getQueryBuilder gives the
 * query as the test of a document's fields that ESSearchRetriever runs.
 */
public class ESQueryBuilder
{
	private final Predicate<Map<String, Object>> query;

	/** An empty query, to which others are joined. */
	public ESQueryBuilder()
	{
		this.query = null;
	}

	public ESQueryBuilder(String fieldName, Object value, int comparator)
	{
		this.query = document -> matches(document.get(fieldName), value, comparator);
	}

	private ESQueryBuilder(Predicate<Map<String, Object>> query)
	{
		this.query = query;
	}

	/** The query as a test of a document's fields; null for the empty query. */
	public Predicate<Map<String, Object>> getQueryBuilder()
	{
		return query;
	}

	/** The two queries joined by the operator: AND, else OR. */
	public static ESQueryBuilder getESQueryBuilder(ESQueryBuilder first, ESQueryBuilder second, String operator)
	{
		if (first == null || first.query == null)
		{
			return second;
		}
		if (second == null || second.query == null)
		{
			return first;
		}
		return new ESQueryBuilder("AND".equalsIgnoreCase(operator) ? first.query.and(second.query) : first.query.or(second.query));
	}

	private static boolean matches(Object fieldValue, Object value, int comparator)
	{
		boolean negated = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_IN;
		boolean any = false;
		if (fieldValue instanceof Collection)
		{
			for (Object v : (Collection) fieldValue)
			{
				any = any || test(v, value, comparator);
			}
		}
		else
		{
			any = test(fieldValue, value, comparator);
		}
		return negated ? !any : any;
	}

	/** Whether the one field value matches (a negation tests its positive form). */
	private static boolean test(Object fieldValue, Object value, int comparator)
	{
		if (fieldValue == null || value == null)
		{
			return fieldValue == null && value == null;
		}
		if (value instanceof Collection)
		{
			for (Object v : (Collection) value)
			{
				if (test(fieldValue, v, QueryConstants.EQUAL))
				{
					return true;
				}
			}
			return false;
		}
		String field = fieldValue.toString().toLowerCase(Locale.ROOT);
		String text = value.toString().toLowerCase(Locale.ROOT);
		switch (comparator)
		{
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
				return field.matches(wildcard(text));
			case QueryConstants.STARTS_WITH:
				return field.startsWith(text);
			case QueryConstants.ENDS_WITH:
				return field.endsWith(text);
			case QueryConstants.CONTAINS:
				return field.contains(text);
			case QueryConstants.GREATER_EQUAL:
				return compare(fieldValue, value) >= 0;
			case QueryConstants.GREATER_THAN:
				return compare(fieldValue, value) > 0;
			case QueryConstants.LESS_EQUAL:
				return compare(fieldValue, value) <= 0;
			case QueryConstants.LESS_THAN:
				return compare(fieldValue, value) < 0;
			default:
				return field.equals(text);
		}
	}

	private static int compare(Object fieldValue, Object value)
	{
		try
		{
			return Double.compare(Double.parseDouble(fieldValue.toString()), Double.parseDouble(value.toString()));
		}
		catch (NumberFormatException e)
		{
			return fieldValue.toString().compareToIgnoreCase(value.toString());
		}
	}

	/** A '*' pattern as a regular expression. */
	private static String wildcard(String text)
	{
		List<String> parts = new ArrayList<String>();
		for (String part : text.split("\\*", -1))
		{
			parts.add(Pattern.quote(part));
		}
		return String.join(".*", parts);
	}
}
