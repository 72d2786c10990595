/*
 * Reads an automation's configuration for its runs and returns it as plain lists, with no state
 * shared beyond the logger. getSelectedTemplateList queries AutomationToNotifyTemplate for the
 * automation's template ids. getMgmtAutomationActionDetails loads the action rows first, then all
 * inputs once, then the automation's object type, and resolves each action's category through
 * ADSMWorkFlowActions, falling back to ADSMRequestSubCategory. Both methods catch and log any
 * exception and return the list as built up to that point, so a failure yields an empty or partial
 * list rather than an error.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The management automations as their runs read them: the notification templates an automation
 * sends (AutomationToNotifyTemplate) and its actions (ADSMAutomationRequestActions) with their
 * inputs (ADSMAutomationRequestActionInputs).
 */
public class ScheduledMgmtUtil {

	/**
	 * Records go to the shared "ADManagerLogger" logger, not to one named after this class.
	 */
	private static Logger logger = Logger.getLogger("ADManagerLogger");

	/** The notification templates the automation sends, by id. */
	public static ArrayList<Long> getSelectedTemplateList(Long automationId) {
		ArrayList<Long> templates = new ArrayList<Long>();
		// A null id returns an empty list without querying.
		if (automationId == null) {
			return templates;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationToNotifyTemplate"));
			query.addSelectColumn(Column.getColumn("AutomationToNotifyTemplate", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AutomationToNotifyTemplate", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
			// The ascending sort returns the template ids in increasing order rather than in
			// insertion order.
			query.addSortColumn(new SortColumn(Column.getColumn("AutomationToNotifyTemplate", "MGMT_NOTIFY_TEMPLATE_ID"), true));
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("AutomationToNotifyTemplate");
			while (rows.hasNext()) {
				// Casting to Number accepts the id whether the column comes back as Integer or
				// Long.
				templates.add(((Number) ((Row) rows.next()).get("MGMT_NOTIFY_TEMPLATE_ID")).longValue());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the templates of automation " + automationId, e);
		}
		return templates;
	}

	/**
	 * Boxing the primitive means the null check in the delegate never applies on this path.
	 */
	public static ArrayList<Long> getSelectedTemplateList(long automationId) {
		return getSelectedTemplateList(Long.valueOf(automationId));
	}

	/**
	 * The automation's actions, each {RequestAction, category, subCategory, MultipleInputs: the
	 * automation's inputs as AdmpInput (name, value)}. The category of an action is its workflow
	 * action's (ADSMWorkFlowActions); else the automation's object type is the sub-category and
	 * its request sub-category (ADSMRequestSubCategory) gives the category.
	 */
	public static ArrayList<HashMap> getMgmtAutomationActionDetails(Long automationId) {
		ArrayList<HashMap> actions = new ArrayList<HashMap>();
		try {
			Criteria ofAutomation = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			DataObject actionRows = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", ofAutomation);
			// With no action rows, the input and automation queries are skipped.
			if (actionRows.isEmpty()) {
				return actions;
			}
			// Inputs are read once for the whole automation and sorted by INPUT_ID, so every
			// action receives the same inputs in the same order.
			ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
			SelectQuery inputQuery = new SelectQueryImpl(Table.getTable("ADSMAutomationRequestActionInputs"));
			inputQuery.addSelectColumn(Column.getColumn("ADSMAutomationRequestActionInputs", "*"));
			inputQuery.setCriteria(new Criteria(Column.getColumn("ADSMAutomationRequestActionInputs", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
			inputQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMAutomationRequestActionInputs", "INPUT_ID"), true));
			Iterator inputRows = CommonUtil.getPersistence().get(inputQuery).getRows("ADSMAutomationRequestActionInputs");
			while (inputRows.hasNext()) {
				Row row = (Row) inputRows.next();
				inputs.add(new AdmpInput((String) row.get("VARIABLE_NAME"), (String) row.get("VALUE"), false));
			}
			// objectType stays null when the automation row is missing, which leaves the
			// sub-category fallback without a value.
			Integer objectType = null;
			DataObject automation = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
			if (!automation.isEmpty()) {
				objectType = (Integer) automation.getFirstRow("ADSMAutomation").get("OBJECT_TYPE");
			}
			Iterator rows = actionRows.getRows("ADSMAutomationRequestActions");
			while (rows.hasNext()) {
				Long requestAction = ((Number) ((Row) rows.next()).get("REQUEST_ACTION")).longValue();
				HashMap details = new HashMap();
				details.put("RequestAction", requestAction);
				Integer category = null;
				Integer subCategory = null;
				DataObject wfAction = CommonUtil.getPersistence().get("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), requestAction, QueryConstants.EQUAL));
				if (!wfAction.isEmpty()) {
					Row row = wfAction.getFirstRow("ADSMWorkFlowActions");
					category = (Integer) row.get("CATEGORY");
					subCategory = (Integer) row.get("SUB_CATEGORY");
				}
				// A workflow action that gives no sub-category, or an action with no workflow row
				// at all, takes the automation's object type.
				if (subCategory == null) {
					subCategory = objectType;
				}
				// The sub-category table is consulted only when the workflow action supplied no
				// category.
				if (category == null && subCategory != null) {
					DataObject sub = CommonUtil.getPersistence().get("ADSMRequestSubCategory", new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL));
					category = sub.isEmpty() ? null : (Integer) sub.getFirstRow("ADSMRequestSubCategory").get("CATEGORY");
				}
				// Unresolved values default to category 1 and sub-category 0. For example, an
				// action with no workflow row, an object type of 5 and no ADSMRequestSubCategory
				// row for 5 gets category 1 and subCategory 5.
				details.put("category", category == null ? Integer.valueOf(1) : category);
				details.put("subCategory", subCategory == null ? Integer.valueOf(0) : subCategory);
				// Each action gets its own list copy, so changing one action's list does not
				// change the others, though the AdmpInput objects themselves are shared.
				details.put("MultipleInputs", new ArrayList<AdmpInput>(inputs));
				actions.add(details);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the actions of automation " + automationId, e);
		}
		return actions;
	}
}
