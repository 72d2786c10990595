/*
 * Inputs of the actions of requests that do not follow the request monitor (the older
 * ADSMRequestActionDetails rows with their ADSMRequestActionInputs), and the display form of a
 * task's options.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskInputsUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * One map per action of the request, in the form the listeners' commitRequest reads:
     * taskDetailsId, REQUEST_ACTION, WF_ACTION_NAME, CLASS_NAME, SUB_CATEGORY_NAME, REPORT_ID and
     * the inputs as AdmpInput in MultipleInputs.
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
        ArrayList<HashMap> actions = new ArrayList<HashMap>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(WorkFlow.ADSMRequestActionDetails));
            // The inner join keeps only detail rows whose REQUEST_ACTION matches a WF_ACTION_ID,
            // so every row read below has an action row in the same DataObject.
            query.addJoin(new Join(WorkFlow.ADSMRequestActionDetails, "ADSMWorkFlowActions", new String[]{"REQUEST_ACTION"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
            // This is a left join, so actions with no sub category are kept; their sub category
            // row is null, and SUB_CATEGORY_NAME becomes an empty string.
            query.addJoin(new Join("ADSMWorkFlowActions", "ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.LEFT_JOIN));
            // This is a left join, so actions without input rows are kept and get an empty
            // MultipleInputs list.
            query.addJoin(new Join(WorkFlow.ADSMRequestActionDetails, WorkFlow.ADSMRequestActionInputs, new String[]{"RADetails_ID"}, new String[]{"RADetails_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn(WorkFlow.ADSMRequestActionDetails, "REQUEST_ID"), requestId, 0));
            // Sorting ascending by RADetails_ID makes the actions come out in the order in which
            // their detail rows were created.
            query.addSortColumn(new SortColumn(Column.getColumn(WorkFlow.ADSMRequestActionDetails, "RADetails_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows(WorkFlow.ADSMRequestActionDetails);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long detailsId = (Long) row.get("RADetails_ID");
                Long actionId = (Long) row.get("REQUEST_ACTION");
                // The DataObject holds the rows of every joined table, so the action row is looked
                // up inside it rather than read with another query.
                Row actionRow = dataObject.getRow("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, 0));
                Row subCategoryRow = dataObject.getRow("ADSMRequestSubCategory", new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"), actionRow.get("SUB_CATEGORY"), 0));
                HashMap action = new HashMap();
                action.put("taskDetailsId", detailsId);
                action.put("REQUEST_ACTION", actionId);
                action.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));
                action.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
                action.put("SUB_CATEGORY", actionRow.get("SUB_CATEGORY"));
                action.put("SUB_CATEGORY_NAME", subCategoryRow == null ? "" : subCategoryRow.get("SUB_CATEGORY_NAME"));
                // REPORT_ID is looked up separately for each action through ReportsUtil, from the
                // action id.
                action.put("REPORT_ID", ReportsUtil.getRequestReportId(actionId));
                ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
                // Only the input rows whose RADetails_ID matches this detail row are taken, so
                // each action keeps its own inputs even when two actions share a WF action.
                Iterator inputIt = dataObject.getRows(WorkFlow.ADSMRequestActionInputs, new Criteria(Column.getColumn(WorkFlow.ADSMRequestActionInputs, "RADetails_ID"), detailsId, 0));
                while (inputIt.hasNext()) {
                    Row inputRow = (Row) inputIt.next();
                    // Each VARIABLE and VALUE pair becomes one AdmpInput, in the order the
                    // DataObject yields the rows.
                    inputs.add(new AdmpInput((String) inputRow.get("VARIABLE"), (String) inputRow.get("VALUE"), false));
                }
                action.put("MultipleInputs", inputs);
                actions.add(action);
            }
        } catch (Exception e) {
            // A failure is logged, and the method returns whatever actions were built before it,
            // which may be an empty list.
            out.log(Level.WARNING, "Unable to read the actions of request " + requestId, e);
        }
        return actions;
    }

    /**
     * Each option of a task input as a single input with its localized label.
     */
    public static ArrayList<AdmpInput> getModifyUserAttribInput(ArrayList<FcOption> options, AdventNetResourceBundle rb) {
        ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
        // Each option's label is a resource key; it is resolved through rb, and the value is kept
        // as is. An empty option list gives an empty list.
        for (FcOption option : options) {
            inputs.add(new AdmpInput(rb.getString(option.getLabel()), option.getValue(), false));
        }
        return inputs;
    }
}
