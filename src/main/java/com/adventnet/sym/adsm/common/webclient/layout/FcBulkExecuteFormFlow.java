/*
 * Takes a bulk request's CSV text, parses it into value vectors and stages it: one
 * FcBulkObjectCreationDetails row for the run, then per CSV line one index row holding its layout,
 * validation message and STAGED status, followed by the line's field values written to the
 * category's staging tables as user data. stageObjects also fills the FcBulkExecuteFormBean that
 * importAndExecute hands to the category's bulk listener. Readers page through the index rows and
 * rebuild each object's form data by laying its staged values over a freshly initialised layout
 * container. Modification runs also resolve each object's GUID from the user report table by its
 * search key. Status requests read back each object's status and message by index id.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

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
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bulk flow: objects imported from a CSV are staged (FcBulkObjectCreationDetails, one
 * FcBulkObjectIndexDetails row per object and its values in the category's staging tables, as
 * user data), and a run of the category's bulk listener then takes them page by page: each
 * object's user data over its layout's template data, validated, is what the listener writes.
 * Reached as /FcBulkExecuteForm.do (HandlerDispatchAction) with methodToCall importAndExecute or
 * getBulkStatus.
 */
public class FcBulkExecuteFormFlow {

	/**
	 * One logger is shared by every method here, and every failure is logged rather than thrown.
	 * The only exception to that is importAndExecute.
	 */
	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * Set lazily by getInstance. The instance keeps no per-run state: the two request methods read
	 * everything from the request, and the rest are static.
	 */
	private static FcBulkExecuteFormFlow instance = null;

	/** the LDAP names an imported object is looked up by, in order */
	public static final String[] mgmtSearchCritLdapNames = {"sAMAccountName", "userPrincipalName", "distinguishedName", "mail", "name"};

	/**
	 * Holds one row per staged object, keyed by its generated OBJECT_INDEX_ID. The row carries the
	 * run's creation id, LAYOUT_ID, VALIDATION_STATUS_MSG, STATUS and, for modifications,
	 * OBJECT_GUID. Paging, layout lookup and GUID updates all read this table.
	 */
	private static final String INDEX_TABLE = "FcBulkObjectIndexDetails";

	/**
	 * Synchronized so that two threads making the first call cannot each create and keep a
	 * separate instance.
	 */
	public static synchronized FcBulkExecuteFormFlow getInstance() {
		if (instance == null) {
			instance = new FcBulkExecuteFormFlow();
		}
		return instance;
	}

	/**
	 * Stages the request's CSV ("csvData": a header line of LDAP names, then one line per object)
	 * for "templateCategoryId" (with "layoutId", "domainName", "commonContainerName" and, for
	 * modifications, "keyLdapName") and starts the category's bulk listener on it. Answers
	 * {"objectCreationId"}.
	 */
	public void importAndExecute(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// This bundle localises the validation messages that are produced while the objects are
		// staged.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Can be null when the session has no login attribute. stageObjects then leaves loginId
		// out of the properties used to fill fields.
		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		// A missing or non-numeric category id throws NumberFormatException here, before anything
		// is staged.
		Long templateCategoryId = Long.valueOf(request.getParameter("templateCategoryId"));
		String layoutParam = request.getParameter("layoutId");
		// An absent or empty layoutId becomes null, which makes initForBulkExecution fall back to
		// the category's default layout.
		Long layoutId = layoutParam == null || layoutParam.equals("") ? null : Long.valueOf(layoutParam);
		String domainName = request.getParameter("domainName");
		// The first parsed line is the header of LDAP names and the rest are objects. If csvData
		// has no non-blank line, csv.get(0) fails.
		List<Vector> csv = parseCSV(request.getParameter("csvData"));
		FcBulkExecuteFormBean bean = new FcBulkExecuteFormBean();
		// stageObjects fills bean while it stages: creation id, layout, action id, DP values, key
		// column and search strings. It returns null after logging any failure.
		Long creationId = stageObjects(templateCategoryId, layoutId, domainName, loginId, rb, csv.get(0), csv.subList(1, csv.size()), request.getParameter("keyLdapName"), bean, request.getParameter("commonContainerName"));
		// A failed staging stops here, so the listener is never started for a run whose creation
		// row or objects were not all written.
		if (creationId == null) {
			throw new IOException("Objects of category " + templateCategoryId + " not staged");
		}
		// The listener class is looked up from the category's BULK_MGMT_LISTENER_CLASS, and a new
		// listener is made on every call.
		IMgmtListener listener = bean.getIMgmtListener();
		// The listener works from the bean's state, so it sees the staged run exactly as
		// stageObjects recorded it.
		listener.doBulkAction(request, bean, new FcIamApps(templateCategoryId), loginId);
		// Only the creation id goes back. The client passes it to getBulkStatus to read the
		// per-object results.
		FcExecuteFormFlow.writeJSON(response, new JSONObject().put("objectCreationId", creationId));
	}

