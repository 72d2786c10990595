/*
 * Writes logon audit rows to the ADMPHDTLogonAudit table for successful logons, failed logons and
 * failed two-factor attempts, and resolves the role names and message keys those rows carry.
 * updateLogonAudit builds a row either from a JSON map (when no request is passed) or from
 * loginDetails plus the live request. It inserts the row so persistence assigns SESSION_KEY,
 * stores that key in the HTTP session, and then has updateLogonAuditForCluster fill
 * PARENT_SESSION_KEY and, in a cluster, NODE_NAME. failedLogonAudit packs the same JSON keys the
 * request-less branch reads and passes them to ADMPHDTLogonAudit.updateLogonDetails. The
 * audit-writing methods catch and print their own exceptions, so a failed write does not interrupt
 * the logon flow.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPHDTLogonAudit;
import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class HDTLogonReportHandler {

    /**
     * There are two input modes. When request is null, every value comes from json (userId, name,
     * fullName, isSuccess, message, domainName, request, authenticationMethod). Otherwise the user
     * fields come from loginDetails, the session, host and authentication method come from
     * request, and the row is always ACTIVE; json is not read at all in that mode.
     */
    public static void updateLogonAudit(JSONObject json, HttpServletRequest request, JSONObject loginDetails) {
        try {
            Row r = new Row("ADMPHDTLogonAudit");
            DataObject dataObj = DataAccess.constructDataObject();
            if (request == null) {
                Long userId = -1L;
                // A missing userId and a userId of -1 both leave -1, the value used for failed
                // logons, and the role lookup then runs for account -1.
                if (json.has("userId") && json.getLong("userId") != -1L) { // if it is logon failed case -1L
                    userId = (Long) json.get("userId");
                }

                r.set("USER_ID", userId);
                r.set("TECHNICIAN_NAME", json.get("name"));
                if (json.has("fullName")) {
                    r.set("FULL_NAME", json.get("fullName"));
                }
                // Only an explicit isSuccess of false marks the row FAILED and records the
                // message. A missing key is treated as a successful, ACTIVE logon.
                if ((json.has("isSuccess") && json.get("isSuccess").toString() != null && !json.getBoolean("isSuccess"))) {
                    r.set("MESSAGE", json.get("message"));
                    r.set("LOGON_STATUS", "FAILED");
                    r.set("LOGON_ATTEMPT", "FAILURE");
                } else {
                    r.set("LOGON_STATUS", "ACTIVE");
                }

                String  domainFlatName = (String) json.get("domainName");
                String newdomainName = "";
                // The flat name is replaced by the domain's DNS name when DomainHandler returns
                // details for it. An empty result keeps the flat name as given.
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainFlatName);

                if (domainDetails.length() != 0) {
                    newdomainName = domainDetails.getString("DOMAIN_DNS_NAME");
                }
                else {
                    newdomainName = domainFlatName;
                }
                r.set("DOMAIN_NAME", newdomainName);

                HttpServletRequest req = (HttpServletRequest) json.get("request");
                // This prefers the session id the client sent. If there is none, getSession()
                // returns the current session or creates one, so the row always gets an id.
                String sessionId = req.getRequestedSessionId() == null ? req.getSession().getId() : req.getRequestedSessionId();
                r.set("SESSION_ID", sessionId);
                r.set("TECHNICIAN_TYPE", getRoleNameFromAccountId(userId));
                r.set("APPLICATION_HOST", AuthUtil.getLocalHostName());

                // In a cluster, ClusterUtil resolves the client address; otherwise the container's
                // remote host is recorded.
                if (ClusterUtil.isClusteringEnabled()) {
                    r.set("USER_HOST_NAME", ClusterUtil.getRemoteAddr(req));
                }
                else {
                    r.set("USER_HOST_NAME", req.getRemoteHost());
                }
            } else {
                r.set("USER_ID", loginDetails.get("userId"));
                r.set("DOMAIN_NAME", loginDetails.get("domainName"));
                r.set("TECHNICIAN_NAME", loginDetails.get("name"));
                r.set("FULL_NAME", loginDetails.get("fullname"));
                HttpSession session = request.getSession();
                r.set("SESSION_ID", session.getId());
                r.set("TECHNICIAN_TYPE", getRoleNameFromAccountId((Long) loginDetails.get("userId")));
                r.set("APPLICATION_HOST", AuthUtil.getLocalHostName());
                if (ClusterUtil.isClusteringEnabled()) {
                    r.set("USER_HOST_NAME", ClusterUtil.getRemoteAddr(request));
                } else {
                    r.set("USER_HOST_NAME", request.getRemoteHost());
                }
                r.set("LOGON_STATUS", "ACTIVE");
            }
            // LOGIN_TIME is epoch milliseconds at the moment of writing, and DURATION starts at 0
            // for a new logon row.
            r.set("LOGIN_TIME", new Long(System.currentTimeMillis()));
            r.set("DURATION", new Long(0));
            if (request == null) {
                r.set("AUTHENTICATION_METHOD", json.get("authenticationMethod"));
            } else {
                r.set("AUTHENTICATION_METHOD", request.getAttribute("authenticationMethod"));
            }

            dataObj.addRow(r);
            // The insert must come first, because the returned DataObject carries the generated
            // SESSION_KEY. Both the session attribute and the parent-key update below depend on
            // that key.
            dataObj = AuthDBUtil.getPersistence("PurePersistence").add(dataObj);
            Long sessionKey = (Long) dataObj.getFirstValue("ADMPHDTLogonAudit", "SESSION_KEY");

            // The session that receives sessionKey belongs to the same request the row describes:
            // json's request in the request-less mode, otherwise the request that was passed in.
            HttpServletRequest currRequest = (request == null) ? (HttpServletRequest) json.get("request") : request;
            HttpSession session = currRequest.getSession();
            session.setAttribute("sessionKey", sessionKey);

            // A custom SSO ticket in the session lets the cluster step link this row to the
            // session that produced the ticket.
            if(session.getAttribute("CUSTOM_SSO_TICKET_DETAILS") instanceof ADMPTicket) {
                updateLogonAuditForCluster((ADMPTicket) session.getAttribute("CUSTOM_SSO_TICKET_DETAILS"), sessionKey, dataObj);
            }else {
                updateLogonAuditForCluster(null, sessionKey, dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a second write on the row just inserted: it finds the row by SESSION_KEY in the
     * DataObject returned by add and sets PARENT_SESSION_KEY. When clustering is on, the parent is
     * the ticket's generated session id parsed as a long, otherwise the row's own key. For
     * example, key 42 with ticket id "17" gives parent 17 plus this node's NODE_NAME, while no
     * ticket or no clustering gives parent 42. A non-numeric ticket id throws
     * NumberFormatException, which updateLogonAudit catches after the row has already been
     * inserted.
     */
    private static void updateLogonAuditForCluster(ADMPTicket ticket, Long sessionKey, DataObject ADMPHDTLogonAuditDataObject) throws DataAccessException {
        Row sessionRow = ADMPHDTLogonAuditDataObject.getRow("ADMPHDTLogonAudit", new Criteria(new Column("ADMPHDTLogonAudit", "SESSION_KEY"), sessionKey, 0));

        if (ClusterUtil.isClusteringEnabled()) {
            Long parentSessionKey = sessionKey;
            if (ticket != null && ticket.getGeneratedSessionID() != null) {
                parentSessionKey = Long.parseLong(ticket.getGeneratedSessionID());
            }

            sessionRow.set("PARENT_SESSION_KEY", parentSessionKey);
            sessionRow.set("NODE_NAME", ClusterUtil.getCurrNodeName());
        }
        else {
            sessionRow.set("PARENT_SESSION_KEY", sessionKey);
        }
        ADMPHDTLogonAuditDataObject.updateRow(sessionRow);
        ADMPHDTLogonAuditDataObject = AuthDBUtil.getPersistence("PurePersistence").update(ADMPHDTLogonAuditDataObject);
    }

    /**
     * Use this overload when the account is unknown; it records userId -1.
     */
    public static void failedLogonAudit(HttpServletRequest request, String loginName, String domainName,
            String authenticationMethod, String errorMessage) {
        failedLogonAudit(request, loginName, domainName, authenticationMethod, errorMessage, Long.valueOf(-1));
    }

    /**
     * Builds a JSON map with the keys updateLogonAudit reads when request is null, including the
     * request object itself and isSuccess false. A null domainName is stored as "-".
     */
    public static void failedLogonAudit(HttpServletRequest request, String loginName, String domainName,
            String authenticationMethod, String errorMessage, Long userId) {
        try {
            if (domainName == null) {
                domainName = "-";
            }
            JSONObject prop = new JSONObject();
            prop.put("userId", userId);
            prop.put("authenticationMethod", authenticationMethod);
            prop.put("request", request);
            prop.put("name", loginName);
            prop.put("domainName", domainName);
            prop.put("isSuccess", false);
            prop.put("message", errorMessage);
            ADMPHDTLogonAudit.updateLogonDetails(prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a FAILED row directly, and only when isSuccess is false; a successful second factor
     * writes nothing here. The row uses userId -1, the session id the client requested (or the
     * current session's id when none was sent), request.getRemoteHost() as the host, and the factor's message key as
     * AUTHENTICATION_METHOD. The generated SESSION_KEY is then stored in the request's session.
     */
    public static void updateTwoFactorFailedAudit(HttpServletRequest request,String loginName, String domainFlatName,String modeName,Boolean isSuccess,String statusMessage) {
        try {
            if(!isSuccess) {
                Row r = new Row("ADMPHDTLogonAudit");
                DataObject dataObj = DataAccess.constructDataObject();
                Long userId = -1L;
                r.set("USER_ID", userId);
                r.set("TECHNICIAN_NAME", loginName);
                r.set("MESSAGE", statusMessage);
                r.set("LOGON_STATUS", "FAILED");
                r.set("LOGON_ATTEMPT", "FAILURE");

                String newdomainName = "";
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainFlatName);
                if (domainDetails.length() != 0) {
                    newdomainName = domainDetails.getString("DOMAIN_DNS_NAME");
                } else {
                    newdomainName = domainFlatName;
                }
                r.set("DOMAIN_NAME", newdomainName);

                r.set("SESSION_ID", request.getRequestedSessionId() == null ? request.getSession().getId() : request.getRequestedSessionId());
                r.set("TECHNICIAN_TYPE", getRoleNameFromAccountId(userId));
                r.set("APPLICATION_HOST", AuthUtil.getLocalHostName());
                r.set("USER_HOST_NAME", request.getRemoteHost());
                r.set("LOGIN_TIME", new Long(System.currentTimeMillis()));
                r.set("DURATION", new Long(0));
                r.set("AUTHENTICATION_METHOD", getAuthMethodDisplayName(modeName));

                dataObj.addRow(r);
                dataObj = AuthDBUtil.getPersistence("PurePersistence").add(dataObj);
                Long sessionKey = (Long) dataObj.getFirstValue("ADMPHDTLogonAudit", "SESSION_KEY");
                HttpServletRequest newRequest = request;
                HttpSession session = newRequest.getSession();
                session.setAttribute("sessionKey", sessionKey);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two cached queries: first it collects every ROLE_ID granted to the account in
     * AaaAuthorizedRole, then it reads NAME from AaaRole rows selected with that ROLE_ID array. It
     * returns the list's toString form, so roles Admin and Operator give "[Admin, Operator]". No
     * matching roles, or a query failure before any name is added, gives "[]".
     */
    public static String getRoleNameFromAccountId(Long accountId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
        Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, 0);
        query.setCriteria(crit);
        ArrayList roleList = new ArrayList();
        ArrayList roleNameList = new ArrayList();
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dataObject.getRows("AaaAuthorizedRole");
            Row r = null;
            while (it.hasNext()) {
                r = (Row) it.next();
                roleList.add(r.get("ROLE_ID"));
            }
            query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleList.toArray(new Long[roleList.size()]), 8);
            query.setCriteria(crit);
            dataObject = CommonUtil.getCachedPersistence().get(query);
            it = dataObject.getRows("AaaRole");
            while (it.hasNext()) {
                r = (Row) it.next();
                roleNameList.add(r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return roleNameList.toString();
    }

    /**
     * Maps a two-factor mode name to the message key stored as AUTHENTICATION_METHOD. An unknown
     * mode gives an empty string, and modeName must not be null because equals is called on it.
     */
    public static String getAuthMethodDisplayName(String modeName) {
        if(modeName.equals("TFA_DUO_AUTHENTICATOR")) {
            return "admp.login.domain_name_duo_authentication";
        }
        else if(modeName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
            return "admp.login.domain_name_google_authentication";
        }
        else if(modeName.equals("TFA_RSA_AUTHENTICATOR")) {
            return "admp.login.domain_name_rsa_authentication";
        }
        else if(modeName.equals("TFA_MAIL_AUTHENTICATOR")) {
            return "admp.login.domain_name_otp_authentication";
        }
        else if(modeName.equals("TFA_MS_AUTHENTICATOR")) {
            return "admp.login.domain_name_microsoft_authentication";
        }
        else if(modeName.equals("TFA_SMS_AUTHENTICATOR")) {
            return "admp.login.domain_name_sms_verification";
        }
        return "";
    }

    /**
     * Takes the same mode names as getAuthMethodDisplayName but maps them to the keys for each
     * mode's own title. An unknown mode gives an empty string.
     */
    public static String getTFAModeDisplayName(String modeName) {
        if(modeName.equals("TFA_DUO_AUTHENTICATOR")) {
            return "ads.login.tfa.tfa_duo_authenticator";
        }
        else if(modeName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
            return "ads.login.tfa.tfa_google_authenticator";
        }
        else if(modeName.equals("TFA_RSA_AUTHENTICATOR")) {
            return "ads.login.tfa.rsa_verification_heading";
        }
        else if(modeName.equals("TFA_MAIL_AUTHENTICATOR")) {
            return "ads.login.tfa.email_verification_heading";
        }
        else if(modeName.equals("TFA_MS_AUTHENTICATOR")) {
            return "ads.login.tfa.tfa_ms_authenticator";
        }
        else if(modeName.equals("TFA_SMS_AUTHENTICATOR")) {
            return "ads.admin.logon_settings.tfa.sms_verification";
        }
        return "";
    }
}
