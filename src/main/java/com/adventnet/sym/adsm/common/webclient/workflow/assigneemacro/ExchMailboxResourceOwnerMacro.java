/*
 * Assigns resources from a monitor task to their managers, keyed by the resources' distinguished
 * names. populate builds the macro rows once through getMailboxObjectManagerMapping, which joins
 * the task results to user and group details, keeps one row per resource in macroConfDataObj and
 * persists it. Later populate calls only clear the status column. getRejectedObjects reads the
 * rows marked false from that same in-memory object, and removeRejectedObjects deletes those
 * resources from the results and audits the rejection for each technician. getManagerVsGuid runs a
 * similar join but groups object GUIDs by manager DN.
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
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchMailboxResourceOwnerMacro extends ResourceOwnerMacro
{
	
	/**
	 * Only the two rejection methods log through this logger; the other methods print stack
	 * traces.
	 */
	private Logger logger = Logger.getLogger("WFLogger");
		
	public ExchMailboxResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId);
	}

	/**
	 * Returns the object Guid list against each manager DN.
	 * @return Map<String, List<String>> managerDNVsObjectGuidList
	 */
	@Override
	public Map<String, List<String>> getManagerVsGuid()
	{
		// Keys are manager DNs. A resource the task lists more than once adds its GUID more than
		// once.
		Map<String, List<String>> managerDnVsGuid=new Hashtable<String, List<String>>();
		SelectQuery query = null;
		Connection connection = null;
		DataSet dataSet = null;
        try{
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			query = new SelectQueryImpl(Table.getTable(getParentTableName()));
			query.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER_DN"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID","USER_OBJECT_GUID"));
			// Both joins match the result's RESOURCE_ID against DISTINGUISHED_NAME, so a row gets
			// user or group columns depending on which table holds that DN.
			query.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ADSMUserGeneralDetails"), new String[]{"RESOURCE_ID"},new String[]{"DISTINGUISHED_NAME"},1));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "MANAGED_BY_DN"));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID","GROUP_OBJECT_GUID"));
			query.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ADSMGroupGeneralDetails"), new String[]{"RESOURCE_ID"},new String[]{"DISTINGUISHED_NAME"},1));
			String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(getReqMonitorTaskId(), false);
			Criteria domainCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0);
			// A row qualifies when either its group side or its user side belongs to the task's
			// domain.
			domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			Criteria crit = new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"),getReqMonitorTaskId() , 0);
			crit = crit.and(domainCrit);
			query.setCriteria(crit);
			dataSet = relationalAPI.executeQuery(query,connection);
			String managerDN = null;
			while(dataSet.next()) {
				String objectGuid = (String) dataSet.getValue("USER_OBJECT_GUID");
				managerDN = (String) dataSet.getValue("MANAGER_DN");
				// User values win here; the group GUID and MANAGED_BY_DN are used only when the
				// row has no user GUID.
				if(objectGuid==null) {
					objectGuid = (String) dataSet.getValue("GROUP_OBJECT_GUID");
					managerDN = (String) dataSet.getValue("MANAGED_BY_DN");
				}
				// Blank managers and the "-" placeholder are skipped, so resources without a
				// manager never reach the map.
				if (StrUtil.isNotBlank(managerDN) && !managerDN.equals("-"))
				{
					managerDnVsGuid.computeIfAbsent(managerDN, k -> new ArrayList()).add(objectGuid);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Closing in finally releases the connection even when the query fails, and the map
			// built so far is still returned.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return managerDnVsGuid;
	}
	
	@Override
	public Hashtable<Long, ArrayList> getRejectedObjects()
    {
    	Hashtable<Long, ArrayList> loginVsObjectGuid = new Hashtable<Long, ArrayList>();
    	try
    	{
    		// Only rows explicitly set to false count. Rows whose status is still unset are not
    		// treated as rejected.
    		Criteria crit = new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), false, 0); //Resources that were rejected
    		ArrayList objectGuidList;
        	String objectGuid;
        	Long loginId;
    		Row row;
     		for(Iterator it = macroConfDataObj.getRows(getTableName(), crit); it.hasNext();)
    		{	    			
     			row = (Row) it.next();
     			// OBJECT_GUID here holds the resource's DN, because getMailboxObjectManagerMapping
     			// fills it from RESOURCE_ID.
     			objectGuid = (String) row.get("OBJECT_GUID");
     			loginId = (Long) row.get("LOGIN_ID");
     			if(loginId == null)
     			{
     				loginId = CommonUtil.ADMIN_LOGIN_ID;
     			}
     			// Example: rows (login 7, cn=a) and (login 7, cn=b) give {7 → [cn=a, cn=b]}.
     			objectGuidList = loginVsObjectGuid.get(loginId);
    			if(objectGuidList == null)
    			{
    				objectGuidList = new ArrayList();
    				loginVsObjectGuid.put(loginId, objectGuidList);
    			}
    			objectGuidList.add(objectGuid);
    		}
    	}catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception occur while getRejectedObjects in ExchMailboxResourceOwner : "+e.getMessage());
    	}
    	return loginVsObjectGuid;
    }

	@SuppressWarnings("unchecked")
	@Override
    public Boolean removeRejectedObjects()
    {
		try
		{
			Hashtable<Long, ArrayList> loginVsObjectDN = this.getRejectedObjects();
			Set<Long> loginList= loginVsObjectDN.keySet();
			Iterator<Long> itr;
			Criteria criteria;
			// Rejections from all technicians are merged so a single delete removes every rejected
			// resource of this task.
			ArrayList objectDNList = new ArrayList();
			for(Long loginId:loginList) {
				objectDNList.addAll(loginVsObjectDN.get(loginId));
			}
			criteria = new Criteria(Column.getColumn(getParentTableName(),ACCConstants.RESOURCE_ID), objectDNList.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId() , 0));
			// The delete runs before any auditing, so if a later audit call throws, the rows are
			// already gone and FALSE is returned.
			CommonUtil.getPersistence().delete(criteria);
			itr = loginList.iterator();
			ArrayList mailboxNameList;
			AdventNetResourceBundle rb;
			BusinessWorkflowRule businessWorkflowRule = this.getBusinessWorkflowRule();
			// The audit is recorded against the workflow element before the current status, as the
			// business workflow rule reports it.
			Integer wfStatus = businessWorkflowRule.getPrevWFElementId(this.getWfStatus());
			while(itr.hasNext() ) {
				Long loginId = itr.next();
				// Each technician's audit uses that login's own resource bundle for the reject
				// comment.
				rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				objectDNList = loginVsObjectDN.get(loginId);
				mailboxNameList = new ArrayList();
				for(int i=0;i<objectDNList.size();i++) {
					// Only the name part of each DN, from StrUtil.getNameFromDN, goes into the
					// audit entry.
					mailboxNameList.add(StrUtil.getNameFromDN((String) objectDNList.get(i)));
				}
				WFTaskAuditActivities.updateManagerAuditActivities(loginId, this.getReqMonitorTaskId(), wfStatus, mailboxNameList, rb.getString("admp.workflow.assignee_macro.reject_comment"), Boolean.TRUE);
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occur while removeRejectedObjects in ExchMailboxResourceOwner : "+e.getMessage());
			return Boolean.FALSE;
		}
    	return Boolean.TRUE;
    }
    
	/**
	 * Returns the technicians yet to validate, or the admin if there are none.
	 * Monitoring only the mailbox objects whose manager DNs are assigned
	 */
	@SuppressWarnings("unchecked")
	@Override
    public ArrayList populate()
    {
    	// The join and row creation run only on the first call. Later calls keep the stored rows
    	// and just reset their status column.
    	if(isDataPopulated()) {
    		clearStatusColumn();
    	}else {
    		Hashtable objectVsManagerDN = this.getMailboxObjectManagerMapping();
    		fillManagerDetails(objectVsManagerDN);
    		setIsDataPopulated(true);
    	}
		ArrayList yetToValidateTechnicians = this.getYetToValidateTechnicians();
		// When nobody is left to validate, the admin login is returned, so the result is never
		// empty.
		if (yetToValidateTechnicians.size() == 0) {
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
    }
	
	/**
	 * Get the manager DN of mailbox object. 
	 * Monitoring only the mailbox whose manager DNs are assigned.
	 * @return Hashtable mapping object DNs and Manager objectdn
	 * Ex: (o1 -> m1).. means 'm1' is the manager of object 'o1'.
	 */
	public Hashtable<Object, String> getMailboxObjectManagerMapping() {
		Hashtable sidVsManagerDN = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Same joins and domain filter as getManagerVsGuid, but without the GUID columns,
			// because rows here are keyed by RESOURCE_ID.
			SelectQuery query = new SelectQueryImpl(Table.getTable(getParentTableName()));
			query.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER_DN"));		// NO I18N
			query.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ADSMUserGeneralDetails"), new String[]{"RESOURCE_ID"},new String[]{"DISTINGUISHED_NAME"},1));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "MANAGED_BY_DN"));
			query.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ADSMGroupGeneralDetails"), new String[]{"RESOURCE_ID"},new String[]{"DISTINGUISHED_NAME"},1));
			Criteria crit = new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0);	// NO I18N
			String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(getReqMonitorTaskId(), false);
			Criteria domainCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0);	// NO I18N
			domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));	// NO I18N
			crit = crit.and(domainCrit);
			query.setCriteria(crit);

			// macroConfDataObj is replaced here, and getRejectedObjects later reads this same
			// object.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			String resourceId, managerDN;
			Row row;
			HashSet<String> resourceIdSet = new HashSet();
			while (dataSet.next()) {
				resourceId = (String) dataSet.getValue("RESOURCE_ID");		// NO I18N
				// Only the first joined row for a resource is used, so each DN gets one macro row
				// even when the joins return several.
				if(resourceIdSet.contains(resourceId)) {
					continue;
				}
				Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
				// Unlike getManagerVsGuid, the group's MANAGED_BY_DN takes precedence and the
				// user's MANAGER_DN is the fallback.
				managerDN = (String) dataSet.getValue("MANAGED_BY_DN");
				if(managerDN==null) {
					managerDN = (String) dataSet.getValue("MANAGER_DN");
				}
				row = new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
				row.set("OBJECT_GUID", resourceId);
				macroConfDataObj.addRow(row);
				// Every resource gets a macro row, but only those with a real manager enter the
				// map. Example: R1 returned twice with manager m1 and R2 with "-" give two rows
				// and {R1 → m1}.
				if ((managerDN != null) && !managerDN.equals("-")){	// NO I18N
					sidVsManagerDN.put(resourceId, managerDN);	// Ex: (o1 -> m1).. means 'm1' is the manager of 'o1'.
				}
				resourceIdSet.add(resourceId);
			}
			// A failure earlier in the loop skips this update and returns the partial mapping
			// built so far.
			CommonUtil.getPersistence().update(macroConfDataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return sidVsManagerDN;
	}
}