	/**
	 * The result rows of the run "objectCreationId": [{"objectIndexId", "status", "message"}, ...]
	 * under "objects".
	 */
	public void getBulkStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Long creationId = Long.valueOf(request.getParameter("objectCreationId"));
		JSONArray objects = new JSONArray();
		HashMap details = FcLayoutViewHandler.getUserObjectDetails(creationId);
		// One entry is written per index id, in the order getObjectIndexIds returns them. Details
		// are looked up in the map keyed by that id.
		for (Long objectIndexId : FcLayoutViewHandler.getObjectIndexIds(creationId)) {
			HashMap objectDetails = (HashMap) details.get(objectIndexId);
			JSONObject object = new JSONObject().put("objectIndexId", objectIndexId);
			// An index id with no details entry is still listed, with empty status and message, so
			// the answer always covers every staged object.
			object.put("status", objectDetails == null ? "" : objectDetails.get("STATUS"));
			object.put("message", objectDetails == null ? "" : objectDetails.get("STATUS_MESSAGE"));
			objects.put(object);
		}
		FcExecuteFormFlow.writeJSON(response, new JSONObject().put("objects", objects));
	}

	/**
	 * The lines of CSV text as value vectors (quoted values may hold commas and doubled quotes).
	 */
	static List<Vector> parseCSV(String text) {
		// Each non-blank physical line becomes one Vector of string values, in line order.
		ArrayList<Vector> lines = new ArrayList<Vector>();
		// Lines are split on LF or CRLF before any quote handling, so a quoted value cannot span
		// lines. Lines of only whitespace are skipped.
		for (String line : text.split("\r?\n")) {
			if (line.trim().equals("")) {
				continue;
			}
			Vector values = new Vector();
			StringBuilder value = new StringBuilder();
			boolean quoted = false;
			// A single pass with one flag: quoted is true between an opening and a closing quote,
			// and commas are literal while it is set.
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (quoted) {
					// Inside quotes a doubled quote is one literal quote, and i++ skips its second
					// half. For example, a,"b ""c"", d" parses to a and b "c", d.
					if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						value.append('"');
						i++;
					} else if (ch == '"') {
						quoted = false;
					} else {
						value.append(ch);
					}
				} else if (ch == '"') {
					quoted = true;
				} else if (ch == ',') {
					// Values are not trimmed: a, b yields a and " b". The trimming happens later,
					// in stageObjects, for the key and header values.
					values.add(value.toString());
					value.setLength(0);
				} else {
					value.append(ch);
				}
			}
			// The last value is added after the loop, so a line always has one more value than it
			// has unquoted commas. For example, a, gives a and an empty value.
			values.add(value.toString());
			lines.add(values);
		}
		return lines;
	}

	/**
	 * Stages the imported objects for a run and sets up bean for it. Each object's fields are
	 * filled from its CSV values by their components (over the layout's fields) and validated
	 * against the required fields; an object with an empty required field keeps its message in
	 * VALIDATION_STATUS_MSG and the run reports it failed. keyLdapName (modifications) names the
	 * column the objects are found by. Answers the creation id.
	 */
	public static Long stageObjects(Long templateCategoryId, Long layoutId, String domainName, Long loginId, AdventNetResourceBundle rb, Vector headers, List<Vector> rows, String keyLdapName, FcBulkExecuteFormBean bean, String commonContainerName) {
		try {
			// This first initialisation runs with no creation id yet. It resolves the layout (the
			// given one or the category default) and the modification flag that staging needs
			// before the creation row exists.
			bean.initForBulkExecution(null, templateCategoryId, layoutId, domainName, commonContainerName, loginId, rb, null);
			Long usedLayoutId = bean.getDefaultLayoutId();
			DataObject creationDO = CommonUtil.getPersistence().constructDataObject();
			Row creationRow = new Row("FcBulkObjectCreationDetails");
			creationRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
			creationRow.set("LAYOUT_ID", usedLayoutId);
			creationRow.set("DOMAIN_NAME", domainName);
			creationRow.set("CONTAINER_NAME", commonContainerName);
			creationRow.set("LOGIN_ID", loginId);
			creationRow.set("CREATED_TIME", System.currentTimeMillis());
			creationDO.addRow(creationRow);
			CommonUtil.getPersistence().add(creationDO);
			// The id is read back from the row after add. Every index row of the run is keyed by
			// it.
			Long creationId = (Long) creationRow.get("OBJECT_CREATION_ID");
			// This second initialisation records the real creation id. It passes the already
			// resolved layout, so the default lookup is not repeated, while action id and DP
			// values are fetched again.
			bean.initForBulkExecution(creationId, templateCategoryId, usedLayoutId, domainName, commonContainerName, loginId, rb, null);

			FcLayout layout = new FcLayout(usedLayoutId, rb, domainName);
			IMgmtHandler handler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcIamApps iamApps = new FcIamApps(templateCategoryId);
			// The mandatory field ids are computed once for the layout's selected applications and
			// then reused for every object's validation.
			ArrayList<Long> mandatory = FcValidation.getConsolidatedMandatoryList(layout.getSelectedIamAppsJsonArray(), iamApps);
			ArrayList searchCrit = new ArrayList();
			ArrayList searchStrings = new ArrayList();
			ArrayList imported = new ArrayList();
			// keyIndex is -1 when no key name is given or the header lacks it. Search criteria,
			// search strings and imported objects then all stay empty, and
			// updateGUIDForImportedObjects has nothing to look up.
			int keyIndex = keyLdapName == null ? -1 : FcExecuteFormFlow.getLdapNameIndex(headers, keyLdapName);
			if (keyIndex != -1) {
				searchCrit.add(keyLdapName);
			}
			// Each CSV line gets its own freshly initialised template, because filling from CSV
			// changes the field objects. userData collects those same field objects.
			for (Vector values : rows) {
				FcFormDataContainer template = new FcFormDataContainer();
				template.init(layout, true);
				handler.updateFieldsAttributes(template);
				FcFormDataContainer userData = new FcFormDataContainer();
				Properties prop = new Properties();
				prop.put("domainName", domainName);
				if (loginId != null) {
					prop.put("loginId", loginId);
				}
				prop.put("templateCategoryId", templateCategoryId);
				Enumeration<FcLayoutField> e = template.elements();
				while (e.hasMoreElements()) {
					FcLayoutField field = e.nextElement();
					// Fields with no component or no attributes have no column to read from the
					// CSV and are left out of userData.
					if (field.getIComponent() == null || field.getFcAttributeList().isEmpty()) {
						continue;
					}
					ArrayList filled = new ArrayList();
					// Only fields whose component reports a value are added to userData, so
					// staging writes no rows for columns the CSV did not fill.
					if (field.getIComponent().fillValuesFromCSV(field, headers, values, filled, prop)) {
						userData.put(field.getFieldId(), field);
					}
				}
				String validationMsg = "";
				// Validation is skipped for categories listed in bumTemplateCategoryIdList and for
				// modification runs, leaving the message empty. Otherwise it checks the template,
				// whose fields are the ones the CSV values were filled into.
				if (!FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId) && !bean.getIsMgmtModification()) {
					validationMsg = FcValidation.getValidationStatusMsg(templateCategoryId, template, rb, mandatory, iamApps);
				}
				DataObject objectDO = CommonUtil.getPersistence().constructDataObject();
				// The index row is added on its own, before the values, because its generated
				// OBJECT_INDEX_ID keys every staging row of the object.
				Row indexRow = new Row(INDEX_TABLE);
				indexRow.set("OBJECT_CREATION_ID", creationId);
				indexRow.set("LAYOUT_ID", usedLayoutId);
				indexRow.set("VALIDATION_STATUS_MSG", validationMsg);
				// Every object starts as STAGED, whether or not it passed validation. The failure
				// shows only in VALIDATION_STATUS_MSG.
				indexRow.set("STATUS", "STAGED");
				objectDO.addRow(indexRow);
				CommonUtil.getPersistence().add(objectDO);
				Long objectIndexId = (Long) indexRow.get("OBJECT_INDEX_ID");
				DataObject valuesDO = CommonUtil.getPersistence().constructDataObject();
				// The values are written as index type userDataId. The readers later load this
				// same type back as the object's user data.
				fillDataObject(valuesDO, objectIndexId, FcExecuteActionConstants.userDataId, userData, templateCategoryId);
				// One row is written per application the layout selects. Each id is taken as a
				// Number and stored as an int.
				for (Object appId : layout.getSelectedIamAppsJsonArray()) {
					Row appRow = new Row("FcBulkUserSelectedIamAppVals");
					appRow.set("OBJECT_INDEX_ID", objectIndexId);
					appRow.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.userDataId);
					appRow.set("IAMAPP_ID", ((Number) appId).intValue());
					valuesDO.addRow(appRow);
				}
				// An object's value rows and application rows are persisted in one add.
				CommonUtil.getPersistence().add(valuesDO);
				// The size check guards short CSV lines. A line without the key column gets no
				// search string and no imported entry, so it is never looked up by GUID.
				if (keyIndex != -1 && keyIndex < values.size()) {
					searchStrings.add(values.get(keyIndex).toString().trim());
					Properties importedProps = new Properties();
					// searchStrings and imported stay in step: both receive the same trimmed key,
					// one entry per object that has one, in CSV order.
					importedProps.put("searchKey", values.get(keyIndex).toString().trim());
					importedProps.put("objectIndexId", objectIndexId);
					imported.add(importedProps);
				}
			}
			// Header names are trimmed so they match LDAP names even when the CSV puts spaces
			// after its commas.
			ArrayList csvLdapNames = new ArrayList();
			for (Object header : headers) {
				csvLdapNames.add(header.toString().trim());
			}
			// searchCrit holds the key name at most once. Validation-on-import is always off for
			// runs staged here.
			bean.setImportDetails(searchCrit, searchStrings, imported, csvLdapNames, false);
			return creationId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Objects of category " + templateCategoryId + " not staged", e);
			return null;
		}
	}

	/**
	 * The staging tables of the category: its single-value table, the tables its attributes are
	 * staged in, and the tables of selected applications and custom attributes.
	 */
	public static ArrayList<String> getStagingTables(Long templateCategoryId) {
		ArrayList<String> tables = new ArrayList<String>();
		// The category's single-value table always comes first. The attribute tables follow in the
		// order they are first seen, and the two fixed tables come last.
		tables.add(FcLayoutUpdateHandler.getBulkLayoutTableName(templateCategoryId));
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
			// These joins go from the category to its fields and from each field to its
			// attributes. Only attribute rows linked to the category through a field are read.
			query.addJoin(new com.adventnet.ds.query.Join("FcTemplateCategoryToFields", "FcFieldToAttributes", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
			query.addJoin(new com.adventnet.ds.query.Join("FcFieldToAttributes", FcMgmtHandler.ATTRIB_TABLE, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(FcMgmtHandler.ATTRIB_TABLE);
			while (it.hasNext()) {
				String table = (String) ((Row) it.next()).get("BULK_LAYOUT_TABLE_NAME");
				// Empty table names and repeats are skipped, so each table appears once even when
				// many attributes share it.
				if (table != null && !table.equals("") && !tables.contains(table)) {
					tables.add(table);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staging tables of category " + templateCategoryId + " not read", e);
		}
		// The application and custom-attribute tables are appended if they are not already
		// present, so they are always in the result.
		for (String table : new String[]{"FcBulkUserSelectedIamAppVals", "FcBulkUserCustomAttrVals"}) {
			if (!tables.contains(table)) {
				tables.add(table);
			}
		}
		return tables;
	}

	/**
	 * The display text of a staging column: the display key of the attribute staged there.
	 */
	public static String getColumnDisplayName(String tableName, String columnName, AdventNetResourceBundle rb) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(FcMgmtHandler.ATTRIB_TABLE, "BULK_LAYOUT_TABLE_NAME"), tableName, QueryConstants.EQUAL);
			// The attribute is matched on both its staging table and its column. The same column
			// name in another table does not match.
			criteria = criteria.and(new Criteria(Column.getColumn(FcMgmtHandler.ATTRIB_TABLE, "ATTRIB_COLUMN_NAME"), columnName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(FcMgmtHandler.ATTRIB_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				String key = (String) dataObject.getFirstRow(FcMgmtHandler.ATTRIB_TABLE).get("ATTRIB_DISP_NAME");
				// When a bundle is given, the display key is localised; otherwise the raw key is
				// returned. A row with a null key yields null.
				return rb != null && key != null ? rb.getString(key) : key;
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Display name of " + columnName + " not read", e);
		}
		// When no attribute is staged in that column, or the lookup fails, the column name itself
		// is the display text.
		return columnName;
	}

	/**
	 * Writes the fields' values into dataObj as the object's rows of the given index type.
	 */
	public static void fillDataObject(DataObject dataObj, Long objectIndexId, int objectIndexType, FcFormDataContainer container, Long templateCategoryId) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			// Fields with no component or no attributes have nothing to stage. The null check
			// matters here because containers passed in may hold such fields.
			if (field.getIComponent() == null || field.getFcAttributeList() == null || field.getFcAttributeList().isEmpty()) {
				continue;
			}
			// Each field adds its own rows through its component. A failing field is logged and
			// skipped, so the other fields are still staged.
			try {
				// Rows are only added to dataObj here. The caller persists it, as stageObjects
				// does with valuesDO.
				field.getIComponent().addRowForBulkMgmt(field, dataObj, objectIndexId, objectIndexType, templateCategoryId);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Value of field " + field.getFieldId() + " not staged", ex);
			}
		}
	}

	/**
	 * The fields of container whose staged value dataObj holds, filled with it.
	 */
	public static FcFormDataContainer fillFieldsFromBulkLayoutTables(FcFormDataContainer container, DataObject dataObj, Long templateCategoryId, Properties prop, AdventNetResourceBundle rb) {
		FcFormDataContainer filled = new FcFormDataContainer();
		// A null dataObj gives an empty container rather than null, so callers can apply or return
		// it without a check.
		if (dataObj == null) {
			return filled;
		}
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (field.getIComponent() == null || field.getFcAttributeList() == null || field.getFcAttributeList().isEmpty()) {
				continue;
			}
			try {
				// Only fields whose component finds a staged value are put into the result. Those
				// entries are the same field objects as in container, now filled.
				if (field.getIComponent().fillFromBulkLayoutTable(field, dataObj, templateCategoryId, prop)) {
					filled.put(field.getFieldId(), field);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Staged value of field " + field.getFieldId() + " not read", ex);
			}
		}
		return filled;
	}

	/**
	 * The data an object is written with: the layout's fields (template data) with the staged
	 * user data applied over them and the domain's defaults filled.
	 */
	public static FcFormDataContainer getResultDataContainer(Long objectIndexId, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Long layoutId, FcLayout layout, ADMPAuthObject authObject, Long parentActionId, boolean checkAuthorization, Hashtable dpValues, boolean isModification, Properties prop) {
		try {
			// The layout is chosen in order: the given layout, then layoutId, then the LAYOUT_ID
			// of the object's index row. If that row is missing, the layout is built from a null
			// id.
			if (layout == null) {
				if (layoutId == null) {
					Properties index = getIndexDetails(objectIndexId);
					layoutId = (Long) index.get("LAYOUT_ID");
				}
				layout = new FcLayout(layoutId, rb, domainName);
			}
			FcFormDataContainer result = new FcFormDataContainer();
			result.init(layout, true);
			IMgmtHandler handler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			handler.updateFieldsAttributes(result);
			// Domain-specific defaults are set on the fresh container before the staged values are
			// applied onto it.
			if (dpValues != null) {
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, result, domainName, rb, loginId, templateCategoryId);
			}
			if (objectIndexId != null) {
				// A separate container is filled with the staged values so that result's own field
				// objects stay untouched until applyTemplate combines the two.
				FcFormDataContainer userTemplate = new FcFormDataContainer();
				userTemplate.init(layout, true);
				handler.updateFieldsAttributes(userTemplate);
				DataObject staged = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId, false, null);
				// A prop passed in is modified here: domainName is put into the caller's
				// Properties.
				Properties fillProps = prop != null ? prop : new Properties();
				if (domainName != null) {
					fillProps.put("domainName", domainName);
				}
				FcFormDataContainer userData = fillFieldsFromBulkLayoutTables(userTemplate, staged, templateCategoryId, fillProps, rb);
				FcExecuteFormFlow.applyTemplate(result, userData);
			}
			// Authorised fields are filled only when authorisation is asked for and an auth object
			// is present. Either one alone skips this step.
			if (checkAuthorization && authObject != null) {
				FcExecuteFormFlow.fillAuthorizedFields(authObject, result, templateCategoryId, domainName, parentActionId);
			}
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Result data of object " + objectIndexId + " not built", e);
			return new FcFormDataContainer();
		}
	}

	private static Properties getIndexDetails(Long objectIndexId) throws Exception {
		Properties details = new Properties();
		// The value in a Properties cannot be null, so only non-null columns are copied. A missing
		// row yields empty details.
		DataObject dataObject = CommonUtil.getPersistence().get(INDEX_TABLE, new Criteria(Column.getColumn(INDEX_TABLE, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(INDEX_TABLE);
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					details.put(column, row.get(column));
				}
			}
		}
		return details;
	}

	/**
	 * One page of the staged objects of a creation run (startIndex counts from 1), each as
	 * {"objectIndexId", "layoutId", "validationStatusMsg", "objectDetails": the object's result
	 * data (FcFormDataContainer)}. An object staged with a validation message has no details
	 * built.
	 */
	public static JSONArray getObjectDetails(StringBuffer searchString, Long layoutId, Long creationId, Long templateCategoryId, String domainName, Long loginId, AdventNetResourceBundle rb, int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentActionId, boolean checkAuthorization, Hashtable dpValues) {
		JSONArray objects = new JSONArray();
		// Rows arrive sorted and limited by getIndexRows. A read failure there gives an empty page
		// rather than an exception.
		for (Row row : getIndexRows(creationId, startIndex, range, sortColumn)) {
			Long objectIndexId = (Long) row.get("OBJECT_INDEX_ID");
			// An index row without a layout uses the layoutId passed in.
			Long objectLayoutId = row.get("LAYOUT_ID") != null ? (Long) row.get("LAYOUT_ID") : layoutId;
			String validationMsg = row.get("VALIDATION_STATUS_MSG") == null ? "" : (String) row.get("VALIDATION_STATUS_MSG");
			JSONObject object = new JSONObject();
			object.put("objectIndexId", objectIndexId);
			object.put("layoutId", objectLayoutId);
			object.put("validationStatusMsg", validationMsg);
			// Objects that passed validation get their full result data, with defaults and
			// authorisation. Those with a message get only their staged user data, so no template
			// or DP values are applied to them.
			if (validationMsg.equals("")) {
				object.put("objectDetails", getResultDataContainer(objectIndexId, templateCategoryId, rb, domainName, loginId, objectLayoutId, null, authObject, parentActionId, checkAuthorization, dpValues, false, null));
			} else {
				object.put("objectDetails", getUserDataContainer(objectIndexId, objectLayoutId, templateCategoryId, domainName, rb));
			}
			objects.put(object);
		}
		return objects;
	}

	/**
	 * One page of the staged objects of a modification run, each as {"objectIndexId",
	 * "layoutId", "validationStatusMsg", "objectGuid", "userDataContainer": its staged user
	 * data}.
	 */
	public static JSONArray getObjectDetails(StringBuffer searchString, Long layoutId, Long creationId, Long templateCategoryId, Criteria criteria, String domainName, Long loginId, AdventNetResourceBundle rb, int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentActionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames) {
		// Delegates with guidsResolved false, so objects with an empty GUID are not yet reported
		// as not found.
		return getObjectDetails(searchString, layoutId, creationId, templateCategoryId, criteria, domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentActionId, checkAuthorization, dpValues, csvLdapNames, false);
	}

	/**
	 * As above; with guidsResolved set, objects whose GUID is still unknown are reported as not
	 * found.
	 */
	public static JSONArray getObjectDetails(StringBuffer searchString, Long layoutId, Long creationId, Long templateCategoryId, Criteria criteria, String domainName, Long loginId, AdventNetResourceBundle rb, int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentActionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames, boolean guidsResolved) {
		JSONArray objects = new JSONArray();
		for (Row row : getIndexRows(creationId, startIndex, range, sortColumn)) {
			Long objectIndexId = (Long) row.get("OBJECT_INDEX_ID");
			Long objectLayoutId = row.get("LAYOUT_ID") != null ? (Long) row.get("LAYOUT_ID") : layoutId;
			String guid = row.get("OBJECT_GUID") == null ? "" : (String) row.get("OBJECT_GUID");
			String validationMsg = row.get("VALIDATION_STATUS_MSG") == null ? "" : (String) row.get("VALIDATION_STATUS_MSG");
			// The not-found message is used only when the GUID is empty, no other message is
			// stored and a bundle is present. For example, GUID "" with message "" gives the
			// not-found text, while an existing validation message is kept.
			if (guidsResolved && guid.equals("") && validationMsg.equals("") && rb != null) {
				validationMsg = rb.getString("admp.user_mgmt.native.failure.search_no_object");
			}
			JSONObject object = new JSONObject();
			object.put("objectIndexId", objectIndexId);
			object.put("layoutId", objectLayoutId);
			object.put("objectGuid", guid);
			object.put("validationStatusMsg", validationMsg);
			// Modification objects always carry their staged user data alone, never merged with
			// template data.
			object.put("userDataContainer", getUserDataContainer(objectIndexId, objectLayoutId, templateCategoryId, domainName, rb));
			objects.put(object);
		}
		return objects;
	}

	private static FcFormDataContainer getUserDataContainer(Long objectIndexId, Long layoutId, Long templateCategoryId, String domainName, AdventNetResourceBundle rb) {
		// A new layout is built on every call, once per object on a page.
		FcLayout layout = new FcLayout(layoutId, rb, domainName);
		FcFormDataContainer template = new FcFormDataContainer();
		template.init(layout, true);
		FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId).updateFieldsAttributes(template);
		// The user data is loaded as type userDataId, the type stageObjects wrote it under.
		DataObject staged = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId, false, null);
		Properties prop = new Properties();
		if (domainName != null) {
			prop.put("domainName", domainName);
		}
		return fillFieldsFromBulkLayoutTables(template, staged, templateCategoryId, prop, rb);
	}

	private static ArrayList<Row> getIndexRows(Long creationId, int startIndex, int range, String sortColumn) {
		ArrayList<Row> rows = new ArrayList<Row>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(INDEX_TABLE));
			query.addSelectColumn(Column.getColumn(INDEX_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(INDEX_TABLE, "OBJECT_CREATION_ID"), creationId, QueryConstants.EQUAL));
			// Sorting is ascending on the given column, or OBJECT_INDEX_ID when none is given,
			// which pages objects in the order they were staged.
			query.addSortColumn(new SortColumn(Column.getColumn(INDEX_TABLE, sortColumn == null ? "OBJECT_INDEX_ID" : sortColumn), true));
			// startIndex counts from 1, so a startIndex of 11 with a range of 10 asks for the
			// eleventh to twentieth rows of the run.
			query.setRange(new Range(startIndex, range));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(INDEX_TABLE);
			while (it.hasNext()) {
				rows.add((Row) it.next());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged objects of run " + creationId + " not read", e);
		}
		return rows;
	}

	/**
	 * Per position in the run, the extra message of the object at that position (none are kept).
	 */
	public static Hashtable<Integer, String> getObjectsErrorTable(Long creationId) {
		// A new empty table is returned on every call. creationId is not read.
		return new Hashtable<Integer, String>();
	}

	/**
	 * The user's values over the template's: each template field takes the user field's value.
	 */
	public static void combineTemplateAndUserData(FcFormDataContainer resultData, FcFormDataContainer userData) {
		// applyTemplate runs first. User fields whose id result lacks are then added as they are.
		// For example, result {1, 2} and user {2, 3} end with field 3 taken from the user data.
		FcExecuteFormFlow.applyTemplate(resultData, userData);
		Enumeration<FcLayoutField> e = userData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField userField = e.nextElement();
			if (!resultData.containsKey(userField.getFieldId())) {
				resultData.put(userField.getFieldId(), userField);
			}
		}
	}

	/**
	 * Removes the staged rows of the objects for the index types given.
	 */
	public static void deleteObjectIndexDetails(Long[] objectIndexIds, Integer[] objectIndexTypes, Long templateCategoryId) {
		// Every staging table of the category is cleared for the given ids and types. A failure in
		// one table is logged and the next table is still tried.
		for (String tableName : getStagingTables(templateCategoryId)) {
			try {
				Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexIds, QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN));
				CommonUtil.getPersistence().delete(criteria);
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Staged rows of " + tableName + " not deleted", e);
			}
		}
	}

	/**
	 * Forgets the bulk bean the session kept for the run.
	 */
	public static void deleteObjectFromRequest(HttpServletRequest request, Long creationId, Long templateCategoryId) {
		// Only the session's bean is removed. The creation id and category are not read, and the
		// staged rows stay.
		request.getSession().removeAttribute("FcBulkExecuteFormBean");
	}

	/**
	 * The staged values of the object that identify it (its search key columns), by LDAP name.
	 */
	public static Properties getMandatoryValuesFromDB(Long objectIndexId) {
		Properties values = new Properties();
		try {
			Properties index = getIndexDetails(objectIndexId);
			// Only the GUID is returned. A GUID stored as "" for a not-found object is still
			// returned, as an empty objectGUID.
			if (index.get("OBJECT_GUID") != null) {
				values.put("objectGUID", index.get("OBJECT_GUID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Identity of object " + objectIndexId + " not read", e);
		}
		return values;
	}

	/**
	 * The directory values of a staged object as the report tables hold them (no directory call):
	 * its staged AD-data rows, each value a list, by LDAP name.
	 */
	public static Properties fillADPropsFromDB(Long objectIndexId, Long templateCategoryId, FcFormDataContainer container, Long loginId, Hashtable dpValues, String domainName, int dataLevel, AdventNetResourceBundle rb) {
		Properties values = new Properties();
		// Directory values are staged as type adDataId, separate from the user data. A null result
		// gives an empty Properties.
		DataObject staged = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.adDataId, templateCategoryId, false, null);
		if (staged == null) {
			return values;
		}
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			for (FcAttributes attribute : field.getFcAttributeList()) {
				try {
					String table = attribute.getBulkLayoutTableName();
					// Attributes with no staging table, or whose table is absent from the staged
					// data, are skipped.
					if (table == null || table.equals("") || !staged.containsTable(table)) {
						continue;
					}
					// Only the first row of the table is read.
					Object value = staged.getFirstRow(table).get(attribute.getAttribColumnName());
					if (value != null) {
						ArrayList list = new ArrayList();
						list.add(value.toString());
						// Each value is stored as a one-element list of its string form. A later
						// attribute with the same LDAP name replaces an earlier one.
						values.put(attribute.getAttribLdapName(), list);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.FINE, "Staged AD value not read", ex);
				}
			}
		}
		return values;
	}

	/**
	 * Whether the form holds one of the fields that choose the mail sub-tab (mailbox, mail user).
	 */
	public static boolean isExchSubTabDecidingFieldsPresent(FcFormDataContainer container) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			for (FcAttributes attribute : e.nextElement().getFcAttributeList()) {
				String ldapName = attribute.getAttribLdapName();
				// The comparison ignores case, and the first match ends the scan. mailNickname
				// alone is enough to return true.
				if ("homeMDB".equalsIgnoreCase(ldapName) || "targetAddress".equalsIgnoreCase(ldapName) || "mailNickname".equalsIgnoreCase(ldapName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Chooses the mail sub-tab from the object's directory values: "mailbox" with a mailbox
	 * database, "mailEnabled" with an external address, else "noMail".
	 */
	public static void setExchSelectedSubtabBasedOnADData(Properties domainDetProp, Properties adValues) {
		// homeMDB is checked first, so an object that has both homeMDB and targetAddress gets only
		// "mailbox". Keys already present in domainDetProp are not cleared.
		if (adValues.get("homeMDB") != null) {
			domainDetProp.put("mailbox", true);
		} else if (adValues.get("targetAddress") != null) {
			domainDetProp.put("mailEnabled", true);
		} else {
			domainDetProp.put("noMail", true);
		}
	}

	/**
	 * Finds the directory object of each imported object by its search key (the first LDAP name
	 * of searchCritLdapNames, looked up in the domain's report tables) and stores its GUID; an
	 * object that is not found keeps an empty GUID and the not-found message.
	 */
	public static void updateGUIDForImportedObjects(Long creationId, String domainName, Long loginId, ADMPAuthObject authObject, ArrayList searchCritLdapNames, ArrayList searchStringList, ArrayList importedObjectsPropsList, AdventNetResourceBundle rb, boolean isWorkflow) {
		// Nothing is looked up without imported objects or a search name. This is the case when
		// stageObjects found no key column.
		if (importedObjectsPropsList == null || searchCritLdapNames == null || searchCritLdapNames.isEmpty()) {
			return;
		}
		// Only the first search name is used, mapped to its report column. For example,
		// userPrincipalName maps to LOGON_NAME.
		String column = getReportColumn((String) searchCritLdapNames.get(0));
		for (Object importedObj : importedObjectsPropsList) {
			Properties imported = (Properties) importedObj;
			Long objectIndexId = (Long) imported.get("objectIndexId");
			String guid = null;
			try {
				Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", column), imported.get("searchKey"), QueryConstants.EQUAL, false);
				// The lookup is limited to the run's domain.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
				if (!dataObject.isEmpty()) {
					// If several report rows match, the first one's GUID is taken.
					guid = (String) dataObject.getFirstRow("ADSMUserGeneralDetails").get("OBJECT_GUID");
				}
				DataObject indexDO = CommonUtil.getPersistence().get(INDEX_TABLE, new Criteria(Column.getColumn(INDEX_TABLE, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL));
				if (!indexDO.isEmpty()) {
					Row row = indexDO.getFirstRow(INDEX_TABLE);
					// A not-found object stores "" rather than null. getObjectDetails with
					// guidsResolved set treats that as not found.
					row.set("OBJECT_GUID", guid == null ? "" : guid);
					// The not-found message replaces any validation message the object had.
					if (guid == null && rb != null) {
						row.set("VALIDATION_STATUS_MSG", rb.getString("admp.user_mgmt.native.failure.search_no_object"));
					}
					indexDO.updateRow(row);
					// Each object is updated on its own. A failure for one is logged and the rest
					// are still resolved.
					CommonUtil.getPersistence().update(indexDO);
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "GUID of imported object " + objectIndexId + " not found", e);
			}
		}
	}

	private static String getReportColumn(String ldapName) {
		// Matching ignores case, so "Mail" gives EMAIL_ADDRESS. Any name not listed,
		// sAMAccountName included, falls to SAM_ACCOUNT_NAME.
		if ("userPrincipalName".equalsIgnoreCase(ldapName)) {
			return "LOGON_NAME";
		} else if ("distinguishedName".equalsIgnoreCase(ldapName)) {
			return "DISTINGUISHED_NAME";
		} else if ("mail".equalsIgnoreCase(ldapName)) {
			return "EMAIL_ADDRESS";
		} else if ("name".equalsIgnoreCase(ldapName)) {
			return "FULL_NAME";
		}
		return "SAM_ACCOUNT_NAME";
	}
}
