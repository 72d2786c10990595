/*
 * Self requests: the logins allowed to raise requests for themselves (WFSelfRequesters) and the
 * OUs of each domain (WFSelfRequesterScope) whose objects such requests may touch.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelfRequesterUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * True when at least one WFSelfRequesters row carries the login; a read error is logged and
     * answered as false.
     */
    public static boolean isSelfRequester(Long loginId) {
        try {
            return !CommonUtil.getPersistence().get("WFSelfRequesters", new Criteria(Column.getColumn("WFSelfRequesters", "LOGIN_ID"), loginId, 0)).isEmpty();
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the self requesters", e);
        }
        return false;
    }

    /**
     * Both getOuDnList and isExcludeChildOu read through here, so getOuDnListWithExcludeChildOu
     * reads the scope table twice per call.
     */
    private static DataObject getScope(String domainName) throws Exception {
        return CommonUtil.getPersistence().get("WFSelfRequesterScope", new Criteria(Column.getColumn("WFSelfRequesterScope", "DOMAIN_NAME"), domainName, 0, false));
    }

    public static ArrayList getOuDnList(String domainName) {
        ArrayList ouList = new ArrayList();
        try {
            // OU_DN values are added as stored, in the order the rows come back; a domain without
            // scope rows, or a failed read, gives an empty list.
            Iterator it = getScope(domainName).getRows("WFSelfRequesterScope");
            while (it.hasNext()) {
                ouList.add(((Row) it.next()).get("OU_DN"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the self request scope of " + domainName, e);
        }
        return ouList;
    }

    /**
     * The flag is stored per row but answered per domain: one row with EXCLUDE_CHILD_OU true makes
     * the whole domain exclude child OUs, e.g. rows (A, false) and (B, true) give true; no rows,
     * nulls or a read error give false.
     */
    public static boolean isExcludeChildOu(String domainName) {
        try {
            Iterator it = getScope(domainName).getRows("WFSelfRequesterScope");
            while (it.hasNext()) {
                if (Boolean.TRUE.equals(((Row) it.next()).get("EXCLUDE_CHILD_OU"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the self request scope of " + domainName, e);
        }
        return false;
    }

    /**
     * The scope's OU DNs ready for matching: as they are when child OUs are left out, escaped for
     * a suffix match when they are included.
     */
    public static ArrayList getOuDnListWithExcludeChildOu(String domainName) {
        ArrayList ouList = getOuDnList(domainName);
        // The list comes fresh from getOuDnList, so its DNs can be replaced in place; with
        // exclusion on they stay raw.
        if (!isExcludeChildOu(domainName)) {
            for (int i = 0; i < ouList.size(); i++) {
                // Each DN is swapped for EscapeUtil.getEscapedOuDN's form, at the same index, so
                // the order of the scope rows is kept.
                ouList.set(i, EscapeUtil.getEscapedOuDN((String) ouList.get(i)));
            }
        }
        return ouList;
    }
}
