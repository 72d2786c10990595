package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcADMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single-form flow: builds the form JSON of a layout, takes the form the client sends back,
 * merges it with the template and the object's directory values, and executes it through the
 * category's listener. Also the helpers the bulk listeners share with it. Reached as
 * /FcExecuteForm.do (HandlerDispatchAction) with methodToCall getLayout or executeForm.
 */
public class FcExecuteFormFlow {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private static FcExecuteFormFlow instance = null;

	/** Microsoft 365 fields set through a delayed task after the account exists */
	public static final Long[] M365_DELAYED_TASK_ATTRFIELD_IDS = {22063L, 22064L, 22754L, 22755L};

	/** components whose value is a list that a modification can append to */
	public static final ArrayList<Long> multiValueComponentsList = FcExecuteActionConstants.appendValueComponentIdsList;

	/** the naming format component */
	private static final Long NAMING_FORMAT_COMPONENT_ID = Long.valueOf(FcExecuteActionConstants.NAMING_FORMAT_COMPONENT);

	private static final Pattern LDAP_MACRO = Pattern.compile("%([A-Za-z][A-Za-z0-9-]*)%");

	private static final Hashtable<Long, IMgmtHandler> MGMT_HANDLERS = new Hashtable<Long, IMgmtHandler>();

	public static synchronized FcExecuteFormFlow getInstance() {
		if (instance == null) {
			instance = new FcExecuteFormFlow();
		}
		return instance;
	}

