/*
 * Runs a webhook template as a workflow commit step for one directory object. It reads the
 * template id from the request inputs, builds a macro parser for the object, and fills the
 * template's URL, headers, parameters and message through it. When the template is tied to an app,
 * auth values are added to the parameters or headers before the HTTP call. The outcome, with
 * secured macros masked, is written as a webhook audit and then as an orchestration audit tagged
 * WORKFLOW or AUTOMATION. The status key is then stored with updateResult and returned as
 * localized text.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMAuthorization;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommitWebhookAction extends WorkFlowCommitListener
{
	
	@Override
	protected String commit(final HashMap allObjDetails, final HashMap request_action_details, final Long adminId, final AdventNetResourceBundle rb, final Hashtable audit_info, final DataObject auditDataObj) {
		JSONArray jsonArray = new JSONArray();
		// Default status key. The outer catch replaces it with the exception key if anything in
		// the try throws, and the flag checks at the end replace it once the HTTP call has run.
		String status = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_failed";
		// Audit execution code: 2 for a 2xx response, and 3 for any other response or a call that
		// throws.
		Integer execution_status=0;
		String require_guid = "";
		boolean isSuccess = false;
        boolean isFail = false;
		try {
			final Long auditObjId = (Long) audit_info.get("object_id");
			require_guid = (String) allObjDetails.get("OBJECT_GUID");
			final Integer category_id = (Integer)allObjDetails.get("categoryId");
			final String accountName = (String) allObjDetails.get(Integer.valueOf(1006));
			
			final Hashtable objIds = new Hashtable();
			final Hashtable reqObjectIds = new Hashtable();
			reqObjectIds.put("object_guid", require_guid);
			// The GUID map is keyed by the string form of the entry under 1009, so a missing entry
			// gives the key "null".
			objIds.put(String.valueOf(allObjDetails.get(Integer.valueOf(1009))), reqObjectIds);
			domainName = String.valueOf(allObjDetails.get(Integer.valueOf(1143)));
			final ADMPMacroParser macroParser = new ADMPMacroParser(auditDataObj,auditObjId, require_guid, category_id, objIds, adminId, domainName, "", "admp.home.feature.heading.workflow", rb);

			final ArrayList<AdmpInput> actions = (ArrayList)request_action_details.get("MultipleInputs");
	        FcOption option;
	        HashMap<String, String> inputsDetails = new HashMap<String, String>();
	        // Only the first option of each multiple-value input is read, and a later input
	        // overwrites an earlier templateId. With no such input, templateId becomes "null", the
	        // digit filter leaves an empty string and parseLong throws, which the outer catch
	        // turns into the exception status.
	        if(!actions.isEmpty()){
	           	for(AdmpInput action : actions){
	           		if(action.getIsMultiple()){
	           			final ArrayList<FcOption> inputsList = action.getMultipleInput();
	    	            final Iterator iterator1 = inputsList.iterator();
	    	            if (iterator1.hasNext()) {
	    	                option = (FcOption) iterator1.next();
	    	                inputsDetails.put("templateId", option.getValue());
	    	            }
	           		}
	           	}
	        } 
	        String templateId = String.valueOf(inputsDetails.get("templateId")); // only the digits of the stored value are kept
	        // For example, a stored value of "wh_17" gives template id 17.
	        Long template_id = Long.parseLong(templateId.replaceAll("[^0-9]",""));
			Webhook webhook = new Webhook(template_id);
			String templateName = webhook.getName();
			
			final ArrayList macroList = webhook.getAllMacros();
			final ArrayList macroNames = webhook.getAllMacroNames();
			// The parser is given its source, synced with the template's macro names and
			// initialised before object properties are filled. The parseMacro calls below come
			// only after this setup.
			macroParser.setSourceAndModule(templateName, "admp.auto.mgmt_profile.webhook_template.webhook", new HashMap());
			macroParser.syncMacros(macroNames);
			macroParser.init();
			macroParser.fillObjPropforMacros(macroList, true);
			
			JSONObject certDetailsObj = new JSONObject();
			String messageType = webhook.getMessageType();
			String url = macroParser.parseMacro(webhook.getURL(), false);
			JSONArray headers = WebhookHandler.getMacroReplacedJSONArray(webhook.getHeaders(), macroParser, false);
			JSONArray parameters = WebhookHandler.getMacroReplacedJSONArray(webhook.getParameters(), macroParser, false);
			String message = macroParser.parseMacro(webhook.getMessage(), false);
			String method = webhook.getMethod();
			// Stays 400 in the audit when the HTTP call throws before a code is read.
			Integer responseStatusCode = 400;
			String responseStatusMessage = "";
			
			final Long start_time = System.currentTimeMillis(); //Webhook audit start
			Long app_id=webhook.getAppId();
			JSONObject headersJson = FcJSONUtility.convertJsonArrayToJsonObject(headers, "NAME",
					"VALUE");
			JSONObject parameterJson = FcJSONUtility.convertJsonArrayToJsonObject(parameters, "NAME",
					"VALUE");
			//request details used to build the auth values
			JSONObject authJsonObj=new JSONObject();
			authJsonObj.put("method", method);
			authJsonObj.put("messageBody", (Object)message);
			authJsonObj.put("endpointUrl", (Object)url);
			authJsonObj.put("parameter", parameters);
			// For an app-linked template, the access token is refreshed and cert details are
			// loaded first. Auth values are then merged into the parameters or headers depending
			// on addTo, replacing entries of the same name. Any other addTo value adds nothing.
			if (app_id!=0L) 
			{   
				Long app_instance_id=ADMPExternalHCMUtil.getAppInstanceIdForAppId(app_id);
				ADMPExternalHCMUtil.checkAndUpdateAccessTokn(app_id, app_instance_id);
				certDetailsObj = ADMPExternalHCMUtil.getCertDetails(app_id);
				JSONObject authDetails = ADMPExternalHCMImpl.getAuthDetails(app_instance_id,false);
				JSONObject authfields=authDetails.getJSONObject("authFields");
				if (authfields.has("addTo") && authfields.getString("addTo").equalsIgnoreCase("parameter"))
				{
					JSONObject parsedAuthJson=ADMPExternalHCMAuthorization.getParsedAuthObject(app_instance_id, authDetails, macroParser, authJsonObj);
					Iterator parsedIterate =parsedAuthJson.keySet().iterator();
					while(parsedIterate.hasNext()) 
					{
						final String key = (String) parsedIterate.next();
						parameterJson.put(key, parsedAuthJson.get(key));
					}
				}
				else if (authfields.has("addTo") && authfields.getString("addTo").equalsIgnoreCase("header")) 
				{
					JSONObject parsedAuthJson=ADMPExternalHCMAuthorization.getParsedAuthObject(app_instance_id, authDetails, macroParser, authJsonObj);
					Iterator parsedIterate =parsedAuthJson.keySet().iterator();
					while(parsedIterate.hasNext()) 
					{
						final String key = (String) parsedIterate.next();
						headersJson.put(key, parsedAuthJson.get(key));
					}
				}

			}
			String resp = "";
			// The HTTP call has its own catch, so a failed request still reaches the audits below
			// and is recorded with the response "failed".
			try
			{
				JSONObject resObj = WebhookHandler.getResponse(url, headersJson, parameterJson, method, messageType, message, rb,certDetailsObj);
				resp = resObj.toString();
				responseStatusCode = resObj.getInt("STATUS_CODE");
				responseStatusMessage = resObj.has("RESPONSE_MSG") ? resObj.getString("RESPONSE_MSG") : "";
				// Any 2xx code counts as success. For example, 204 gives execution status 2, while
				// 302 or 500 give 3.
				if(responseStatusCode>=200 && responseStatusCode<300){
					status = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
					execution_status = 2;
					isSuccess=true;
				}else{
					execution_status = 3;
					isFail = true;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				resp = "failed";
				execution_status = 3;
				isFail = true;
			}	
			
			//Orchestration Audit
			JSONObject json = new JSONObject();
			json.put("WEBHOOK_ID", template_id);
			json.put("WEBHOOK_NAME", templateName);
			// Secured macro values are masked in each audited field built from parsed template
			// text. Headers also pass through the audit header masking.
			json.put("URL", macroParser.maskSecuredMacro(url));
			json.put("Method", method);
			json.put("HEADERS", WebhookHandler.getMaskedHeadersForAudit(macroParser.maskSecuredMacro(headersJson)));
			json.put("PARAMETERS", macroParser.maskSecuredMacro(parameterJson));
			json.put("MESSAGE_TYPE", messageType);
			json.put("MESSAGE", macroParser.maskSecuredMacro(message));
			json.put("ORCHESTRATION_TEMPLATE_NAME", request_action_details.get("MODULE_NAME").toString());
			// Category 1 is labelled as users, and every other category id as groups.
			json.put("OBJECT_TYPE", category_id==1? rb.getString("admp.common.text.users"): rb.getString("admp.common.text.groups"));
			json.put("OBJECT_NAME", accountName);
			json.put("RESPONSE_STATUS_CODE",responseStatusCode);
			json.put("RESPONSE_STATUS_MESSAGE", responseStatusMessage);
			json.put("RESPONSE", resp);
			jsonArray.put(json);
			
			executionId = WebhookHandler.addWebhookAudit(template_id, start_time, execution_status, json);
			
			// moduleName is matched against both the raw key and its localized text. It is then
			// replaced by AUTOMATION or WORKFLOW, the value passed to the orchestration audit.
			if(moduleName != null && (moduleName.equalsIgnoreCase("admp.auto.automation.heading.automation") || moduleName.equalsIgnoreCase(rb.getString("admp.auto.automation.heading.automation")))){
				moduleName = "AUTOMATION";
			}else{
				moduleName = "WORKFLOW";
			}
			
			WFViewRequest reqObj = new WFViewRequest(requestId, rb);
			OrchestrationUtil.addOrchestrationAudit(auditObjId, null, null, executionId, auditDataObj, moduleName, reqObj.getSubject());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			this.sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			status = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		// Once the call has run, the flags decide the status and override an exception key set by
		// a later failure in the audit steps. If neither flag is set, the status from the try or
		// catch stands. For example, a 500 response gives the failed key even if the audit then
		// throws.
		if(isSuccess && isFail){
			status = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_partial";
		}else{
			if(isSuccess){
				status = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
			}
			if(isFail){
				status = "admp.orchestration.webhook.webhook_execution_failed";
			}
		}
		// The result is stored as failed when the call did not succeed or was never made.
		updateResult(require_guid, status, isFail || !isSuccess);
		return rb.getString(status);
	}	
}
