package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Builds the lines a report writes in bulk into a table of its generation: one line per value of
 * the object's multi-valued attributes (line k holds the k-th value of each), led by the object's
 * key, the values escaped and joined by QueueUtil.COPY_FILE_TO_DB_DELIMITER.
 */
public class DBWriterUtil {

	/**
	 * Adds the object's lines to stringRowMap under the table name (a list of lines), and the
	 * comma-joined values of each attribute shown on the screen to uiValues.
	 */
	public static void createStringRows(String tableName, ArrayList attributeList, Hashtable stringRowMap, Properties prop, Properties uiValues, AbstractListener listener, String tableKey, String keyValue) {
		ArrayList<ArrayList> columns = new ArrayList<ArrayList>();
		int lineCount = 0;
		for (Object attribute : attributeList) {
			Properties props = (Properties) attribute;
			String ldapName = props.getProperty("ATTRIB_LDAP_NAME");
			String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
			ArrayList values = listener instanceof AbstractNTFSReportsListener ? ((AbstractNTFSReportsListener) listener).getDBCustomizedValues(columnName, ldapName, prop) : (ArrayList) prop.get(ldapName);
			if (values == null) {
				values = new ArrayList();
			}
			columns.add(values);
			lineCount = Math.max(lineCount, values.size());
			if (listener.viewAttributeList.contains(props.get("ATTRIB_ID"))) {
				uiValues.put(props.get("ATTRIB_ID"), values.isEmpty() ? "-" : String.join(",", toStrings(values)));
			}
		}
		ArrayList lines = (ArrayList) stringRowMap.get(tableName);
		if (lines == null) {
			lines = new ArrayList();
			stringRowMap.put(tableName, lines);
		}
		for (int k = 0; k < lineCount; k++) {
			StringBuilder line = new StringBuilder(EscapeUtil.getEscapedQuotedString(keyValue));
			for (ArrayList values : columns) {
				line.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
				line.append(EscapeUtil.getEscapedQuotedString(k < values.size() && values.get(k) != null ? values.get(k).toString() : "-"));
			}
			lines.add(line.toString());
		}
	}

	private static ArrayList<String> toStrings(ArrayList values) {
		ArrayList<String> strings = new ArrayList<String>();
		for (Object value : values) {
			strings.add(String.valueOf(value));
		}
		return strings;
	}
}
