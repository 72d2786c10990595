/*
 * Base IMgmtListener holding the per-run and per-object state that the management listeners share.
 * init reads the requester's bundle, host, login id and auth object from the request. doAction
 * then records the current object's context; subclasses override it and act after calling super.
 * The outcome is held in nativeStatusProps, which setIsCreationSuccess and setStatusMsgForResponse
 * read, so both must be called after the action. reInit resets the per-object fields between
 * objects, while run-level fields such as rb, loginId and domainName stay.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * State and defaults shared by the management listeners: who runs the action, for which domain
 * and creation id, the form data of the current object, and its outcome in nativeStatusProps
 * ("CREATION_STATUS": SUCCESS, WARNING, SEVERE or NO_AD, and "CREATION_MESSAGE"). The actions a
 * listener does not support do nothing here.
 */
public class FcMgmtListener implements IMgmtListener {

	protected static final Logger LOGGER = Logger.getLogger("FcLogger");

	protected AdventNetResourceBundle rb = null;
	protected Long loginId = null;
	public String domainName = null;
	protected Long creationId = null;
	protected String commonContainerName = "";
	protected FcIamApps fcIamApps = null;
	protected FcLayout executeLayout = null;
	protected FcFormDataContainer fromClientData = null;
	protected FcFormDataContainer userData = null;
	protected FcFormDataContainer adData = null;
	protected FcFormDataContainer customFieldsContainer = null;
	/**
	 * reInit and the subclasses replace this object instead of clearing it, so a Properties
	 * returned earlier by getNativeStatusProps still holds the older outcome.
	 */
	protected Properties nativeStatusProps = new Properties();
	protected ADMPAuthObject authObject = null;
	protected String hostId = null;
	protected String moduleUsed = "";
	protected String authTokenUsed = null;
	protected String sourceAction = "";
	protected JSONObject m365UserValue = new JSONObject();
	protected boolean isBulkMgmt = false;
	protected boolean isBulkLayoutMgmt = false;
	protected boolean isWorkFlowMode = false;
	protected boolean isWorkflowExcution = false;
	protected boolean isSUCWorkflowMode = false;
	protected boolean isADSelected = true;
	protected boolean isO365 = false;
	protected boolean isGApps = false;
	protected boolean isCreationSuccess = false;
	protected boolean isCompleted = false;
	protected Long wfRequestId = null;
	protected Long reqTaskId = null;
	protected Long workFlowType = 0L;
	protected Integer reportId = null;
	protected Long objectIndexId = null;
	protected String rusMessage = "";
	protected String singleUserErrorMessage = null;
	protected HashMap sAMAccVsGAppsId = new HashMap();
	protected ArrayList unAuthorizedFields = new ArrayList();
	protected DataObject auditDataObject = null;

	/**
	 * The requester's bundle, login, host and auth object, from the request and its session.
	 */
	@Override
	public void init(HttpServletRequest request) {
		// With a null request every field keeps its default or previously set value.
		if (request == null) {
			return;
		}
		rb = ResourceBundleMgr.getInstance().getBundle(request);
		hostId = request.getRemoteHost();
		// getSession(false) never creates a session. When there is no session, or the session
		// lacks the attribute, the request attribute of the same name is used.
		HttpSession session = request.getSession(false);
		Object login = session != null ? session.getAttribute("ADMP_SESSION_LOGIN_ID") : null;
		if (login == null) {
			login = request.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		if (login != null) {
			// The attribute must be a Long; any other type throws ClassCastException here.
			loginId = (Long) login;
		}
		Object auth = session != null ? session.getAttribute("ADMP_AUTH_OBJECT") : null;
		if (auth == null) {
			auth = request.getAttribute("ADMP_AUTH_OBJECT");
		}
		if (auth != null) {
			authObject = (ADMPAuthObject) auth;
		}
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		// Only stores the context; subclasses call super first so these fields are set before they
		// act.
		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.adData = adData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer customFieldsContainer, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		// Set before delegating. The eight-argument form never touches this field, so a value from
		// an earlier call stays when only that form is used later.
		this.customFieldsContainer = customFieldsContainer;
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
	}

	@Override
	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId) {
	}

