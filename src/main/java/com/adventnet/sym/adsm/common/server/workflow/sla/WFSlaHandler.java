/*
 * Service levels of workflow requests. An SLA (WFSlaDetails) gives the requests of an assigning
 * rule, or of an access certification campaign, a due time some minutes after they are raised;
 * its escalations (WFSlaEscalations) name WorkflowEscalation classes to run once a request still
 * open is late by their delay. addOrUpdateSLaForRequest stamps a request with its SLA and due
 * time (WFRequestSla); the task engine runs this class periodically, and each run executes every
 * escalation that has fallen due and not run yet (WFRequestSlaEscalations).
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method except the two Task callbacks is static, and what earlier
 * runs did is kept only in WFRequestSlaEscalations, so a fresh instance per run loses nothing.
 */
public class WFSlaHandler implements Task {

    /**
     * Every failure in this class is logged here at WARNING and then swallowed; callers learn of
     * one only through the 0L that addOrUpdateSlaDetails returns, or not at all.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Stores the SLA with its escalations (replacing them on update) and returns its id.
     */
    public static Long addOrUpdateSlaDetails(WFSlaToRule sla, Long createdBy, boolean isUpdate) {
        try {
            DataObject dataObject;
            Row slaRow;
            if (isUpdate) {
                dataObject = CommonUtil.getPersistence().get("WFSlaDetails", new Criteria(Column.getColumn("WFSlaDetails", "SLA_ID"), sla.getSlaID(), 0));
                slaRow = dataObject.getFirstRow("WFSlaDetails");
                // The old escalations are deleted straight from storage before the new rows are
                // added below, so an update replaces the list instead of appending to it.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("WFSlaEscalations", "SLA_ID"), sla.getSlaID(), 0));
            } else {
                dataObject = CommonUtil.getPersistence().constructDataObject();
                slaRow = new Row("WFSlaDetails");
                // CREATED_BY and IS_ENABLED are set only for a new SLA; an update keeps the
                // creator and the current enabled state.
                slaRow.set("CREATED_BY", createdBy);
                slaRow.set("IS_ENABLED", Boolean.TRUE);
                dataObject.addRow(slaRow);
            }
            slaRow.set("SLA_NAME", sla.getSlaName());
            slaRow.set("DURATION", sla.getDuration());
            slaRow.set("RULE_ID", sla.getRuleId());
            if (isUpdate) {
                // A new row was already added to the DataObject; a fetched one has to be marked
                // changed so that update writes it.
                dataObject.updateRow(slaRow);
            }
            // Gives a new SLA row its generated SLA_ID before anything is written, so the
            // escalation rows below can carry it; on update the existing id stays.
            DataAccess.fillGeneratedValues(dataObject);
            Long slaId = (Long) slaRow.get("SLA_ID");
            JSONArray escalations = sla.getEscalations();
            for (int i = 0; i < escalations.length(); i++) {
                JSONObject escalation = escalations.getJSONObject(i);
                Row escalationRow = new Row("WFSlaEscalations");
                escalationRow.set("SLA_ID", slaId);
                escalationRow.set("CLASS_NAME", escalation.getString("className"));
                // Stored as JSON text, "{}" when actionInput is absent or not an object, so
                // escalateOverdueRequests can always parse it with new JSONObject.
                escalationRow.set("ACTION_INPUT", escalation.optJSONObject("actionInput") == null ? "{}" : escalation.getJSONObject("actionInput").toString());
                // A missing delay of 0 makes the escalation fall due at the SLA due time itself.
                escalationRow.set("ESCALATE_AFTER", escalation.optLong("escalateAfter", 0L));
                dataObject.addRow(escalationRow);
            }
            if (isUpdate) {
                CommonUtil.getPersistence().update(dataObject);
            } else {
                CommonUtil.getPersistence().add(dataObject);
            }
            return slaId;
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to store SLA " + sla.getSlaName(), e);
        }
        // Reached only after an exception; 0L tells the caller that nothing was stored.
        return 0L;
    }

