/*
 * Seeds three result rows under one report generation, then checks that ReportClientUtil copies
 * all of them, or a chosen subset, under a new generation id. count() counts the rows per
 * generation. createResult first deletes earlier rows selected by the rcu-* criterion, so each run
 * starts from the same three rows.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

/** Objects of one report's result carried into a new generation of another. */
public class ReportClientUtilTest {

	private static final String TABLE = "ADSMMembersReportResult";
	private static final long OLD = 880_001L;

	@BeforeClass
	public static void createResult() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		DataAccess.delete(new Criteria(Column.getColumn(TABLE, "OBJECT_GUID"), "rcu-*", 2));
		DataObject data = DataAccess.constructDataObject();
		for (String guid : new String[] { "rcu-1", "rcu-2", "rcu-3" }) {
			Row row = new Row(TABLE);
			row.set("REPORT_GENERATION_ID", OLD);
			row.set("OBJECT_GUID", guid);
			data.addRow(row);
		}
		DataAccess.update(data);
	}

	private static int count(Long generationId) throws Exception {
		DataObject rows = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "REPORT_GENERATION_ID"), generationId, 0));
		int n = 0;
		// The loop's update step advances the iterator, so each row is counted once.
		for (java.util.Iterator it = rows.getRows(TABLE); it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}

	@Test
	public void theOldResultIsCopiedUnderANewGeneration() throws Exception {
		// A null guid list copies every row of the old generation, three in all, under an id
		// different from OLD.
		Long all = ReportClientUtil.copyUserResult(null, 40, null, TABLE, OLD, TABLE, 1L);
		assertNotEquals(Long.valueOf(OLD), all);
		assertEquals(3, count(all));
		Long some = ReportClientUtil.copyUserResult(new ArrayList<String>(Arrays.asList("rcu-3")), 40, null, TABLE, OLD, TABLE, 1L);
		assertEquals(1, count(some));
		// rcu-2 is listed twice and rcu-1 once, yet two rows are expected, so a duplicate is
		// copied only once. This overload also records a generation row with report id 40.
		Long picked = ReportClientUtil.copyUserResult(new ArrayList<String>(Arrays.asList("rcu-2", "rcu-2", "rcu-1")), 40, TABLE, 1L, "picked");
		assertEquals(2, count(picked));
		Row generation = DataAccess.get("ADSMObjectGenerationDetails", new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), picked, 0)).getFirstRow("ADSMObjectGenerationDetails");
		assertEquals(1, ((Number) generation.get("STATUS")).intValue());
		assertEquals(40, ((Number) generation.get("REPORT_ID")).intValue());
	}
}
