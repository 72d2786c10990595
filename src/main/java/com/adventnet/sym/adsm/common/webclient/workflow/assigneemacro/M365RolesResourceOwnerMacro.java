/*
 * Resource owner macro for Microsoft 365 roles that stores no objects and always routes approval
 * to the admin login. Its populate only sets the populated flag or clears status. The technician,
 * rejection and status hooks return fixed null or true values.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class M365RolesResourceOwnerMacro extends WFAbstractMacro{

    public M365RolesResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		// Registers itself as the resource owner macro, with ReqMonitorTaskACCResults as the
		// parent table.
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, "ReqMonitorTaskACCResults");

	}

	/**
	 * On a first or a repeat call alike, the result is a new list holding only
	 * CommonUtil.ADMIN_LOGIN_ID.
	 */
	public ArrayList populate() {
		if(isDataPopulated()) {
			clearStatusColumn();
		} else {
			setIsDataPopulated(true);
		}
		
		ArrayList yetToValidateTechnicians = new ArrayList();
		yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		return yetToValidateTechnicians;
	}

	@Override
	public String getObjectColumn() {
		return "OBJECT_GUID";
	}

	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		return null;
	}

	public Hashtable getObjectsForTechnician(Long loginId) {
		return null;
	}

	/**
	 * Reports success without removing anything, since this macro keeps no objects.
	 */
	public Boolean removeRejectedObjects() {
		return true;
	}

	public Hashtable<Long, ArrayList> getRejectedObjects() {
		return null;
	}

	public Boolean isObjectStatusAvailable() {
		return null;
	}

	public Boolean isInputStatusAvailable() {
		return null;
	}
}
