/*
 * An SLA as the campaign and rule editors send it: {"slaId", "slaName", "duration" (minutes from
 * the request's creation to its due time), "ruleId" (the assigning rule whose requests it
 * covers, 0 for none), "escalations": [{"className", "actionInput", "escalateAfter" (minutes
 * after the due time)}]}.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFSlaToRule {

    private Long slaId = 0L;
    private String slaName = "";
    private Long duration = 0L;
    private Long ruleId = 0L;
    private JSONArray escalations = new JSONArray();

    public WFSlaToRule(JSONObject slaDetails, AdventNetResourceBundle rb) {
        slaId = slaDetails.optLong("slaId", 0L);
        slaName = slaDetails.optString("slaName", "");
        duration = slaDetails.optLong("duration", 0L);
        ruleId = slaDetails.optLong("ruleId", 0L);
        if (slaDetails.has("escalations")) {
            escalations = slaDetails.getJSONArray("escalations");
        }
    }

    public Long getSlaID() {
        return slaId;
    }

    public String getSlaName() {
        return slaName;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public JSONArray getEscalations() {
        return escalations;
    }
}