	/**
	 * The form JSON of the layout "layoutId" for the domain "domainName": the layout, its fields
	 * and their component values, with the domain-specific defaults filled.
	 */
	public void getLayout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		FcExecuteFormBean bean = new FcExecuteFormBean();
		bean.initForExecution(request);
		request.getSession().setAttribute("FcExecuteFormBean", bean);
		initDataContainerData(request, bean.getExecuteFormLayout());
		writeJSON(response, bean.getExecuteFormLayout().serializeToJSONObject());
	}

	/**
	 * Executes the form the client sent back ("layout", the form JSON) with the bean of getLayout;
	 * answers the listener's status ("status", "message").
	 */
	public void executeForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		FcExecuteFormBean bean = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean");
		JSONObject result = new JSONObject();
		if (bean == null) {
			result.put("status", "SEVERE");
			result.put("message", "");
			writeJSON(response, result);
			return;
		}
		FcLayout executeLayout = new FcLayout();
		executeLayout.init(new JSONObject(request.getParameter("layout")));
		FcFormDataContainer fromClientData = new FcFormDataContainer();
		fromClientData.init(executeLayout, true);
		Long templateCategoryId = bean.getTemplateCategoryId();
		getMgmtHandlerInstance(templateCategoryId).updateFieldsAttributes(bean.getToClientData());
		updateUserData(templateCategoryId, fromClientData, bean.getToClientData(), bean.getUserData());
		IMgmtListener listener = bean.getIMgmtListener();
		listener.init(request);
		listener.setAuthObject(ClientUtil.getAuthObject(request));
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		listener.doAction(bean.getCreationId(), bean.getDomainName(), executeLayout, fromClientData, bean.getUserData(), bean.getADData(), bean.getIamApps(), loginId);
		Properties status = listener.getNativeStatusProps();
		result.put("status", status.getProperty("CREATION_STATUS", ""));
		result.put("message", status.getProperty("CREATION_MESSAGE", ""));
		writeJSON(response, result);
	}

	/**
	 * Runs the bulk action of the category of the bean of getLayout (Microsoft 365 accounts for
	 * directory users, ...) on the objects "inputJson" selects, with the form the client sent back
	 * ("layout"); answers the listener's result view JSON (its run goes on in the background).
	 */
	public void executeBulkMgmtAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		FcExecuteFormBean bean = (FcExecuteFormBean) request.getSession().getAttribute("FcExecuteFormBean");
		if (bean == null) {
			writeJSON(response, new JSONObject().put("status", "SEVERE").put("message", ""));
			return;
		}
		FcLayout executeLayout = bean.getExecuteFormLayout();
		if (request.getParameter("layout") != null) {
			executeLayout = new FcLayout();
			executeLayout.init(new JSONObject(request.getParameter("layout")));
		}
		FcFormDataContainer fromClientData = new FcFormDataContainer();
		fromClientData.init(executeLayout, true);
		IMgmtListener listener = bean.getIMgmtListener();
		listener.init(request);
		listener.setAuthObject(ClientUtil.getAuthObject(request));
		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject inputJson = new JSONObject(request.getParameter("inputJson"));
		writeJSON(response, listener.doBulkMgmtAction(bean.getDomainName(), executeLayout, fromClientData, bean.getUserData(), bean.getADData(), bean.getIamApps(), loginId, inputJson, request.getParameter("hostId"), request));
	}

	static void writeJSON(HttpServletResponse response, JSONObject json) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}

	/**
	 * The management handler of the category: the class FcTemplateCategory.MGMT_HANDLER_CLASS
	 * names (its getInstance() when it has one), else an FcADMgmtHandler for the category. One
	 * handler serves each category.
	 */
	public static IMgmtHandler getMgmtHandlerInstance(Long templateCategoryId) {
		IMgmtHandler handler = MGMT_HANDLERS.get(templateCategoryId);
		if (handler != null) {
			return handler;
		}
		synchronized (MGMT_HANDLERS) {
			handler = MGMT_HANDLERS.get(templateCategoryId);
			if (handler == null) {
				handler = createMgmtHandler(templateCategoryId);
				MGMT_HANDLERS.put(templateCategoryId, handler);
			}
		}
		return handler;
	}

	private static IMgmtHandler createMgmtHandler(Long templateCategoryId) {
		Row row = FcLayoutViewHandler.getTemplateCategoryRow(templateCategoryId);
		String className = row == null ? null : (String) row.get("MGMT_HANDLER_CLASS");
		if (className != null && !className.equals("")) {
			try {
				Class handlerClass = Class.forName(className);
				try {
					return (IMgmtHandler) handlerClass.getMethod("getInstance").invoke(null);
				} catch (NoSuchMethodException e) {
					IMgmtHandler handler = (IMgmtHandler) handlerClass.getDeclaredConstructor().newInstance();
					if (handler instanceof FcADMgmtHandler) {
						((FcADMgmtHandler) handler).setTemplateCategoryId(templateCategoryId);
						handler.initDataObjForFieldsToAttributes();
					}
					return handler;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Handler " + className + " could not be created", e);
			}
		}
		FcADMgmtHandler handler = new FcADMgmtHandler();
		handler.setTemplateCategoryId(templateCategoryId);
		handler.initDataObjForFieldsToAttributes();
		return handler;
	}

	/**
	 * Fills the layout's fields with the defaults of the request's domain and login.
	 */
	public static void initDataContainerData(HttpServletRequest request, FcLayout layout) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Object login = request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		Long loginId = login instanceof Long ? (Long) login : (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		FcFormDataContainer container = new FcFormDataContainer();
		container.init(layout);
		Hashtable dpValues = com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil.getDPValues(layout.getTemplateCategoryId(), loginId, layout.getDomainName(), rb, false);
		setDomainSpecificFieldValues(dpValues, container, layout.getDomainName(), rb, loginId, layout.getTemplateCategoryId());
	}

	/**
	 * For each field whose attribute has a domain-specific data provider
	 * (AdsmAttribToComponentMapping.DOMAIN_SPECIFIC_DP_CLASS, by field id), lets the provider fill
	 * the field's component for the domain.
	 */
	public static void setDomainSpecificFieldValues(Hashtable dpValues, FcFormDataContainer container, String domainName, AdventNetResourceBundle rb, Long loginId, Long templateCategoryId) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			try {
				DataObject dataObject = CommonUtil.getPersistence().get("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), field.getFieldId(), QueryConstants.EQUAL));
				if (dataObject.isEmpty()) {
					continue;
				}
				Row row = dataObject.getFirstRow("AdsmAttribToComponentMapping");
				String providerClass = (String) row.get("DOMAIN_SPECIFIC_DP_CLASS");
				if (!Boolean.TRUE.equals(row.get("IS_DOMAIN_SPECIFIC_FIELD")) || providerClass == null || providerClass.equals("") || field.getIComponent() == null) {
					continue;
				}
				IDataProvider provider = (IDataProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
				Hashtable fieldValues = new Hashtable(dpValues);
				fieldValues.put("fieldId", field.getFieldId());
				provider.setDefaultValue(fieldValues, field.getIComponent(), field.getComponentId().intValue(), domainName, rb, loginId);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Defaults of field " + field.getFieldId() + " not set", ex);
			}
		}
	}

	/**
	 * Marks the fields as holding template data (or not), which widens what they may show.
	 */
	public static void setTemplateDataFlags(FcFormDataContainer container, boolean isTemplateData) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			e.nextElement().setIsTemplateData(isTemplateData);
		}
	}

	/**
	 * The user's input: each field of the form the client sent back whose value differs from
	 * what was sent to it goes into userData (with its attributes).
	 */
	public static void updateUserData(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer toClientData, FcFormDataContainer userData) {
		IMgmtHandler handler = getMgmtHandlerInstance(templateCategoryId);
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			FcLayoutField toClientField = toClientData.get(field.getFieldId());
			if (field.getIComponent() == null) {
				continue;
			}
			if (toClientField == null || field.getIComponent().isUserChangedValue(toClientField)) {
				handler.updateFieldsAttributes(field);
				userData.put(field.getFieldId(), field);
			}
		}
	}

	/**
	 * Applies the user's values onto the template: each template field takes the value of the
	 * user field of the same id.
	 */
	public static void applyTemplate(FcFormDataContainer templateData, FcFormDataContainer userData) {
		Enumeration<FcLayoutField> e = userData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField userField = e.nextElement();
			FcLayoutField templateField = templateData.get(userField.getFieldId());
			if (templateField != null && templateField.getIComponent() != null && userField.getIComponent() != null && !userField.getIComponent().hasEmptyValue()) {
				templateField.getIComponent().applyTemplate(userField);
			}
		}
	}

	/**
	 * Lets each field's component take the object's directory values; adData receives an AD copy
	 * of each field that has some.
	 */
	public static void fillADValues(FcFormDataContainer container, FcFormDataContainer adData, Properties valuesList, Long loginId, String domainName, boolean showADValue, Properties configProps) {
		Properties prop = new Properties();
		if (domainName != null) {
			prop.put("domainName", domainName);
		}
		if (loginId != null) {
			prop.put("loginId", loginId);
		}
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (field.getIComponent() == null || field.getFcAttributeList() == null || field.getFcAttributeList().isEmpty()) {
				continue;
			}
			try {
				field.getIComponent().setValuesFromAD(field, adData, valuesList, prop, showADValue, configProps);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Directory values of field " + field.getFieldId() + " not taken", ex);
			}
		}
	}

	/**
	 * The object's directory values of the LDAP names, each a list of values, with
	 * "distinguishedName" always read.
	 */
	public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList<String> ldapNames) {
		ArrayList<String> names = new ArrayList<String>(ldapNames);
		if (!names.contains("distinguishedName")) {
			names.add("distinguishedName");
		}
		Properties props = null;
		try {
			props = ADHandler.getObjectFromGUID(domainName, loginId, guid, names);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Object " + guid + " not read", e);
		}
		Properties values = new Properties();
		if (props != null) {
			for (Object key : props.keySet()) {
				Object value = props.get(key);
				if (value instanceof ArrayList) {
					values.put(key, value);
				} else if (value != null) {
					ArrayList list = new ArrayList();
					list.add(value);
					values.put(key, list);
				}
			}
		}
		return values;
	}

	public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList<String> ldapNames, FcFormDataContainer container) {
		return getObjectProperties(guid, domainName, loginId, ldapNames);
	}

	/**
	 * The LDAP names of the fields of the container.
	 */
	public static ArrayList getLDAPNames(Long templateCategoryId, FcFormDataContainer container) {
		ArrayList<String> ldapNames = new ArrayList<String>();
		IMgmtHandler handler = getMgmtHandlerInstance(templateCategoryId);
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (field.getFcAttributeList() == null || field.getFcAttributeList().isEmpty()) {
				handler.updateFieldsAttributes(field);
			}
			for (FcAttributes attribute : field.getFcAttributeList()) {
				if (!ldapNames.contains(attribute.getAttribLdapName())) {
					ldapNames.add(attribute.getAttribLdapName());
				}
			}
		}
		return ldapNames;
	}

	public static int getLdapNameIndex(Vector headerVector, String ldapName) {
		return com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth.getLdapNameIndex(headerVector, ldapName);
	}

	/**
	 * The ids of the naming format fields of the container.
	 */
	public static ArrayList<Long> getNamingFormatFields(FcFormDataContainer container) {
		ArrayList<Long> fieldIds = new ArrayList<Long>();
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (NAMING_FORMAT_COMPONENT_ID.equals(field.getComponentId())) {
				fieldIds.add(field.getFieldId());
			}
		}
		return fieldIds;
	}

	/**
	 * The LDAP names the field values refer to as %name% macros.
	 */
	public static ArrayList getAllLdapMacros(FcFormDataContainer container) {
		ArrayList<String> macros = new ArrayList<String>();
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (field.getIComponent() == null) {
				continue;
			}
			JSONObject values = field.getIComponent().serializeToJSONObject();
			if (values == null) {
				continue;
			}
			Matcher matcher = LDAP_MACRO.matcher(values.toString());
			while (matcher.find()) {
				if (!macros.contains(matcher.group(1))) {
					macros.add(matcher.group(1));
				}
			}
		}
		return macros;
	}

	/**
	 * Adds the LDAP names the naming formats of the container refer to.
	 */
	public static void addNamingFormatFieldsLdapNames(FcFormDataContainer container, ArrayList ldapNames) {
		FcFormDataContainer namingFields = new FcFormDataContainer();
		for (Long fieldId : getNamingFormatFields(container)) {
			namingFields.put(fieldId, container.get(fieldId));
		}
		for (Object macro : getAllLdapMacros(namingFields)) {
			if (!ldapNames.contains(macro)) {
				ldapNames.add(macro);
			}
		}
	}

	/**
	 * Adds the LDAP names of the container's required fields.
	 */
	public static void addTemplateMandatoryLdapNames(FcFormDataContainer container, ArrayList ldapNames) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (!field.getIsMandatory()) {
				continue;
			}
			for (FcAttributes attribute : field.getFcAttributeList()) {
				if (!ldapNames.contains(attribute.getAttribLdapName())) {
					ldapNames.add(attribute.getAttribLdapName());
				}
			}
		}
	}

	/**
	 * The LDAP names of the multi-valued fields (of the component ids given) that hold values.
	 */
	public static ArrayList addNonEmptyMultiValueAttributes(FcFormDataContainer container, ArrayList<Long> componentIds) {
		ArrayList<String> ldapNames = new ArrayList<String>();
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (componentIds.contains(field.getComponentId()) && field.getIComponent() != null && !field.getIComponent().hasEmptyValue()) {
				for (FcAttributes attribute : field.getFcAttributeList()) {
					ldapNames.add(attribute.getAttribLdapName());
				}
			}
		}
		return ldapNames;
	}

	/**
	 * Puts the values of the naming formats into the LDAP-name/value properties: each %name%
	 * macro of a naming format field is replaced by the object's value of name.
	 */
	public static void applyNamingFormat(Properties ldapVsValueProps, ArrayList<Long> namingFormatFields, FcFormDataContainer resultData, FcFormDataContainer userData) {
		for (Long fieldId : namingFormatFields) {
			FcLayoutField field = resultData.get(fieldId);
			if (field == null || field.getIComponent() == null) {
				continue;
			}
			for (FcAttributes attribute : field.getFcAttributeList()) {
				Object format = attribute.getAttribValue();
				if (!(format instanceof String)) {
					continue;
				}
				Matcher matcher = LDAP_MACRO.matcher((String) format);
				StringBuffer value = new StringBuffer();
				while (matcher.find()) {
					matcher.appendReplacement(value, Matcher.quoteReplacement(ldapVsValueProps.getProperty(matcher.group(1), "")));
				}
				matcher.appendTail(value);
				ldapVsValueProps.setProperty(attribute.getAttribLdapName(), value.toString());
			}
		}
	}

	/**
	 * Checks the fields against what the technician may set for the action in the OU: fields the
	 * auth object does not allow are made read-only and answered.
	 */
	public static ArrayList fillAuthorizedFields(ADMPAuthObject authObject, FcFormDataContainer container, Long templateCategoryId, String domainName, Long parentActionId, Hashtable cachedDetails, String ouName, boolean isTemplateData, boolean checkAuthorization) {
		ArrayList unAuthorized = new ArrayList();
		if (authObject == null) {
			return unAuthorized;
		}
		java.util.Collection<Long> actionList = null;
		try {
			actionList = authObject.getActionList(domainName);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Actions of the technician not read", e);
		}
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			Long actionId = field.getActionId();
			boolean authorized = actionId == null || (actionList != null && actionList.contains(actionId));
			field.setIsAuthorized(authorized);
			if (!authorized) {
				field.setIsReadOnly(true);
				unAuthorized.add(field.getFieldId());
			}
		}
		return unAuthorized;
	}

	public static ArrayList fillAuthorizedFields(ADMPAuthObject authObject, FcFormDataContainer container, Long templateCategoryId, String domainName, Long parentActionId) {
		return fillAuthorizedFields(authObject, container, templateCategoryId, domainName, parentActionId, null, null, false, true);
	}

	/**
	 * The staged rows of an object of one index type, from the current (not archived) tables.
	 */
	public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, Integer objectIndexType, Long templateCategoryId) {
		return getSingleObjectDetailsFromDB(objectIndexId, objectIndexType.intValue(), templateCategoryId, false, null);
	}

	/**
	 * The staged rows of an object of one index type (user data, result data, AD data): the index
	 * row and its rows of every staging table of the category.
	 */
	public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, int objectIndexType, Long templateCategoryId, boolean fetchArchiveData, Long archiveTime) {
		DataObject details;
		try {
			details = CommonUtil.getPersistence().constructDataObject();
			if (objectIndexId == null) {
				return details;
			}
			for (String tableName : FcBulkExecuteFormFlow.getStagingTables(templateCategoryId)) {
				String table = fetchArchiveData && archiveTime != null ? tableName + "_" + archiveTime : tableName;
				Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(table, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
				try {
					details.merge(CommonUtil.getPersistence().get(table, criteria));
				} catch (Exception e) {
					LOGGER.log(Level.FINE, table + " not read", e);
				}
			}
			details.merge(CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL)));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged rows of object " + objectIndexId + " not read", e);
			return null;
		}
		return details;
	}

	/**
	 * The audited values of staged objects for the audit report: per audit object id of
	 * layoutDetailsHash (whose details name the staged object as USER_INDEX and its category), the
	 * list of {"AttrName", "AttrValue"} of its result values, limited to columnNameList when given.
	 */
	public static Hashtable getMultipleObjPropsForAudit(Hashtable layoutDetailsHash, Long loginId, AdventNetResourceBundle rb, ArrayList columnNameList, boolean fetchArchiveData, Long archiveTime, Hashtable resultList) {
		Hashtable result = new Hashtable();
		if (layoutDetailsHash == null) {
			return result;
		}
		Enumeration keys = layoutDetailsHash.keys();
		while (keys.hasMoreElements()) {
			Object objectId = keys.nextElement();
			Hashtable details = (Hashtable) layoutDetailsHash.get(objectId);
			ArrayList<Hashtable> props = new ArrayList<Hashtable>();
			Long objectIndexId = (Long) details.get("USER_INDEX");
			Long templateCategoryId = (Long) details.get("TEMPLATE_CATEGORY_ID");
			DataObject staged = getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId, fetchArchiveData, archiveTime);
			if (staged != null) {
				try {
					for (String tableName : FcBulkExecuteFormFlow.getStagingTables(templateCategoryId)) {
						String table = fetchArchiveData && archiveTime != null ? tableName + "_" + archiveTime : tableName;
						if (!staged.containsTable(table)) {
							continue;
						}
						Row row = staged.getFirstRow(table);
						for (String column : row.getColumns()) {
							if (column.equals("OBJECT_INDEX_ID") || column.equals("OBJECT_INDEX_TYPE") || column.equals("PASSWORD") || row.get(column) == null) {
								continue;
							}
							if (columnNameList != null && !columnNameList.contains(column)) {
								continue;
							}
							Hashtable prop = new Hashtable();
							prop.put("AttrName", FcBulkExecuteFormFlow.getColumnDisplayName(tableName, column, rb));
							prop.put("AttrValue", row.get(column).toString());
							props.add(prop);
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Audit values of object " + objectIndexId + " not read", e);
				}
			}
			result.put(objectId, props);
		}
		return result;
	}

	/**
	 * Takes the member out of a group of another domain of the forest (or, across forests, its
	 * foreign security principal): true when the group was changed.
	 */
	public static boolean removeCrossDomainMemberShip(Long loginId, String memberSid, String groupDomain, ArrayList otherDomainGroupList, String groupDN, String memberDN, boolean isCrossForest) throws Exception {
		String member = memberDN;
		if (isCrossForest && memberSid != null) {
			member = "CN=" + memberSid + ",CN=ForeignSecurityPrincipals," + com.adventnet.sym.adsm.common.server.util.DomainUtil.getDefaultNamingContext(groupDomain);
		}
		ADHandlerForMgmt.modifyGroup(groupDomain, loginId, groupDN, memberDN, memberChange(member, 4), null, true);
		return true;
	}

	/**
	 * Adds the member to the groups of other domains (per domain, the groups' properties with
	 * "DISTINGUISHED_NAME"); each added group's DN is appended to addedGroups and addedGroupList.
	 * Answers the error details per group that could not be changed.
	 */
	public static Hashtable<String, Hashtable> addToCrossDomainGroups(Hashtable<String, ArrayList<Properties>> otherDomainGroups, String domainName, Long loginId, String memberDN, StringBuilder addedGroups, AdventNetResourceBundle rb, ArrayList addedGroupList) {
		Hashtable<String, Hashtable> errors = new Hashtable<String, Hashtable>();
		for (String groupDomain : otherDomainGroups.keySet()) {
			for (Properties group : otherDomainGroups.get(groupDomain)) {
				String groupDN = group.getProperty("DISTINGUISHED_NAME");
				if (groupDN == null) {
					continue;
				}
				try {
					ADHandlerForMgmt.modifyGroup(groupDomain, loginId, groupDN, memberDN, memberChange(memberDN, 3), null, true);
					if (addedGroups.length() > 0) {
						addedGroups.append(", ");
					}
					addedGroups.append(groupDN);
					addedGroupList.add(groupDN);
				} catch (Exception e) {
					Hashtable error = new Hashtable();
					error.put("ERROR_MESSAGE", e.getMessage() == null ? e.toString() : e.getMessage());
					error.put("OBJECT_NAME", groupDN);
					errors.put(groupDN, error);
				}
			}
		}
		return errors;
	}

	/**
	 * The change of a group's member attribute ADHandlerForMgmt.modifyGroup applies: control code 3
	 * adds the member, 4 removes it.
	 */
	private static ArrayList memberChange(String member, int controlCode) {
		Properties change = new Properties();
		change.put("ATTRIB_LDAP_NAME", "member");
		change.put("ATTRIB_VALUE", member);
		change.put("DW_CONTROL_CODE", String.valueOf(controlCode));
		ArrayList changes = new ArrayList();
		changes.add(change);
		return changes;
	}
}
