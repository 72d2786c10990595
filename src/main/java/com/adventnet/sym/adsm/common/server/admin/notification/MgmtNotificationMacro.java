/*
 * Fills the macros of a management notification with the values of the objects that one action
 * handled. init receives: list (object name to its details: a Hashtable of macro key, e.g.
 * "jsp.login.user_name" or "admp.common.attrib_disp_name.password", or plain keys such as password,
 * mail, mobile and manager, to value), auditObjectIdList, objectId (the object type), auditDO,
 * storageDir, and requestId and automationId when a workflow or an automation ran the action.
 * Without a list, the objects are the audit objects of auditObjectIdList, by name.
 * setAdditionalDetails adds values shared by all objects (e.g. the action and its time). A macro is
 * written %key%; the user name macro is each object's name. For the technicians, each object macro
 * is replaced by the values of all objects, comma-separated; for a user (his mail address or
 * mobile number in his details) by his own values; for a manager by those of his objects.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MgmtNotificationMacro implements NotificationMacro {

	private static Logger logger = Logger.getLogger(MgmtNotificationMacro.class.getName());

	private static final String USER_NAME_MACRO = "jsp.login.user_name";
	private static final String PASSWORD_MACRO = "admp.common.attrib_disp_name.password";
	private static final String MANAGER_MACRO = "admp.workflow.notification.macros.Manager";

	private Hashtable ids = new Hashtable();
	private Integer notifyType = null;
	private HashMap additionalDetails = new HashMap();
	/** object name (made unique where names repeat or are unknown) to its macro values, in the order of the list given */
	private LinkedHashMap<String, Map<String, String>> objects = new LinkedHashMap<String, Map<String, String>>();

	@Override
	public void init(Hashtable hashtable) {
		this.ids = hashtable;
		objects.clear();
		Object list = hashtable.get("list");
		if (list instanceof Map) {
			for (Object name : ((Map) list).keySet()) {
				Map<String, String> values = new HashMap<String, String>();
				Object details = ((Map) list).get(name);
				if (details instanceof Map) {
					for (Object key : ((Map) details).keySet()) {
						Object value = ((Map) details).get(key);
						values.put(key.toString(), value == null ? "" : value.toString());
					}
				}
				values.put(USER_NAME_MACRO, name.toString());
				copy(values, "password", PASSWORD_MACRO);
				copy(values, "manager", MANAGER_MACRO);
				copy(values, MANAGER_MACRO, "manager");
				objects.put(name.toString(), values);
			}
		}
		Object auditObjectIds = hashtable.get("auditObjectIdList");
		if (objects.isEmpty() && auditObjectIds instanceof List) {
			// without a name table, the names of the audit objects (ADSMAuditObjs.OBJECT_NAME), in the order of their ids
			for (Object objectId : (List) auditObjectIds) {
				String name = getAuditObjectName(objectId);
				Map<String, String> values = new HashMap<String, String>();
				values.put(USER_NAME_MACRO, name == null ? "" : name);
				String key = name == null ? "" : name;
				while (objects.containsKey(key)) {
					key = key + "#" + objectId;
				}
				objects.put(key, values);
			}
		}
	}

	private static String getAuditObjectName(Object objectId) {
		try {
			Row row = DataAccess.get("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, QueryConstants.EQUAL)).getRow("ADSMAuditObjs");
			return row == null ? null : (String) row.get("OBJECT_NAME");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the audit object " + objectId, e);
			return null;
		}
	}

	/** Values that every object's notification shows, by macro key. */
	public void setAdditionalDetails(HashMap details) {
		if (details != null) {
			additionalDetails.putAll(details);
		}
	}

	private static void copy(Map<String, String> values, String from, String to) {
		if (values.containsKey(from) && !values.containsKey(to)) {
			values.put(to, values.get(from));
		}
	}

	/** The objects (all, or those whose audit object ids are given, by their index in auditObjectIdList). */
	private List<Map<String, String>> selected(ArrayList<Long> objectIds) {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(objects.values());
		Object auditIds = ids.get("auditObjectIdList");
		if (objectIds == null || !(auditIds instanceof List)) {
			return all;
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Long objectId : objectIds) {
			int index = ((List) auditIds).indexOf(objectId);
			if (index >= 0 && index < all.size()) {
				result.add(all.get(index));
			}
		}
		return result;
	}

	private String replace(String content, List<Map<String, String>> values) {
		if (content == null) {
			return null;
		}
		for (Object key : additionalDetails.keySet()) {
			Object value = additionalDetails.get(key);
			content = content.replace("%" + key + "%", value == null ? "" : value.toString());
		}
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		for (Map<String, String> object : values) {
			keys.addAll(object.keySet());
		}
		for (String key : keys) {
			StringBuilder joined = new StringBuilder();
			for (Map<String, String> object : values) {
				String value = object.get(key);
				if (value != null && !value.isEmpty()) {
					joined.append(joined.length() == 0 ? "" : ", ").append(value);
				}
			}
			content = content.replace("%" + key + "%", joined.toString());
		}
		return content;
	}

	@Override
	public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails) {
		return replace(content, selected(null));
	}

	@Override
	public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails, ArrayList<Long> objectIds) {
		return replace(content, selected(objectIds));
	}

	/** An HTML table of the objects: one column per macro named, one row per object. */
	@Override
	public String parseMacroForAdminWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<Long> objectIds, ArrayList<String> resultArrayList) {
		return table(resourceBundle, macroNames, selected(objectIds));
	}

	@Override
	public String parseMacroForManagerWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<String> fieldNames, ArrayList<Long> objectIds, ArrayList<String> managerNames) {
		List<Map<String, String>> managed = new ArrayList<Map<String, String>>();
		for (Map<String, String> object : selected(objectIds)) {
			if (managerNames == null || managerNames.contains(object.get("manager"))) {
				managed.add(object);
			}
		}
		return table(resourceBundle, macroNames, managed);
	}

	private static String table(AdventNetResourceBundle rb, ArrayList<String> macroNames, List<Map<String, String>> values) {
		StringBuilder html = new StringBuilder("<table border=\"1\"><tr>");
		for (String macro : macroNames) {
			html.append("<th>").append(escape(rb == null ? macro : rb.getString(macro))).append("</th>");
		}
		html.append("</tr>");
		for (Map<String, String> object : values) {
			html.append("<tr>");
			for (String macro : macroNames) {
				html.append("<td>").append(escape(object.get(macro) == null ? "" : object.get(macro))).append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Adds each object's mail address to mailDetails, with the object's name. */
	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId) {
		parseMacroUserNotificationMaildIds(mailDetails, customerId, null);
	}

	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId, ArrayList<Long> objectIds) {
		for (Map<String, String> object : selected(objectIds)) {
			String mail = object.get("mail");
			if (mail != null && !mail.isEmpty()) {
				mailDetails.put(mail, object.get(USER_NAME_MACRO));
			}
		}
	}

	/** Adds each manager (among fieldNames when given) to managerMailIds, with the mail addresses of his objects' details (managerMail). */
	@Override
	public void parseMacroManagerNotificationMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerMailIds, Long customerId, ArrayList<String> fieldNames) {
		for (Map<String, String> object : objects.values()) {
			String manager = object.get("manager");
			String managerMail = object.get("managerMail");
			if (manager == null || manager.isEmpty() || managerMail == null || managerMail.isEmpty()) {
				continue;
			}
			ArrayList<String> mails = managerMailIds.get(manager);
			if (mails == null) {
				mails = new ArrayList<String>();
				managerMailIds.put(manager, mails);
			}
			if (!mails.contains(managerMail)) {
				mails.add(managerMail);
			}
			mailDetails.put(managerMail, manager);
		}
	}

	@Override
	public void parseMacroManagerMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerToMailIds, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds,
			ArrayList<String> fieldNames) {
		parseMacroManagerNotificationMaildIds(mailDetails, managerToMailIds, customerId, fieldNames);
		for (ArrayList<String> mails : managerToMailIds.values()) {
			emailIds.addAll(mails);
		}
	}

	/** One mail per object with a mail address: mailDetails gets the address mapped to its subject and content; the address is added to emailIds. */
	@Override
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails) {
		return parseMacroForUserNotification(content, subject, resourceBundle, customerId, emailIds, mailDetails, null);
	}

	@Override
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails,
			ArrayList<Long> objectIds) {
		JSONObject mails = mailDetails == null ? new JSONObject() : mailDetails;
		for (Map<String, String> object : selected(objectIds)) {
			String mail = object.get("mail");
			if (mail == null || mail.isEmpty()) {
				continue;
			}
			List<Map<String, String>> one = new ArrayList<Map<String, String>>();
			one.add(object);
			mails.put(mail, new JSONObject().put("subject", replace(subject, one)).put("content", replace(content, one)));
			if (emailIds != null) {
				emailIds.add(mail);
			}
		}
		return mails;
	}

	@Override
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails,
			ArrayList<Long> objectIds, Hashtable hash) {
		return parseMacroForUserNotification(content, subject, resourceBundle, customerId, emailIds, mailDetails, objectIds);
	}

	/** The subject and content for a manager, the macros filled with the values of his objects. */
	@Override
	public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds,
			String managerName) {
		return parseMacroForManagerNotification(content, subject, resourceBundle, customerId, fieldNames, emailIds, managerName, null);
	}

	@Override
	public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds,
			String managerName, ArrayList<Long> objectIds) {
		List<Map<String, String>> managed = new ArrayList<Map<String, String>>();
		for (Map<String, String> object : selected(objectIds)) {
			if (managerName != null && managerName.equals(object.get("manager"))) {
				managed.add(object);
			}
		}
		return new JSONObject().put("subject", replace(subject, managed)).put("content", replace(content, managed));
	}

	/** Adds each object's mobile number to result, with the object's name. */
	@Override
	public void parseMacroUserMobileNo(JSONObject result, Long customerId) {
		parseMacroUserMobileNo(result, customerId, null);
	}

	@Override
	public void parseMacroUserMobileNo(JSONObject result, Long customerId, ArrayList<Long> objectIds) {
		for (Map<String, String> object : selected(objectIds)) {
			String mobile = object.get("mobile");
			if (mobile != null && !mobile.isEmpty()) {
				result.put(mobile, object.get(USER_NAME_MACRO));
			}
		}
	}

	@Override
	public Hashtable getIds() {
		return ids;
	}

	/** Each audit object id of the list to its index among the objects. */
	@Override
	public HashMap getObjIdVsUserIndexId(ArrayList<Long> objectIds) {
		HashMap indexes = new HashMap();
		Object auditIds = ids.get("auditObjectIdList");
		for (int i = 0; objectIds != null && i < objectIds.size(); i++) {
			indexes.put(objectIds.get(i), auditIds instanceof List ? ((List) auditIds).indexOf(objectIds.get(i)) : i);
		}
		return indexes;
	}

	@Override
	public String getStorageDir() {
		return (String) ids.get("storageDir");
	}

	@Override
	public Long getRequestId() {
		Object requestId = ids.get("requestId");
		return requestId instanceof Long ? (Long) requestId : null;
	}

	/** Writes the objects' details (one line per object, one column per key) to csvFileName in the storage folder, for a mail to attach. */
	@Override
	public void exportResults(Long customerId, String csvFileName, AdventNetResourceBundle resourceBundle, Long[] notificationType, String exportFormat, String form_tool) {
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		for (Map<String, String> object : objects.values()) {
			keys.addAll(object.keySet());
		}
		keys.remove("password");
		keys.remove(PASSWORD_MACRO);
		File file = new File(getStorageDir(), csvFileName);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(csvLine(new ArrayList<String>(keys), resourceBundle, true));
			for (Map<String, String> object : objects.values()) {
				ArrayList<String> values = new ArrayList<String>();
				for (String key : keys) {
					values.add(object.get(key) == null ? "" : object.get(key));
				}
				out.write(csvLine(values, resourceBundle, false));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot export the notification's objects to " + file, e);
		}
	}

	private static String csvLine(List<String> values, AdventNetResourceBundle rb, boolean isHeader) {
		StringBuilder line = new StringBuilder();
		for (String value : values) {
			String text = isHeader && rb != null ? rb.getString(value) : value;
			line.append(line.length() == 0 ? "" : ",").append('"').append(text.replace("\"", "\"\"")).append('"');
		}
		return line.append("\r\n").toString();
	}

	@Override
	public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo) {
		return replace(content, selected(null));
	}

	@Override
	public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, ArrayList<Long> objectIds) {
		return replace(content, selected(objectIds));
	}

	/** One SMS per object with a mobile number: jsonObject gets the number mapped to its content; the number is added to smsTo. */
	@Override
	public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, JSONObject jsonObject) {
		return parseSMSMacroForUserNotification(content, resourceBundle, customerId, smsTo, jsonObject, null);
	}

	@Override
	public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, JSONObject jsonObject, ArrayList<Long> objectIds) {
		JSONObject messages = jsonObject == null ? new JSONObject() : jsonObject;
		for (Map<String, String> object : selected(objectIds)) {
			String mobile = object.get("mobile");
			if (mobile == null || mobile.isEmpty()) {
				continue;
			}
			List<Map<String, String>> one = new ArrayList<Map<String, String>>();
			one.add(object);
			messages.put(mobile, replace(content, one));
			if (smsTo != null) {
				smsTo.add(mobile);
			}
		}
		return messages;
	}

	/** The objects' names, comma-separated. */
	@Override
	public String parseMacro(AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> users) {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> object : objects.values()) {
			String name = object.get(USER_NAME_MACRO);
			if (name != null && !name.isEmpty()) {
				names.add(name);
			}
		}
		return String.join(", ", names);
	}

	@Override
	public DataObject getAuditDO() {
		Object auditDO = ids.get("auditDO");
		return auditDO instanceof DataObject ? (DataObject) auditDO : null;
	}

	/** Takes each object's manager from its details' manager macro where only that was given. */
	@Override
	public void getAndSetManagerDetails(Long customerId) {
		for (Map<String, String> object : objects.values()) {
			copy(object, MANAGER_MACRO, "manager");
		}
	}

	/** The objects' details, by name. */
	@Override
	public JSONObject getObjectProperties() {
		JSONObject properties = new JSONObject();
		for (Map.Entry<String, Map<String, String>> object : objects.entrySet()) {
			properties.put(object.getKey(), new JSONObject(object.getValue()));
		}
		return properties;
	}

	@Override
	public List<String> getGuidList(List<String> fieldValue) {
		return fieldValue;
	}

	@Override
	public void setNotifyType(Integer key) {
		this.notifyType = key;
	}

	@Override
	public Integer getNotifyType() {
		return notifyType;
	}

	@Override
	public boolean isAutomationAction() {
		return ids.get("automationId") != null;
	}

	@Override
	public boolean getWorkflowExecution() {
		return Boolean.TRUE.equals(ids.get("isWorkflowExecution"));
	}

	/** The values shared by the objects (the action and its time, ...). */
	@Override
	public HashMap getActionDetails() {
		return additionalDetails;
	}

	@Override
	public String[] getWfCommentMailIds() {
		return new String[0];
	}
}
