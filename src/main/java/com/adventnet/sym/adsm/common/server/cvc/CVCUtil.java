/*
 * Remembers which stored file-server configuration (CVC data model) a report generation was
 * produced from, so the generated results can be traced back to the request task that ran it.
 */
package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CVCUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    public static void saveDataModelId(String sourceKey, Long loginId, Integer reportId, Long cvcDataId, Long generationId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("CVCDataModelMapping");
            row.set("SOURCE_KEY", sourceKey);
            row.set("LOGIN_ID", loginId);
            row.set("REPORT_ID", reportId);
            row.set("CVC_DATA_ID", cvcDataId);
            row.set("GENERATION_ID", generationId);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to store the data model of generation " + generationId, e);
        }
    }
}
