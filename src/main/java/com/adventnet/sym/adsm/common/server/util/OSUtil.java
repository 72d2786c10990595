package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the operating systems that the OS picker offers (ADSMOSConfiguration: OS_ID, OS_NAME as
 * "system:version", OS_TYPE "server" for server systems, null for the others) up to date with the
 * computers of a domain.
 */
public class OSUtil {

	private static Logger logger = Logger.getLogger(OSUtil.class.getName());
	private static final String OS_TABLE = "ADSMOSConfiguration";

	/** Adds the operating systems of the domain's computers that the table does not hold yet. */
	public static synchronized void updateOSTable(String domainName) {
		try {
			HashSet<String> known = new HashSet<String>();
			Iterator it = CommonUtil.getPersistence().get(OS_TABLE, (Criteria) null).getRows(OS_TABLE);
			while (it.hasNext()) {
				known.add(((String) ((Row) it.next()).get("OS_NAME")).toLowerCase());
			}
			DataObject computers = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0, false));
			DataObject added = CommonUtil.getPersistence().constructDataObject();
			it = computers.getRows("ADSMComputerGeneralDetails");
			while (it.hasNext()) {
				Row computer = (Row) it.next();
				String system = (String) computer.get("OPERATING_SYSTEM");
				if (system == null || system.trim().isEmpty()) {
					continue;
				}
				String version = (String) computer.get("OS_VERSION");
				String osName = version == null || version.trim().isEmpty() ? system.trim() : system.trim() + ":" + version.trim();
				if (known.add(osName.toLowerCase())) {
					Row row = new Row(OS_TABLE);
					row.set("OS_NAME", osName);
					row.set("OS_TYPE", system.toLowerCase().contains("server") ? "server" : null);
					added.addRow(row);
				}
			}
			if (!added.isEmpty()) {
				CommonUtil.getPersistence().add(added);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot update the operating systems of " + domainName, e);
		}
	}
}