    /**
     * The enabled SLA covering the request: its campaign's for an access certification request,
     * otherwise the one of its assigning rule; null when none.
     */
    private static Row getSlaForRequest(Long requestId) throws Exception {
        DataObject requestDO = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
        if (requestDO.isEmpty()) {
            return null;
        }
        Row requestRow = requestDO.getFirstRow("ADSMRequests");
        Criteria slaCriteria;
        // A row in ADSMACCRequestHistory marks an access certification request; its campaign's SLA
        // is then used and the request's RULE_ID is ignored.
        DataObject accDO = CommonUtil.getPersistence().get("ADSMACCRequestHistory", new Criteria(Column.getColumn("ADSMACCRequestHistory", "REQUEST_ID"), requestId, 0));
        if (!accDO.isEmpty()) {
            Object campaignId = accDO.getFirstValue("ADSMACCRequestHistory", "CAMPAIGN_ID");
            DataObject campaignDO = CommonUtil.getPersistence().get("ADSMACCDetails", new Criteria(Column.getColumn("ADSMACCDetails", "CAMPAIGN_ID"), campaignId, 0));
            if (campaignDO.isEmpty()) {
                // A missing campaign means no SLA at all; there is no fallback to the assigning
                // rule's SLA.
                return null;
            }
            slaCriteria = new Criteria(Column.getColumn("WFSlaDetails", "SLA_ID"), campaignDO.getFirstValue("ADSMACCDetails", "SLA_ID"), 0);
        } else {
            slaCriteria = new Criteria(Column.getColumn("WFSlaDetails", "RULE_ID"), requestRow.get("RULE_ID"), 0);
        }
        // The enabled check applies to both branches, so a disabled campaign SLA also yields null.
        slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WFSlaDetails", "IS_ENABLED"), Boolean.TRUE, 0));
        DataObject slaDO = CommonUtil.getPersistence().get("WFSlaDetails", slaCriteria);
        // Several enabled SLAs on one rule give no error; the first row fetched wins, with no
        // ordering asked for.
        return slaDO.isEmpty() ? null : slaDO.getFirstRow("WFSlaDetails");
    }

