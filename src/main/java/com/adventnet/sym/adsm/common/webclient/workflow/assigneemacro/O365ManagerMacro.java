/*
 * Assigns each Microsoft 365 user of a task to its manager: the manager named by O365Users.MANAGER
 * is followed to its directory account, whose login gets the user's macro row.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public abstract class O365ManagerMacro extends WFAbstractMacro {

    public O365ManagerMacro(Long requestId, Long reqMonitorTaskId, String macroName, String tableName, String parentTableName) {
        super(requestId, reqMonitorTaskId, macroName, tableName, parentTableName);
    }

    @Override
    public ArrayList populate() {
        // As in the other manager macros, a repeat call after population only clears the status
        // column instead of resolving managers again.
        if (isDataPopulated()) {
            clearStatusColumn();
        } else {
            ArrayList<String> objects = copyObjectDetails();
            Hashtable<Object, ArrayList<HashMap<String, String>>> objectVsManagers = new Hashtable<Object, ArrayList<HashMap<String, String>>>();
            try {
                if (!objects.isEmpty()) {
                    // The task's domain is read once before the loop and is used to resolve every
                    // manager to a directory account.
                    String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(getReqMonitorTaskId());
                    DataObject users = CommonUtil.getPersistence().get("O365Users", new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objects.toArray(), 8));
                    Iterator it = users.getRows("O365Users");
                    while (it.hasNext()) {
                        Row user = (Row) it.next();
                        String manager = (String) user.get("MANAGER");
                        if (manager != null && !manager.isEmpty()) {
                            // The MANAGER value goes in as a one-element array to the lookup also
                            // used for group managed-by values. The immutable ids it yields are
                            // turned into user details in the task's domain, so one user can map
                            // to several detail maps.
                            ArrayList<String> immutableIds = WFAssigneeMacroUtil.getImmutableIdsFromGroupManagedById(new String[]{manager});
                            // A manager with no matching immutable id adds no entry, so that user
                            // gets no manager login from this lookup.
                            if (!immutableIds.isEmpty()) {
                                objectVsManagers.put(user.get("OBJECT_ID"), WFAssigneeMacroUtil.getUserDetailsForImmutableIds(immutableIds, domainName));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure is only logged; the managers gathered before it are still filled in,
                // and the data is marked populated.
                logger.log(Level.WARNING, "Unable to read the managers of task " + getReqMonitorTaskId(), e);
            }
            fillMultiManagersDetails(objectVsManagers, true);
            setIsDataPopulated(true);
        }
        ArrayList technicians = getYetToValidateTechnicians();
        // The admin login is added when no technician remains, so the list returned to the caller
        // is not empty.
        if (technicians.isEmpty()) {
            technicians.add(CommonUtil.ADMIN_LOGIN_ID);
        }
        return technicians;
    }
}
