/*
 * Resolves the owners of the Microsoft 365 mailboxes and groups listed in a request monitor task,
 * so the workflow can assign approval to them. populate runs the setup once. copyObjectDetails
 * writes one macro row per distinct resource, getObjectVsMultiManagersDetails maps each resource
 * to the details of its managers, and the inherited fillMultiManagersDetails stores them. Both
 * manager lookups read the same joined rows: the MANAGER of the mailbox's user is used when
 * present, otherwise the comma-separated MANAGED_BY of a group with that resource id.
 * getManagerVsGuid turns the same data into a map from manager DN to owned objects.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class M365MailboxResourceOwnerMacro extends ExchMailboxResourceOwnerMacro {

	public M365MailboxResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId);
	}

	@Override
	public ArrayList populate(){
		if(isDataPopulated()) {
			clearStatusColumn();
		}else {
			copyObjectDetails();
			Hashtable<Object, ArrayList<HashMap<String, String>>> objectVsMultiManagersDetails = getObjectVsMultiManagersDetails();
			fillMultiManagersDetails(objectVsMultiManagersDetails, false);
			setIsDataPopulated(true);
		}
		ArrayList yetToValidateTechnicians = this.getYetToValidateTechnicians();
		if(yetToValidateTechnicians.size()==0) {
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}

	/**
	 * Builds a map from each manager's distinguished name to the ids of the objects that manager
	 * owns. Example: a group G with MANAGED_BY "a,b" whose ids resolve to users with DNs D1 and D2
	 * yields {D1: [G], D2: [G]}. An object is appended once for every detail entry that carries
	 * the same DN.
	 */
	@Override
	public Map<String, List<String>> getManagerVsGuid() {
		Map<String, List<String>> managerDnVsGuid = new HashMap<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("o365Users", "MANAGER"));
			selectQuery.addSelectColumn(Column.getColumn("o365Users", "OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("o365Groups", "MANAGED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("o365Groups", "GROUP_ID"));
			// The parent row is joined to a mailbox, then to that mailbox's user through
			// EXT_OBJECT_ID, and also to a group on the same RESOURCE_ID. Each row can therefore
			// carry either a user MANAGER or a group MANAGED_BY.
			selectQuery.addJoin(new Join(this.getParentTableName(), "o365Mailboxes", new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 1));
			selectQuery.addJoin(new Join("o365Mailboxes", "o365Users", new String[]{"EXT_OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1));
			selectQuery.addJoin(new Join(this.getParentTableName(), "o365Groups", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_ID"}, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn(this.getParentTableName(), "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));

			// The domain is looked up once before the loop, because every manager id is resolved
			// to user details within that domain.
			String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			while(dataSet.next()) {
				String userManager = (String) dataSet.getValue("MANAGER");
				String objectGuid = (String) dataSet.getValue("OBJECT_ID");
				String[] managerIds = null;

				// A user's single manager takes precedence. Only when it is null is the row
				// treated as a group, and objectGuid switches to GROUP_ID so the map records the
				// group rather than the user.
				if(userManager != null) {
					managerIds = new String[] {userManager};
				} else {
					objectGuid = (String) dataSet.getValue("GROUP_ID");
					String groupManager = (String) dataSet.getValue("MANAGED_BY");
					if(groupManager != null) {
						// split does not trim, so "a, b" gives "a" and " b". A row with neither
						// manager leaves managerIds null, and that null is passed on to the
						// converter as is.
						managerIds = groupManager.split(",");
					}
				}

				ArrayList<String> immutableIds = WFAssigneeMacroUtil.getImmutableIdsFromGroupManagedById(managerIds);
				// Rows whose manager ids convert to nothing are skipped, so an object without a
				// resolvable owner never appears in the map.
				if (!immutableIds.isEmpty()) {
				ArrayList<HashMap<String, String>> managerList = WFAssigneeMacroUtil.getUserDetailsForImmutableIds(immutableIds, domainName);

					for(HashMap<String, String> managerDetail : managerList) {
						String managerDN = managerDetail.get("DISTINGUISHED_NAME");
						// Detail entries whose DN is blank or exactly "-" are dropped, so they
						// never become map keys.
						if(StrUtil.isNotBlank(managerDN) && !managerDN.equals("-")) {
							managerDnVsGuid.computeIfAbsent(managerDN, k -> new ArrayList<>()).add(objectGuid);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop, but the entries gathered so far are still returned. The
			// finally block closes the data set and connection in every case.
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return managerDnVsGuid;
	}

	/**
	 * Reads the same joined rows as getManagerVsGuid, but keys the result by RESOURCE_ID and
	 * stores the full detail maps of every resolved manager; populate hands the result to
	 * fillMultiManagersDetails. If one RESOURCE_ID appears in several rows, put keeps only the
	 * managers of the last of those rows.
	 */
	public Hashtable<Object, ArrayList<HashMap<String, String>>> getObjectVsMultiManagersDetails() {
		Hashtable<Object, ArrayList<HashMap<String, String>>> objectVsMultiManagersDetails = new Hashtable<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(this.getParentTableName(), "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("o365Users", "MANAGER"));
			selectQuery.addSelectColumn(Column.getColumn("o365Groups", "MANAGED_BY"));
			selectQuery.addJoin(new Join(this.getParentTableName(), "o365Mailboxes", new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 1));
			selectQuery.addJoin(new Join("o365Mailboxes", "o365Users", new String[]{"EXT_OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1));
			selectQuery.addJoin(new Join(this.getParentTableName(), "o365Groups", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_ID"}, 1));

			selectQuery.setCriteria(new Criteria(Column.getColumn(this.getParentTableName(), "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));

			String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			while(dataSet.next()) {
				String userManager = (String) dataSet.getValue("MANAGER");
				String resourceId = (String) dataSet.getValue("RESOURCE_ID");
				String[] managerIds = null;

				// The same precedence applies here: the user's MANAGER comes first, otherwise the
				// group's MANAGED_BY is split on commas.
				if(userManager != null) {
					managerIds = new String[] {userManager};
				} else {
					String groupManager = (String) dataSet.getValue("MANAGED_BY");
					if(groupManager != null) {
						managerIds = groupManager.split(",");
					}
				}

				ArrayList<String> immutableIds = WFAssigneeMacroUtil.getImmutableIdsFromGroupManagedById(managerIds);
				if (!immutableIds.isEmpty()) {
					objectVsMultiManagersDetails.put(resourceId, WFAssigneeMacroUtil.getUserDetailsForImmutableIds(immutableIds, domainName));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return objectVsMultiManagersDetails;
	}

	/**
	 * Writes one macro row per distinct RESOURCE_ID of this task and returns those ids in the
	 * order first seen. All rows go into a fresh DataObject that is saved by a single update after
	 * the loop.
	 */
	@Override
	public ArrayList<String> copyObjectDetails() {
		ArrayList objectGuidList=new ArrayList();
		try {
			macroConfDataObj=CommonUtil.getPersistence().constructDataObject();
			DataObject dataObj=CommonUtil.getPersistence().get(this.getParentTableName(),new Criteria(Column.getColumn(this.getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(),0));
		
		    Iterator it=dataObj.getRows(this.getParentTableName());
		    HashSet resourceId= new HashSet(); 
		    while(it.hasNext()){
		    	 Row parenTableRow =(Row)it.next();
		    	 Long uniqueId=(Long)parenTableRow.get("UNIQUE_ID");
		    	 String serverValue = (String)parenTableRow.get("RESOURCE_ID");
		    	 // A resource that repeats in the parent table is copied only once, keeping the
		    	 // UNIQUE_ID of its first returned row. Example: rows (1,R), (2,R), (3,S) store R
		    	 // with result id 1 and S with result id 3.
		    	 if(resourceId.contains(serverValue)) {
		    		 continue;
		    	 }
		    	 Row row = new Row(this.getTableName());
		 		 row.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
		 		 row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
		 		 row.set("OBJECT_GUID", serverValue);
		 		 macroConfDataObj.addRow(row);		    
		 		 objectGuidList.add(serverValue);
		 		 resourceId.add(serverValue);
		    }
		       CommonUtil.getPersistence().update(macroConfDataObj);
		     }
			catch(Exception e) {
				// Exceptions are printed, and the ids collected so far are returned even if the
				// update did not complete.
				e.printStackTrace();
			}
			return objectGuidList;
	}




}
