/*
 * Supplies Microsoft 365 team channel membership as an ACC entitlement.
 * getACCRequestEntitlementApplicants turns the request's selected channels or whole teams into a
 * channel-id to channel-name map. It then refreshes the channel-member and team-member reports and
 * emits one applicant row per member and channel entry, optionally limited to the selected object
 * ids. getRevokeListAvailableForUniqId queries the stored channel report for the channels recorded
 * against a monitor task, narrowed to one member unless a bulk revoke is requested, and returns
 * one row per distinct channel.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class M365TeamChannelEntitlement extends ACCEntitlement {

    /**
     * Returns maps holding OBJECT_ID, ENTITLEMENT_DETAILS (JSON) and RESOURCE_ID. As a side effect
     * it rewrites the input's multiple-input options to the expanded channel list. The result is
     * empty when the O365 configuration is missing, a report refresh reports an error, or any
     * exception is thrown.
     */
    @Override
    public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput) {
        ArrayList<HashMap<String, String>> selectedGUIDsList = new ArrayList<>();

        // When every object is selected, all channel members are kept; otherwise members are
        // filtered against the selected ids further down.
        boolean isAllObjSelected = accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
        accObject.getDomainName();
        String m365AccountName = accObject.getM365Account();

        Long loginId = accObject.getCreatedBy();
        // Fetched up front but only checked for null after both report refreshes have run.
        Properties o365ConfigProp = O365MgmtHandler.getO365ConfigDataWithTenantId(m365AccountName, loginId);

        // The M365 account value is passed on as the tenant id for the member lookups.
        String o365TenantId = m365AccountName;

        Long channelMemberReportID = ReportHandler.getReportId("TEAM_CHANNEL_MEMBERS");
        Long channelReportId = ReportHandler.getReportId("TEAM_CHANNELS");
        // Keyed by channel id, so a channel chosen both directly and through its team is stored
        // once and its members are fetched once.
        HashMap<String, String> channelDetails = new HashMap();
        ArrayList<FcOption> updatedOptions = new ArrayList<>();
        for (FcOption fcOption : admpInput.getMultipleInput()) {
            // A value containing a backslash names a single channel; for "teamX\chanY", the regex
            // "\\\\" matches one backslash, so the stored value becomes "chanY". The label is
            // JSON, and only the first key its iterator yields is kept as the channel name.
            if (fcOption.getValue().contains("\\")) {
                JSONObject channelAndTeamName = new JSONObject(fcOption.getLabel());
                Iterator<String> keys = channelAndTeamName.keys();
                FcOption fcOption1 = new FcOption();
                fcOption1.setLabel(keys.next());
                fcOption1.setValue(fcOption.getValue().split("\\\\")[1]);
                updatedOptions.add(fcOption1);
                channelDetails.put(fcOption1.getValue(), fcOption1.getLabel());
            } else {
                // Without a backslash the value is treated as a team, and each channel the
                // TEAM_CHANNELS report lists for it becomes its own option.
                HashMap teamChannelList = O365Util.getO365TeamChannels(fcOption.getValue(), channelReportId, m365AccountName);
                for (Object key : teamChannelList.keySet()) {
                    FcOption fcOption1 = new FcOption();
                    fcOption1.setValue(key.toString());
                    fcOption1.setLabel(teamChannelList.get(key).toString());
                    updatedOptions.add(fcOption1);
                    channelDetails.put((String) key, (String) teamChannelList.get(key));
                }
            }
        }
        // Replaces the caller's options, so later steps see individual channels rather than teams.
        admpInput.setMultipleInput(updatedOptions);
        try {
            String waadTenantId = m365AccountName;

            //Refresh team channel members and team members reports
            Long ompAccId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The member reports are refreshed before any member lookup reads them; a non-empty
            // message means the refresh failed.
            O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(ompAccId, "TEAM_CHANNEL_MEMBERS", rb);
            String message = refreshListener.refreshO365Reports();
            if(message!=null && message.length()>0){
                NativeError errHdlr = new NativeError();
                errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message),null);
                ArrayList errorListVsObject = new ArrayList();
                errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
                // This is caught by the catch below, so a failed refresh returns an empty list.
                throw new LocalizedException(errorListVsObject);
            }
            // Same handling for the team-members report: a non-empty message aborts with an empty
            // result.
            refreshListener = new O365ReportRefreshListener(ompAccId, "TEAM_MEMBERS", rb);
            message = refreshListener.refreshO365Reports();
            if(message!=null && message.length()>0){
                NativeError errHdlr = new NativeError();
                errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message),null);
                ArrayList errorListVsObject = new ArrayList();
                errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
                throw new LocalizedException(errorListVsObject);
            }

            // A set so retainAll below can test membership quickly.
            Set<String> uniqIdList = new HashSet<>(accObject.getSelectedObjectIdList());

            if (o365ConfigProp == null) {
                accObject.updateErrorMsg(ACCConstants.O365_DOMAIN_DETAILS_EMPTY);
                return new ArrayList<>();
            }

            // Get the members of each selected channel
            for (Map.Entry<String, String> entry : channelDetails.entrySet()) {
                //Get members guid for object
                HashMap<String, HashMap<String, String>> membersGuidList = O365Util.getO365TeamChannelMembers(o365TenantId,entry.getKey(),entry.getValue() ,channelMemberReportID, loginId);


                if (!isAllObjSelected) {
                    // retainAll on the key-set view removes the unselected members from the map
                    // itself.
                    membersGuidList.keySet().retainAll(uniqIdList);
                }

                //Prepare successful list
                for (Map.Entry<String, HashMap<String, String>> result : membersGuidList.entrySet()) {
                    String selectedGuid = result.getKey();
                    // One row is produced per inner entry, so a member with two inner entries
                    // yields two applicant rows. The entry key is recorded as
                    // M365_CHANNEL_MEMBER_OF and the entry value as RESOURCE_ID.
                    for (Map.Entry<String, String> channelDetailsEntry : result.getValue().entrySet()){

                    HashMap<String, String> selectedObjDetails = new HashMap<>();
                    selectedObjDetails.put("OBJECT_ID", selectedGuid);
                    JSONObject entitlementDetails = new JSONObject();
                    entitlementDetails.put("M365_CHANNEL_MEMBER_OF", channelDetailsEntry.getKey());
                    entitlementDetails.put("DOMAIN_NAME", accObject.getDomainName());
                    selectedObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
                    selectedObjDetails.put(ACCConstants.RESOURCE_ID,  channelDetailsEntry.getValue());
                    selectedGUIDsList.add(selectedObjDetails);

                    }

                }

            }

        } catch (Exception e) {
            // Any failure empties the list, so the caller records that no applicants were found
            // rather than using an incomplete list.
            e.printStackTrace();
            // Drops any rows added before the failure.
            selectedGUIDsList.clear();
        }


        return selectedGUIDsList;
    }

    /**
     * Provides no applicable-entitlement lookup for this type and always returns null.
     */
    @Override
    public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly) {
        return null;
    }

    /**
     * Lists the channels recorded as inputs of the given monitor task, sorted by display name,
     * each with its team name and description. Only channels the given member belongs to are
     * listed unless bulkRevoke is set. Rows gathered before an exception are still returned.
     */
    @Override
    public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) {
        ArrayList<Hashtable<String, String>> tableData = new ArrayList<>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String detailsTable = "O365TeamChannels";
            Long reportId = ReportHandler.getReportId("TEAM_CHANNELS");
            Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
            String domainName = selectedDomain.getProperty("DOMAIN_NAME");
            //get the WAAD TEnant ID for domain
            String o365TenantId = "";
            // The tenant id comes from the cached O365 account properties of the login's selected
            // domain and leads to the account id used in the report criteria.
            Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            if(o365AccountProps!=null && o365AccountProps.containsKey("WAAD_TENANT_ID")){
                o365TenantId = (String) o365AccountProps.get("WAAD_TENANT_ID");
            }
            Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DESCRIPTION"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "TEAM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Teams", "DISPLAY_NAME","TEAM_DISPLAY_NAME"));
            // Channels are tied to the task through the multi-input rows whose SERVER_VALUE holds
            // the channel's OBJECT_ID.
            selectQuery.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("ReqMonitorTaskMultiInput"), new String[]{"OBJECT_ID"}, new String[]{"SERVER_VALUE"}, 2));
            selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"), Table.getTable("ReqMonitorTaskInputDetails"), new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 2));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(detailsTable, "DISPLAY_NAME"), true));
            // Restricts rows to this monitor task and to the report generation that
            // O365ReportRefreshListener selects for this account and the TEAM_CHANNELS report.
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            criteria = criteria.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId));
            // For a single-object revoke, only channels whose member rows contain objectUniqId are
            // kept.
            if (!bulkRevoke) {
                selectQuery.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("O365TeamChannelMembers"), new String[]{"OBJECT_ID"}, new String[]{"TEAM_CHANNEL_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("O365TeamChannelMembers", "OBJECT_ID"), objectUniqId, 0));
            }
            // searchTxt must not be null; when non-empty it is wrapped in * wildcards so any
            // display name containing it can match.
            if (!searchTxt.equals("")) {
                criteria = criteria.and(new Criteria(Column.getColumn(detailsTable, "DISPLAY_NAME"), "*" + searchTxt + "*", 2));
            }
            selectQuery.addJoin(new Join(Table.getTable(detailsTable),Table.getTable("O365Teams"),new String[]{"TEAM_ID"},new String[]{"OBJECT_ID"},2));
            //Get assigned object status
            Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
            Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
            String macro = null;
            // The flag is unboxed here, so a missing IS_ASSIGNED_BY_MACRO entry would throw and
            // end in the catch block.
            if (isMacroBasedTechnician) {
                macro = (String) macroHash.get("MACRO");
            }
            if (macro != null) {
                Boolean isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
                // When the macro exposes object status, its revoke criteria narrow the list
                // further.
                if (isObjectStatusAvailable && isMacroBasedTechnician) {
                    Criteria macroCrit = WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId, reqMonitorTaskId, loginId);
                    criteria = criteria.and(macroCrit);
                }

            }
            selectQuery.setCriteria(criteria);


            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            ArrayList<String> channelIds = new ArrayList<>();
            // The joins can return one channel several times; the first row per OBJECT_ID is kept
            // and the rest are skipped, preserving the display-name order.
            while (dataSet.next()) {
                if (channelIds.contains(dataSet.getAsString("OBJECT_ID").toString())){
                    continue;
                }
                Hashtable<String, String> hash = new Hashtable();
                hash.put("DISPLAY_NAME", dataSet.getAsString("DISPLAY_NAME"));
                hash.put("OBJECT_ID", dataSet.getAsString("OBJECT_ID"));
                hash.put("TEAM_DISPLAY_NAME",dataSet.getAsString("TEAM_DISPLAY_NAME"));
                // A null description is shown as "-".
                String desc = dataSet.getAsString("DESCRIPTION")!=null?dataSet.getAsString("DESCRIPTION"):"-";
                hash.put("DESCRIPTION",desc);
                channelIds.add(dataSet.getAsString("OBJECT_ID"));
                tableData.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the data set and connection are always released.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return tableData;
    }
}
