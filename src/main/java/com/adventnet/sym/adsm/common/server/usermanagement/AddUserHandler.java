package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The attributes of the objects that management creates and modifies, and the lists of objects a
 * bulk task (a CSV file, a request) brings in to be created or modified.
 * <ul>
 * <li>Attributes: the rows of ATTRIB_TABLE of the object class that have an AU_TABLE_NAME (the
 * table a list keeps the attribute's values in, in the column ATTRIB_COLUMN_NAME), read once into
 * attributeDetailsMap. This class serves user objects; the subclasses serve the other classes with
 * their own attributes and custom attribute table.</li>
 * <li>Lists: a list (USER_CREATION_TABLE: USER_CREATION_ID, its name, domain, container, template
 * and technician) holds its objects in USER_ATTRIBUTE_TABLE, a row an object (USER_INDEX) with its
 * single values and its status (CREATION_STATUS, CREATION_MESSAGE, PASSWORD); a multi-valued
 * attribute keeps a row a value in its AU table, and custom attributes (CUSTOM_ATTRIBUTE_TABLE)
 * a row a name and value.</li>
 * </ul>
 */
public class AddUserHandler {

	private static Logger logger = Logger.getLogger(AddUserHandler.class.getName());

	public static final String ATTRIB_TABLE = "ADSMAttributeDetails";
	public static final String USER_CREATION_TABLE = "ADSMAUUserCreation";
	public static final String USER_ATTRIBUTE_TABLE = "ADSMAUNamingAttributes";
	public static final String CUSTOM_ATTRIBUTE_TABLE = "ADSMAUCustomAttributes";
	public static final String USER_CREATION_ID = "USER_CREATION_ID";

	/** The attribute rows of the handler's object class, each as a Hashtable of its non-null columns. */
	protected ArrayList<Hashtable> attributeDetailsMap = new ArrayList<Hashtable>();
	/** The table that keeps the custom attributes of the handler's objects. */
	protected String customAttribTable = "ADSMUserCustomDetails";

	private static volatile AddUserHandler handler = null;

	protected AddUserHandler() {
	}

	public static AddUserHandler getInstance() {
		if (handler == null) {
			synchronized (AddUserHandler.class) {
				if (handler == null) {
					AddUserHandler userHandler = new AddUserHandler();
					userHandler.attributeDetailsMap = userHandler.getAttributeDetailsFromDB();
					handler = userHandler;
				}
			}
		}
		return handler;
	}

	/** Builds the shared handler anew, so that it reads the attributes again. */
	public void updateHandler() {
		synchronized (AddUserHandler.class) {
			handler = null;
		}
		getInstance();
	}

	public String getCustomAttribTable() {
		return customAttribTable;
	}

	// ---------------------------------------------------------------- attributes

	/**
	 * The user attributes (ATTRIB_ID from 1000 below 2000) that a list can hold, by ATTRIB_ID: those
	 * whose AU_TABLE_NAME names their table, and those that USER_ATTRIBUTE_TABLE has a column for.
	 */
	public ArrayList<Hashtable> getAttributeDetailsFromDB() {
		ArrayList<Hashtable> attributes = new ArrayList<Hashtable>();
		try {
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(1000), QueryConstants.GREATER_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(2000), QueryConstants.LESS_THAN));
			SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			query.addSelectColumn(Column.getColumn(ATTRIB_TABLE, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));
			TableDefinition userTable = MetaDataUtil.getTableDefinitionByName(USER_ATTRIBUTE_TABLE);
			Iterator rows = CommonUtil.getPersistence().get(query).getRows(ATTRIB_TABLE);
			while (rows.hasNext()) {
				Hashtable attribute = toHashtable((Row) rows.next());
				Object column = attribute.get("ATTRIB_COLUMN_NAME");
				if (attribute.get("AU_TABLE_NAME") == null && column != null && userTable != null && userTable.hasColumn(column.toString())) {
					attribute.put("AU_TABLE_NAME", USER_ATTRIBUTE_TABLE);
				}
				if (attribute.get("AU_TABLE_NAME") != null) {
					attributes.add(attribute);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the user attributes", e);
		}
		return attributes;
	}

	private static Hashtable toHashtable(Row row) {
		Hashtable details = new Hashtable();
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			if (value != null) {
				details.put(column, value);
			}
		}
		return details;
	}

	/**
	 * A copy of the first attribute whose value in the column (ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME,
	 * ...) equals value, letter case ignored; an empty Hashtable when none does.
	 */
	public Hashtable getAttributeDetailsFromMap(String columnName, Object value) {
		if (value != null) {
			String text = value.toString();
			for (Hashtable details : attributeDetailsMap) {
				Object stored = details.get(columnName);
				if (stored != null && text.equalsIgnoreCase(stored.toString())) {
					return (Hashtable) details.clone();
				}
			}
		}
		return new Hashtable();
	}

	/** As getAttributeDetailsFromMap. */
	public Hashtable getAttributeDetails(String columnName, Object value) {
		return getAttributeDetailsFromMap(columnName, value);
	}

	/** The attributes whose ATTRIB_COLUMN_NAME is one of the names, in their order. */
	public ArrayList<Hashtable> getAttributeTableMap(String[] columnNames) {
		return getAttributeTableMap(columnNames, Boolean.FALSE);
	}

	/** The attributes named (by ATTRIB_LDAP_NAME when isLdapName, else by ATTRIB_COLUMN_NAME), in their order. */
	public ArrayList<Hashtable> getAttributeTableMap(String[] names, Boolean isLdapName) {
		ArrayList<Hashtable> attributes = new ArrayList<Hashtable>();
		String column = Boolean.TRUE.equals(isLdapName) ? "ATTRIB_LDAP_NAME" : "ATTRIB_COLUMN_NAME";
		if (names != null) {
			for (String name : names) {
				Hashtable details = getAttributeDetailsFromMap(column, name);
				if (!details.isEmpty()) {
					attributes.add(details);
				}
			}
		}
		return attributes;
	}

	/** The attributes whose ATTRIB_ID is one of the ids, in their order. */
	public ArrayList<Hashtable> getAttributeTableMap(int[] attribIds) {
		ArrayList<Hashtable> attributes = new ArrayList<Hashtable>();
		if (attribIds != null) {
			for (int id : attribIds) {
				Hashtable details = getAttributeDetailsFromMap("ATTRIB_ID", Integer.valueOf(id));
				if (!details.isEmpty()) {
					attributes.add(details);
				}
			}
		}
		return attributes;
	}

	/**
	 * Whether the attribute is a custom one of the user class: outside the class's range of built-in
	 * attributes (from its start range below its custom start range).
	 */
	public boolean isCustomAttribute(Integer attribId) {
		return isCustomAttribute(attribId, "user");
	}

	/** As above, for the object class named ("user", "group", "computer", "organizationalUnit", ...). */
	public boolean isCustomAttribute(Integer attribId, String objectClass) {
		if (attribId == null) {
			return true;
		}
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
		if (objClass == null || objClass.getStartRange() == null || objClass.getCustomAttribStartRange() == null) {
			return false;
		}
		return !(attribId >= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange());
	}

	/**
	 * Whether the custom attribute (by its LDAP name in ADSMCustomFields) is multi-valued and offered
	 * for the operation: "creation" (MGMT_ACTIONS holds userCreation) or "modification"
	 * (userModification).
	 */
	public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation) {
		if (!isCustomAttribute(attribId)) {
			return false;
		}
		try {
			DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields", new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, QueryConstants.EQUAL));
			if (customObj.isEmpty()) {
				return false;
			}
			Row row = customObj.getFirstRow("ADSMCustomFields");
			String dataType = (String) row.get("DATA_TYPE");
			String mgmtActions = (String) row.get("MGMT_ACTIONS");
			if (dataType == null || mgmtActions == null || !dataType.equalsIgnoreCase("MULTIVALUE")) {
				return false;
			}
			return ("creation".equalsIgnoreCase(operation) && mgmtActions.contains("userCreation")) || ("modification".equalsIgnoreCase(operation) && mgmtActions.contains("userModification"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the custom field " + ldapName, e);
			return false;
		}
	}

	// ---------------------------------------------------------------- lists

	/** Starts a list of objects to create or modify; answers its USER_CREATION_ID. */
	public Long addNewUserList(String name, String domainName, String containerName, Long templateId, Long loginId) throws Exception {
		Row row = new Row(USER_CREATION_TABLE);
		row.set("NAME", name);
		row.set("DOMAIN_NAME", domainName);
		row.set("CONTAINER_NAME", containerName);
		row.set("TEMPLATE_ID", templateId);
		row.set("LOGIN_ID", loginId);
		row.set("CREATION_TIME", System.currentTimeMillis());
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return (Long) row.get(USER_CREATION_ID);
	}

	/**
	 * Adds the objects to the list: userDetailsList holds a Hashtable an object (ATTRIB_COLUMN_NAME
	 * to its value; a List for a multi-valued attribute), attributeList the attributes they carry,
	 * customAttributesList (an entry an object, by position) the object's custom attributes
	 * (CUSTOM_ATTRIB_NAME and CUSTOM_ATTRIB_VALUE, a value or a List of values).
	 */
	public void addUserDetailsList(Long userCreationId, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList) throws Exception {
		DataObject dataObject = new WritableDataObject();
		for (int index = 0; index < userDetailsList.size(); index++) {
			Hashtable userDetails = userDetailsList.get(index);
			Row userRow = new Row(USER_ATTRIBUTE_TABLE);
			userRow.set(USER_CREATION_ID, userCreationId);
			ArrayList<Row> valueRows = new ArrayList<Row>();
			for (Hashtable attribute : attributeList) {
				String column = (String) attribute.get("ATTRIB_COLUMN_NAME");
				Object value = column == null ? null : userDetails.get(column);
				if (value == null) {
					continue;
				}
				String table = getAUTable(attribute);
				if (table.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)) {
					userRow.set(column, value instanceof Collection ? join((Collection) value) : value.toString());
				} else {
					for (Object one : value instanceof Collection ? (Collection) value : Arrays.asList(value)) {
						Row valueRow = new Row(table);
						valueRow.set(USER_CREATION_ID, userCreationId);
						valueRow.set(column, String.valueOf(one));
						valueRows.add(valueRow);
					}
				}
			}
			dataObject.addRow(userRow);
			com.adventnet.persistence.DataAccess.fillGeneratedValues(dataObject);
			Object userIndex = userRow.get("USER_INDEX");
			for (Row valueRow : valueRows) {
				valueRow.set("USER_INDEX", userIndex);
				dataObject.addRow(valueRow);
			}
			if (customAttributesList != null && index < customAttributesList.size() && customAttributesList.get(index) instanceof List) {
				for (Object custom : (List) customAttributesList.get(index)) {
					if (!(custom instanceof Map)) {
						continue;
					}
					Object name = ((Map) custom).get("CUSTOM_ATTRIB_NAME");
					Object value = ((Map) custom).get("CUSTOM_ATTRIB_VALUE");
					for (Object one : value instanceof Collection ? (Collection) value : Arrays.asList(value)) {
						Row customRow = new Row(CUSTOM_ATTRIBUTE_TABLE);
						customRow.set(USER_CREATION_ID, userCreationId);
						customRow.set("USER_INDEX", userIndex);
						customRow.set("CUSTOM_ATTRIB_NAME", String.valueOf(name));
						customRow.set("CUSTOM_ATTRIB_VALUE", one == null ? "" : one.toString());
						dataObject.addRow(customRow);
					}
				}
			}
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	/** As above; the subclasses that check what they import also take the request and its domain. */
	public void addUserDetailsList(Long userCreationId, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList, boolean isO365Mgmt, HttpServletRequest request, String domainName) throws Exception {
		addUserDetailsList(userCreationId, userDetailsList, attributeList, customAttributesList);
	}

	private static String getAUTable(Hashtable attribute) {
		Object table = attribute.get("AU_TABLE_NAME");
		return table == null || table.toString().isEmpty() ? USER_ATTRIBUTE_TABLE : table.toString();
	}

	private static String join(Collection values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			text.append(text.length() > 0 ? ";" : "").append(value);
		}
		return text.toString();
	}

	/** Every object of the list with the values of the attributes given (see getUserDetailsList below). */
	public List<Hashtable> getUserDetailsList(Long userCreationId, ArrayList<Hashtable> attributeList) {
		return getUserDetailsList(userCreationId, attributeList, -1, 0, null, null, false, null);
	}

	/** As below, in ascending order. */
	public ArrayList getUserDetailsList(Long userCreationId, ArrayList<Hashtable> attributeList, int startIndex, int range, String sortColumn, Criteria criteria, Integer reportId) {
		return getUserDetailsList(userCreationId, attributeList, startIndex, range, sortColumn, criteria, false, reportId);
	}

	/**
	 * The objects of the list that match the criteria (on USER_ATTRIBUTE_TABLE; null: all), from
	 * startIndex (1 first; -1: all) range of them, sorted by the column (null: as added; descending
	 * when asked), each a Hashtable of USER_INDEX and USER_VALUES: a Hashtable an attribute
	 * (ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME and, when the object has one,
	 * ATTRIB_VALUE; several values joined by ';'). reportId names the report the list serves; the
	 * values do not depend on it.
	 */
	public ArrayList getUserDetailsList(Long userCreationId, ArrayList<Hashtable> attributeList, int startIndex, int range, String sortColumn, Criteria criteria, boolean descending, Integer reportId) {
		ArrayList<Hashtable> users = new ArrayList<Hashtable>();
		try {
			Criteria selection = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL);
			if (criteria != null) {
				selection = selection.and(criteria);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(USER_ATTRIBUTE_TABLE));
			query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "*"));
			query.setCriteria(selection);
			query.addSortColumn(new SortColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, sortColumn == null ? "USER_INDEX" : sortColumn), !descending));
			if (startIndex > 0 && range > 0) {
				query.setRange(new Range(startIndex, range));
			}
			DataObject rows = CommonUtil.getPersistence().get(query);
			Iterator it = rows.getRows(USER_ATTRIBUTE_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long userIndex = (Long) row.get("USER_INDEX");
				ArrayList<Hashtable> values = new ArrayList<Hashtable>();
				for (Hashtable attribute : attributeList) {
					if (attribute == null || attribute.isEmpty()) {
						continue;
					}
					Hashtable entry = new Hashtable();
					String column = (String) attribute.get("ATTRIB_COLUMN_NAME");
					copy(attribute, entry, "ATTRIB_LDAP_NAME");
					copy(attribute, entry, "ATTRIB_COLUMN_NAME");
					copy(attribute, entry, "ATTRIB_ID");
					Object display = attribute.get("ATTRIB_DISP_NAME") != null ? attribute.get("ATTRIB_DISP_NAME") : attribute.get("ATTRIB_DISPLAY_NAME");
					entry.put("ATTRIB_DISP_NAME", display != null ? display : attribute.get("ATTRIB_LDAP_NAME") != null ? attribute.get("ATTRIB_LDAP_NAME") : "");
					Object value = column == null ? null : getValue(row, getAUTable(attribute), column, userCreationId, userIndex);
					if (value != null) {
						entry.put("ATTRIB_VALUE", value);
					}
					values.add(entry);
				}
				Hashtable user = new Hashtable();
				user.put("USER_INDEX", userIndex);
				user.put("USER_VALUES", values);
				users.add(user);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read list " + userCreationId, e);
		}
		return users;
	}

	private static void copy(Hashtable from, Hashtable to, String key) {
		if (from.get(key) != null) {
			to.put(key, from.get(key));
		}
	}

	private static Object getValue(Row userRow, String table, String column, Long userCreationId, Long userIndex) throws Exception {
		if (table.equalsIgnoreCase(USER_ATTRIBUTE_TABLE)) {
			return userRow.getColumns().contains(column) ? userRow.get(column) : null;
		}
		Criteria criteria = new Criteria(Column.getColumn(table, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(table, "USER_INDEX"), userIndex, QueryConstants.EQUAL));
		DataObject values = CommonUtil.getPersistence().get(table, criteria);
		ArrayList<Object> list = new ArrayList<Object>();
		Iterator it = values.getRows(table);
		while (it.hasNext()) {
			list.add(((Row) it.next()).get(column));
		}
		return list.isEmpty() ? null : join(list);
	}

	/** The objects of the list that have been worked on (a CREATION_STATUS), as getUserDetailsList. */
	public ArrayList<Hashtable> getCreationStatus(Long userCreationId, ArrayList<Hashtable> attributeList) {
		Criteria done = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "CREATION_STATUS"), null, QueryConstants.NOT_EQUAL);
		return getUserDetailsList(userCreationId, attributeList, -1, 0, null, done, false, null);
	}

	/** The custom attributes of the list's objects: USER_INDEX to (name to its List of values). */
	public Hashtable getCustomAttributesList(Long userCreationId) {
		Hashtable customAttributes = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(CUSTOM_ATTRIBUTE_TABLE));
			query.addSelectColumn(Column.getColumn(CUSTOM_ATTRIBUTE_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(CUSTOM_ATTRIBUTE_TABLE, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn(CUSTOM_ATTRIBUTE_TABLE, "UNIQUE_ID"), true));
			Iterator it = CommonUtil.getPersistence().get(query).getRows(CUSTOM_ATTRIBUTE_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Object userIndex = row.get("USER_INDEX");
				Hashtable attributes = (Hashtable) customAttributes.get(userIndex);
				if (attributes == null) {
					attributes = new Hashtable();
					customAttributes.put(userIndex, attributes);
				}
				String name = (String) row.get("CUSTOM_ATTRIB_NAME");
				List values = (List) attributes.get(name);
				if (values == null) {
					values = new ArrayList();
					attributes.put(name, values);
				}
				values.add(row.get("CUSTOM_ATTRIB_VALUE"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the custom attributes of list " + userCreationId, e);
		}
		return customAttributes;
	}

	/**
	 * Records what became of one object of a list: prop holds its USER_INDEX and any of
	 * CREATION_STATUS, CREATION_MESSAGE and PASSWORD.
	 */
	public void updateCreationStatus(AdventNetResourceBundle rb, Properties prop) {
		try {
			Object userIndex = prop.get("USER_INDEX");
			DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), toLong(userIndex), QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow(USER_ATTRIBUTE_TABLE);
			for (String column : new String[] { "CREATION_STATUS", "CREATION_MESSAGE", "PASSWORD" }) {
				if (prop.get(column) != null) {
					row.set(column, prop.get(column).toString());
				}
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot record the status of " + prop.get("USER_INDEX"), e);
		}
	}

	private static Long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	/**
	 * Records the password set and the outcome for the object of a CSV list (USER_CREATION_ID
	 * userCreationId) that the result row (attribute id to value) is: the list's object whose value
	 * of the key attribute (keyLdapName) is the result's.
	 */
	public void updateCSVUserDetails(Hashtable result, String keyLdapName, Long userCreationId, String password, String message) {
		try {
			Hashtable key = getAttributeDetailsFromMap("ATTRIB_LDAP_NAME", keyLdapName);
			if (key.isEmpty() || result == null) {
				return;
			}
			Object attribId = key.get("ATTRIB_ID");
			Object value = result.get(attribId);
			if (value == null) {
				value = result.get(String.valueOf(attribId));
			}
			if (value == null) {
				value = result.get(keyLdapName);
			}
			if (value == null) {
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, (String) key.get("ATTRIB_COLUMN_NAME")), value.toString(), QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, criteria);
			Iterator rows = dataObject.getRows(USER_ATTRIBUTE_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("PASSWORD", password);
				row.set("CREATION_STATUS", "WARNING");
				row.set("CREATION_MESSAGE", message);
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot record the reset of " + keyLdapName, e);
		}
	}

	/**
	 * A table shaped as USER_ATTRIBUTE_TABLE, for a copy of objects of the list (with the passwords
	 * set) that outlives clearPwdForBUM; answers its name.
	 */
	public String createBulkUserLayoutTempTable(Long userCreationId) throws Exception {
		String tableName = USER_ATTRIBUTE_TABLE + "_" + userCreationId.longValue();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS " + tableName + " (LIKE " + USER_ATTRIBUTE_TABLE + " INCLUDING DEFAULTS)");
		}
		return tableName;
	}

	/** Copies the list's objects (USER_INDEX values: a Collection or an array) into the table. */
	public void copyIntoBulkUserLayoutTempTable(Long userCreationId, Object userIndexIds, String tempTableName) throws Exception {
		ArrayList<Long> indexes = new ArrayList<Long>();
		if (userIndexIds instanceof Collection) {
			for (Object one : (Collection) userIndexIds) {
				indexes.add(toLong(one));
			}
		} else if (userIndexIds != null && userIndexIds.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(userIndexIds); i++) {
				indexes.add(toLong(Array.get(userIndexIds, i)));
			}
		}
		if (indexes.isEmpty()) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), indexes.toArray(new Long[0]), QueryConstants.IN));
		DataObject users = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, criteria);
		DataObject copies = new WritableDataObject();
		Iterator rows = users.getRows(USER_ATTRIBUTE_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Row copy = new Row(tempTableName);
			for (String column : row.getColumns()) {
				copy.set(column, row.get(column));
			}
			copies.addRow(copy);
		}
		CommonUtil.getPersistence().add(copies);
	}

	/** Forgets the passwords kept for the list's objects. */
	public void clearPwdForBUM(Long userCreationId) throws Exception {
		DataObject users = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE, new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, USER_CREATION_ID), userCreationId, QueryConstants.EQUAL));
		Iterator rows = users.getRows(USER_ATTRIBUTE_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (row.get("PASSWORD") != null) {
				row.set("PASSWORD", null);
				users.updateRow(row);
			}
		}
		CommonUtil.getPersistence().update(users);
	}
}
