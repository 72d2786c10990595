/*
 * Stand-in for the vendor's persistence library: the select of a "personality", a named group of
 * tables read together. The personalities are the lines of the classpath resources
 * persistence/personalities.properties:
 *   <name>=<dominant table>,<table>(<earlier table>.<column>=<column>[&...]),...
 * each further table being left-joined on the columns given.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rereads all personalities resources on each call, a later line of the same name replacing an
 * earlier one; the definition is split at commas outside parentheses, and each further table is
 * left-joined from the table named in its last ON pair.
 */
public class QueryConstructor {

	private static final Pattern JOINED = Pattern.compile("\\s*(\\w+)\\s*\\(([^)]*)\\)\\s*");
	private static final Pattern ON = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\s*");

	private QueryConstructor() {
	}

	public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
		String definition = personalities().getProperty(personalityName);
		if (definition == null) {
			throw new DataAccessException("Unknown personality " + personalityName);
		}
		String[] parts = definition.split(",(?![^(]*\\))");
		SelectQuery q = new SelectQueryImpl(Table.getTable(parts[0].trim()));
		for (int i = 1; i < parts.length; i++) {
			Matcher m = JOINED.matcher(parts[i]);
			if (!m.matches()) {
				throw new DataAccessException("Personality " + personalityName + ": cannot read " + parts[i]);
			}
			String baseTable = null;
			List<String> baseColumns = new ArrayList<String>();
			List<String> columns = new ArrayList<String>();
			for (String on : m.group(2).split("&")) {
				Matcher o = ON.matcher(on);
				if (!o.matches()) {
					throw new DataAccessException("Personality " + personalityName + ": cannot read " + on);
				}
				baseTable = o.group(1);
				baseColumns.add(o.group(2));
				columns.add(o.group(3));
			}
			q.addJoin(new Join(baseTable, m.group(1), baseColumns.toArray(new String[0]), columns.toArray(new String[0]), Join.LEFT_JOIN));
		}
		q.addSelectColumn(Column.getColumn(null, "*"));
		q.setCriteria(criteria);
		return q;
	}

	private static Properties personalities() throws DataAccessException {
		Properties p = new Properties();
		try {
			Enumeration<URL> urls = QueryConstructor.class.getClassLoader().getResources("persistence/personalities.properties");
			while (urls.hasMoreElements()) {
				InputStream in = urls.nextElement().openStream();
				try {
					p.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new DataAccessException("Cannot read the personalities", e);
		}
		return p;
	}
}
