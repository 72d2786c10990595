/*
 * Declares the contract for expanding macros in notification content and for finding email
 * addresses and mobile numbers for admin, user and manager recipients, by email and by SMS. Most
 * parse methods come in overloads, where the longer form adds a list of object ids. An
 * implementation is given a Hashtable through init and exposes its state through getters.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public interface NotificationMacro
{
	/**
	 * The Hashtable is raw, so its keys and values are unchecked and each implementation decides
	 * what it reads.
	 */
	public void init(Hashtable hashtable);

	public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails);
	public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails,ArrayList<Long> objectIds);
	/**
	 * This method takes no content string, only macro names, object ids and a caller-supplied
	 * result list, yet it still returns a String.
	 */
	public String parseMacroForAdminWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<Long> objectIds, ArrayList<String> resultArrayList);
	public String parseMacroForManagerWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<String> fieldNames, ArrayList<Long> objectIds, ArrayList<String> managerNames);
	/**
	 * These methods return void, so any result can reach the caller only through the objects
	 * passed in or through the implementation's own state.
	 */
	public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId);
	public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId, ArrayList<Long> objectIds);
	public void parseMacroManagerNotificationMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerMailIds, Long customerId, ArrayList<String> fieldNames);
	public void parseMacroManagerMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerToMailIds, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, ArrayList<String> fieldNames);
	/**
	 * Takes one JSONObject as mailDetails and returns a JSONObject; whether these are the same
	 * object depends on the implementation.
	 */
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails);
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails, ArrayList<Long> objectIds);
	public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails, ArrayList<Long> objectIds,Hashtable hash);
	public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds,String managerName);
	public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds,String managerName, ArrayList<Long> objectIds);
	public void parseMacroUserMobileNo(JSONObject result, Long customerId);
	public void parseMacroUserMobileNo(JSONObject result, Long customerId, ArrayList<Long> objectIds);
	
	public Hashtable getIds();
	public HashMap getObjIdVsUserIndexId(ArrayList<Long> objectIds);
	public String getStorageDir();
	public Long getRequestId();
	/**
	 * Returns void and declares no checked exceptions, so a failure can reach the caller only as
	 * an unchecked exception.
	 */
	public void exportResults(Long customerId,String csvFileName, AdventNetResourceBundle resourceBundle, Long[] notificationType, String exportFormat, String form_tool);
	public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle,Long customerId, HashSet<String> smsTo);
	public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle,Long customerId, HashSet<String> smsTo, ArrayList<Long> objectIds);
	public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle,Long customerId, HashSet<String> smsTo, JSONObject jsonObject);
	public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle,Long customerId, HashSet<String> smsTo, JSONObject jsonObject, ArrayList<Long> objectIds);
	public String parseMacro(AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> users);
	public DataObject getAuditDO();
	public void getAndSetManagerDetails(Long customerId);
	public JSONObject getObjectProperties();
	public List<String> getGuidList(List<String> fieldValue);
	/**
	 * Setter and getter over the same Integer notify type; a read before any set returns whatever
	 * the implementation starts with.
	 */
	public void setNotifyType(Integer key);
	public Integer getNotifyType();
	public boolean isAutomationAction();
	public boolean getWorkflowExecution();
	public HashMap getActionDetails();
	public String[] getWfCommentMailIds();
}
