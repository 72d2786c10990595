/*
 * The business workflow of an assigning rule: the ordered workflow elements (statuses, which are
 * also board ids) a request of that rule passes through, from the request itself to its
 * execution, and how many members of each element's board must act before the request moves on.
 * Read from WFBusinessWorkflowElements; a rule without rows follows request, approve, execute.
 */
package com.adventnet.sym.adsm.common.server.workflow.businessworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BusinessWorkflowRule {

    private static Logger out = Logger.getLogger("WFLogger");

    private Long ruleId;
    private ArrayList<Integer> elements = new ArrayList<Integer>();
    private ArrayList<Integer> requiredCounts = new ArrayList<Integer>();

    private BusinessWorkflowRule(Long ruleId) {
        this.ruleId = ruleId;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFBusinessWorkflowElements"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("WFBusinessWorkflowElements", "RULE_ID"), ruleId, 0));
            query.addSortColumn(new SortColumn(Column.getColumn("WFBusinessWorkflowElements", "ELEMENT_ORDER"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFBusinessWorkflowElements");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                elements.add((Integer) row.get("WF_ELEMENT_ID"));
                requiredCounts.add(row.get("REQUIRED_COUNT") == null ? 1 : (Integer) row.get("REQUIRED_COUNT"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the business workflow of rule " + ruleId, e);
        }
        if (elements.isEmpty()) {
            int[] defaults = {WorkFlowUtil.WORKFLOW_STATUS_REQUESTED, WorkFlowUtil.WORKFLOW_STATUS_APPROVED, WorkFlowUtil.WORKFLOW_STATUS_COMMITED};
            for (int element : defaults) {
                elements.add(element);
                requiredCounts.add(1);
            }
        }
    }

    public static BusinessWorkflowRule getBusinessWorkflowRule(Long ruleId) {
        return new BusinessWorkflowRule(ruleId == null ? 1L : ruleId);
    }

    /**
     * The element after currentElement, or 0 when currentElement is the last one or not part of
     * the workflow (for example a rejected request).
     */
    public Integer getNextElement(Integer currentElement) {
        int index = currentElement == null ? -1 : elements.indexOf(currentElement);
        if (index < 0 || index + 1 >= elements.size()) {
            return 0;
        }
        return elements.get(index + 1);
    }

    /**
     * The element a request at currentElement waits for; the approvals already counted there do
     * not change which element comes next.
     */
    public Integer getNextElement(Integer currentElement, Long processedCount) {
        return getNextElement(currentElement);
    }

    /**
     * How many board members must act at element before the request moves there.
     */
    public int getRequiredCount(Integer element) {
        int index = element == null ? -1 : elements.indexOf(element);
        return index < 0 ? 1 : requiredCounts.get(index);
    }

    /**
     * The element before currentElement, or 0 for the first one or one outside the workflow.
     */
    public Integer getPrevWFElementId(Integer currentElement) {
        int index = currentElement == null ? -1 : elements.indexOf(currentElement);
        return index <= 0 ? 0 : elements.get(index - 1);
    }
}
