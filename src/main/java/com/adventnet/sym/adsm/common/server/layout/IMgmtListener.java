package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Carries out the management action of a template category (create a user, modify a group,
 * create the Microsoft 365 account of an AD user, ...) for one submitted form (doAction) or for
 * the objects staged for a bulk run (doBulkAction, doBulkActionForWorkFlow). The class of a
 * category is named in FcTemplateCategory.MGMT_LISTENER_CLASS, that of an IAM application in
 * FcIamApps.LISTENER_CLASS; a new instance serves each run.
 */
public interface IMgmtListener {

	public void init(HttpServletRequest request);

	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId);

	/**
	 * As the eight-argument form, with the custom-attribute fields the Google Apps listener also
	 * fills.
	 */
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer customFieldsContainer, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId);

	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId);

	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation);

	public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId, Boolean isSDPCreation, Boolean isBLMgmt);

	/**
	 * Workflow and automation runs of the creation categories.
	 */
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, String m365AccountName);

	/**
	 * Workflow and automation runs of the modification categories, with the layout to apply.
	 */
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId);

	/**
	 * Runs against objects already in the directory (selected or listed in a CSV); answers the
	 * result-view JSON of the run.
	 */
	public JSONObject doBulkMgmtAction(String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, JSONObject inputJson, String hostId, HttpServletRequest request);

	public void stop();

	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields);

	public void setIsCompleted(boolean isCompleted);

	public boolean getIsCompleted();

	public boolean getIsBulkMgmt();

	public void setLoginId(Long loginId);

	public void setRb(AdventNetResourceBundle rb);

	public void setAuthObject(ADMPAuthObject authObject);

	public void setisADSelected(boolean isADSelected);

	public boolean getisADSelected();

	public void setCommonContainerName(String commonContainerName);

	public String getCommonContainerName();

	public void setSourceAction(String sourceAction);

	public String getSourceAction();

	public void setM365Details(JSONObject m365UserValue);

	public void setIsWorkFlowMode(boolean isWorkFlowMode);

	public void setModuleUsed(String moduleUsed);

	public void setAuthTokenUsed(String authToken);

	/**
	 * "CREATION_STATUS" and "CREATION_MESSAGE" of the last object; IAM application listeners also
	 * answer "isSuccess" and a message key under "message".
	 */
	public Properties getNativeStatusProps();

	public boolean getIsGApps();

	public HashMap getSAMAccVsGAppsId(String samAccountName);

	public void setStatusMsgForResponse(HttpServletRequest request);

	public void setIsCreationSuccess();

	public boolean getIsCreationSuccess();
}
