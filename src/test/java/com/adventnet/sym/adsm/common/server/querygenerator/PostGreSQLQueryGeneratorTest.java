package com.adventnet.sym.adsm.common.server.querygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

/**
 * The SQL the generator of the database in use (PostgreSQL) writes, run on this machine's
 * PostgreSQL: paged unions, and the temp-table statements a sync runs (insert what the base table
 * lacks, merge per-DC values, delete by join, drop duplicates).
 */
public class PostGreSQLQueryGeneratorTest {

	private static QueryGenerator generator;

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		generator = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
	}

	@Test
	public void theFactoryGivesTheGeneratorOfTheDatabaseInUse() {
		assertTrue(generator instanceof PostGreSQLQueryGenerator);
		assertSame(generator, QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE));
		assertTrue(QueryGeneratorFactory.getInstance().getQueryGenerator() != generator);
	}

	private static List<String> column(Statement statement, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	public void aUnionIsSortedAndPaged() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TEMP TABLE qg_users (NAME VARCHAR(50))");
			st.execute("CREATE TEMP TABLE qg_groups (NAME VARCHAR(50))");
			st.execute("INSERT INTO qg_users VALUES ('carol'), ('alice'), ('eve')");
			st.execute("INSERT INTO qg_groups VALUES ('bob'), ('dave'), ('alice')");
			ArrayList<String> queries = new ArrayList<String>(Arrays.asList("SELECT NAME AS \"NAME\" FROM qg_users", "SELECT NAME AS \"NAME\" FROM qg_groups"));
			// second page of two: rows 3 and 4 of alice, bob, carol, dave, eve (UNION drops the second alice)
			assertEquals(Arrays.asList("carol", "dave"), column(st, generator.getUnionQuery(3, 2, "NAME", true, queries)));
			assertEquals(Arrays.asList("eve", "dave", "carol"), column(st, generator.getUnionQuery(0, 3, "NAME", false, queries)));
			assertEquals(6, column(st, generator.getUnionQuery(1, 0, "NAME", true, queries, true)).size());
		}
	}

	@Test
	public void theTempTableStatementsMergeIntoTheBaseTable() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TEMP TABLE qg_base (OBJECT_GUID VARCHAR(50), NAME VARCHAR(50), LOGON_COUNT INTEGER, LAST_LOGON_TIME BIGINT, UNIQUE_ID BIGINT)");
			st.execute("CREATE TEMP TABLE qg_temp (OBJECT_GUID VARCHAR(50), NAME VARCHAR(50), LOGON_COUNT INTEGER, LAST_LOGON_TIME BIGINT, UNIQUE_ID BIGINT)");
			st.execute("INSERT INTO qg_base VALUES ('g1', 'alice', 3, 100, 1), ('g2', 'bob', 1, 500, 2)");
			st.execute("INSERT INTO qg_temp VALUES ('g1', 'alice', 2, 300, 1), ('g2', 'bob', 4, 200, 2), ('g3', 'carol', 1, 50, 3)");
			List<String> columns = Arrays.asList("OBJECT_GUID", "NAME", "LOGON_COUNT", "LAST_LOGON_TIME", "UNIQUE_ID");

			// the rows the base table lacks
			st.executeUpdate(generator.getInsertQuery("qg_base", "qg_temp", columns, "qg_base.OBJECT_GUID = qg_temp.OBJECT_GUID"));
			assertEquals(Arrays.asList("alice", "bob", "carol"), column(st, "SELECT NAME FROM qg_base ORDER BY NAME"));

			// a second DC's values: counts added, the later logon kept
			st.executeUpdate(generator.getMDCUpdateQuery("qg_base", "qg_temp", Arrays.asList("LOGON_COUNT", "LAST_LOGON_TIME"), "qg_base.OBJECT_GUID = qg_temp.OBJECT_GUID AND qg_temp.OBJECT_GUID <> 'g3'"));
			assertEquals(Arrays.asList("5", "5", "1"), column(st, "SELECT LOGON_COUNT FROM qg_base ORDER BY NAME"));
			assertEquals(Arrays.asList("300", "500", "50"), column(st, "SELECT LAST_LOGON_TIME FROM qg_base ORDER BY NAME"));

			// delete by join with the temp table, narrowed by a condition
			st.executeUpdate(generator.deleteFromBaseTable("qg_base", "qg_temp", "qg_temp.NAME = 'carol'", "OBJECT_GUID"));
			assertEquals(Arrays.asList("alice", "bob"), column(st, "SELECT NAME FROM qg_base ORDER BY NAME"));

			// duplicates of a GUID: the row with the highest id stays
			st.execute("INSERT INTO qg_base VALUES ('g1', 'alice (old)', 0, 0, 0)");
			st.executeUpdate(generator.deleteDuplicateRowsOfGuid("qg_base", "OBJECT_GUID", "UNIQUE_ID"));
			assertEquals(Arrays.asList("alice", "bob"), column(st, "SELECT NAME FROM qg_base ORDER BY NAME"));
		}
	}
}