    /**
     * Stamps the request with its SLA and the due time counted from its creation; a request no
     * SLA covers any longer loses its stamp.
     */
    public static void addOrUpdateSLaForRequest(Long requestId, AdventNetResourceBundle rb) {
        try {
            Row slaRow = getSlaForRequest(requestId);
            DataObject dataObject = CommonUtil.getPersistence().get("WFRequestSla", new Criteria(Column.getColumn("WFRequestSla", "REQUEST_ID"), requestId, 0));
            Row requestSlaRow = dataObject.isEmpty() ? null : dataObject.getFirstRow("WFRequestSla");
            if (slaRow == null) {
                if (requestSlaRow != null) {
                    // Only the WFRequestSla stamp is removed; records of escalations already run
                    // for the request are left in place.
                    dataObject.deleteRow(requestSlaRow);
                    CommonUtil.getPersistence().update(dataObject);
                }
                return;
            }
            DataObject requestDO = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            Long creationTime = (Long) requestDO.getFirstValue("ADSMRequests", "CREATION_TIME");
            // Counted from the creation time, not from now, so stamping again never moves the
            // deadline later. Example: creation 1,000,000 ms and DURATION 30 give 1,000,000 + 30 ×
            // 60,000 = 2,800,000.
            Long dueTime = creationTime + ((Long) slaRow.get("DURATION")) * 60000L;
            if (requestSlaRow == null) {
                requestSlaRow = new Row("WFRequestSla");
                requestSlaRow.set("REQUEST_ID", requestId);
                requestSlaRow.set("SLA_ID", slaRow.get("SLA_ID"));
                requestSlaRow.set("DUE_TIME", dueTime);
                dataObject.addRow(requestSlaRow);
            } else {
                // An existing stamp is overwritten, so a request whose rule now has another SLA
                // moves to it with a newly computed due time.
                requestSlaRow.set("SLA_ID", slaRow.get("SLA_ID"));
                requestSlaRow.set("DUE_TIME", dueTime);
                dataObject.updateRow(requestSlaRow);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to set the SLA of request " + requestId, e);
        }
    }

    /**
     * Runs, for every open request of an enabled SLA, the escalations whose delay after the due
     * time has passed and that have not run for it yet.
     */
    public static void escalateOverdueRequests() {
        // One timestamp serves both the due checks and every EXECUTED_TIME written in this run.
        long now = System.currentTimeMillis();
        // Created fresh for each run, so what escalations leave in it never carries over to the
        // next run.
        JSONObject addonJson = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestSla"));
            query.addJoin(new Join("WFRequestSla", "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("WFRequestSla", "WFSlaDetails", new String[]{"SLA_ID"}, new String[]{"SLA_ID"}, Join.INNER_JOIN));
            // Inner joins drop stamped requests whose SLA has no escalations; the result holds one
            // WFSlaEscalations row per escalation of each remaining SLA.
            query.addJoin(new Join("WFSlaDetails", "WFSlaEscalations", new String[]{"SLA_ID"}, new String[]{"SLA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN, 0)
                    .and(new Criteria(Column.getColumn("WFSlaDetails", "IS_ENABLED"), Boolean.TRUE, 0))
                    .and(new Criteria(Column.getColumn("WFRequestSla", "DUE_TIME"), now, QueryConstants.LESS_EQUAL)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFRequestSla");
            while (it.hasNext()) {
                Row requestSlaRow = (Row) it.next();
                Long requestId = (Long) requestSlaRow.get("REQUEST_ID");
                Long dueTime = (Long) requestSlaRow.get("DUE_TIME");
                // Picks from the rows already fetched, filtered by this stamp's SLA_ID, rather
                // than querying again.
                Iterator escalationIt = dataObject.getRows("WFSlaEscalations", new Criteria(Column.getColumn("WFSlaEscalations", "SLA_ID"), requestSlaRow.get("SLA_ID"), 0));
                while (escalationIt.hasNext()) {
                    Row escalationRow = (Row) escalationIt.next();
                    Long escalationId = (Long) escalationRow.get("ESCALATION_ID");
                    // Skipped until its delay has passed as well. Example: DUE_TIME 2,800,000 and
                    // ESCALATE_AFTER 15 give 2,800,000 + 900,000 = 3,700,000, so it runs in the
                    // first run whose now is at least 3,700,000, unless a record for the pair
                    // already exists.
                    if (dueTime + ((Long) escalationRow.get("ESCALATE_AFTER")) * 60000L > now || isEscalated(requestId, escalationId)) {
                        continue;
                    }
                    // Each escalation has its own try, so an unknown class, bad input or a
                    // throwing execute is logged and the others still run; no record is written,
                    // so it is tried again next run.
                    try {
                        // The named class needs a public no-argument constructor and must
                        // implement WorkflowEscalation; otherwise the exception is caught below.
                        WorkflowEscalation escalation = (WorkflowEscalation) Class.forName((String) escalationRow.get("CLASS_NAME")).newInstance();
                        escalation.setActionInput(new JSONObject((String) escalationRow.get("ACTION_INPUT")));
                        escalation.setAddonJson(addonJson);
                        escalation.setRequestId(requestId);
                        escalation.execute();
                        // The record is written only after execute returns, so if writing it fails
                        // the escalation runs again in a later run.
                        DataObject escalatedDO = CommonUtil.getPersistence().constructDataObject();
                        Row escalatedRow = new Row("WFRequestSlaEscalations");
                        escalatedRow.set("REQUEST_ID", requestId);
                        escalatedRow.set("ESCALATION_ID", escalationId);
                        escalatedRow.set("EXECUTED_TIME", now);
                        escalatedDO.addRow(escalatedRow);
                        CommonUtil.getPersistence().add(escalatedDO);
                        out.log(Level.INFO, "Escalation " + escalationId + " run for request " + requestId);
                    } catch (Exception e) {
                        out.log(Level.WARNING, "Unable to run escalation " + escalationId + " for request " + requestId, e);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to escalate the overdue requests", e);
        }
    }

    private static boolean isEscalated(Long requestId, Long escalationId) throws Exception {
        // True as soon as any record exists for this request and escalation, whatever its
        // EXECUTED_TIME.
        return !CommonUtil.getPersistence().get("WFRequestSlaEscalations", new Criteria(Column.getColumn("WFRequestSlaEscalations", "REQUEST_ID"), requestId, 0)
                .and(new Criteria(Column.getColumn("WFRequestSlaEscalations", "ESCALATION_ID"), escalationId, 0))).isEmpty();
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // The task context is not used; each run depends only on stored rows and the current time.
        escalateOverdueRequests();
    }

    /**
     * There is nothing to stop: no state or thread is held between runs.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
