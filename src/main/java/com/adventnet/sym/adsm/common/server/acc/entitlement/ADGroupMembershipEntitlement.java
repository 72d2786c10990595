/*
 * Builds the Active Directory group-membership entitlements used by access certification: the
 * groups a reviewer may revoke, the member/group pairs a campaign certifies, and the memberships
 * to show for chosen objects. All three methods read persisted directory tables through the query
 * API and share only the static logger. The applicants method first refreshes group-member data
 * for the campaign's domain and then checks that the creating technician may act on every chosen
 * group. The revoke-list method can further narrow its rows by criteria derived from the request's
 * assignee macro. Failures are printed or logged and never thrown, so callers get a partial or
 * empty result instead of an exception.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADGroupMembershipEntitlement extends ACCEntitlement{
	 private static Logger logger = Logger.getLogger(ADGroupMembershipEntitlement.class.getName());

	
	

	/**
	 * Returns one table per group, with GROUP_NAME, SID_STRING and MEMBER_OF_DESCRIPTION. A group
	 * is listed only if its SID is a RESOURCE_ID in this monitor task's results. On any exception
	 * it prints the trace and returns whatever rows were added before the failure.
	 */
	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId,Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) {
		ArrayList<Hashtable<String, String>> tableData = new ArrayList();
		try {
			ObjectUVHCache objectCache = ObjectUVHCache.getInstance();
			// The numeric unique id is resolved from the cache by type and string id; it is used
			// only in the non-bulk membership filter below.
			Long uniqId = objectCache.getUniqueId(objectTypeId, objectUniqId);
			String detailsTable="ADSMGroupGeneralDetails";
			SelectQuery accRes = new SelectQueryImpl(Table.getTable(detailsTable));
			accRes.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
			accRes.addSelectColumn(Column.getColumn(detailsTable, "GROUP_NAME"));
			accRes.addSelectColumn(Column.getColumn(detailsTable, "SID_STRING"));
			accRes.addSelectColumn(Column.getColumn(detailsTable, "DESCRIPTION"));
			// Joining on SID_STRING = RESOURCE_ID limits the groups to those named in this task's
			// results. A group with several result rows comes back several times, which the loop
			// below handles.
			accRes.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("ReqMonitorTaskACCResults"), new String[] { "SID_STRING" }, new String[] { "RESOURCE_ID" }, 2));
			accRes.addSortColumn(new SortColumn(Column.getColumn(detailsTable, "GROUP_NAME"), true));
			Criteria accCri = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
			// In a single-object revoke, only groups whose linked-attribute row has the group as
			// front link and this object as back link are kept, i.e. groups the object belongs to.
			// Bulk revoke lists every group in the results.
			if (!bulkRevoke) {
				accRes.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[] { "UNIQUE_ID" }, 
			new String[] { "FRONTLINK_OBJECT_ID" }, 2));
				accCri = accCri.and(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"), uniqId, 0));
			}    
			// The search text is wrapped in asterisks, so "fin" becomes "*fin*" and matches group
			// names containing it; empty text adds no name filter.
			if (!searchTxt.equals("")) {
				accCri = accCri.and(new Criteria(Column.getColumn(detailsTable, "GROUP_NAME"), "*"+ searchTxt + "*", 2));
			}
			    Long requestId=WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
				Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
				Boolean isMacroBasedTechnician= (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
				String macro = null;
				if (isMacroBasedTechnician) {
					macro= (String)macroHash.get("MACRO");
				}
				// The macro criteria are added only when the technician was assigned by a macro
				// and the macro reports object status for this request; otherwise every group
				// passing the earlier filters is returned.
				if (macro != null) {
					Boolean isObjectStatusAvailable=WFAssigneeMacroHandler.isObjectStatusAvailable(macro,requestId);
					if(isObjectStatusAvailable && isMacroBasedTechnician){
					   Criteria macroCrit=WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId,reqMonitorTaskId,loginId);
					   accCri=accCri.and(macroCrit);
					}
				} 
				accRes.setCriteria(accCri);
			    DataObject accRows = CommonUtil.getPersistence().get(accRes);
				Iterator resRows = accRows.getRows(detailsTable);
				ArrayList<String> groupSids=new ArrayList<String>();
				while (resRows.hasNext()) {
					Row row = (Row)resRows.next();
					// Skips a SID already emitted, so two result rows for the same group yield one
					// entry. Rows arrive sorted by group name.
					if(groupSids.contains(row.get("SID_STRING").toString())){
						continue;
					}
					Hashtable hash = new Hashtable();
					hash.put("GROUP_NAME", row.get("GROUP_NAME").toString());
					hash.put("SID_STRING", row.get("SID_STRING").toString());
					// A missing description is shown as "-".
					String memberOfDesc = (row.get("DESCRIPTION") != null ? (String)row.get("DESCRIPTION") : "-");
					hash.put("MEMBER_OF_DESCRIPTION", memberOfDesc);
					groupSids.add(row.get("SID_STRING").toString());
					tableData.add(hash);
				}
		} catch (Exception e) {	
			e.printStackTrace();
		}
		return tableData;
	}

	
	/**
	 * Produces one map per (member, group) pair, holding OBJECT_ID, the RESOURCE_ID and
	 * ENTITLEMENT_DETAILS JSON with MEMBER_OF and DOMAIN_NAME. If any chosen group is unauthorized
	 * for a non-admin creator, it records an error on the campaign object and returns an empty
	 * list. On other exceptions it logs and returns the rows built so far.
	 */
	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject,AdmpInput inputDetails) {
	     
	     ArrayList<HashMap<String, String>> selectedGUIDsList = new ArrayList<HashMap<String, String>>();
	     boolean isAllObjSelected = accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
	     String domainName = accObject.getDomainName();
	     Long loginId = accObject.getCreatedBy();
	     ArrayList<String> groupSids = new ArrayList<>();
	     // Group SIDs come from the multi-input option values; the resulting properties are keyed
	     // by group DN.
	     for (FcOption fcOption : inputDetails.getMultipleInput()) {
	        groupSids.add(fcOption.getValue());
	      }
	     Hashtable<String, Properties> groupProps = GroupHandler.getGroupPropsFromSid(groupSids);
	     
	     ArrayList<String> groupGuids = new ArrayList<>();
	     try {
	    	 logger.log(Level.INFO, "Group Members Sync Triggered for ACC Group Membership for campaign ID :" + accObject.getCampaignId() );
	    	 // Members are synced for the domain before they are read, so memberships reflect the
	    	 // directory at campaign time. This runs before any authorization check.
	    	 DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"GroupMember"});
	    	 logger.log(Level.INFO, "Group Members Sync Completed for ACC Group Membership for campaign ID :" + accObject.getCampaignId() );
	         Set<String> resMemberGuids = new HashSet<>(accObject.getSelectedGuids());
	         HashMap<String, HashMap<String, String>> memberGuids = new HashMap<>();
	         HashMap ouAndExcludeMap = new HashMap<>();
	         Hashtable includeExcludeGroupOUMap = new Hashtable();
	         Criteria ouCriteria = null;
	         // Members are read from the user table when the object type is user, otherwise from
	         // the group table.
	         String generalDetailsTable = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
	         // Only non-admin creators get an include/exclude map and a delegated OU map over all
	         // forest domains; for admin, ouCriteria stays null.
	         if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				ADMPAuthObject authObject = new ADMPAuthObject(loginId);
				includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName,ACCConstants.ACC_ACTION_ID, Boolean.valueOf(true), authObject);
			    ArrayList<String> trustedDomains = DomainHandler.getForestDomains(domainName);
			     for (Object domain : trustedDomains) {
			        HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction((String)domain, ACCConstants.ACC_ACTION_ID,authObject);
			        if (ouMap != null) {
			        	// A domain with an empty delegation map still gets an entry, its default
			        	// naming context with the value false.
			        	if (ouMap.isEmpty()) {
			        		ouMap.put(DomainUtil.getDefaultNamingContext((String)domain), false);
			        	}
			          ouAndExcludeMap.putAll(ouMap);
			          }
			      }
			    ouCriteria = OUUtil.getOUCriteriaForExludedOus(generalDetailsTable, ouAndExcludeMap, ACCConstants.ACC_ACTION_ID, true);
			  }
	         for(String groupDn : groupProps.keySet()){
	        	Properties props =groupProps.get(groupDn);
	        	// Groups from any other domain are skipped; the comparison ignores case.
	        	if(!accObject.getDomainName().equalsIgnoreCase(props.get("DOMAIN_NAME").toString())) {
	        		continue;
	        	}
	        	if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
	        		// One unauthorized group aborts the whole request, even when the other chosen
	        		// groups are authorized.
	        		boolean isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"),(ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMap, loginId, groupDn);
					if(isAuthorized == false) {
						accObject.updateErrorMsg(ACCConstants.EXCLUDED_GROUP_SPECIFIED);
						return new ArrayList<>();
					}
				}
	        	groupGuids.add((String)(props.get("OBJECT_GUID")));
	         }
	         // Returns member GUID mapped to a map whose keys become MEMBER_OF and whose values
	         // become RESOURCE_ID below.
	         memberGuids =GroupHandler.getGroupMembersGUID(groupGuids,domainName,generalDetailsTable,ouCriteria);
	         if (!isAllObjSelected) {
	           // retainAll on the key view removes entries from the map itself; for members
	           // {a,b,c} and selection {b,d}, only b remains.
	           memberGuids.keySet().retainAll(resMemberGuids);
	         }
	         // A member in two chosen groups yields two output rows.
	         for (Map.Entry<String, HashMap<String, String>> result : memberGuids.entrySet()) {
	           String selectedGuid = result.getKey();
	           for (Map.Entry<String, String> groupDetails : result.getValue().entrySet()) {
	             HashMap<String, String> selectedObjDetails = new HashMap<>();
	             selectedObjDetails.put("OBJECT_ID", selectedGuid);
	             JSONObject entitlementDetails = new JSONObject();
	             entitlementDetails.put("MEMBER_OF", groupDetails.getKey());
	             entitlementDetails.put("DOMAIN_NAME", accObject.getDomainName());
	             selectedObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
	             selectedObjDetails.put(ACCConstants.RESOURCE_ID, groupDetails.getValue());
	             selectedGUIDsList.add(selectedObjDetails);
	           } 
	         } 
	       } catch (Exception e) {
	         logger.log(Level.INFO, "Error Occur while fetching group membership for ACC");
	         e.printStackTrace();
	       } 
	     return selectedGUIDsList;
	   }


	/**
	 * Returns JSON keyed by object GUID; each value maps group SID to group name for groups the
	 * object belongs to that were inputs of this monitor task. Errors are printed and the map
	 * built so far is returned.
	 */
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId,
			                                   ArrayList<String> selectedEntitlementsOnly) {
		JSONObject membershipDetails = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
			
			 selectQuery
		        .addJoin(new Join("ADSMGroupGeneralDetails", "ADSMLinkedAttrMemberDetails", 
		        new String[] {"UNIQUE_ID"}, 
		        new String[] {"FRONTLINK_OBJECT_ID"}, 2));
		      // The caller's details table is joined under the alias CATEGORY_TABLE through the
		      // membership back link; its OBJECT_GUID becomes the output key.
		      selectQuery.addJoin(new Join(Table.getTable("ADSMLinkedAttrMemberDetails"), 
		        Table.getTable(detailsTable, "CATEGORY_TABLE"), 
		        new String[] {"BACKLINK_OBJECT_ID"}, 
		        new String[] {"UNIQUE_ID"}, 2));
		      // Group SIDs are matched to the task's multi-input SERVER_VALUE, then linked through
		      // input details to the monitor task id.
		      selectQuery
		        .addJoin(new Join(Table.getTable("ADSMGroupGeneralDetails"), 
		        Table.getTable("ReqMonitorTaskMultiInput"), 
		        new String[] {"SID_STRING"}, 
		        new String[] {"SERVER_VALUE"}, 2));
		      selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"), 
		        Table.getTable("ReqMonitorTaskInputDetails"), 
		        new String[] {"TASK_SINGLE_INPUT_ID"}, 
		        new String[] {"TASK_SINGLE_INPUT_ID"}, 2));
		      selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
		      selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
		      selectQuery.addSelectColumn(Column.getColumn("CATEGORY_TABLE", "OBJECT_GUID"));
		      Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId,
		        0);
		      cri = cri.and(new Criteria(Column.getColumn("CATEGORY_TABLE", "OBJECT_GUID"), uniqIds.toArray(), 8));
		      // An empty selectedEntitlementsOnly applies no SID filter, so all task groups count.
		      if (!selectedEntitlementsOnly.isEmpty()) {
		        cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"), selectedEntitlementsOnly
		              .toArray(), 8));
		      }
		      selectQuery.setCriteria(cri);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				String uniqId = dataSet.getAsString("OBJECT_GUID");
				
				// Rows accumulate per object: (g1,S1,Sales) and (g1,S2,HR) yield
				// {"g1":{"S1":"Sales","S2":"HR"}}; a repeated SID keeps the last name.
				JSONObject jsonObject = membershipDetails.optJSONObject(uniqId);
				
				if (jsonObject == null) {
					jsonObject = new JSONObject();
				}
				
				jsonObject.put(dataSet.getAsString("SID_STRING"), dataSet.getAsString("GROUP_NAME"));
				
				membershipDetails.put(uniqId, jsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return membershipDetails;
		} finally {
			// Runs on both the success and the error path, releasing the data set and the
			// connection.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return membershipDetails;
	}
}
