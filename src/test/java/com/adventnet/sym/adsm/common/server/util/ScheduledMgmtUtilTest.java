/*
 * Seeds one automation with one request action, two action inputs and two notification templates,
 * then checks that ScheduledMgmtUtil reads them back. The class setup must run before the test,
 * and it hands the new automation's id to the test through a static field. Leftover rows are
 * deleted before anything is inserted, so repeated runs start from the same state.
 */
package com.adventnet.sym.adsm.common.server.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;

/** An automation's notification templates and its actions with their inputs. */
public class ScheduledMgmtUtilTest {

	/**
	 * Set once in createAnAutomation and read by the test; it is null until that setup has run.
	 */
	private static Long automationId;

	@BeforeClass
	public static void createAnAutomation() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Removes an automation left by an earlier run under the same name, so the lookup by name
		// below does not pick up an older row.
		DataAccess.delete(new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"), "scheduled-mgmt-test", 0));
		DataObject data = DataAccess.constructDataObject();
		Row automation = new Row("ADSMAutomation");
		automation.set("AUTOMATION_NAME", "scheduled-mgmt-test");
		automation.set("OBJECT_TYPE", 1);
		data.addRow(automation);
		DataAccess.update(data);
		// The generated id is fetched back with a query by name after the update, and all the
		// child rows below key on it.
		automationId = (Long) DataAccess.get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"), "scheduled-mgmt-test", 0)).getFirstValue("ADSMAutomation", "AUTOMATION_ID");
		DataAccess.delete(new Criteria(Column.getColumn("AutomationToNotifyTemplate", "AUTOMATION_ID"), automationId, 0));
		DataObject rows = DataAccess.constructDataObject();
		// All child rows go into one DataObject and are written with a single update.
		rows.addRow(row("ADSMAutomationRequestActions", "AUTOMATION_ID", automationId, "REQUEST_ACTION", 987654L));
		rows.addRow(row("ADSMAutomationRequestActionInputs", "AUTOMATION_ID", automationId, "VARIABLE_NAME", "csvLocation", "VALUE", "/tmp/users.csv"));
		rows.addRow(row("ADSMAutomationRequestActionInputs", "AUTOMATION_ID", automationId, "VARIABLE_NAME", "templateId", "VALUE", "7"));
		rows.addRow(row("AutomationToNotifyTemplate", "AUTOMATION_ID", automationId, "MGMT_NOTIFY_TEMPLATE_ID", 12L));
		// The templates are inserted as 12 and then 5, while the test expects [5, 12], so it
		// checks that the list comes back in ascending order rather than insertion order.
		rows.addRow(row("AutomationToNotifyTemplate", "AUTOMATION_ID", automationId, "MGMT_NOTIFY_TEMPLATE_ID", 5L));
		DataAccess.update(rows);
	}

	/**
	 * Takes alternating column names and values: ("T", "A", 1, "B", 2) sets A=1 and B=2. An odd
	 * count throws ArrayIndexOutOfBoundsException at the last name, and a name that is not a
	 * String throws ClassCastException.
	 */
	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	@Test
	public void templatesAndActionsAreRead() {
		// The Long overload and the primitive long overload are held to the same expectation.
		assertEquals(Arrays.asList(5L, 12L), ScheduledMgmtUtil.getSelectedTemplateList(automationId));
		assertEquals(Arrays.asList(5L, 12L), ScheduledMgmtUtil.getSelectedTemplateList(automationId.longValue()));
		ArrayList<HashMap> actions = ScheduledMgmtUtil.getMgmtAutomationActionDetails(automationId);
		assertEquals(1, actions.size());
		assertEquals(987654L, actions.get(0).get("RequestAction"));
		assertEquals(1, actions.get(0).get("subCategory"));
		// The inputs are expected in insertion order: csvLocation first, then templateId with the
		// value "7".
		ArrayList<AdmpInput> inputs = (ArrayList<AdmpInput>) actions.get(0).get("MultipleInputs");
		assertEquals("csvLocation", inputs.get(0).getName());
		assertEquals("7", inputs.get(1).getValue());
		// An id with no automation gives an empty list, not null.
		assertEquals(0, ScheduledMgmtUtil.getMgmtAutomationActionDetails(-1L).size());
	}
}
