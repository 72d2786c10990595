/*
 * Stores and reads notification templates (MgmtNotifyTemplates and its recipient and content
 * tables, see schema/03-notification.sql) and answers what the template screens and the senders
 * need: a template's details in the form NotificationTemplate reads, the grid and search lists,
 * whether a template is used elsewhere, the recipients and macros a template may name, and the
 * attributes that give an object's mail address or mobile number. macroMap holds the macro filler
 * of each running request (by request id) until its notification goes out.
 *
 * A template's details (getTemplateDetails, and the input of addTemplateDetails besides
 * templateId, templateName and moduleCategory): MGMT_NOTIFY_TEMPLATE_NAME, DESCRIPTION,
 * MODULE_NAME, FORMAT_ID (1 mail, 2 SMS, 3 both); for mail: loginIds and ccLoginIds (login id to
 * name), emailMacros and ccEmailMacros (recipient macro names), customEmails and ccCustomEmails,
 * subject, content, mailPriority, format (attachment format), attachmentType; for SMS: mobileNos,
 * smsMacros, smsContent; SEND_NOTIFICATION_ABOUT and isSingleNotify where the module has them.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler {

	private static Logger logger = Logger.getLogger(NotificationTemplateHandler.class.getName());

	/**
	 * A synchronized wrapper, so each single get, put or remove is atomic across request threads;
	 * walking its keys or values still needs a synchronized block on the map itself.
	 */
	public static Map macroMap = Collections.synchronizedMap(new HashMap());

	private static final String TEMPLATES = NotificationConstants.MGMT_NOTIFICATION_TEMPLATES;
	private static final String TEMPLATE_ID = "MGMT_NOTIFY_TEMPLATE_ID";
	private static final String TEMPLATE_NAME = "MGMT_NOTIFY_TEMPLATE_NAME";
	/**
	 * Every child table keyed by MGMT_NOTIFY_TEMPLATE_ID. getTemplateDO loads each of them, and
	 * addTemplateDetails clears each of them before an edit, so a new recipient or content table
	 * added here is both read and replaced without further changes.
	 */
	private static final String[] DETAIL_TABLES = { NotificationConstants.NOTIFY_TEMPLATE_TO_LOGINIDS, NotificationConstants.NOTIFY_TEMPLATE_TO_ADDITIONAL_EMAIL_IDS,
			NotificationConstants.NOTIFY_TEMPLATE_TO_RECIPIENT_MACROS, NotificationConstants.NOTIFY_TEMPLATE_TO_EMAIL_CONTENT, NotificationConstants.NOTIFY_TEMPLATE_TO_MOBILE_NUMBER,
			NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_RECIPIENT_MACROS, NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_CONTENT };

	/** The id of the template of that name (ignoring case), or 0 when there is none. */
	public static Long getTemplateId(String templateName) {
		try {
			// The last argument false makes the match ignore case, so "Weekly Report" finds
			// "weekly report"; when several names differ only by case, the first row's id is
			// returned.
			Criteria criteria = new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_NAME), templateName, QueryConstants.EQUAL, false);
			DataObject dataObject = DataAccess.get(TEMPLATES, criteria);
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstValue(TEMPLATES, TEMPLATE_ID);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot look up the template " + templateName, e);
		}
		// Reached both when no row matches and when the lookup fails, so callers cannot tell the
		// two apart.
		return 0L;
	}

	/** The template's details (see the head of this file); an empty object when there is no such template. */
	public static JSONObject getTemplateDetails(Long templateId, AdventNetResourceBundle rb) {
		JSONObject details = new JSONObject();
		try {
			// getTemplateDO brings in the recipient and content rows as well, which toDetails
			// needs in order to fill the mail and SMS parts.
			DataObject dataObject = getTemplateDO(new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL));
			Row template = dataObject.getRow(TEMPLATES);
			if (template != null) {
				details = toDetails(template, dataObject);
			}
		} catch (Exception e) {
			// A failure is only logged, and the caller receives whatever details holds at this
			// point, which is the empty object.
			logger.log(Level.WARNING, "Cannot read the template " + templateId, e);
		}
		return details;
	}

	/**
	 * Creates the template (templateId 0) or replaces the stored one. The name must not be empty, and
	 * a template of a format must have that format's content. Answers CREATE_TEMPLATE_SUCCESS or
	 * _FAILURE, EDIT_TEMPLATE_SUCCESS or _FAILURE.
	 */
	public static Integer addTemplateDetails(JSONObject json, boolean consentProvided, Long loginId, AdventNetResourceBundle rb) {
		// A missing or zero templateId means create; any other value names the row to replace.
		Long templateId = json.optLong("templateId", 0L);
		boolean isNew = templateId.equals(0L);
		// Fixed before the try block, so every early return and the catch answer the code that
		// matches create or edit.
		Integer failure = isNew ? NotificationConstants.CREATE_TEMPLATE_FAILURE : NotificationConstants.EDIT_TEMPLATE_FAILURE;
		try {
			String name = json.optString("templateName", "").trim();
			String moduleName = json.optString("moduleCategory", "");
			// The format comes from templateFormatId, else FORMAT_ID, else mail; for example
			// {"FORMAT_ID":3} gives both mail and SMS, so content and smsContent must both be
			// non-empty.
			Integer formatId = json.optInt("templateFormatId", json.optInt("FORMAT_ID", NotificationConstants.EMAIL_FORMAT_ID));
			boolean isMail = formatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || formatId.equals(NotificationConstants.BOTH_FORMAT_ID);
			boolean isSMS = formatId.equals(NotificationConstants.SMS_FORMAT_ID) || formatId.equals(NotificationConstants.BOTH_FORMAT_ID);
			// Any format id other than 1, 2 or 3 leaves isMail and isSMS both false and is
			// rejected here, before anything is written.
			if (name.isEmpty() || moduleName.isEmpty() || (!isMail && !isSMS)
					|| (isMail && json.optString("content", "").isEmpty()) || (isSMS && json.optString("smsContent", "").isEmpty())) {
				return failure;
			}
			DataObject dataObject;
			Row template;
			if (isNew) {
				dataObject = DataAccess.constructDataObject();
				template = new Row(TEMPLATES);
				template.set("CREATED_BY", loginId);
				template.set("CREATED_TIME", System.currentTimeMillis());
				dataObject.addRow(template);
				// Assigns the generated id now, because the recipient and content rows added below
				// need it before anything reaches the database.
				DataAccess.generateValues(template);
				templateId = (Long) template.get(TEMPLATE_ID);
			} else {
				dataObject = getTemplateDO(new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL));
				template = dataObject.getRow(TEMPLATES);
				if (template == null) {
					return failure;
				}
				// On edit every old detail row is dropped, and only the rows the JSON still
				// carries are added back; a template changed from both to SMS therefore loses its
				// mail content and recipients.
				for (String table : DETAIL_TABLES) {
					dataObject.deleteRows(table, null);
				}
			}
			template.set(TEMPLATE_NAME, name);
			template.set("DESCRIPTION", json.optString("description", ""));
			template.set("MODULE_NAME", moduleName);
			template.set("FORMAT_ID", formatId);
			// mailPriority may be a number or a string and is stored as its text; an SMS-only
			// template always stores null here, as it does for both attachment columns.
			template.set("MAIL_PRIORITY", isMail ? json.opt("mailPriority") == null ? null : json.get("mailPriority").toString() : null);
			template.set("ATTACHMENT_FORMAT", isMail ? json.optString("format", null) : null);
			template.set("ATTACHMENT_TYPE", isMail ? json.optString("attachmentType", null) : null);
			template.set("IS_SINGLE_NOTIFY", json.optBoolean("isSingleNotify", false));
			// Stored as the JSON text of the value; toDetails parses it back with new JSONObject,
			// so the value must be a JSON object.
			template.set("SEND_NOTIFICATION_ABOUT", json.has("SEND_NOTIFICATION_ABOUT") ? json.get("SEND_NOTIFICATION_ABOUT").toString() : null);
			template.set("CONSENT_PROVIDED", consentProvided);
			template.set("MODIFIED_TIME", System.currentTimeMillis());
			if (isMail) {
				// To and Cc recipients go into the same three tables and differ only by IS_CC.
				addRecipients(dataObject, templateId, json.optJSONObject("loginIds"), json.optJSONArray("emailMacros"), json.optJSONArray("customEmails"), false);
				addRecipients(dataObject, templateId, json.optJSONObject("ccLoginIds"), json.optJSONArray("ccEmailMacros"), json.optJSONArray("ccCustomEmails"), true);
				// toDetails includes the mail fields only when this row exists, so its presence is
				// what marks a template as sending mail.
				Row content = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_EMAIL_CONTENT);
				content.set(TEMPLATE_ID, templateId);
				content.set("SUBJECT", json.optString("subject", ""));
				// getString is safe here because the check above already refused an empty content.
				content.set("CONTENT", json.getString("content"));
				dataObject.addRow(content);
			}
			if (isSMS) {
				JSONArray mobileNos = json.optJSONArray("mobileNos");
				for (int i = 0; mobileNos != null && i < mobileNos.length(); i++) {
					Row row = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_MOBILE_NUMBER);
					row.set(TEMPLATE_ID, templateId);
					row.set("MOBILE_NO", mobileNos.getString(i));
					dataObject.addRow(row);
				}
				JSONArray smsMacros = json.optJSONArray("smsMacros");
				for (int i = 0; smsMacros != null && i < smsMacros.length(); i++) {
					Row row = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_RECIPIENT_MACROS);
					row.set(TEMPLATE_ID, templateId);
					row.set("MACRO_NAME", smsMacros.getString(i));
					dataObject.addRow(row);
				}
				// As with the mail content row, this row is what makes toDetails return the SMS
				// fields.
				Row content = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_CONTENT);
				content.set(TEMPLATE_ID, templateId);
				content.set("CONTENT", json.getString("smsContent"));
				dataObject.addRow(content);
			}
			// The template row and all added or deleted detail rows are written in this single
			// call; a failure while building them jumps to the catch before this line, so nothing
			// is stored.
			DataAccess.update(dataObject);
			return isNew ? NotificationConstants.CREATE_TEMPLATE_SUCCESS : NotificationConstants.EDIT_TEMPLATE_SUCCESS;
		} catch (Exception e) {
			// Any failure, such as a non-numeric login id key in loginIds, ends as the create or
			// edit failure code.
			logger.log(Level.WARNING, "Cannot save the template " + json.optString("templateName"), e);
			return failure;
		}
	}

	/**
	 * 0 when nothing uses the template; else what uses it first: DELETE_REPORT_TEMPLATE_FAILURE for a
	 * default template, DELETE_MGMT_TEMPLATE_FAILURE for a notification profile,
	 * DELETE_AUTOMATION_TEMPLATE_FAILURE for an automation, DELETE_WORKFLOW_TEMPLATE_FAILURE for a
	 * workflow rule.
	 */
	public static Integer isTemplateInUse(Long templateId) {
		try {
			// The checks run in this order and the first hit decides the code, so a default
			// template that is also used by a profile reports DELETE_REPORT_TEMPLATE_FAILURE.
			if (DBUtil.hasRow(TEMPLATES, new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(TEMPLATES, "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)))) {
				return NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE;
			}
			if (DBUtil.hasRow(NotificationConstants.NOTIFICATION_PROFILE_VS_TEMPLATE,
					new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_PROFILE_VS_TEMPLATE, "MGMT_NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL))) {
				return NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE;
			}
			if (DBUtil.hasRow(NotificationConstants.AUTOMATION_NOTIFY_TEMPLATES,
					new Criteria(Column.getColumn(NotificationConstants.AUTOMATION_NOTIFY_TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL))) {
				return NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE;
			}
			if (DBUtil.hasRow("WFRuleNotificationTemplates", new Criteria(Column.getColumn("WFRuleNotificationTemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL))) {
				return NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot tell whether the template " + templateId + " is in use", e);
			// When the lookup fails, the template is treated as in use; deleteTemplate then
			// refuses and the grid shows it as not deletable.
			return NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE;
		}
		return 0;
	}

	/** Deletes the template unless something uses it; answers DELETE_TEMPLATE_SUCCESS or isTemplateInUse's code. */
	public static Integer deleteTemplate(Long templateId) {
		// The in-use check runs first, so deleteTemplate passes on its non-zero code unchanged and
		// deletes nothing.
		Integer inUse = isTemplateInUse(templateId);
		if (!inUse.equals(0)) {
			return inUse;
		}
		try {
			// The criteria names only the MgmtNotifyTemplates row by its id.
			DataAccess.delete(new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot delete the template " + templateId, e);
			return NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE;
		}
		return NotificationConstants.DELETE_TEMPLATE_SUCCESS;
	}

	/**
	 * One page of the template grid. reqParams: startIndex (from 1), range, isNavigate (keep the range
	 * as the login's default), sortCol, sortingOrder (ascending), searchText (on the name) and
	 * searchValues (column name to value, e.g. FORMAT_ID or MODULE_NAME). Answers tableData (one
	 * object per template with the view's columns, templateId and isDeletable), totalCount and
	 * pageNavigateData.
	 */
	public static JSONObject getTemplateList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		// startIndex is 1-based and goes straight into Range; 25 rows is the page size when none
		// is given.
		int startIndex = reqParams.optInt("startIndex", 1);
		int range = reqParams.optInt("range", 25);
		if (reqParams.optBoolean("isNavigate")) {
			// Only a request marked isNavigate saves its page size as the login's default for this
			// grid.
			NavigateRangeUtil.setDefaultRange("NotificationTemplate", range, loginId);
		}
		// The raw sortCol is echoed back in the result, but the query below sorts by it only when
		// isTemplateColumn accepts it and by name otherwise.
		String sortCol = reqParams.optString("sortCol", TEMPLATE_NAME);
		Criteria criteria = getSearchCriteria(reqParams.optString("searchText", ""), reqParams.optJSONObject("searchValues"));
		// Counted with the same criteria as the page, so totalCount is the number of matches
		// across all pages, not the rows on this one.
		int totalCount = DBUtil.getCount(criteria, TEMPLATES, TEMPLATE_ID);
		SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATES));
		query.addSelectColumn(Column.getColumn(TEMPLATES, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(TEMPLATES, isTemplateColumn(sortCol) ? sortCol : TEMPLATE_NAME), reqParams.optBoolean("sortingOrder", true)));
		query.setRange(new Range(startIndex, range));
		DataObject dataObject = DataAccess.get(query);
		JSONArray tableData = new JSONArray();
		Iterator it = dataObject.getRows(TEMPLATES);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject rowData = new JSONObject();
			rowData.put("templateId", row.get(TEMPLATE_ID));
			// isTemplateInUse runs up to four lookups for every row on the page, and a template is
			// deletable only when it answers 0.
			rowData.put("isDeletable", isTemplateInUse((Long) row.get(TEMPLATE_ID)).equals(0));
			for (int i = 0; viewColumnList != null && i < viewColumnList.size(); i++) {
				String columnName = (String) ((HashMap) viewColumnList.get(i)).get("COLUMN_NAME");
				// Only the four template columns are copied; any other view column is left out of
				// the row, and FORMAT_ID is shown by its localized name.
				if (isTemplateColumn(columnName)) {
					rowData.put(columnName, displayValue(columnName, row.get(columnName), rb));
				}
			}
			// Written last, so the name is always present and raw, even when the view does not
			// list it.
			rowData.put(TEMPLATE_NAME, row.get(TEMPLATE_NAME));
			tableData.put(rowData);
		}
		JSONObject pageNavigateData = getPageNavigateData(reqParams, startIndex, range, totalCount, "NotificationTemplate");
		JSONObject result = new JSONObject();
		result.put("tableData", tableData);
		result.put("totalCount", totalCount);
		result.put("pageNavigateData", pageNavigateData);
		result.put("sortCol", sortCol);
		result.put("sortingOrder", reqParams.optBoolean("sortingOrder", true));
		return result;
	}

	/**
	 * The pageNavigateData of one grid page (startIndex, toIndex, range, totalCount, isNavigate and
	 * the page sizes that moduleName offers); the profile grid answers the same.
	 */
	static JSONObject getPageNavigateData(JSONObject reqParams, int startIndex, int range, int totalCount, String moduleName) {
		JSONObject pageNavigateData = new JSONObject();
		pageNavigateData.put("startIndex", startIndex);
		// The last row shown; for example startIndex 26, range 25 and totalCount 40 give min(50,
		// 40) = 40, and an empty grid gives toIndex 0.
		pageNavigateData.put("toIndex", Math.min(startIndex + range - 1, totalCount));
		pageNavigateData.put("range", range);
		pageNavigateData.put("totalCount", totalCount);
		pageNavigateData.put("isNavigate", reqParams.optBoolean("isNavigate"));
		pageNavigateData.put("rangeList", new JSONArray(NavigateRangeUtil.getRangeListForModule(moduleName)));
		return pageNavigateData;
	}

	/** The template grid of the JSP view: the request parameters as getTemplateList takes them, the page as request attributes tableData and pageNavigateData. */
	public static void getTemplateList(HttpServletRequest request, ArrayList viewColumnList, AdventNetResourceBundle rb) throws Exception {
		JSONObject reqParams = new JSONObject();
		// Parameters arrive as strings; JSONObject's optInt in getTemplateList converts numeric
		// strings and falls back to its defaults otherwise.
		for (String name : new String[] { "startIndex", "range", "sortCol", "searchText" }) {
			if (request.getParameter(name) != null) {
				reqParams.put(name, request.getParameter(name));
			}
		}
		// Ascending unless the parameter reads "false" in any case; a missing parameter sorts
		// ascending.
		reqParams.put("sortingOrder", !"false".equalsIgnoreCase(request.getParameter("sortingOrder")));
		// This path neither sets isNavigate nor passes searchValues, so it never saves a default
		// range and only searches by name.
		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject page = getTemplateList(reqParams, viewColumnList, loginId, rb);
		request.setAttribute("columnList", viewColumnList);
		request.setAttribute("tableData", page.getJSONArray("tableData"));
		request.setAttribute("pageNavigateData", page.getJSONObject("pageNavigateData"));
	}

	/** The templates of the given modules (MODULE_NAME, ignoring case), by name. */
	public static ArrayList<NotificationTemplate> getTemplateList(JSONArray moduleNames, AdventNetResourceBundle rb) {
		Criteria criteria = null;
		for (int i = 0; i < moduleNames.length(); i++) {
			// Each module is matched ignoring case, and the modules are joined with OR, so a
			// template of any listed module is returned.
			Criteria module = new Criteria(Column.getColumn(TEMPLATES, "MODULE_NAME"), moduleNames.getString(i), QueryConstants.EQUAL, false);
			criteria = criteria == null ? module : criteria.or(module);
		}
		// An empty moduleNames array runs no query and gives an empty list.
		return criteria == null ? new ArrayList<NotificationTemplate>() : getTemplates(criteria);
	}

	/** The templates of the given ids, by name. */
	public static ArrayList<NotificationTemplate> getTemplateList(Long[] templateIds, AdventNetResourceBundle rb) {
		// The IN criteria selects only the templates with the given ids; getTemplates sorts the
		// result by name.
		return getTemplates(new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateIds, QueryConstants.IN));
	}

	/** The templates whose name contains searchText, from startIndex (1-based) range at a time. */
	public static JSONObject listTemplates(String searchText, int startIndex, int range, AdventNetResourceBundle rb) {
		return listTemplates(searchText, null, startIndex, range, rb);
	}

	/**
	 * The templates whose name contains searchText and that the criteria selects, by name: templates
	 * (templateId, name, moduleName, templateFormatId) and totalCount. A range below 1 lists them all.
	 */
	public static JSONObject listTemplates(String searchText, Criteria criteria, int startIndex, int range, AdventNetResourceBundle rb) {
		JSONObject result = new JSONObject();
		JSONArray templates = new JSONArray();
		try {
			Criteria search = getSearchCriteria(searchText, null);
			if (criteria != null) {
				// With no search text, getSearchCriteria gives null and the caller's criteria is
				// used alone; with neither, every template is listed.
				search = search == null ? criteria : search.and(criteria);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATES));
			query.addSelectColumn(Column.getColumn(TEMPLATES, "*"));
			query.setCriteria(search);
			query.addSortColumn(new SortColumn(Column.getColumn(TEMPLATES, TEMPLATE_NAME), true));
			if (range > 0) {
				// A startIndex below 1 is raised to 1.
				query.setRange(new Range(Math.max(startIndex, 1), range));
			}
			Iterator it = DataAccess.get(query).getRows(TEMPLATES);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				templates.put(new JSONObject().put("templateId", row.get(TEMPLATE_ID)).put("name", row.get(TEMPLATE_NAME)).put("moduleName", row.get("MODULE_NAME"))
						.put("templateFormatId", row.get("FORMAT_ID")));
			}
			// The count uses the same criteria as the listing, so it counts every match even when
			// a range cuts the page.
			result.put("totalCount", DBUtil.getCount(search, TEMPLATES, TEMPLATE_ID));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot list the templates", e);
		}
		// Put outside the try block, so after a failure the answer still has templates, possibly
		// empty or partial, but then lacks totalCount.
		result.put("templates", templates);
		return result;
	}

	/** The technicians a login may name as recipients (LOGIN_ID, NAME, DOMAIN_NAME) whose name contains searchText (any, when null). */
	public static JSONArray getRecipientList(Long loginId, AdventNetResourceBundle rb, String searchText) {
		JSONArray recipients = new JSONArray();
		// All permitted technicians are fetched and then filtered here in memory by matches, which
		// ignores case and trims the search text.
		JSONArray technicians = HelpdeskUtil.getPermittedTechnicians(loginId, rb, null);
		for (int i = 0; i < technicians.length(); i++) {
			JSONObject technician = technicians.getJSONObject(i);
			if (matches(technician.optString("NAME"), searchText)) {
				recipients.put(technician);
			}
		}
		return recipients;
	}

	/**
	 * The recipient macros of each module (module name to a JSONArray of macroName and displayName,
	 * localized) whose display name contains searchText; the workflow's only when workflows are
	 * configured for the login.
	 */
	public static Hashtable getRecipientMacroList(Long loginId, AdventNetResourceBundle rb, String searchText, Boolean isWorkflowConfigured) {
		Hashtable macros = new Hashtable();
		try {
			Iterator it = DataAccess.get(NotificationConstants.MGMT_NOTIFY_RECIPIENT_MACROS, (Criteria) null).getRows(NotificationConstants.MGMT_NOTIFY_RECIPIENT_MACROS);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Workflow macros are kept only when isWorkflowConfigured is Boolean.TRUE; a null
				// flag hides them like false.
				if (Boolean.TRUE.equals(row.get("IS_WORKFLOW_MACRO")) && !Boolean.TRUE.equals(isWorkflowConfigured)) {
					continue;
				}
				// The display name is translated before matching, so the search runs on the text
				// the user sees, not on the bundle key.
				String displayName = rb.getString((String) row.get("DISPLAY_NAME"));
				if (!matches(displayName, searchText)) {
					continue;
				}
				String module = (String) row.get("MODULE_NAME");
				// Groups the macros by MODULE_NAME, with the first macro of a module creating its
				// array.
				if (!macros.containsKey(module)) {
					macros.put(module, new JSONArray());
				}
				((JSONArray) macros.get(module)).put(new JSONObject().put("macroName", row.get("MACRO_NAME")).put("displayName", displayName));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the recipient macros", e);
		}
		return macros;
	}

	/** The SMS recipient macros (macroName, displayName as its bundle key) whose name contains searchText. */
	public static JSONArray getRecipientSMSMacroList(String searchText) {
		JSONArray macros = new JSONArray();
		try {
			Iterator it = DataAccess.get(NotificationConstants.MGMT_NOTIFY_SMS_RECIPIENT_MACROS, (Criteria) null).getRows(NotificationConstants.MGMT_NOTIFY_SMS_RECIPIENT_MACROS);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Unlike the mail recipient macros, the search runs on MACRO_NAME, and
				// DISPLAY_NAME is returned untranslated.
				if (matches((String) row.get("MACRO_NAME"), searchText)) {
					macros.put(new JSONObject().put("macroName", row.get("MACRO_NAME")).put("displayName", row.get("DISPLAY_NAME")));
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the SMS recipient macros", e);
		}
		return macros;
	}

	/** The macros a template's content may hold, by module: module name to a JSONArray of macroName and displayName (bundle key). */
	public static Hashtable getMacrosList() {
		Hashtable macros = new Hashtable();
		try {
			// Reads every content macro with no filter, grouped by module in the same way as
			// getRecipientMacroList.
			Iterator it = DataAccess.get("MgmtNotifyContentMacros", (Criteria) null).getRows("MgmtNotifyContentMacros");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String module = (String) row.get("MODULE_NAME");
				if (!macros.containsKey(module)) {
					macros.put(module, new JSONArray());
				}
				((JSONArray) macros.get(module)).put(new JSONObject().put("macroName", row.get("MACRO_NAME")).put("displayName", row.get("DISPLAY_NAME")));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the content macros", e);
		}
		return macros;
	}

	/** Every row of ADSMMailMobileAttributes, by domain and priority. */
	public static DataObject getMailMobileAttributeDataObj() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailMobileAttributes"));
		query.addSelectColumn(Column.getColumn("ADSMMailMobileAttributes", "*"));
		// Sorted by domain first and then by priority ascending within each domain.
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMMailMobileAttributes", "PRIORITY"), true));
		return DataAccess.get(query);
	}

	/**
	 * The selected attributes that give an object's mail address (MAIL_TYPE_ID) or mobile number
	 * (SMS_TYPE_ID) in the domain, by priority; mail or mobile when the domain has none set.
	 */
	public static ArrayList<String> getMailOrMobileAttributeList(String domainName, Integer typeId) {
		ArrayList<String> attributes = new ArrayList<String>();
		try {
			// Only the given domain (ignoring case), only the given type, and only attributes
			// marked IS_SELECTED, ordered by ascending PRIORITY.
			Criteria criteria = new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMMailMobileAttributes", "ATTRIBUTE_TYPE"), typeId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMMailMobileAttributes", "IS_SELECTED"), Boolean.TRUE, QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailMobileAttributes"));
			query.addSelectColumn(Column.getColumn("ADSMMailMobileAttributes", "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMMailMobileAttributes", "PRIORITY"), true));
			Iterator it = DataAccess.get(query).getRows("ADSMMailMobileAttributes");
			while (it.hasNext()) {
				attributes.add((String) ((Row) it.next()).get("ATTRIBUTE_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the mail and mobile attributes of " + domainName, e);
		}
		if (attributes.isEmpty()) {
			// The fallback applies after a failure too, unless some attributes were read before
			// it; any typeId other than SMS_TYPE_ID falls back to "mail".
			attributes.add(NotificationConstants.SMS_TYPE_ID.equals(typeId) ? "mobile" : "mail");
		}
		return attributes;
	}

	/**
	 * Each object's mail address or mobile number (typeId): for the objects of each domain
	 * (domainNameVsObjectGuids, domain to a list of objectGUIDs), the value of the first of the
	 * domain's attributes (domainVsAttributeList) that the object has in the directory. Answers
	 * objectGUID to value; objects with none are left out.
	 */
	public static JSONObject getMailMobileAttributeValuesObj(Long loginId, JSONObject domainVsAttributeList, JSONObject domainNameVsObjectGuids, String objectType, Integer typeId) {
		JSONObject values = new JSONObject();
		Iterator domains = domainNameVsObjectGuids.keys();
		while (domains.hasNext()) {
			String domainName = (String) domains.next();
			Object attributeList = domainVsAttributeList.opt(domainName);
			// The caller's list for the domain is used when it is an ArrayList; otherwise the
			// stored selection is read with getMailOrMobileAttributeList.
			ArrayList attributes = attributeList instanceof ArrayList ? (ArrayList) attributeList : getMailOrMobileAttributeList(domainName, typeId);
			// Each domain's entry must be an ArrayList of GUID strings; this cast is outside the
			// try block, so another type ends the whole call.
			for (Object guid : (ArrayList) domainNameVsObjectGuids.get(domainName)) {
				try {
					// A fresh list is passed, so the attribute list walked below stays the same
					// whatever the call does with its argument.
					Properties object = ADHandler.getObjectFromGUID(domainName, loginId, (String) guid, new ArrayList(attributes));
					for (Object attribute : attributes) {
						Object value = object == null ? null : object.get(attribute);
						// For a multi-valued attribute only the first value is taken.
						if (value instanceof ArrayList && !((ArrayList) value).isEmpty()) {
							value = ((ArrayList) value).get(0);
						}
						// Empty values fall through to the next attribute in priority order; for
						// example, with [mail, proxy] and an empty mail, the proxy value is used.
						if (value != null && !value.toString().isEmpty()) {
							values.put((String) guid, value.toString());
							break;
						}
					}
				} catch (Exception e) {
					// One object that cannot be read is logged and skipped, and the others are
					// still looked up.
					logger.log(Level.WARNING, "Cannot read the " + objectType + " " + guid + " of " + domainName, e);
				}
			}
		}
		return values;
	}

	/**
	 * Adds one recipients section, To or Cc as isCc says, as new rows on the DataObject; nothing
	 * is written until addTemplateDetails calls update.
	 */
	private static void addRecipients(DataObject dataObject, Long templateId, JSONObject loginIds, JSONArray macros, JSONArray mailIds, boolean isCc) throws DataAccessException {
		if (loginIds != null) {
			// Only the keys matter: each one must be a numeric login id, and its value (the name)
			// is ignored; Long.valueOf throws on any other key.
			for (String loginId : loginIds.keySet()) {
				Row row = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_LOGINIDS);
				row.set(TEMPLATE_ID, templateId);
				row.set("LOGIN_ID", Long.valueOf(loginId));
				row.set("IS_CC", isCc);
				dataObject.addRow(row);
			}
		}
		for (int i = 0; macros != null && i < macros.length(); i++) {
			Row row = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_RECIPIENT_MACROS);
			row.set(TEMPLATE_ID, templateId);
			row.set("MACRO_NAME", macros.getString(i));
			row.set("IS_CC", isCc);
			dataObject.addRow(row);
		}
		for (int i = 0; mailIds != null && i < mailIds.length(); i++) {
			Row row = new Row(NotificationConstants.NOTIFY_TEMPLATE_TO_ADDITIONAL_EMAIL_IDS);
			row.set(TEMPLATE_ID, templateId);
			row.set("EMAIL_ID", mailIds.getString(i));
			row.set("IS_CC", isCc);
			dataObject.addRow(row);
		}
	}

	/** The templates and all their recipient and content rows that the criteria on MgmtNotifyTemplates selects. */
	private static DataObject getTemplateDO(Criteria criteria) throws DataAccessException {
		// Loading happens in two steps: the template rows first, then each detail table by IN on
		// the collected ids, all appended into one DataObject.
		DataObject dataObject = DataAccess.get(TEMPLATES, criteria);
		ArrayList<Long> ids = new ArrayList<Long>();
		Iterator it = dataObject.getRows(TEMPLATES);
		while (it.hasNext()) {
			ids.add((Long) ((Row) it.next()).get(TEMPLATE_ID));
		}
		// When no template matches, the detail queries are skipped; an IN on an empty list is
		// never built.
		if (!ids.isEmpty()) {
			for (String table : DETAIL_TABLES) {
				dataObject.append(DataAccess.get(table, new Criteria(Column.getColumn(table, TEMPLATE_ID), ids.toArray(new Long[ids.size()]), QueryConstants.IN)));
			}
		}
		return dataObject;
	}

	private static ArrayList<NotificationTemplate> getTemplates(Criteria criteria) {
		ArrayList<NotificationTemplate> templates = new ArrayList<NotificationTemplate>();
		try {
			DataObject dataObject = getTemplateDO(criteria);
			// Sorted here in memory because getTemplateDO returns the templates unordered.
			dataObject.sortRows(TEMPLATES, new SortColumn(Column.getColumn(TEMPLATES, TEMPLATE_NAME), true));
			Iterator it = dataObject.getRows(TEMPLATES);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				templates.add(new NotificationTemplate((Long) row.get(TEMPLATE_ID), toDetails(row, dataObject)));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the templates", e);
		}
		return templates;
	}

	private static JSONObject toDetails(Row template, DataObject dataObject) throws Exception {
		Long templateId = (Long) template.get(TEMPLATE_ID);
		// The column has no table, so the same criteria filters the rows of each detail table in
		// the shared DataObject down to this template.
		Criteria ofTemplate = new Criteria(Column.getColumn(null, TEMPLATE_ID), templateId, QueryConstants.EQUAL);
		JSONObject details = new JSONObject();
		details.put(TEMPLATE_ID, templateId);
		details.put(TEMPLATE_NAME, template.get(TEMPLATE_NAME));
		details.put("DESCRIPTION", template.get("DESCRIPTION") == null ? "" : template.get("DESCRIPTION"));
		details.put("MODULE_NAME", template.get("MODULE_NAME"));
		details.put("FORMAT_ID", template.get("FORMAT_ID"));
		// A null IS_SINGLE_NOTIFY removes the key, because JSONObject.put with a null value
		// removes it.
		details.put("isSingleNotify", template.get("IS_SINGLE_NOTIFY"));
		details.put("IS_DEFAULT", template.get("IS_DEFAULT"));
		if (template.get("SEND_NOTIFICATION_ABOUT") != null) {
			details.put("SEND_NOTIFICATION_ABOUT", new JSONObject((String) template.get("SEND_NOTIFICATION_ABOUT")));
		}
		JSONObject loginIds = new JSONObject();
		JSONObject ccLoginIds = new JSONObject();
		Iterator it = dataObject.getRows(NotificationConstants.NOTIFY_TEMPLATE_TO_LOGINIDS, ofTemplate);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long loginId = (Long) row.get("LOGIN_ID");
			(Boolean.TRUE.equals(row.get("IS_CC")) ? ccLoginIds : loginIds).put(loginId.toString(), HelpdeskUtil.getName(loginId));
		}
		JSONArray emailMacros = new JSONArray();
		JSONArray ccEmailMacros = new JSONArray();
		it = dataObject.getRows(NotificationConstants.NOTIFY_TEMPLATE_TO_RECIPIENT_MACROS, ofTemplate);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			(Boolean.TRUE.equals(row.get("IS_CC")) ? ccEmailMacros : emailMacros).put(row.get("MACRO_NAME"));
		}
		JSONArray customEmails = new JSONArray();
		JSONArray ccCustomEmails = new JSONArray();
		it = dataObject.getRows(NotificationConstants.NOTIFY_TEMPLATE_TO_ADDITIONAL_EMAIL_IDS, ofTemplate);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			(Boolean.TRUE.equals(row.get("IS_CC")) ? ccCustomEmails : customEmails).put(row.get("EMAIL_ID"));
		}
		Row mail = dataObject.getRow(NotificationConstants.NOTIFY_TEMPLATE_TO_EMAIL_CONTENT, ofTemplate);
		// The recipient lists are built in every case but attached only when the mail content row
		// exists, so an SMS-only template returns no mail keys.
		if (mail != null) {
			details.put("loginIds", loginIds).put("ccLoginIds", ccLoginIds).put("emailMacros", emailMacros).put("ccEmailMacros", ccEmailMacros);
			details.put("customEmails", customEmails).put("ccCustomEmails", ccCustomEmails);
			details.put("subject", mail.get("SUBJECT") == null ? "" : mail.get("SUBJECT"));
			details.put("content", mail.get("CONTENT") == null ? "" : mail.get("CONTENT"));
			details.put("mailPriority", template.get("MAIL_PRIORITY") == null ? "" : template.get("MAIL_PRIORITY"));
			// putOpt leaves format and attachmentType out when they are null, whereas the other
			// text fields default to "".
			details.putOpt("format", template.get("ATTACHMENT_FORMAT"));
			details.putOpt("attachmentType", template.get("ATTACHMENT_TYPE"));
		}
		Row sms = dataObject.getRow(NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_CONTENT, ofTemplate);
		// The SMS content row decides whether mobileNos, smsMacros and smsContent appear at all.
		if (sms != null) {
			JSONArray mobileNos = new JSONArray();
			it = dataObject.getRows(NotificationConstants.NOTIFY_TEMPLATE_TO_MOBILE_NUMBER, ofTemplate);
			while (it.hasNext()) {
				mobileNos.put(((Row) it.next()).get("MOBILE_NO"));
			}
			JSONArray smsMacros = new JSONArray();
			it = dataObject.getRows(NotificationConstants.NOTIFY_TEMPLATE_TO_SMS_RECIPIENT_MACROS, ofTemplate);
			while (it.hasNext()) {
				smsMacros.put(((Row) it.next()).get("MACRO_NAME"));
			}
			details.put("mobileNos", mobileNos).put("smsMacros", smsMacros);
			details.put("smsContent", sms.get("CONTENT") == null ? "" : sms.get("CONTENT"));
		}
		return details;
	}

	/** Templates whose name contains searchText (ignoring case) and whose columns hold searchValues' values. */
	private static Criteria getSearchCriteria(String searchText, JSONObject searchValues) {
		Criteria criteria = null;
		// Blank or null search text adds no condition; the text is trimmed and wrapped in * on
		// both sides so it may match anywhere in the name, ignoring case.
		if (searchText != null && !searchText.trim().isEmpty()) {
			criteria = new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_NAME), "*" + DBUtil.escapeDBWildChars(searchText.trim()) + "*", QueryConstants.LIKE, false);
		}
		if (searchValues != null) {
			for (String columnName : searchValues.keySet()) {
				Object value = searchValues.get(columnName);
				// Only the four template columns with a non-empty value become conditions, so an
				// unknown key or an empty filter is ignored.
				if (!isTemplateColumn(columnName) || value == null || value.toString().isEmpty()) {
					continue;
				}
				// FORMAT_ID is compared as an Integer, so its value must be numeric text; the
				// other columns are compared as text, ignoring case.
				Criteria column = "FORMAT_ID".equals(columnName) ? new Criteria(Column.getColumn(TEMPLATES, columnName), Integer.valueOf(value.toString()), QueryConstants.EQUAL)
						: new Criteria(Column.getColumn(TEMPLATES, columnName), value.toString(), QueryConstants.EQUAL, false);
				criteria = criteria == null ? column : criteria.and(column);
			}
		}
		// A null answer means no filter, and the callers then query every template.
		return criteria;
	}

	private static boolean isTemplateColumn(String columnName) {
		// Acts as the whitelist of columns that may be used for sorting, for view columns and for
		// search filters.
		return TEMPLATE_NAME.equals(columnName) || "DESCRIPTION".equals(columnName) || "MODULE_NAME".equals(columnName) || "FORMAT_ID".equals(columnName);
	}

	private static Object displayValue(String columnName, Object value, AdventNetResourceBundle rb) {
		if ("FORMAT_ID".equals(columnName)) {
			// FORMAT_ID is shown as its localized name.
			if (NotificationConstants.SMS_FORMAT_ID.equals(value)) {
				return rb.getString(NotificationConstants.SMS_FORMAT_ID_NAME);
			}
			// Any value other than SMS or both, null included, is shown as the mail name.
			return rb.getString(NotificationConstants.BOTH_FORMAT_ID.equals(value) ? NotificationConstants.BOTH_FORMAT_ID_NAME : NotificationConstants.EMAIL_FORMAT_ID_NAME);
		}
		// Other null columns are shown as "" so the grid never receives null.
		return value == null ? "" : value;
	}

	private static boolean matches(String text, String searchText) {
		// A null or blank search matches everything; otherwise the match is a case-insensitive
		// substring on the trimmed text, so " rep " matches "Weekly Report", and a null text never
		// matches a real search.
		return searchText == null || searchText.trim().isEmpty() || (text != null && text.toLowerCase().contains(searchText.trim().toLowerCase()));
	}
}
