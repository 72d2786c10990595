/*
 * Abstract base for workflow blocks that act on a user in a cloud tenant. Subclasses must call
 * initialize before anything else. It runs init, strips the braces from objectGUID, stops with a
 * localized error if actionProps carries M365_ERR, and loads the tenant ID, password, module and
 * cloud user object ID into the protected fields. getParsedErrorMessage then turns per-task
 * command results into a status string, and may set executionStatus and update the
 * license-consumption cache along the way.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.webclient.waad.O365BulkLicenseMgmtListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMM365BlockAction extends ADMPIMBlockAction{
	protected String o365UserObjectId = "";
	protected String tenantId = "";
	protected String tenantPass = "";
	protected String moduleName = "";

	public abstract void execute (HashMap actionExecutionVector, Properties  blockResultObject);
	
	protected void initialize (HashMap actionExecutionVector, Properties blockResultObject) throws Exception
	{
		init(actionExecutionVector,blockResultObject,this.getClass().getName());
		// Keeps only the text between the first "{" and "}", so "{abc}" becomes "abc"; objectGUID
		// must contain both braces.
		objectGUID = objectGUID.substring(objectGUID.indexOf("{")+1,objectGUID.indexOf("}"));
		if(actionProps.get("M365_ERR")!=null){
			// The value of M365_ERR is used as a resource-bundle key for the thrown message.
			throw new LocalizedException(rb.getString((String) actionProps.get("M365_ERR")));
		}
		tenantId =  (String) actionProps.get("tenantId");
		tenantPass =  (String) actionProps.get("tenantPass");
		moduleName = (String) actionProps.get("moduleName");
		o365UserObjectId = (String) actionProps.get("o365UserObjectId");
		
		blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
		blockAuditProps.put("admp.reports.o365.object_id",o365UserObjectId);
	}
	
	/**
	 * Each map entry overwrites errorString, so only the message from the last entry visited, in
	 * HashMap iteration order, is returned. A failure on one entry is printed and the loop moves
	 * on to the next.
	 */
	protected String getParsedErrorMessage(HashMap<String, HashMap<String, String>> o365ErrorMap, ArrayList existingLicenseList, Properties commandsResult) throws Exception{
		String errorString = "";
		for (Map.Entry<String, HashMap<String, String>> task : o365ErrorMap.entrySet()) {
			try{
				String taskErrorKey = task.getKey();
				HashMap<String, String> value = task.getValue();
				// Takes the success path only if the results are non-empty and have no ERROR key,
				// and one of these holds: the task's result is empty, the task is license
				// revocation, or the task is group removal and its result mentions
				// request_badrequest.
				if(!commandsResult.isEmpty() && !commandsResult.containsKey("ERROR") && (((String) commandsResult.get(taskErrorKey)).equalsIgnoreCase("") || (taskErrorKey.equals("revoke_O365_user_license") || (taskErrorKey.equals("remove_from_all_o365_groups") && ((String) commandsResult.get(taskErrorKey)).toLowerCase().contains("request_badrequest")) ) ) ){
					errorString = rb.getString(value.get("successMsg"));
					executionStatus = 2;
					// For license revocation the result is a JSON object. A non-empty errorString
					// becomes a translated failure line; otherwise a non-empty result subtracts
					// existingLicenseList from the tenant's cached consumption and gives a success
					// line.
					if(taskErrorKey.equalsIgnoreCase("revoke_O365_user_license")){ 
						try {
							JSONObject jsonMessage=new JSONObject((String) commandsResult.get(taskErrorKey));
							errorString = jsonMessage.getString("errorString");
							String result = jsonMessage.getString("result");
							if(errorString!=null && errorString.length()>0){
								O365BulkLicenseMgmtListener listener = new O365BulkLicenseMgmtListener();
								errorString = listener.getResultString(errorString);
								errorString = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + ":" + rb.getString(errorString);
							}else if(result!=null && result.length()>0){
									O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList,"remove",tenantId);
									errorString = "\n" + rb.getString("admp.admin.custom_settgs.dis_policy.revoke_o365_license_success");
									sIMFLogger.log(Level.INFO, "Removed all licenses associated with the Office365 user account :: "+result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					// Uses the task's own result, falling back to the shared ERROR entry when the
					// task has none.
					String errorMessage = (String) ((commandsResult.get(taskErrorKey))!=null?commandsResult.get(taskErrorKey):commandsResult.get("ERROR"));
					// If the lowercased message contains the customErrorMsg key, that key's
					// localized text is used; otherwise the raw message itself is looked up as a
					// resource key.
					if(value.get("customErrorMsg")!=null && errorMessage.toLowerCase().contains(value.get("customErrorMsg")))
						errorString = rb.getString(value.get("customErrorMsg"));
					else
						errorString = rb.getString(errorMessage);
					// Each failure line is prefixed with a newline and the task's localized label,
					// with the message in quotes.
					errorString = "\n" + rb.getString(value.get("key")) + ": \"" + errorString + "\"";
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return errorString;
	}
}
