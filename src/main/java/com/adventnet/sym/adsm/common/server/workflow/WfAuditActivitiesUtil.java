/*
 * Audits the attributes a request sets on an object it creates or modifies, one WFTaskAudit row
 * per attribute, so the request shows who asked for which value.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WfAuditActivitiesUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Microsoft 365 attributes a request records for its objects; the directory sync leaves them
     * out of what it reads back from Active Directory.
     */
    public static final List<String> M365_AUDIT_NAMES = Arrays.asList("m365License", "m365Groups", "m365Roles", "m365AccountName", "m365UsageLocation");

    public static void audit(long requestId, long reqMonitorTaskId, long loginId, Integer boardId, Properties auditProps, long objectIndexId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (Map.Entry<Object, Object> entry : auditProps.entrySet()) {
                Row row = new Row("WFTaskAudit");
                row.set("REQUEST_ID", requestId);
                row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                row.set("LOGIN_ID", loginId);
                row.set("WORKFLOW_STATUS", boardId);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("ATTRIBUTE_NAME", String.valueOf(entry.getKey()));
                row.set("ATTRIBUTE_VALUE", String.valueOf(entry.getValue()));
                row.set("AUDIT_TIME", System.currentTimeMillis());
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to audit the attributes of object " + objectIndexId, e);
        }
    }
}
