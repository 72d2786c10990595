package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit of the data that leaves or enters the product through exports and imports
 * (ADSMDataImportExportAudit): who, from where, which report, the file and how many rows.
 */
public class DataImportExportAudit {

	private static Logger logger = Logger.getLogger(DataImportExportAudit.class.getName());

	/**
	 * Records one export (isImport false) or import. module and reportName are resource keys;
	 * "-" stands for a value that does not apply.
	 */
	public static void auditDataFlow(long time, Long loginId, String userName, String clientIp, String module, String reportName, Integer reportId, String domainName, Boolean isImport, String fileName, String fileFormat, String description, long rowCount) {
		try {
			Row row = new Row("ADSMDataImportExportAudit");
			row.set("AUDIT_TIME", time);
			row.set("LOGIN_ID", loginId);
			row.set("USER_NAME", userName);
			row.set("CLIENT_IP", clientIp);
			row.set("MODULE", module);
			row.set("REPORT_NAME", reportName);
			row.set("REPORT_ID", reportId);
			row.set("DOMAIN_NAME", domainName);
			row.set("IS_IMPORT", isImport);
			row.set("FILE_NAME", fileName);
			row.set("FILE_FORMAT", fileFormat);
			row.set("DESCRIPTION", description);
			row.set("ROW_COUNT", rowCount);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit the export of " + reportName + " by " + userName, e);
		}
	}
}
