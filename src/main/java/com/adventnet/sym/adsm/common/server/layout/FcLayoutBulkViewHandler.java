package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads of the bulk staging data of one object, and of the conf files beside it.
 */
public class FcLayoutBulkViewHandler {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The IAM applications chosen for the staged object (FcBulkUserSelectedIamAppVals); Active
	 * Directory alone when none were chosen.
	 */
	public static ArrayList<Integer> getSelectedIamAppIdForObjectIndexId(Long objectIndexId) {
		ArrayList<Integer> appIds = new ArrayList<Integer>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSelectedIamAppVals", new Criteria(Column.getColumn("FcBulkUserSelectedIamAppVals", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("FcBulkUserSelectedIamAppVals");
			while (it.hasNext()) {
				Integer appId = ((Number) ((Row) it.next()).get("IAMAPP_ID")).intValue();
				if (!appIds.contains(appId)) {
					appIds.add(appId);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "IAM applications of object " + objectIndexId + " not read", e);
		}
		if (appIds.isEmpty()) {
			appIds.add(FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
		}
		return appIds;
	}

	/**
	 * The key=value lines of a file in the server home's conf folder; empty when there is no
	 * such file.
	 */
	public static Hashtable<String, String> readFromFile(String fileName) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		File file = new File(System.getProperty("server.home", System.getProperty("app.home", ".")), "conf" + File.separator + fileName);
		if (!file.exists()) {
			return values;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, file + " not read", e);
		}
		for (String key : props.stringPropertyNames()) {
			values.put(key, props.getProperty(key));
		}
		return values;
	}
}
