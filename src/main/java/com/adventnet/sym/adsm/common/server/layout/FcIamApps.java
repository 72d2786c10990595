/*
 * Loads the IAM applications of one template category from its FcIamApps rows, keyed by
 * application id in row order, and makes sure Active Directory is always among them. getIamApp
 * never returns null, so callers can ask for any id and check only whether the application has a
 * listener. A failed read is logged and leaves just the Active Directory entry.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The IAM applications of a template category, from the FcIamApps rows of the category.
 */
public class FcIamApps {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private LinkedHashMap<Integer, FcIamApp> iamApps = new LinkedHashMap<Integer, FcIamApp>();

	public FcIamApps(Long templateCategoryId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcIamApps", new Criteria(Column.getColumn("FcIamApps", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("FcIamApps");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Integer id = ((Number) row.get("IAMAPP_ID")).intValue();
				iamApps.put(id, new FcIamApp(id, (String) row.get("IAMAPP_NAME"), (String) row.get("LISTENER_CLASS")));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "IAM applications of category " + templateCategoryId + " not read", e);
		}
		// This runs after the catch as well, so even when the read fails the list holds Active
		// Directory, with no listener class.
		if (!iamApps.containsKey(FcLayoutConstants.ACTIVE_DIRECTORY_APPID)) {
			iamApps.put(FcLayoutConstants.ACTIVE_DIRECTORY_APPID, new FcIamApp(FcLayoutConstants.ACTIVE_DIRECTORY_APPID, "Active Directory", null));
		}
	}

	/**
	 * The application of the id; an unknown id gets an application without listener.
	 */
	public FcIamApp getIamApp(Integer iamAppId) {
		FcIamApp iamApp = iamApps.get(iamAppId);
		// An unknown id gets a placeholder with an empty name and no listener class, whose
		// getIMgmtListener returns null.
		return iamApp != null ? iamApp : new FcIamApp(iamAppId, "", null);
	}

	public ArrayList<FcIamApp> getIamAppList() {
		// The list is a new one, so adding or removing elements leaves this category's
		// applications unchanged.
		return new ArrayList<FcIamApp>(iamApps.values());
	}
}
