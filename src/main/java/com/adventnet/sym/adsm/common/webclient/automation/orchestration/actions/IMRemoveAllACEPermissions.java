/*
 * Removes every security ACE that the target principal holds on directory objects. execute
 * resolves the principal's SID and sAMAccountName, falling back to a GUID lookup in the macro
 * parser's details. It runs a security ACE sync, waits for it, and searches the security ACL
 * indices for entries of permission type "security" whose principal is the SID or the account
 * name. The distinguished names of the hits go to ADHandler.removeAllPermission with a single
 * removeAll entry. Success sets status 2 and adds an audit attribute, any exception sets status 3
 * with a generic message, and windUp ends the block either way.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.google.api.client.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveAllACEPermissions extends ADMPIMBlockAction {

    @Override
    protected void execute(HashMap input, Properties status) {
        try {
            // The report id is set before init, so it is already in place while init runs.
            this.reportID = ReportsUtil.REMOVE_ACE_PERMISSIONS_REPORT_ID;
            try {
                this.init(input, status, this.getClass().getName());
            } catch (Exception e) {
                // A failing init is only printed; the checks below decide whether the block can go
                // on.
                e.printStackTrace();
            }

            if (this.loginId == null) {
                // Without a login id from init, it is looked up from the executing user.
                this.loginId = HelpdeskUtil.getLoginId(this.executedBy);
            }

            if(Strings.isNullOrEmpty(sid) || Strings.isNullOrEmpty(sAMAccountName))
            {
                Hashtable<String, Hashtable<String, String>> nameVsDetails = macroParser.getNameVsDetails();
                // Stored GUIDs are wrapped in braces and compared ignoring case, so objectGUID
                // "ab-12" matches a stored "{AB-12}"; the first match supplies the account name
                // (its key) and object_sid.
                String tempGUID = "{"+objectGUID+"}";
                for(Map.Entry<String, Hashtable<String, String>> entry: nameVsDetails.entrySet())
                {
                    Hashtable<String,String> details= entry.getValue();
                    String guid=details.get("object_guid");
                    if(tempGUID.equalsIgnoreCase(guid)){
                        sAMAccountName = entry.getKey();
                        sid = details.get("object_sid");
                        break;
                    }
                }
            }

            if(Strings.isNullOrEmpty(sid) || Strings.isNullOrEmpty(sAMAccountName)){
                // Thrown into the outer catch, which reports status 3 with the generic message,
                // not this one.
                throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
            }
            try {
                // Runs the security ACE sync for the domain and waits for it to finish before the
                // indices are searched.
                ADSyncUtil.waitForSyncCompletion(ADSyncUtil.runSyncAndWaitForCompletion(domainName, "SECURITY_ACES_REPORTS", StrUtil.getList(ADSyncConstants.SECURITY_ACES_SYNC_ATTR), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));

                String primUniqueFieldName = "SECURITY_PRINCIPAL";
                // With no index there is nothing to remove; the block still ends through windUp.
                HashSet<String> indicesList = ESUtil.getExistingIndices("securityacls");
                String[] indices = indicesList.toArray(new String[indicesList.size()]);
                ESQueryBuilder queryBuilder = new ESQueryBuilder("PERMISSION_TYPE","security", Integer.valueOf(0));
                // The query is built as the type condition AND the SID first, and the account-name
                // condition is then joined to that pair with OR.
                queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, new ESQueryBuilder(primUniqueFieldName,sid,Integer.valueOf(0)) ,"AND");
                queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, new ESQueryBuilder(primUniqueFieldName,sAMAccountName,Integer.valueOf(0)) ,"OR");
                ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices, true);
                esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
                ArrayList<Map<String,Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
                // With no hits nothing is removed, yet the block still reports success below.
                if(!resultList.isEmpty()){
                    ArrayList<String> objectDNList = new ArrayList<String>();
                    for(Map<String,Object> stringObjectMap: resultList){
                        // Adds one distinguished name per hit; a hit without DISTINGUISHED_NAME
                        // adds null.
                        objectDNList.add((String) stringObjectMap.get("DISTINGUISHED_NAME"));
                    }
                    ArrayList<Hashtable<String, Object>> aceList = new ArrayList<Hashtable<String, Object>>();
                    // The permission list holds a single entry whose operation is removeAll; its
                    // mask and id are passed as given.
                    Hashtable<String,Object> aceHash = new Hashtable<String, Object>();
                    aceHash.put("ACCESS_MASK", -1L);
                    aceHash.put("ACE_ID", 1L);
                    aceHash.put("operation", "removeAll");
                    aceList.add(aceHash);
                    // Uses the resolved SID together with the collected DNs.
                    ADHandler.removeAllPermission(this.domainName, this.loginId, this.sid, objectDNList, aceList);
                }
                this.executionStatus = 2;
                this.executionStatusMsg = rb.getString("admp.auto.automations.perm_mgmt_remove_all_perm_background_task");
                sIMFLogger.log(Level.INFO, "Remove all ACE permissions status: {0}", this.executionStatusMsg);
            } catch (Exception e) {
                // A failure in the sync, search or removal goes to the outer handler, which sets
                // the failure status; the audit entry below is not added.
                throw e;
            }
            // The audit attribute is added only after the removal step finishes without an
            // exception.
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.adv_mgmt.permission.remove_all_ace_permissions"));
            auditProp.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_common.text_true"));
            auditAttributesList.add(auditProp);
        } catch (Exception e) {
            e.printStackTrace();
            this.executionStatus = 3;
            this.executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
        }

        this.windUp(status);
    }
}
