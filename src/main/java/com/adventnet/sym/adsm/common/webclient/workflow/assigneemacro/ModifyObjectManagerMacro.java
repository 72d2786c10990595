/*
 * Assigns each directory object of a task to its manager: the object's macro row gets the login
 * of the user its ADSMUserGeneralDetails.MANAGER_DN names.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public abstract class ModifyObjectManagerMacro extends WFAbstractMacro {

    public ModifyObjectManagerMacro(Long requestId, Long reqMonitorTaskId, String macroName, String tableName, String parentTableName) {
        super(requestId, reqMonitorTaskId, macroName, tableName, parentTableName);
    }

    @Override
    public ArrayList populate() {
        // When the macro rows are already marked populated, only their status column is cleared,
        // so the manager lookup below runs only while the data is not yet populated.
        if (isDataPopulated()) {
            clearStatusColumn();
        } else {
            ArrayList<String> objects = copyObjectDetails();
            Hashtable objectVsManager = new Hashtable();
            try {
                if (!objects.isEmpty()) {
                    // One query reads the general details of all copied object GUIDs together; an
                    // empty list skips the query, and an empty map still goes to
                    // fillManagerDetails.
                    DataObject users = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objects.toArray(), 8));
                    Iterator it = users.getRows("ADSMUserGeneralDetails");
                    while (it.hasNext()) {
                        Row user = (Row) it.next();
                        String managerDN = (String) user.get("MANAGER_DN");
                        // A blank manager DN or the placeholder "-" gives the object no entry, so
                        // no manager login is found for it here.
                        if (managerDN != null && !managerDN.isEmpty() && !managerDN.equals("-")) {
                            objectVsManager.put(user.get("OBJECT_GUID"), managerDN);
                        }
                    }
                }
            } catch (Exception e) {
                // A failed read is only logged: fillManagerDetails still runs with the managers
                // collected so far, and the data is still marked populated.
                logger.log(Level.WARNING, "Unable to read the managers of task " + getReqMonitorTaskId(), e);
            }
            fillManagerDetails(objectVsManager);
            setIsDataPopulated(true);
        }
        ArrayList technicians = getYetToValidateTechnicians();
        // With no technician left, the admin login is added so the returned list is not empty.
        if (technicians.isEmpty()) {
            technicians.add(CommonUtil.ADMIN_LOGIN_ID);
        }
        return technicians;
    }
}
