/*
 * Loads and caches the organizational unit attribute definitions. It also decides whether an OU
 * attribute ID is custom and whether a custom multivalue field applies to OU creation or
 * modification. getInstance lazily builds one shared handler, whose constructor fills the
 * inherited attributeDetailsMap and sets ADSMOUCustomDetails as the custom attribute table.
 * updateHandler replaces that shared handler so the next getInstance call returns freshly loaded
 * data.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents the Handler class for the OU Module. The Common logic
 * implemented in the super class {@link AddUserHandler}.
 * 
 */
public class OUUserHandler extends AddUserHandler {

	/**
	 * Cached instance, null until the first getInstance call and replaced by updateHandler.
	 */
	private static volatile OUUserHandler handler = null;

	/**
	 * get the object of this {@link OUUserHandler}.
	 * 
	 * @return OUUserHandler
	 */
	public static OUUserHandler getInstance() {
		if (handler == null) {
			synchronized (OUUserHandler.class) {
				// The constructor runs a database query, so this branch costs a load on first use.
				if (handler == null)
					handler = new OUUserHandler();
			}
		}
		return handler;
	}

	/**
	 * Constructor for this {@link OUUserHandler}.
	 */
	private OUUserHandler() {
		// The attribute list is read once here and reused until updateHandler creates a new
		// handler.
		this.attributeDetailsMap = this.getAttributeDetailsFromDB();
		this.customAttribTable = "ADSMOUCustomDetails";
	}

	/**
	 * get the Attribute details for the OU into an ArrayList
	 * 
	 * @return ArrayList
	 */
	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB() {
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try {
			// ATTRIB_ID >= 8000 and ATTRIB_ID < 8500 and AU_TABLE_NAME != null
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE,
					"ATTRIB_ID"), 8000, 4);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE,
					"ATTRIB_ID"), 8500, 7));
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE,
					"AU_TABLE_NAME"), null, 1));
			// Unlike the group handler, no sort column is set, so list order is whatever the
			// persistence layer returns.
			DataObject dataObject = CommonUtil.getPersistence().get(
					ATTRIB_TABLE, criteria);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while (iterator.hasNext()) {
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				// Only listed properties with non-null values go in, since Hashtable throws
				// NullPointerException on a null value.
				for (String string : UserMgmtUtil.attributeProp) {
					Object object = row.get(string);
					if (object != null) {
						attributesdetailsTable.put(string, object);
					}
				}
				arrayList.add(attributesdetailsTable);
			}
		} catch (Exception e) {
			// Errors are swallowed, and the list collected so far (possibly empty) is returned.
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * Function used to handle the OU module custom attribute.
	 * 
	 * @param Integer
	 *            attribId, String ldapName, String operation
	 * @return true if custom multi value attribute else return false
	 */
	@Override
	public boolean isCustomMultiValueAttribute(Integer attribId,
			String ldapName, String operation) {
		// Non-custom IDs return false without any database lookup.
		if (isCustomAttribute(attribId)) {
			try {
				// LDAP_NAME equals ldapName
				Criteria fieldCrit = new Criteria(Column.getColumn(
						"ADSMCustomFields", "LDAP_NAME"), ldapName,
						0);

				DataObject customObj = CommonUtil.getPersistence().get(
						"ADSMCustomFields", fieldCrit);
				if (customObj.isEmpty())
					return false;
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");

				String data_type = (String) rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String) rowTemp.get("MGMT_ACTIONS");

				if (!data_type.equalsIgnoreCase("MULTIVALUE"))
					return false;

				// The operation name ignores case, but ouCreation or ouModification must appear in
				// MGMT_ACTIONS with exact case as a substring.
				if (operation.equalsIgnoreCase("creation")
						&& mgmt_actions.contains("ouCreation"))
					return true;
				else if (operation.equalsIgnoreCase("modification")
						&& mgmt_actions.contains("ouModification"))
					return true;
				else
					return false;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a null DATA_TYPE or MGMT_ACTIONS, is reported as not
				// multivalue.
				return false;
			}

		} else
			return false;
	}

	/**
	 * @param attribId
	 * @return true if custom attribute else return false
	 */
	@Override
	public boolean isCustomAttribute(Integer attribId) {
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(
				"organizationalUnit");

		// The range is half-open: with a start of 8000 and a custom start of 8200, ID 8100 returns
		// false, while 8200 or 7999 returns true.
		if (attribId >= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange()) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Function used to update the handler
	 */
	@Override
	public void updateHandler() {
		synchronized (OUUserHandler.class) {
			// Builds a new handler that reloads attribute details; references obtained earlier
			// still point to the old instance.
			handler = new OUUserHandler();
		}
	}
}
