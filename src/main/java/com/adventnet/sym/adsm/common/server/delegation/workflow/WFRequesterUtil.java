/*
 * The scope of a workflow requester: the OUs of each domain (WFRequesterScope rows) in which the
 * objects it may raise requests for live, and whether their child OUs are left out.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFRequesterUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Filters by both login and domain, so another requester's OUs in the same domain, or this
     * requester's OUs elsewhere, never appear.
     */
    private static DataObject getScope(String domainName, Long loginId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WFRequesterScope", "LOGIN_ID"), loginId, 0)
                .and(new Criteria(Column.getColumn("WFRequesterScope", "DOMAIN_NAME"), domainName, 0, false));
        return CommonUtil.getPersistence().get("WFRequesterScope", criteria);
    }

    /**
     * DNs of the OUs of the domain in the requester's scope.
     */
    public static ArrayList getOUListDN(String domainName, Long loginId) {
        ArrayList ouList = new ArrayList();
        try {
            // A domain without rows for the login, or a failed read, gives an empty list; values
            // are added as stored, nulls included.
            Iterator it = getScope(domainName, loginId).getRows("WFRequesterScope");
            while (it.hasNext()) {
                ouList.add(((Row) it.next()).get("OU_DN"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the requester scope of " + loginId, e);
        }
        return ouList;
    }

    /**
     * Any one scope row of this login and domain with EXCLUDE_CHILD_OU true gives TRUE; no rows,
     * null or false flags, or a read error give FALSE, so the result is never null.
     */
    public static Boolean isExcludeChildOu(String domainName, Long loginId) {
        try {
            Iterator it = getScope(domainName, loginId).getRows("WFRequesterScope");
            while (it.hasNext()) {
                if (Boolean.TRUE.equals(((Row) it.next()).get("EXCLUDE_CHILD_OU"))) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the requester scope of " + loginId, e);
        }
        return Boolean.FALSE;
    }

    /**
     * A primitive long argument picks this overload; it boxes the id and gives the same answer as
     * the Long form.
     */
    public static Boolean isExcludeChildOu(String domainName, long loginId) {
        return isExcludeChildOu(domainName, Long.valueOf(loginId));
    }

    /**
     * REQUEST_MODE and REQUESTER_ID of a request.
     */
    public static Properties getRequestProps(Long requestId) {
        // Stays empty when no ADSMRequests row has the id or the read fails, so callers must allow
        // for missing keys.
        Properties props = new Properties();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMRequests");
                props.put("REQUEST_MODE", row.get("REQUEST_MODE"));
                // The REQUESTER column is handed out under the key REQUESTER_ID. Properties is a
                // Hashtable and refuses null values, so a null column throws here; the catch logs
                // it and the props keep only what was put before.
                props.put("REQUESTER_ID", row.get("REQUESTER"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read request " + requestId, e);
        }
        return props;
    }
}
