/*
 * Switches an SLA on or off; a disabled SLA neither gets new requests nor escalates.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WFSlaUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * An unknown slaId changes nothing, and failures are only logged.
     */
    public static void setSlaStatus(Long slaId, boolean isEnabled) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFSlaDetails", new Criteria(Column.getColumn("WFSlaDetails", "SLA_ID"), slaId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("WFSlaDetails");
                row.set("IS_ENABLED", isEnabled);
                // Existing WFRequestSla stamps stay, so after re-enabling, the escalations of
                // stamped open requests whose time passed while the SLA was off run on the next
                // pass.
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to change the status of SLA " + slaId, e);
        }
    }
}
