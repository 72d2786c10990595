/*
 * The logins enabled as workflow technicians.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequesterHandler {

    /**
     * Logs to the shared "WFLogger" logger, the same logger the other workflow helpers here write
     * to.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Every login with at least one active board membership, each once.
     */
    public static ArrayList<Long> getEnabledWftLoginIds() {
        ArrayList<Long> loginIds = new ArrayList<Long>();
        try {
            // Selects board-member rows by their STATUS against "ACTIVE"; a login that sits on
            // several boards comes back once per board row.
            DataObject dataObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0));
            Iterator it = dataObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
            while (it.hasNext()) {
                Long loginId = (Long) ((Row) it.next()).get("LOGIN_ID");
                // Keeps first-seen order while dropping repeats, e.g. rows for logins 5, 7, 5 give
                // [5, 7].
                if (!loginIds.contains(loginId)) {
                    loginIds.add(loginId);
                }
            }
        } catch (Exception e) {
            // A failed read is only logged; the caller gets the ids gathered before it, possibly
            // none, never null.
            out.log(Level.WARNING, "Unable to read the workflow technicians", e);
        }
        return loginIds;
    }
}
