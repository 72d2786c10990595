package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.admin.EnvironmentalVariableAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom functions (ADMPCustomFunctionDetails): FUNCTION_TYPE 0 a PowerShell script (its path,
 * arguments and timeout in ADMPCustomScriptDetails, named by CONFIG_DATA's SCRIPT_ID), 1 built in
 * (CONFIG_DATA: its ARGUMENTS), 2 a SQL function (a .sql file that defines a function of that name
 * in the product's database; CONFIG_DATA: FILE_PATH and ARGUMENTS) that custom reports may call.
 * Scripts run from the safe folder (system parameter CUSTOM_SCRIPT_SAFE_FOLDER, else
 * server.dir/Scripts) unless unsafe execution is allowed.
 */
public class CustomFunctionUtil {

	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

	public static final String FUNCTIONS = "ADMPCustomFunctionDetails";
	public static final String SCRIPTS = "ADMPCustomScriptDetails";
	public static final int SCRIPT_FUNCTION = 0;
	public static final int BUILT_IN_FUNCTION = 1;
	public static final int SQL_FUNCTION = 2;
	static final String[] TYPE_KEYS = { "admp.admin.custom_func.type.script", "admp.admin.custom_func.type.built_in", "admp.admin.custom_func.type.sql" };

	/** The safe folder: the value given, else server.dir/Scripts. */
	static File safeFolder(String safeFolderValue) {
		if (safeFolderValue != null && !safeFolderValue.trim().isEmpty()) {
			return new File(safeFolderValue.trim());
		}
		return new File(System.getProperty("server.dir", System.getProperty("server.home", ".")), "Scripts");
	}

	private static boolean isInside(File file, File folder) throws IOException {
		String path = file.getCanonicalPath();
		String root = folder.getCanonicalPath();
		return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
	}

	/**
	 * Whether the script can run: "success", else the resource key of the reason (no such file, not
	 * a PowerShell script (.ps1), or outside the safe folder when execution is safe).
	 */
	public static String validateScriptPath(boolean unSafeExecution, String safeFolderValue, String scriptPath, AdventNetResourceBundle rb) {
		try {
			if (scriptPath == null || scriptPath.trim().isEmpty()) {
				return "admp.admin.custom_func.error.script_not_found";
			}
			File script = new File(scriptPath.trim());
			if (!script.getName().toLowerCase(Locale.ENGLISH).endsWith(".ps1")) {
				return "admp.admin.custom_func.error.script_not_powershell";
			}
			if (!unSafeExecution && !isInside(script, safeFolder(safeFolderValue))) {
				return "admp.admin.custom_func.error.script_outside_safe_folder";
			}
			if (!script.isFile()) {
				return "admp.admin.custom_func.error.script_not_found";
			}
			return "success";
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot check the script " + scriptPath, e);
			return "admp.admin.custom_func.error.script_not_found";
		}
	}

	/** The macros (%name%) of the arguments' values ({value} each). */
	public static ArrayList<Macro> getMacroList(JSONArray arguments) {
		ArrayList<Macro> macros = new ArrayList<Macro>();
		for (int i = 0; arguments != null && i < arguments.length(); i++) {
			macros.addAll(Webhook.getMacros(arguments.getJSONObject(i).getString("value")));
		}
		return macros;
	}

	/** The id of the function of that name, or null. */
	public static Long getCustomFunctionId(String functionName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(FUNCTIONS, new Criteria(Column.getColumn(FUNCTIONS, "FUNCTION_NAME"), functionName, QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(FUNCTIONS).get("UNIQUE_ID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the function " + functionName, e);
			return null;
		}
	}

	/**
	 * Runs the PowerShell script with the arguments ({value} each, handed to the script as it is) as
	 * a script variable's test run does (EnvironmentalVariableAction.executePowerShellScript): its
	 * output. A failure is put in auditProps as executionStatus (a resource key).
	 */
	public static String executePowerShellScript(JSONArray scriptArguments, String scriptPath, Long timeout, String source, String module, JSONObject auditProps, AdventNetResourceBundle rb) throws IOException, InterruptedException {
		return EnvironmentalVariableAction.executePowerShellScript(scriptArguments == null ? new JSONArray() : scriptArguments, scriptPath, timeout, source, module, auditProps, rb);
	}

	/**
	 * Stores a script's configuration (SCRIPT_PATH, ARGUMENTS, TIMEOUT; with SCRIPT_ID an existing
	 * one is replaced): the function's CONFIG_DATA, {SCRIPT_ID}.
	 */
	public static JSONObject saveCustomScript(JSONObject scriptConfiguration) throws Exception {
		DataObject dataObject;
		Row row;
		boolean exists = false;
		if (scriptConfiguration.has("SCRIPT_ID")) {
			Long id = Long.valueOf(scriptConfiguration.get("SCRIPT_ID").toString());
			dataObject = CommonUtil.getPersistence().get(SCRIPTS, new Criteria(Column.getColumn(SCRIPTS, "SCRIPT_ID"), id, QueryConstants.EQUAL));
			exists = !dataObject.isEmpty();
		} else {
			dataObject = new WritableDataObject();
		}
		row = exists ? dataObject.getFirstRow(SCRIPTS) : new Row(SCRIPTS);
		row.set("SCRIPT_PATH", scriptConfiguration.optString("SCRIPT_PATH"));
		row.set("ARGUMENTS", scriptConfiguration.opt("ARGUMENTS") == null ? "[]" : scriptConfiguration.get("ARGUMENTS").toString());
		row.set("TIMEOUT", scriptConfiguration.has("TIMEOUT") ? scriptConfiguration.getLong("TIMEOUT") : -1L);
		if (exists) {
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} else {
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		return new JSONObject().put("SCRIPT_ID", row.get("SCRIPT_ID"));
	}

	/**
	 * Whether the SQL file can define the function: "success", else the resource key of the reason
	 * (no such file, not a .sql file, or it does not define a function of that name).
	 */
	public static String validateFilePath(String filePath, String functionName, JSONObject scriptConfiguration, AdventNetResourceBundle rb) {
		try {
			if (filePath == null || filePath.trim().isEmpty() || !new File(filePath.trim()).isFile()) {
				return "admp.admin.custom_func.error.sql_file_not_found";
			}
			File file = new File(filePath.trim());
			if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith(".sql")) {
				return "admp.admin.custom_func.error.sql_file_not_sql";
			}
			String sql = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Pattern definesFunction = Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s+(\\w+\\.)?\"?" + Pattern.quote(functionName) + "\"?\\s*\\(",
					Pattern.CASE_INSENSITIVE);
			if (!definesFunction.matcher(sql).find()) {
				return "admp.admin.custom_func.error.sql_function_not_defined";
			}
			if (scriptConfiguration != null) {
				scriptConfiguration.put("FILE_PATH", file.getPath());
			}
			return "success";
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot read " + filePath, e);
			return "admp.admin.custom_func.error.sql_file_not_found";
		}
	}

	/**
	 * Defines the SQL function of the file in the product's database (the file's statements run as
	 * they are) and keeps FILE_PATH and ARGUMENTS as the function row's CONFIG_DATA (the row of that
	 * UNIQUE_ID in the data object, which the caller writes).
	 */
	public static void saveSQLFunction(Long uniqueId, boolean isUpdate, DataObject dataObject, JSONObject scriptConfiguration) throws Exception {
		String filePath = scriptConfiguration.getString("FILE_PATH");
		String sql = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement statement = con.createStatement()) {
			statement.execute(sql);
		}
		JSONObject config = new JSONObject();
		config.put("FILE_PATH", filePath);
		config.put("ARGUMENTS", scriptConfiguration.opt("ARGUMENTS") == null ? "[]" : scriptConfiguration.get("ARGUMENTS").toString());
		Iterator rows = dataObject.getRows(FUNCTIONS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object id = row.get("UNIQUE_ID");
			if (id instanceof Number ? ((Number) id).longValue() == uniqueId : String.valueOf(id).equals(String.valueOf(uniqueId))) {
				row.set("CONFIG_DATA", config.toString());
				if (isUpdate) {
					dataObject.updateRow(row);
				}
			}
		}
		logger.log(Level.INFO, "SQL function of {0} defined", filePath);
	}

	/** Whether a custom report's inputs or filters name the function. */
	public static Boolean checkFuncNameConfigurationInCR(String functionName) {
		try {
			String table = "ADSMCustomReportInputs";
			String pattern = "*" + functionName + "*";
			Criteria criteria = new Criteria(Column.getColumn(table, "INPUT_DATA"), pattern, QueryConstants.LIKE, false)
					.or(new Criteria(Column.getColumn(table, "RF_CONFIG"), pattern, QueryConstants.LIKE, false));
			return !CommonUtil.getPersistence().get(table, criteria).isEmpty();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot check the custom reports for " + functionName, e);
			return Boolean.TRUE;
		}
	}

	/**
	 * The functions: {"totalCount", "customFunctionList": [{UNIQUE_ID, FUNCTION_NAME, DISPLAY_NAME,
	 * DESCRIPTION, FUNCTION_TYPE, FUNCTION_TYPE_NAME, VAR_VALUE (the script or SQL file), ARGUMENTS,
	 * TIMEOUT}]}. The list screen pages it (params startIndex (1-based), range, sortCol,
	 * sortingOrder, searchText on the display name); the naming formats take every function.
	 */
	public static JSONObject getCustomFunctionDetails(JSONObject params, Long loginId, AdventNetResourceBundle rb, boolean isFromNamingFormat) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(FUNCTIONS));
		query.addSelectColumn(Column.getColumn(FUNCTIONS, "*"));
		Criteria criteria = null;
		String search = params == null ? "" : params.optString("searchText", "");
		if (!search.trim().isEmpty()) {
			criteria = new Criteria(Column.getColumn(FUNCTIONS, "DISPLAY_NAME"), "*" + search.trim() + "*", QueryConstants.LIKE, false);
			query.setCriteria(criteria);
		}
		int total = CommonUtil.getPersistence().get(FUNCTIONS, criteria).size(FUNCTIONS);
		String sortCol = params == null ? "DISPLAY_NAME" : params.optString("sortCol", "DISPLAY_NAME");
		if (!"DISPLAY_NAME".equals(sortCol) && !"FUNCTION_NAME".equals(sortCol)) {
			sortCol = "DISPLAY_NAME";
		}
		query.addSortColumn(new SortColumn(Column.getColumn(FUNCTIONS, sortCol), params == null || params.optBoolean("sortingOrder", true)));
		if (!isFromNamingFormat && params != null && params.has("range")) {
			int start = Math.max(1, params.optInt("startIndex", 1));
			query.setRange(new Range(start, params.getInt("range")));
		}
		JSONArray list = new JSONArray();
		Iterator rows = CommonUtil.getPersistence().get(query).getRows(FUNCTIONS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject function = new JSONObject();
			for (String column : new String[] { "UNIQUE_ID", "FUNCTION_NAME", "DISPLAY_NAME", "DESCRIPTION", "FUNCTION_TYPE" }) {
				function.put(column, row.get(column) == null ? "" : row.get(column));
			}
			int type = row.get("FUNCTION_TYPE") == null ? SCRIPT_FUNCTION : ((Number) row.get("FUNCTION_TYPE")).intValue();
			String typeKey = type >= 0 && type < TYPE_KEYS.length ? TYPE_KEYS[type] : TYPE_KEYS[0];
			function.put("FUNCTION_TYPE_NAME", rb != null ? rb.getString(typeKey) : typeKey);
			JSONObject config = new JSONObject(row.get("CONFIG_DATA") == null ? "{}" : (String) row.get("CONFIG_DATA"));
			if (type == SCRIPT_FUNCTION && config.has("SCRIPT_ID")) {
				DataObject script = CommonUtil.getPersistence().get(SCRIPTS, new Criteria(Column.getColumn(SCRIPTS, "SCRIPT_ID"), Long.valueOf(config.get("SCRIPT_ID").toString()), QueryConstants.EQUAL));
				if (!script.isEmpty()) {
					Row scriptRow = script.getFirstRow(SCRIPTS);
					function.put("VAR_VALUE", scriptRow.get("SCRIPT_PATH"));
					function.put("ARGUMENTS", scriptRow.get("ARGUMENTS") == null ? "[]" : scriptRow.get("ARGUMENTS"));
					function.put("TIMEOUT", scriptRow.get("TIMEOUT"));
				}
			} else {
				function.put("VAR_VALUE", config.optString("FILE_PATH", ""));
				function.put("ARGUMENTS", config.opt("ARGUMENTS") == null ? "[]" : config.get("ARGUMENTS").toString());
			}
			list.put(function);
		}
		JSONObject result = new JSONObject();
		result.put("totalCount", total);
		result.put("customFunctionList", list);
		return result;
	}
}
