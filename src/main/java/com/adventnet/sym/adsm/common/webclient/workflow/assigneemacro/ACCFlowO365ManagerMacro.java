/*
 * Copies one monitor task's per-object results into macro rows held in macroConfDataObj and
 * persists them, then builds each technician's visibility filter from those same rows.
 * copyObjectDetails must run before getCriteriaForTechnician, which only reads the in-memory
 * object and expects LOGIN_ID and VALIDATION_STATUS to be filled in by then.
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

public class ACCFlowO365ManagerMacro extends O365ManagerMacro
{

	public ACCFlowO365ManagerMacro(Long reqId, Long reqMonitorTaskId) {
		super(reqId, reqMonitorTaskId, WFAssigneeMacroHandler.OBJECT_MANAGER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<String> copyObjectDetails(){
		// Object ids already in this list are skipped. For results g1, g1, g2, two macro rows are
		// written and [g1, g2] is returned, and the UNIQUE_ID of the later g1 row is dropped.
		ArrayList objectGuidList = new ArrayList();
		try{
			// The data object is rebuilt on every call, so earlier in-memory rows are discarded.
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
			// Exceptions are only printed, and the caller receives whatever ids were collected,
			// whether or not they were saved.
			e.printStackTrace();
		}
		return objectGuidList;
	}

	/**
	 * getCriteriaForTechnician.
	 *
	 * @param loginId
	 * @return if admin, returns null criteria.
	 * For other technicians, form criteria.
	 *
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Criteria getCriteriaForTechnician(Long loginId)
	{
		// Only the admin gets null; all other logins end with a concrete criteria.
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
			// The first pass takes rows whose status is set. Only when it finds none are rows with
			// no status considered. Example: result 20 (g3, validated) and result 21 (g4, pending)
			// for the same login give a filter on g3 alone.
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
					// Pending rows must also name an object still listed by
					// getYetToValidateObjects, and idList keeps each result id to one entry.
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
			// An empty match produces a filter on a null object id rather than null, which keeps
			// non-admins from getting the unrestricted admin result.
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), null, 0);
		}
		return criteria;
	}
}
