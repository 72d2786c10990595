package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the attribute values of one directory object into the rows that the table queues load:
 * per table, one line of the column values in the order of the attributes (each escaped and
 * quoted, a missing value written as the database's null, the values joined by
 * QueueUtil.COPY_FILE_TO_DB_DELIMITER), led by the object's UNIQUE_ID when dbProps asks for it
 * (appendUVH). The lines are keyed by the object's key.
 */
public class DBStringTransformerUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The rows of the object, keyed by its GUID; dbProp receives the converted values by
	 * attribute id.
	 */
	public static Hashtable getReportRows(Properties prop, ArrayList attributes, String domainName, Properties dbProp, Hashtable dbProps, AdventNetResourceBundle rb) {
		return getRows(prop, attributes, domainName, null, dbProp, dbProps, rb);
	}

	/**
	 * The rows of an object of the given class, keyed by objectId.
	 */
	public static Hashtable getReportRows(ObjectClass objClass, Properties prop, ArrayList attributes, String objectId, Properties dbProp, Hashtable dbProps, AdventNetResourceBundle rb) {
		return getRows(prop, attributes, "", objectId, dbProp, dbProps, rb);
	}

	private static Hashtable getRows(Properties prop, ArrayList attributes, String domainName, String key, Properties dbProp, Hashtable dbProps, AdventNetResourceBundle rb) {
		Hashtable tableRows = new Hashtable();
		if (attributes == null) {
			return tableRows;
		}
		try {
			String nullValue = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).getDBNullValue();
			LinkedHashMap<String, StringBuilder> lines = new LinkedHashMap<String, StringBuilder>();
			for (Object attribute : attributes) {
				Properties attributeProps = (Properties) attribute;
				String ldapName = attributeProps.getProperty("ATTRIB_LDAP_NAME");
				String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
				String tableName = attributeProps.getProperty("TABLE_NAME");
				ArrayList values = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop, dbProps, rb);
				if (values != null) {
					dbProp.put(attributeProps.get("ATTRIB_ID"), values);
				}
				StringBuilder line = lines.get(tableName);
				if (line == null) {
					line = new StringBuilder();
					lines.put(tableName, line);
				} else {
					line.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
				}
				if (values == null || values.isEmpty() || values.get(0) == null) {
					line.append(nullValue);
				} else {
					line.append(EscapeUtil.getEscapedQuotedString(values.get(0).toString()));
				}
			}
			String guid = getFirstValue(prop, "objectGUID");
			if (key == null) {
				key = guid;
			}
			String uniqueId = null;
			if (dbProps != null && Boolean.TRUE.equals(dbProps.get("appendUVH")) && guid != null) {
				Object id = ObjectUVHCache.getInstance().getUniqueId(guid);
				uniqueId = id != null ? id.toString() : null;
			}
			for (String tableName : lines.keySet()) {
				String line = lines.get(tableName).toString();
				if (uniqueId != null) {
					line = EscapeUtil.getEscapedQuotedString(uniqueId) + QueueUtil.COPY_FILE_TO_DB_DELIMITER + line;
				}
				Hashtable keyedLine = new Hashtable();
				keyedLine.put(key != null ? key : "", line);
				tableRows.put(tableName, keyedLine);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not build the rows of " + prop.get("distinguishedName"), e);
		}
		return tableRows;
	}

	private static String getFirstValue(Properties prop, String ldapName) {
		Object values = prop.get(ldapName);
		if (values instanceof List && !((List) values).isEmpty()) {
			return String.valueOf(((List) values).get(0));
		}
		return values instanceof String ? (String) values : null;
	}

	/**
	 * The object class id of the object: its most specific class (the last objectClass value).
	 */
	public static Integer getObjectId(Properties prop) {
		ArrayList classes = (ArrayList) prop.get("objectClass");
		String objectClass = (String) classes.get(classes.size() - 1);
		return DirectoryObjectAPI.getInstance().getObjectClass(objectClass).getId();
	}

	/**
	 * A new value from the table's generator of that name (the column it generates), as text.
	 */
	public static String generateUVHValue(String generatorName, TableDefinition tableDef) throws Exception {
		List<ColumnDefinition> columns = tableDef.getColumnList();
		for (ColumnDefinition colDef : columns) {
			if (colDef.getUniqueValueGeneration() != null && generatorName.equals(colDef.getUniqueValueGeneration().getGeneratorName())) {
				Row row = new Row(tableDef.getTableName());
				DataAccess.generateValues(row);
				return String.valueOf(row.get(colDef.getColumnName()));
			}
		}
		return "";
	}
}
