/*
 * The base of the management listeners, bulk and single. A listener is created by the class name
 * in its report row (ADSMReports.CLASS_NAME), given the report row (init, initDetailsForBulk) and
 * the objects to change (getObjectsProps from the synced tables, getCSVObjectProps from an imported
 * CSV, or addObjectToList from a workflow task); authorized objects go to modifyObjectsList, the
 * others to failedObjectsList. The subclass turns its inputs into native attribute changes per
 * object (setNativeProps, usually through addNativePropsToObject); doBulkMgmtAction writes them to
 * the directory object by object and hands each object with its NativeError to postADActions,
 * which ends in doPostActions: the object's message, its audit row and its status for the screen.
 * completeADActions ends the run: update queue, post sync, audit, orchestration trigger.
 * The older form-driven path (modifyUser with a ReportBean, registerQueue/updateQueue/endQueue)
 * runs one object at a time and leaves the change to the subclass; a listener that has only that
 * path takes part in a bulk run through postFormActions, called from its postADActions.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.manageengine.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkMgmtListener extends AbstractListener {

	public static Logger logger = Logger.getLogger("ADMangLogger");
	public static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	protected ADMPAuthObject authObject = null;
	/** Domain name to the action ids the login holds there. */
	protected Hashtable domainVsIds = new Hashtable();
	protected ADSTemplateComponentContainer componentContainer = null;
	/** The check boxes of the form, by their bean property names. */
	protected String[] cks = null;
	protected String[] actions = null;
	protected boolean isLayoutBulkMgmt = false;
	protected boolean isPostMgmtActionSyncNeeded = true;
	protected boolean isLicenseExceeded = false;
	protected boolean isFailedObjectAuditCompleted = false;
	protected boolean useTempTable = false;
	protected Boolean isBulkModification = Boolean.FALSE;
	protected ArrayList searchAttributes = null;
	protected int dnAttribId = 1004;
	protected String nonce = "";
	protected PrintWriter out = null;
	protected String actionName = null;
	protected String moduleName = null;
	protected String objectId = null;
	/** The category of the objects (1 users, 2 groups, 3 computers, 4 contacts). */
	protected Integer categoryId = null;
	protected Long audit_id = null;
	protected DataObject auditDataObj = null;
	protected DataObject delayedTaskDO = null;
	protected ArrayList<String> actionIdList = new ArrayList<String>();
	/** Objects to change; objects that failed a check before the change. */
	public ArrayList<Properties> modifyObjectsList = new ArrayList<Properties>();
	public ArrayList<Properties> failedObjectsList = new ArrayList<Properties>();
	/** Objects written before modifyObjectsList (the groups a membership change writes). */
	public ArrayList<Properties> preModifyObjectsList = new ArrayList<Properties>();
	protected ArrayList<Long> auditIdList = new ArrayList<Long>();
	protected ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
	protected ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
	protected Hashtable nameVsDetails = new Hashtable();
	protected LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<String, String>();
	protected HashMap ouAndExcludeMap = null;
	protected ArrayList groupIncludeList = null;
	protected ArrayList groupExcludeList = null;
	protected Hashtable authorizedDomainOUHash = new Hashtable();
	protected ArrayList ouSelectedDomains = new ArrayList();
	/** Extra column values written with each result row (MESSAGE). */
	protected Hashtable addlResultIps = new Hashtable();
	/** The object key (UNIQUE_ID, else OBJECT_GUID) to its message, for the live screen. */
	public JSONObject keyVsMessageForUI = new JSONObject();
	public int modifyCount = 0;
	protected ArrayList commonErrorMessageList = new ArrayList();
	protected ArrayList postApplyColumns = null;
	protected boolean isCsv = false;
	protected String csvTableName = null;
	protected String searchLdapName = null;
	protected String exportFileName = null;
	protected int exportRowCount = 0;
	protected JSONObject policyStatusMap = new JSONObject();
	/** The action of the report (ADSMReports.ACTION_ID) the objects are authorized for. */
	protected Long reportActionId = null;

	public BulkMgmtListener() {
		super();
	}

	/** The report row, the request's bundle, login and auth object. */
	@Override
	public void init(HttpServletRequest request, Row r) {
		super.init(request, r);
		authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
		if (authObject == null && loginId != null) {
			authObject = new ADMPAuthObject(loginId);
		}
		if (authObject != null) {
			domainVsIds = authObject.getDomainActionMap();
		}
	}

	/**
	 * Makes the listener ready for a bulk run of the report: tables, object class, lists, the audit
	 * data object; with isNewAudit the run's audit record is created.
	 */
	public void initDetailsForBulk(Row reportRow, boolean isNewAudit) {
		if (reportRow != null) {
			init(reportRow);
			if (reportRow.get("ACTION_ID") != null) {
				reportActionId = Long.valueOf(reportRow.get("ACTION_ID").toString());
			}
			if (actionName == null && reportRow.get("REPORT_NAME") != null) {
				actionName = (String) reportRow.get("REPORT_NAME");
			}
		}
		if (authObject == null && loginId != null) {
			authObject = new ADMPAuthObject(loginId);
			domainVsIds = authObject.getDomainActionMap();
		}
		if (baseTableName != null) {
			objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		}
		modifyObjectsList = new ArrayList<Properties>();
		failedObjectsList = new ArrayList<Properties>();
		preModifyObjectsList = new ArrayList<Properties>();
		modifyCount = 0;
		isCompleted = true;
		continueAction = true;
		auditDataObj = getDOForCurrentThread();
		if (isNewAudit) {
			try {
				audit_id = HDTAuditUtil.fillAuditDetails(loginId, System.getProperty("user.name"), reportId, auditDataObj, rb);
				CommonUtil.getPersistence().update(auditDataObj);
				auditIdList.add(audit_id);
				orchAuditObjectIdList.add(audit_id);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot create the audit of report " + reportId, e);
			}
		}
	}

	/** An empty data object for this run's audit rows. */
	protected DataObject getDOForCurrentThread() {
		try {
			return CommonUtil.getPersistence().constructDataObject();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot construct a data object", e);
			return null;
		}
	}

	/**
	 * Reads the selected objects from the report's synced base table (criteria from the caller)
	 * into object properties by attribute id, and sorts them by authorization.
	 */
	public void getObjectsProps(JSONObject domainObject, String searchText, Criteria criteria, Long auditId, Long genId, String resultTableName) {
		try {
			ArrayList attributes = ReportAttributeHandler.getInstance().getAttributes(baseTableName, reportId);
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addSelectColumn(Column.getColumn(baseTableName, "*"));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows(baseTableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				addObjectToList(checkObjectAuthorization(getObjectProps(row, attributes)));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the objects of report " + reportId, e);
		}
	}

	/** One synced row as object properties: attribute id to value, plus the keys the run reads. */
	protected Properties getObjectProps(Row row, ArrayList attributes) {
		Properties prop = new Properties();
		for (Object attribute : attributes) {
			Properties attribProps = (Properties) attribute;
			Object value = row.get((String) attribProps.get("ATTRIB_COLUMN_NAME"));
			if (value != null) {
				prop.put(attribProps.get("ATTRIB_ID"), value.toString());
			}
		}
		Object guid = row.get("OBJECT_GUID");
		if (guid != null) {
			prop.put("OBJECT_GUID", guid.toString());
		}
		Object dn = row.get("DISTINGUISHED_NAME");
		if (dn != null) {
			prop.put("distinguishedName", dn.toString());
		}
		Object sid = row.get("SID_STRING");
		if (sid != null) {
			prop.put("SID", sid.toString());
		}
		if (row.get("UNIQUE_ID") != null) {
			prop.put("UNIQUE_ID", row.get("UNIQUE_ID"));
		}
		String objDomain = row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME").toString() : domainName;
		if (objDomain != null) {
			prop.put("DOMAIN_NAME", objDomain);
		}
		if (dn != null && objDomain != null) {
			prop.put("relativeDistinguishedName", DirectoryObjectUtil.getRelativeDN(dn.toString(), objDomain));
		}
		return prop;
	}

	/** An object outside the login's delegated OUs for the report's action is marked invalid. */
	protected Properties checkObjectAuthorization(Properties prop) {
		String objDomain = prop.get("DOMAIN_NAME") != null ? prop.get("DOMAIN_NAME").toString() : domainName;
		if (reportActionId != null && !HelpdeskUtil.isAuthorizedObject(getDN(prop), objDomain, reportActionId, authObject, false)) {
			prop.put("isValid", false);
			prop.put("STATUS", rb.getString("admp.mgmt.common.statmsg.access_denied"));
		}
		return prop;
	}

	/**
	 * Objects of an imported CSV: each row's key value (searchLdapName) is looked up in the base
	 * table; rows whose object is found are changed, the others fail.
	 */
	public void getCSVObjectProps(Criteria criteria) {
		try {
			ArrayList attributes = ReportAttributeHandler.getInstance().getAttributes(baseTableName, reportId);
			String keyColumn = getColumnName(attributes, searchLdapName);
			DataObject csvRows = CommonUtil.getPersistence().get(csvTableName, criteria);
			Iterator rows = csvRows.getRows(csvTableName);
			while (rows.hasNext()) {
				Row csvRow = (Row) rows.next();
				Object key = csvRow.get(searchLdapName);
				Properties prop = null;
				if (key != null && keyColumn != null) {
					Criteria crit = new Criteria(Column.getColumn(baseTableName, keyColumn), key.toString(), 0, false)
							.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0, false));
					DataObject objects = CommonUtil.getPersistence().get(baseTableName, crit);
					if (objects != null && !objects.isEmpty()) {
						prop = checkObjectAuthorization(getObjectProps(objects.getFirstRow(baseTableName), attributes));
					}
				}
				if (prop == null) {
					prop = new Properties();
					prop.put("OBJECT_GUID", String.valueOf(key));
					prop.put("isValid", false);
					prop.put("STATUS", rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
				}
				prop.put("CSV_UNIQUE_ID", csvRow.get("CSV_UNIQUE_ID"));
				addObjectToList(prop);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the CSV objects of report " + reportId, e);
		}
	}

	private String getColumnName(ArrayList attributes, String ldapName) {
		if ("objectGUID".equalsIgnoreCase(ldapName)) {
			return "OBJECT_GUID";
		}
		if ("distinguishedName".equalsIgnoreCase(ldapName)) {
			return "DISTINGUISHED_NAME";
		}
		for (Object attribute : attributes) {
			Properties p = (Properties) attribute;
			if (ldapName != null && ldapName.equalsIgnoreCase((String) p.get("ATTRIB_LDAP_NAME"))) {
				return (String) p.get("ATTRIB_COLUMN_NAME");
			}
		}
		return null;
	}

	/** The CSV table gets its key values trimmed, so that they match the synced values. */
	public void updateCSVTempTable() {
		try {
			DataObject csvRows = CommonUtil.getPersistence().get(csvTableName, (Criteria) null);
			Iterator rows = csvRows.getRows(csvTableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object value = row.get(searchLdapName);
				if (value instanceof String && !value.equals(((String) value).trim())) {
					row.set(searchLdapName, ((String) value).trim());
					csvRows.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(csvRows);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot prepare the CSV table " + csvTableName, e);
		}
	}

	/**
	 * An object to change: it goes to failedObjectsList when a check marked it invalid (isValid
	 * false), else to modifyObjectsList; objects without a domain get the listener's.
	 */
	public void addObjectToList(Properties prop) {
		if (prop.get("DOMAIN_NAME") == null && domainName != null) {
			prop.put("DOMAIN_NAME", domainName);
		}
		String dn = getDN(prop);
		if (prop.get("relativeDistinguishedName") == null && dn != null && domainName != null) {
			prop.put("relativeDistinguishedName", DirectoryObjectUtil.getRelativeDN(dn, domainName));
		}
		Object isValid = prop.get("isValid");
		if (isValid != null && !Boolean.parseBoolean(isValid.toString())) {
			failedObjectsList.add(prop);
		} else {
			modifyObjectsList.add(prop);
		}
	}

	/**
	 * The rows of one object (its values by LDAP name) for the tables of the report: table to its
	 * rows (one per object) in tableRowMap, table to one row per value of a multi-valued
	 * attribute in relationalTableRowMap, each keyed by tableKey = key; uiValues gets the values
	 * by attribute id.
	 */
	public void addRow(Properties props, String key, Hashtable tableRowMap, Hashtable relationalTableRowMap, Hashtable uiValues, Integer reportId, String tableKey) {
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId, null)) {
			String tableName = (String) table;
			Row row = null;
			for (Object attribute : ReportAttributeHandler.getInstance().getAttributes(tableName, reportId)) {
				Properties attribProps = (Properties) attribute;
				String column = (String) attribProps.get("ATTRIB_COLUMN_NAME");
				Object value = props.get(attribProps.get("ATTRIB_LDAP_NAME"));
				if (value == null || column == null || column.equals(tableKey)) {
					continue;
				}
				ArrayList values = value instanceof ArrayList ? (ArrayList) value : new ArrayList(java.util.Collections.singletonList(value));
				uiValues.put(attribProps.get("ATTRIB_ID"), values.size() == 1 ? values.get(0) : values);
				if (Integer.valueOf(1).equals(attribProps.get("RELATIONAL_TYPE"))) {
					ArrayList rows = (ArrayList) relationalTableRowMap.get(tableName);
					if (rows == null) {
						rows = new ArrayList();
						relationalTableRowMap.put(tableName, rows);
					}
					for (Object item : values) {
						Row relRow = new Row(tableName);
						relRow.set(tableKey, key);
						relRow.set(column, item);
						rows.add(relRow);
					}
				} else if (!values.isEmpty()) {
					if (row == null) {
						row = new Row(tableName);
						row.set(tableKey, key);
					}
					row.set(column, values.get(0));
				}
			}
			if (row != null) {
				ArrayList rows = (ArrayList) tableRowMap.get(tableName);
				if (rows == null) {
					rows = new ArrayList();
					tableRowMap.put(tableName, rows);
				}
				rows.add(row);
			}
		}
	}

	/** Hands the same native changes to every object to change (each gets its own copy). */
	public void addNativePropsToObject(Properties adAttributeDetails) {
		for (Properties prop : modifyObjectsList) {
			prop.put("adAttributeDetails", getClonedADAttributeDetails(adAttributeDetails));
		}
	}

	/** A copy of the native changes whose lists can be changed without touching the original. */
	public Properties getClonedADAttributeDetails(Properties adAttributeDetails) {
		Properties clone = new Properties();
		if (adAttributeDetails == null) {
			return clone;
		}
		for (Map.Entry entry : adAttributeDetails.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof ArrayList) {
				ArrayList list = new ArrayList();
				for (Object item : (ArrayList) value) {
					list.add(item instanceof Properties ? ((Properties) item).clone() : item);
				}
				value = list;
			}
			clone.put(entry.getKey(), value);
		}
		return clone;
	}

	/** Hook: the subclass turns its inputs into the native changes of each object. */
	public void setNativeProps() {
	}

	/**
	 * Starts the run on a thread of its own: the changes, then completeADActions. The screen
	 * follows it through isCompleted, modifyCount and keyVsMessageForUI.
	 */
	public void modifyBulk() {
		isCompleted = false;
		continueAction = true;
		Thread action = new Thread("BulkMgmtActionThread") {
			@Override
			public void run() {
				try {
					String message = doBulkMgmtAction();
					if (message != null && !message.isEmpty()) {
						setCommonErrorMessage(message);
						auditFailedObjects(message, modifyObjectsList);
					}
					completeADActions();
				} catch (Exception e) {
					logger.log(Level.WARNING, "Bulk action of report " + reportId + " failed", e);
				} finally {
					isCompleted = true;
					continueAction = false;
				}
			}
		};
		action.start();
	}

	/**
	 * Writes the native changes of each object to the directory and hands the object, with the
	 * NativeError of its change under ErrorHandler, to postADActions. An empty return means the
	 * run went through; a message means it failed as a whole.
	 */
	public String doBulkMgmtAction() {
		try {
			ArrayList<Properties> all = new ArrayList<Properties>(preModifyObjectsList);
			all.addAll(modifyObjectsList);
			for (Properties prop : all) {
				if (!continueAction) {
					break;
				}
				prop.put("ErrorHandler", applyNativeProps(prop));
				postADActions(prop);
			}
			return "";
		} catch (Exception e) {
			logger.log(Level.WARNING, "Bulk action of report " + reportId + " failed", e);
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/** Writes one object's native changes; a failure is recorded under its relative DN. */
	protected NativeError applyNativeProps(Properties prop) {
		NativeError nativeError = new NativeError();
		String dn = getDN(prop);
		String objDomain = prop.get("DOMAIN_NAME") != null ? prop.get("DOMAIN_NAME").toString() : domainName;
		Object key = prop.get("relativeDistinguishedName");
		if (key == null) {
			key = dn;
			if (dn != null) {
				prop.put("relativeDistinguishedName", dn);
			}
		}
		Properties adAttributeDetails = (Properties) prop.get("adAttributeDetails");
		if (adAttributeDetails == null) {
			adAttributeDetails = new Properties();
		}
		try {
			if (prop.containsKey("password")) {
				try {
					ADHandlerForMgmt.setPassword(objDomain, loginId, getValue(prop, "SID"), dn, (String) prop.get("password"));
					prop.put("isResetPasswordSuccess", "true");
				} catch (LocalizedException le) {
					prop.put("isResetPasswordSuccess", "false");
					throw le;
				}
			}
			ArrayList setList = (ArrayList) adAttributeDetails.get("setAttributeList");
			ArrayList modifyList = (ArrayList) adAttributeDetails.get("modifyAttributeList");
			ArrayList winNTList = (ArrayList) adAttributeDetails.get("winNTProviderList");
			if (!isEmpty(setList) || !isEmpty(modifyList) || !isEmpty(winNTList)) {
				ADHandlerForMgmt.modifyUser(objDomain, loginId, getValue(prop, "SID"), dn, null, setList, modifyList, winNTList, null, null);
			}
			ArrayList inheritList = (ArrayList) adAttributeDetails.get("modifyInheritancePermissionAttributeList");
			if (!isEmpty(inheritList)) {
				for (Object item : inheritList) {
					int flag = Integer.parseInt(String.valueOf(((Properties) item).get("ATTRIB_VALUE")));
					ADHandlerForMgmt.modifyInheritanceFlag(objDomain, loginId, getValue(prop, "SID"), dn, CommonUtil.escapeDN(dn), flag);
				}
			}
			ArrayList fullNameList = (ArrayList) adAttributeDetails.get("fullNameAttribute");
			if (!isEmpty(fullNameList)) {
				String name = (String) ((Properties) fullNameList.get(0)).get("ATTRIB_VALUE");
				ADHandlerForMgmt.renameObject(objDomain, loginId, dn, name);
			}
		} catch (LocalizedException le) {
			nativeError.setErrorList(key, "SEVERE", "", le.getMessage(rb), le.getMessage(rb));
		} catch (Exception e) {
			nativeError.setErrorList(key, "SEVERE", "", e.getMessage(), e.getMessage());
		}
		return nativeError;
	}

	private static boolean isEmpty(ArrayList list) {
		return list == null || list.isEmpty();
	}

	/** Per object after its change; by default the post actions with its native changes. */
	@Override
	public void postADActions(Properties prop) {
		doPostActions(prop, (Properties) prop.get("adAttributeDetails"));
	}

	/**
	 * The object's outcome: its message (from its NativeError and any action-specific text), its
	 * audit row, the lists the triggers read, and its status for the screen.
	 */
	public void doPostActions(Properties prop, Properties adAttributeDetails) {
		if (adAttributeDetails == null) {
			adAttributeDetails = new Properties();
		}
		String message = getNativeErrorMessage(prop, adAttributeDetails);
		boolean isSuccess = isSuccess(prop);
		String guid = prop.get("OBJECT_GUID") != null ? prop.get("OBJECT_GUID").toString() : "";
		String objDomain = prop.get("DOMAIN_NAME") != null ? prop.get("DOMAIN_NAME").toString() : domainName;
		String objectName = getObjectName(prop);
		try {
			if (auditDataObj == null) {
				auditDataObj = getDOForCurrentThread();
			}
			Long objId = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, guid, objDomain, auditDataObj, objClass != null ? objClass.getObjectClass() : null);
			prop.put("AUDIT_OBJECT_ID", objId);
			Hashtable auditInfo = new Hashtable();
			auditInfo.put("object_id", objId);
			auditInfo.put("error_msg", message);
			if (!isSuccess) {
				auditInfo.put("status_code", HDTAuditUtil.FAILURE);
			}
			TechAuditAPI.getInstance().auditUserModification(loginId, actionName != null ? rb.getString(actionName) : "", objectName, objDomain,
					(ArrayList) adAttributeDetails.get("setAttributeList"), (ArrayList) adAttributeDetails.get("modifyAttributeList"),
					(ArrayList) adAttributeDetails.get("winNTProviderList"), message, objId, auditDataObj, rb);
			postAuditAction(prop, adAttributeDetails, auditInfo);
			HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
			if (isSuccess) {
				auditObjectIdList.add(objId);
				Hashtable details = new Hashtable();
				details.putAll(prop);
				nameVsDetails.put(objectName, details);
				guidOUNameMap.put(guid, DirectoryObjectUtil.getOUNameFromDN(getDN(prop)));
			}
			addDelayedTask(objId);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit " + objectName, e);
		}
		prop.put("STATUS", message);
		prop.put("IS_SUCCESS", isSuccess);
		Object key = prop.get("UNIQUE_ID") != null ? prop.get("UNIQUE_ID") : guid;
		keyVsMessageForUI.put(String.valueOf(key), message);
		modifyCount++;
	}

	/** Whether the object's change went through: its NativeError holds nothing for it. */
	protected boolean isSuccess(Properties prop) {
		NativeError nativeError = (NativeError) prop.get("ErrorHandler");
		if (nativeError == null) {
			return true;
		}
		ArrayList errors = nativeError.getErrorList(prop.get("relativeDistinguishedName"));
		return errors == null || errors.isEmpty();
	}

	/** The object's message: success or the failure of its change, with the action's own text. */
	public String getNativeErrorMessage(Properties prop, Properties adAttributeDetails) {
		StringBuilder message = new StringBuilder();
		try {
			ADHandler.handleError((NativeError) prop.get("ErrorHandler"), String.valueOf(prop.get("relativeDistinguishedName")));
			message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		} catch (LocalizedException le) {
			message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb)));
		}
		Object specific = prop.get("actionSpecifErrorMessage");
		if (specific != null && specific.toString().length() > 0) {
			message.append(" ").append(specific);
		}
		return message.toString();
	}

	/** Hook after an object's audit row; nothing by default. */
	public void postAuditAction(Properties prop, Properties adAttributeDetails, Hashtable auditInfo) {
	}

	/** Audits the objects that failed before any change, with their own STATUS or the message. */
	public void auditFailedObjects(String commonMessage, ArrayList<Properties> objects) {
		if (objects == null) {
			return;
		}
		try {
			if (auditDataObj == null) {
				auditDataObj = getDOForCurrentThread();
			}
			for (Properties prop : objects) {
				String message = (String) prop.getOrDefault("STATUS", commonMessage);
				String guid = prop.get("OBJECT_GUID") != null ? prop.get("OBJECT_GUID").toString() : "";
				Long objId = HDTAuditUtil.fillAuditObjDetails(audit_id, getObjectName(prop), guid, domainName, auditDataObj, objClass != null ? objClass.getObjectClass() : null);
				Hashtable auditInfo = new Hashtable();
				auditInfo.put("object_id", objId);
				auditInfo.put("error_msg", message);
				auditInfo.put("status_code", HDTAuditUtil.FAILURE);
				HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
				Object key = prop.get("UNIQUE_ID") != null ? prop.get("UNIQUE_ID") : guid;
				keyVsMessageForUI.put(String.valueOf(key), String.valueOf(message));
			}
			if (audit_id != null) {
				CommonUtil.getPersistence().update(auditDataObj);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit the failed objects", e);
		}
		isFailedObjectAuditCompleted = true;
	}

	/**
	 * Ends the run: the update queue, a sync of the changed attributes, the audit, and the
	 * orchestration trigger for the changed objects.
	 */
	public void completeADActions() {
		try {
			mergeDataObjects();
			endTableUpdateQueue();
			if (isPostMgmtActionSyncNeeded && domainName != null && baseTableName != null) {
				ArrayList domains = new ArrayList();
				domains.add(domainName);
				initiateSync(domains, getModifiedMgmtAttributeList(reportId), Boolean.TRUE);
				syncCompleted();
			}
			if (auditDataObj != null && audit_id != null) {
				CommonUtil.getPersistence().update(auditDataObj);
			}
			if (objClass != null && !auditObjectIdList.isEmpty()) {
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUNameMap, objClass.getId(), nameVsDetails, loginId, reportId, actionIdList, domainName, rb);
				orchestrationTrigger.start();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot complete report " + reportId, e);
		}
		isCompleted = true;
		continueAction = false;
	}

	/** Hook for listeners that collect rows in data objects of their own; nothing by default. */
	public void mergeDataObjects() {
	}

	/** Writes the rows queued by this run and ends its registration. */
	public void endTableUpdateQueue() {
		if (queueRegID != null) {
			QueueHandler.getInstance().postNativeData(queueRegID);
			QueueHandler.getInstance().deRegister(queueRegID);
			queueRegID = null;
		}
	}

	/**
	 * Syncs the attributes of the report's objects in the domains and returns the attributes the
	 * run reads (LDAP names).
	 */
	public ArrayList initiateSync(ArrayList domainList, ArrayList attributeList, Boolean isPostSync) {
		return initiateSync(domainList, null, attributeList, isPostSync);
	}

	public ArrayList initiateSync(ArrayList domainList, ArrayList containerList, ArrayList attributeList, Boolean isPostSync) {
		if (attributeList == null) {
			attributeList = getAttributeList();
		}
		try {
			String reportType = (String) ReportsUtil.getReportTypes(baseTableName).get(0);
			for (Object domain : domainList) {
				if (domain != null) {
					ADSyncUtil.runSyncAndWaitForCompletion((String) domain, reportType, attributeList);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Sync of report " + reportId + " failed", e);
		}
		return attributeList;
	}

	/** The sync started by initiateSync is over (initiateSync waits for it). */
	public void syncCompleted() {
		waitForSyncCompletion();
	}

	/** LDAP names of the columns the report's action changes (none without a report, as for the webhook listener). */
	public ArrayList getModifiedMgmtAttributeList(Integer reportId) {
		ArrayList ldapNames = new ArrayList();
		ArrayList columns = reportId == null ? null : ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
		if (columns != null) {
			for (Object column : columns) {
				Object ldapName = ((Properties) column).get("ATTRIB_LDAP_NAME");
				if (ldapName != null && !ldapNames.contains(ldapName)) {
					ldapNames.add(ldapName);
				}
			}
		}
		return ldapNames;
	}

	/** The report's attributes (LDAP names). */
	public ArrayList getReportAttributeList() {
		return getAttributeList();
	}

	/**
	 * Queues the object's delayed tasks (delayedTaskDO, filled while it was changed) as a
	 * membership task stamped with its audit object id.
	 */
	protected void addDelayedTask(Long objectId) {
		try {
			if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
				Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					r.set("OBJECT_ID", objectId);
					r.set("QUEUED_TIME", System.currentTimeMillis());
				}
				Class taskClass = Class.forName("com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask");
				DelayedTask task = (DelayedTask) taskClass.getConstructor(DataObject.class).newInstance(delayedTaskDO);
				BGTaskUtil.addToQueue(task);
				delayedTaskDO = null;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot queue the delayed task of " + objectId, e);
		}
	}

	/**
	 * Queues in delayedTaskDO the group changes that run later: more than 10000 same-domain groups
	 * (task 1) and cross-domain groups (task 2). Moved groups leave the caller's lists; true when
	 * a task was queued.
	 */
	protected boolean processDelayedTasks(ArrayList<String> groupList, ArrayList<String> removeGroupList, Hashtable<String, ArrayList<Properties>> otherDomainAddGroups,
			Hashtable<String, ArrayList<String>> otherDomainRemoveGroups, String objGuid, String objDN, Long actionId) {
		try {
			delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			if (groupList.size() > 10000 || removeGroupList.size() > 10000) {
				Long taskId = addTaskRow(1, objGuid, objDN, actionId);
				addMultiInput(taskId, "ADD_GROUPS", groupList);
				addMultiInput(taskId, "REMOVE_GROUPS", removeGroupList);
				groupList.clear();
				removeGroupList.clear();
			}
			if (!otherDomainAddGroups.isEmpty() || !otherDomainRemoveGroups.isEmpty()) {
				Long taskId = addTaskRow(2, objGuid, objDN, actionId);
				ArrayList<String> addDNs = new ArrayList<String>();
				for (ArrayList<Properties> groups : otherDomainAddGroups.values()) {
					for (Properties group : groups) {
						addDNs.add(group.getProperty("DISTINGUISHED_NAME"));
					}
				}
				ArrayList<String> removeDNs = new ArrayList<String>();
				for (ArrayList<String> groups : otherDomainRemoveGroups.values()) {
					removeDNs.addAll(groups);
				}
				addMultiInput(taskId, "ADD_GROUPS", addDNs);
				addMultiInput(taskId, "REMOVE_GROUPS", removeDNs);
				otherDomainAddGroups.clear();
				otherDomainRemoveGroups.clear();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot queue the delayed group changes of " + objDN, e);
		}
		return delayedTaskDO != null && !delayedTaskDO.isEmpty();
	}

	private Long addTaskRow(int taskType, String objGuid, String objDN, Long actionId) throws Exception {
		Row r = new Row("ADSMBackgroundTaskQueue");
		r.set("LOGIN_ID", loginId);
		r.set("SOURCE_ACTION", String.valueOf(reportId));
		r.set("ACTION_NAME", actionId != null ? actionId.toString() : actionName);
		r.set("DOMAIN_NAME", domainName);
		r.set("TASK_ID", taskType);
		delayedTaskDO.addRow(r);
		com.adventnet.persistence.DataAccess.fillGeneratedValues(delayedTaskDO);
		Long taskId = (Long) r.get("TASK_QUEUE_ID");
		addInput(taskId, "OBJECT_GUID", objGuid);
		addInput(taskId, "OBJECT_DN", objDN);
		return taskId;
	}

	private void addInput(Long taskId, String name, String value) throws Exception {
		Row r = new Row("BackgroundTaskInputDetails");
		r.set("TASK_QUEUE_ID", taskId);
		r.set("ATTRIB_NAME", name);
		r.set("VALUE", value);
		delayedTaskDO.addRow(r);
	}

	private void addMultiInput(Long taskId, String name, ArrayList<String> values) throws Exception {
		if (values.isEmpty()) {
			return;
		}
		Row r = new Row("BackgroundTaskInputDetails");
		r.set("TASK_QUEUE_ID", taskId);
		r.set("ATTRIB_NAME", name);
		r.set("VALUE", String.valueOf(values.size()));
		r.set("IS_MULTIPLE_VALUE", true);
		delayedTaskDO.addRow(r);
		com.adventnet.persistence.DataAccess.fillGeneratedValues(delayedTaskDO);
		Long inputId = (Long) r.get("TASK_INPUT_ID");
		for (String value : values) {
			Row v = new Row("BackgroundTaskMultiInputDetails");
			v.set("TASK_INPUT_ID", inputId);
			v.set("VALUE", value);
			delayedTaskDO.addRow(v);
		}
	}

	/** Whether the login may do the action on the object (DN) by its delegated OUs. */
	public boolean isOUDelegated(String dn, Long actionId) {
		String objDomain = domainName;
		return HelpdeskUtil.isAuthorizedObject(dn, objDomain, actionId, authObject, false);
	}

	/** Records on the object the actions it is not delegated for (a StringBuffer, which ResetPasswordListener appends to). */
	public void fillOUAuthErrorMessage(Properties prop, LinkedHashSet<String> actionKeys) {
		StringBuilder actions = new StringBuilder();
		for (String key : actionKeys) {
			if (actions.length() > 0) {
				actions.append(", ");
			}
			actions.append(rb.getString(key));
		}
		String text = MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), actions.toString());
		Object earlier = prop.get("actionSpecifErrorMessage");
		prop.put("actionSpecifErrorMessage", new StringBuffer(earlier == null ? text : earlier + " " + text));
	}

	/** The object's DN: its distinguishedName, else the DN attribute of its class. */
	public String getDN(Properties prop) {
		Object dn = prop.get("distinguishedName");
		if (dn == null) {
			dn = prop.get(Integer.valueOf(dnAttribId));
		}
		return dn == null ? null : dn.toString();
	}

	/** Records the DN the object gets when renamed to name (CN=name under its parent). */
	public void addUpdatedDNToProp(Properties prop, String name) {
		String dn = getDN(prop);
		int end = dn == null ? -1 : getRDNEnd(dn);
		if (end > 0) {
			prop.put("updatedDN", "CN=" + name + dn.substring(end));
		}
	}

	/** The index of the first comma of the DN that is not escaped, else -1. */
	private static int getRDNEnd(String dn) {
		for (int i = 0; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == ',') {
				return i;
			}
		}
		return -1;
	}

	/** One attribute change (set value) in the native form. */
	public Properties getAttributeProps(String ldapName, String value) {
		Properties p = new Properties();
		p.put("DATA_HANDLER_TYPE", 3L);
		p.put("ATTRIB_VALUE_COUNT", 1L);
		p.put("ATTRIB_LDAP_NAME", ldapName);
		p.put("ATTRIB_VALUE", value);
		return p;
	}

	/**
	 * The logon name the component gives the object: its name input is a format expanded against
	 * the object, its domain input (a parameter named like DOMAIN) the UPN suffix, else the domain.
	 */
	public JSONObject getFormattedLogonName(TemplateComponent component, Properties objProps) {
		JSONObject logonName = new JSONObject();
		String name = "";
		String domain = domainName;
		for (TemplateUIComponent uiComponent : component.getAllUIComponents()) {
			String value = uiComponent.getValue();
			if (value == null || value.isEmpty()) {
				continue;
			}
			if (uiComponent.paramName != null && uiComponent.paramName.toUpperCase().contains("DOMAIN")) {
				domain = value;
			} else {
				try {
					name = FormatClientUtil.getFormatValue(Long.valueOf(value), objProps, domainName, "");
				} catch (NumberFormatException e) {
					name = value;
				}
			}
		}
		logonName.put("name", name == null ? "" : name);
		logonName.put("domain", domain == null ? "" : domain);
		return logonName;
	}

	/** The object's name for audits and messages. */
	protected String getObjectName(Map prop) {
		for (int id : new int[]{1006, 1010, 2047, 3001, 10008, 8001}) {
			String value = getValue(prop, Integer.valueOf(id));
			if (!value.isEmpty()) {
				return value;
			}
		}
		String dn = prop instanceof Properties ? getDN((Properties) prop) : null;
		return dn != null ? DirectoryObjectUtil.getNameFromDN(dn) : "";
	}

	public String getObjectName(Hashtable hash) {
		return getObjectName((Map) hash);
	}

	/** The value of an attribute; null, "null" and "-" give "". */
	public String getValue(Hashtable h, int attribId) {
		return getValue((Map) h, Integer.valueOf(attribId));
	}

	public String getValue(Map h, Object key) {
		Object o = h.get(key);
		if (o instanceof ArrayList) {
			o = ((ArrayList) o).isEmpty() ? null : ((ArrayList) o).get(0);
		}
		String s = o == null ? null : o.toString();
		if (s == null || s.equalsIgnoreCase("null") || s.equals("-")) {
			s = "";
		}
		return s;
	}

	/** Sets the first change of the list to the attribute and value, for the audit. */
	public void fillAttribs(ArrayList list, String attribName, Object attribValue) {
		Properties prop = (Properties) list.get(0);
		prop.put("ATTRIB_LDAP_NAME", attribName);
		if (attribValue instanceof String) {
			prop.put("ATTRIB_VALUE", attribValue.toString());
		} else if (attribValue instanceof ArrayList) {
			prop.put("ATTRIB_VALUE_COUNT", 2L);
			prop.put("ATTRIB_VALUE", attribValue);
		}
	}

	/** Hook: the inputs the subclass acts on; none by default. */
	public HashMap<String, Object> getInputMap() {
		return new HashMap<String, Object>();
	}

	/** Hook: extra values the result screen needs; none by default. */
	public HashMap<String, Object> getDependantParams() {
		return new HashMap<String, Object>();
	}

	/** Hook: adds columns the result screen shows for the inputs; none by default. */
	public void fillDependentColumns(ArrayList columns) {
	}

	/** The columns shown after the action: the report's changed columns and the dependent ones. */
	public ArrayList getPostApplyColumns() {
		if (postApplyColumns == null) {
			postApplyColumns = new ArrayList();
			ArrayList modified = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
			if (modified != null) {
				postApplyColumns.addAll(modified);
			}
			fillDependentColumns(postApplyColumns);
		}
		return postApplyColumns;
	}

	/** Hook for the form path: the report's columns after a change. */
	public ArrayList getModifiedViewColumns(Integer reportId, HttpServletRequest request) {
		return ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
	}

	/** Every key of the result screen starts with no message. */
	public void initKeyVsMessageForUI(JSONArray resultList) {
		for (int i = 0; i < resultList.length(); i++) {
			JSONObject row = resultList.optJSONObject(i);
			if (row != null) {
				Object key = row.opt("UNIQUE_ID") != null ? row.opt("UNIQUE_ID") : row.opt("OBJECT_GUID");
				if (key != null && !keyVsMessageForUI.has(String.valueOf(key))) {
					keyVsMessageForUI.put(String.valueOf(key), "");
				}
			}
		}
	}

	public void setCommonErrorMessage(String message) {
		commonErrorMessageList.add(message);
	}

	public ArrayList getCommonErrorMessageList() {
		return commonErrorMessageList;
	}

	/** The run's results as a file of the type (csv, html, ...) through the export of reports. */
	public void exportReport(String reportType, ArrayList attributeList, Map inputParams, HttpServletRequest request, HttpServletResponse response) {
		try {
			exportFileName = inputParams.get("fileName") + "." + (reportType.isEmpty() ? "csv" : reportType.toLowerCase());
			response.setContentType("text/csv");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + exportFileName + "\"");
			PrintWriter writer = response.getWriter();
			StringBuilder header = new StringBuilder();
			for (Object column : attributeList) {
				header.append(csv(((Properties) column).get("ATTRIB_DISPLAY_NAME") != null ? rb.getString((String) ((Properties) column).get("ATTRIB_DISPLAY_NAME")) : ((Properties) column).get("ATTRIB_LDAP_NAME"))).append(',');
			}
			writer.println(header.append(csv(rb.getString("admp.common.text.status"))));
			exportRowCount = 0;
			ArrayList<Properties> all = new ArrayList<Properties>(modifyObjectsList);
			all.addAll(failedObjectsList);
			for (Properties prop : all) {
				StringBuilder line = new StringBuilder();
				for (Object column : attributeList) {
					line.append(csv(getValue(prop, ((Properties) column).get("ATTRIB_ID")))).append(',');
				}
				writer.println(line.append(csv(prop.get("STATUS"))));
				exportRowCount++;
			}
			writer.flush();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Export of report " + reportId + " failed", e);
		}
	}

	private static String csv(Object value) {
		String s = value == null ? "" : value.toString();
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	public String getExportFileName() {
		return exportFileName;
	}

	public int getExportRowCount() {
		return exportRowCount;
	}

	public Long getAuditId() {
		return audit_id;
	}

	public Integer getReportId() {
		return reportId;
	}

	public JSONObject getPolicyStatusMap() {
		return policyStatusMap;
	}

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}

	public void addToActionIdList(Long actionId) {
		if (actionId != null && !actionIdList.contains(actionId.toString())) {
			actionIdList.add(actionId.toString());
		}
	}

	public String getActionName() {
		return actionName;
	}

	public void setComponentContainer(ADSTemplateComponentContainer componentContainer) {
		this.componentContainer = componentContainer;
	}

	public void setContinueAction(boolean continueAction) {
		this.continueAction = continueAction;
	}

	public void setIsCsv(boolean isCsv) {
		this.isCsv = isCsv;
	}

	public boolean getIsCsv() {
		return isCsv;
	}

	public void setCsvTableName(String csvTableName) {
		this.csvTableName = csvTableName;
	}

	public String getCsvTableName() {
		return csvTableName;
	}

	public void setSearchLdapName(String searchLdapName) {
		this.searchLdapName = searchLdapName;
	}

	/** For the search: true once the run is over or has been asked to stop. */
	@Override
	public boolean isCompleted() {
		return isCompleted || !continueAction;
	}

	/** Lets a report drop the attributes it cannot fetch; all are fetched by default. */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}

	/** Fetches the objects of one container for the form path's search. */
	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getObjects(domainName, loginId, distinguishedName, attributeList, "(objectClass=*)", listener);
	}

	/* ---- the form path (ReportBean) ---- */

	/**
	 * Changes one object of the form path; the subclass does the change and returns the message.
	 * With layout properties the call goes to the form without them by default.
	 */
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		return modifyUser(result, attributeList, bean, domainName, loginId, audit_info, auditDataObj);
	}

	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		return "";
	}

	/**
	 * The bulk run's step for a listener that has only the form path: the object (its values by
	 * attribute id) goes through modifyUser under its own audit row; its message is its status.
	 */
	protected void postFormActions(Properties prop, ReportBean bean, Properties layoutProps) {
		Hashtable auditInfo = new Hashtable();
		auditInfo.put("object_id", HDTAuditUtil.fillAuditObjDetails(audit_id, getObjectName(prop), prop.getProperty("OBJECT_GUID"), domainName, auditDataObj, objClass.getObjectClass()));
		String message = modifyUser(prop, null, bean, layoutProps, domainName, loginId, auditInfo, auditDataObj);
		auditInfo.put("error_msg", message);
		HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
		prop.put("STATUS", message);
		keyVsMessageForUI.put(String.valueOf(prop.get("UNIQUE_ID") != null ? prop.get("UNIQUE_ID") : prop.get("OBJECT_GUID")), message);
		modifyCount++;
	}

	/**
	 * Finds the one object the CSV row's filter names and changes it through modifyUser; a missing
	 * or duplicate object gives its message.
	 */
	public String modifyCSVUser(String searchString, ReportBean bean, Properties layoutProps, String defaultNamingContext, Long loginId, Hashtable audit_info, DataObject auditDataObj, ArrayList attributeList) {
		try {
			Properties values = getAttributeValues(domainName, defaultNamingContext, loginId, attributeList, searchString);
			Hashtable result = toResult(values);
			return modifyUser(result, attributeList, bean, layoutProps, domainName, loginId, audit_info, auditDataObj);
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** The directory values of the one object the filter matches. */
	protected Properties getAttributeValues(String domainName, String defaultNamingContext, Long loginId, ArrayList attributeList, String searchString) throws Exception {
		ArrayList values = ADHandler.getObjectsWithOutListener(ADHandler.getDomainDetails(domainName, loginId), defaultNamingContext, attributeList, searchString);
		if (values == null || values.isEmpty()) {
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
		} else if (values.size() > 1) {
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.duplicate_object_exists"));
		}
		return (Properties) values.get(0);
	}

	/** Directory values (by LDAP name) as a result row by attribute id. */
	protected Hashtable toResult(Properties values) {
		Hashtable result = new Hashtable();
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId, null)) {
			for (Object attribute : ReportAttributeHandler.getInstance().getAttributes((String) table, reportId)) {
				Properties p = (Properties) attribute;
				Object value = values.get(p.get("ATTRIB_LDAP_NAME"));
				if (value instanceof ArrayList) {
					value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
				}
				if (value != null) {
					result.put(p.get("ATTRIB_ID"), value.toString());
				}
			}
		}
		Object guid = values.get("objectGUID");
		if (guid instanceof ArrayList) {
			guid = ((ArrayList) guid).isEmpty() ? null : ((ArrayList) guid).get(0);
		}
		result.put("OBJECT_GUID", guid == null ? "" : guid.toString());
		return result;
	}

	/** Hook: values the form path's run reads from the bean before its objects. */
	public void setTaskCommonValues(ReportBean bean) {
	}

	/** Hook: the message of a form that left every field empty. */
	public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
	}

	/** The form's CSV rows as the request's result list (read by the form path). */
	public void setCSVRows(HttpServletRequest request, ReportBean bean, String operation) {
	}

	/** The groups the login may change in the domain. */
	public void populateIncludedAndExcludedGroup(String domainName, Long loginId) {
		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
		groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}

	/** The containers the form chose. */
	public ArrayList getContainerList(HttpServletRequest request, ReportBean bean) {
		ArrayList domainList = new ArrayList();
		domainList.add(domainName);
		return ListenerUtil.getContainerList(request, domainList, (Hashtable) bean.get("domainOUList"), (Hashtable) bean.get("domainVsExcludeChildOU"), (Hashtable) bean.get("excludedOUList"), ouSelectedDomains);
	}

	/** Appends to the filter the search text's terms (comma separated) on the search attributes. */
	public void getSearchString(String searchString, StringBuffer filter) {
		StringTokenizer token = new StringTokenizer(searchString, ",");
		filter.append("(|");
		while (token.hasMoreTokens()) {
			String s = CommonUtil.escapeSpecialCharacters(token.nextToken());
			if (searchAttributes != null) {
				for (Object attribute : searchAttributes) {
					filter.append("(" + attribute + "=*" + s + "*)");
				}
			}
			filter.append("(name=*" + s + "*)");
		}
		filter.append(")");
	}

	/** The result rows of the form path: the domain and generation they are written under. */
	protected void setTableProps(String domainName) {
		setTableProps(domainName, generationId);
	}

	protected void setTableProps(String domainName, Long generationId) {
		this.domainName = domainName;
		if (generationId != null) {
			this.generationId = generationId;
		}
	}

	/** Registers this run's rows for the update queue. */
	protected void registerQueue() {
		queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), getTableColumns());
	}

	/** Writes the rows queued so far. */
	protected void updateQueue() {
		if (queueRegID != null) {
			QueueHandler.getInstance().postNativeData(queueRegID);
		}
	}

	/** Ends the registration of the update queue. */
	protected void endQueue() {
		endTableUpdateQueue();
	}

	@Override
	protected void completedAction() {
		super.completedAction();
	}

	@Override
	protected void setErrorMessage(String errorMessage) {
		super.setErrorMessage(errorMessage);
	}

	/** The domain the listener runs in. */
	public String getDomainName() {
		return domainName;
	}

	/** Hook: whether the report's rows are synced before the search. */
	protected boolean isSyncSupportedReport() {
		return Boolean.TRUE;
	}
}
