package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The permissions and "applies to" choices that the permission screens offer for an object type
 * ("folder", "mailBox"), as the tables of UserPermissionsUtil hold them.
 */
public class UserPermissionsHandler {

	private static Logger logger = Logger.getLogger(UserPermissionsHandler.class.getName());

	private static volatile UserPermissionsHandler instance = null;

	private UserPermissionsHandler() {
	}

	public static UserPermissionsHandler getInstance() {
		if (instance == null) {
			synchronized (UserPermissionsHandler.class) {
				if (instance == null) {
					instance = new UserPermissionsHandler();
				}
			}
		}
		return instance;
	}

	/** Access mask to the resource key of its name, for the object type. */
	public Hashtable<Long, String> getAccessMaskMap(String objectType) {
		return getMap(UserPermissionsUtil.ACCESS_MASK_TABLE, objectType, UserPermissionsUtil.ACCESS_MASK, UserPermissionsUtil.ACCESS_MASK_STRING);
	}

	/** Inherit flag to the resource key of what it applies to, for the object type. */
	public Hashtable<Long, String> getInheritFlagMap(String objectType) {
		return getMap(UserPermissionsUtil.INHERIT_FLAG_TABLE, objectType, UserPermissionsUtil.INHERIT_TYPE_FLAG, UserPermissionsUtil.APPLIES_TO_STRING);
	}

	private Hashtable<Long, String> getMap(String table, String objectType, String keyColumn, String nameColumn) {
		Hashtable<Long, String> map = new Hashtable<Long, String>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, UserPermissionsUtil.OBJECT_TYPE), objectType, QueryConstants.EQUAL));
			Iterator rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				map.put((Long) row.get(keyColumn), (String) row.get(nameColumn));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read " + table + " of " + objectType, e);
		}
		return map;
	}
}
