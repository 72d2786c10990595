/*
 * Serves the JSON endpoints behind the privileged-assurance screens: the domain list, summary
 * counts, tab layouts, access-path, asset-exposure and blast-radius graphs, node and edge details,
 * saved queries, the IPA refresh schedule, and remediation actions on directory objects. Every
 * public handler follows the same path. It reads the login id and auth object from the session,
 * checks delegation rights, builds a JSONObject, mostly from PrivilegedAssuranceUtil, and writes
 * it through ClientUtil.writeJSONResponse. Update progress is read from and started through the
 * shared PrivilegedAssuranceUpdateHandler, and the schedule handlers go through SchedulerUtil for
 * the scheduler named "IPAScheduler". Errors are mostly printed and swallowed inside each handler.
 */
package com.adventnet.sym.adsm.common.webclient.reports.privilegedassurance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceConstants;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so every handler keeps request data in locals and one shared instance
 * can serve all requests.
 */
public class PrivilegedAssuranceAction extends DispatchAction{

    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile PrivilegedAssuranceAction instance = null;
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    
    /**
     * Uses double-checked locking: the unsynchronized first check keeps later calls lock-free, and
     * the second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static PrivilegedAssuranceAction getInstance() {
        if (PrivilegedAssuranceAction.instance == null) {
            synchronized (PrivilegedAssuranceAction.class) {
                if (PrivilegedAssuranceAction.instance == null) {
                    PrivilegedAssuranceAction.instance = new PrivilegedAssuranceAction();
                }
            }
        }
        return PrivilegedAssuranceAction.instance;
    }

    /**
     * Returns the domain data for the current login, with "selectedDomain" set either to the value
     * that data already carried or to the request's domainName when that parameter is non-empty.
     */
    public void getDomainList(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();

            // Handlers that fail the delegation check answer with only {"isAuthorized": false} and
            // return before any data is read, so the client must test that key before using the
            // rest.
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // getString throws if the domain data has no "selectedDomain" key; the catch below
            // then swallows it and no response is written.
            responseObj = PrivilegedAssuranceUtil.getDomainData(loginId, authObject);
            String selectedDomain = responseObj.getString("selectedDomain");

            String domainName = request.getParameter("domainName");
            // Treats a missing or empty domainName parameter the same way, so the server-chosen
            // default stays. For example, domainName="" keeps the stored selection, while
            // domainName="corp" replaces it.
            if (domainName != null && !domainName.equalsIgnoreCase("")) {
                selectedDomain = domainName;
            }
            responseObj.put("selectedDomain", selectedDomain);

            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch (Exception e) {
            // An exception anywhere in the try is printed and swallowed, so the client gets
            // whatever was written before the failure, often nothing.
            e.printStackTrace();
        }
    }

