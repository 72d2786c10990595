/*
 * The workflow technicians: the logins that belong to each board of the business workflow
 * (ADSMBoards: requester, reviewer, approver, committer), as ADSMBoardMembers rows with an ACTIVE
 * or DISABLED status. A board id is also the workflow status its members move a request to.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlowUserHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    public static final String ADSM_BOARD_MEMBERS = "ADSMBoardMembers";

    public static final Integer REQUESTER_BOARD_ID = WorkFlowUtil.WORKFLOW_STATUS_REQUESTED;
    public static final Integer REVIEWER_BOARD_ID = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
    public static final Integer APPROVER_BOARD_ID = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
    public static final Integer EXECUTOR_BOARD_ID = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;

    private static ArrayList<Integer> getBoards(Long loginId, String boardName, boolean activeOnly) {
        ArrayList<Integer> boards = new ArrayList<Integer>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(ADSM_BOARD_MEMBERS));
            query.addJoin(new Join(ADSM_BOARD_MEMBERS, "ADSMBoards", new String[]{"BOARD_ID"}, new String[]{"BOARD_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
            if (activeOnly) {
                criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0));
            }
            if (boardName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMBoards", "BOARD_NAME"), boardName, 0, false));
            }
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows(ADSM_BOARD_MEMBERS);
            while (it.hasNext()) {
                boards.add((Integer) ((Row) it.next()).get("BOARD_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the boards of login " + loginId, e);
        }
        return boards;
    }

    /**
     * Ids of the boards in which loginId is an active member.
     */
    public static ArrayList<Integer> getEnabledBoardsForUser(Long loginId) {
        return getBoards(loginId, null, true);
    }

    public static boolean isBoardMember(Long loginId, Integer boardId) {
        return getEnabledBoardsForUser(loginId).contains(boardId);
    }

    public static boolean isRequester(Long loginId) {
        return isBoardMember(loginId, REQUESTER_BOARD_ID);
    }

    /**
     * Whether loginId is an active member of the board named boardName (REQUESTER, REVIEWER,
     * APPROVER or COMMITTER).
     */
    public static boolean isTechnician(String boardName, Long loginId) {
        return !getBoards(loginId, boardName, true).isEmpty();
    }

    /**
     * Whether any of the login's board memberships is active.
     */
    public static boolean isWftActive(Long loginId) {
        return !getEnabledBoardsForUser(loginId).isEmpty();
    }

    /**
     * A requester may change the request they raised as long as no technician has moved it past
     * its first status.
     */
    public static boolean isRequesterAuthorizedToEdit(Long loginId, Long requestorId, Integer currentWorkflowStatus) {
        return loginId != null && loginId.equals(requestorId) && currentWorkflowStatus != null
                && currentWorkflowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_REQUESTED && isRequester(loginId);
    }
}