	@Override
	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation) {
		// The longer doBulkAction forms drop their extra flags and end in the four-argument form,
		// so a subclass that overrides only that form handles all three.
		doBulkAction(request, formBean, iamApps, loginId);
	}

	@Override
	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation, Boolean isBLMgmt) {
		doBulkAction(request, formBean, iamApps, loginId, isSDPCreation);
	}

	@Override
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, String m365AccountName) {
	}

	@Override
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId) {
	}

	@Override
	public JSONObject doBulkMgmtAction(String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, JSONObject inputJson, String hostId, HttpServletRequest request) {
		// An empty JSON object rather than null, so callers can read it without a null check.
		return new JSONObject();
	}

	@Override
	public void stop() {
	}

	@Override
	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
	}

	@Override
	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	@Override
	public boolean getIsCompleted() {
		return isCompleted;
	}

	@Override
	public boolean getIsBulkMgmt() {
		return isBulkMgmt;
	}

	/**
	 * The category the listener acts for; the bulk listeners answer the one of their run.
	 */
	protected Long getTemplateCategoryId() {
		// null means the listener names no category.
		return null;
	}

	@Override
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	@Override
	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	@Override
	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}

	@Override
	public void setisADSelected(boolean isADSelected) {
		this.isADSelected = isADSelected;
	}

	@Override
	public boolean getisADSelected() {
		return isADSelected;
	}

	@Override
	public void setCommonContainerName(String commonContainerName) {
		this.commonContainerName = commonContainerName;
	}

	@Override
	public String getCommonContainerName() {
		return commonContainerName;
	}

	@Override
	public void setSourceAction(String sourceAction) {
		this.sourceAction = sourceAction;
	}

	@Override
	public String getSourceAction() {
		return sourceAction;
	}

	@Override
	public void setM365Details(JSONObject m365UserValue) {
		// null is stored as an empty JSONObject, so later reads need no null check.
		this.m365UserValue = m365UserValue == null ? new JSONObject() : m365UserValue;
	}

	@Override
	public void setIsWorkFlowMode(boolean isWorkFlowMode) {
		this.isWorkFlowMode = isWorkFlowMode;
	}

	@Override
	public void setModuleUsed(String moduleUsed) {
		this.moduleUsed = moduleUsed;
	}

	public String getModuleUsed() {
		return moduleUsed;
	}

	@Override
	public void setAuthTokenUsed(String authToken) {
		this.authTokenUsed = authToken;
	}

	@Override
	public Properties getNativeStatusProps() {
		return nativeStatusProps;
	}

	public void setIsO365(boolean isO365) {
		this.isO365 = isO365;
	}

	public boolean getIsO365() {
		return isO365;
	}

	public void setIsGApps(boolean isGApps) {
		this.isGApps = isGApps;
	}

	@Override
	public boolean getIsGApps() {
		return isGApps;
	}

	/**
	 * sAMAccountName to Google Apps id of the accounts created in this run; the run's whole map
	 * when samAccountName is null.
	 */
	@Override
	public HashMap getSAMAccVsGAppsId(String samAccountName) {
		// A null name returns the live map itself, so changes the caller makes affect the
		// listener.
		if (samAccountName == null) {
			return sAMAccVsGAppsId;
		}
		// Any other name gives a new map with at most that one entry, or an empty map when the
		// name is unknown.
		HashMap one = new HashMap();
		if (sAMAccVsGAppsId.containsKey(samAccountName)) {
			one.put(samAccountName, sAMAccVsGAppsId.get(samAccountName));
		}
		return one;
	}

	/**
	 * Puts the outcome where the single-object pages read it: "statusProps", "rusMessage" and
	 * "list".
	 */
	@Override
	public void setStatusMsgForResponse(HttpServletRequest request) {
		Properties statusProps = new Properties();
		// A missing status or message reads as "". Only SEVERE, in any letter case, switches to
		// the error form.
		String status = nativeStatusProps.getProperty("CREATION_STATUS", "");
		String message = nativeStatusProps.getProperty("CREATION_MESSAGE", "");
		if (!status.equalsIgnoreCase("SEVERE")) {
			statusProps.setProperty("STATUS_MESSAGE", message);
		} else {
			// On SEVERE, the message is wrapped as a one-element list holding a Hashtable with
			// ERROR_CODE "0". For example, status "severe" with message "X" and no single-user
			// message gives [{ERROR_CODE=0, ERROR_MESSAGE=X}] under CREATION_MESSAGE. Both
			// candidate values are non-null here, so Hashtable's null check cannot throw.
			ArrayList errors = new ArrayList();
			java.util.Hashtable error = new java.util.Hashtable();
			error.put("ERROR_CODE", "0");
			error.put("ERROR_MESSAGE", singleUserErrorMessage != null ? singleUserErrorMessage : message);
			errors.add(error);
			statusProps.put("CREATION_MESSAGE", errors);
		}
		request.setAttribute("statusProps", statusProps);
		// A null rusMessage is sent as "".
		request.setAttribute("rusMessage", rusMessage == null ? "" : rusMessage);
		// Subclasses supply the attribute list by overriding ldapToDisplayMapping; the base form
		// sends an empty map.
		request.setAttribute("list", ldapToDisplayMapping());
	}

	/**
	 * Display key to value of the current object's attributes, one entry per key.
	 */
	public HashMap ldapToDisplayMapping() {
		// A new empty map on each call.
		return new HashMap();
	}

	@Override
	public void setIsCreationSuccess() {
		// A missing status counts as SEVERE, so success needs an explicit status; WARNING and
		// NO_AD both count as success. The flag is only refreshed by this call, so it must follow
		// the action.
		isCreationSuccess = !nativeStatusProps.getProperty("CREATION_STATUS", "SEVERE").equalsIgnoreCase("SEVERE");
	}

	@Override
	public boolean getIsCreationSuccess() {
		return isCreationSuccess;
	}

	public boolean isWorkflowExcution() {
		return isWorkflowExcution;
	}

	public String getRusMessage() {
		return rusMessage;
	}

	public void setRusMessage(String rusMessage) {
		this.rusMessage = rusMessage;
	}

	public void setSingleUserErrorMessage(String singleUserErrorMessage) {
		this.singleUserErrorMessage = singleUserErrorMessage;
	}

	public void setUnAuthorizedFields(ArrayList unAuthorizedFields) {
		// null is stored as an empty list.
		this.unAuthorizedFields = unAuthorizedFields == null ? new ArrayList() : unAuthorizedFields;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	/**
	 * Clears the per-object state before the next object of a run.
	 */
	public void reInit() {
		// Context fields such as userData, adData and customFieldsContainer stay until the next
		// doAction, and isCreationSuccess and isCompleted are not reset here either.
		nativeStatusProps = new Properties();
		fromClientData = null;
		objectIndexId = null;
		rusMessage = "";
		singleUserErrorMessage = null;
		unAuthorizedFields = new ArrayList();
	}
}
