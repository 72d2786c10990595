package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.manageengine.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bulk management screen's helpers: the reports it treats apart (deletes, reports without a
 * template), the CSV an administrator imports (its headers as LDAP names, kept in a table of its
 * own, BUMCSVImport<import id>: CSV_UNIQUE_ID, IS_SELECTED and one text column per header), and
 * the texts of a run (template summary, password type for the audit).
 */
public class BulkMgmtUtil {

	private static Logger logger = Logger.getLogger(BulkMgmtUtil.class.getName());

	/** The delete reports: their results offer no further management action. */
	public static final ArrayList<Integer> DELETE_REPORT_IDS = new ArrayList<Integer>(Arrays.asList(ReportsUtil.DELETE_USER_MGMT_REPORT_ID, ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID, ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID, ReportsUtil.DELETE_OU_MGMT_REPORT_ID));
	/** Reports whose action takes no input, so no template: unlock (1021). */
	public static final ArrayList<Integer> NO_TEMPLATE_REPORT_IDS = new ArrayList<Integer>(Arrays.asList(1021));
	/** Report to the template type its inputs come from (ADSTemplate.TEMPLATE_TYPE_ID). */
	public static final HashMap<Integer, Long> REPORT_ID_VS_CAT_ID = new HashMap<Integer, Long>();
	static {
		REPORT_ID_VS_CAT_ID.put(1019, 1L);
		REPORT_ID_VS_CAT_ID.put(1006, 2L);
		REPORT_ID_VS_CAT_ID.put(2002, 3L);
		REPORT_ID_VS_CAT_ID.put(4004, 4L);
	}

	/** LDAP names of the report's columns (to sync before listing). */
	public static ArrayList<String> getAttributeList(ArrayList viewColumns) {
		ArrayList<String> ldapNames = new ArrayList<String>();
		for (Object column : viewColumns) {
			Object ldapName = ((Hashtable) column).get("ATTRIB_LDAP_NAME");
			if (ldapName != null && !ldapNames.contains(ldapName)) {
				ldapNames.add((String) ldapName);
			}
		}
		return ldapNames;
	}

	/** The sample CSV file of the report. */
	public static String getCSVFileName(Row reportRow) {
		Object name = reportRow.get("REPORT_FILE_NAME");
		return name == null ? "" : name.toString();
	}

	/** The licence module of the objects of the class. */
	public static String getModuleNameFromObjectClass(String objectClass) {
		if ("group".equalsIgnoreCase(objectClass)) {
			return "Group Management";
		} else if ("computer".equalsIgnoreCase(objectClass)) {
			return "Computer Management";
		} else if ("contact".equalsIgnoreCase(objectClass)) {
			return "Contact Management";
		} else if ("organizationalUnit".equalsIgnoreCase(objectClass)) {
			return "OU Management";
		}
		return "User Management";
	}

	/** Headers trimmed, reduced to the characters of a column name, key names in their LDAP spelling. */
	public static void sanitizeAndConvertToLdap(Vector headers) {
		for (int i = 0; i < headers.size(); i++) {
			String header = String.valueOf(headers.get(i)).trim().replaceAll("[^A-Za-z0-9_]", "");
			for (String key : CommonUtil.KEY_LDAP_NAMES) {
				if (key.equalsIgnoreCase(header)) {
					header = key;
				}
			}
			headers.set(i, header);
		}
	}

	/** The first header that identifies an object (CommonUtil.KEY_LDAP_NAMES). */
	public static Optional<String> getFirstKeyLdap(Vector headers) {
		for (Object header : headers) {
			if (Arrays.asList(CommonUtil.KEY_LDAP_NAMES).contains(header)) {
				return Optional.of((String) header);
			}
		}
		return Optional.empty();
	}

