/*
 * Adapts the generic resource owner flow of ResourceOwnerMacro to Microsoft 365 team channels,
 * where a channel's owners are its members whose type is owner. copyObjectDetails seeds the
 * mapping with one row per distinct channel of the task. getSelectQueryForMangerDetails links each
 * channel to its owners' directory records, and getCurrentMemberDetails lists the users who are
 * members of the task's channels. All three key on the channel's OBJECT_ID, which the parent
 * results table holds in RESOURCE_ID.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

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
import java.util.HashSet;
import java.util.Iterator;

public class M365ChannelResourceOwnerMacro extends ResourceOwnerMacro {

    public M365ChannelResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
        super(requestId, reqMonitorTaskId);
    }

    /**
     * The aliases expose channel results under the generic column names the base flow reads: the
     * channel id as OBJECT_GUID, the owner's member id as MANAGED_BY and the owner's distinguished
     * name as MANAGED_BY_DN. Returns null if building the query throws.
     */
    @Override
    public SelectQuery getSelectQueryForMangerDetails() {
        SelectQuery query = null;
        try {
            String channelTable = "O365TeamChannels";
            String memberTable = "O365TeamChannelMembers";
            String channelId = "OBJECT_ID";
            String channelMemberId = "OBJECT_ID";
            String memberDisplayName = "MEMBER_DISPLAY_NAME";
            String channelMemberDisplayName = "DISPLAY_NAME";
            String immutableId = "IMMUTABLE_ID";
            String o365usersTable = "O365Users";
            String adsmusergeneralDetailsTable = "ADSMUserGeneralDetails";
            String distinguishedName = "DISTINGUISHED_NAME";

            query = new SelectQueryImpl(Table.getTable(getParentTableName()));
            query.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
            query.addSelectColumn(Column.getColumn(channelTable, channelId, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(memberTable, channelMemberId, "MANAGED_BY"));
            query.addSelectColumn(Column.getColumn(memberTable, "TEAM_CHANNEL_ID"));
            query.addSelectColumn(Column.getColumn(memberTable, "MEMBER_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn(o365usersTable, immutableId));
            query.addSelectColumn(Column.getColumn(adsmusergeneralDetailsTable, distinguishedName, "MANAGED_BY_DN"));

            query.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable(channelTable), new String[]{"RESOURCE_ID"}, new String[]{channelId}, 1));
            query.addJoin(new Join(Table.getTable(channelTable), Table.getTable(memberTable), new String[]{channelId}, new String[]{"TEAM_CHANNEL_ID"}, 1));
            // Members are matched to users by object id or, failing that, by display name.
            Criteria joinCriteria = new Criteria(Column.getColumn(memberTable, channelMemberId), Column.getColumn(o365usersTable, channelMemberId), 0, false);
            joinCriteria = joinCriteria.or(new Criteria(Column.getColumn(memberTable, memberDisplayName), Column.getColumn(o365usersTable, channelMemberDisplayName), 0, false));
            query.addJoin(new Join(Table.getTable(channelTable), Table.getTable(o365usersTable), joinCriteria, 1));

            // The O365 user's immutable id is matched against the directory user's OBJECT_GUID,
            // which is how the owner's distinguished name is reached.
            joinCriteria = new Criteria(Column.getColumn(o365usersTable, immutableId), Column.getColumn(adsmusergeneralDetailsTable, "OBJECT_GUID"), 0, false);
            query.addJoin(new Join(Table.getTable(o365usersTable), Table.getTable(adsmusergeneralDetailsTable), joinCriteria, 1));

            // Only owners of channels in this task's results are kept; the task filter names
            // ReqMonitorTaskACCResults directly rather than going through getParentTableName.
            Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0);
            crit = crit.and(new Criteria(Column.getColumn(memberTable, "MEMBER_TYPE"), "owner", 0));
            query.setCriteria(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return query;
    }

    /**
     * Starts a fresh macroConfDataObj, replacing whatever it held, and writes one mapping row per
     * distinct channel, using the UNIQUE_ID of the first parent row for that channel. For example,
     * parent rows (1, c1), (2, c1), (3, c2) give mapping rows (1, c1) and (3, c2) and return [c1,
     * c2]. On error the stack trace is printed and the ids gathered so far are returned.
     */
    @Override
    public ArrayList<String> copyObjectDetails() {
        ArrayList objectGuidList = new ArrayList<>();
        try{
            this.macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObj = CommonUtil.getPersistence().get(this.getParentTableName(), new Criteria(Column.getColumn(this.getParentTableName(),"REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
            Iterator it = dataObj.getRows(getParentTableName());
            HashSet resourceId = new HashSet<String>();
            while(it.hasNext()){
                Row parenTableRow = (Row)it.next();
                Long uniqueId = (Long)parenTableRow.get("UNIQUE_ID");
                String serverValue = (String)parenTableRow.get("RESOURCE_ID"); //O365TeamChannels.OBJECT_ID
                if(resourceId.contains(serverValue)){
                    continue ;
                }
                Row row = new Row(getTableName());
                row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
                row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
                row.set("OBJECT_GUID", serverValue);
                macroConfDataObj.addRow(row);
                objectGuidList.add(serverValue);
                resourceId.add(serverValue);
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return objectGuidList;
    }

    /**
     * Collects this task's channel ids first, then returns the O365Users object ids of members of
     * those channels; if either query throws, the ids gathered so far are returned.
     */
    @Override
    public ArrayList<String> getCurrentMemberDetails() {
        ArrayList<String> memberGuids = new ArrayList<String>();
        try{
            ArrayList<String> currentChannelIds = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable(getParentTableName()));
            query.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(getParentTableName(), "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskACCResults","REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<Row> iterator = dataObject.getRows(getParentTableName());
            while (iterator.hasNext()) {
                Row row = iterator.next();
                currentChannelIds.add((String) row.get("RESOURCE_ID"));
            }

            String detailsTable = "O365Users";
            String uniqueId = "OBJECT_ID" ;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
            selectQuery.addJoin(new Join(detailsTable, "O365TeamChannelMembers", new String[] { uniqueId }, new String[] { "OBJECT_ID" }, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));
            selectQuery.addJoin(new Join(Table.getTable("O365TeamChannelMembers"), Table.getTable("O365TeamChannels", "TEAM_CHANNEL"), new String[]{"TEAM_CHANNEL_ID"}, new String[]{"OBJECT_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("TEAM_CHANNEL", "OBJECT_ID"), currentChannelIds.toArray(), 8));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, uniqueId));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            iterator = dataObject.getRows(detailsTable);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                memberGuids.add((String) row.get(uniqueId));
            }
        }
       catch(Exception e){
           e.printStackTrace();
       }
        return memberGuids;
    }

}
