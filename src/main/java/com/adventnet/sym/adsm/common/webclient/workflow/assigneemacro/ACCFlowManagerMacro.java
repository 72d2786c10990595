/*
 * Copies one monitor task's per-object results into an in-memory macro data object and persists
 * it, then later turns that data into a filter telling which objects a given technician may see.
 * The macroConfDataObj field links the two steps. copyObjectDetails replaces it, and
 * getCriteriaForTechnician only reads it. So the copy must run first, and by then the rows must
 * carry LOGIN_ID and VALIDATION_STATUS values.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class ACCFlowManagerMacro extends ModifyObjectManagerMacro
{

	public ACCFlowManagerMacro(Long reqId, Long reqMonitorTaskId) {
		super(reqId, reqMonitorTaskId, WFAssigneeMacroHandler.OBJECT_MANAGER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<String> copyObjectDetails(){
		// The returned list is also the duplicate check. Results with object ids g1, g1, g2 add
		// two rows and return [g1, g2], and the UNIQUE_ID of the second g1 row is never recorded.
		ArrayList objectGuidList = new ArrayList();
		try{
			// A fresh data object replaces any earlier contents, so a repeat call starts from no
			// in-memory rows.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
			DataObject dataObj = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
			Row parenTableRow;
			for(Iterator it = dataObj.getRows(getParentTableName()); it.hasNext();){
				parenTableRow = (Row) it.next();
				String objectGuid = (String) parenTableRow.get(ACCConstants.OBJECT_ID);
				if(objectGuidList.contains(objectGuid)){
					continue;
				}
				Long uniqueId = (Long) parenTableRow.get("UNIQUE_ID");
				Row row = new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
				row.set("OBJECT_GUID", objectGuid);
				macroConfDataObj.addRow(row);
				objectGuidList.add(objectGuid);
			}
			CommonUtil.getPersistence().update(macroConfDataObj);
		}catch(Exception e){
			// On any failure the trace is printed and the list built so far is still returned,
			// even if the update never ran.
			e.printStackTrace();
		}
		return objectGuidList;
	}

	/**
	 * getCriteriaForTechnician.
	 * @param loginId
	 * @return if admin, returns null criteria.
	 * For other technicians, form criteria.
	 *
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Criteria getCriteriaForTechnician(Long loginId)
	{
		// Null is returned only for the admin; every other login always gets a non-null criteria.
		Criteria criteria = null;
		ArrayList idList = new ArrayList();
		ArrayList<String> guids = new ArrayList<String>();
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			return criteria; /* No criteria for Admins. */
		}
		try
		{
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0); //Filter based on Login Id
    		crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 1)); //Rows whose validation status is set
    		
			Row row;
     		Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while (it.hasNext())
			{
				row = (Row) it.next();
				String objectGuid = (String) row.get("OBJECT_GUID");
				Long resultId = (Long)row.get("REQ_MONITOR_TASK_RESULT_ID");
				if (!idList.contains(resultId))
				{
					idList.add(resultId);
					guids.add(objectGuid);
				}
			}
			// Rows with a status take priority, and the fallback runs only when that pass found
			// none. Example: login 5 with result 10 (g1, status set) and result 11 (g2, no status)
			// yields only g1.
			if (idList.size() == 0)
			{
				//No rows with a validation status for this login id,
				//so fall back to objects still awaiting validation.
				ArrayList<Object> yetToValidateObjects = getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
				it = macroConfDataObj.getRows(getTableName(), crit);
				while (it.hasNext())
				{
					row = (Row) it.next();
					String objectGuid = (String) row.get("OBJECT_GUID");
					Long resultId = (Long) row.get("REQ_MONITOR_TASK_RESULT_ID");
					// A row without a status counts only if its object is also in
					// getYetToValidateObjects, and each result id is taken once.
					if (!idList.contains(resultId) && (yetToValidateObjects.contains(objectGuid)))
					{
						guids.add(objectGuid);
						idList.add(resultId);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if (idList.size() > 0)
		{
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), guids.toArray(), 8);
		}
		else
		{
			// With nothing matched, a criteria on a null object id is returned instead of null, so
			// a technician with no assigned objects is not given the admin's unfiltered view.
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), null, 0);
		}
		return criteria;
	}
	
}
