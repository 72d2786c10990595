/*
 * Stand-in for the vendor's persistence library: the rows of a query as Records, read at once
 * through RelationalAPI.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class Records implements Iterable<Record> {

	private final List<Record> records;

	private Records(List<Record> records) {
		this.records = records;
	}

	/** Runs the query; a database error comes as an IllegalStateException. */
	public static Records query(Query query) {
		List<Record> list = new ArrayList<Record>();
		try {
			Connection con = RelationalAPI.getInstance().getConnection();
			try {
				DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
				try {
					int count = ds.getColumnCount();
					while (ds.next()) {
						Record r = new Record();
						for (int i = 1; i <= count; i++) {
							r.put(ds.getColumnName(i), ds.getValue(i));
						}
						list.add(r);
					}
				} finally {
					ds.close();
				}
			} finally {
				con.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return new Records(list);
	}

	@Override
	public Iterator<Record> iterator() {
		return records.iterator();
	}

	public Stream<Record> stream() {
		return records.stream();
	}

	/** The result of a function of all the records. */
	public <R> R forAllMap(Function<Stream<Record>, R> function) {
		return function.apply(records.stream());
	}

	public <R, A> R collect(Collector<? super Record, A, R> collector) {
		return records.stream().collect(collector);
	}
}