	/** The table of an imported CSV: one text column per header. */
	public static void createTempTable(String tableName, Vector headers) throws Exception {
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (CSV_UNIQUE_ID BIGSERIAL PRIMARY KEY, IS_SELECTED BOOLEAN DEFAULT FALSE");
		for (Object header : headers) {
			ddl.append(", ").append(header).append(" VARCHAR(4000)");
		}
		ddl.append(")");
		MetaDataUtil.learnSpelling(ddl.toString());
		RelationalAPI.getInstance().execute(ddl.toString());
	}

	/** The CSV's rows (the values ImportCSV read from csvFile) into its table. */
	public static void dumpCsvToDB(String tableName, File csvFile, Vector headers, ArrayList<Vector> values) throws Exception {
		StringBuilder sql = new StringBuilder("INSERT INTO " + tableName + " (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < headers.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(headers.get(i));
			marks.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (Vector row : values) {
				for (int i = 0; i < headers.size(); i++) {
					ps.setString(i + 1, i < row.size() && row.get(i) != null ? row.get(i).toString() : null);
				}
				ps.executeUpdate();
			}
		}
	}

	/** Drops the columns (and headers) that name no attribute of the class. */
	public static void dropInvalidHeaderColumns(String tableName, Vector headers, ObjectClass objClass) throws Exception {
		ArrayList<String> ldapNames = new ArrayList<String>();
		for (Hashtable attribute : ImportCSVUtil.getAttributeList(objClass, ImportCSVUtil.ALLOW)) {
			ldapNames.add(String.valueOf(attribute.get("ATTRIB_LDAP_NAME")).toLowerCase());
		}
		for (Object header : new ArrayList(headers)) {
			String name = String.valueOf(header);
			if (!ldapNames.contains(name.toLowerCase()) && !Arrays.asList(CommonUtil.KEY_LDAP_NAMES).contains(name)) {
				RelationalAPI.getInstance().execute("ALTER TABLE " + tableName + " DROP COLUMN " + name);
				headers.remove(header);
			}
		}
		MetaDataUtil.forget(tableName);
	}

	/** The table of the imported CSV. */
	public static String getTableNameFromCsvImportId(Long csvImportId) throws Exception {
		return (String) DBUtil.getColumnValue("ADMPCSVImportDetails", "CSV_TABLE_NAME", new Criteria(Column.getColumn("ADMPCSVImportDetails", "CSV_IMPORT_ID"), csvImportId, QueryConstants.EQUAL));
	}

	/** Before a further action on the CSV's objects, the rows not selected in the last one go. */
	public static void deleteUnwantedRows(String tableName) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(tableName, "IS_SELECTED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
	}

	/** The CSV's columns in the form of report columns (ATTRIB_ID: column position). */
	public static ArrayList getColumnsForCSV(String tableName) throws Exception {
		ArrayList columns = new ArrayList();
		int position = 1;
		for (String name : new Row(tableName).getColumns()) {
			if (name.equalsIgnoreCase("CSV_UNIQUE_ID") || name.equalsIgnoreCase("IS_SELECTED")) {
				continue;
			}
			Properties column = new Properties();
			column.put("ATTRIB_ID", position++);
			column.put("TABLE_NAME", tableName);
			column.put("ATTRIB_COLUMN_NAME", name);
			column.put("ATTRIB_LDAP_NAME", name);
			column.put("ATTRIB_DISPLAY_NAME", name);
			columns.add(column);
		}
		return columns;
	}

	/** The enabled components of the template with their values, for the summary of the run. */
	public static JSONArray getSummaryDetails(ADSTemplateComponentContainer componentContainer) {
		JSONArray summary = new JSONArray();
		for (TemplateComponent component : componentContainer.values()) {
			if (component.isEnabled() && !component.isEmptyValue()) {
				summary.put(new JSONObject().put("componentName", component.getComponentName()).put("value", component.getValue()));
			}
		}
		return summary;
	}

	/** The template of the type for the technician: the type's one template, the same for every technician and domain. */
	public static Long getTemplateIDFromTemplateTypeID(Long templateTypeId, Long loginId, String domainName) {
		return (Long) DBUtil.getColumnValue("ADSTemplate", "TEMPLATE_ID", new Criteria(Column.getColumn("ADSTemplate", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));
	}

	/** The password type of a reset, as an audited attribute. */
	public static Properties getPasswordTypeAuditProp(String passwordType, AdventNetResourceBundle rb) {
		Properties prop = new Properties();
		prop.put("ATTRIB_LDAP_NAME", "passwordType");
		prop.put("ATTRIB_VALUE", passwordType == null ? "" : passwordType);
		return prop;
	}
}
