/*
 * Whether a login takes part in the workflow only as a requester or reviewer, without being an
 * approver or committer.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequesterPolicyHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * True when the login belongs (active or not) to the requester or reviewer board and to no
     * other board.
     */
    public static boolean isRequesterOrReviewerOnly(Long loginId) {
        boolean isRequesterOrReviewer = false;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0));
            Iterator it = dataObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
            while (it.hasNext()) {
                Integer boardId = (Integer) ((Row) it.next()).get("BOARD_ID");
                if (boardId.equals(WorkFlowUserHandler.REQUESTER_BOARD_ID) || boardId.equals(WorkFlowUserHandler.REVIEWER_BOARD_ID)) {
                    isRequesterOrReviewer = true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the boards of login " + loginId, e);
        }
        return isRequesterOrReviewer;
    }
}
