/*
 * Serves the bulk management screen from two sources: a run kept in the HTTP session as a
 * BulkMgmtListener under a caller-chosen id, and a query of the report's base table. Run rows come
 * from the listener's modified objects followed by its failed ones, and are paged in memory. Table
 * rows are fetched in full by getObjects and filtered by delegation row by row, then paged the
 * same way, so both a page and a count run the whole query. CSV reads are passed to
 * ImportCSVHandler. The password step for linked applications stands apart from the rest and only
 * appends to the caller's message.
 */
package com.adventnet.sym.adsm.common.webclient.bulkMgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.model.TableLayout;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of the bulk management screen: the objects of the report's base table to choose from
 * (of the domain, present (IS_DELETED 1), found by the search text, inside the login's delegated OUs for the
 * report's action; or those of an earlier run or report generation), the objects of an imported
 * CSV, and the objects of a run with their messages; the runs of a session by id; the reset of a
 * user's password in the applications linked to the directory (reset-password policy).
 */
public class BulkMgmtHandler {

	private static Logger logger = Logger.getLogger(BulkMgmtHandler.class.getName());
	/**
	 * Session attribute holding the id-to-listener map that the put and get methods below share.
	 */
	private static final String SESSION_LISTENERS = "BUM_LISTENERS";

	/**
	 * The map is created on first use and stored in the session before the put, so later calls
	 * change that same map in place. A listener put under an existing id replaces the earlier one.
	 */
	public static void putBUMListenerInSession(HttpServletRequest request, BulkMgmtListener listener, String listenerId) {
		HttpSession session = request.getSession();
		HashMap<String, BulkMgmtListener> listeners = (HashMap<String, BulkMgmtListener>) session.getAttribute(SESSION_LISTENERS);
		if (listeners == null) {
			listeners = new HashMap<String, BulkMgmtListener>();
			session.setAttribute(SESSION_LISTENERS, listeners);
		}
		listeners.put(listenerId, listener);
	}

	/**
	 * Gives null both when no listener was ever stored in this session and when the id is unknown.
	 */
	public static BulkMgmtListener getBUMListenerFromSession(HttpServletRequest request, String listenerId) {
		HashMap<String, BulkMgmtListener> listeners = (HashMap<String, BulkMgmtListener>) request.getSession().getAttribute(SESSION_LISTENERS);
		return listeners == null ? null : listeners.get(listenerId);
	}

	/** What the screen shows beside the action's inputs: the password settings of a reset. */
	public static JSONObject getActionSpecificUIProps(HttpServletRequest request, Integer reportId, Long actionId, JSONObject domainObject, String domainName) {
		JSONObject props = new JSONObject();
		// Only report id 1019 gets the two password flags. Any other id yields an empty object.
		if (Integer.valueOf(1019).equals(reportId)) {
			props.put("isHidePassword", PasswordUtil.getHidePasswordValue());
			props.put("isHideRandomPassword", PasswordUtil.getHideRandomPasswordValue());
		}
		return props;
	}

	public static JSONArray getObjectsForBulkFromCSV(Long loginId, Integer reportId, TableLayout tableLayout, ArrayList columns, String tableName, AdventNetResourceBundle rb) {
		return ImportCSVHandler.getObjectsForBulkFromCSV(tableLayout, columns, tableName, rb);
	}

	public static Integer getObjectsCountForBulkFromCSV(String tableName, TableLayout tableLayout, ArrayList columns) {
		return ImportCSVHandler.getObjectsCountForBulkFromCSV(tableName, tableLayout, columns);
	}

	/** The CSV objects of the run before it starts; their CSV rows are marked selected for a further action. */
	public static JSONArray getPostApplyResultForCSV(Long loginId, Integer reportId, TableLayout tableLayout, BulkMgmtListener listener, AdventNetResourceBundle rb) {
		// Entries without CSV_UNIQUE_ID are skipped. When none has one, the CSV table is not
		// updated at all.
		ArrayList<Object> csvIds = new ArrayList<Object>();
		for (Properties prop : getRunObjects(listener)) {
			if (prop.get("CSV_UNIQUE_ID") != null) {
				csvIds.add(prop.get("CSV_UNIQUE_ID"));
			}
		}
		if (!csvIds.isEmpty()) {
			ImportCSVHandler.updateSelectedObjects(new Criteria(Column.getColumn(listener.getCsvTableName(), "CSV_UNIQUE_ID"), csvIds.toArray(), QueryConstants.IN), listener.getCsvTableName());
		}
		// The rows returned are the same page that getFinalResultListForCSV gives for this
		// listener and layout.
		return getRunRows(listener, tableLayout);
	}

	/** The CSV objects of the run with their messages. */
	public static JSONArray getFinalResultListForCSV(Long loginId, TableLayout tableLayout, BulkMgmtListener listener, HashMap<String, Object> inputParams, AdventNetResourceBundle rb) {
		return getRunRows(listener, tableLayout);
	}

	/** The objects audited by the run. */
	public static Integer getFinalCountForCSV(Long auditId) {
		return DBUtil.getCount(new Criteria(Column.getColumn("ADSMAuditObjs", "AUDIT_ID"), auditId, QueryConstants.EQUAL), "ADSMAuditObjs", "OBJECT_ID");
	}

	private static ArrayList<Properties> getRunObjects(BulkMgmtListener listener) {
		// A new list with the modified objects first and the failed ones after, so a page index
		// means the same object between calls while the listener's lists stay unchanged; the
		// listener's own lists are not altered here.
		ArrayList<Properties> objects = new ArrayList<Properties>(listener.modifyObjectsList);
		objects.addAll(listener.failedObjectsList);
		return objects;
	}

	/** A page of the run's objects: the post-apply columns by attribute id, the key and the message. */
	private static JSONArray getRunRows(BulkMgmtListener listener, TableLayout tableLayout) {
		JSONArray rows = new JSONArray();
		ArrayList<Properties> objects = getRunObjects(listener);
		int start = Math.max(0, tableLayout.getStartIndex());
		// A start index of -1 means no paging and returns every object. Otherwise the page is
		// clamped to the list: start 20, range 10 and 25 objects give indexes 20 to 24, and a
		// start past the end gives no rows.
		int end = tableLayout.getStartIndex() == -1 ? objects.size() : Math.min(objects.size(), start + tableLayout.getRange());
		for (int i = start; i < end; i++) {
			Properties prop = objects.get(i);
			JSONObject row = new JSONObject();
			// Each post-apply column is a Hashtable whose ATTRIB_ID, as text, is the JSON key.
			// Null columns are skipped, and the listener resolves each value.
			for (Object column : listener.getPostApplyColumns()) {
				if (column == null) {
					continue;
				}
				Object attribId = ((Hashtable) column).get("ATTRIB_ID");
				row.put(String.valueOf(attribId), listener.getValue(prop, attribId));
			}
			// UNIQUE_ID falls back to OBJECT_GUID and then to an empty string, so every row has
			// the key.
			row.put("UNIQUE_ID", prop.get("UNIQUE_ID") != null ? prop.get("UNIQUE_ID") : prop.getOrDefault("OBJECT_GUID", ""));
			row.put("OBJECT_GUID", prop.getOrDefault("OBJECT_GUID", ""));
			row.put("STATUS", prop.getOrDefault("STATUS", ""));
			rows.put(row);
		}
		return rows;
	}

	/**
	 * The report's objects: with a run (inputParams' listener) its objects and messages, else the
	 * rows of the base table by criteria, domain, earlier run or generation and search text, sorted
	 * and paged; multipleValuesSids stays empty (the values shown are single). A column the
	 * attributes do not define (null) is left out.
	 */
	public static JSONObject getReportResultRows(Long loginId, Integer reportId, Long actionId, Criteria criteria, ArrayList viewColumns, JSONObject domainObject, TableLayout tableLayout, Long auditId, Long genId, String resultTableName, HashMap inputParams, ADMPAuthObject authObject, AdventNetResourceBundle rb, boolean isPostApply) {
		JSONObject result = new JSONObject();
		// Always present in the result, though nothing here fills it.
		result.put("multipleValuesSids", new JSONObject());
		// A listener in inputParams wins over everything else, and criteria, domain, audit and
		// generation ids are then ignored.
		if (inputParams != null && inputParams.get("listener") instanceof BulkMgmtListener) {
			result.put("uiCustomizedResultList", getRunRows((BulkMgmtListener) inputParams.get("listener"), tableLayout));
			return result;
		}
		JSONArray rows = new JSONArray();
		// getObjects returns the full filtered list. Paging below is done in memory, with the same
		// rule as in getRunRows.
		ArrayList<Row> objects = getObjects(reportId, actionId, criteria, viewColumns, domainObject, tableLayout, auditId, genId, resultTableName, authObject);
		int start = Math.max(0, tableLayout.getStartIndex());
		int end = tableLayout.getStartIndex() == -1 ? objects.size() : Math.min(objects.size(), start + tableLayout.getRange());
		for (int i = start; i < end; i++) {
			Row object = objects.get(i);
			JSONObject row = new JSONObject();
			for (Object column : viewColumns) {
				Hashtable props = (Hashtable) column;
				if (props == null) {
					continue;
				}
				Object value = object.get((String) props.get("ATTRIB_COLUMN_NAME"));
				// Null values are shown as "-". The key is the attribute id as text, the same form
				// that run rows use.
				row.put(String.valueOf(props.get("ATTRIB_ID")), value == null ? "-" : value);
			}
			row.put("UNIQUE_ID", object.get("UNIQUE_ID"));
			row.put("OBJECT_GUID", object.get("OBJECT_GUID"));
			// Every row carries the same checked flag, taken from isPostApply.
			row.put("CHECKED", isPostApply);
			rows.put(row);
		}
		result.put("uiCustomizedResultList", rows);
		return result;
	}

	public static Integer getResultRowsTotalCount(Integer reportId, Long actionId, ArrayList viewColumns, JSONObject domainObject, TableLayout tableLayout, Long auditId, Long genId, String resultTableName, ADMPAuthObject authObject) {
		// The count passes no caller criteria, so it matches the rows of getReportResultRows only
		// when that call also has null criteria. It runs the full query and delegation check to
		// get a size.
		return getObjects(reportId, actionId, null, viewColumns, domainObject, tableLayout, auditId, genId, resultTableName, authObject).size();
	}

	private static ArrayList<Row> getObjects(Integer reportId, Long actionId, Criteria criteria, ArrayList viewColumns, JSONObject domainObject, TableLayout tableLayout, Long auditId, Long genId, String resultTableName, ADMPAuthObject authObject) {
		ArrayList<Row> objects = new ArrayList<Row>();
		try {
			String baseTable = (String) ReportHandler.getReportDetailsRow(reportId).get("BASE_TABLE_NAME");
			String domainName = domainObject == null ? null : domainObject.optString("selectedDomain", null);
			// The base table comes from the report's details row, and every query starts from the
			// IS_DELETED 1 condition.
			Criteria crit = new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1, QueryConstants.EQUAL);
			// The domain is matched only when domainObject names a selectedDomain. Otherwise rows
			// of every domain are read.
			if (domainName != null) {
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			}
			if (criteria != null) {
				crit = crit.and(criteria);
			}
			// An audit id other than null or -1 takes precedence. The generation id applies only
			// without one, and only with a result table name.
			if (auditId != null && auditId != -1) {
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "OBJECT_GUID"), getGuids("ADSMAuditObjs", "AUDIT_ID", auditId), QueryConstants.IN));
			} else if (genId != null && genId != -1 && resultTableName != null) {
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "OBJECT_GUID"), getGuids(resultTableName, "REPORT_GENERATION_ID", genId), QueryConstants.IN));
			}
			String searchText = tableLayout.getSearchText();
			// The search text is ORed across every view column of the base table with CONTAINS,
			// and columns of other tables are skipped. If no column belongs to the base table, the
			// text has no effect.
			if (searchText != null && !searchText.isEmpty()) {
				Criteria search = null;
				for (Object column : viewColumns) {
					Hashtable props = (Hashtable) column;
					if (props != null && baseTable.equalsIgnoreCase((String) props.get("TABLE_NAME"))) {
						Criteria one = new Criteria(Column.getColumn(baseTable, (String) props.get("ATTRIB_COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false);
						search = search == null ? one : search.or(one);
					}
				}
				if (search != null) {
					crit = crit.and(search);
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			query.addSelectColumn(Column.getColumn(baseTable, "*"));
			query.setCriteria(crit);
			// The chosen attribute's column is used only when it belongs to the base table;
			// otherwise rows sort by UNIQUE_ID. Sorting is ascending unless getAscending is
			// exactly Boolean.FALSE, so null sorts ascending.
			String sortColumn = getSortColumn(viewColumns, tableLayout.getSortAttribId(), baseTable);
			query.addSortColumn(new SortColumn(Column.getColumn(baseTable, sortColumn != null ? sortColumn : "UNIQUE_ID"), !Boolean.FALSE.equals(tableLayout.getAscending())));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(baseTable);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// A row without DOMAIN_NAME is checked against the selected domain, which may
				// itself be null.
				String objDomain = row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME").toString() : domainName;
				// A null actionId skips the delegation check, so every queried row is kept.
				if (actionId == null || HelpdeskUtil.isAuthorizedObject((String) row.get("DISTINGUISHED_NAME"), objDomain, actionId, authObject, false)) {
					objects.add(row);
				}
			}
		} catch (Exception e) {
			// On any exception the warning is logged and the rows gathered so far are returned;
			// this is an empty list when the query itself fails.
			logger.log(Level.WARNING, "Cannot read the objects of report " + reportId, e);
		}
		return objects;
	}

	private static String getSortColumn(ArrayList viewColumns, Integer sortAttribId, String baseTable) {
		for (Object column : viewColumns) {
			Hashtable props = (Hashtable) column;
			// A match needs the same ATTRIB_ID and a TABLE_NAME equal to the base table, ignoring
			// case. The first match wins, and a null sort id never matches.
			if (props != null && sortAttribId != null && sortAttribId.equals(props.get("ATTRIB_ID")) && baseTable.equalsIgnoreCase((String) props.get("TABLE_NAME"))) {
				return (String) props.get("ATTRIB_COLUMN_NAME");
			}
		}
		return null;
	}

	private static Object[] getGuids(String table, String idColumn, Long id) throws Exception {
		ArrayList<Object> guids = new ArrayList<Object>();
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
		Iterator it = dataObject.getRows(table);
		while (it.hasNext()) {
			guids.add(((Row) it.next()).get("OBJECT_GUID"));
		}
		// The extra empty string keeps the array non-empty, so an audit or generation with no rows
		// still gives an IN list with one value.
		guids.add("");
		return guids.toArray();
	}

	/**
	 * After a reset in the directory, as the domain's reset-password policy says: the password of
	 * the user's Google Workspace account and Microsoft 365 account, and the invalidation of the
	 * user's mobile sign-in tokens. What happened is appended to message.
	 */
	public static void doResetPasswordForIAMApps(String guid, String password, Long loginId, String samAccountName, String domainName, StringBuffer message, boolean changePasswordAtNextLogin, int pwdNeverExpires, AdventNetResourceBundle rb) {
		try {
			HashMap<String, String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap(domainName);
			// Boolean.valueOf gives false for a missing key, so each of the three steps runs only
			// when its key holds true in any case. Each step runs whatever the result of the
			// others.
			if (Boolean.valueOf(policyMap.get("reset_password_google_apps"))) {
				String objectId = GAppsUtil.getObjectId(guid);
				// With no Google object id, or no Google domain for that id, the Google step is
				// skipped without any message.
				Long gappDomainId = objectId == null || objectId.isEmpty() ? null : GAppsUtil.getGappsDomainId(objectId);
				if (gappDomainId != null) {
					if (GappsMgmtUtil.resetPassword(gappDomainId, loginId, objectId, password, changePasswordAtNextLogin)) {
						message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_successful"));
					} else {
						message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_failure"));
					}
				}
			}
			if (Boolean.valueOf(policyMap.get("reset_password_in_o365"))) {
				// Whatever text DeleteUtil returns is appended as is, with no separator added
				// here.
				message.append(DeleteUtil.resetO365UserPwd(domainName, loginId, guid, password, changePasswordAtNextLogin, pwdNeverExpires, rb));
			}
			if (Boolean.valueOf(policyMap.get("invalidate_authtokens"))) {
				String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
				Long loginIdOfHdt = HelpdeskUtil.getHDTLoginId(samAccountName, domainFlatName);
				// A value of -1 from getHDTLoginId means there is no helpdesk login, so no tickets
				// are invalidated.
				if (loginIdOfHdt != -1L) {
					TicketHandler.getInstance().invalidateTickets(loginIdOfHdt);
				}
			}
		} catch (Exception e) {
			// An exception ends the remaining steps, and any text already appended to message
			// stays there.
			logger.log(Level.WARNING, "Cannot reset the password of " + samAccountName + " in the linked applications", e);
		}
	}
}