    /**
     * Builds the summary header for one domain. It returns licence and permission flags, the last
     * refresh time both raw and formatted, two counts, and an in-progress warning when an update
     * for that domain is running.
     */
    public void getAssuranceDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();
            
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            
            // Without the IPA add-on licence, only {"isIPAAddOnLicense": false} is sent and the
            // counts and refresh time are never computed.
            if(!PrivilegedAssuranceUtil.isIPALicensed()){
                responseObj.put("isIPAAddOnLicense",false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            
            // The limited flag is raised only when the limited mode is active and the
            // complimentary mode is not; if both are true, no flag is sent.
            if(PrivilegedAssuranceUtil.isLimitedIPA() && !PrivilegedAssuranceUtil.isIPAComplimentary()){
                responseObj.put("isIPALimited",true);
            }
            
            // These flags are added only when true. The client therefore has to treat a missing
            // key as false.
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MANAGE_PRIVILEGED_ENTITIES)){
                responseObj.put("isPrivilegedEntitiesAuthorized", true);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IPA_DATA_UPDATE_DELEGATED)){
                responseObj.put("isDataSyncDelegated", true);
                // The schedule template is sent only to users who may change the data sync, since
                // only they can edit the schedule.
                responseObj.put("scheduleDuration", getScheduleDurationObject(rb));
            }
            responseObj.put("isImpactRadiusEnabled", PrivilegedAssuranceConstants.IS_IMPACT_RADIUS_ENABLED);
            
            String selectedDomain = request.getParameter("domainName");
            // Unlike getDomainList, this uses the domainName parameter as it arrives, with no
            // fallback to a default domain.
            Long lastRefreshedTime = PrivilegedAssuranceUtil.getLastRefreshedTime(selectedDomain);
            responseObj.put("lastRefreshTime", lastRefreshedTime);

            String lastRefreshedTimeStr = "-";
            // A stored time of 0 means the domain has no recorded refresh, so the display string
            // stays "-" instead of a 1970 date formatted in the user's pattern.
            if (!lastRefreshedTime.equals(0L)) {
                lastRefreshedTimeStr = DateTimeUtil.getDateFormat(loginId).format(new Date(lastRefreshedTime));
            }
            responseObj.put("lastRefreshedTimeStr", lastRefreshedTimeStr);

            // Both counts use the same DOMAIN_NAME and IS_ENABLED conditions, but each is built as
            // its own Criteria instance. The first is counted by PrivilegedAssuranceUtil.getCount,
            // the second by DBUtil.getCount over UNIQUE_ID in ADSMPrivilegedObjectDetails.
            Criteria pathCrit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), selectedDomain, 0);
            pathCrit = pathCrit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, 0));
            Integer accessPathsCount = PrivilegedAssuranceUtil.getCount(pathCrit);

            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), selectedDomain, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, 0));
            Integer assetsCount = DBUtil.getCount(crit, "ADSMPrivilegedObjectDetails", "UNIQUE_ID");

            responseObj.put("accessPathsCount", accessPathsCount);
            responseObj.put("assetsCount", assetsCount);

            
            // The warning keys are added only while an update runs, so a finished or never-started
            // update leaves "isUpdating" absent and not false.
            boolean isUpdate = PrivilegedAssuranceUpdateHandler.getInstance().isUpdateInProgress(selectedDomain);
            if(isUpdate){
                responseObj.put("isUpdating", isUpdate);
                responseObj.put("status", "warning");
                responseObj.put("message", "admp.reports.privileged_assurance.update_is_in_progress");
            }

            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the column layouts for the report tabs as an ordered array.
     */
    public void getAccessPathTableLayout(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();

            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // Tab order is fixed: access path first, asset exposure second, and blast radius
            // third, added only when impact radius is enabled. When it is disabled the array has
            // two entries.
            JSONArray tabs = new JSONArray();
            tabs.put(PrivilegedAssuranceUtil.getAccessPathTableLayoutDetails(loginId, rb));
            tabs.put(PrivilegedAssuranceUtil.getAssetExposureTableLayoutDetails(loginId, rb));
            if(PrivilegedAssuranceConstants.IS_IMPACT_RADIUS_ENABLED)
                tabs.put(PrivilegedAssuranceUtil.getBlastRadiusTableLayoutDetails(loginId, rb));

            responseObj.put("tabs", tabs);
            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of rows for the tab named by tabId, passing the client's params object
     * through untouched to the matching PrivilegedAssuranceUtil query.
     */
    public void getAccessPathDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();
            
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }

            String domainName = request.getParameter("domainName");
            String tabId = request.getParameter("tabId");

            // params must be a JSON object string; a missing or malformed value throws here and
            // the catch swallows it.
            JSONObject params = new JSONObject(request.getParameter("params"));

            // tabId is matched case-insensitively. An unknown tab, or "blastRadius" while impact
            // radius is disabled, leaves responseObj as the empty object created above, so the
            // client receives {}.
            if(tabId.equalsIgnoreCase("accessPath"))
                responseObj = PrivilegedAssuranceUtil.getAccessPathDetails(params, domainName, loginId, rb);
            else if(tabId.equalsIgnoreCase("assetExposure"))
                responseObj = PrivilegedAssuranceUtil.getAssetExposureDetails(params, domainName, loginId, rb);
            else if(tabId.equalsIgnoreCase("blastRadius") && PrivilegedAssuranceConstants.IS_IMPACT_RADIUS_ENABLED)
                responseObj = PrivilegedAssuranceUtil.getBlastRadiusDetails(params, domainName, loginId, rb);

            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a data refresh for one domain through the shared update handler and reports whether
     * it was accepted.
     */
    public void updateAccessPaths(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            
            // Either of two rights is enough here: the privileged-assurance right or the
            // access-graph entitlement tab right. A caller holding neither gets no response body
            // at all, not the isAuthorized flag.
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE) && !ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.ACCESS_GRAPH_ENTITLEMENT_TAB_ACTION_ID)){
                return;
            }

            JSONObject responseObj = new JSONObject();

            String domainName = request.getParameter("domainName");

            // A false return is reported as the in-progress warning, and a true return produces an
            // empty object, so the client reads success from the absence of "status".
            boolean isUpdating = PrivilegedAssuranceUpdateHandler.getInstance().update(domainName, loginId);
            if(!isUpdating){
               responseObj.put("status", "warning");
               responseObj.put("message", "admp.reports.privileged_assurance.update_is_in_progress");
            }
            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used for polling while a refresh runs. It always sets "isUpdating", and adds the formatted
     * last refresh time only once the update has finished.
     */
    public void getUpdateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            
            // An unauthorized caller gets no response body, the same as in updateAccessPaths.
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                return;
            }
            JSONObject responseObj = new JSONObject();

            String domainName = request.getParameter("domainName");

            boolean isUpdate = PrivilegedAssuranceUpdateHandler.getInstance().isUpdateInProgress(domainName);

            if(isUpdate){
                responseObj.put("status", "warning");
                responseObj.put("message", "admp.reports.privileged_assurance.update_is_in_progress");
                responseObj.put("isUpdating", Boolean.TRUE);
            }
            else{
                responseObj.put("isUpdating", Boolean.FALSE);

                // The refresh time is read only in the not-updating branch, so the client sees the
                // new timestamp on the first poll after the update ends.
                Long lastRefreshedTime = PrivilegedAssuranceUtil.getLastRefreshedTime(domainName);

                String lastRefreshedTimeStr = "-";

                if (!lastRefreshedTime.equals(0L)) {
                    lastRefreshedTimeStr = DateTimeUtil.getDateFormat(loginId).format(new Date(lastRefreshedTime));
                }

                responseObj.put("lastRefreshedTimeStr", lastRefreshedTimeStr);
            }

            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds graph data for one of three views chosen by the action parameter. Every id parameter
     * it uses is parsed with Long.parseLong, so a missing or non-numeric id throws and nothing is
     * written.
     */
    public void getAccessPath(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // The bundle here is taken from the request locale, not from the request itself as in
            // the other handlers; it is not used further in this method.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

            JSONObject responseObj = new JSONObject();

            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }

            String action = request.getParameter("action");

            if(action.equalsIgnoreCase("showAccessPaths")){
                
                // Access paths need both ends: objectId is the source and targetId is the asset.
                responseObj = PrivilegedAssuranceUtil.accessPath(Long.parseLong(request.getParameter("objectId")), Long.parseLong(request.getParameter("targetId")));
            }
            else if(action.equalsIgnoreCase("showAssetExposure")){

                // With an objectIds array, exposure is limited to paths from those objects to the
                // target. Each element goes through toString before parsing, so [12,"34"] becomes
                // the list 12, 34. Without the array, the whole exposure of the target is
                // returned.
                if(request.getParameter("objectIds") != null){
                    JSONArray objectIds = new JSONArray(request.getParameter("objectIds"));

                    ArrayList<Long> objectIdList = new ArrayList<Long>();

                    for(int i=0;i<objectIds.length();i++){
                        objectIdList.add(Long.parseLong(objectIds.get(i).toString()));
                    }
                    responseObj = PrivilegedAssuranceUtil.accessPath(objectIdList, Long.parseLong(request.getParameter("targetId")));
                }
                else{
                    responseObj = PrivilegedAssuranceUtil.assetExposure(Long.parseLong(request.getParameter("targetId")));
                }
            }
            else if(action.equalsIgnoreCase("showBlastRadius") && PrivilegedAssuranceConstants.IS_IMPACT_RADIUS_ENABLED){

                // Blast radius is served only while impact radius is enabled; an unknown action or
                // the disabled case sends {}.
                responseObj = PrivilegedAssuranceUtil.blastRadius(Long.parseLong(request.getParameter("targetId")));
            }

            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the detail panel for a clicked graph node. That is either a single object or a
     * cluster node, which stands for several children grouped under one parent for one or more
     * relations.
     */
    public void getNodeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();

            // Either the privileged-assurance right or the access-graph entitlement right is
            // enough.
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE) && !ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.ACCESS_GRAPH_ENTITLEMENT_TAB_ACTION_ID)){
                
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            boolean isRelationInfoExists = Boolean.FALSE;

            JSONObject graphDetails = new JSONObject();
            String action = "";
            // graphDetails is optional for single nodes; when it is absent, action stays "" and no
            // cluster lookup matches it.
            if(request.getParameter("graphDetails") != null){
                graphDetails = new JSONObject(request.getParameter("graphDetails"));
                action = (String)graphDetails.get("actionName");
            }
            boolean isNodeCluster = Boolean.FALSE;
            Long parentId = 0L;
            Long objectId = 0L;
            Long targetId = 0L;
            JSONArray relationArray=null;

            // Node identity comes either from a nodeDetails JSON, which can describe a cluster, or
            // from a plain nodeId parameter, which always means a single object.
            if(request.getParameter("nodeDetails") != null)
            {
                JSONObject nodeDetails = new JSONObject(request.getParameter("nodeDetails"));

                if(nodeDetails.getBoolean("isNodeCluster"))
                {
                    isNodeCluster = Boolean.TRUE;
                    parentId = nodeDetails.getLong("parentId");
                    relationArray = nodeDetails.getJSONArray("relationId");
                }
                else
                    objectId = nodeDetails.getLong("nodeId");
            }
            else
                objectId = Long.parseLong(request.getParameter("nodeId"));
            
            JSONObject relationDetails = new JSONObject();
            JSONObject objectDetails;

            // A cluster request must carry graphDetails, because targetId is read from it; it is
            // parsed again here even if it was parsed above.
            if(isNodeCluster){
                graphDetails = new JSONObject(request.getParameter("graphDetails"));
                targetId = Long.parseLong(graphDetails.get("targetId").toString());
                // The list is wrapped as synchronized so it tolerates being filled from more than
                // one thread. The utility calls below fill it in place, and it is returned as
                // "childNodeDetails".
                List childNodesArray = java.util.Collections.synchronizedList((List)new ArrayList());

                // Only the first relation id of the cluster drives the child lookup, and an action
                // other than the two shown leaves the child list empty.
                if(action.equalsIgnoreCase("showBlastRadius")){
                    PrivilegedAssuranceUtil.getBlastRadiusClusterNodeDetails(childNodesArray, parentId, targetId, relationArray.getInt(0));
                }
                else if(action.equalsIgnoreCase("showAssetExposure") || action.equalsIgnoreCase("showAssetExposure")){
                    PrivilegedAssuranceUtil.getAssetExposureClusterNodeDetails(childNodesArray, parentId, targetId, relationArray.getInt(0));
                }
                // The panel shows the cluster's parent object, and its relation label joins the
                // display names of all the cluster's relations.
                objectDetails = PrivilegedAssuranceUtil.getObjectDetails(parentId);
                StringBuilder sb=new StringBuilder();
                // For relationId [a, b], whose bundle names are "Owner" and "Member", the label
                // becomes "Owner, Member", because a separator is added only when the builder
                // already has text.
                for(int i=0;i<relationArray.length();i++)
                {
                    Integer relationId=relationArray.getInt(i);
                    if(sb.length()!=0)
                    {
                        sb.append(", ");
                    }
                    // relationNameHash supplies the bundle key for each relation id. An id missing
                    // from the map yields a null key for getString.
                    sb.append(rb.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId)));
                }
                relationDetails.put("DISPLAY_NAME", sb.toString());
                responseObj.put("childNodeDetails", childNodesArray);
                isRelationInfoExists = false;
            }
            else{
                // A single node gets only its object details, and relationDetails stays an empty
                // object.
                objectDetails = PrivilegedAssuranceUtil.getObjectDetails(objectId);
            }

            responseObj.put("objectDetails", objectDetails);
            responseObj.put("relationDetails", relationDetails);
            responseObj.put("isRelationInfoExists", isRelationInfoExists);
            responseObj.put("isNodeCluster", isNodeCluster);

            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the details for a clicked graph edge. Which lookup runs depends on the graph's
     * actionName, and the response always ends with isRelationInfoExists set to true.
     */
    public void getPathDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();

            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE) && !ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.ACCESS_GRAPH_ENTITLEMENT_TAB_ACTION_ID)){

                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }

            JSONObject graphDetails = new JSONObject();
            String action = "";
            if(request.getParameter("graphDetails") != null){
                graphDetails = new JSONObject(request.getParameter("graphDetails"));
                action = (String)graphDetails.get("actionName");
            }

            // Without graphDetails or with an empty actionName, no lookup runs and the reply
            // carries only the isRelationInfoExists flag.
            if(!action.equalsIgnoreCase("")){

                // Access-path, asset-exposure and entitlement edges are all resolved by pathId
                // with the flag TRUE; only a plain blast-radius edge passes FALSE.
                if(action.equalsIgnoreCase("showAccessPaths")){
                    Long pathId = Long.parseLong(request.getParameter("pathId"));
                    responseObj = PrivilegedAssuranceUtil.getEdgeRelationDetails(pathId, Boolean.TRUE);

                }
                else if(action.equalsIgnoreCase("showAssetExposure")){
                    Long pathId = Long.parseLong(request.getParameter("pathId"));
                    responseObj = PrivilegedAssuranceUtil.getEdgeRelationDetails(pathId, Boolean.TRUE);
                }
                else if(action.equalsIgnoreCase("showBlastRadius")){

                    // relationId is parsed before isClusterEdge is checked, so it must be a valid
                    // JSON array even for non-cluster edges.
                    JSONArray relationIdArray = new JSONArray(request.getParameter("relationId"));

                    boolean isClusterEdge = Boolean.parseBoolean(request.getParameter("isClusterEdge"));

                    if(!isClusterEdge){

                        Long pathId = Long.parseLong(request.getParameter("pathId"));
                        responseObj = PrivilegedAssuranceUtil.getEdgeRelationDetails(pathId, Boolean.FALSE);
                    }
                    else{

                        // A cluster edge has no single path id, so details are built per relation,
                        // each tagged with its id and its bundle key from relationNameHash.
                        JSONArray relations = new JSONArray();

                        for(int i=0;i<relationIdArray.length();i++){
                            Integer relationId = relationIdArray.getInt(i);

                            JSONObject relationDetails = PrivilegedAssuranceUtil.getRelationDetails(relationId);

                            relationDetails.put("RELATION_ID", relationId);
                            // With org.json, putting a null value removes the key, so a relation
                            // id missing from relationNameHash leaves RELATION_NAME out instead of
                            // sending null.
                            relationDetails.put("RELATION_NAME", (Object)PrivilegedAssuranceConstants.relationNameHash.get(relationId));

                            relations.put(relationDetails);
                        }

                        responseObj.put("relations", relations);
                    }

                }
                else if(action.equalsIgnoreCase("showEntitleMents")){
                    Long pathId = Long.parseLong(request.getParameter("pathId"));
                    responseObj = PrivilegedAssuranceUtil.getEdgeRelationDetails(pathId, Boolean.TRUE);
                }
                else if(action.equalsIgnoreCase("showRelationDetails")){

                    JSONArray relations = new JSONArray();

                    // Only the first id in the array is described, and it is still returned inside
                    // a one-element "relations" array so the client parses it the same way as
                    // cluster edges.
                    JSONArray relationIdArray = new JSONArray(request.getParameter("relationId"));
                    Integer relationId = relationIdArray.getInt(0);

                    JSONObject relationDetails = PrivilegedAssuranceUtil.getRelationDetails(relationId);

                    relationDetails.put("RELATION_ID", relationId);
                    relationDetails.put("RELATION_NAME", (Object)PrivilegedAssuranceConstants.relationNameHash.get(relationId));

                    relations.put(relationDetails);

                    responseObj.put("relations", relations);
                }
            }

            responseObj.put("isRelationInfoExists", true);
            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists the stored privileged-assurance queries. Domain data is included when the IPA add-on
     * is licensed and {"isIPAAddOnLicense": false} when it is not; the query list is sent in both
     * cases.
     */
    public void getQueriesList(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try{

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();

            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)){

                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            
            if(!PrivilegedAssuranceUtil.isIPALicensed()){
                responseObj.put("isIPAAddOnLicense",false);
            }
            else{
                responseObj = PrivilegedAssuranceUtil.getDomainData(loginId, authObject);
            }

            JSONArray queries = new JSONArray();

            // A null criteria and the "*" column load every row and column of
            // ADSMPrivilegesRelatedQueries.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMPrivilegesRelatedQueries"));
            sq.setCriteria((Criteria) null);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // Rows are sorted on PRIORITY_ID, and the client receives them in that order.
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMPrivilegesRelatedQueries", "PRIORITY_ID"), true));

            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // With no stored queries, "queries" is still sent, as an empty array.
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMPrivilegesRelatedQueries");
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    JSONObject query = new JSONObject();
                    query.put("QUERY_ID", (Long)r.get("QUERY_ID"));
                    query.put("NAME", (String)r.get("NAME"));
                    query.put("DESCRIPTION", (String)r.get("DESCRIPTION"));
                    query.put("PRIORITY_ID", (Integer)r.get("PRIORITY_ID"));

                    queries.put(query);
                }
            }

            responseObj.put("queries", queries);
            response.setContentType("application/json");
            response.getWriter();

            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs one stored query by loading the data-source class named in its row and returning what
     * that class produces under "data".
     */
    public void getQueryData(HttpServletRequest request, HttpServletResponse response) throws Exception{

        try
            {

            JSONObject responseObj = new JSONObject();

            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE)) {

                responseObj.put("isAuthorized",false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }

            // queryId must be numeric; a missing value throws and the catch swallows it.
            Long queryId=Long.parseLong(request.getParameter("queryId"));

            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegesRelatedQueries", "QUERY_ID"), queryId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPrivilegesRelatedQueries", crit);

            // An unknown queryId leaves out the "data" key but still writes the response.
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMPrivilegesRelatedQueries");
                String className = (String) r.get("CLASS_NAME");
             
                // CLASS_NAME is trimmed first, so stray whitespace stored in the table does not
                // break the class lookup.
                Class classToInvoke = Class.forName(className.trim());

                // The named class needs a public no-argument constructor and must extend
                // BaseQueryDataSource. Otherwise newInstance or the cast throws and no response is
                // written.
                BaseQueryDataSource dataSource = (BaseQueryDataSource) classToInvoke.newInstance();
                JSONObject data = dataSource.getQueryData(request);

                responseObj.put("data", data);
            }
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the current IPA schedule template and whether the scheduler is enabled, with
     * "messageType" set to success or to error.
     */
    public void getSchedulerData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj=new JSONObject();
        String messageType = "success";
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
        // An unauthorized caller gets an exception thrown out of the method and not a JSON reply,
        // because this check sits outside the try.
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE))
        {
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
        try{
            responseObj.put("scheduleDuration",getScheduleDurationObject(rb));
            String scheduleName="IPAScheduler";
            // Enabled means the status string equals the SchedulerUtil enabled key exactly; any
            // other status counts as disabled.
            boolean isEnabled=SchedulerUtil.getStatus(scheduleName).equals("server.util.SchedulerUtil.Enabled");
            responseObj.put("isEnabled",isEnabled);
        }catch(Exception e){
            messageType="error";
            // On failure, "scheduleDuration" or "isEnabled" may be missing, but "messageType" and
            // the localized message are still written.
            responseObj.put("message", rb.getString("community.common.error_message"));
            e.printStackTrace();
        }
        responseObj.put("messageType", messageType);
        response.setContentType("application/json");
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * Builds the template the schedule editor works from and returns it with the stored settings
     * of "IPAScheduler" applied.
     */
    private JSONObject getScheduleDurationObject(AdventNetResourceBundle rb){
        Long scheduleId=SchedulerUtil.getSchedulerId("IPAScheduler");
        // The display arrays and key arrays are parallel: index 1 holds the weekly label in
        // schTypesDisp and "weekly" in schTypes, and index 3 holds the years label and "repyears"
        // for custom repeats.
        JSONArray schTypesDisp=FcJSONUtility.listToJSONArray(Arrays.asList(
        new String[]{rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
            rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
            rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")}));
        JSONArray schTypes=FcJSONUtility.listToJSONArray(Arrays.asList(
        new String[]{"daily", "weekly", "monthly"}));
        JSONArray cusSchTypesDisp=FcJSONUtility.listToJSONArray(Arrays.asList(
        new String[]{rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
            rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
            rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
            rb.getString("admp.reports.sched_reports.sch_create.input_text.years")}));
        JSONArray cusSchTypes=FcJSONUtility.listToJSONArray(Arrays.asList(
        new String[]{"repdays", "repweeks", "repmonths", "repyears"}));
        JSONObject scheduleDurationObj=new JSONObject();
        scheduleDurationObj.put("schTypesDisp", schTypesDisp);
        scheduleDurationObj.put("schTypes", schTypes);
        scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
        scheduleDurationObj.put("cusSchTypes",cusSchTypes );
        // Whether the stored schedule is custom is read from ADSMScheduler. That flag, the id and
        // the template go to SchedulerUtil.getScheduleDuration, whose result is returned.
        Boolean custom=SchedulerUtil.isCustomScheduler(scheduleId, "ADSMScheduler");
        return SchedulerUtil.getScheduleDuration(custom, scheduleId, scheduleDurationObj);
    }
    
    /**
     * Saves and enables or disables the IPA refresh schedule. Callers need both the
     * privileged-assurance right and the data-update right; on denial the exception is caught
     * below, so no response is written.
     */
    public void setIPASchedule(HttpServletRequest request, HttpServletResponse response) {
        try {
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE) ||
                !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IPA_DATA_UPDATE_DELEGATED))
        {
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
        HttpSession session=request.getSession();
        String scheduleName = "IPAScheduler";
        Long scheduleId=SchedulerUtil.getSchedulerId(scheduleName);
        JSONObject responseObj=new JSONObject();
        String message= rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
        String messageType="success";
        // Boolean.valueOf is true only for "true" in any letter case. A missing parameter
        // therefore takes the disable branch.
        Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The enabled branch parses the duration, builds the display time and custom properties,
        // updates the scheduler, and records its inputs.
        if(isEnabled){
            JSONObject durationJson=new JSONObject(request.getParameter("duration"));	//Getting JSON Object from request obj
            JSONObject time = new JSONObject();
            JSONArray timeArray = new JSONArray();
            boolean isCustom = false;
            // day and date stay 0 unless the weekly or monthly branch sets them, and repInterval
            // defaults to 1 for custom schedules that omit it.
            int day=0, date=0,hours=0,minutes=0, repInterval=1;
            // Hours and minutes are read for every schedule type, so dailysel1 and dailysel2 must
            // be present even for weekly, monthly or custom entries.
            hours=Integer.parseInt(durationJson.get("dailysel1").toString());
            minutes=Integer.parseInt(durationJson.get("dailysel2").toString());
            Hashtable customProp=new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            if(scheduleType.equalsIgnoreCase("daily")){
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.daily", timeArray);
            }else if(scheduleType.equalsIgnoreCase("weekly")){
                // Index 0 is an empty placeholder, so weeklysel1 is read as 1 for Sunday through 7
                // for Saturday. For example, weeklysel1 = 3 stores "admp.common.days.tuesday".
                String[] weekDays = { "", "admp.common.days.sunday",
					 "admp.common.days.monday",
					"admp.common.days.tuesday",
					"admp.common.days.wednesday",
					"admp.common.days.thursday",
					"admp.common.days.friday",
					"admp.common.days.saturday" };
                day=Integer.parseInt(durationJson.get("weeklysel1").toString());
                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            }else if(scheduleType.equalsIgnoreCase("monthly")){
                // monthsel1 is used as given as the day of the month, with no range check here.
                date=Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
            }else if(scheduleType.equalsIgnoreCase("hourly")){
                // An hourly schedule stores only the hours value under the "for_each" key.
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each", timeArray);
            }else if(scheduleType.equalsIgnoreCase("custom")){
                // For a custom schedule, the optional fields fall back to defaults: repeatType
                // "repdays", repeatInterval 1, monthdaydate "date", and 1 for monthsel2,
                // weekofmonth and weeklysel2.
                isCustom=true;
                String startingDate = durationJson.get("startDate").toString();
                String freqType = durationJson.get("frequency").toString();
                String repType="repdays";
                if(durationJson.has("repeatType")){
                    repType=durationJson.getString("repeatType");
                }
                // A frequency of "repnone" overrides any repeatType. For example, frequency
                // "repnone" with repeatType "repweeks" stores repType "repnone".
                if(freqType.equals("repnone")){
                    repType=freqType;
                }
                if(durationJson.has("repeatInterval")){
                    repInterval=Integer.parseInt(durationJson.get("repeatInterval").toString());
                }
                String monthdaydate = "date";
                if(durationJson.has("monthdaydate")){
                    monthdaydate = durationJson.get("monthdaydate").toString();
                }
                int monthsel2 = 1;
                if(durationJson.has("monthsel2")){
                    monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                }
                int weekofmonth = 1;
                if(durationJson.has("weekofmonth")){
                    weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                }
                int weeklysel2 = 1;
                if(durationJson.has("weeklysel2")){
                    weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                }
                // "date" mode stores only dayofmonth, and "day" mode stores weekofmonth plus
                // dayofweek. Any other value stores neither, but monthdaydate is still saved
                // below.
                if(monthdaydate.equalsIgnoreCase("date")){
                    customProp.put("dayofmonth", monthsel2);
                }else if(monthdaydate.equalsIgnoreCase("day")){
                    customProp.put("weekofmonth", weekofmonth);
                    customProp.put("dayofweek", weeklysel2);
                }
                String selectedDayValues = "";
                String selectedMonthValues = "";
                if(durationJson.has("selectedDayValues")){
                    selectedDayValues = durationJson.get("selectedDayValues").toString();
                }
                if(durationJson.has("selectedMonthValues")){
                    selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                }
                customProp.put("monthdaydate", monthdaydate);
                customProp.put("repType", repType);
                customProp.put("skipFrequency", repInterval);
                customProp.put("selectedDays", selectedDayValues);
                customProp.put("selectedMonths", selectedMonthValues);
                customProp.put("startingDate", startingDate);
                // For custom schedules the display time comes from SchedulerInputsHandler. It
                // replaces the empty time object the other types would fill.
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate,
                        hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth,
                         weeklysel2, selectedMonthValues, rb);
            }
            boolean Status = false;
            // The update runs only when no other scheduler conflicts with this name; a conflict
            // becomes an error message and the stored schedule is left unchanged.
            if(!SchedulerInputsUtil.checkForDuplicateSchedulerOnUpdate(scheduleId, scheduleName)){
                Status = SchedulerHandler.updateScheduler(scheduleId, scheduleName, scheduleType, hours, minutes, day, date, customProp);
                if(Status){
                    // These inputs are recorded only after updateScheduler reports success, so the
                    // stored display time and custom flag match what the scheduler was given.
                    Hashtable schedulerValues = new Hashtable();
                    schedulerValues.put("SCHEDULER_NAME", scheduleName);
                    schedulerValues.put("DESCRIPTION", "Risk Report Schedule");
                    schedulerValues.put("TIME", time);
                    schedulerValues.put("CUSTOM_SCHEDULER",isCustom);
                    schedulerValues.put("LOGIN_ID",loginId);
                    SchedulerInputsHandler.addSchedulerInputDetails(String.valueOf(scheduleId), schedulerValues, true);
                    message= rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
                }
            } else {
                messageType="error";
                message=  rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
            }
            // The task is switched on after the update attempt, including when a duplicate was
            // reported.
            SchedulerUtil.enableDisableTaskByName("IPASchedule", isEnabled);
        }else{
            // Disabling only switches the task off; the stored schedule and its inputs stay as
            // they were.
            SchedulerUtil.enableDisableTaskByName("IPASchedule", isEnabled);
        }

        responseObj.put("messageType", messageType);
        responseObj.put("message",message);
        response.setContentType("application/json");

        ClientUtil.writeJSONResponse(response, responseObj);
        }  catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
    
   /**
    * Performs one remediation step chosen by params.action: change an object's owner, remove a
    * permission ACE, or remove a group membership. It then writes audit records and returns status
    * and message.
    */
   public void runMgmtAction(HttpServletRequest request, HttpServletResponse response) {
        try{

            Locale locale=request.getLocale();
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
            // Two separate rights are required: the one with action id 1840L and the data-update
            // right. A denial throws to the outer catch, which writes no response.
            if(!ClientAuthorizationUtil.isAuthorized(request, (Long)1840L) ||
                !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.IPA_DATA_UPDATE_DELEGATED)){
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            HttpSession session=request.getSession();
            JSONObject responseObj=new JSONObject();
            String message=rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.governance_success");
            String status="success";
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // params must be a JSON object string. optString returns "" for absent keys, so a
            // missing action matches none of the branches, changes nothing, and is still audited
            // as a success.
            JSONObject params=new JSONObject(request.getParameter("params"));

            String action = params.optString("action");
            String domainName = params.optString("domainName");
            String objectName = params.optString("target");
            String objectGUID = params.optString("targetGUID");
            String objectClass = params.optString("targetClass");
            String actionName = rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt");
            ArrayList<Properties> propList = new ArrayList<>();
            StringBuilder auditMessage = new StringBuilder();

            // This inner try turns a failed action into status "error" with a localized message,
            // so the audit steps below run for failures as well as successes.
            try{
            if(action.equalsIgnoreCase("changeOwner")){
                actionName = rb.getString("admp.ad_mgmt.create_temp.mbox_rights.change_owner");
                String ownerSID = params.optString("ownerSID");
                String ownerName = params.optString("ownerName");
                String targetDN = params.optString("targetDN");

                Properties owner = new Properties();
                owner.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.text.owner"));
                owner.put("ATTRIB_DISP_NAME",rb.getString("admp.common.text.owner"));
                owner.put("ATTRIB_VALUE",ownerName);
                propList.add(owner);

                // The new owner is given by SID, and the target DN is made relative to the domain
                // before ADHandler is called.
                ADHandler.changeOwnership(domainName, loginId, ownerSID, DirectoryObjectUtil.getRelativeDN(targetDN, domainName));
                auditMessage.append(rb.getString("admp.mgmt.common.text.successfully_modified"));
            }
            else if(action.equalsIgnoreCase("removePermission")){

                actionName = rb.getString("admp.mgmt.adv_mgmt.permission_remove_permission");
                ArrayList <String> trusteeList = new ArrayList <String> ();
                // Both ends can be given directly or derived: the trustee SID from sourceDN, and
                // the target DN from the GUID through ObjectUVHCache. An empty sourceSID therefore
                // needs sourceDN.
                String objectSID = params.optString("sourceSID").isEmpty() ? UserMgmtUtil.getSIDFromDN(domainName, params.getString("sourceDN")) : params.getString("sourceSID");
                String targetDN = params.optString("targetDN").isEmpty() ?  ObjectUVHCache.getInstance().getDnFromGuid(objectGUID) : params.getString("targetDN");
                trusteeList.add(objectSID);

                int relationId = params.getInt("relationId");
                // The relation id picks the permission names. Their rights are combined into one
                // access mask, while the permission GUID comes from the first name only.
                String[] permissions = PrivilegedAssuranceUtil.getPermissionFromRelId(relationId);
                
                TemplateHandler.updateSecMgmtAuditPropList(propList, objectSID, objectName, String.join(",", permissions), rb);
                
                ArrayList<Hashtable<String, Object>> aceList = new ArrayList<Hashtable<String, Object>>();
                Hashtable<String,Object> aceHash=new Hashtable<String,Object>();
                long accessMask = TemplateHandler.getCombinedAdsRightValue(permissions);
                
                String permissionGUID = TemplateHandler.getPermissionGUID(permissions[0]);

                aceHash.put("ACCESS_MASK", accessMask);
                if (permissionGUID != null) {
                    aceHash.put("PERMISSION_GUID", permissionGUID);
                }
                // The list holds exactly one ACE entry, with ACE_ID 1 and operation "replace", for
                // the single trustee.
                aceHash.put("ACE_ID", 1L);
                aceHash.put("operation", "replace");

                aceList.add(aceHash);
                ADHandler.delegateTemplate(domainName, loginId, aceList, trusteeList, targetDN);
                auditMessage.append( rb.getString("admp.mgmt.common.text.successfully_modified"));
            }
            else if(action.equalsIgnoreCase("removeMembership")){

                actionName = rb.getString("groupmanagement.modify_group.remove_members");
                // The group is given by targetSID, or looked up from targetDN when that is empty.
                // The member to remove is sourceDN.
                String targetSID = params.optString("targetSID").isEmpty() ? UserMgmtUtil.getSIDFromDN(domainName, params.getString("targetDN")) : params.getString("targetSID");
                String sourceDN = params.optString("sourceDN");

    			// A failed SID lookup is logged and raised as a LocalizedException, so the inner
    			// catch reports a localized error instead of calling modifyGroup with a null SID.
    			if(targetSID == null)
    			{
    				reportLogger.log(Level.SEVERE, "runMgmtAction - removeMembership: Unable to fetch target SID for DN: "+params.getString("targetDN"));
                    throw new LocalizedException("admp.mgmt.gpo_mgmt_unable_to_do_the_req_operation");		
    			}	

                Properties removeMemberOf = new Properties();
                removeMemberOf.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.member_of"));
    			removeMemberOf.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.member_of"));
    			removeMemberOf.put("ATTRIB_VALUE", "["+sourceDN+"]");
                propList.add(removeMemberOf);

                // This single property entry describes the change to the group's "member"
                // attribute for one value, sourceDN. It is passed to modifyGroup with the fixed
                // codes shown.
                ArrayList <Properties> list = new ArrayList<Properties>();
                Properties p = new Properties();
    			p.put("ATTRIB_VALUE", sourceDN);
    			p.put("ATTRIB_VALUE_COUNT", 1L);
    			p.put("DATA_HANDLER_TYPE", 3L);
    			p.put("ATTRIB_LDAP_NAME", "member");
    			p.put("DW_CONTROL_CODE", 4L);
    			list.add(p);
                
                ADHandlerForMgmt.modifyGroup(domainName, loginId, targetSID, sourceDN, list, new ArrayList<>(),true);
                auditMessage.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"));
            }

            }
            catch(LocalizedException le){
                // The localized exception supplies its message through the bundle, and that text
                // is used as a key again through rb.getString.
                le.printStackTrace();
                status = "error";
                
                message =  rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred") + " : " + rb.getString(le.getMessage(rb));
                auditMessage.append(message);
            }
            catch(Exception ex){
                ex.printStackTrace();
                status = "error";
                
                // Here the raw exception message is used as a bundle key. This works only when the
                // exception carries one; otherwise getString can throw, and the outer catch writes
                // no response.
                message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred") + " : " + rb.getString(ex.getMessage());
                auditMessage.append(message);
            }
            
            // The audit steps must run in order. fillAuditDetails creates the audit record and
            // returns its id, fillAuditObjDetails attaches the target object under that id, and
            // the object id then links the technician audit entry and the final status.
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Hashtable<String, Object> audit_info = new Hashtable<String, Object>();
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, request.getRemoteHost(), ReportsUtil.REMOVE_ACE_PERMISSIONS_REPORT_ID, auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.text.ad_management", 0L, actionName, rb.getString("admp.orchestration.custommgmt.text")); 
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,objectName,objectGUID,domainName, auditDataObj, objectClass);
            audit_info.put("object_id",object_id);
            // propList carries the per-action attribute changes built above; for an unmatched
            // action it is empty.
            TechAuditAPI.getInstance().auditObjectModification(loginId, actionName, actionName, objectName, domainName, propList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),message,(Long)audit_info.get("object_id"), auditDataObj, rb);
            audit_info.put("error_msg",auditMessage.toString());
            // error_msg holds the success text or the error text added to auditMessage, so the
            // stored status reflects the actual outcome.
            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);

            // The client sees "success" with the governance message, or "error" with the localized
            // failure text.
            responseObj.put("status",status);
            responseObj.put("message",message);
            response.setContentType("application/json");

			ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
