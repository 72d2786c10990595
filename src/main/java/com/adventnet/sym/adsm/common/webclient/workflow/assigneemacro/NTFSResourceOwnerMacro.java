/*
 * Assigns validation of NTFS folder results to each folder's owner for one request monitor task.
 * The first populate call reads the task's parent result rows, takes the owner login id from each
 * row's entitlement JSON, and adds one mapping row per distinct folder path to the shared
 * macroConfDataObj, which is then persisted. The per-technician criteria, object counts and
 * rejection handling all read those mapping rows. A rejected folder has its parent result rows and
 * matching multi-input rows deleted, and the rejection is audited for its owner.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NTFSResourceOwnerMacro extends WFAbstractMacro
{
	private Logger logger = Logger.getLogger("WFLogger");
	
	public NTFSResourceOwnerMacro(Long requestId, Long reqMonitorTaskId)
	{
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");
	}

	/**
	 * Mapping rows are built only once per instance. Later calls call clearStatusColumn instead,
	 * so the folders are not added a second time.
	 */
	public ArrayList populate() 
	{
		if(isDataPopulated())
		{
			clearStatusColumn();
		}
		else
		{
			fillNTFSOwnerDetails();
			setIsDataPopulated(true);
		}
		ArrayList yetToValidateTechnicians = getYetToValidateTechnicians();
		// With no technician left to validate, the admin login id is returned, so the caller never
		// gets an empty list.
		if(yetToValidateTechnicians.size() == 0)
		{
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}

	@Override
	public String getObjectColumn() 
	{
		// In the mapping rows this column holds the folder path copied from the parent
		// RESOURCE_ID, not a directory GUID.
		return "OBJECT_GUID";
	}

	/**
	 * Collects the folder paths mapped to this login for the current task and returns an array
	 * criteria on the parent table's RESOURCE_ID column matching any of them. It returns null if
	 * the query fails.
	 */
	@Override
	public Criteria getCriteriaForTechnician(Long loginId) 
	{
		Criteria macroCrit = null;
		try
		{
			ArrayList<String> resourceIds = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getTableName()));
			Criteria criteria = new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0);
			criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "OBJECT_GUID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);	
			Iterator<Row> iterator = dataObject.getRows(getTableName());
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				resourceIds.add((String)row.get("OBJECT_GUID"));
			}
			// With no mapped rows, the array is empty and the criteria is built over zero paths.
			macroCrit = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID), resourceIds.toArray(), 8);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occur while getCriteriaForTechnician in NTFSResourceOwner : " + e.getMessage());
		}
		return macroCrit;
	}

	/**
	 * Maps folder path to its validated count for one technician, taking the counts from
	 * getValidatedCountHash. The admin login gets the whole hash unfiltered.
	 */
	public Hashtable getObjectsForTechnician(Long loginId) 
	{
		Hashtable validatedCountHash = getValidatedCountHash();
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			return validatedCountHash;
		}
		Hashtable guidVsCount = new Hashtable<>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"), loginId, 0);
			// Comparator 1 against null selects this login's rows whose VALIDATION_STATUS is
			// already set.
			crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"), null, 1));
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				String objectGuid = (String)row.get("OBJECT_GUID");
				guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
			}
			// Nothing validated yet: fall back to this technician's pending objects
			if(guidVsCount.size() == 0)
			{
				ArrayList<Object> guidList = getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"), loginId, 0);
				// The fallback uses comparator 0 against null, so only rows still unset are taken.
				// Each is kept only if getYetToValidateObjects still lists its path.
				crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"), null, 0));
				it = macroConfDataObj.getRows(getTableName(), crit);
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					String objectGuid = (String)row.get("OBJECT_GUID");
					if(guidList.contains(objectGuid))
					{
						guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occur while getObjectsForTechnician in NTFSResourceOwner : " + e.getMessage());
		}
		return guidVsCount;
	}

	/**
	 * Returns false when any step throws. Logins processed before the failure have already had
	 * their rows deleted.
	 */
	public Boolean removeRejectedObjects() 
	{
		boolean isSuccess = true;
		try
		{
			Hashtable<Long, ArrayList> rejectedHash = getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			ArrayList allUniqIds = new ArrayList<>();
			for(Long key : keys)
			{
				allUniqIds.addAll(rejectedHash.get(key));
			}
			Iterator<Long> itr = keys.iterator();
			String comments = "admp.workflow.assignee_macro.reject_comment";
			BusinessWorkflowRule businessWorkflowRule = getBusinessWorkflowRule();
			// The audit entry is recorded against the workflow element before the current status,
			// not the current one.
			Integer wfStatus  = businessWorkflowRule.getPrevWFElementId(getWfStatus());
			while(itr.hasNext())
			{
				Long loginId = itr.next();
				// The reject comment is a resource key, resolved in each owner's own bundle.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList uniqueIdList = rejectedHash.get(loginId);
				// Drops this owner's rejected folders from the parent result table, limited to the
				// current task.
				Criteria criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID), uniqueIdList.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
				CommonUtil.getPersistence().delete(criteria);
				DeleteQuery deleteQuery = new DeleteQueryImpl("ReqMonitorTaskMultiInput");
				// The join on TASK_SINGLE_INPUT_ID ties each multi-input value to its input
				// details row, so only inputs of this task whose SERVER_VALUE is a rejected path
				// are removed.
				deleteQuery.addJoin(new Join("ReqMonitorTaskMultiInput", "ReqMonitorTaskInputDetails", new String[] {"TASK_SINGLE_INPUT_ID"}, new String[] {"TASK_SINGLE_INPUT_ID"}, 2));
				criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"), uniqueIdList.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
				deleteQuery.setCriteria(criteria);
				CommonUtil.getPersistence().delete(deleteQuery);
				WFTaskAuditActivities.updateManagerAuditActivities(loginId, getReqMonitorTaskId(), wfStatus, uniqueIdList, rb.getString(comments), Boolean.TRUE);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occur while removeRejectedObjects in NTFSResourceOwner : " + e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Groups rejected folder paths by the login that rejected them. For example, rows (A, 5), (B,
	 * 5) and (C, 7), all with VALIDATION_STATUS false, give {5=[A, B], 7=[C]}. Rows whose status
	 * is null or true are ignored.
	 */
	public Hashtable<Long, ArrayList> getRejectedObjects() 
	{
		Hashtable<Long, ArrayList> rejectedHash = new Hashtable<>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), false, 0);
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				String guid = (String)row.get("OBJECT_GUID");
				Long loginId = (Long)row.get("LOGIN_ID");
				if(loginId == null)
				{
					loginId = CommonUtil.ADMIN_LOGIN_ID;
				}
				ArrayList guidList = rejectedHash.get(loginId);
				if(guidList == null)
				{
					guidList = new ArrayList();
					rejectedHash.put(loginId, guidList);
				}
				guidList.add(guid);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occur while getRejectedObjects in NTFSResourceOwner : " + e.getMessage());
		}
		return rejectedHash;
	}

	/**
	 * Status is kept per object, so callers read VALIDATION_STATUS on the mapping rows rather than
	 * an input status.
	 */
	public Boolean isObjectStatusAvailable() 
	{
		return true;
	}

	public Boolean isInputStatusAvailable() 
	{
		return false;
	}
	
	/**
	 * Reads every parent result row of the task together with its entitlement JSON. All new rows
	 * are added to macroConfDataObj and persisted in one add call at the end.
	 */
	private void fillNTFSOwnerDetails()
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.ENTITLEMENT_DETAILS));
			selectQuery.setCriteria(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);	
			Iterator<Row> iterator = dataObject.getRows(getParentTableName());
			ArrayList<String> resources = new ArrayList<>();
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				// The JSON is parsed before the duplicate check, so a malformed entry on a
				// repeated path still throws.
				JSONObject entitlementDetails = new JSONObject(row.get(ACCConstants.ENTITLEMENT_DETAILS).toString());
				String folderPath = (String)row.get(ACCConstants.RESOURCE_ID);
				String guid = null;
				Long resOwnerLoginId = null;
				// Only the first result row seen for a folder path is mapped. Its UNIQUE_ID
				// becomes REQ_MONITOR_TASK_RESULT_ID, and later rows with the same path are
				// skipped.
				if(resources.contains(folderPath))
				{
					continue;
				}
				// A folder without an owner still gets a mapping row, with null MANAGER_GUID and
				// LOGIN_ID.
				if(entitlementDetails.isNull("NTFSOwner"))
				{
					logger.log(Level.INFO, "No Owner available for the following NTFS Folder : "+folderPath);
				}
				else
				{
					resOwnerLoginId = entitlementDetails.getLong("NTFSOwner");
					guid = HelpdeskUtil.getGuidForTechnician(resOwnerLoginId);
				}
				resources.add(folderPath);
				Row ownerMappingTable = new Row(getTableName()); 
				ownerMappingTable.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID", row.get("UNIQUE_ID"));
				ownerMappingTable.set("OBJECT_GUID", folderPath);
				ownerMappingTable.set("MANAGER_GUID", guid);
				ownerMappingTable.set("LOGIN_ID", resOwnerLoginId);
				macroConfDataObj.addRow(ownerMappingTable);
			}
			CommonUtil.getPersistence().add(macroConfDataObj);
		}
		catch(Exception e)
		{
			// Failures are only printed. populate still marks the data as populated afterwards, so
			// the fill is not retried on the next call.
			e.printStackTrace();
		}
	}
}
