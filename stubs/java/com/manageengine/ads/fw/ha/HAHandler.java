/*
 * Stand-in for the vendor framework's high-availability handler: the HA pair of a product is a row
 * of table ADSHAConfiguration (PRODUCT_NAME, IS_ENABLED, MASTER_SERVER, PUBLIC_IP). Without a row
 * (as on this machine) HA is off and this server is the master.
 */
package com.manageengine.ads.fw.ha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HAHandler {

	private static final Logger LOGGER = Logger.getLogger(HAHandler.class.getName());
	private static final String TABLE = "ADSHAConfiguration";

	private static Row getConfiguration(String productName) {
		try {
			Criteria criteria = productName == null ? null : new Criteria(com.adventnet.ds.query.Column.getColumn(TABLE, "PRODUCT_NAME"), productName, 0);
			DataObject dataObject = DataAccess.get(TABLE, criteria);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the HA configuration", e);
			return null;
		}
	}

	public static boolean isHAEnabled() {
		Row row = getConfiguration(null);
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}

	public static boolean isMasterServer() {
		Row row = getConfiguration(null);
		if (row == null || row.get("MASTER_SERVER") == null) {
			return true;
		}
		try {
			return ((String) row.get("MASTER_SERVER")).equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read this host's name", e);
			return false;
		}
	}

	public static String getPublicIp(String productName) {
		Row row = getConfiguration(productName);
		return row == null ? null : (String) row.get("PUBLIC_IP");
	}
}
